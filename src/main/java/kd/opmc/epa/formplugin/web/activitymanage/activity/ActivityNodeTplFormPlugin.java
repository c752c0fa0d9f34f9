/*
 * Drives a popup where the user picks which performance business activities, or nodes, make up an
 * activity's workflow, one checkbox per node. After binding, it reads the workflow type and a
 * node-id-to-checked map from the show parameters, then sets and shows the matching checkboxes.
 * Next it locks every checkbox up to the furthest node the activity's flow records have reached.
 * While the user edits, a tick or untick is reverted if a later node's lists already hold
 * in-progress or completed data. Confirm validates the selection, copies each checkbox value to
 * the parent form and closes; cancel closes and rebuilds the checkboxes from the parent's entry
 * rows.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.common.enums.evaluat.ResSyncStatusEnum;
import kd.opmc.epa.formplugin.web.utils.NodeCheckBoxMapUtils;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * Form plugin bound to the node template popup; all state lives in the form model, the show
 * parameters and the parent view, so no fields beyond the constants are kept between events.
 */
public final class ActivityNodeTplFormPlugin  extends AbstractBasePlugIn implements IConfirmCallBack {

    /**
     * Key used both as a custom show parameter and as a field on the parent model; both places
     * hold the workflow type code compared against the two constants below.
     */
    protected static final String EPA_WORKFLOWTYPE = "epaworkflowtype";

    /** 评估流程*/
    private static final String EPA_EVAWORKFLOW = "10";
    /** 面谈绩效流程*/
    private static final String EPA_INTERVIEWWORKFLOW = "20";

    /**
     * 绑定完成后事件
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        String workflowType = (String) formShowParameter.getCustomParam(EPA_WORKFLOWTYPE);
        // 读取配置数据
        JSONObject checkBoxInitMapJson = (JSONObject) formShowParameter.getCustomParam("checkBoxInitMap");
        // Keys are node ids as strings and values are the checked states; initNodeCheckBox passes
        // every key through Long.parseLong.
        Map<String, Boolean> checkBoxInitMap = checkBoxInitMapJson.toJavaObject(Map.class);

        // Values and visibility are set before readOnlyControl runs, so the read-only pass only
        // changes enablement and never overwrites what was initialised here.
        initNodeCheckBox(checkBoxInitMap, workflowType);

        readOnlyControl();

        // 参数中判断绩效汇总是否开启
        PerfParamConfigApplicationService PERF_PARAM_CONFIG_APPLICATION_SERVICE = new PerfParamConfigApplicationService();
        // The checkbox is hidden only when the parameter is off and the box is unchecked, so a
        // node that is already ticked stays visible.
        if (!PERF_PARAM_CONFIG_APPLICATION_SERVICE.isOpenPerfSum()) {
            // 未勾选时隐藏绩效汇总复选框
            Boolean checkbox3 = (Boolean) getModel().getValue("checkbox3");
            if (!checkbox3) {
                getView().setVisible(false, new String[]{"checkbox3"});
            }
        }
    }

    /**
     * An evaluation workflow, or a missing type, shows each mapped node checkbox with its given
     * value and hides and clears the interview checkbox. An interview workflow applies the values
     * but hides every mapped node checkbox, then shows and ticks the interview checkbox. Any other
     * type leaves the checkboxes unchanged.
     */
    private void initNodeCheckBox(Map<String, Boolean> checkBoxInitMap, String workflowType) {

        Map<Long, String> checkboxNodeMap = NodeCheckBoxMapUtils.getCheckboxNodeMap();
        if (EPA_EVAWORKFLOW.equals(workflowType) || HRStringUtils.isEmpty(workflowType)) {
            for(Map.Entry<String,Boolean> entry : checkBoxInitMap.entrySet()) {
                String nodeId = entry.getKey();
                Boolean isChecked = entry.getValue();
                String controlKey = checkboxNodeMap.get(Long.parseLong(nodeId));
                // Node ids with no checkbox mapping are skipped, so the map may carry extra nodes.
                if (HRStringUtils.isNotEmpty(controlKey)) {
                    getModel().setValue(controlKey, isChecked);
                    getView().setVisible(Boolean.TRUE, new String[]{controlKey});
                }
            }

            // Applied after the loop, so the interview checkbox ends up hidden and false even if
            // the map also listed its node.
            getView().setVisible(Boolean.FALSE, new String[] {NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey()});
            getModel().setValue(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey(), Boolean.FALSE);
        } else if (EPA_INTERVIEWWORKFLOW.equals(workflowType)) {
            for(Map.Entry<String,Boolean> entry : checkBoxInitMap.entrySet()) {
                String nodeId = entry.getKey();
                Boolean isChecked = entry.getValue();
                String controlKey = checkboxNodeMap.get(Long.parseLong(nodeId));
                if (HRStringUtils.isNotEmpty(controlKey)) {
                    getModel().setValue(controlKey, isChecked);
                    getView().setVisible(Boolean.FALSE, new String[]{controlKey});
                }
            }

            // Set after the loop so that it overrides any hide or untick the loop applied to this
            // key.
            getView().setVisible(Boolean.TRUE, new String[] {NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey()});
            getModel().setValue(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey(), Boolean.TRUE);
        }
        // Refreshes the whole config panel once, so the client receives every value and visibility
        // change made above.
        getView().updateView("flexpanelap_config");

    }

    /**
     * Picks one boundary node from the activity's flow records and disables the checkboxes of
     * every node whose seq in the preset workflow is at or below that node's seq. The boundary is
     * chosen by priority: any archived record gives result confirm; otherwise any completed record
     * gives the node returned by getMaxNodeIdByActivity; otherwise the in-progress record with the
     * highest nodeindex; otherwise the largest node id among joined records.
     */
    private void readOnlyControl() {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity.id");

        ActEvalObjManageDomainService DOMAIN_SERVICE = new ActEvalObjManageDomainService();
        // 查询业务活动下的流程记录
        DynamicObject[] records = DOMAIN_SERVICE.queryListByActId(activityId);

        // These flags and the in-progress and joined boundaries are all gathered in one pass over
        // the records.
        boolean isHaveCompleted = false;
        boolean isHaveArchived = false;
        long maxNodeId = 0L;
        int maxNodeIndex = 0;
        // Holds at most one entry, the highest nodeindex seen so far for an in-progress record and
        // its node.
        Map<Integer, Long> maxIndexAndNodeId = new HashMap<>(16);
        for (DynamicObject record : records) {
            String status = record.getString("assessstaus");
            int nodeIndex = record.getInt("nodeindex");
            if (AssessStausEnum.HAVE_IN_HAND.getStatus().equals(status)) {
                long nodeId = record.getLong("assessnode");
                // 取流程索引最大的一个进行中的流程记录所在节点id
                if (nodeIndex > maxNodeIndex) {
                    // The comparison is strict and starts from 0, so ties keep the first record
                    // and records with nodeindex 0 or below are never taken. Example: in-progress
                    // records at index 2 on node A and index 5 on node B leave the map as {5: B}.
                    maxIndexAndNodeId.clear();
                    maxNodeIndex = nodeIndex;
                    maxIndexAndNodeId.put(maxNodeIndex, nodeId);
                }
            } else if (AssessStausEnum.COMPLETED.getStatus().equals(status)) {
                // 是否存在已完成
                isHaveCompleted = true;
            } else if (AssessStausEnum.JOINED.getStatus().equals(status)) {
                long nodeId = record.getLong("assessnode");
                // 已加入记录中的最大节点id
                maxNodeId = nodeId > maxNodeId ? nodeId : maxNodeId;
                // Tests the running maximum, not this record's own node, and disables checkboxes
                // by the enum's own node ordering rather than the workflow seq; these disables
                // remain in force alongside the final setEnable call.
                if (maxNodeId == NodeToCheckBoxEnum.PERF_SUM.getNodeId() && !record.getBoolean("iscurperiod")) {
                    // 非当前期间的已加入记录停在绩效汇总时，该节点及之前的复选框设置为只读
                    getView().setEnable(Boolean.FALSE, NodeToCheckBoxEnum.getLessThanCheckBoxByNodeId(maxNodeId));
                }
            }

            // Checked for every record whatever its assess status, so one archived record is
            // enough to raise the flag.
            if (ResSyncStatusEnum.ARCHIVED.getCode().equals(record.getString("ressyncstatus"))) {
                // 是否存在已归档的流程记录
                isHaveArchived = true;
            }
        }
        // The preset workflow's entry rows give each node its seq; if a node appears twice, the
        // first seq wins through the merge function.
        AssessActivityDomainService ACTIVITY_DOMAIN_SERVICE = new AssessActivityDomainService();
        // 获取预设绩效流程
        DynamicObject perfWorkFlow = ACTIVITY_DOMAIN_SERVICE.queryPerfWorkFlow(activityId);
        // 节点和seq绑定
        Map<Long, Integer> nodeIdAndSeq = perfWorkFlow.getDynamicObjectCollection("entryentity").stream().collect(Collectors.toMap(
            entry -> entry.getLong("node.id"),
            entry -> entry.getInt("seq"),
            (oldSeq, newSeq) -> oldSeq));

        // An in-progress boundary replaces the joined one, because maxNodeId is overwritten only
        // when an in-progress record exists.
        if (!maxIndexAndNodeId.isEmpty()) {
            maxNodeId = maxIndexAndNodeId.get(maxNodeIndex);
        }

        // 节点checkbox设置只读
        List<String> checkBoxKeys = getLessThanCheckBoxByNodeId(nodeIdAndSeq, maxNodeId);

        // 存在已完成
        if (isHaveCompleted) {
            // 业务活动中只要有已完成，就获取预设绩效流程最大seq值的节点id并将小于此seq的节点设置为只读
            maxNodeId = ACTIVITY_DOMAIN_SERVICE.getMaxNodeIdByActivity(activityId);
            // A completed record overrides the in-progress and joined boundaries worked out above.
            checkBoxKeys = getLessThanCheckBoxByNodeId(nodeIdAndSeq, maxNodeId);
        }

        // 存在已归档
        if (isHaveArchived) {
            // 结果确认归档后，活动内所有流程都是已完成 则固定以“结果确认”活动的id来比有效节点，且小于“结果确认”的全部设为只读
            maxNodeId = NodeToCheckBoxEnum.RESULT_CONFIRM.getNodeId();
            // Archived has the last word; it replaces whatever boundary the completed or
            // in-progress checks chose.
            checkBoxKeys = getLessThanCheckBoxByNodeId(nodeIdAndSeq, maxNodeId);
        }



        // Only disables; checkboxes outside the list keep whatever enablement they already had,
        // including the disables applied inside the loop.
        getView().setEnable(Boolean.FALSE, checkBoxKeys.toArray(new String[0]));
    }

    /**
     * 获取流程中seq不大于指定节点seq的所有节点对应的复选框标识
     */
    private List<String> getLessThanCheckBoxByNodeId(Map<Long, Integer> nodeIdAndSeq, Long maxNodeId) {
        // 指定节点的seq，默认0
        Integer maxSeq = 0;
        // A boundary of 0 means no record reached a node, so maxSeq stays 0 and only rows with a
        // seq of 0 or less are selected. Example: seqs {A:1, B:2, C:3} with boundary B give maxSeq
        // 2 and the checkboxes for A and B.
        if (maxNodeId != 0) {
            maxSeq = nodeIdAndSeq.get(maxNodeId);
        }
        // 符合条件的节点id
        List<Long> nodeIds = new ArrayList<>(10);
        for(Map.Entry<Long, Integer> entry : nodeIdAndSeq.entrySet()) {
            Integer seq = entry.getValue();
            if (seq <= maxSeq) {
                // 记录seq不大于指定节点的节点id
                nodeIds.add(entry.getKey());
            }
        }
        // The collected node ids are turned into checkbox keys in one call, and the caller
        // disables every key returned.
        return NodeCheckBoxMapUtils.getCheckBoxKeyByNodeIds(nodeIds);
    }

    /**
     * Guards ticking and unticking of node checkboxes: each node is checked against the lists of
     * itself or the nodes after it through isExistHaveInHandCompleteAssess. When data exists, an
     * error is shown and the checkbox is restored to its opposite value with initValue, and that
     * control alone is refreshed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);

        // 获取业务活动id
        Long activityId =  (Long) this.getView().getFormShowParameter().getCustomParam("activity.id");

        String fieldKey = propertyChangedArgs.getProperty().getName();
        // Only the first change in the set is examined, with its new value read as a boolean in
        // the branches below.
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Long nodeId = NodeCheckBoxMapUtils.getNodeIdByCheckBoxKey(fieldKey);
        // A null or 0 node id means the changed field is not a node checkbox, so other fields
        // return here.
        if (null == nodeId || nodeId == 0) {
            return;
        }
        ActEvalObjManageDomainService DOMAIN_SERVICE = new ActEvalObjManageDomainService();
        // Node ids are matched through NodeTabMapEnum, while the checks and reverts use
        // NodeToCheckBoxEnum's node ids and keys.
        if (nodeId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {
            // 当“目标制定”勾选时，若“绩效评估”活动列表中存在进行中或已完成的数据，则不支持操作
            if ((boolean) newValue) {
                // Adding target formulation in front of evaluation is refused once evaluation
                // already has in-progress or completed data.
                boolean existHaveInHandCompleteAssess = DOMAIN_SERVICE.isExistHaveInHandCompleteAssess(activityId, NodeToCheckBoxEnum.EVAL_PROCESS.getNodeId());
                if (existHaveInHandCompleteAssess) {
                    getView().showErrorNotification(ResManager.loadKDString("“绩效评估>进行中”或“已完成”列表中已存在数据，不支持在此业务活动之前增加业务活动。",
                        "ActivityNodeTplFormPlugin_0", "opmc-epa-formplugin"));
                    // 还原被选节点的值
                    getModel().initValue(NodeToCheckBoxEnum.TARGET_FORMU_LATE.getCheckBoxKey(), !(boolean) newValue);
                    getView().updateView(NodeToCheckBoxEnum.TARGET_FORMU_LATE.getCheckBoxKey());
                    return;
                }
            } else {
                // 当“目标制定”取消时，若“目标制定”或“绩效评估”活动列表中存在进行中或已完成的数据，则不支持取消
                boolean isExistHaveInHandCompleteAssess = DOMAIN_SERVICE.isExistHaveInHandCompleteAssess(activityId, NodeToCheckBoxEnum.TARGET_FORMU_LATE.getNodeId())
                    || DOMAIN_SERVICE.isExistHaveInHandCompleteAssess(activityId, NodeToCheckBoxEnum.EVAL_PROCESS.getNodeId());
                if (isExistHaveInHandCompleteAssess) {
                    getView().showErrorNotification(ResManager.loadKDString("所选择“绩效业务活动”的“进行中”或“已完成”列表已存在数据，不支持取消。",
                        "ActivityNodeTplFormPlugin_1", "opmc-epa-formplugin"));
                    // 还原被选节点的值
                    getModel().initValue(NodeToCheckBoxEnum.TARGET_FORMU_LATE.getCheckBoxKey(), !(boolean) newValue);
                    getView().updateView(NodeToCheckBoxEnum.TARGET_FORMU_LATE.getCheckBoxKey());
                    return;
                }
            }
        } else if (nodeId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
            // 当“绩效评估”勾选时，若“结果确认”活动列表中存在进行中或已完成的数据，则不支持操作
            if ((boolean) newValue) {
                // Adding evaluation is refused once result confirmation already has in-progress or
                // completed data.
                boolean existHaveInHandCompleteAssess = DOMAIN_SERVICE.isExistHaveInHandCompleteAssess(activityId, NodeToCheckBoxEnum.RESULT_CONFIRM.getNodeId());
                if (existHaveInHandCompleteAssess) {
                    getView().showErrorNotification(ResManager.loadKDString("“结果确认>进行中”或“已完成”列表中已存在数据，不支持在此业务活动之前增加业务活动。",
                        "ActivityNodeTplFormPlugin_2", "opmc-epa-formplugin"));
                    // 还原被选节点的值
                    getModel().initValue(NodeToCheckBoxEnum.EVAL_PROCESS.getCheckBoxKey(), !(boolean) newValue);
                    getView().updateView(NodeToCheckBoxEnum.EVAL_PROCESS.getCheckBoxKey());
                    return;
                }
            } else {
                // 当“绩效评估”取消时，若“绩效评估”或“结果确认”活动列表中存在进行中或已完成的数据，则不支持取消
                boolean isExistHaveInHandCompleteAssess = DOMAIN_SERVICE.isExistHaveInHandCompleteAssess(activityId, NodeToCheckBoxEnum.EVAL_PROCESS.getNodeId())
                    || DOMAIN_SERVICE.isExistHaveInHandCompleteAssess(activityId, NodeToCheckBoxEnum.RESULT_CONFIRM.getNodeId());
                if (isExistHaveInHandCompleteAssess) {
                    getView().showErrorNotification(ResManager.loadKDString("“绩效评估>进行中”或“已完成”列表中已存在数据，不支持取消。",
                        "ActivityNodeTplFormPlugin_3", "opmc-epa-formplugin"));
                    // 还原被选节点的值
                    getModel().initValue(NodeToCheckBoxEnum.EVAL_PROCESS.getCheckBoxKey(), !(boolean) newValue);
                    getView().updateView(NodeToCheckBoxEnum.EVAL_PROCESS.getCheckBoxKey());
                    return;
                }

            }
        } else if (nodeId.equals(NodeTabMapEnum.PERF_SUM.getNodeId()) || nodeId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())) {
            // 当“绩效汇总/结果校准”勾选时，若“结果确认”活动列表中存在进行中或已完成的数据，则不支持操作
            if ((boolean) newValue) {
                // Adding either node is refused when result confirmation has in-progress or
                // completed data, the same rule as for evaluation.
                boolean existHaveInHandCompleteAssess = DOMAIN_SERVICE.isExistHaveInHandCompleteAssess(activityId, NodeToCheckBoxEnum.RESULT_CONFIRM.getNodeId());
                if (existHaveInHandCompleteAssess) {
                    getView().showErrorNotification(ResManager.loadKDString("“结果确认>进行中”或“已完成”列表中已存在数据，不支持在此业务活动之前增加业务活动。",
                        "ActivityNodeTplFormPlugin_2", "opmc-epa-formplugin"));
                    // 还原被选节点的值
                    getModel().initValue(NodeToCheckBoxEnum.PERF_SUM.getCheckBoxKey(), !(boolean) newValue);
                    getView().updateView(NodeToCheckBoxEnum.PERF_SUM.getCheckBoxKey());
                    return;
                }
            } else {
                // 当“绩效汇总/结果校准”取消时，若“结果确认”活动列表中存在进行中或已完成的数据，则不支持取消
                boolean exiHaveImCompleteAssess = DOMAIN_SERVICE.isExistHaveInHandCompleteAssess(activityId, NodeToCheckBoxEnum.RESULT_CONFIRM.getNodeId());
                if (exiHaveImCompleteAssess) {
                    getView().showErrorNotification(ResManager.loadKDString("结果确认进行中/已完成列表存在业务数据，不支持取消。",
                            "ActivityNodeTplFormPlugin_4", "opmc-epa-formplugin"));
                    // 还原被选节点的值
                    getModel().initValue(NodeToCheckBoxEnum.PERF_SUM.getCheckBoxKey(), !(boolean) newValue);
                    getView().updateView(NodeToCheckBoxEnum.PERF_SUM.getCheckBoxKey());
                    return;
                }
            }
        } else if (nodeId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
            // 当“结果确认”取消时，若“结果确认”活动列表中存在进行中或已完成的数据，则不支持此操作
            if (!(boolean) newValue) {
                boolean isExistHaveInHandCompleteAssess = DOMAIN_SERVICE.isExistHaveInHandCompleteAssess(activityId, NodeToCheckBoxEnum.RESULT_CONFIRM.getNodeId());
                if (isExistHaveInHandCompleteAssess) {
                    getView().showErrorNotification(ResManager.loadKDString("“结果确认>进行中”或“已完成”列表中已存在数据，不支持设置操作。",
                        "ActivityNodeTplFormPlugin_5", "opmc-epa-formplugin"));
                    // 还原被选节点的值
                    getModel().initValue(NodeToCheckBoxEnum.RESULT_CONFIRM.getCheckBoxKey(), !(boolean) newValue);
                    getView().updateView(NodeToCheckBoxEnum.RESULT_CONFIRM.getCheckBoxKey());
                    return;
                }
            }
        }
    }

    /**
     * On confirm, the operation is cancelled with a tip if no node checkbox is ticked at all. For
     * any workflow other than interview, including a missing type, it is also cancelled unless
     * target formulation, evaluation or performance summary is ticked. Other operations pass
     * through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();

        if ("confirm".equals(operate.getOperateKey())) {

            // 页面必选数据校验
            String[] allCheckBox = NodeCheckBoxMapUtils.getAllCheckBox();
            boolean existNodeChecked = false;
            for (String checkBox : allCheckBox) {
                Boolean checked = (Boolean) getModel().getValue(checkBox);
                // The loop stops at the first ticked checkbox, since one is enough for this check.
                if (checked) {
                    existNodeChecked = true;
                    break;
                }
            }
            if (!existNodeChecked) {
                getView().showTipNotification(ResManager.loadKDString("请选择“绩效业务活动”。",
                    "ActivityNodeTplFormPlugin_6", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }

            // Taken from the parent's model rather than the show parameter that afterBindData
            // reads.
            String workflowType = (String) this.getView().getParentView().getModel().getValue(EPA_WORKFLOWTYPE);
            // 非绩效面谈流程时，目标制定、绩效评估、绩效汇总至少勾选一个
            if (!EPA_INTERVIEWWORKFLOW.equals(workflowType)) {
                Boolean TARGET_FORMU_LATE = (Boolean) getModel().getValue(NodeToCheckBoxEnum.TARGET_FORMU_LATE.getCheckBoxKey());
                Boolean EVAL_EXECUTE = (Boolean) getModel().getValue(NodeToCheckBoxEnum.EVAL_PROCESS.getCheckBoxKey());
                Boolean PERF_SUM = (Boolean) getModel().getValue(NodeToCheckBoxEnum.PERF_SUM.getCheckBoxKey());
                if (!TARGET_FORMU_LATE && !EVAL_EXECUTE && !PERF_SUM) {
                    getView().showTipNotification(ResManager.loadKDString("绩效流程中缺少关键活动：“绩效评估”、“结果汇总”，2个业务活动至少保留一个。",
                            "ActivityNodeTplFormPlugin_7", "opmc-epa-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }

        }
    }

    /**
     * Confirm and cancel both close the popup through the parent's closenodetpl operation and push
     * a form action to the parent view. Only confirm writes the selection back to the parent and
     * reloads the tab cache. Cancel only resets this popup's checkboxes.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 执行的操作标识
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // 参数中判断绩效汇总是否开启
        PerfParamConfigApplicationService PERF_PARAM_CONFIG_APPLICATION_SERVICE = new PerfParamConfigApplicationService();
        if ("confirm".equals(operateKey)) {
            // 同步到业务流程配置
            Container container = (Container) this.getControl("flexpanelap_config");
            // Copies every control in the config panel by its key, so the parent model needs a
            // field with the same key for each of them.
            List<Control> checkBoxs = container.getItems();
            for (Control checkBox : checkBoxs) {
                String checkBoxKey = checkBox.getKey();
                getView().getParentView().getModel().setValue(checkBoxKey, getModel().getValue(checkBoxKey));
            }

            // 是否开启绩效汇总
            if (!PERF_PARAM_CONFIG_APPLICATION_SERVICE.isOpenPerfSum()) {
                // 未勾选时隐藏绩效汇总复选框
                Boolean checkbox3 = (Boolean) getModel().getValue("checkbox3");
                // Same hide rule as after binding, applied again because the values may have
                // changed before confirm.
                if (!checkbox3) {
                    getView().setVisible(false, new String[]{"checkbox3"});
                }
            }

            // 同步后关闭弹出窗口
            getView().getParentView().invokeOperation("closenodetpl");
            // 调起前端框架刷新父页面业务流程配置
            getView().sendFormAction(getView().getParentView());

            // 重新加载tab缓存数据
            DynamicPermissionConfigCacheUtils.activityNodeChangeHandler(this.getView().getParentView());
        } else if ("cancel".equals(operateKey)) {
            // 取消关闭弹出窗口
            this.getView().getParentView().invokeOperation("closenodetpl");
            this.getView().sendFormAction(this.getView().getParentView());

            // 初始化节点复选框
            // 从父页面分录获取节点显示状态
            Map<String, Boolean> checkBoxInitMap = new HashMap<>(16);
            // Builds the map in the same shape as the afterBindData parameter, node id as a string
            // to the row's isshow flag, from the parent's entry rows, which confirm has not
            // changed.
            DynamicObjectCollection entryEntity = this.getView().getParentView().getModel()
                .getEntryEntity("entryentity");
            for (DynamicObject entry : entryEntity) {
                checkBoxInitMap.put(String.valueOf(entry.getDynamicObject("node").getLong("id")),
                    entry.getBoolean("isshow"));
            }
            String workflowType = (String) this.getView().getParentView().getModel().getValue(EPA_WORKFLOWTYPE);
            // Only values and visibility are reset here; enablement is left as readOnlyControl set
            // it when the form was bound.
            initNodeCheckBox(checkBoxInitMap, workflowType);
        }
    }

}
