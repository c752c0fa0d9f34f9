/*
 * Drives one evaluation-object-scope card embedded in a parent page. After binding, it loads the
 * scope's assessment groups into the groupcard entry, and it handles adding, editing, deleting and
 * defaulting groups as well as deleting the scope itself. Deleting a scope takes two passes: the
 * user's deletescope is always cancelled after checks and a confirm, and confirmCallBack then
 * reissues deletescope flagged with systeminvoke so that beforeDoOperation lets it through. Child
 * forms opened by openShowForm report back to closedCallBack under the same action ids. Results
 * reach the parent page as return strings such as deletescope and setdefault.
 */
package kd.opmc.epa.formplugin.web.scheme;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;
import kd.opmc.epa.business.application.service.scheme.ObjectScopeApplicationService;
import kd.opmc.epa.common.constants.ObjectScopeConstants;
import kd.opmc.epa.formplugin.web.utils.SchemeStatusValidateUtils;

/**
 * @description: 评估对象范围
 */
public final class ObjectScopeCardEditPlugin extends AbstractFormPlugin implements ObjectScopeConstants {


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The card is opened on the scope's primary key, so this pk serves as the scope id for the
        // group query that fills the entry.
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        this.initCardList(pkValue);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // The scheme status check runs before every operation and may cancel it; the early return
        // keeps the branch logic from running on a cancelled operation.
        SchemeStatusValidateUtils.checkSchemeStatusValidate(args, this.getView());
        if (args.isCancel()) {
            return;
        }
        switch (key) {
            case "setdefault":
                // 添加自定义参数
                Long schemeId = this.getSchemeIdByParam();
                DynamicObject group = this.getSelectAssessGroup();
                // Both ids travel as strings in the operation's option variables; a group row must
                // be selected, or getSelectAssessGroup fails.
                op.getOption().setVariableValue("param_schemeId", String.valueOf(schemeId));
                op.getOption().setVariableValue("param_groupId", String.valueOf(group.getLong("id")));
                break;
            case "deleteentry":
                this.deleteGroupEntry(args);
                break;
            case "deletescope":
                // The flag defaults to false, so only the call reissued from confirmCallBack,
                // which sets it to true, skips the checks.
                String systemInvoke = op.getOption().getVariableValue("systeminvoke", "false");
                if (!HRStringUtils.equals(systemInvoke, "true")) {
                    this.checkBeforeDelete(args);
                    // This cancel applies whatever the checks decide: the real deletion is started
                    // from checkBeforeDelete or confirmCallBack, never by this user-triggered
                    // operation.
                    args.setCancel(true);
                }
                break;
        }
    }

    /**
     * 评估对象范围删除前的校验
     *
     * @param args
     */
    private void checkBeforeDelete(BeforeDoOperationEventArgs args) {
        Long schemeId = this.getSchemeIdByParam();
        ObjectScopeApplicationService objectScopeApplicationService = new ObjectScopeApplicationService();
        int count = objectScopeApplicationService.queryCountBySchemeId(schemeId);
        // A count of 1 means this is the scheme's last scope, so it is kept.
        if (count == 1) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("至少保留一个评估对象范围。", "ObjectScopeCardEditPlugin_0", "opmc-epa-formplugin"));
            return;
        }

        DynamicObjectCollection groups = this.getModel().getEntryEntity("groupcard");
        // Only rows of this card's groupcard entry are inspected; a scope holding the default
        // group cannot be removed until another group is made default.
        boolean haveDefault = groups.stream().anyMatch(obj -> obj.getDynamicObject("assessgroup").getBoolean("isdefault"));
        if (haveDefault) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("请设置其他考核组为默认考核组，再执行删除。", "ObjectScopeCardEditPlugin_1", "opmc-epa-formplugin"));
            return;
        }

        // 判断评估对象范围是否被引用，且把被引用的据点找出来，方便提示
        DynamicObject scope = this.getModel().getDataEntity();
        BasedataEntityType entityType = (BasedataEntityType) scope.getDataEntityType();
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        // Draft records count as references too.
        checker.setDraftValidReference(true);
        List<BaseDataRefenceKey> allRefs = checker.getAllRefs(entityType, scope.getLong("id"));
        // References from epa_assessgroup are ignored because those groups are deleted together
        // with the scope; the first reference from any other entity blocks the delete, and the
        // message names that entity.
        BaseDataRefenceKey refKey = allRefs.stream().
                filter(ref -> !ref.getRefEntityKey().equals("epa_assessgroup")).findFirst().orElse(null);

        if (ObjectUtils.isEmpty(refKey)) {
            if (groups.size() > 0) {
                // The callback id matches the check in confirmCallBack, which finishes the delete
                // once the user confirms.
                this.getView().showConfirm(ResManager.loadKDString("删除评估对象范围时考核组将一并删除，确定删除？", "ObjectScopeCardEditPlugin_2", "opmc-epa-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("epa_objectscope_card", this));
            } else {
                // With no groups there is nothing to cascade, so the plain delete runs at once and
                // afterDoOperation reports deletescope to the parent.
                this.getView().invokeOperation("delete");
            }
        } else {
            MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refKey.getRefEntityKey());
            this.getView().showTipNotification(ResManager.loadKDString("“{0}”字段的“评估对象范围”引用了此数据，不支持删除。", "ObjectScopeCardEditPlugin_3", "opmc-epa-formplugin", refMainType.getDisplayName()));
        }

    }

    /**
     * 删除考核组分录
     *
     * @param args
     */
    private void deleteGroupEntry(BeforeDoOperationEventArgs args) {
        DynamicObject assessGroup = this.getSelectAssessGroup();
        boolean isDefault = assessGroup.getBoolean("isdefault");
        // The default group is refused here, matching the scope-level rule in checkBeforeDelete.
        if (isDefault) {
            this.getView().showErrorNotification(ResManager.loadKDString("默认考核组不支持删除。", "ObjectScopeCardEditPlugin_4", "opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }

        Long id = assessGroup.getLong("id");
        Long scopeId = (Long) this.getModel().getDataEntity().getPkValue();
        // Counts the scope's groups other than the selected one; zero means the selected group is
        // the last one. For example, a scope with a single group gives 0 and the delete is
        // refused.
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "!=", id), new QFilter("objectscope", "=", scopeId)};
        AssessGroupApplicationService assessGroupApplicationService = new AssessGroupApplicationService();
        int count = assessGroupApplicationService.count(qFilters);
        if (count == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("删除失败，请至少保留一个“考核组”。", "ObjectScopeCardEditPlugin_5", "opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }
        DynamicObject group = assessGroupApplicationService.queryById(id);
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        // 跳过校验权限
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        // 调用删除操作
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "epa_assessgroup", new DynamicObject[]{group}, operateOption);
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "ObjectScopeCardEditPlugin_6", "opmc-epa-formplugin"));
        } else {
            String message = operationResult.getMessage();
            // Prefers the first error of the first validation result over the general message, and
            // falls back to getMessage when either list is empty.
            List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
            if (!ObjectUtils.isEmpty(validateErrors)) {
                List<OperateErrorInfo> allErrorInfo = validateErrors.get(0).getAllErrorInfo();
                message = ObjectUtils.isEmpty(allErrorInfo) ? message : allErrorInfo.get(0).getMessage();
            }
            this.getView().showTipNotification(message);
            args.setCancel(true);
        }
    }

    /**
     * 获取schemeId参数
     *
     * @return
     */
    private Long getSchemeIdByParam() {
        Object schemeIdObj = this.getView().getFormShowParameter().getCustomParam("schemeId");
        // The param is read through its string form, so a number or a numeric string both parse; a
        // missing param yields null.
        return schemeIdObj != null ? Long.parseLong(String.valueOf(schemeIdObj)) : null;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String actionId = event.getCallBackId();
        if ("epa_objectscope_card".contains(actionId)) {
            // Only a Yes answer goes on; any other result leaves the scope untouched.
            if (event.getResult() == MessageBoxResult.Yes) {
                Long scopeId = (Long) this.getModel().getDataEntity().getPkValue();
                AssessGroupApplicationService assessGroupApplicationService = new AssessGroupApplicationService();
                // The confirm is shown only when groupcard has rows, and objects[0] below relies
                // on this query returning at least one group for the same scope.
                DynamicObject[] objects = assessGroupApplicationService.queryListByScopeId(false, scopeId);

                // 判断是否有被引用，若被引用就不能删除该范围
                BasedataEntityType entityType = (BasedataEntityType) objects[0].getDataEntityType();
                BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
                checker.setDraftValidReference(true);
                String message = null;
                // Stops at the first referenced group; its referencing entity and the group's name
                // go into the message, and nothing is deleted.
                for (DynamicObject dy : objects) {
                    long id = dy.getLong("id");
                    BaseDataCheckRefrenceResult checkResult = checker.checkRef(entityType, id);
                    if (checkResult.isRefence()) {
                        MainEntityType refMainType = EntityMetadataCache.getDataEntityType(checkResult.getRefenceKey().getRefEntityKey());
                        String ref = String.valueOf(refMainType.getDisplayName());
                        message = ResManager.loadKDString("“{0}”字段的“考核组”引用了此数据：{1}，不支持删除。",
                                "ObjectScopeCardEditPlugin_7", "opmc-epa-formplugin", ref, dy.getString("name"));
                        break;
                    }
                }
                if (ObjectUtils.isEmpty(message)) {
                    OperateOption option = OperateOption.create();
                    // 标记为系统调用，跳过删除前的校验
                    option.setVariableValue("systeminvoke", "true");
                    option.setVariableValue("OP_SOURCE", "formulate");
                    // Reissues deletescope; the systeminvoke flag makes beforeDoOperation skip
                    // checkBeforeDelete and the forced cancel.
                    this.getView().invokeOperation("deletescope", option);

                    ObjectScopeApplicationService objectScopeApplicationService = new ObjectScopeApplicationService();
                    // The scope and then all its groups are also removed through the services.
                    objectScopeApplicationService.deleteById(scopeId);
                    assessGroupApplicationService.deleteByScopeId(scopeId);
                    // Clearing the changed flag lets the view close without a save prompt; the
                    // parent receives deletescope and shows the success notice.
                    this.getModel().setDataChanged(false);
                    this.getView().returnDataToParent("deletescope");
                    this.getView().close();
                } else {
                    this.getView().showTipNotification(message);
                }
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            case "addgroup":
                // The three open cases go through openShowForm, whose callback ids come back to
                // closedCallBack under the same names.
                this.openShowForm("epa_assessgroup", OperationStatus.ADDNEW);
                break;
            case "groupedit":
                this.openShowForm("epa_assessgroup", OperationStatus.EDIT);
                break;
            case "scopeedit":
                this.openShowForm("epa_objectscope", OperationStatus.EDIT);
                break;
            case "delete":
                // Reached through the direct delete path in checkBeforeDelete, used when the scope
                // has no groups.
                if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                    this.getView().returnDataToParent("deletescope");
                }
                break;
            case "setdefault":
                // The parent refreshes on setdefault, so this card closes without a save prompt.
                this.getModel().setDataChanged(false);
                this.getView().returnDataToParent("setdefault");
                this.getView().close();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Null return data means the child closed without a result, so nothing is refreshed.
        if (returnData == null) {
            return;
        }
        switch (actionId) {
            case "addgroup":
                // 新增考核组回调
                Long id = (Long) returnData;
                List<Long> list = Collections.singletonList(id);
                addGroupCard(list);
                break;
            case "groupedit":
                // 修改考核组回调
                this.getModel().deleteEntryData("groupcard");
                this.initCardList((Long) this.getModel().getDataEntity().getPkValue());
                break;
            case "scopeedit":
                // 修改评估对象范围回调
                this.getView().invokeOperation("refresh");
                this.getView().updateView("epa_objectscope_card");
                break;
        }

    }


    /**
     * 获取选中的考核组
     *
     * @return
     */
    private DynamicObject getSelectAssessGroup() {
        EntryGrid entryGrid = this.getView().getControl("groupcard");
        // Only the first selected row is used; with no row selected, rows[0] throws.
        int[] rows = entryGrid.getSelectRows();
        return this.getModel().getEntryRowEntity("groupcard", rows[0]).getDynamicObject("assessgroup");
    }

    /**
     * 初始化卡片列表
     *
     * @param scopeId
     */
    private void initCardList(Long scopeId) {
        AssessGroupApplicationService assessGroupApplicationService = new AssessGroupApplicationService();
        DynamicObject[] cols = assessGroupApplicationService.queryListByScopeId(true, scopeId);
        // Only the ids are passed on; addGroupCard turns each one into a row that references the
        // group.
        List<Long> ids = Arrays.stream(cols).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        addGroupCard(ids);
    }

    /**
     * 明细面板打开form
     *
     * @param formId
     * @param status
     */
    private void openShowForm(String formId, OperationStatus status) {
        // 获取评估方案id及评估对象范围id
        Long scopeId = (Long) this.getModel().getDataEntity().getPkValue();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        showParameter.setStatus(status);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Group forms receive both the scheme and scope ids. Adding uses the callback addgroup,
        // while editing uses groupedit and opens the selected group by its pk.
        if ("epa_assessgroup".equals(formId)) {
            Long schemeId = this.getSchemeIdByParam();
            showParameter.setCustomParam("schemeId", schemeId);
            showParameter.setCustomParam("scopeId", scopeId);
            if (status == OperationStatus.ADDNEW) {
                showParameter.setCloseCallBack(new CloseCallBack(this, "addgroup"));
            } else {
                showParameter.setCloseCallBack(new CloseCallBack(this, "groupedit"));
                DynamicObject group = this.getSelectAssessGroup();
                showParameter.setPkId(group.getLong("id"));
            }
        }
        if ("epa_objectscope".equals(formId)) {
            // The scope form opens on this card's own record.
            showParameter.setCloseCallBack(new CloseCallBack(this, "scopeedit"));
            showParameter.setPkId(scopeId);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 添加考核组entry分录数据
     *
     * @param ids
     */
    private void addGroupCard(List<Long> ids) {
        AbstractFormDataModel model = ((AbstractFormDataModel) this.getModel());
        // Rows are created while the model is in init mode between beginInit and endInit, and
        // updateView then pushes them to the client.
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        // Only the assessgroup column is filled, and each id becomes one appended row. For
        // example, ids [5, 7] add two rows whose assessgroup refers to 5 and 7.
        setter.addField("assessgroup");
        for (Long id : ids) {
            setter.addRow(id);
        }
        model.batchCreateNewEntryRow("groupcard", setter);
        model.endInit();
        this.getView().updateView("groupcard");
    }
}
