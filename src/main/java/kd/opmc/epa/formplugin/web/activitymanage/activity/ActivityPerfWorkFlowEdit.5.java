/*
 * Manages the workflow rows of a performance activity's edit page, keeping the "flowentry" rows in
 * the page model in step with workflow records loaded through WorkFlowApplicationService. Editing,
 * viewing, copying and permission setup each open a child page inside this page. The tab being
 * acted on is read from the page-cache key "cardIndex", which indexes the "evalentryentity" rows;
 * that row's "id" is the workflow id used by editFlow, viewFlow, publishFlow and permConfigFlow.
 * copyFlow clones a workflow and its process definitions under new ids, then opens the copy
 * through editFlow(Long, Long). validate cancels an operation until the dynamic-permission
 * configuration is present in the distributed cache.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeWorkFlowTypeEnum;
import kd.opmc.epa.common.enums.assessrule.EvalProcessOperationEnum;
import kd.opmc.epa.formplugin.web.activitymanage.utils.ActivityTabsUtils;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;

/**
 * Page plugin built on HRDataBaseEdit that registers as F7, tab-select and row-click listener; the
 * three constant interfaces are implemented so their constants can be used without qualification.
 */
public final class ActivityPerfWorkFlowEdit extends HRDataBaseEdit
        implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, AssessRuleConstants,AssessProcessConstants,PerfWorkFlowConstants {
    /**
     * Used only by validate, to record a failed cache read before the exception is rethrown.
     */
    private static final Log LOG = LogFactory.getLog(ActivityPerfWorkFlowEdit.class);

    /**
     * Updates the first flowentry row whose flowid equals flowId. Each Boolean argument has three
     * states: null leaves that column unchanged, and true or false writes it. If no row matches,
     * nothing is written, the change flag is not cached and the grid is not refreshed.
     */
    private void saveFlowEntry(long flowId, Boolean isDefault, Boolean enable, Boolean isChange) {
        DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
        // The workflow type is used only to ask checkDefaultFlow whether this type may carry a
        // default flow.
        String workflowType = this.getWorkflowType("");
        // 流程服务
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
        // The workflow record is loaded before the row lookup because both its publish status and
        // its id may be written into the row.
        DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(flowId);
        // A default is derived only when the caller passed null. A workflow whose publishstatus
        // equals "20" becomes the default, and any other status leaves isDefault null, so the
        // column is left alone.
        if (isDefault == null && this.checkDefaultFlow(workflowType)) {
            String publishStatus = workflow.getString("publishstatus");
            if (HRStringUtils.equals(publishStatus, "20")) {
                isDefault = Boolean.TRUE;
            }
        }

        Optional<DynamicObject> first = flowentry.stream().filter(e -> e.getLong("flowid") == flowId).findFirst();
        if (first.isPresent()) {
            DynamicObject entry = first.get();
            // When isChange is true, the row's flowid is taken from the loaded workflow's "id"
            // field rather than from the flowId argument.
            if (isChange != null && isChange) {
                entry.set("flowid", workflow.getLong("id"));
            }
            if (null != enable) {
                entry.set("isenable", enable);
            }
            // 同一节点只保留一条默认流程，先取消该节点上其他流程的默认标识
            if (null != isDefault && isDefault) {
                // Clearing runs before the write below, so the target row ends up as the default
                // even though this loop also clears it, since it shares its own passnode. Example:
                // rows A (node 1, default), B (node 1) and C (node 2, default); making B the
                // default clears A, leaves C unchanged, then sets B.
                for (DynamicObject aEntry : flowentry) {
                    if (entry.getLong("passnode") == aEntry.getLong("passnode")) {
                        if (aEntry.getBoolean("isdefaultflow")) {
                            aEntry.set("isdefaultflow", Boolean.FALSE);
                        }
                    }
                }
            }
            if (null != isDefault) {
                entry.set("isdefaultflow", isDefault);
            }

            if (null != isChange) {
                entry.set("ischange", isChange);
            }

            /**
             * 编辑了工作流，更新 change_entity_flag 缓存，表示标签页实体信息已变化。
             */
            this.getPageCache().put("change_entity_flag", "yes");

            // Pushes the in-memory row changes to the flowentry grid on screen.
            this.getView().updateView("flowentry");
        }
    }
    /**
     * Tells whether the activity has process instances on this workflow whose evaluation objects
     * block the flow. It returns false when there are no instances, no evaluation objects, any
     * status equal to "10", or only the status "40". Example: statuses {"40"} give false, statuses
     * {"40","10"} give false, and "40" together with any other value except "10" gives true.
     */
    private boolean isFlowHaveInHandCompleteProc(Long flowId) {
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
        DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(flowId);
        DynamicObjectCollection workflowEntry = workflow.getDynamicObjectCollection("entryentity");
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity.id");
        // Only the first entryentity row's process definition is used. The workflow must have at
        // least one entry row, because get(0) is called without the empty check that editFlow
        // makes.
        Long procdefId = workflowEntry.get(0).getLong("flowdefproc");
        DynamicObject[] procs = WORK_FLOW_APPLICATION_SERVICE.haveInHandCompleteProcs(activityId, procdefId);
        if (procs == null || procs.length == 0) {
            return Boolean.FALSE;
        }
        IEPAActevalobjService EPA_ACTEVAOBJ_SERVICE = new EPAActevalobjServiceImpl();
        // The evaluation objects are looked up by the actevalobj ids carried on the returned
        // process instances.
        DynamicObject[] actevalObjs = EPA_ACTEVAOBJ_SERVICE
                .getActevalobjArrayById(
                        Arrays.stream(procs).map(proc -> proc.getLong("actevalobj")).collect(Collectors.toList()));
        if (actevalObjs == null || actevalObjs.length == 0) {
            return Boolean.FALSE;
        }
        // The statuses are read from the field spelled "assessstaus" and collected into a set, so
        // duplicate statuses count once in the size check below.
        Set<String> assessStatus = Arrays.stream(actevalObjs)
                .map(act -> act.getString("assessstaus"))
                .collect(Collectors.toSet());
        if ((assessStatus.size() == 1 && assessStatus.contains("40")) || assessStatus.contains("10")) {
            return Boolean.FALSE;
        } else if (assessStatus.size() == 0) {
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * 查询评估对象引用的所有流程ID
     *
     * @return 评估对象引用的流程ID集合
     */
    private Set<Long> queryActevalObjReferencedFlowIds() {
        // Without an activity id nothing can be referenced, so an empty set is returned rather
        // than querying every evaluation object.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity.id");
        Set<Long> referencedFlowIds = new HashSet<>(16);
        if (activityId == null) {
            return referencedFlowIds;
        }
        // Only the id and the two flow reference ids are selected, which is all the loop reads.
        DynamicObject[] actevalObjs = new ActivityEvaluationObjectEntityService()
                .queryActivityEvaluationObjectActivityId("id, evalflow.id, formulateflow.id", activityId);

        for (DynamicObject actevalObj : actevalObjs) {
            long evalFlowId = actevalObj.getLong("evalflow.id");
            long formulateFlowId = actevalObj.getLong("formulateflow.id");

            // Ids of zero or less are skipped, so evaluation objects without a flow add nothing.
            // The set collapses flows that several objects share.
            if (evalFlowId > 0) {
                referencedFlowIds.add(evalFlowId);
            }
            if (formulateFlowId > 0) {
                referencedFlowIds.add(formulateFlowId);
            }
        }

        return referencedFlowIds;
    }

    /**
     * Opens the current tab's flow for editing. The flow id comes from the "evalentryentity" row
     * at cardIndex, not from the workflow argument; the argument only supplies the process
     * definition id. cardIndex must be cached, or Integer.parseInt fails.
     */
    protected void editFlow(DynamicObject workflow) {
        DynamicObjectCollection evalEntityList = getModel().getEntryEntity("evalentryentity");
        //当前操作按钮所在tab页下标
        String cardIndex = getView().getPageCache().get("cardIndex");
        // 获取流程ID
        long flowId = evalEntityList.get(Integer.parseInt(cardIndex)).getLong("id");
        boolean isHisVersionTemp = isHisVersionTemp(flowId);
        boolean ref2 = isAudit();
        // 历史版本临时流程处于审核界面且未保存或发布时，展示历史流程
        if (isHisVersionTemp && ref2 && !isSaveOrPublish(flowId)) {
            showHisFlowItem(flowId);
            return;
        }
        Long procDefId;
        // A workflow without entry rows is opened with process definition id 0 instead of failing
        // on get(0).
        if (workflow.getDynamicObjectCollection("entryentity").isEmpty()) {
            procDefId = 0L;
        }else {
            procDefId = workflow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
        }
        // showFlowItem returns the child page id, which is then registered as a new tab titled
        // with the row's flowname.
        String childrenPageId = this.showFlowItem(flowId,procDefId, OperationStatus.EDIT,EvalProcessOperationEnum.EDIT);
        ActivityTabsUtils.addEntryEntityItem(this.getView(), this.getView().getPageId(), childrenPageId,
                evalEntityList.get(Integer.parseInt(cardIndex)).getString("flowname"));
    }

    /**
     * Opens a freshly copied flow. It uses the COPY operation and a fixed tab title, because the
     * copy has no row in evalentryentity yet.
     */
    protected void editFlow(Long newFlowId, Long newProcId) {
        boolean isHisVersionTemp = isHisVersionTemp(newFlowId);
        boolean ref2 = isAudit();
        // 历史版本临时流程处于审核界面且未保存或发布时，展示历史流程
        if (isHisVersionTemp && ref2 && !isSaveOrPublish(newFlowId)) {
            showHisFlowItem(newFlowId);
            return;
        }
        String childrenPageId = this.showFlowItem(newFlowId, newProcId, OperationStatus.EDIT,EvalProcessOperationEnum.COPY);
        ActivityTabsUtils.addEntryEntityItem(this.getView(), this.getView().getPageId(), childrenPageId,
                ResManager.loadKDString("新增流程信息","ActivityPerfWorkFlowEdit_10","opmc-epa-formplugin",new Object[0]));
    }

    /**
     * Opens the current tab's flow read-only. Unlike editFlow, it skips the history-version check
     * and passes no process definition id.
     */
    protected void viewFlow() {
        DynamicObjectCollection evalEntityList = getModel().getEntryEntity("evalentryentity");
        //当前操作按钮所在tab页下标
        String cardIndex = getView().getPageCache().get("cardIndex");
        // 获取流程ID
        long flowId = evalEntityList.get(Integer.parseInt(cardIndex)).getLong("id");
        String childrenPageId = this.showFlowItem(flowId, OperationStatus.VIEW,EvalProcessOperationEnum.VIEW);
        ActivityTabsUtils.addEntryEntityItem(this.getView(), this.getView().getPageId(), childrenPageId,
                evalEntityList.get(Integer.parseInt(cardIndex)).getString("flowname"));
    }



    /**
     * Does nothing when no tab index is cached. The steps run in order: refuse if the flow is open
     * in an editor, run the publish validation, then ask for confirmation through confirmPublish.
     */
    protected void publishFlow() {
        List<CheckFlowBo> checkFlowBos = new ArrayList<>();
        String cardIndex = getView().getPageCache().get("cardIndex");
        if (HRStringUtils.isNotEmpty(cardIndex)) {
            DynamicObjectCollection evalEntityList = getModel().getEntryEntity("evalentryentity");
            DynamicObject dynamicObject = evalEntityList.get(Integer.parseInt(cardIndex));
            // 检测是否存在正在操作的工作流程
            List<String> workFlowNames = isWorkFlowEntriesEdit();
            // The open-editor check matches on flowname, so it compares display names rather than
            // ids.
            if (workFlowNames.contains(dynamicObject.getString("flowname"))) {
                String opText = ResManager.loadKDString("发布","ActivityPerfWorkFlowEdit_11","opmc-epa-formplugin",new Object[0]);
                String msg = ResManager.loadKDString("检测到正在更改子流程“{0}”，不支持“{1}”，如需“{2}”请关闭编辑页面。",
                        "ActivityPerfWorkFlowEdit_12","opmc-epa-formplugin",new Object[]{dynamicObject.getString("flowname"),opText,opText});
                this.getView().showErrorNotification(msg);
                return;
            }
            // getDataEntity(true) is requested so that the validation sees the full flowentry
            // collection.
            DynamicObjectCollection flowEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("flowentry");
            WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
            // 发布时校验
            if (!WORK_FLOW_APPLICATION_SERVICE.validatorFlowData(flowEntry, dynamicObject.getLong("id"), checkFlowBos)) {
                String msg = ResManager.loadKDString("校验未通过，无法发布流程。","ActivityPerfWorkFlowEdit_13","opmc-epa-formplugin",new Object[0]);
                this.getView().showTipNotification(msg);
                showCheckFlow(checkFlowBos, this.getView(), "epa_checkflow");
                return;
            }
            confirmPublish();
        }
    }
    protected void copyFlow(DynamicObject workflow) {
        // 获取绩效流程数据
        QFilter qFilter=new QFilter("id","in",workflow.getLong("id"));
        WorkFlowEntityService workFlowEntityService = new WorkFlowEntityService();
        DynamicObject[] oldWorkflows = workFlowEntityService.loadDynamicObjectArray(new QFilter[]{qFilter});
        if (oldWorkflows.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("复制失败，当前流程不存在。","ActivityPerfWorkFlowEdit_14","opmc-epa-formplugin",new Object[0]));
            return;
        }
        // 获取流程相关数据
        List<Long> procIds = Arrays
                .stream(oldWorkflows).map(p -> p.getDynamicObjectCollection("entryentity").stream()
                        .map(q -> q.getLong("flowdefproc")).collect(Collectors.toList()))
                .reduce((a, b) -> {
                    a.addAll(b);
                    return a;
                }).get();

        // 生成新的ID
        long[] oldDefIds = ORM.create().genLongIds("pbs_flowdefproc", oldWorkflows.length);

        // 流程定义服务
        FlowDefProcDomainService flowDefProcDomainService = new FlowDefProcDomainService();
        DynamicObject[] oldFlowDefs = flowDefProcDomainService.getFlowDefProc(procIds);
        FlowDefProcEntityService flowDefProcEntityService = new FlowDefProcEntityService();
        // The definition copies are saved first; the workflow copies are then built with
        // oldNewDefIdMap so that they point at the new definitions.
        flowDefProcEntityService.save(copyFlowDefs(oldFlowDefs, oldDefIds));

        // 原流程定义id和新的流程定义id映射
        Map<Long, Long> oldNewDefIdMap = new HashMap<>(oldFlowDefs.length);
        int k = 0;
        for (DynamicObject oldFlowDef : oldFlowDefs) {
            // 旧的id
            oldNewDefIdMap.put(oldFlowDef.getLong("id"),
                    oldDefIds[k++]);
        }

        long[] newFlowIds = ORM.create().genLongIds("pbs_workflow", oldWorkflows.length);
        workFlowEntityService.save(copyWorkFlows(oldWorkflows, newFlowIds, oldNewDefIdMap));
        // 原流程和新的流程id映射
        Map<Long, Long> oldNewFlowIdMap = new HashMap<>(oldWorkflows.length);
        int i = 0;
        for (DynamicObject oldWorkFlow : oldWorkflows) {
            oldNewFlowIdMap.put(oldWorkFlow.getLong("id"),
                    newFlowIds[i++]);
        }

        // 进入新的流程页面
        Long newFlowId = oldNewFlowIdMap.get(workflow.getLong("id"));
        // The first generated definition id is taken as the process id of the copy opened for
        // editing.
        Long newProcId = oldDefIds[0];
        // The copy is saved but not added to flowentry here; it is only opened in an edit tab.
        this.editFlow(newFlowId, newProcId);


    }

    /**
     * Appends a flowentry row for a copied flow, using a new row id generated for
     * "t_epa_perfworklowentry". A row whose flowid equals oldFlowId must exist, or
     * findFirst().get() throws NoSuchElementException.
     */
    protected void updateNewWorkFlowEntryCache(DynamicObjectCollection flowEntrys,Long oldFlowId,String workflowType
    ,Map<Long, Long> oldNewFlowIdMap){
        long[] newPerfFlowEntryIds = DBServiceHelper.genLongIds("t_epa_perfworklowentry",1);
        Long newFlowId = oldNewFlowIdMap.get(oldFlowId);
        DynamicObject newEntry = flowEntrys.addNew();
        newEntry.set("flowid",newFlowId);
        // This passnode derived from the workflow type is provisional; it is overwritten below by
        // the old row's passnode.
        newEntry.set("passnode",AssessNodeWorkFlowTypeEnum.getNodeIdByWorkFlowType(workflowType));
        long newPerfFlowEntryId = newPerfFlowEntryIds[0];
        newEntry.set("id",newPerfFlowEntryId);


        //再设置一下新的流程和旧的流程一致
        DynamicObject oldFlowEntry = flowEntrys.stream().filter(flowEntry -> flowEntry.getLong("flowid")==oldFlowId).findFirst().get();
        newEntry.set("passnode",oldFlowEntry.get("passnode"));
        // updateEntryCache writes the changed collection back to the model so the new row is kept.
        this.getModel().updateEntryCache(flowEntrys);
    }

    /**
     * Opens the permission-setting page for the given workflow in the "children" container, and
     * passes it the activity, the permission id and a snapshot of every flow's state.
     */
    protected void permConfigFlow(DynamicObject workflow) {
        // 获取权限配置页面动态权限设置Id
        Long permissId = (Long) this.getView().getFormShowParameter().getCustomParam("dynamicpermission.id");
        // 未传入时，从父页面获取动态权限的ID
        if (null == permissId || permissId.longValue() == 0) {
            // Falls back to the parent page's dynamicpermission.id when no usable id was passed
            // in, so the parent page must carry one.
            permissId = this.getView().getParentView().getModel().getDataEntity(true).getLong("dynamicpermission.id");
        }

        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity.id");

        DynamicObjectCollection flowentryColls = this.getView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("flowentry");

        // Both maps are keyed by flowid, so when several rows share a flow, the last row's values
        // win.
        Map<Long, Boolean> flowDeleteMap = new HashMap<>(16);
        Map<Long, Long> flowIdMap = new HashMap<>(16);
        for (DynamicObject flowEntry : flowentryColls) {
            flowDeleteMap.put(flowEntry.getLong("flowid"), flowEntry.getBoolean("isdelete"));
            flowDeleteMap.put(flowEntry.getLong("flowid"), flowEntry.getBoolean("isdelete"));
            flowIdMap.put(flowEntry.getLong("flowid"), flowEntry.getLong("flowid"));
        }

        /**
         * 设置配置页面选择的流程是当前操作的流程，首先赋值操作的流程值
         */
        DynamicObject flowEntryObj = flowentryColls.stream()
                .filter(flowentryObj -> flowentryObj.getLong("flowid") == workflow.getLong("id")).findFirst().orElse(null);
        // workflowId stays 0 when the workflow has no flowentry row; selectAct is then looked up
        // under key 0.
        Long workflowId = 0L;
        if (flowEntryObj != null) {
            workflowId = flowEntryObj.getLong("flowid");
        }
        // 获取该节点工作流程数据
        Map<Long, String> flowvidMap = flowentryColls.stream().collect(Collectors.toMap(data -> data.getLong("flowid"),
                data -> data.getString("passnode"), (key1, key2) -> key2));
        String selectAct = flowvidMap.get(workflowId);

        Map<Long, String> flowidMap = flowentryColls.stream().collect(Collectors.toMap(data -> data.getLong("flowid"),
                data -> data.getString("passnode"), (key1, key2) -> key2));
        if (workflowId == 0L) {
            if (flowEntryObj != null) {
                workflowId = flowEntryObj.getLong("flowid");
            }
            selectAct = flowidMap.get(workflowId);
        }

        // The container is made visible before the form is shown into it as InContainer with
        // target key "children".
        this.getView().setVisible(Boolean.TRUE, new String[] { "children" });
        // 权限设置界面的初始化信息配置
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_act_permissionsetting");
        baseShowParameter.setCustomParam("BATCH_SETTING", false);
        baseShowParameter.setCustomParam("processpermsetting", permissId);
        baseShowParameter.setCustomParam("activityId", activityId);
        baseShowParameter.setCustomParam("FromWhere", "WorkFlow");
        baseShowParameter.setCustomParam("operateType", "cardPage");
        baseShowParameter.setCustomParam("selectAct", selectAct);
        baseShowParameter.setCustomParam("WorkFlow", workflowId);
        // The same cache key that validate checks is handed over, so the child page works on the
        // same cached permission configuration.
        baseShowParameter.setCustomParam("permissCacheKey", getPageCache().get("dynamic_permission_cache_key"));
        // 当前工作流程作废标志Map
        baseShowParameter.setCustomParam("flowDeleteMap", flowDeleteMap);
        // 所有分录中的工作流程Ids
        baseShowParameter.setCustomParam("flowIdMap", flowIdMap);
        // The close callback is tagged "epa_act_permissionsetting" so that its return can be told
        // apart from other child pages.
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_act_permissionsetting"));
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey("children");
        baseShowParameter.setHasRight(true);
        baseShowParameter.setShowTitle(false);
        baseShowParameter.setShowClose(true);
        // The page opens in this area's status, but it is forced to view-only below when the tab's
        // flow is marked isused.
        baseShowParameter.setStatus(this.getAreaStatus());
        // 流程已被使用时，设置为查看状态
        String cardIndex = getView().getPageCache().get("cardIndex");
        if (HRStringUtils.isNotEmpty(cardIndex)) {
            DynamicObjectCollection evalEntityList = getModel().getEntryEntity("evalentryentity");
            DynamicObject dynamicObject = evalEntityList.get(Integer.parseInt(cardIndex));
            boolean isUsed = dynamicObject.getBoolean("isused");
            if (isUsed) {
                baseShowParameter.setStatus(OperationStatus.VIEW);
            }
        }

        // 打开权限设置页面
        this.getView().showForm(baseShowParameter);

        // "currentap" is hidden after the child form is shown, and the permission page is then
        // registered as a tab titled with the workflow name.
        this.getView().setVisible(Boolean.FALSE, new String[] { "currentap" });
        ActivityTabsUtils.addEntryEntityItem(this.getView(), this.getView().getPageId(), baseShowParameter.getPageId(),
                ResManager.loadKDString("{0}权限设置","ActivityPerfWorkFlowEdit_15","opmc-epa-formplugin",new Object[] { workflow.getString("name") }));
    }



    /**
     * Collects the flowid of every row and asks the service for those workflows. It then refreshes
     * the grid and removes the "permconfigchange" page-cache flag.
     */
    private void saveFlowEntry() {
        DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
        List<Long> flowIds = new ArrayList<>(10);
        for (DynamicObject entry : flowentry) {
            flowIds.add(entry.getLong("flowid"));
        }
        // 流程服务
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
        WORK_FLOW_APPLICATION_SERVICE.getWorkflows(flowIds);

        this.getView().updateView("flowentry");
        this.getView().getPageCache().remove("permconfigchange");
    }


    /**
     * Cancels the operation with a wait notice while the dynamic-permission configuration is
     * missing from the shared "commonRegion" cache.
     */
    protected void validate(BeforeDoOperationEventArgs args) {
        DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("commonRegion");
        String dynamicPermissionCacheKey = getPageCache().get("dynamic_permission_cache_key");
        try {
            String dynamicPermissionConfigVOJsonString = (String) commonRegionCache.get(dynamicPermissionCacheKey);
            // The cache is read before the key is checked, so a missing key still reaches get.
            // Either an empty key or an empty cached JSON string cancels the operation.
            if (HRStringUtils.isEmpty(dynamicPermissionCacheKey)
                    || HRStringUtils.isEmpty(dynamicPermissionConfigVOJsonString)) {
                this.getView().showTipNotification(ResManager.loadKDString("数据处理中，请稍后。","ActivityPerfWorkFlowEdit_16","opmc-epa-formplugin",new Object[0]));
                args.setCancel(true);
            }
        } catch (Exception e) {
            LOG.error(e);
            this.getView().showTipNotification(ResManager.loadKDString("数据处理中，请稍后。","ActivityPerfWorkFlowEdit_16","opmc-epa-formplugin",new Object[0]));
            args.setCancel(true);
            // After logging, notifying and cancelling, the exception is rethrown as a system-error
            // KDBizException, so a cache failure also aborts the operation with an error.
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }
}
