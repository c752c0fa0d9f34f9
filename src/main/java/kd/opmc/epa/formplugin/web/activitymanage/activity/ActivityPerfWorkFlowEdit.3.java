/*
 * Drives the workflow section of an activity edit form: button clicks open child forms, and
 * closedCallBack reacts when those forms close. Each child form is opened with a CloseCallBack
 * whose action id equals its form id, so the switch in closedCallBack picks the matching branch.
 * Workflow forms are embedded in the "children" container, and the main "currentap" panel is
 * hidden while they show. The view's page cache holds the state shared between these steps: the
 * selected card index, page status, one page id per workflow, the clickCardEntry flag, the chosen
 * history change style and the copied assess form id. Configuration checkboxes in
 * flexpanelap_config are filled from the node entry rows first, and the visibility of the tab and
 * panels is then derived from how many of them are checked.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.common.enums.assessrule.EvalProcessOperationEnum;
import kd.opmc.epa.formplugin.web.activitymanage.utils.ActivityTabsUtils;
import kd.opmc.epa.formplugin.web.utils.NodeCheckBoxMapUtils;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * Implements the constant interfaces so their members can be used without qualification; the event
 * entry points overridden here are click and closedCallBack.
 */
public final class ActivityPerfWorkFlowEdit extends HRDataBaseEdit implements BeforeF7SelectListener, TabSelectListener,
        RowClickEventListener, AssessRuleConstants, AssessProcessConstants, PerfWorkFlowConstants {

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Read once before the switch, but only the flowview branch uses it.
        String cardIndex = getView().getPageCache().get("cardIndex");
        switch (key) {
            case "vecsetting":
                // The process settings modal opens in ADDNEW only when the cached pageStatus
                // matches ADDNEW ignoring case; any other value, including a missing one, opens it
                // in EDIT.
                String pageStatus = getView().getPageCache().get("pageStatus");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epa_assessprocess");

                if (HRStringUtils.equalsIgnoreCase(OperationStatus.ADDNEW.toString(),pageStatus)){
                    showParameter.setStatus(OperationStatus.ADDNEW);
                }else {
                    showParameter.setStatus(OperationStatus.EDIT);
                }

                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // Closing this modal reaches the epa_assessprocess branch of closedCallBack, which
                // rebuilds the checkboxes and tabs.
                showParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessprocess"));
                getView().showForm(showParameter);
                break;
            case "flowview":

                // cardIndex is a row index stored as text; for example "2" selects the third
                // evalentryentity row, whose id becomes flowId and whose flowname becomes the new
                // tab's title. A non-numeric value would make parseInt throw.
                if (HRStringUtils.isNotEmpty(cardIndex)) {
                    DynamicObjectCollection evalEntityList = getModel().getEntryEntity("evalentryentity");
                    long flowId = evalEntityList.get(Integer.parseInt(cardIndex)).getLong("id");
                    // Opens the flow read-only and returns the embedded page id so
                    // ActivityTabsUtils can add a tab bound to that page.
                    String childrenPageId = showFlowItem(flowId, OperationStatus.VIEW, EvalProcessOperationEnum.VIEW);
                    ActivityTabsUtils.addEntryEntityItem(getView(),
                            getView().getPageId(), childrenPageId,
                            evalEntityList.get(Integer.parseInt(cardIndex)).getString("flowname"));
                }

                break;
            case "nodesettinglab":
                // 点击tabpage生成
                String flag = (String) getPageCache().get("customcontrolap");
                // The cached customcontrolap value is passed on as it is and may be null.
                nodeTplClickEvent(flag);
                break;
            case "cardentryinfolap":
                // The flag is true only while selectEntryEntityItem runs; the
                // epa_act_permissionsetting branch of closedCallBack reads it and then resets it
                // to false.
                getView().getPageCache().put("clickCardEntry", "true");
                EntryGrid entryGrid = (EntryGrid) getView().getControl("itementryentity");
                int[] rows = entryGrid.getSelectRows();
                // Only the first selected row is used; with no selection nothing is opened, but
                // the flag is still reset.
                if (rows.length > 0) {
                    ActivityTabsUtils.selectEntryEntityItem(getView(), getView().getPageId(), rows[0], this, false);
                }
                getView().getPageCache().put("clickCardEntry", "false");
                break;
            default:
                break;
        }

    }

    /**
     * Opens epa_assessworkflow inside the "children" container and returns its page id. The cache
     * entry "workFlowPageId"+flowId lets a later call for the same flow reuse the same page id,
     * and the cache key is passed to the child as workFlowPageIdcacheKey.
     */
    protected String showFlowItem(long flowId, OperationStatus value, EvalProcessOperationEnum operationType) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_assessworkflow");
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey("children");
        baseShowParameter.setStatus(value);
        baseShowParameter.setCustomParam("assessruleid", getModel().getDataEntity().getPkValue());
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessworkflow"));

        // On a cache miss the new parameter's page id is recorded. For flowId 0 the key gets the
        // current millisecond count inserted before the 0, so each opening of an unsaved flow is
        // stored under its own key and never under "workFlowPageId0".
        if (HRStringUtils.isEmpty((String) getView().getPageCache().get("workFlowPageId" + flowId))) {

            String keyName = "workFlowPageId" + flowId;
            if (0L == flowId) {
               keyName = "workFlowPageId" + System.currentTimeMillis() + flowId;
            }
            getView().getPageCache().put(keyName, baseShowParameter.getPageId());
            baseShowParameter.setCustomParam("workFlowPageIdcacheKey", keyName);
        }
        // Outside ADDNEW the page id is read back from the cache. Example: flowId 42 opened for
        // the first time stores page id P under "workFlowPageId42" just above, so this lookup
        // returns P; a second opening skips the store and reuses P.
        if (OperationStatus.ADDNEW != value) {
            baseShowParameter.setPkId(flowId);
            baseShowParameter
                .setPageId((String) getView().getPageCache().get("workFlowPageId" + flowId));
            baseShowParameter.setCustomParam("workFlowPageIdcacheKey", "workFlowPageId" + flowId);
        }
        boolean ref = isAudit();
        baseShowParameter.setCustomParam("tipRef", ref);
        String workflowType = getWorkflowType("");
        baseShowParameter.setCustomParam("flowType", workflowType);
        boolean isDefault = false;
        // isdefault is always sent as false from this form.
        baseShowParameter.setCustomParam("isdefault", isDefault);
        baseShowParameter.setCustomParam("isFromActivity", "true");
        baseShowParameter.setCustomParam("dynamic_permission_cache_key",
                getPageCache().get("dynamic_permission_cache_key"));

        // The child form receives the operation key of the given enum value, so the same form
        // serves view and edit.
        baseShowParameter.setCustomParam("operateType", operationType.getOpKey());
        // 假编辑添加按钮权限
        baseShowParameter.setHasRight(true);
        // 显示标题
        baseShowParameter.setShowTitle(true);
        // 显示关闭按钮
        baseShowParameter.setShowClose(true);
        // 设置窗口高度
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("94vh");
        baseShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        getView().showForm(baseShowParameter);
        // Hiding currentap and showing children makes the embedded form take the place of the main
        // content.
        getView().setVisible(Boolean.FALSE, "currentap");
        getView().setVisible(Boolean.TRUE, "children");
        return baseShowParameter.getPageId();
    }

    /**
     * Same as the three-argument version, except that it also passes procId to the child as
     * newProcId.
     */
    protected String showFlowItem(long flowId, long procId, OperationStatus value, EvalProcessOperationEnum operationType) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_assessworkflow");
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey("children");
        baseShowParameter.setStatus(value);
        baseShowParameter.setCustomParam("assessruleid", getModel().getDataEntity().getPkValue());
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessworkflow"));

        if (HRStringUtils.isEmpty((String) getView().getPageCache().get("workFlowPageId" + flowId))) {

            String keyName = "workFlowPageId" + flowId;
            if (0L == flowId) {
                keyName = "workFlowPageId" + System.currentTimeMillis() + flowId;
            }
            getView().getPageCache().put(keyName, baseShowParameter.getPageId());
            baseShowParameter.setCustomParam("workFlowPageIdcacheKey", keyName);
        }
        if (OperationStatus.ADDNEW != value) {
            baseShowParameter.setPkId(flowId);
            baseShowParameter
                    .setPageId((String) getView().getPageCache().get("workFlowPageId" + flowId));
            baseShowParameter.setCustomParam("workFlowPageIdcacheKey", "workFlowPageId" + flowId);
        }
        boolean ref = isAudit();
        baseShowParameter.setCustomParam("tipRef", ref);
        String workflowType = getWorkflowType("");
        baseShowParameter.setCustomParam("flowType", workflowType);
        boolean isDefault = false;
        baseShowParameter.setCustomParam("isdefault", isDefault);
        baseShowParameter.setCustomParam("isFromActivity", "true");
        baseShowParameter.setCustomParam("dynamic_permission_cache_key",
                getPageCache().get("dynamic_permission_cache_key"));

        baseShowParameter.setCustomParam("operateType", operationType.getOpKey());
        // Only this overload sends newProcId.
        baseShowParameter.setCustomParam("newProcId", procId);
        // 假编辑添加按钮权限
        baseShowParameter.setHasRight(true);
        // 显示标题
        baseShowParameter.setShowTitle(true);
        // 显示关闭按钮
        baseShowParameter.setShowClose(true);
        // 设置窗口高度
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("94vh");
        baseShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        getView().showForm(baseShowParameter);
        getView().setVisible(Boolean.FALSE, "currentap");
        getView().setVisible(Boolean.TRUE, "children");
        return baseShowParameter.getPageId();
    }

    /**
     * Returns true when no flowentry row sits at the passnode mapped from workflowType with
     * isdefaultflow set and isdelete unset. Example: type "2" maps to EVALUATE_PERF, and a
     * default, undeleted row at that node makes the result false. An unknown type maps to 0 and
     * matches only rows whose passnode is 0.
     */
    private boolean checkDefaultFlow(String workflowType) {
        long passnode = changeTypeToPassnode(workflowType);

        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("flowentry");
        List<DynamicObject> defaultFlow = dynamicObjects.stream().filter(dy -> dy.getLong("passnode") == passnode)
                .filter(dy -> dy.getBoolean("isdefaultflow"))
                .filter(dy -> !dy.getBoolean("isdelete"))
                .collect(Collectors.toList());

        return defaultFlow.isEmpty();
    }

    // 流程类型映射到对应的环节，未知类型返回0
    private long changeTypeToPassnode(String workflowType) {
        long passnode = 0;
        // A null workflowType throws NullPointerException from the string switch.
        switch (workflowType) {
            case "1":
                passnode = PassNodeConstants.SET_INDICATOR;
                break;
            case "2":
                passnode = PassNodeConstants.EVALUATE_PERF;
                break;
            case "3":
                passnode = PassNodeConstants.INTERVIEW_PERFORMANCE;break;
            default:
                break;
        }
        return passnode;
    }

    /**
     * Opens the history change style form as a floating window for pbs_workflow; on close, the
     * epa_hischangestyle branch of closedCallBack expects flowid, tempVersionId and
     * radiogroupfield in the returned map.
     */
    protected void showHisFlowItem(long flowId) {
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_hischangestyle");
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setCustomParam("entityId", "pbs_workflow");
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_hischangestyle"));
        baseShowParameter.setCustomParam("flowType", getWorkflowType(""));
        baseShowParameter.setCustomParam("assessruleid", getModel().getDataEntity().getPkValue());
        baseShowParameter.setHasRight(true);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        getView().showForm(baseShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Each branch guards the returned map in its own way: a HR empty check, a null check,
        // ObjectUtils.isEmpty, or no check at all.
        HashMap returnData = (HashMap)closedCallBackEvent.getReturnData();
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
        String childrenPageId;
        switch (actionId) {
            case "epa_assessprocess":
                // initCartConfig must run first, because it sets the checkbox values that
                // showTabMenu counts.
                initCartConfig(getModel().getEntryEntity("entryentity"));
                showTabMenu();
                break;
            case "epa_publishconfirm":
                // Publishing happens only when the confirm form returned a non-empty map.
                if (!HRObjectUtils.isEmpty(returnData)) {
                    flowPublish(returnData);
                }
                break;
            case "epa_hischangestyle":
                if (null != returnData) {
                    Long flowBoId = (Long)returnData.get("flowid");
                    Long flowId = (Long)returnData.get("tempVersionId");
                    String changeStyle = (String)returnData.get("radiogroupfield");
                    DynamicObject currentVersion = null;
                    // Style "1" loads the current workflow for tempVersionId and records the
                    // choice under radiogroupfield plus the business flow id; any other style
                    // loads the temporary workflow and removes that key. Both paths then open
                    // tempVersionId in edit mode.
                    if (HRStringUtils.equals("1", changeStyle)) {
                        currentVersion = WORK_FLOW_APPLICATION_SERVICE.getCurrentWorkflow(flowId);
                        getView().getPageCache().put("radiogroupfield" + flowBoId, "1");
                    } else {
                        currentVersion = WORK_FLOW_APPLICATION_SERVICE.getCurrentTempWorkflow(flowId);
                        getView().getPageCache().remove("radiogroupfield" + flowBoId);
                    }
                    childrenPageId =
                        this.showFlowItem(flowId, OperationStatus.EDIT, EvalProcessOperationEnum.EDIT);
                    String flowname = ResManager.loadKDString("编辑流程信息", "ActivityPerfWorkFlowEdit_7",
                        "opmc-epa-formplugin", new Object[0]);
                    // The tab title falls back to the localized default text when no version was
                    // found.
                    if (currentVersion != null) {
                        flowname = currentVersion.getString("name");
                    }
                    ActivityTabsUtils.addEntryEntityItem(getView(), getView().getPageId(),
                        childrenPageId, flowname);
                }
                break;
            case "epa_act_permissionsetting":
                String clickCardEntry = getView().getPageCache().get("clickCardEntry");
                // The flag tells closeActivityPermissPage whether the permission page was opened
                // from a card entry click; it is cleared afterwards.
                ActivityTabsUtils.closeActivityPermissPage(getView(), getView().getPageId(), 0, clickCardEntry);
                getView().getPageCache().put("clickCardEntry", "false");
                break;
            case "epa_selectassfrom":
                //打开表单选择界面的确定点击事件
                this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
                getView().updateView();
                this.getView().getPageCache().put("isShowAssForm","false");
                if (ObjectUtils.isEmpty(returnData)){
                    return;
                }
                // The chosen assess form is copied for the activity id from this form's custom
                // parameters, and the copy's id is cached as text under assessFormId.
                Long assessFormId = (Long)returnData.get("assessFormId");
                Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity.id");

                AssessActivityDomainService ASSESS_ACTIVITY_DOMAIN_SERVICE = new AssessActivityDomainService();
                //调用基础数据方法进行表单复制处理
                DynamicObject copyAssessForm = ASSESS_ACTIVITY_DOMAIN_SERVICE.copyAssessForm(assessFormId,activityId);
                this.getView().getPageCache().put("assessFormId",String.valueOf(copyAssessForm.getLong("id")));

                break;
            default:
                break;
        }
    }

    /**
     * Loads the last version of the returned flow, stamps modifytime and publishstatus "20", then
     * saves it; a non-null save result leads to the flow entry being saved and the evaluation
     * entries being rebuilt for the workflow's type, while a null result shows the failure
     * notification.
     */
    @Deprecated
    private void flowPublish(HashMap hashMap) {
        long flowId = Long.parseLong(String.valueOf(hashMap.get("flowid")));
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
        boolean tipRef = isAudit();

        DynamicObject workflow = (DynamicObject)WORK_FLOW_APPLICATION_SERVICE.getLastWorkflow(flowId);
        workflow.set("modifytime", new Date());
        workflow.set("publishstatus", "20");
        // When isAudit holds, saveOrPublishFlag plus the flow id is set to "1" before the save.
        if (tipRef) {
            getView().getPageCache().put("saveOrPublishFlag" + flowId, "1");
        }

        Object resultId = WORK_FLOW_APPLICATION_SERVICE.save(workflow);
        if (null != resultId) {
            // The entry save is always called with Boolean.TRUE here and null for its middle
            // arguments.
            saveFlowEntry(flowId, null, null, Boolean.TRUE);
            DynamicObject workflowDyn = WORK_FLOW_APPLICATION_SERVICE.getWorkflowById(flowId);
            ((DynamicObject)workflowDyn.getDynamicObjectCollection("entryentity").get(0))
                    .getLong("flowdefproc");

            String msg = ResManager.loadKDString("发布成功", "ActivityPerfWorkFlowEdit_8", "opmc-epa-formplugin", new Object[0]);
            getView().showSuccessNotification(msg);
            buildEvalEntryEntity(workflow.getString("workflowtype"));

        } else {
            String msg = ResManager.loadKDString("发布失败", "ActivityPerfWorkFlowEdit_9", "opmc-epa-formplugin", new Object[0]);
            getView().showErrorNotification(msg);
        }
    }

    /**
     * 界面显示菜单项
     */
    private void showTabMenu() {
        // Counts the checked boxes in flexpanelap_config. With none checked, both the content tab
        // and flexpanelap7 are hidden. Otherwise the tab is shown, and flexpanelap7 is made
        // visible only when exactly two boxes are checked and the current tab is eval process or
        // target formulate. Example: two checked on the eval process tab shows it; three checked
        // leaves it as it was.
        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");

        if (!HRObjectUtils.isEmpty(dynamicObjectCollection) && dynamicObjectCollection.size() > 0) {
            initCartEntry(dynamicObjectCollection);
            //预制勾选框判断逻辑
            List<Control> checkBoxs = ((Container)getControl("flexpanelap_config")).getItems();
            // The cast assumes each checkbox's model value is a Boolean.
            long count = checkBoxs.stream().filter(e -> (Boolean)getModel().getValue(e.getKey())).count();
            if(count == 0){
                getView().setVisible(Boolean.FALSE, "flexpanelap7", "activitycontenttabap");
                return;
            }
            getView().setVisible(Boolean.TRUE, "activitycontenttabap");
            Tab tab = (Tab)getControl("activitycontenttabap");
            String tabName = tab.getCurrentTab();
            //触发tab切换事件
            tab.activeTab(tabName);
            if ((2)==count && (HRStringUtils.equals(NodeTabMapEnum.EVAL_PROCESS.getTabName(),tabName)||HRStringUtils.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName(),tabName))){
                //勾选两项且当前tab为评估流程或目标制定时显示该面板
                getView().setVisible(Boolean.TRUE, "flexpanelap7");
            }

            // Field linkage runs only after the tabs have been settled.
            fieldLinkage();
        }
    }

    /**
     * 按节点设置对应tab页面
     */
    private void initCartEntry(DynamicObjectCollection collection) {
        // Passes each row's node id and isshow value to setTabCusNameMust; rows without a node are
        // skipped.
        for (DynamicObject entry : collection) {
            DynamicObject node = entry.getDynamicObject("node");

            if (HRObjectUtils.isEmpty(node)) {
                continue;
            }
            Long tabId = node.getLong("id");

            setTabCusNameMust(tabId,entry.getBoolean("isshow"));
        }

    }

    /**
     * Fills the node checkboxes from the entry rows. Each checkbox key caches its node id in the
     * page cache, and its caption becomes the node's name.
     */
    protected void initCartConfig(DynamicObjectCollection collection) {
        int index = 0;
        String workflowType = (String)getModel().getValue("epaworkflowtype");
        ((Container)getControl("flexpanelap_config")).getItems();
        // With workflow type "20" only the interview checkbox is set up: it is captioned from the
        // interview row and always checked.
        if ("20".equals(workflowType)){
            if(null!=collection&&collection.size()>0){
                DynamicObject interviewDy = collection.stream().filter(dynamicObject ->
                        dynamicObject.getDynamicObject("node").getLong("id")
                                ==NodeToCheckBoxEnum.PERF_INTERVIEW.getNodeId()).findFirst().orElse(null);
                getPageCache().put(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey(),NodeToCheckBoxEnum.PERF_INTERVIEW.getNodeId().toString());
                FieldEdit checkbox = (FieldEdit) getControl(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey());
                checkbox.setCaption(new LocaleString(interviewDy.getDynamicObject("node").getString("name")));//名称
            }
            // Set to checked even when the collection is null or empty.
            getModel().setValue(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey(), Boolean.TRUE);//状态
        }else{
            for (DynamicObject entry : collection) {
                DynamicObject node = entry.getDynamicObject("node");
                if (HRObjectUtils.isEmpty(node)) {continue;}

                // Nodes that map to no checkbox key get no checkbox and are skipped.
                String checkBoxKeyByNodeId = NodeCheckBoxMapUtils.getCheckBoxKeyByNodeId(node.getLong("id"));

                //更新已有选项的勾选状态和名称
                if(HRStringUtils.isNotEmpty(checkBoxKeyByNodeId)){
                    FieldEdit checkbox = (FieldEdit) getControl(checkBoxKeyByNodeId);
                    getPageCache().put(checkbox.getKey(),node.getString("id"));
                    checkbox.setCaption(new LocaleString(node.getString("name")));//名称
                    // The interview checkbox is captioned but kept unchecked outside type "20".
                    if(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey().equals(checkbox.getKey())){
                        //设置为未勾选
                        getModel().setValue(checkbox.getKey(), Boolean.FALSE);
                        continue;
                    }
                    //按配置设置勾选状态
                    getModel().setValue(checkbox.getKey(), entry.getBoolean("isshow"));
                }

            }
            // Unchecks interview again, which also covers the case where no row mapped to it.
            getModel().setValue(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey(), Boolean.FALSE);//面谈为false
        }
        // Pushes the new captions and values of the panel to the client.
        getView().updateView("flexpanelap_config");
    }

    /**
     * 按节点设置对应tab的默认值
     */
    private void setTabDefaultValue(Long tabId) {
        // Dispatches on node id; ids that match none of the nodes do nothing, and a null tabId
        // throws on equals. Both the perf sum node and the perf interview node run
        // setPerfSumDefault.
        if (tabId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {
            setTargetFormulateDefault();
        } else if (tabId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())) {
            setPerfCalibrationDefault();
        } else if (tabId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
            setResultConfirmDefault();
        } else if (tabId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
            setEvalProcessDefault();
        } else if (tabId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
            setPerfSumDefault();
        } else if (tabId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
            setPerfSumDefault();
        }
    }


}
