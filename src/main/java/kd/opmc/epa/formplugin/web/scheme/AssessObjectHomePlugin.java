/*
 * Hosts two embedded list views of assessment objects for the scheme given in this form's custom
 * parameter "schemeId": one bound to epa_assessobject in the "joinpage" container and one bound to
 * epa_assessobject_perffile in "notjoinpage". Each list's page id is put in the page cache when it
 * opens. Every later handler finds its child list through that cached id, so loadListView, run
 * from afterBindData, must come first. Picking a group or responsible persons in the F7 fields
 * writes that value onto the rows selected in the joined list and saves them. Switching tabs
 * refreshes the matching list, and a "refreshobjnum" operation reopens the other list.
 */
package kd.opmc.epa.formplugin.web.scheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.sdk.opmc.pbs.business.workflow.model.FlowCommonResultBo;

/**
 * <p>功能描述：加入/待加入页签界面点击事件</p>
 **/
public final class AssessObjectHomePlugin extends HRDataBaseEdit
        implements AfterF7SelectListener, TabSelectListener {
    private static final Log LOG = LogFactory.getLog(AssessObjectHomePlugin.class);
    /**
     * Tab keys that tabSelected compares with the key of the tab just selected.
     */
    private static final String JOIN_TAB = "jointab";
    private static final String NOT_JOIN_TAB = "notjointab";
    private static final String GROUP_F7 = "groupf7";
    /**
     * Page-cache keys holding the page ids of the two embedded lists; JOIN_PAGE_ID belongs to the
     * epa_assessobject list.
     */
    private static final String JOIN_PAGE_ID = "joinPageId";
    private static final String NOT_JOIN_PAGE_ID = "notJoinPageId";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // 修改考核组F7注册选择后监听
        BasedataEdit groupF7 = this.getView().getControl("groupf7");
        // Both F7 fields report to the same afterF7Select, which tells them apart by control key.
        groupF7.addAfterF7SelectListener(this);
        // 设置考核责任人F7注册选择后监听
        BasedataEdit resPersonF7 = this.getView().getControl("respersonf7");
        resPersonF7.addAfterF7SelectListener(this);
        Tab tab = this.getView().getControl("datatabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Opens both lists on every data bind; each call creates a new ListShowParameter, so the
        // cached page ids are replaced by those of the newly opened lists.
        this.loadListView();
    }


    /**
     * <p>当前界面开启后，加载列表样式代入界面查询</p>
     */
    private void loadListView() {
        this.showNotJoinView();
        this.showJoinView();
    }

    /**
     * <p>加入考核页签加载</p>
     */
    private void showJoinView() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("epa_assessobject");

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // schemeId is passed to the child list unchanged, and null passes through as null.
        Long schemeId = (Long) formShowParameter.getCustomParam("schemeId");
        showParameter.setCustomParam("schemeId", schemeId);
        String pageId = showParameter.getPageId();
        // The page id is read from the parameter before showForm so it can be cached;
        // afterF7Select and tabSelected later look up this list's view through it.
        this.getPageCache().put(JOIN_PAGE_ID, pageId);
        // 设置显示类型为内容内
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The target key must name a container on this form, or the list has nowhere to render.
        showParameter.getOpenStyle().setTargetKey("joinpage");
        this.getView().showForm(showParameter);

    }

    /**
     * <p>待加入考核页签</p>
     */
    private void showNotJoinView() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("epa_assessobject_perffile");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long schemeId = (Long) formShowParameter.getCustomParam("schemeId");
        showParameter.setCustomParam("schemeId", schemeId);

        String pageId = showParameter.getPageId();
        // Stored under its own key so tabSelected and afterDoOperation can address this list apart
        // from the joined one.
        this.getPageCache().put(NOT_JOIN_PAGE_ID, pageId);
        showParameter.getOpenStyle().setTargetKey("notjoinpage");
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        Control control = (Control) evt.getSource();
        String fieldKey = control.getKey();
        final AssessObjectApplicationService ASSESS_OBJECT = new AssessObjectApplicationService();
        if (AssessObjectHomePlugin.GROUP_F7.equals(fieldKey)) {
            // The F7 selection is already in the model when this event fires, so the chosen group
            // is read back from the data entity.
            DynamicObject group = this.getModel().getDataEntity()
                    .getDynamicObject(AssessObjectHomePlugin.GROUP_F7);
            String childPageId = this.getPageCache().get(AssessObjectHomePlugin.JOIN_PAGE_ID);
            IListView childView = (IListView) this.getView().getView(childPageId);
            // Only the rows currently selected in the joined list are changed.
            ListSelectedRowCollection selectedRows = childView.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            DynamicObject[] assessObjectData = ASSESS_OBJECT.loadDynamicObjectArrayByIds(
                    primaryKeyValues);
            for (DynamicObject assessObjectDatum : assessObjectData) {
                // The group's id, not the group object, is stored in assgroup.
                assessObjectDatum.set("assgroup", group.getLong("id"));
            }
            ASSESS_OBJECT.save(assessObjectData);
            childView.refresh();
            childView.showSuccessNotification(
                    ResManager.loadKDString("修改考核组成功", "AssessObjectHomePlugin_1",
                            "opmc-epa-formplugin", new Object[0]));

            // 调用修改考核组操作
            OperateOption operateOption = OperateOption.create();
            // The systeminvoke flag is passed in the option variables of changegroup, so that
            // operation can read it.
            operateOption.setVariableValue("systeminvoke", "true");
            childView.invokeOperation("changegroup", operateOption);

            // Sends the child list's queued refresh, notification and operation out with this
            // form's response.
            this.getView().sendFormAction(childView);

        } else if (HRStringUtils.equals("respersonf7", fieldKey)) {
            String childPageId = this.getPageCache().get(AssessObjectHomePlugin.JOIN_PAGE_ID);
            IListView childView = (IListView) this.getView().getView(childPageId);
            ListSelectedRowCollection selectedRows = childView.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            List<Long> idList = new ArrayList<>(10);
            // 收集所选行主键
            for (Object primaryKeyValue : primaryKeyValues) {
                // Primary keys are cast to Long; a key of any other type throws ClassCastException
                // here.
                idList.add((Long) primaryKeyValue);
            }
            DynamicObjectCollection personF7 = (DynamicObjectCollection) this.getModel().getValue("respersonf7");

            //  考核对象关联考核责任人最多为100个人
            int maxPerson = 100;
            // More than 100 persons shows a tip, clears the field and saves nothing; exactly 100
            // is accepted.
            if (personF7.size() > maxPerson) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("考核责任人个数最多为100，请重新选择。", "AssessObjectHomePlugin_3",
                                "opmc-epa-formplugin", new Object[0]));
                this.getModel().setValue("respersonf7", null);
                return;
            }

            // The selected objects are reloaded by id, and each one's resperson collection is
            // rebuilt from the F7 choice.
            DynamicObject[] assessObjects = ASSESS_OBJECT.queryListByIds(idList);
            for (DynamicObject assessObject : assessObjects) {

                DynamicObjectCollection personColl = this.getResPersonColl(personF7, assessObject);
                if (CollectionUtils.isEmpty(personColl)) {
                    // An empty collection ends the handler at once. Then nothing is saved and the
                    // list is not confirmed or refreshed, even for objects already filled earlier
                    // in this loop.
                    return;
                }
                assessObject.set("resperson", personColl);

            }
            ASSESS_OBJECT.save(assessObjects);

            this.getView().showSuccessNotification(
                    ResManager.loadKDString("设置考核责任人成功", "AssessObjectHomePlugin_2", "opmc-epa-formplugin",
                            new Object[0]));
            // confirm and refresh run on the child list in this order, only after the save
            // succeeded.
            childView.invokeOperation("confirm");
            childView.invokeOperation("refresh");
            this.getView().sendFormAction(childView);
        }
    }

    /**
     * Rebuilds one object's resperson collection from the F7 persons by mapping each
     * fbasedataid_id to a user id. If any user check returns code "-1", or the number of check
     * results differs from the number of mapped users, an error is shown and the collection comes
     * back empty. The same happens when any selected person does not map to a user.
     */
    private DynamicObjectCollection getResPersonColl(DynamicObjectCollection personF7,
            DynamicObject assessObject) {
        DynamicObjectCollection personColl = assessObject.getDynamicObjectCollection(
                "resperson");
        // Cleared first, so every early return below leaves this object with no responsible
        // persons in memory.
        personColl.clear();
        //所选人员
        List<Long> employeeIds = personF7.stream().map(person -> person.getLong("fbasedataid_id"))
                .collect(Collectors.toList());
        Map<Long, Long> userIdsByPersonIdMap = new ActivityEvaluationObjectDomainService().getUserIdsByPersonIds(
                employeeIds);
        // Map values are copied into a list, so two persons sharing one user give that user id
        // twice.
        List<Long> userIds = new ArrayList<>(userIdsByPersonIdMap.values());

        //包括已停用或已失效的用户
        List<FlowCommonResultBo> flowCommonResultBos = new ActEvalObjManageApplicationService().verifyUserIsValid(
                userIds);
        for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
            String codeFailed = "-1";
            // The first failed result stops the loop and shows only its own message.
            if (codeFailed.equals(flowCommonResultBo.getCode())) {
                this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                return personColl;
            }
        }
        if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()
                && userIdsByPersonIdMap.keySet().containsAll(employeeIds)) {
            for (DynamicObject employee : personF7) {
                // Each new row uses the collection's own element type so it can be added to
                // resperson.
                DynamicObject newResPerson = new DynamicObject(personColl.getDynamicObjectType());
                Long userId = userIdsByPersonIdMap.get(employee.getLong("fbasedataid_id"));
                newResPerson.set("fbasedataid", userId);
                personColl.add(newResPerson);
            }
        } else {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("所选处理人的系统账号已禁用或已失效，请重新选择。", "SetEvaluatorEditPlugin_1",
                            "opmc-epa-formplugin", new Object[0]));
        }
        return personColl;
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Refreshes only the list behind the selected tab. A missing cached id or view is skipped
        // without notice, for example before loadListView has run.
        String itemKey = evt.getTabKey();
        if (AssessObjectHomePlugin.JOIN_TAB.equals(itemKey)) {
            String joinPageId = this.getPageCache().get(AssessObjectHomePlugin.JOIN_PAGE_ID);
            if (HRStringUtils.isNotEmpty(joinPageId)) {
                IListView page = (IListView) this.getView().getView(joinPageId);
                if (!HRObjectUtils.isEmpty(page)) {
                    page.refresh();
                    this.getView().sendFormAction(page);
                }
            }

        } else if (AssessObjectHomePlugin.NOT_JOIN_TAB.equals(itemKey)) {
            String notJoinPageId = this.getPageCache()
                    .get(AssessObjectHomePlugin.NOT_JOIN_PAGE_ID);
            if (HRStringUtils.isNotEmpty(notJoinPageId)) {
                IListView page = (IListView) this.getView().getView(notJoinPageId);
                if (!HRObjectUtils.isEmpty(page)) {
                    page.refresh();
                    this.getView().sendFormAction(page);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        final AbstractOperate source = (AbstractOperate) args.getSource();
        // 刷新考核对象数量后重新加载对应页签
        if (HRStringUtils.equals("refreshobjnum", args.getOperateKey())) {
            // The refreshView option defaults to "false", which reaches the default case and
            // reloads nothing.
            String sourceView = source
                    .getOption()
                    .getVariableValue("refreshView", "false");
            switch (sourceView) {
                // A refresh raised by the not-joined list reopens the joined list, and the
                // reverse, each time caching a fresh page id.
                case "epa_assessobject_perffile":
                    this.showJoinView();
                    break;
                case "epa_assessobject":
                    this.showNotJoinView();
                    break;
                default:
                    break;
            }
        }
    }
}
