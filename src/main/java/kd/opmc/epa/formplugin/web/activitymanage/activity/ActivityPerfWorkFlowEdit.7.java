/*
 * Handles the performance-workflow settings of an assessment activity edit page by reacting to
 * form operations and to page closing. beforeDoOperation copies page-cache values into the
 * operation options and then branches on the operation key. Save runs field checks, copies tab
 * settings into node rows and clears dependent summary fields, then falls through into the same
 * flow validation that submit and publish use. After a successful operation, afterDoOperation
 * refreshes this view and its parent view and rebuilds the flow cards. beforeClosed can block
 * closing, resets row change flags, and removes a distributed cache entry. The methods share state
 * through page-cache keys such as cardIndex, cardprocindex, startValue and change_entity_flag.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.common.enums.assessrule.EvalProcessOperationEnum;
import kd.opmc.epa.common.enums.per.GradeRuleSrcEnum;
import kd.opmc.epa.formplugin.web.activitymanage.utils.ActivityTabsUtils;
import kd.opmc.epa.formplugin.web.utils.permission.AssActivityPermissionUtils;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;

/**
 * Because the class implements the constants interfaces, their constants can be used here without
 * qualification; it also registers as an F7, tab-select and row-click listener.
 */
public final class ActivityPerfWorkFlowEdit extends HRDataBaseEdit implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, AssessRuleConstants, AssessProcessConstants, PerfWorkFlowConstants {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        OperateOption option = source.getOption();
        // Passes the operation key, the permission cache key and the optional cached values to the
        // server side through the option. The permission key is the same one that beforeClosed
        // later removes from the distributed cache.
        option.setVariableValue("operateType", source.getOperateKey());
        option.setVariableValue("dynamic_permission_cache_key", getPageCache().get("dynamic_permission_cache_key"));

        // assessFormId and the old entry map are forwarded only when the page cache holds a
        // non-empty value, so the option never carries an empty variable.
        String assessFormId = getView().getPageCache().get("assessFormId");
        if (HRStringUtils.isNotEmpty(assessFormId)) {
            option.setVariableValue("assessFormId", assessFormId);
        }


        String oldPerfWorkflowEntryMapStr = getPageCache().get("oldPerfWorkflowEntryMapStr");
        if (HRStringUtils.isNotEmpty(oldPerfWorkflowEntryMapStr)) {
            option.setVariableValue("oldPerfWorkflowEntryMapStr", oldPerfWorkflowEntryMapStr);
        }
        // A new service instance is created for each operation; only the submit and publish
        // validation below uses it.
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
        switch (source.getOperateKey()) {
            // Save has no break, so after its own steps it falls into the submit/publish case and
            // also runs the flow validation. A cancel set by checkFieldMustInput does not stop
            // this method: validate, the tab copy and the clearing still run against the model.
            case "save":
                //绩效汇总设置的必填校验
                checkFieldMustInput(args);
                this.validate(args);
                // Tab names and setting modes are written into the node rows before the operation,
                // so the save persists them.
                this.saveTabCustome();
                // Clearing runs before the change check, so the fingerprint is built from the
                // values that will actually be saved.
                this.clearPerfSumTempVal();

                //校验绩效汇总设置是否存在变化
                boolean haveChange = checkSumValueChange();
                // Stored as the string "true" or "false", because option variables here are passed
                // as strings.
                option.setVariableValue("haveChange", String.valueOf(haveChange));
                //保存后继续执行流程校验
            case "submit":
            case "publish": {
                List<CheckFlowBo> checkFlowBos = new ArrayList<>();
                // cardIndex holds the row index of the selected card in evalentryentity.
                // Integer.parseInt throws if the cached text is not numeric.
                String cardIndex = this.getView().getPageCache().get("cardIndex");
                if(HRStringUtils.isNotEmpty(cardIndex) ){
                    DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
                    int cardIndexInt = Integer.parseInt(cardIndex);
                    // If the index is at or beyond the number of cards, validation is skipped and
                    // the operation goes ahead.
                    if(cardIndexInt < evalEntityList.size()){
                        DynamicObject dynamicObject = evalEntityList.get(cardIndexInt);
                        // getDataEntity(true) gives the full entity, so the flow entry rows are
                        // all present when they are validated.
                        DynamicObjectCollection flowEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("flowentry");
                        // The checkFlowBos list passed to the validator is the same list shown in
                        // the epa_checkflow dialog when the check fails.
                        if(dynamicObject != null && !WORK_FLOW_APPLICATION_SERVICE.validatorFlowData(flowEntry, dynamicObject.getLong("id"),checkFlowBos)){
                            String msg = ResManager.loadKDString("校验未通过，无法发布流程。","ActivityPerfWorkFlowEdit_13",
                                    "opmc-epa-formplugin", new Object[0]);
                            this.getView().showTipNotification(msg);
                            showCheckFlow(checkFlowBos,this.getView(),"epa_checkflow");
                            // Cancelling stops save, submit or publish whenever the selected
                            // card's flow fails validation.
                            args.setCancel(true);
                        }

                    }
                }
                break;
            }
            case "viewflowchart": {
                // cardprocindex is a row index into resultconfirmentry. That row's model id opens
                // the workflow designer, and the operation is cancelled because nothing is left
                // for the server to do.
                String procIndex = this.getView().getPageCache().get("cardprocindex");
                if(HRStringUtils.isNotEmpty(procIndex)){
                    DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("resultconfirmentry");
                    DynamicObject dynamicObject = evalEntityList.get(Integer.parseInt(procIndex));
                    showResultFlow(dynamicObject.getString("entryboidmodelid"));
                    args.setCancel(true);
                }

                break;
            }
            case "insertdata_his":
                // Once history data is inserted, the workflow type field is locked, and updateView
                // sends the locked state to the client.
                this.getView().setEnable(Boolean.FALSE,new String[]{"epaworkflowtype"});
                this.getView().updateView("epaworkflowtype");
                break;
            case "closenodetpl":
                closeNodeTpl();
                break;
            case "addnewflow":
                // New-flow handling runs only when the activity workflow permission check passes.
                // If the select form is shown instead, the method returns early and that form
                // takes over.
                if (AssActivityPermissionUtils.checkActivityPerfWorkflowPermission(getView())) {
                    boolean selectFormShown = showSelectForm();
                    if (selectFormShown) {
                        args.setCancel(true);
                        return;
                    }
                    // Opens an empty flow item, using id 0 and ADDNEW status, and registers it as
                    // a child tab under this page.
                    String childrenPageId = showFlowItem(0L, OperationStatus.ADDNEW, EvalProcessOperationEnum.DEFAULT);
                    ActivityTabsUtils.addEntryEntityItem(getView(), this.getView().getPageId(), childrenPageId, ResManager.loadKDString("新增流程信息", "ActivityPerfWorkFlowEdit_10",
                            "opmc-epa-formplugin", new Object[0]));


                }
                // addnewflow is always cancelled, so only the page handling above takes place and
                // the operation itself never runs.
                args.setCancel(true);
                break;
            case "refreshcard":
                //刷新卡片
                buildEvalEntryEntity(getWorkflowType(""));
                // Setting change_entity_flag to "yes" means the reset of row change flags in
                // beforeClosed, which runs only for "no", is skipped after a card refresh.
                getPageCache().put("change_entity_flag","yes");
                args.setCancel(true);
                break;
            default:break;
        }
    }




    /**
     * Applies only when checkOnlyAggregation and perfsumSelected are both true. An exchange flag
     * counts as on unless its text is exactly "false", so a null value, which becomes "null", also
     * requires both scoresystem and sumperflevel to be filled.
     */
    private void checkFieldMustInput(BeforeDoOperationEventArgs args) {
        if(checkOnlyAggregation() && perfsumSelected()){
            if(!HRStringUtils.equals("false", String.valueOf(this.getModel().getValue("ismpsopexchange"))) || !HRStringUtils.equals("false", String.valueOf(this.getModel().getValue("ismplevelexchange")))){
                if(ObjectUtils.isEmpty(this.getModel().getValue("scoresystem")) || ObjectUtils.isEmpty(this.getModel().getValue("sumperflevel"))){
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“评分分制”、“绩效等级”。","PerfWorkFlowEdit_34",
                            "opmc-epa-formplugin", new Object[0]));
                    args.setCancel(Boolean.TRUE);
                }
            }
        }
    }

    /**
     * Builds a string from the summary settings and compares it with the startValue held in the
     * page cache. For example, with sop exchange true, level exchange false and score system key
     * 100, nowValue is "truefalse100". mplevelset is added only when level exchange is
     * Boolean.TRUE, and null references are left out.
     */
    private boolean checkSumValueChange() {
        String startValue = this.getView().getPageCache().get("startValue");
        Object ismpsopexchange = this.getModel().getValue("ismpsopexchange");
        Object ismplevelexchange = this.getModel().getValue("ismplevelexchange");
        Object mplevelset = this.getModel().getValue("mplevelset");
        DynamicObject sumperflevel = (DynamicObject)this.getModel().getValue("sumperflevel");
        DynamicObject scoresystem = (DynamicObject)this.getModel().getValue("scoresystem");
        String nowValue = String.valueOf(ismpsopexchange) + ismplevelexchange;
        if(Boolean.TRUE.equals(ismplevelexchange)){
            nowValue += mplevelset;
        }
        if(sumperflevel != null ){
            nowValue += sumperflevel.getPkValue();
        }
        if(scoresystem != null){
            nowValue += scoresystem.getPkValue();
        }
        return !HRStringUtils.equals(nowValue, startValue);
    }

    /**
     * Clears the summary fields that the current flags make meaningless. On the aggregation path,
     * a level exchange of "true" forces mplevelset to SETTINGSELF, and scoresystem is cleared only
     * when both flags are "false". On the other path, scoresystem is always cleared, and
     * sumperflevel is kept only while level exchange is on and mplevelset equals SETTINGSELF.
     */
    private void clearPerfSumTempVal(){
        if(checkOnlyAggregation() && perfsumSelected()){
            if(HRStringUtils.equals("true",String.valueOf(this.getModel().getValue("ismplevelexchange")))){
                this.getModel().setValue("mplevelset",GradeRuleSrcEnum.SETTINGSELF.getValue());
            }else{
                this.getModel().setValue("mplevelset",null);
            }
            if(HRStringUtils.equals("false",String.valueOf(this.getModel().getValue("ismpsopexchange"))) && HRStringUtils.equals("false",String.valueOf(this.getModel().getValue("ismplevelexchange")))){
                this.getModel().setValue("scoresystem",null);
            }
            if(HRStringUtils.equals("false",String.valueOf(this.getModel().getValue("ismplevelexchange")))){
                this.getModel().setValue("sumperflevel",null);
            }

        }else{
            this.getModel().setValue("scoresystem",null);
            if(HRStringUtils.equals("false",String.valueOf(this.getModel().getValue("ismplevelexchange")))){
                this.getModel().setValue("mplevelset",null);
                this.getModel().setValue("sumperflevel",null);
            }else{
                if(!HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(),String.valueOf(this.getModel().getValue("mplevelset")))){
                    this.getModel().setValue("sumperflevel",null);
                }
            }
        }
    }

    /**
     * Opens the given form as a modal in view status and hands it the check results as a custom
     * parameter. The close callback is keyed by the form number so the result can be told apart
     * when the dialog closes.
     */
    public void showCheckFlow(List<CheckFlowBo> checkFlowBos, IFormView view,String entityNumber ) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(entityNumber);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this,entityNumber));
        showParameter.setCustomParam("checkFlowBos",checkFlowBos);
        view.showForm(showParameter);
    }

    /**
     * Passes the model id twice, once as the custom parameter id and once as the client parameter
     * modelId, and opens the designer in a new main tab.
     */
    public void showResultFlow(String modelId){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ide_workflowdesigner");
        formShowParameter.setCustomParam("id", modelId);//模型id
        formShowParameter.setCustomParam("model_type", "WorkflowModel");
        formShowParameter.setClientParam("modelId", modelId);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // All follow-up work runs only when an operation result exists and reports success, so
        // failed or cancelled operations leave the page unchanged.
        if (!ObjectUtils.isEmpty(afterDoOperationEventArgs.getOperationResult()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            String isChangeActNode = getPageCache().get("activityNodeHaveChange");
            switch (operateKey) {
                case "save":
                    // setPageCache runs before the refresh. sendFormAction pushes each queued
                    // refresh to its view, first this one and then the parent.
                    setPageCache();
                    //刷新页面
                    this.getView().invokeOperation("refresh");
                    this.getView().sendFormAction(this.getView());
                    //加载默认流程卡
                    buildEvalEntryEntity(getWorkflowType(""));
                    //刷新绩效结果确认
                    buildResultConfirmEntity();
                    // When the activity node set changed, the parent's cached selected row is
                    // cleared before the parent refreshes.
                    if(HRStringUtils.equals(isChangeActNode,"true")){
                        this.getView().getParentView().getPageCache().put("lastSelectRow", null);
                    }
                    this.getView().getParentView().invokeOperation("refresh");
                    this.getView().sendFormAction(this.getView().getParentView());

                    // The permconfigchange marker lasts only until the next successful save.
                    if (getPageCache().get("permconfigchange") != null) {
                        getPageCache().remove("permconfigchange");
                    }


                    break;
                case "submit":
                // Submit, unsubmit and audit refresh both views and rebuild the cards, but unlike
                // save they neither rebuild the result confirmation rows nor call setPageCache.
                case "unsubmit":
                case "audit":
                    this.getView().invokeOperation("refresh");
                    this.getView().sendFormAction(this.getView());
                    //加载默认流程卡
                    buildEvalEntryEntity(getWorkflowType(""));
                    this.getView().getParentView().invokeOperation("refresh");
                    this.getView().sendFormAction(this.getView().getParentView());
                    break;
                case "publish":
                    //发布流程确认
                    confirmPublish();
                    break;

                case "modify":
                    Tab tab = this.getView().getControl("activitycontenttabap");
                    //设置默认选中的页签为目标制定阶段页面
                    tab.selectTab(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName());
                    break;

                default:
                    break;
            }


            // Tab buttons are redrawn after every successful operation except refreshcard, publish
            // and addnewflow.
            if (!"refreshcard".equals(operateKey) && !"publish".equals(operateKey) && !"addnewflow".equals(operateKey)) {
                showTabButton();
            }

        }
    }



    /**
     * Gathers the flowid of every flow entry row and deletes their backups in one service call. It
     * then drops the matching copyTempFlowId page-cache entries. Nothing is done when there are no
     * rows.
     */
    private void  deleteBackupFlows(){
        //删除备份流程
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("flowentry");
        List<Long> flowIds = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("flowid")).collect(Collectors.toList());
        if(!flowIds.isEmpty()){
            WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
            WORK_FLOW_APPLICATION_SERVICE.deleteBackupFlows(flowIds);
            for(long flowId : flowIds){
                this.getView().getPageCache().remove("copyTempFlowId" + flowId);
            }
        }
    }

    /**
     * Opens the publish confirmation modal for the card at cardIndex. It passes that card's
     * flowname, the card row id as flowid, and the primary key of the rule entity as assessruleid.
     * Nothing happens when cardIndex is empty.
     */
    protected void confirmPublish() {
        String cardIndex = this.getView().getPageCache().get("cardIndex");
        if(HRStringUtils.isNotEmpty(cardIndex) ){
            DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
            DynamicObject dynamicObject = evalEntityList.get(Integer.parseInt(cardIndex));

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_publishconfirm");
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this,"epa_publishconfirm"));
            showParameter.setCustomParam("flowname",dynamicObject.getString("flowname"));
            showParameter.setCustomParam("assessruleid",this.getModel().getDataEntity(false).getPkValue());
            showParameter.setCustomParam("flowid",dynamicObject.getLong("id"));
            showParameter.setHasRight(Boolean.TRUE);
            this.getView().showForm(showParameter);
        }

    }

    /**
     * Maps each node row to the header fields of its tab by node id. Target formulation,
     * evaluation and interview also copy a setting mode, and any unknown node falls back to the
     * node's own name. Every row must reference a node, otherwise getLong is called on null and
     * throws.
     */
    protected void saveTabCustome() {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        for(DynamicObject dyc : dynamicObjects){
            Long nodeId = dyc.getDynamicObject("node").getLong("id");
            if(nodeId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())){
                dyc.set("customname",this.getModel().getValue("targetcustomname"));
                dyc.set("settingmode",this.getModel().getValue("targetsetmode"));
            }else if(nodeId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())){
                dyc.set("customname",this.getModel().getValue("perfcustomname"));
            }else if(nodeId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())){
                dyc.set("customname",this.getModel().getValue("resultcustomname"));
            }else if(nodeId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())){
                dyc.set("customname",this.getModel().getValue("evalcustomname"));
                dyc.set("settingmode",this.getModel().getValue("evalsetmode"));
            }else if(nodeId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())){
                dyc.set("customname",this.getModel().getValue("sumcustomname"));
            }else if(nodeId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())){
                dyc.set("customname",this.getModel().getValue("interviewcustomname"));
                dyc.set("settingmode",this.getModel().getValue("interviewsetmode"));
            } else {
                dyc.set("customname", dyc.getDynamicObject("node").getString("name"));
            }
        }
    }

    /**
     * @Description 获取流程类型
     */
    private String getWorkflowType(String tabName) {
        // A blank tabName falls back to the tab currently selected.
        Tab tab = getControl("activitycontenttabap");
        if(HRStringUtils.isEmpty(tabName)){
            tabName = tab.getCurrentTab();
        }
        // "1" is the default, so the target formulation tab and any unmatched tab both give "1".
        // The evaluation tab gives "2" and the interview tab gives "3".
        String workflowtype = "1";
        if(HRStringUtils.equals(NodeTabMapEnum.EVAL_PROCESS.getTabName(),tabName)){
            workflowtype = "2";
        }else if(HRStringUtils.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName(),tabName)){
            workflowtype = "1";
        }else if(HRStringUtils.equals(NodeTabMapEnum.PERF_INTERVIEW.getTabName(),tabName)){
            workflowtype = "3";
        }
        return workflowtype;
    }

    /**
     * 编辑页，若点击取消，重置状态为暂存
     */
    private void restoreEditStatusOnCancel() {
        // Runs only when the entity has a status field. Marking the data unchanged afterwards
        // keeps this reset from counting as an unsaved edit.
        if (this.getModel().getDataEntityType().getAllFields().containsKey("status")) {
            this.getModel().setValue("status", "A");
            this.getModel().setDataChanged(false);
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // If any child workflow is still being edited, closing is refused and the names are listed
        // one per line. get() on the reduce cannot fail here because the list is not empty.
        List<String> workFlowNames = this.isWorkFlowEntriesEdit();

        if (workFlowNames.size() > 0) {
            String msg = ResManager.loadKDString("检测到子流程正在编辑，请先保存子流程再进行更改。", "ActivityPerfWorkFlowEdit_34", "opmc-epa-formplugin", new Object[]{workFlowNames});
            this.getView().showMessage(msg, workFlowNames.stream().reduce((k, v) -> k + System.lineSeparator() + v)
                    .get(), MessageTypes.Default);
            restoreEditStatusOnCancel();
            e.setCancel(true);
            return;
        }
        DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
        // A changed flow blocks closing only if its flowid is among the ids referenced by
        // evaluation objects. Changed flows that nothing references let the close continue.
        List<DynamicObject> changedFlowEntrys = flowentry.stream().filter(flowEntry -> flowEntry.getBoolean("ischange")).collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(changedFlowEntrys)){
            Set<Long> referencedFlowIds = queryActevalObjReferencedFlowIds();
            boolean hasEvalObj = changedFlowEntrys.stream().anyMatch(flowEntry -> referencedFlowIds.contains(flowEntry.getLong("flowid")));
            if(hasEvalObj){
                String msg = ResManager.loadKDString("检测到被使用的子流程已发生变更，请保存。", "ActivityPerfWorkFlowEdit_34", "opmc-epa-formplugin", new Object[]{workFlowNames});
                this.getView().showTipNotification(msg);
                restoreEditStatusOnCancel();
                e.setCancel(true);
                return;
            }
        }

        //关闭页面，不再检查数据变化
        e.setCheckDataChange(false);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // When the flag is "no", the business-changed state of every property in every row of the
        // five entries is cleared. For example, an edited flowentry row is no longer reported as
        // changed.
        String flag = getPageCache().get("change_entity_flag");
        if(HRStringUtils.equals("no",flag)){
            //重置各分录的变更状态
            for (String aEntryKey : Arrays.asList("entryentity", "flowentry", "resultconfirmentry", "evalentryentity", "itementryentity")) {
                for (DynamicObject dyc : dataEntity.getDynamicObjectCollection(aEntryKey)) {
                    DataEntityState dycState = dyc.getDataEntityState();
                    for (IDataEntityProperty prop : dyc.getDataEntityType().getProperties()) {
                        dycState.setBizChanged(prop.getOrdinal(), false);
                    }
                }
            }
        }

        // flowChangeConfirm may cancel the close. The cleanup below runs only when it does not.
        flowChangeConfirm(e,dataEntity);
        if (!e.isCancel()) {
            //通知父页面的自定义控件隐藏
            CustomControl customcontrol = this.getView().getParentView().getControl("customcontrolap");
            if (customcontrol != null) {
                // The current date goes into the map, so each hide request sent to the parent
                // control carries a new value.
                Map<String, Object> map = new HashMap<>();
                map.put("show", "false");
                map.put("date", new Date());
                customcontrol.setData(map);
            }
            String dynamicPermissionCacheKey = (String)this.getPageCache().get("dynamic_permission_cache_key");
            if (HRStringUtils.isNotEmpty(dynamicPermissionCacheKey)) {
                // Removes the permission entry from the shared commonRegion cache; the same key
                // was forwarded to every operation's options while the page was open.
                DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion");
                commonRegionCache.remove(dynamicPermissionCacheKey);
            }
        }
    }


}
