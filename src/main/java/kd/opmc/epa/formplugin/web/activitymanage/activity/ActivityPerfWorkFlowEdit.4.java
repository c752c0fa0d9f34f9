/*
 * Drives an activity's performance-workflow settings page and keeps its state in the page cache.
 * Row clicks on the two card entries store the clicked row index. The result-confirmation entry is
 * rebuilt from the enabled process definitions of one bill entity, and each process graph is
 * walked into an arrow-joined node path. The evaluation-process entry is rebuilt from the
 * flowentry rows, sorted, and given a per-row operation menu in the "moreopap" custom control.
 * That control's events return an operation key and row index, which are checked against edit
 * permission and routed to the matching workflow handler; the node-template control toggles
 * through a cached "customcontrolap" flag.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFSequenceFlow;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.common.enums.assessrule.EvalProcessOperationEnum;
import kd.opmc.epa.common.vo.PerfWorkflowBO;
import kd.opmc.epa.formplugin.web.utils.permission.AssActivityPermissionUtils;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * Implementing the listener interfaces lets this one plugin receive F7, tab and card-row click
 * events, and implementing the constant interfaces brings their constants into scope.
 */
public final class ActivityPerfWorkFlowEdit extends HRDataBaseEdit
    implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, AssessRuleConstants,
    AssessProcessConstants, PerfWorkFlowConstants {


    /**
     * Maps a node id to its tab and toggles that tab's visibility together with the required state
     * of its custom-name field and, where one exists, its set-mode field, so a hidden tab leaves
     * no mandatory field behind; an id matching no node does nothing, and a null tabId throws on
     * equals.
     */
    private void setTabCusNameMust(Long tabId, Boolean flag) {
        if (tabId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {
            setCusNameMust("targetcustomname", flag);
            setCusNameMust("targetsetmode", flag);
            getView().setVisible(flag, new String[]{NodeTabMapEnum.TARGET_FORMU_LATE.getTabName()});
        } else if (tabId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())) {
            setCusNameMust("perfcustomname", flag);
            getView().setVisible(flag, new String[]{NodeTabMapEnum.PERF_CALIBRATION.getTabName()});
        } else if (tabId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
            setCusNameMust("resultcustomname", flag);
            getView().setVisible(flag, new String[]{NodeTabMapEnum.RESULT_CONFIRM.getTabName()});
        } else if (tabId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
            setCusNameMust("evalcustomname", flag);
            setCusNameMust("evalsetmode", flag);
            getView().setVisible(flag, new String[]{NodeTabMapEnum.EVAL_PROCESS.getTabName()});
        } else if (tabId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
            setCusNameMust("sumcustomname", flag);
            getView().setVisible(flag, new String[]{NodeTabMapEnum.PERF_SUM.getTabName()});
        } else if (tabId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
            setCusNameMust("interviewcustomname", flag);
            setCusNameMust("interviewsetmode", flag);
            getView().setVisible(flag, new String[]{NodeTabMapEnum.PERF_INTERVIEW.getTabName()});
        }
    }

    private void setCusNameMust(String key, Boolean flag) {
        // The control under this key is cast to FieldEdit, so the key must name an editable field;
        // updateView refreshes it so the new required marker shows.
        FieldEdit cusName = getControl(key);
        cusName.setMustInput(flag);
        getView().updateView(key);
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The source is cast to CardEntry, so this listener must only be registered on card
        // entries; rows in entries other than the two handled keys are ignored.
        CardEntry entry = (CardEntry) evt.getSource();
        switch (entry.getEntryKey()) {
            case "evalentryentity":
                clickEvalEntryEntity(evt);
                break;
            case "resultconfirmentry":
                clickResultConfirmEntity(evt);
                break;
            default:
                break;
        }
    }

    private void clickResultConfirmEntity(RowClickEvent evt) {
        int row = evt.getRow();
        // 缓存当前行
        getView().getPageCache().remove("cardprocindex");
        // The zero-based row is stored as text, e.g. row 2 becomes "2", under a key separate from
        // the evaluation entry's.
        getView().getPageCache().put("cardprocindex" , String.valueOf(row));
    }


    private void clickEvalEntryEntity(RowClickEvent evt) {
        int row = evt.getRow();
        // 缓存当前行
        getView().getPageCache().remove("cardIndex");
        // The same "cardIndex" key is also written by the moreopap branch of customEvent, so it
        // always holds the last evaluation row touched by either path.
        getView().getPageCache().put("cardIndex", String.valueOf(row));
    }

    /**
     * 查询单据类型 绩效结果确认环节 单据流程
     */
    private void buildResultConfirmEntity() {
        // Each map supplies the process number under "key", the model id under "modelid", and a
        // JSON of names keyed by language.
        List<Map<String, Object>> epaPerfProcDefResult = getEnabledProcDefByEntityNumber();
        List<Map<String, Object>> perfResultWf = new LinkedList<>();
        for (Map<String, Object> proc : epaPerfProcDefResult) {
            String number= (String)proc.get("key");
            Long modelId = (Long) proc.get("modelid");
            JSONObject nameObj =  (JSONObject) proc.get("name");
            // The name is chosen by the current language's string; if the JSON has no entry for
            // it, fastjson returns null and the row gets an empty flow name.
            String procName = nameObj.getString(Lang.get().toString());
            Map<String,Object> procInfo  = new HashMap<>();
            procInfo.put("entryboidmodelid",modelId);

            procInfo.put("rcflowname",procName);
            // Adds "rcprocessinfo" and "rcnodes" to procInfo, so the map holds all four column
            // values before the rows are written.
            getProcessElements(procInfo,number);

            perfResultWf.add(procInfo);

        }
        //更新列表数据
        getModel().deleteEntryData("resultconfirmentry");
        if(!perfResultWf.isEmpty()){
            // 用于设置流程页签是否有数据
            getView().getPageCache().put("existResultConfirmFlow" , "1");
            getModel().batchCreateNewEntryRow("resultconfirmentry",perfResultWf.size());
            for(int i=0;i<perfResultWf.size();i++){
                Map<String,Object> procInfo = perfResultWf.get(i);
                 getModel().setValue("entryboidmodelid",procInfo.get("entryboidmodelid"),i);
                 getModel().setValue("rcflowname",procInfo.get("rcflowname"),i);
                 getModel().setValue("rcprocessinfo",procInfo.get("rcprocessinfo"),i);
                 getModel().setValue("rcnodes",procInfo.get("rcnodes"),i);

            }
        }
    }

    /**
     * 同一个单据type下可能有多个可用的流程
     */
    private List<Map<String, Object>> getEnabledProcDefByEntityNumber() {
        // Several enabled processes may exist for this one fixed bill entity; each becomes one
        // result-confirmation row.
        return WorkflowServiceHelper.getEnabledProcDefByEntityNumber("epa_actevalobj_confirm");
    }

    private void getProcessElements(Map<String, Object> procInfo,String number) {
        // Walks the node graph from the first StartSignalEvent node; with no start node the path
        // stays empty and the count is 0. For Start→A→B→End the buffer becomes "→A→B", the first
        // arrow is stripped to give "A→B", and rcnodes is 2.
        List<WFFlowElement> elements = WorkflowServiceHelper.getProcessElements(number, null);
        List<String> nodes = new LinkedList<>();
        StringBuilder buffer = new StringBuilder();
        for(WFFlowElement wfFlowElement : elements) {
            if (!(wfFlowElement instanceof WFFlowNode)) {
                continue;
            }
            WFFlowNode wfFlowNode = (WFFlowNode)wfFlowElement;
            String nodeType = wfFlowNode.getType();
            if(HRStringUtils.equals("StartSignalEvent",nodeType) ){
                List<WFFlowNode> nextNodes = wfFlowNode.getNextNodes();
                deepGetNodes(nodes,buffer,nextNodes);
                break;
            }
        }
        String nodeLinkStr = buffer.toString();
        // Every append begins with a separator, so only the leading arrow is removed; later arrows
        // and "/" separators stay.
        nodeLinkStr = nodeLinkStr.replaceFirst("\u2192","");
        procInfo.put("rcprocessinfo",nodeLinkStr);
        procInfo.put("rcnodes",nodes.size());
    }



    /**
     * Appends node names to both the list and the path. A single successor is recorded and
     * followed until an EndNoneEvent. Several successors are treated as branches: the first is
     * joined with an arrow, the rest with "/", each is followed up to the converging node, and
     * then the converging node continues the chain. Example: A→{B,C}, B→B2→D, C→D, D→End gives
     * "→B→B2/C→D". No successors ends the walk.
     */
    private void deepGetNodes(List<String> nodes,StringBuilder buffer, List<WFFlowNode> nextNodes) {
        int size = nextNodes.size();
        if (size == 1) {
            // 只有一个后续节点
            WFFlowNode node = nextNodes.get(0);
            String nodeType = node.getType();
            if(HRStringUtils.equals("EndNoneEvent",nodeType)) {
                // 此节点是最后一个节点
                return;
            }
            String nextNodeName = node.getName().getLocaleValue();
            nodes.add(nextNodeName);
            buffer.append("\u2192").append(nextNodeName);
            // 递归继续查下一个节点
            deepGetNodes(nodes ,buffer,node.getNextNodes());
        }else if(size>1) {
            // 有两个或以上后续节点，判断是否存在汇聚节点，以汇聚节点为本个节点的下节点，递归
            WFFlowNode commonNode = checkCommonNode(nextNodes);
            // With no converging node the number is the empty string, and each branch is then
            // followed to its end event.
            String commonNodeNumber = null != commonNode ?commonNode.getNumber(): "" ;
            for(int i=0;i<nextNodes.size();i++) {
                WFFlowNode node = nextNodes.get(i);
                String nextNodeName  = node.getName().getLocaleValue();
                nodes.add(nextNodeName);
                if(i==0) {
                    buffer.append("\u2192");
                }else {
                    buffer.append("/");

                }
                buffer.append(nextNodeName);
                // Only the first successor of each branch node is followed, so a split nested
                // inside a branch is not expanded.
                deepLinkNodes(nodes,buffer,node.getNextNodes(),commonNodeNumber);
            }
            // 所有的下一个链接都终止了
            if(null != commonNode && !HRStringUtils.equals("EndNoneEvent",commonNode.getType()) ) {
                String nodeName = commonNode.getName().getLocaleValue();
                nodes.add(nodeName);
                buffer.append("\u2192").append(nodeName);
                // 递归到下一个节点
                deepGetNodes(nodes,buffer,commonNode.getNextNodes());
            }
        }
    }

    /**
     * The branch count is used as the incoming-edge count a converging node must have. Only the
     * first branch is searched: if its first node has that many incomings it is the converging
     * node, otherwise its single-successor chain is checked. Example: branches [B,C], B has 1
     * incoming, B→D and D has 2 incomings, so D is returned.
     */
    private WFFlowNode checkCommonNode(List<WFFlowNode> nodes) {
        WFFlowNode commonNode = null;
        int inComings = nodes.size();
        WFFlowNode node = nodes.get(0);
        Map<String, WFSequenceFlow>  incomingsMap = node.getIncomings();
        if(incomingsMap.size() == inComings){
            // 此节点则为汇聚节点
            commonNode = node;
        }else {
            // 不具有汇聚点特征，下一个节点查询
            commonNode = deepCheckLink(inComings,node.getNextNodes());
        }
        return commonNode;
    }

    /**
     * Follows single-successor links only; reaching a node with zero or several successors before
     * a match returns null.
     */
    private WFFlowNode deepCheckLink(int inComings, List<WFFlowNode> nodes) {
        // 只有一个后续节点，找到的话就返回，找不到继续找
        if(nodes.size() == 1) {
            WFFlowNode node = nodes.get(0);
            Map<String, WFSequenceFlow>  incomingsMap = node.getIncomings();
            if(incomingsMap.size() == inComings){
                // 此节点则为汇聚节点
                return node;
            }else {
                // 不具有汇聚点特征，下一个节点查询
                return deepCheckLink(inComings,node.getNextNodes());
            }
        }
        return null;
    }

    /**
     * Walks one branch by its first successor and stops before the converging node, matched by
     * number, or at an end event, so that node is never recorded twice.
     */
    private void deepLinkNodes(List<String> nodes, StringBuilder buffer, List<WFFlowNode> nextNodes,String commonNodeNumber) {

        // 一定只有一个,如果没有，直接终止
        if(nextNodes.isEmpty()) {
            return;
        }
        WFFlowNode node = nextNodes.get(0);
        String nextNodeNumber = node.getNumber();

        if(HRStringUtils.equals(commonNodeNumber,nextNodeNumber) || HRStringUtils.equals("EndNoneEvent",node.getType())) {
            // 此节点是汇聚节点或结束节点,终止
            return;
        }
        String nextNodeName = node.getName().getLocaleValue();
        nodes.add(nextNodeName);
        buffer.append("\u2192").append(nextNodeName);
        deepLinkNodes(nodes ,buffer,node.getNextNodes(),commonNodeNumber);
    }



    /**
     * Rebuilds the evaluation-process entry for one workflow type from the flowentry rows, which
     * hold the flow id and the default, enabled and deleted flags.
     */
    public void buildEvalEntryEntity(String flowType) {
        // 获取已有的流程数据
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("flowentry");
        if (dynamicObjects.isEmpty()) {
            // 没有流程则清空评估流程分录
            getModel().deleteEntryData("evalentryentity");
            return;
        }

        // 根据流程id获取流程
        DynamicObject[] workflows = getAllWorkFlows(dynamicObjects);

        // Cleared only after the lookup succeeds, so later returns leave the entry empty rather
        // than stale.
        getModel().deleteEntryData("evalentryentity");

        // 该类型下的流程
        List<DynamicObject> workflowList = Arrays.asList(workflows).stream().filter(p -> p.getString("workflowtype").equals(flowType)).collect(
                Collectors.toList());

        if (workflowList.isEmpty()) {
            return;
        }
        List<PerfWorkflowBO> bos = new ArrayList<>(workflowList.size());
        for (DynamicObject workflow : workflowList) {
            // Workflows with an empty name are left out of the entry.
            if (HRStringUtils.isEmpty(workflow.getString("name"))){
                continue;
            }
            PerfWorkflowBO bo = new PerfWorkflowBO();
            String id = workflow.getString("id");
            bo.setId(id);
            bo.setFlowName(workflow.getString("name"));
            bo.setProcessInfo(workflow.getString("processinfo"));
            bo.setNodes(workflow.getString("nodenum"));
            bo.setMatrix(workflow.getBoolean("ismatrix"));
            // A publish status of "20" is read as published; any other value, including null, is
            // unpublished.
            bo.setPublish("20".equals(workflow.getString("publishstatus")));
            // Matches the flowentry row by comparing the id as text; a missing row leaves the
            // default and enabled flags at the BO's initial values.
            DynamicObject object = dynamicObjects.stream().filter(obj -> StringUtils.equals(obj.get("flowid").toString(), id)).findFirst().orElse(null);
            if (object != null) {
                bo.setDefaultFlag(object.getBoolean("isdefaultflow"));
                bo.setAvailable(object.getBoolean("isenable"));
                // Deleted rows are skipped here as well, although getAllWorkFlows already leaves
                // their ids out.
                if (object.getBoolean("isdelete")){
                    continue;
                }
            }
            OperationStatus areaStatus = getAreaStatus();
            if(OperationStatus.EDIT == areaStatus) {
                bo.setEdit(true);
            }else {
                bo.setEdit(false);
            }
            bos.add(bo);
        }

        // 对流程默认、启用、发布状态进行排序
        bos.sort(Comparator.comparing(PerfWorkflowBO::isDefaultFlag)
            .thenComparing((Function<PerfWorkflowBO, Boolean>) PerfWorkflowBO::isAvailable)
            .thenComparing((Function<PerfWorkflowBO, Boolean>) PerfWorkflowBO::isPublish).reversed());
        if(bos.size()>0) {
            getModel().batchCreateNewEntryRow("evalentryentity", bos.size());
        }
        Map<Integer, List<Map<String,String>>> moreOpApData = new HashMap<>(16);
        // 插入对应的值
        for (int i = 0; i < bos.size(); i++) {
            PerfWorkflowBO bo = bos.get(i);
            ((DynamicObject) getModel().getEntryEntity("evalentryentity").get(i)).set("id", bo.getId());
            getModel().setValue("flowname", bo.getFlowName(), i);
            getModel().setValue("processinfo", bo.getProcessInfo(), i);
            getModel().setValue("nodes", bo.getNodes(), i);
            getModel().setValue("ismatrix", bo.isMatrix(),i);
            getModel().setValue("ispublish", bo.isPublish(), i);
            getModel().setValue("isdefault", bo.isDefaultFlag(), i);
            getModel().setValue("isavailable", bo.isAvailable(), i);
            getModel().setValue("isedit", bo.isEdit(),i);
            // The used flag is set on the BO before the menu is built, so setMoreOpApData and
            // getListByBo see it.
            if(isFlowHaveInHandCompleteProc(Long.parseLong(bo.getId()))){
                bo.setUsed(true);
                getModel().setValue("isused",Boolean.TRUE,i);
            }
            // 操作菜单页签
            moreOpApData.put(i, setMoreOpApData(bo));
        }

        // moreOpAp为更多状态下拉菜单, 给定需要更改的状态
        CustomControl objOpAp = (CustomControl)getView().getControl("moreopap");
        // 将数据添加到自定义控件中
        objOpAp.setData(moreOpApData);



    }

    /**
     * Only ids of rows not marked deleted are sent to the workflow service.
     */
    protected DynamicObject[] getAllWorkFlows(DynamicObjectCollection dynamicObjects) {
        List<Long> flowIds = dynamicObjects.stream().filter(dynamicObject -> {
            return !dynamicObject.getBoolean("isdelete");
        }).map(dynamicObject -> {
            return dynamicObject.getLong("flowid");
        }).collect(Collectors.toList());
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
        return WORK_FLOW_APPLICATION_SERVICE.getWorkflows(flowIds);
    }

    /**
     * True only when the cached value under "saveOrPublishFlag" plus the flow id is exactly "1"; a
     * missing entry gives false.
     */
    protected boolean isSaveOrPublish(long flowId) {
        String flag = getView().getPageCache().get("saveOrPublishFlag" + String.valueOf(flowId));
        return HRStringUtils.equals("1",flag);
    }

    /**
     * Any non-empty cached value under "copyTempFlowId" plus the flow id counts as a copy.
     */
    private boolean isCopyFlow(long flowId) {
        String copyFlowId = getView().getPageCache().get("copyTempFlowId" + String.valueOf(flowId));
        return HRStringUtils.isNotEmpty(copyFlowId);
    }


    /**
     * Always false outside edit status. In edit status the cache is checked first, and only a
     * positive service result is cached, so a flow without a saved or effective version is queried
     * again on every call.
     */
    protected boolean isHisVersionTemp(long flowId) {
        OperationStatus areaStatus = getAreaStatus();
        boolean isPublihFlow = false;
        if(OperationStatus.EDIT == areaStatus) {
            // 先从缓存数据读取
            String isBackup = getView().getPageCache().get("hadPublishFlowId" + String.valueOf(flowId));
            if(HRStringUtils.isEmpty(isBackup)) {
                WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
                DynamicObject tempWorkflow = WORK_FLOW_APPLICATION_SERVICE.getSaveOrEffWorkflows(flowId);
                if(!HRObjectUtils.isEmpty(tempWorkflow)) {
                    isPublihFlow = true;
                    getView().getPageCache().put("hadPublishFlowId" + String.valueOf(flowId),"1");
                }
            }
            else {
                isPublihFlow = true;
            }

        }
        return isPublihFlow;
    }


    /**
     * Same cache-then-service pattern as isHisVersionTemp, using the "hadTempFlowData" key and the
     * current temporary workflow lookup.
     */
    private boolean hasTempFlow(long flowId) {
        OperationStatus areaStatus = getAreaStatus();
        boolean hasTempFlow = false;
        if(OperationStatus.EDIT == areaStatus) {
            // 先从缓存数据读取
            String isBackup = getView().getPageCache().get("hadTempFlowData" + String.valueOf(flowId));
            if(HRStringUtils.isEmpty(isBackup)) {
                WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
                DynamicObject tempWorkflow = WORK_FLOW_APPLICATION_SERVICE.getCurrentTempWorkflow(flowId);
                if(!HRObjectUtils.isEmpty(tempWorkflow)) {
                    hasTempFlow = true;
                    getView().getPageCache().put("hadTempFlowData" + String.valueOf(flowId),"1");
                }
            }else {
                hasTempFlow = true;
            }

        }
        return hasTempFlow;

    }



    /**
     * 流程是否为审核态
     */
    @Deprecated
    protected boolean isAudit() {
        // Reads the rule's status field and treats "C" as audited.
        String ruleStatus = getModel().getDataEntity().getString("status");
        return "C".equals(ruleStatus);
    }


    /**
     * 设置下拉菜单内容
     */
    private List<Map<String,String>> setMoreOpApData(PerfWorkflowBO bo) {
        // In view status the operation list from the BO is replaced with VIEW alone, and
        // permission configuration is added only when the flow is both published and available.
        List<EvalProcessOperationEnum> operationList = EvalProcessOperationEnum.getListByBo(bo);
        // 查看态，默认菜单为查看和权限配置
        OperationStatus areaStatus = getAreaStatus();
        if(areaStatus == OperationStatus.VIEW) {
            operationList = new ArrayList<>(10);
            operationList.add(EvalProcessOperationEnum.VIEW);
            if (bo.isPublish() && bo.isAvailable()){
                operationList.add(EvalProcessOperationEnum.PERM_CONFIG);
            }
        }

        List<Map<String,String>> opData = new ArrayList<>(16);
        for (EvalProcessOperationEnum okrOperationEnum : operationList) {
            // Each menu item maps "key" to the operation name and "value" to the operation key,
            // which customEvent passes back as eventArgs.
            Map<String,String> map = Maps.newHashMapWithExpectedSize(2);
            map.put("key",okrOperationEnum.getOpName());
            map.put("value",okrOperationEnum.getOpKey());
            opData.add(map);
        }

        return opData;
    }



    /**
     * The argument is the control's current shown state: "true" closes the template, and any other
     * value, null included, opens it.
     */
    protected void nodeTplClickEvent(String flag){
        if (HRStringUtils.equals(flag, "true")) {
            closeNodeTpl();
        }else {
            openNodeTpl();
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // In edit status a user who fails the activity workflow permission check gets no response
        // from either custom control; super still runs first.
        super.customEvent(e);
        // 操作状态
        if(OperationStatus.EDIT == getAreaStatus() && !AssActivityPermissionUtils.checkActivityPerfWorkflowPermission(getView()) ){
            return;
        }
        if(HRStringUtils.equals(e.getKey(),"customcontrolap")) {
            // The raw event value is cached, but openNodeTpl and closeNodeTpl then overwrite it
            // with the new state.
            getPageCache().put("customcontrolap", e.getEventArgs());
            nodeTplClickEvent(e.getEventArgs());
        }else if(HRStringUtils.equals(e.getKey(), "moreopap")) {
            JSONObject jsonObject = JSON.parseObject(e.getEventArgs());
            String eventArgs = jsonObject.getString("eventArgs");
            // fastjson returns 0 when "rk" is absent, so a malformed event acts on the first row.
            int index = jsonObject.getIntValue("rk");
            // 缓存当前行
            getView().getPageCache().put("cardIndex", String.valueOf(index));
            // 为工作流相关操作，具体看枚举类
            EvalProcessOperationEnum operation = EvalProcessOperationEnum.getOperation(eventArgs);
            // The flow id comes from the row's "id" set in buildEvalEntryEntity, read through the
            // event source's model.
            long flowId = ((DynamicObject) ((FormView) e.getSource()).getModel()
                .getEntryEntity("evalentryentity")
                .get(index))
                .getLong("id");

            WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
            // The workflow is loaded once before dispatch, including for operations whose handlers
            // do not take it.
            DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(flowId);
            switch (operation) {
                case EDIT:
                    editFlow(workflow);
                    break;
                case VIEW:
                    viewFlow();
                    break;
                case PUBLISH:
                    publishFlow();
                    break;
                case START:
                    startFlow(workflow);
                    break;
                case BAN:
                    banFlow(workflow);
                    break;
                case DEFAULT:
                    setFlowDefault(workflow);
                    break;
                case COPY:
                    copyFlow(workflow);
                    break;
                case PERM_CONFIG:
                    permConfigFlow(workflow);
                    break;
                case DELETE:
                    deleteFlow(workflow);
                    break;

                default:
                    break;
            }

        }
    }

    // 打开节点模板
    private void openNodeTpl(){
        // Stores the new shown state before pushing it, so the next click on the control closes
        // the template.
        getPageCache().put("customcontrolap","true");
        Map<String, Object> map = new HashMap<>();
        CustomControl customcontrol = (CustomControl) getView().getControl("customcontrolap");
        map.put("show", "true");
        // The current date makes each payload differ even when the show value repeats.
        map.put("date", new Date());
        customcontrol.setData(map);
    }
    // 关闭
    private void closeNodeTpl() {
        // Mirrors openNodeTpl with show set to "false", so the next click reopens the template.
        getPageCache().put("customcontrolap","false");
        CustomControl customcontrol = (CustomControl) getView().getControl("customcontrolap");
        Map<String, Object> map = new HashMap<>();
        map.put("show", "false");
        map.put("date", new Date());
        customcontrol.setData(map);
    }

}
