/*
 * Builds and drives the edit page for one assessment form's "attach" area, whose indicator rows
 * live in the entry "entryentity". The attach configuration is looked up by the "confid" custom
 * parameter twice: once to draw the area's controls, and again after binding to set the panel
 * title, the hover description and which placeholders show. Adding or deleting indicators is gated
 * first by group permission and a parent page cache, then by whether evaluation objects already
 * use the group. Deletion is always cancelled at first and shown as a confirm box; the rows are
 * only removed, saved and refreshed in the confirm callback.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.common.AreaIndicatorUtils;
import kd.opmc.epa.formplugin.web.utils.permission.ProcessExecutePermissionUtils;

public final class AttachAreaInstanceEdit extends BaseAreaInstanceEdit {

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // The controls must be drawn here from the configuration, because this step runs before
        // any data is bound; the ignore list and the attach-area key decide which fields are
        // drawn.
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryAttachConfigByPk(confId);
        DrawAreaUtils.customDrawArea(args, conf, AssessTableConfConstants.ATTACH_IGNORE_FIELD,
                AssessRuleConstants.ATTACH_AREA_PK);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        // Fetched again rather than shared with loadCustomControlMetas, because the two events do
        // not pass state to each other; a null "confid" or a missing config fails at the getString
        // calls below.
        DynamicObject conf = service.queryAttachConfigByPk(confId);

        buildTips(conf.getString("description"));

        Map<String, Object> props = new HashMap<>(16);
        // The configured custom area name becomes the caption of "conentpanel" through a metadata
        // update, not a value write.
        props.put("text", new LocaleString(conf.getString("areacustname")));

        this.getView().updateControlMetadata("conentpanel", props);

        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");

        this.getView().setVisible(false, "blanklap");// 隐藏提示框
        this.getView().setVisible(true, "entrylap");// 显示entry

        // In view mode "spaceflex" is always shown; in other modes it shows only while the entry
        // has no rows, e.g. 0 rows shows it and 3 rows hides it.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW.equals(status)) {
            this.getView().setVisible(true, "spaceflex");// 是否显示提示框
        } else {
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                this.getView().setVisible(true, "spaceflex");// 是否显示提示框
            } else {
                this.getView().setVisible(false, "spaceflex");// 是否显示提示框
            }
        }

        // The indicator fields are filled only when the caller passed a referenced indicator id,
        // and it must be a Long or the cast fails.
        if (null != formShowParameter.getCustomParam("refIndicatorId")) {
            Long refIndicatorId = (Long) formShowParameter.getCustomParam("refIndicatorId");
            Long genAreaId = 4L;//附加区域genArea
            AreaIndicatorUtils.initAreaFiledValue(this.getModel(), this.getView(), refIndicatorId,
                    genAreaId);
        }
    }

    @Override
    protected String getIndicatorPageId() {
        return "epa_attachareaind";
    }

    /**
     * An empty description hides "vectordesc" and adds no tips; otherwise the text goes into a
     * localized "描述：" template and appears on hover, with no icon and no confirm.
     */
    private void buildTips(String description) {
        if (StringUtils.isEmpty(description)) {
            this.getView().setVisible(false, "vectordesc");// 是否显示提示框
            return;
        }
        Vector vectorDesc = (Vector) this.getControl("vectordesc");
        Tips tips = new Tips();
        tips.setContent(
                new LocaleString(ResManager.loadKDString("描述：%1$s", "AttachAreaInstanceEdit_0", "opmc-epa-formplugin", description)));
        tips.setType("text");
        tips.setTriggerType("hover");
        tips.setShowIcon(false);
        tips.setIsConfirm(false);
        vectorDesc.addTips(tips);
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        int[] rowIndexs = e.getRowIndexs();
        IEntryOperate entryOperate = this.getModel();
        long id = this.getModel().getDataEntity().getLong("id");
        for (int selectRow : rowIndexs) {
            DynamicObject entryentity = entryOperate.getEntryRowEntity("entryentity", selectRow);
            IndicatorGroupApplicationService indicatorService = new IndicatorGroupApplicationService();
            indicatorService.deleteAndUpdateSeqObjIndicatorAreaEntry(AssessRuleConstants.ATTACH_AREA_PK, id,
                    (Long) entryentity.getPkValue());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Every operation is checked against group permission and a non-empty parent page cache
        // before any key-specific check. A failure here cancels silently and skips
        // super.beforeDoOperation.
        boolean permission = ProcessExecutePermissionUtils.checkIndGroupPermission(this.getView());
        if (!permission) {
            args.setCancel(true);
            return;
        }
        if (ObjectUtils.isEmpty(this.getParentViewPageCache())) {
            args.setCancel(true);
            return;
        }
        FormOperate source = (FormOperate) args.getSource();
        // The group id comes from the form parameters; when it is already used by an object whose
        // indicator setup has started or finished, both adding and deleting are refused with an
        // error.
        Object indicatorGroup = this.getView().getFormShowParameter().getCustomParam("indicatorgroup");
        IndicatorGroupApplicationService indicatorService = new IndicatorGroupApplicationService();

        switch (source.getOperateKey()) {
        case "addindicator":
        case "addfromrepository":
            // 分组已被启动或完成指标制定的对象引用时不支持添加
            if (indicatorService.isProcessOrDistrActevalObj(indicatorGroup)) {
                this.getView().showErrorNotification(ResManager.loadKDString( "存在制定对象引用了该“分组”并已启动或完成了指标制定，不支持添加指标。",
                        "AttachAreaInstanceEdit_1", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
            break;
        case "deleteindicator":
            if (indicatorService.isProcessOrDistrActevalObj(indicatorGroup)) {
                this.getView().showErrorNotification(ResManager.loadKDString( "存在制定对象引用了该“分组”并已启动或完成了指标制定，不支持删除指标。",
                        "AttachAreaInstanceEdit_2", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
            IEntryOperate entryOperate = this.getModel();
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // The loop stops at the first selected row that objects already reference; that row
            // only decides which warning text the confirm box shows.
            boolean flag = false;
            for (int selectRow : selectRows) {
                DynamicObject entryentity = entryOperate.getEntryRowEntity("entryentity", selectRow);
                if (indicatorService.queryObjIndicatorAreaEntry(AssessRuleConstants.ATTACH_AREA_PK, entryentity)) {
                    flag = true;
                    break;
                }
            }
            if (flag) {
                this.getView().showConfirm(ResManager.loadKDString( "删除后，引用了该分组的制定对象对应的指标也将被删除，确定删除？",
                        "AttachAreaInstanceEdit_3", "opmc-epa-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("DELETEROW", this));
                // Deletion never goes through here: it is cancelled in both branches, and the rows
                // are removed only when the "DELETEROW" confirm comes back with Yes.
                args.setCancel(true);
                break;
            }
            this.getView().showConfirm(
                    ResManager.loadKDString( "指标“删除”后将无法恢复， 确定删除？", "AttachAreaInstanceEdit_4",
                    "opmc-epa-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("DELETEROW", this));
            args.setCancel(true);
            break;

        default:
            break;
        }
        super.beforeDoOperation(args);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 确定操作.
        switch (callBackId) {
        case "DELETEROW":
            // Rows are re-read from the grid selection when the box closes, not from the selection
            // at the time it opened. The model is saved before "donothing_deleteindicator" runs,
            // and the view is refreshed last so it shows the saved rows.
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                IEntryOperate entryOperate = this.getModel();
                EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                entryOperate.deleteEntryRows("entryentity", selectRows);
                this.invokeSaveOp();
                this.getView().invokeOperation("donothing_deleteindicator");
                this.getView().invokeOperation("refresh");
            }
            break;
        case "closeView":
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                // A Yes closes the grandparent view, and the form action is then pushed to that
                // view so the close reaches the client.
                this.getView().getParentView().getParentView().close();
                this.getView().sendFormAction(this.getView().getParentView().getParentView());
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();

        // When the add-indicator child form closes with data, "addindicator" runs again with
        // "systeminvoke" set to "true". It therefore passes through the permission and group
        // checks in beforeDoOperation a second time; a null return, for example a cancelled child,
        // does nothing.
        if (HRStringUtils.equals(actionId, "addindicator")) {
            if (returnData == null) {
                return;
            }

            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("systeminvoke", "true");
            this.getView().invokeOperation("addindicator", operateOption);
        }
    }

    @Override
    protected Long getTaskId() {
        // "taskId" may be a numeric String or a Long; a String is parsed, so "123" gives 123L. An
        // empty value gives null, and any other type fails the Long cast.
        Object taskId = this.getView().getFormShowParameter().getCustomParam("taskId");
        if (ObjectUtils.isEmpty(taskId)) {
            return null;
        }
        long taskIdValue;
        if (taskId instanceof String) {
            taskIdValue = Long.parseLong((String) taskId);
        } else {
            taskIdValue = (Long) taskId;
        }
        return taskIdValue;
    }
}
