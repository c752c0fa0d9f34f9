/*
 * Runs the assessment-workflow editor form. It loads a workflow's process definitions and keeps
 * them as two parallel JSON lists in model fields: BASEDATA_PROC_SIM holds the FlowDefProcBo list
 * that the flowcontrol chart draws, and BASEDATA_PROC_ITEMS holds the full FlowDefProcItemBo
 * configuration. Every add, copy or delete rewrites both lists at the same positions, so a 1-based
 * "flow,node" coordinate addresses matching entries in each. Selecting a node opens epa_nodeconfig
 * in the right panel, and that page's edits return through the indexflownode field. Saving
 * validates and persists everything in one transaction and refreshes the parent's flow entry;
 * publishing saves and validates before a confirm modal.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.FlowNodeConfigConstants;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.formplugin.web.activitymanage.activity.DynamicPermissionConfigCacheUtils;
import kd.opmc.epa.formplugin.web.activitymanage.utils.ActivityTabsUtils;
import kd.opmc.epa.formplugin.web.utils.ChangeNodeNameUtils;
import kd.opmc.epa.formplugin.web.utils.permission.AssActivityPermissionUtils;
import kd.opmc.epa.formplugin.web.utils.permission.CheckWorkFlowPermissionUtils;
import kd.opmc.pbs.business.application.service.workflow.FlowDefProcApplicationService;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.workflow.constants.FlowCheckConfigConstants;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;
import kd.opmc.pbs.business.model.FlowDefProcBo;
import kd.opmc.pbs.business.model.FlowDefProcItemBo;
import kd.opmc.pbs.business.model.FlowNodeBo;
import kd.opmc.pbs.business.model.FlowNodeItemBo;
import kd.opmc.pbs.business.model.NodeRoleBo;
import kd.opmc.pbs.business.model.SendFlowControlBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.utils.ILocaleStringConverterUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * desc: 考核流程编辑界面
 */
public final class AssessWorkflowEdit extends HRDataBaseEdit implements AssessProcessConstants, FlowNodeConfigConstants {
    private static final Log LOGGER = LogFactory.getLog(AssessWorkflowEdit.class);
    /**
     * 流程校验
     */
    private static final String CHECK_FLOW = "checkflow";
    /**
     * 流程实体编码
     */
    private static final String WORKFLOW_ENTITY_NUMBER = "pbs_workflow";
    /**
     * 流程分录
     */
    private static final String FLOW_ENTRY = "flowentry";
    /**
     * 已发布
     */
    private static final String PUBLISHED = "20";

    /**
     * 节点索引流程节点字段
     */
    private static final String INDEX_FLOW_NODE = "indexflownode";
    /**
     * flexpanel 右侧对象标识
     */
    private static final String FLOW_CONFIG_FLEX_AP = "flowconfigflexap";
    /**
     * 流程自定义控件标识
     */
    private static final String FLOW_CONTROL = "flowcontrol";
    /**
     * 流程定义字段
     */
    private static final String BASEDATA_PROC_SIM = "flowdefprocs";
    /**
     * 流程定义字段
     */
    private static final String BASEDATA_PROC_ITEMS = "flowdefprocitems";
    /**
     * 页面ID
     */
    private static final String PAGE_ID = "pageId";
    /**
     * 关闭流程变更页面
     */
    private static final String CLOSED = "workFLowPageExit";
    /**
     * 点击节点
     */
    private static final String CLICK = "click";
    /**
     * 删除节点
     */
    private static final String DELETE = "delete";
    /**
     * 初始化节点
     */
    private static final String INIT = "init";
    /**
     * 添加节点
     */
    private static final String ADD = "add";
    /**
     * 编辑节点
     */
    private static final String EDIT = "edit";
    /**
     * 复制节点
     */
    private static final String COPY = "copy";
    /**
     * 考核节点类型
     */
    private static final String EXAMINE_NODE_TYPE = "70";
    /**
     * 流程变更页面ID
     */
    private static final String WORK_FLOW_PAGE_ID = "workFlowPageId";
    /**
     * 关闭节点配置
     */
    private static final String CLOSE_NODECONFIG = "closenodeconfig";
    /**
     * 开启节点配置
     */
    private static final String OPEN_NODECONFIG = "opennodeconfig";
    /**
     * 点击的节点坐标参数
     */
    private static final String CACHE_CHECKED = "checked";
    /**
     * 缓存流程定义
     */
    private static final String CACHE_FLOWDEFPROCBOS = "flowDefProcBos";
    /**
     * 缓存流程的页面状态（新增，编辑，查看）
     */
    private static final String CACHE_TYPE = "type";
    /**
     * 考核管理界面取消变更
     */
    private static final String CANCEL_CHANGE = "cancelchange";

    /**
     * Fills the model before binding. An existing workflow is read from storage; a new one either
     * copies another workflow or gets the default nodes for its flow type. Every path ends by
     * serializing both lists into the two JSON fields that the rest of the editor parses back.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BaseShowParameter baseShowParameter = (BaseShowParameter) getView().getFormShowParameter();
        // flowType is the flow type code "1", "2" or "3", which decides default nodes, panel
        // width, weight display and pass node. A flowOpType of "flowcopy" selects copying for a
        // new workflow.
        String workflowType = (String) baseShowParameter.getCustomParam("flowType");
        String flowOpType = (String) baseShowParameter.getCustomParam("flowOpType");
        List<FlowDefProcBo> flowDefProcs = new LinkedList<>();
        // The rule id must be present, or toString throws. It is cached because confirmPublish
        // later hands it to the publish-confirm page.
        long ruleId = Long.parseLong(baseShowParameter.getCustomParam("assessruleid").toString());
        getView().getPageCache().put("assessruleid", String.valueOf(ruleId));
        List<FlowDefProcItemBo> flowDefProcItems = new LinkedList<>();
        Boolean tipRef = (Boolean) baseShowParameter.getCustomParam("tipRef");
        WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
        // Any status other than ADDNEW, meaning view or edit, treats the form's pk as the workflow
        // to load. The pk is cached under flowid, and getFlowId then reuses it instead of
        // generating a new id.
        if (!OperationStatus.ADDNEW.equals(baseShowParameter.getStatus())) {
            long flowid = Long.parseLong(baseShowParameter.getPkId().toString());
            getView().getPageCache().put("flowid", String.valueOf(flowid));
            DynamicObject lastWorkflow;
            if (OperationStatus.VIEW.equals(baseShowParameter.getStatus())) {
                // 查看
                List<Long> vids = Collections.singletonList(flowid);
                // In view mode the pk is looked up as a version id. If no version row comes back,
                // the latest workflow for that id is shown instead.
                DynamicObject[] obj = workFlowApplicationService.getWorkflowsByVid(vids);
                lastWorkflow = ObjectUtils.isNotEmpty(obj) ? obj[0] : workFlowApplicationService.getLastWorkflow(flowid);
            } else {
                // With tipRef TRUE, the pk is read as a record id, and the cached flowid is
                // replaced by that record's own id so later saves target it. Without tipRef, the
                // latest workflow for the pk is edited.
                if (Boolean.TRUE.equals(tipRef)) {
                    lastWorkflow = workFlowApplicationService.getWorkflowById(flowid);
                    getView().getPageCache().put("flowid",String.valueOf(lastWorkflow.getLong("id")));
                } else {
                    lastWorkflow = workFlowApplicationService.getLastWorkflow(flowid);
                }
            }
            getModel().setValue("name", lastWorkflow.getString("name"));
            getModel().setValue("ismatrix", lastWorkflow.getBoolean("ismatrix"));
            // Both lists are filled from the stored process definitions, in the order of the
            // workflow's entry rows.
            initFlowNodes(flowDefProcs, flowDefProcItems, lastWorkflow);
        } else {
            // A copy is loaded like an edit. All ids in the config list are then zeroed, so the
            // first save writes new definitions, nodes and roles instead of overwriting the
            // source. The name becomes the localized copy pattern with sourceFlowName inserted.
            if (HRStringUtils.equals("flowcopy", flowOpType)) {
                // For a copy, flowId must be passed as a Long; unboxing a missing parameter
                // throws.
                long flowBoId = (Long) baseShowParameter.getCustomParam("flowId");
                DynamicObject lastWorkflow = workFlowApplicationService.getWorkflowById(flowBoId);
                initFlowNodes(flowDefProcs, flowDefProcItems, lastWorkflow);
                initCopyFlowDefProcItem(flowDefProcs, flowDefProcItems);
                String copyFlowName = (String) baseShowParameter.getCustomParam("sourceFlowName");
                String flowName = ResManager.loadKDString("%s副本", "AssessWorkflowEdit_60", "opmc-epa-formplugin", new Object[]{copyFlowName});
                getModel().setValue("name", flowName);
            } else {
                // A brand-new workflow gets one main process with the default nodes of its flow
                // type. One config item is then derived from each default node.
                initFlowNode(flowDefProcs, workflowType);
                initFlowDefProcItem(flowDefProcs, flowDefProcItems);
            }
        }
        String operateType = (String) getView().getFormShowParameter().getCustomParam("operateType");
        // With no operateType the cancel button is hidden; otherwise the baritemap item is hidden.
        // Exactly one of the two is hidden either way.
        if (HRStringUtils.isEmpty(operateType)) {
            getView().setVisible(false, "btncancel");
        } else {
            getView().setVisible(false, "baritemap");
        }
        // The right-hand config panel starts out marked invisible. clickNode, addNode and copyNode
        // read and flip this cache flag to decide whether the chart control must be told.
        getView().getPageCache().put(FLOW_CONFIG_FLEX_AP, "invisible");
        // Both lists live only as JSON strings. Every later edit parses a fresh copy, changes it
        // and writes it back; changes to a parsed list are lost unless setValue is called again.
        getModel().setValue(BASEDATA_PROC_SIM, JSONObject.toJSONString(flowDefProcs));
        getModel().setValue(BASEDATA_PROC_ITEMS, JSONObject.toJSONString(flowDefProcItems));
        getView().setVisible(false, "flexpanelap1");
    }

    /**
     * Collects the flowdefproc id of each entryentity row, in row order.
     * FlowDefProcApplicationService then fills both caller-supplied lists, the display one and the
     * config one, for those ids.
     */
    private void initFlowNodes(List<FlowDefProcBo> flowDefProcs, List<FlowDefProcItemBo> flowDefProcItems, DynamicObject lastWorkflow) {
        DynamicObjectCollection entryEntity = lastWorkflow.getDynamicObjectCollection("entryentity");
        List<Long> procIds = entryEntity.stream().map(dynamicObject -> dynamicObject.getLong("flowdefproc")).collect(Collectors.toList());
        FlowDefProcApplicationService flowDefProcApplicationService = new FlowDefProcApplicationService();
        flowDefProcApplicationService.initFlowNode(flowDefProcs, flowDefProcItems, procIds);
    }

    /**
     * Maps the show status to the bill status and to an int code: 0 for edit, 1 for view, 2 for
     * add new. Any other status keeps 0. The chart control and getOperationStatus use the same
     * codes.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置为查看模式
        BaseShowParameter baseShowParameter = (BaseShowParameter) getView().getFormShowParameter();
        int type = 0;
        if (OperationStatus.VIEW.equals(baseShowParameter.getStatus())) {
            ((IBillView) getView()).setBillStatus(BillOperationStatus.VIEW);
            type = 1;
        } else if (OperationStatus.EDIT.equals(baseShowParameter.getStatus())) {
            ((IBillView) getView()).setBillStatus(BillOperationStatus.EDIT);
        } else if (OperationStatus.ADDNEW.equals(baseShowParameter.getStatus())) {
            ((IBillView) getView()).setBillStatus(BillOperationStatus.ADDNEW);
            type = 2;
        }
        // Stored as a string. The check and publish paths test for "2" to remove a new workflow's
        // parent flow entry when validation fails, and btnsave resets it to "0".
        getView().getPageCache().put("operationStatus", String.valueOf(type));
        // Marking the page unchanged right after loading lets beforeClosed close without the
        // discard prompt until a tracked field changes.
        putClosedPageCache();
        // The first draw sends the whole display list with node 1 of process 1 as the selected
        // coordinate.
        sendDateToCustomControl(type, INIT, "1,1", JSONObject.parseArray(getModel().getValue(BASEDATA_PROC_SIM).toString(), FlowDefProcBo.class),null);
    }

    /**
     * Convenience form that always reports the operation as accepted (flag TRUE). Only deleteNode
     * needs to send FALSE, and it calls the flagged variant directly.
     */
    private void sendDateToCustomControl(int type, String operate, String checked, List<FlowDefProcBo> data,String pageId) {
        sendDateToCustomControlWithFlag(type,operate,checked,data,pageId,Boolean.TRUE);
    }

    /**
     * Builds the payload for the flowcontrol custom control and writes it as JSON. type is the
     * 0/1/2 page status and operate is one of init, click, add, copy, delete or edit. checked is
     * the "flow,node" coordinate, and flag tells the control whether the operation went through.
     * data may be null, as in delete and panel-close messages.
     */
    private void sendDateToCustomControlWithFlag(int type, String operate, String checked, List<FlowDefProcBo> data,String pageId,boolean flag) {
        SendFlowControlBo sendFlow = new SendFlowControlBo();
        CustomControl customControl = getControl(FLOW_CONTROL);
        sendFlow.setType(type);
        sendFlow.setOperate(operate);
        sendFlow.setChecked(checked);
        sendFlow.setData(data);
        sendFlow.setTimeStamp(System.currentTimeMillis());
        sendFlow.setFlag(flag);
        customControl.setData(JSONObject.toJSONString(sendFlow));
        // Only handleFlowDefProcItems passes a page id. In that case the view with that id also
        // has sendFormAction invoked with this view as its argument.
        if (HRStringUtils.isNotEmpty(pageId)) {
            getView().getView(pageId).sendFormAction(getView());
        }
    }

    /**
     * 根据流程定义初始化流程定义基础数据
     *
     * @param flowDefProcs    流程定义列表
     * @param flowDefProcItems 流程定义基础数据列表
     */
    private void initFlowDefProcItem(List<FlowDefProcBo> flowDefProcs, List<FlowDefProcItemBo> flowDefProcItems) {
        // Builds one config item per display process, copying name, sequence, major/matrix flags
        // and workflow type. Each node inherits its process's major and matrix flags and gets one
        // default role built from its sequence and type.
        for (FlowDefProcBo flowDefProc : flowDefProcs) {
            FlowDefProcItemBo flowDefProcItemBo = new FlowDefProcItemBo();
            flowDefProcItemBo.setFlowNameMultiLang(flowDefProc.getFlowNameMultiLang());
            flowDefProcItemBo.setFlowSeq(flowDefProc.getFlowSeq());
            flowDefProcItemBo.setMajorProc(flowDefProc.isMajorProc());
            flowDefProcItemBo.setMatrixProc(flowDefProc.isMatrixProc());
            flowDefProcItemBo.setWorkflowtype(flowDefProc.getWorkflowType());
            List<FlowNodeBo> nodes = flowDefProc.getNodes();
            LinkedList<FlowNodeItemBo> itemNodes = new LinkedList<>();
            for (FlowNodeBo node : nodes) {
                FlowNodeItemBo flowNodeItemBo = new FlowNodeItemBo();
                flowNodeItemBo.setLast(node.isLast());
                flowNodeItemBo.setMajorNode(flowDefProc.isMajorProc());
                flowNodeItemBo.setMatrixNode(flowDefProc.isMatrixProc());
                flowNodeItemBo.setNodeNameMultiLang(node.getNodeNameMultiLang());
                flowNodeItemBo.setNodeType(node.getNodeType());
                flowNodeItemBo.setNodeTypeCode(String.valueOf(node.getNodeTypeCode()));
                // A new node always starts with exactly one role, created with role seq 1 from the
                // node's sequence and type.
                flowNodeItemBo.setNodeRoleList(Collections.singletonList(new NodeRoleBo().initNodeRole(node.getNodeSeq(), 1, node.getNodeType())));
                flowNodeItemBo.setNodeWeight(node.getNodeWeight());
                flowNodeItemBo.setNodeSeq(node.getNodeSeq());
                // In flow type 3 the handler type starts at 0; the other types leave it unset.
                if ("3".equals(flowDefProc.getWorkflowType())) {
                    flowNodeItemBo.setHandlerType(0L);
                }

                // Batch adjust-sum-score nodes start with an adjustment range of -2 to 2.
                // frontCheck later reads per-node cache flags for these two limits.
                if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(node.getNodeType())) {
                    flowNodeItemBo.setAdjustScoreLowerLimit(BigDecimal.valueOf(-2L));
                    flowNodeItemBo.setAdjustScoreUpLimit(BigDecimal.valueOf(2L));
                }

                itemNodes.add(flowNodeItemBo);
            }
            flowDefProcItemBo.setNodes(itemNodes);
            flowDefProcItems.add(flowDefProcItemBo);

        }
    }

    /**
     * Prepares a copied workflow to be saved as new. Every process, node and role id is reset to
     * 0, and every role gets a fresh random six-character flag. The new flags matter because
     * handleFlowDefProcItems carries role ids over by matching flags, so a copy must not share
     * flags with its source. The display list is left as loaded.
     */
    private void initCopyFlowDefProcItem(List<FlowDefProcBo> flowDefProcs, List<FlowDefProcItemBo> flowDefProcItems) {

        for (FlowDefProcItemBo flowDefProcItem : flowDefProcItems) {
            flowDefProcItem.setId(0L);
            List<FlowNodeItemBo> nodes = flowDefProcItem.getNodes();
            for (FlowNodeItemBo node : nodes) {
                node.setId(0L);
                node.getNodeRoleList().forEach(role -> {
                    role.setId(0L);
                    role.setFlag(RandomStringUtils.randomAlphanumeric(6));
                });
            }
        }

    }

    /**
     * 初始化默认流程以及节点
     *
     * @param flowDefProcs 流程定义列表
     */
    public void initFlowNode(List<FlowDefProcBo> flowDefProcs, String workflowType) {
        // Default nodes per flow type. Type 1 gets indicator formulate, audit and confirm; type 2
        // gets self, direct superior and leader; type 3 gets interview write and audit. Any other
        // type yields a main process with no nodes.
        LinkedList<FlowNodeBo> nodes = new LinkedList<>();
        if (workflowType.equals("1")) {
            nodes.add(FlowNodeBo.getInitIndicatorFormulateNode());
            nodes.add(FlowNodeBo.getInitIndicatorAuditNode());
            nodes.add(FlowNodeBo.getInitIndicatorConfirmNode());
        } else if ("2".equals(workflowType)) {
            nodes.add(FlowNodeBo.getInitSelf());
            nodes.add(FlowNodeBo.getInitDirectSuperior());
            nodes.add(FlowNodeBo.getInitLeader());
        } else if ("3".equals(workflowType)) {
            nodes.add(FlowNodeBo.getInitInterviewWriteNode());
            nodes.add(FlowNodeBo.getInitInterviewAuditNode());
        }
        // The default process is always sequence 1, major and not matrix. assembleWorkFlow later
        // relies on at least one major process existing.
        FlowDefProcBo flowDefProcBo = new FlowDefProcBo();
        flowDefProcBo.setFlowSeq(1);
        flowDefProcBo.setNodes(nodes);
        flowDefProcBo.setMajorProc(Boolean.TRUE);
        flowDefProcBo.setMatrixProc(false);
        flowDefProcBo.setFlowNameMultiLang(ResManager.getLocaleString("主流程", "AssessWorkflowEdit_0", "opmc-epa-formplugin"));
        flowDefProcBo.setWorkflowType(workflowType);
        flowDefProcs.add(flowDefProcBo);
    }

    /**
     * Handles messages from the chart control, whose event args are a SendFlowControlBo in JSON.
     * checked is the 1-based "flow,node" coordinate. Operations other than click, add, copy and
     * delete are ignored.
     */
    @Override
    public void customEvent(CustomEventArgs event) {
        super.customEvent(event);
        SendFlowControlBo sendFlow = JSONObject.parseObject(event.getEventArgs(), SendFlowControlBo.class);
        String checked = sendFlow.getChecked();
        String operate = sendFlow.getOperate();
        int type = sendFlow.getType();
        List<FlowDefProcBo> flowDefProcBos = sendFlow.getData();
        switch (operate) {
            // A click caches the coordinate, the control's data and the status. The opennodeconfig
            // operation can then replay the same selection later.
            case CLICK:
                clickNode(checked, flowDefProcBos, type);
                getView().getPageCache().put(CACHE_CHECKED, checked);
                getView().getPageCache().put(CACHE_FLOWDEFPROCBOS, JSONObject.toJSONString(flowDefProcBos));
                getView().getPageCache().put(CACHE_TYPE, String.valueOf(type));
                break;
            case ADD:
                // After an add, the cached selection moves to the inserted node: "1,2" becomes
                // "1,3", because the new node goes right after node 2. The cached display data is
                // cleared, and a parent-side cache flag keyed by the pk records that nodes were
                // added. Delete sets a matching flag below.
                addNode(checked, type);
                if (!StringUtils.isEmpty(checked)) {
                    String[] flowNodeSeqArr = checked.split(",");
                    if(flowNodeSeqArr.length>1) {
                        int nodeSeq = Integer.parseInt(flowNodeSeqArr[1]) + 1;
                        getView().getPageCache().put(CACHE_CHECKED, flowNodeSeqArr[0] + "," + nodeSeq);
                    }
                }
                getView().getPageCache().put(CACHE_FLOWDEFPROCBOS, null);
                getView().getPageCache().put("addnodechange:" + ((BaseShowParameter) getView().getFormShowParameter()).getPkId(), "true");
                break;
            case COPY:
                copyNode(checked, type);
                break;
            case DELETE:
                deleteNode(checked, type);
                getView().getPageCache().remove(CACHE_CHECKED);
                getView().getPageCache().put("delnodechange:" + ((BaseShowParameter) getView().getFormShowParameter()).getPkId(), "true");
                break;
            default:
                break;
        }
    }

    /**
     * Duplicates the selected node and inserts the copy right after it in both lists, then opens
     * the copy's configuration and tells the control. A coordinate without a comma is rejected
     * before any parsing.
     */
    private void copyNode(String checked, int type) {
        // 0,0
        if (HRStringUtils.isEmpty(checked) || !checked.contains(",")) {
            String msg = ResManager.loadKDString("复制节点失败", "AssessWorkflowEdit_1", "opmc-epa-formplugin", new Object[0]);
            getView().showErrorNotification(msg);
            return;
        }
        String[] checkedArray = checked.split(",");
        int flowIndex = Integer.parseInt(checkedArray[0]);
        int nodeIndex = Integer.parseInt(checkedArray[1]);
        List<FlowDefProcItemBo> flowDefProcItems = JSONObject.parseArray(getModel().getValue(BASEDATA_PROC_ITEMS).toString(), FlowDefProcItemBo.class);
        List<FlowNodeItemBo> nodes = flowDefProcItems.get(flowIndex - 1).getNodes();
        List<ILocaleString> nodeNames = nodes.stream().map(FlowNodeItemBo::getNodeNameMultiLang).collect(Collectors.toList());
        FlowNodeItemBo flowNodeItemBo = nodes.get(nodeIndex - 1);
        // Round-tripping through JSON yields an independent copy. Later changes to the new node
        // and its roles do not touch the source node still in the list.
        FlowNodeItemBo newFlowNodeItem = JSONObject.parseObject(JSONObject.toJSONString(flowNodeItemBo), FlowNodeItemBo.class);
        Long nodeType = newFlowNodeItem.getNodeType();
        // Evaluation audit nodes are never copied. The error says only one audit node may exist,
        // and nothing is changed.
        if (NodeTypeConstants.EVALUATE_AUDIT.equals(nodeType)) {
            String msg = ResManager.loadKDString("复制节点失败，审核节点只能添加一个。", "AssessWorkflowEdit_2", "opmc-epa-formplugin", new Object[0]);
            getView().showErrorNotification(msg);
            return;
        }
        newFlowNodeItem.setId(0L);
        newFlowNodeItem.setNodeOp("copy");
        // sourceNodeId always points at a stored node rather than 0. Copying saved node 501 gives
        // source 501, and copying that unsaved copy again (id 0) passes on 501 as well.
        if (flowNodeItemBo.getId() == 0) {
            newFlowNodeItem.setSourceNodeId(flowNodeItemBo.getSourceNodeId());
        } else {
            newFlowNodeItem.setSourceNodeId(flowNodeItemBo.getId());
        }

        // The copied roles count as new. Each gets id 0, a fresh flag so handleFlowDefProcItems
        // will not give it a source role's id, and the grade-level option switched off.
        newFlowNodeItem.getNodeRoleList().forEach(role -> {
            role.setId(0L);
            role.setFlag(RandomStringUtils.randomAlphanumeric(6));
            role.getConfJson().put("isgradelevel", Boolean.FALSE);
        });

        // The copy's name is derived by ChangeNodeNameUtils from the names of this process's
        // nodes, collected before the insert.
        newFlowNodeItem.setNodeNameMultiLang(ChangeNodeNameUtils.changeNodeName(nodeNames, newFlowNodeItem.getNodeNameMultiLang(), false));

        // Inserting at list index nodeIndex places the copy right after the selected node, since a
        // 1-based nodeIndex equals that node's 0-based index plus one. Renumbering then gives the
        // copy sequence nodeIndex + 1 and moves the last flag to the final node.
        flowDefProcItems.get(flowIndex - 1).getNodes().add(nodeIndex, newFlowNodeItem);
        sortItemNodeSeq(flowDefProcItems.get(flowIndex - 1).getNodes());
        getModel().setValue(BASEDATA_PROC_ITEMS, JSONObject.toJSONString(flowDefProcItems));
        // The display list gets the same insertion at the same index. The new entry is cloned from
        // the matching display node but carries the new name, so both lists stay aligned.
        List<FlowDefProcBo> flowDefProcBos = JSONObject.parseArray(getModel().getValue(BASEDATA_PROC_SIM).toString(), FlowDefProcBo.class);
        FlowNodeBo flowNodeBo = flowDefProcBos.get(flowIndex - 1).getNodes().get(nodeIndex - 1);
        FlowNodeBo newFlowNodeBo = JSONObject.parseObject(JSONObject.toJSONString(flowNodeBo), FlowNodeBo.class);
        newFlowNodeBo.setNodeNameMultiLang(newFlowNodeItem.getNodeNameMultiLang());
        flowDefProcBos.get(flowIndex - 1).getNodes().add(nodeIndex, newFlowNodeBo);
        sortNodeSeq(flowDefProcBos.get(flowIndex - 1).getNodes());
        getModel().setValue(BASEDATA_PROC_SIM, JSONObject.toJSONString(flowDefProcBos));

        //刷新缓存的页面流程节点的坐标
        refreshNodeSeq(nodeIndex, 1);
        getView().setVisible(true, FLOW_CONFIG_FLEX_AP);
        // 显示节点配置信息
        showNodeConfigPage(nodeNames, newFlowNodeItem, getOperationStatus(type), flowIndex, nodeIndex + 1);
        if ("invisible".equals(getView().getPageCache().get(FLOW_CONFIG_FLEX_AP))) {
            getView().getPageCache().put(FLOW_CONFIG_FLEX_AP, "visible");
        }
        // Only the new node, whose sequence is nodeIndex + 1, stays in the list sent to the
        // control. Copying node 2 sends just node 3. The model already holds the full list, so
        // this trimming affects the message only.
        flowDefProcBos.get(flowIndex - 1).getNodes().removeIf(node -> nodeIndex + 1 != node.getNodeSeq());
        sendDateToCustomControl(type, COPY, checked, flowDefProcBos,null);
    }

    /**
     * Inserts a blank node after the selected one in both lists and opens its configuration. The
     * config node starts with handler type 0 and one evaluate-score role. The display node stays
     * an empty FlowNodeBo until the config page reports back through indexflownode.
     */
    private void addNode(String checked, int type) {
        // 0,0
        if (HRStringUtils.isEmpty(checked) || !checked.contains(",")) {
            String msg = ResManager.loadKDString("添加节点失败", "AssessWorkflowEdit_3", "opmc-epa-formplugin", new Object[0]);
            getView().showErrorNotification(msg);
            return;
        }
        String[] checkedArray = checked.split(",");
        int flowIndex = Integer.parseInt(checkedArray[0]);
        int nodeIndex = Integer.parseInt(checkedArray[1]);
        List<FlowDefProcItemBo> flowDefProcItems = JSONObject.parseArray(getModel().getValue(BASEDATA_PROC_ITEMS).toString(), FlowDefProcItemBo.class);
        FlowNodeItemBo flowNodeItemBo = new FlowNodeItemBo();
        flowNodeItemBo.setHandlerType(0L);
        flowNodeItemBo.setNodeRoleList(Collections.singletonList(new NodeRoleBo().initNodeRoleForAddNode(1,NodeTypeConstants.EVALUATE_SCORE)));
        // Names are collected before the insert, so the config page receives only the existing
        // nodes' names.
        List<ILocaleString> nodeNames = flowDefProcItems.get(flowIndex - 1).getNodes().stream().map(FlowNodeItemBo::getNodeNameMultiLang).collect(Collectors.toList());
        flowDefProcItems.get(flowIndex - 1).getNodes().add(nodeIndex, flowNodeItemBo);
        sortItemNodeSeq(flowDefProcItems.get(flowIndex - 1).getNodes());
        getModel().setValue(BASEDATA_PROC_ITEMS, JSONObject.toJSONString(flowDefProcItems));
        List<FlowDefProcBo> flowDefProcBos = JSONObject.parseArray(getModel().getValue(BASEDATA_PROC_SIM).toString(), FlowDefProcBo.class);
        FlowNodeBo flowNodeBo = new FlowNodeBo();
        flowDefProcBos.get(flowIndex - 1).getNodes().add(nodeIndex, flowNodeBo);
        sortNodeSeq(flowDefProcBos.get(flowIndex - 1).getNodes());
        getModel().setValue(BASEDATA_PROC_SIM, JSONObject.toJSONString(flowDefProcBos));
        //刷新缓存的页面流程节点的坐标
        refreshNodeSeq(nodeIndex, 1);
        getView().setVisible(true, FLOW_CONFIG_FLEX_AP);
        // 显示节点配置信息
        showNodeConfigPage(nodeNames, flowNodeItemBo, getOperationStatus(type), flowIndex, nodeIndex + 1);

        if ("invisible".equals(getView().getPageCache().get(FLOW_CONFIG_FLEX_AP))) {
            getView().getPageCache().put(FLOW_CONFIG_FLEX_AP, "visible");
        }
        // As in copyNode, the control receives only the inserted node; adding after node 2 sends
        // node 3.
        flowDefProcBos.get(flowIndex - 1).getNodes().removeIf(node -> nodeIndex + 1!=node.getNodeSeq());
        sendDateToCustomControl(type,ADD, checked, flowDefProcBos,null);
    }

    /**
     * Removes the selected node from both lists. It refuses when the node is the process's only
     * node, or when it is the last interview write node of a type 3 flow. A refusal sends flag
     * FALSE with no data and leaves the model untouched.
     */
    private void deleteNode(String checked, int type) {
        // 0,0
        if (HRStringUtils.isEmpty(checked) || !checked.contains(",")) {
            String msg = ResManager.loadKDString("删除节点失败。", "AssessWorkflowEdit_5", "opmc-epa-formplugin", new Object[0]);
            getView().showErrorNotification(msg);
            return;
        }

        String[] checkedArray = checked.split(",");
        int flowIndex = Integer.parseInt(checkedArray[0]);
        int nodeIndex = Integer.parseInt(checkedArray[1]);
        List<FlowDefProcItemBo> flowDefProcItems = JSONObject.parseArray(getModel().getValue(BASEDATA_PROC_ITEMS).toString(), FlowDefProcItemBo.class);
        List<ILocaleString> nodeNames = flowDefProcItems.get(flowIndex - 1).getNodes().stream().map(FlowNodeItemBo::getNodeNameMultiLang).collect(Collectors.toList());
        // 流程至少保留1个节点
        if(CollectionUtils.isNotEmpty(nodeNames)&&nodeNames.size()==1){
            // The refusal is reported to the control with flag FALSE and null data, before the
            // error message.
            sendDateToCustomControlWithFlag(type,DELETE,checked,null,null,Boolean.FALSE);
            String msg = ResManager.loadKDString("流程至少保留1个节点。", "AssessWorkflowEdit_6", "opmc-epa-formplugin", new Object[0]);
            getView().showErrorNotification(msg);
            return;
        }
        // 判断面谈流程是否能删除节点
        Long nodeType = flowDefProcItems.get(flowIndex - 1).getNodes().get(nodeIndex - 1).getNodeType();
        // The node leaves the parsed copy before the interview check, so the check sees only the
        // remaining nodes. If the check fails, returning without setValue leaves the stored list
        // as it was.
        flowDefProcItems.get(flowIndex - 1).getNodes().remove(nodeIndex - 1);

        // Only in flow type 3, and only when the removed node was an interview write node, must
        // another write node remain. With write, write, audit, deleting one write passes; deleting
        // the only write fails.
        if(flowDefProcItems.get(flowIndex - 1).getWorkflowtype().equals("3")
                && NodeTypeConstants.INTERVIEW_WRITE.equals(nodeType)
                && !checkInterviewFlowNodeCanDelete(flowDefProcItems.get(flowIndex - 1))){
            sendDateToCustomControlWithFlag(type,DELETE,checked,null,null,Boolean.FALSE);
            String msg = ResManager.loadKDString("面谈流程需至少有一个节点类型为：“填写”。", "AssessWorkflowEdit_7", "opmc-epa-formplugin", new Object[0]);
            getView().showErrorNotification(msg);
            return;
        }

        sortItemNodeSeq(flowDefProcItems.get(flowIndex - 1).getNodes());
        getModel().setValue(BASEDATA_PROC_ITEMS, JSONObject.toJSONString(flowDefProcItems));

        List<FlowDefProcBo> flowDefProcBos = JSONObject.parseArray(getModel().getValue(BASEDATA_PROC_SIM).toString(), FlowDefProcBo.class);
        flowDefProcBos.get(flowIndex - 1).getNodes().remove(nodeIndex - 1);
        sortNodeSeq(flowDefProcBos.get(flowIndex - 1).getNodes());
        getModel().setValue(BASEDATA_PROC_SIM, JSONObject.toJSONString(flowDefProcBos));

        //如果删除的是流程配置，与正在配置的一致，那么隐藏节点配置信息
        String nodePageId = getPageCache().get("nodePageId");
        if (HRStringUtils.isNotEmpty(nodePageId)) {
            String flowSeq = getView().getView(nodePageId).getPageCache().get("flowSeq");
            String nodeSeq = getView().getView(nodePageId).getPageCache().get("nodeSeq");
            if (String.valueOf(flowIndex).equals(flowSeq) && String.valueOf(nodeIndex).equals(nodeSeq)) {
                getView().setVisible(false, FLOW_CONFIG_FLEX_AP);
                getView().getPageCache().put(FLOW_CONFIG_FLEX_AP, "invisible");
            }
        }
        //刷新缓存的页面流程节点的坐标
        refreshNodeSeq(nodeIndex, -1);
        // A successful delete sends no data and the default TRUE flag, then shows a success
        // message.
        sendDateToCustomControl(type, DELETE, checked, null,null);
        String msg = ResManager.loadKDString("删除节点成功。", "AssessWorkflowEdit_8", "opmc-epa-formplugin", new Object[0]);
        getView().showSuccessNotification(msg);
    }

    /**
     * checked 格式为 流程坐标,节点坐标
     *
     * @param checked 点击的坐标
     * @param type 页面状态
     */
    private void clickNode(String checked, List<FlowDefProcBo> flowDefProcBos, int type) {
        // An empty coordinate closes the panel. The control is told only if the panel was visible
        // before.
        if (HRStringUtils.isEmpty(checked)) {
            if ("visible".equals(getView().getPageCache().get(FLOW_CONFIG_FLEX_AP))) {
                sendDateToCustomControl(type, CLICK,checked,null, null);
            }
            getView().getPageCache().put(FLOW_CONFIG_FLEX_AP, "invisible");
        } else {
            // A non-empty coordinate opens the panel. The control receives the data only if the
            // panel was closed, so clicks while it is open just reload the config page.
            if ("invisible".equals(getView().getPageCache().get(FLOW_CONFIG_FLEX_AP))) {
                sendDateToCustomControl(type, CLICK,checked,flowDefProcBos,null);
            }
            getView().getPageCache().put(FLOW_CONFIG_FLEX_AP, "visible");
            getView().setVisible(true, FLOW_CONFIG_FLEX_AP);
            List<FlowDefProcItemBo> flowDefProcItems = JSONObject.parseArray(getModel().getValue(BASEDATA_PROC_ITEMS).toString(), FlowDefProcItemBo.class);
            String[] checkedArray = checked.split(",");
            int flowIndex = Integer.parseInt(checkedArray[0]);
            int nodeIndex = Integer.parseInt(checkedArray[1]);
            List<FlowNodeItemBo> nodes = flowDefProcItems.get(flowIndex - 1).getNodes();
            FlowNodeItemBo flowNodeItemBo = nodes.get(nodeIndex - 1);
            // A node with a non-zero type id but no type code gets the code from the number field
            // of its pbs_nodetype record. Type 0 or null is left as is.
            if(HRStringUtils.isEmpty(flowNodeItemBo.getNodeTypeCode()) && null!=flowNodeItemBo.getNodeType() && !flowNodeItemBo.getNodeType().equals(0L)) {
                DynamicObject nodeTypeDyn = new HRBaseServiceHelper("pbs_nodetype").queryOne("id,number", flowNodeItemBo.getNodeType());
                flowNodeItemBo.setNodeTypeCode(nodeTypeDyn.getString("number"));
            }

            // 节点的isLast 取传入的第一个流程首节点的isLast
            if(CollectionUtils.isNotEmpty(flowDefProcBos)){
              if(CollectionUtils.isNotEmpty(flowDefProcBos.get(0).getNodes())){
                  flowNodeItemBo.setLast(flowDefProcBos.get(0).getNodes().get(0).isLast());
              }
            }
            // 节点名称
            List<ILocaleString> nodeNames = nodes.stream().map(FlowNodeItemBo::getNodeNameMultiLang).collect(Collectors.toList());
            // 显示节点配置信息
            showNodeConfigPage(nodeNames, flowNodeItemBo, getOperationStatus(type), flowIndex, nodeIndex);
        }
    }

    /**
     * Sets the right panel's width through control metadata: 73% for flow type 2 and 64% for every
     * other type, including a missing one. Runs each time the config page is shown.
     */
    private void setRightFlexWidth() {
        Map<String, Object> map = new HashMap<>(16);
        String workflowtype = (String) getView().getFormShowParameter().getCustomParam("flowType");
        String width = "64%";
        if ("2".equals(workflowtype)) {
            width = "73%";
        }
        map.put("w", new LocaleString(width));
        getView().updateControlMetadata(FLOW_CONFIG_FLEX_AP, map);
    }

    /**
     * Keeps the open config page pointing at the same node after an insert or delete. Its cached
     * nodeSeq shifts by step only when it is greater than nodeIndex. With the page on node 3,
     * adding after node 2 makes it 4 and deleting node 2 makes it 2; a page on node 1 is
     * untouched.
     */
    private void refreshNodeSeq(int nodeIndex, int step) {
        String nodePageId = getPageCache().get("nodePageId");
        if (HRStringUtils.isNotEmpty(nodePageId)) {
            int nodeSeq = Integer.parseInt(getView().getView(nodePageId).getPageCache().get("nodeSeq"));
            if (nodeSeq > nodeIndex) {
                getView().getView(nodePageId).getPageCache().put("nodeSeq", String.valueOf(nodeSeq + step));
            }
        }
    }


    /**
     * 重新排序nodeSeq以及最后一个节点
     */
    private void sortItemNodeSeq(List<FlowNodeItemBo> nodes) {
        // Renumbers nodes 1..n by position and sets the last flag only on the final node; three
        // nodes become 1, 2, 3 with only the third last. This must run after every insert or
        // removal, because coordinates and the removeIf filters rely on sequence equalling
        // position + 1.
        for (int i = 0; i < nodes.size(); i++) {
            nodes.get(i).setNodeSeq(i + 1);
            if (i + 1 == nodes.size()) {
                nodes.get(i).setLast(Boolean.TRUE);
            } else {
                nodes.get(i).setLast(Boolean.FALSE);
            }
        }
    }

    /**
     * 重新排序nodeSeq以及最后一个节点
     */
    private void sortNodeSeq(List<FlowNodeBo> nodes) {
        // Same renumbering for the display list. Both lists must always be renumbered together to
        // stay aligned.
        for (int i = 0; i < nodes.size(); i++) {
            nodes.get(i).setNodeSeq(i + 1);
            if (i + 1 == nodes.size()) {
                nodes.get(i).setLast(Boolean.TRUE);
            } else {
                nodes.get(i).setLast(Boolean.FALSE);
            }
        }
    }



    /**
     * 获取操作类型
     */
    private OperationStatus getOperationStatus(int type) {
        // Reverses the codes stored in afterBindData: 0 is edit, 1 is view, 2 is add new. Any
        // other value falls back to the form's own show status.
        if (0 == type) {
            return OperationStatus.EDIT;
        } else if (1 == type) {
            return OperationStatus.VIEW;
        } else if (2 == type) {
            return OperationStatus.ADDNEW;
        } else {
            return getView().getFormShowParameter().getStatus();
        }
    }

    /**
     * 展示节点配置页面
     */
    private void showNodeConfigPage(List<ILocaleString> nodeNames, FlowNodeItemBo flowNodeItemBo, OperationStatus value, int flowSeq, int nodeSeq) {
        // Opens epa_nodeconfig inside the right panel. It passes the node, its 1-based
        // coordinates, the names of its process's nodes, the flow type and the workflow pk. The
        // page id is cached as nodePageId before showing, so deleteNode and refreshNodeSeq can
        // reach that page's cache; each call replaces the previous id.
        setRightFlexWidth();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_nodeconfig");
        showParameter.setStatus(value);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(FLOW_CONFIG_FLEX_AP);
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_nodeconfig"));
        showParameter.setCustomParam("flownode", flowNodeItemBo);
        showParameter.setCustomParam("flowSeq", flowSeq);
        showParameter.setCustomParam("nodeSeq", nodeSeq);
        showParameter.setCustomParam("nodeNames", nodeNames);
        showParameter.setCustomParam("flowType", getView().getFormShowParameter().getCustomParam("flowType"));
        showParameter.setCustomParam("flowId", ((BaseShowParameter) getView().getFormShowParameter()).getPkId());

        getPageCache().put("nodePageId", showParameter.getPageId());
        getView().showForm(showParameter);
    }

    /**
     * Any change to the two JSON fields, indexflownode, the name or the matrix flag clears the
     * unchanged marker, so the next close prompts. A change to indexflownode also merges the node
     * the config page sent back into both lists.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName();
        if (BASEDATA_PROC_ITEMS.equals(fieldKey) || BASEDATA_PROC_SIM.equals(fieldKey)) {
            removeClosedPageCache();
        }
        if (INDEX_FLOW_NODE.equals(fieldKey) || "name".equals(fieldKey) || "ismatrix".equals(fieldKey)) {
            removeClosedPageCache();
        }
        if (INDEX_FLOW_NODE.equals(fieldKey)) {
            List<FlowDefProcItemBo> flowDefProcItems = JSONObject.parseArray(getModel().getValue(BASEDATA_PROC_ITEMS).toString(), FlowDefProcItemBo.class);
            handleFlowDefProcItems(flowDefProcItems);
        }
    }

    /**
     * indexflownode holds JSON with the edited node (flownode), its 1-based flowSeq and nodeSeq,
     * and an optional pageId. The edited node replaces the stored node at that position but keeps
     * the stored node's id. A role whose flag matches a stored role takes that role's id; others
     * keep their own. With stored roles A (id 7) and B (id 8) and incoming A and C, A gets 7 and C
     * keeps its id.
     */
    private void handleFlowDefProcItems( List<FlowDefProcItemBo> flowDefProcItems) {
        JSONObject indexFlowNode = JSONObject.parseObject(String.valueOf(getModel().getValue(INDEX_FLOW_NODE)));
       if(HRObjectUtils.isEmpty(indexFlowNode)){
           return;
       }
        String flowNode = indexFlowNode.getString("flownode");
        Integer flowSeq = indexFlowNode.getInteger("flowSeq");
        Integer nodeSeq = indexFlowNode.getInteger("nodeSeq");
        FlowNodeItemBo newNode = JSONObject.parseObject(flowNode, FlowNodeItemBo.class);
        String pageId = indexFlowNode.getString("pageId");
        FlowNodeItemBo oldNode = flowDefProcItems.get(flowSeq - 1).getNodes().get(nodeSeq - 1);
        newNode.setId(oldNode.getId());
        for (NodeRoleBo newRole : newNode.getNodeRoleList()) {
            for (NodeRoleBo oldRole : oldNode.getNodeRoleList()) {
                if (HRStringUtils.equals(newRole.getFlag(), oldRole.getFlag())) {
                    newRole.setId(oldRole.getId());
                }
            }
        }
        flowDefProcItems.get(flowSeq - 1).getNodes().set(nodeSeq - 1, newNode);
        getModel().setValue(BASEDATA_PROC_ITEMS, JSONObject.toJSONString(flowDefProcItems));
        List<FlowDefProcBo> flowDefProcBos = JSONObject.parseArray(getModel().getValue(BASEDATA_PROC_SIM).toString(), FlowDefProcBo.class);
        FlowNodeBo flowNodeBo = flowDefProcBos.get(flowSeq - 1).getNodes().get(nodeSeq - 1);
        // The display node copies only what the chart shows. The type name comes from FlowNodeBo's
        // type map and is set only for a non-zero type; the name, weight, type and type code are
        // copied always.
        if(null!=newNode.getNodeType() && !newNode.getNodeType().equals(0L)) {
            flowNodeBo.setNodeTypeNameMultiLang(ILocaleStringConverterUtils.ormLocaleStringToLocaleString(FlowNodeBo.getNodeTypeNodeMap().get(newNode.getNodeType()).getLocaleString("name")));
        }
        flowNodeBo.setNodeNameMultiLang(newNode.getNodeNameMultiLang());
        flowNodeBo.setNodeWeight(newNode.getNodeWeight());
        flowNodeBo.setNodeType(newNode.getNodeType());
        flowNodeBo.setNodeTypeCode(newNode.getNodeTypeCode());
        getModel().setValue(BASEDATA_PROC_SIM, JSONObject.toJSONString(flowDefProcBos));
        // With a page id, the control gets an edit for this node alone. The process's node list is
        // cut down to the single node, and the coordinate is joined as "flowSeq,nodeSeq", e.g.
        // "1,2", always with status 0.
        if (HRStringUtils.isNotEmpty(pageId)) {
            flowDefProcBos.get(flowSeq - 1).getNodes().clear();
            flowDefProcBos.get(flowSeq - 1).setNodes(Collections.singletonList(flowNodeBo));
            sendDateToCustomControl(0,EDIT,StringUtils.join(flowSeq, ",", nodeSeq),flowDefProcBos,pageId);
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"tipclose"});
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }


    /**
     * Handles only the publish-confirm page, and only when it returns data; an empty return leaves
     * the workflow unpublished. When the editor was opened from an activity, the cancelchange
     * operation runs afterwards and switches the parent's tab in beforeDoOperation.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("epa_publishconfirm".equals(actionId) && (!HRObjectUtils.isEmpty(returnData))) {
            flowPublish((HashMap<String, Object>) returnData);
            String isFromActivity = (String) getView().getFormShowParameter().getCustomParam("isFromActivity");
            if("true".equals(isFromActivity)){
                getView().invokeOperation(CANCEL_CHANGE);
            }
        }
    }

    /**
     * Publishes the latest version of the workflow. It returns at once if publishstatus already
     * equals PUBLISHED; otherwise it sets modify time, publish status and status C and saves.
     * flowid must be in the map, since a missing value parses as "null" and throws.
     */
    @Deprecated
    private void flowPublish(HashMap<String, Object> hashMap) {
        long flowId = Long.parseLong(String.valueOf(hashMap.get("flowid")));
        // 发布到流程实体数据中
        WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
        DynamicObject workflow = workFlowApplicationService.getLastWorkflow(flowId);
        if (HRStringUtils.equals(PUBLISHED, workflow.getString("publishstatus"))) {
            return;
        }
        workflow.set("modifytime", new Date());
        workflow.set("publishstatus", 20);
        workflow.set("status", "C");
        Object result = workFlowApplicationService.save(workflow);
        // tipRef must be set as a Boolean in the show parameters; unboxing a missing value throws.
        boolean tipRef = (Boolean) getView().getFormShowParameter().getCustomParam("tipRef");
        // A non-null save result counts as success. The parent flow entry is updated in
        // flowPublish mode, which can make this flow the default; the parent is flagged when
        // tipRef is set and then refreshed. The page closes unless it came from an activity.
        if (null != result) {
            saveFlowEntry(flowId, "flowPublish");
            String msg = ResManager.loadKDString("发布成功。", "AssessWorkflowEdit_9", "opmc-epa-formplugin", new Object[0]);
            getView().getParentView().showSuccessNotification(msg);
            if(tipRef){
                getView().getParentView().getPageCache().put("saveOrPublishFlag"+flowId,"1");
            }
            // 重新加载父页面的数据
            getView().getParentView().invokeOperation("refreshcard");
            getView().sendFormAction(getView().getParentView());
            String isFromActivity = (String) getView().getFormShowParameter().getCustomParam("isFromActivity");
            if(!"true".equals(isFromActivity)){
                getView().close();
            }
        } else {
            String msg = ResManager.loadKDString("发布失败，请联系管理员或稍后再试。", "AssessWorkflowEdit_10", "opmc-epa-formplugin", new Object[0]);
            getView().showErrorNotification(msg);
        }
    }

    /**
     * 保存流程
     */
    public boolean saveFlow(String operateKey, long flowId) {
        // Validates and persists the whole workflow, returning true only when everything was
        // written; publish and check use the result to cancel. The order is: wait for the
        // role-weight lock, check permission, check the name, check node and role names and
        // weights, save definitions, reload them with new ids, save the workflow and update the
        // parent.
        LocalDateTime currentTime = LocalDateTime.now();
        LocalDateTime waitTime;
        String lock;
        // 等待角色权重缓存锁释放，最多约4秒
        do {
            // Each pass rereads the current user's lock entry. Because getSeconds truncates,
            // waiting continues while fewer than 5 whole seconds have passed; after 4.9 s the loop
            // still runs.
            waitTime = LocalDateTime.now();
            lock = HRAppCache.get("epa").get(RequestContext.get().getCurrUserId() + "workflow_roleweight",String.class);
        } while(  !HRStringUtils.isEmpty(lock)&& Duration.between(currentTime, waitTime).getSeconds() <= 4);
        String isFromActivity = (String) getView().getFormShowParameter().getCustomParam("isFromActivity");
        boolean tipRef = (Boolean) getView().getFormShowParameter().getCustomParam("tipRef");
        // Outside an activity, the workflow permission check uses EDIT or ADDNEW from
        // getPermOpStatus. Inside an activity, only the activity's workflow permission is checked.
        if (!"true".equals(isFromActivity)){
            if(!CheckWorkFlowPermissionUtils.checkPermission(getView(),getPermOpStatus())){
                return false;
            }
        }
        if("true".equals(isFromActivity) && !AssActivityPermissionUtils.checkActivityPerfWorkflowPermission(getView())){
            return false;
        }
        List<CheckFlowBo> checkFlowBos = new ArrayList<>(10);
        String workflowName = "";
        // The limit counts Java chars, so a 61-character name is rejected before anything is
        // saved. An empty or null name passes and appears as an empty string in check messages.
        if (null!=getView().getModel().getValue("name")){
            workflowName = getView().getModel().getValue("name").toString();
            if (HRStringUtils.isNotEmpty(workflowName)) {
                // 流程名称，长度不超过60个字符
                if (workflowName.length()>60){
                    String msg = ResManager.loadKDString("“流程名称”最多可输入字符数：60。", "AssessWorkflowEdit_22", "opmc-epa-formplugin", new Object[0]);
                    getView().showTipNotification(msg);
                    return false;
                }
            }
        }
        // Everything from here runs in one required transaction. An exception marks it for
        // rollback, and finally closes the handle on every path, including the validation returns
        // that happen before any write.
        TXHandle txHandle = TX.required();
        try {
            List<FlowDefProcItemBo> flowDefProcItems = JSONObject.parseArray(getModel().getValue(BASEDATA_PROC_ITEMS).toString(), FlowDefProcItemBo.class);

            List<FlowDefProcBo> flowDefProcs = JSONObject.parseArray(getModel().getValue(BASEDATA_PROC_SIM).toString(), FlowDefProcBo.class);

            // Node and role names longer than 60 chars are gathered as check messages instead of
            // failing at once. Role weights and minimum handler counts set on the config page are
            // copied onto the roles before saving.
            for (FlowDefProcItemBo flowDef : flowDefProcItems) {
                List<FlowNodeItemBo> nodes = flowDef.getNodes();
                BigDecimal nodeSumWeight = new BigDecimal("0.0");
                for(FlowNodeItemBo node:nodes){
                    // 节点名称，长度不超过60个字符
                    String nodeName = node.getNodeNameMultiLang()!=null?node.getNodeNameMultiLang().getLocaleValue():null;
                    if(HRStringUtils.isNotEmpty(nodeName)&&nodeName.length()>60){
                        CheckFlowBo checkFlowBo = new CheckFlowBo(workflowName,
                                FlowCheckConfigConstants.getCheckTypeNode(),
                                nodeName,
                                FlowCheckConfigConstants.getCheckClassifyNodeConf(),
                                FlowCheckConfigConstants.getCheckInfoNodeNameMaxLength());
                                checkFlowBos.add(checkFlowBo);
                    }
                    // 节点角色名称，长度不超过60个字符
                    List<NodeRoleBo> nodeRoleBoList = node.getNodeRoleList();
                    for(NodeRoleBo nodeRoleBo:nodeRoleBoList){
                        String roleName = nodeRoleBo.getRoleNameMultiLang()!=null?nodeRoleBo.getRoleNameMultiLang().getLocaleValue():null;
                        if(HRStringUtils.isNotEmpty(roleName)&&roleName.length()>60){
                            CheckFlowBo checkFlowBo = new CheckFlowBo(workflowName,
                                    FlowCheckConfigConstants.getCheckTypeNode(),
                                    nodeName,
                                    FlowCheckConfigConstants.getCheckClassifyRoleConf(),
                                    FlowCheckConfigConstants.getCheckInfoRoleNameMaxLength());
                            checkFlowBos.add(checkFlowBo);
                        }
                        // 设置角色权重值
                        String cacheKey = this.getView().getPageId() + "ROLEWEIGHT"
                                + node.getNodeSeq() + nodeRoleBo.getRoleSeq();
                        // The role weight is read from this page's cache under pageId +
                        // "ROLEWEIGHT" + nodeSeq + roleSeq, joined without separators; node 2,
                        // role 1 gives pageId + "ROLEWEIGHT21".
                        String roleWeight = this.getView().getPageCache().get(cacheKey);
                        if(!HRStringUtils.isEmpty(roleWeight)){
                            nodeRoleBo.setRoleWeight(Double.parseDouble(roleWeight));
                        }
                        // Minimum handler counts come from the shared epa app cache, not the page
                        // cache, under pageId + "LEASTHANDLER" + nodeSeq + roleSeq. A non-numeric
                        // value makes parseInt throw, which rolls back the save.
                        String leastHandlerCacheKey = new StringBuilder(this.getView().getPageId()).
                                append("LEASTHANDLER").append(node.getNodeSeq())
                                .append(nodeRoleBo.getRoleSeq()).toString();
                        String minumHandler = HRAppCache.get("epa").get(leastHandlerCacheKey,String.class);
                        if(!HRStringUtils.isEmpty(minumHandler)){
                            nodeRoleBo.setMinNum(Integer.parseInt(minumHandler));
                        }
                    }
                    // Weights are summed per process. With 60 and 50 the sum is 110, which exceeds
                    // 100 and stops the save with a tip before anything is written.
                    nodeSumWeight = nodeSumWeight.add(new BigDecimal(node.getNodeWeight()));
                }

                // 验证权重
                if(nodeSumWeight.compareTo( new BigDecimal("100.0"))>0){
                    String msg = ResManager.loadKDString("保存失败，所有节点“权重”之和需等于100%。", "AssessWorkflowEdit_11", "opmc-epa-formplugin", new Object[0]);
                    getView().showTipNotification(msg);
                   return false;
                }
            }
            // Name-length problems are reported together in the epa_checkflow modal, and only
            // after every process has passed the weight check.
            if(!CollectionUtils.isEmpty(checkFlowBos)){
                String msg = ResManager.loadKDString("流程校验未通过","AssessWorkflowEdit_12","opmc-epa-formplugin",new Object[0]);
                getView().showTipNotification(msg);
                showCheckFlow(checkFlowBos,getView(),"epa_checkflow");
                return false;
            }
            if("true".equals(isFromActivity)){
                DynamicPermissionConfigCacheUtils.sourceNodeIdHandle(flowDefProcItems,getView().getParentView());
            }
            FlowDefProcApplicationService flowDefProcApplicationService = new FlowDefProcApplicationService();
            // Saving returns the process ids in order. Both lists are then rebuilt from storage so
            // new nodes and roles carry their generated ids, and the model fields are overwritten
            // with that reloaded data.
            List<Long> procIds = flowDefProcApplicationService.saveFlowDefProc(flowDefProcItems);
            flowDefProcItems.clear();
            flowDefProcs.clear();
            flowDefProcApplicationService.initFlowNode(flowDefProcs, flowDefProcItems, procIds);
            getModel().setValue(BASEDATA_PROC_ITEMS, JSONObject.toJSONString(flowDefProcItems));
            getModel().setValue(BASEDATA_PROC_SIM, JSONObject.toJSONString(flowDefProcs));
            // The workflow record is built from the reloaded config list, so nodenum and
            // processinfo describe what was actually stored.
            saveWorkFlow(flowId, flowDefProcItems, procIds);
            // Every successful save sets the parent's saveOrPublishFlag for this flow id, whatever
            // tipRef is.
            getView().getParentView().getPageCache().put("saveOrPublishFlag"+flowId,"1");
            this.saveFlowEntry(flowId,"");
            if("true".equals(isFromActivity)){
                refreshBread(workflowName);
            }
            // The page is marked unchanged only after all writes succeed; the failure path clears
            // the marker again.
            putClosedPageCache();
            // Only btnsave shows a success message here. Publish and check callers go on to their
            // own validation and messages.
            if("btnsave".equals(operateKey)){
                getView().showSuccessNotification(ResManager.loadKDString("保存成功", "AssessWorkflowEdit_13", "opmc-epa-formplugin",new Object[0]));
            }
            if("true".equals(isFromActivity)){
                DynamicPermissionConfigCacheUtils.dynamicPermissionConfigCacheHandle(flowId,flowDefProcItems,getView().getParentView());
                DynamicPermissionConfigCacheUtils.saveFlowPermission(flowId,getView().getParentView());
            }
            getView().getParentView().invokeOperation("refreshcard");
            getView().sendFormAction(getView().getParentView());
            return true;
        } catch (Exception e) {
            // Failures are logged, rolled back and reported by operation key. A failed btnsave
            // also drops the parent's copyTempFlowId entry for this flow.
            LOGGER.error(e);
            LOGGER.error(operateKey+" saveFlow fail");
            txHandle.markRollback();
            if ("btnsave".equals(operateKey)) {
                getView().showErrorNotification(ResManager.loadKDString("保存失败", "AssessWorkflowEdit_14", "opmc-epa-formplugin",new Object[0]));
                getView().getParentView().getPageCache().remove("copyTempFlowId"+flowId);
            } else if("publish".equals(operateKey)){
                getView().showErrorNotification(ResManager.loadKDString("发布失败", "AssessWorkflowEdit_23", "opmc-epa-formplugin",new Object[0]));
            } else if (CHECK_FLOW.equals(operateKey)){
                getView().showErrorNotification(ResManager.loadKDString("流程校验失败", "AssessWorkflowEdit_15", "opmc-epa-formplugin",new Object[0]));
            }
            removeClosedPageCache();
            return false;
        } finally {
            txHandle.close();
        }
    }
    /**
     * Rewrites the parent's itementryentity so its last row shows the workflow name, copying all
     * other columns unchanged. The rows are deleted and recreated in one batch between beginInit
     * and endInit, and updateView then pushes the entry to the client. An empty name changes
     * nothing.
     */
    private void refreshBread(String workflowName){
        if(HRStringUtils.isEmpty(workflowName)){
            return;
        }
        IDataModel parentModel = getView().getParentView().getModel();
        DynamicObjectCollection itemEntry = parentModel.getEntryEntity("itementryentity");
        AbstractFormDataModel model = (AbstractFormDataModel)parentModel;
        model.beginInit();
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("select", new Object[0]);
        setter.addField("textfield", new Object[0]);
        setter.addField("entryboiditem", new Object[0]);
        setter.addField("tabspageid", new Object[0]);
        for(int i = 0;i<itemEntry.size();i++){
            DynamicObject item = itemEntry.get(i);
            String textfield = item.getString("textfield");
            if(i == itemEntry.size()-1){
                textfield = workflowName;
            }
            // Row values must follow the addField order: select, textfield, entryboiditem,
            // tabspageid.
            setter.addRow(new Object[]{item.get("select"),textfield,item.get("entryboiditem"),item.get("tabspageid")});
        }
        model.deleteEntryData("itementryentity");
        model.batchCreateNewEntryRow("itementryentity",setter);
        model.endInit();
        getView().getParentView().updateView("itementryentity");
    }

    /**
     * Chooses the permission status for saving: EDIT when tipRef is set or the parent model's id
     * is non-zero, otherwise ADDNEW. A parent without an id property counts as not stashed, and
     * tipRef must be a Boolean parameter.
     */
    protected OperationStatus getPermOpStatus() {
        boolean tipRef = (Boolean) getView().getFormShowParameter().getCustomParam("tipRef");
        boolean isStash = false;
        if (getView().getParentView() != null) {
            IDataEntityProperty idProp = getView().getParentView().getModel().getProperty("id");
            if (idProp != null) {
                isStash = (0L != (Long) getView().getParentView().getModel().getValue("id"));
            }
        }
        // 新增或暂存
        OperationStatus status = (tipRef || isStash) ? OperationStatus.EDIT : OperationStatus.ADDNEW;
        return status;
    }

    /**
     * Builds the workflow record from this form's model and saves it through
     * WorkFlowEntityService, returning the service's result.
     */
    private Object[] saveWorkFlow(long flowId, List<FlowDefProcItemBo> flowDefProcItems, List<Long> procIds) {
        WorkFlowEntityService workFlowEntityService = new WorkFlowEntityService();
        DynamicObject workflow = assembleWorkFlow(flowId, flowDefProcItems, procIds);
        return workFlowEntityService.save(new DynamicObject[]{workflow});
    }

    /**
     * Reuses the form's own data entity and rebuilds its entryentity with one row per saved
     * process id, in the returned order. nodenum becomes the total node count across all
     * processes.
     */
    private DynamicObject assembleWorkFlow(long flowId, List<FlowDefProcItemBo> flowDefProcItems, List<Long> procIds) {
        int nodeSum = 0;
        DynamicObject workflow = getView().getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = workflow.getDynamicObjectCollection("entryentity");
        entryEntity.clear();
        for (FlowDefProcItemBo flowDefProcItem : flowDefProcItems) {
            nodeSum += flowDefProcItem.getNodes().size();
        }
        for (Long procId : procIds) {
            DynamicObject dyn = entryEntity.addNew();
            dyn.set("flowdefproc", procId);
        }
        // Only the first major process feeds processinfo. If none is major, get(0) throws, which
        // the caller's catch turns into a rollback.
        List<FlowDefProcItemBo> collect = flowDefProcItems.stream().filter(FlowDefProcItemBo::isMajorProc).collect(Collectors.toList());
        List<FlowNodeItemBo> nodes = collect.get(0).getNodes();
        DecimalFormat decimalFormat = new DecimalFormat("###.##");
        String workflowType = (String) getView().getFormShowParameter().getCustomParam("flowType");
        ILocaleString processInfoMulti = new LocaleString();
        if (CollectionUtils.isNotEmpty(nodes)) {
            // The languages come from the first node's name, and for each language the node names
            // are joined with "->". Type 2 appends each weight as a percent, except for
            // adjust-sum-score and audit nodes, using ###.##: weights 30 and 70 give
            // "A(30%)->B(70%)", and 33.333 prints as 33.33. Types 1 and 3 list names only.
            Set<String> langSet = nodes.get(0).getNodeNameMultiLang().keySet();
            for (String lang : langSet) {
                StringBuilder processInfo = new StringBuilder();
                for (int i = 0; i < nodes.size(); i++) {
                    FlowNodeItemBo flowNodeItem = nodes.get(i);
                    if ("2".equals(workflowType)) {
                        if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(flowNodeItem.getNodeType()) || NodeTypeConstants.EVALUATE_AUDIT.equals(flowNodeItem.getNodeType())) {
                            processInfo.append(flowNodeItem.getNodeNameMultiLang().get(lang));
                        } else {
                            processInfo.append(flowNodeItem.getNodeNameMultiLang().get(lang)).append('(').append(decimalFormat.format(flowNodeItem.getNodeWeight())).append("%)");
                        }
                    } else if ("1".equals(workflowType) || "3".equals(workflowType)) {
                        processInfo.append(flowNodeItem.getNodeNameMultiLang().get(lang));
                    }
                    if (i != nodes.size() - 1) {
                        processInfo.append("->");
                    }
                }
                processInfoMulti.put(lang, processInfo.toString());
            }
        }


        if (workflow.getLong("id") == 0L){
            workflow.set("id",flowId);
        }
        workflow.set("processinfo", processInfoMulti);
        workflow.set("nodenum", nodeSum);
        // publishstatus becomes "10", which differs from PUBLISHED, so a later flowPublish will
        // not skip this workflow.
        workflow.set("publishstatus", "10");
        workflow.set("workflowtype", workflowType);
        return workflow;
    }

    /**
     * Drops every parent flow-entry row with this flow id, rebuilds the entry from the remaining
     * rows and refreshes the parent card. Callers use it when validation of a new workflow fails.
     * From an activity, the isdelete and ischange columns are kept too; otherwise only the four
     * basic columns are copied.
     */
    public void removeFlowEntry(long flowId){
        String isFromActivity = (String) getView().getFormShowParameter().getCustomParam("isFromActivity");
        if("true".equals(isFromActivity)){
            DynamicObjectCollection flowentry = getView().getParentView().getModel().getEntryEntity(FLOW_ENTRY);
            flowentry.removeIf(entry->entry.getLong("flowid")==flowId);
            AbstractFormDataModel model = (AbstractFormDataModel)getView().getParentView().getModel();
            model.beginInit();
            TableValueSetter setter = getTableValueSetterFromActivity();
            for(DynamicObject entry:flowentry){
                setter.addRow(new Object[]{
                        entry.get("flowid"),
                        entry.get("isdefaultflow"),
                        entry.get("isenable"),
                        entry.get("passnode"),
                        entry.get("isdelete"),
                        entry.get("ischange")
                });
            }

            model.deleteEntryData(FLOW_ENTRY);
            model.batchCreateNewEntryRow(FLOW_ENTRY,setter);
            model.endInit();
            getView().getParentView().updateView(FLOW_ENTRY);
            // 重新加载父页面的数据
            getView().getParentView().invokeOperation("refreshcard");
            getView().sendFormAction(getView().getParentView());
        } else {
            DynamicObjectCollection flowentry = getView().getParentView().getModel().getEntryEntity(FLOW_ENTRY);
            flowentry.removeIf(entry->entry.getLong("flowid")==flowId);
            AbstractFormDataModel model = (AbstractFormDataModel)getView().getParentView().getModel();
            model.beginInit();
            TableValueSetter setter = getTableValueSetter();
            for(DynamicObject entry:flowentry){
                setter.addRow(new Object[]{
                        entry.get("flowid"),
                        entry.get("isdefaultflow"),
                        entry.get("isenable"),
                        entry.get("passnode")
                });
            }
            model.deleteEntryData(FLOW_ENTRY);
            model.batchCreateNewEntryRow(FLOW_ENTRY,setter);
            model.endInit();
            getView().getParentView().updateView(FLOW_ENTRY);
            // 重新加载父页面的数据
            getView().getParentView().invokeOperation("refreshcard");
            getView().sendFormAction(getView().getParentView());
        }
    }

    /**
     * 设置TableValueSetter 的参数
     */
    protected TableValueSetter getTableValueSetterFromActivity() {
        // Column order for rows built in the activity branch of removeFlowEntry: the four basic
        // columns, then isdelete and ischange.
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("flowid", new Object[0]);
        setter.addField("isdefaultflow", new Object[0]);
        setter.addField("isenable", new Object[0]);
        setter.addField("passnode", new Object[0]);
        setter.addField("isdelete", new Object[0]);
        setter.addField("ischange", new Object[0]);
        return setter;
    }
    /**
     * 设置TableValueSetter 的参数
     */
    protected TableValueSetter getTableValueSetter() {
        // Column order shared by removeFlowEntry and saveFlowEntry: flowid, isdefaultflow,
        // isenable, passnode. Each row array must follow it.
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("flowid", new Object[0]);
        setter.addField("isdefaultflow", new Object[0]);
        setter.addField("isenable", new Object[0]);
        setter.addField("passnode", new Object[0]);
        return setter;
    }

    /**
     * Ensures the parent's flow entry has a row for this flow and sets its default flag. isNewFlow
     * is true when the id is already present. Only when it is false is a row appended, enabled and
     * carrying the pass node that matches the flow type.
     */
    public void saveFlowEntry(long flowId,String opType){
        // 更新流程分录
        IDataModel parentModel = getView().getParentView().getModel();
        DynamicObjectCollection flowentry = parentModel.getEntryEntity(FLOW_ENTRY);
        String workflowType = (String) getView().getFormShowParameter().getCustomParam("flowType");
        List<Long> flowIds = flowentry.stream().map(entry -> entry.getLong("flowid")).collect(Collectors.toList());
        boolean isNewFlow = flowIds.contains(flowId);
        // isdefault must be a Boolean show parameter. On a publish for a type with no default flow
        // yet, it is replaced by whether the stored workflow is now published, so the first
        // published flow of a type becomes the default.
        boolean isDefault = (Boolean) getView().getFormShowParameter().getCustomParam("isdefault");
        WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
        DynamicObject workflow = workFlowApplicationService.getWorkflow(flowId);
        if(HRStringUtils.equals("flowPublish",opType) && checkDefaultFlow(workflowType)){
            String publishStatus = workflow.getString("publishstatus");
            isDefault = HRStringUtils.equals(publishStatus, PUBLISHED);
        }
        // 获取流程编号顺序
        Map<Long, Integer> flowIndexMap = flowentry.stream().collect(Collectors.toMap(dy -> dy.getLong("flowid"), dy -> dy.getInt("seq"),(v1,v2)-> v2));
        AbstractFormDataModel model = (AbstractFormDataModel)parentModel;
        model.beginInit();
        TableValueSetter setter = getTableValueSetter();
        // 不存在 新增
        if(!isNewFlow){
            if ("2".equals(workflowType)) {
                setter.addRow(new Object[]{
                        flowId,
                        isDefault,
                        true,
                        PassNodeConstants.EVALUATE_PERF}
                );
            } else if ("1".equals(workflowType)) {
                setter.addRow(new Object[]{
                        flowId,
                        isDefault,
                        true,
                        PassNodeConstants.SET_INDICATOR}
                );
            } else if ("3".equals(workflowType)) {
                setter.addRow(new Object[]{
                        flowId,
                        isDefault,
                        true,
                        PassNodeConstants.INTERVIEW_PERFORMANCE}
                );
            }
        }
        // An empty setter adds no rows, which is the case for an existing flow or an unknown flow
        // type.
        model.batchCreateNewEntryRow(FLOW_ENTRY,setter);
        model.endInit();
        Integer seq = flowIndexMap.get(flowId);
        if(null != seq) {
            // seq is 1-based while setValue takes a 0-based row index, so seq 3 writes row index
            // 2.
            parentModel.setValue("flowid", flowId, seq - 1);
            parentModel.setValue("isdefaultflow", isDefault, seq - 1);
        }

        String isFromActivity = (String) getView().getFormShowParameter().getCustomParam("isFromActivity");
        // When opened from an activity, the flow's row in the parent entry is flagged ischange.
        if("true".equals(isFromActivity)){
            Optional<DynamicObject> first = flowentry.stream().filter(entry -> entry.getLong("flowid")==flowId).findFirst();
            if(first.isPresent()){
                DynamicObject flowEntry = first.get();
                flowEntry.set("ischange",Boolean.TRUE);
            }
        }
        getView().getParentView().updateView(FLOW_ENTRY);
    }

    /**
     * 检测流程分录中是否不存在该类型的默认流程
     * @param workflowType 流程类型
     */
    private boolean checkDefaultFlow(String workflowType) {
        // Returns true when the parent entry has no default row for this flow type's pass node.
        // From an activity, rows marked isdelete are ignored. An unknown type maps to pass node 0.
        long passnode = changeTypeToPassnode(workflowType);
        DynamicObjectCollection dynamicObjects = getView().getParentView().getModel().getEntryEntity(FLOW_ENTRY);
        List<DynamicObject> defaultFlow = new ArrayList<>(10);
        String isFromActivity = (String) getView().getFormShowParameter().getCustomParam("isFromActivity");
        if("true".equals(isFromActivity)){
            defaultFlow = dynamicObjects.stream().filter(dy -> dy.getLong("passnode") == passnode).
                    filter(dy -> dy.getBoolean("isdefaultflow")).
                    filter(dy->dy.getBoolean("isdelete")==false).
                    collect(Collectors.toList());
        } else {
            defaultFlow = dynamicObjects.stream().filter(dy -> dy.getLong("passnode") == passnode).
                    filter(dy -> dy.getBoolean("isdefaultflow")).
                    collect(Collectors.toList());
        }
        return defaultFlow.isEmpty();
    }

    /**
     * Translates flow types 1, 2 and 3 to the set-indicator, evaluate-performance and
     * interview-performance pass nodes; anything else gives 0. A null type makes the switch throw.
     */
    private long changeTypeToPassnode(String workflowType) {
        long passnode = 0L;
        switch (workflowType) {
            case "1":
                passnode = PassNodeConstants.SET_INDICATOR;
                break;
            case "2":
                passnode = PassNodeConstants.EVALUATE_PERF;
                break;
            case "3":
                passnode = PassNodeConstants.INTERVIEW_PERFORMANCE;
                break;
            default:
                break;
        }
        return passnode;
    }

    /**
     * Allows the close when the page is marked unchanged ("1") or in view mode, first removing
     * this page's keys from the parent's cache. Otherwise it cancels the close and asks whether to
     * discard changes; the answer arrives in confirmCallBack under the workFLowPageExit id. The
     * model's changed flag is cleared in both cases.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String close = getView().getPageCache().get(CLOSED);
        getView().getModel().setDataChanged(false);
        if(("1".equals(close)) || (OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus()))){
            if(null!=getView().getParentView()) {
                // The parent may hold this page under workFlowPageId + pageId and under a key
                // passed as workFlowPageIdcacheKey; both entries are removed.
                getView().getParentView().getPageCache().remove(WORK_FLOW_PAGE_ID + getView().getPageId());
                if (getView().getFormShowParameter().getCustomParam("workFlowPageIdcacheKey") != null) {
                    getView().getParentView().getPageCache().remove((String) getView().getFormShowParameter().getCustomParam("workFlowPageIdcacheKey"));
                }
            }
            return;
        }
        e.setCancel(true);
        // The prompt's buttons are relabelled: Cancel returns to editing and Yes exits without
        // saving.
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "AssessWorkflowEdit_16", "opmc-epa-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "AssessWorkflowEdit_17", "opmc-epa-formplugin", new Object[0]));
        String msg = ResManager.loadKDString("检测到您有更改内容，确定不保存直接退出？\r\n若不保存，将丢失这些更改。", "AssessWorkflowEdit_18", "opmc-epa-formplugin", new Object[0]);
        getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener(CLOSED, this), btnNameMaps);

    }


    /**
     * Handles only the discard prompt. Choosing Yes marks the page unchanged first, so the close
     * that follows passes beforeClosed. Inside an activity the parent switches to its first entry
     * item, with clickCardEntry set to "true" only during the switch; otherwise this view closes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if(!CLOSED.equals(callBackId)) return;
        if(MessageBoxResult.Yes==event.getResult()){
            putClosedPageCache();
            String isFromActivity = (String) getView().getFormShowParameter().getCustomParam("isFromActivity");
            if(HRStringUtils.equals("true",isFromActivity)){
                getView().getParentView().getPageCache().put("clickCardEntry", "true");
                ActivityTabsUtils.selectEntryEntityItem(getView(),getView().getParentView().getPageId(),0);
                getView().getParentView().getPageCache().put("clickCardEntry", "false");
            } else {
                getView().close();
            }
        }
    }

    /**
     * Runs after check, publish and save have passed beforeDoOperation. checkflow passes only when
     * frontCheck adds nothing and the service validation succeeds. publish opens the confirm page,
     * since saving and validation already succeeded. btnsave saves here and then sets status A and
     * operationStatus "0" whatever saveFlow returned.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // getFlowId generates and caches a new id on first use, so a new workflow keeps one id
        // across save, check and publish.
        long flowId = getFlowId();
        WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
        switch (operateKey) {
            case CHECK_FLOW:
                List<CheckFlowBo> checkFlowBos = new ArrayList<>();
                frontCheck(checkFlowBos);
                DynamicObjectCollection flowEntry = getView().getParentView().getModel().getEntryEntity(FLOW_ENTRY);
                if(workFlowApplicationService.validatorFlowData(flowEntry, flowId, checkFlowBos) && checkFlowBos.size()<=0){
                    String msg = ResManager.loadKDString("流程校验通过","AssessWorkflowEdit_19","opmc-epa-formplugin",new Object[0]);
                    getView().showSuccessNotification(msg);
                } else {
                    // 显示前端以及后端校验的信息
                    String msg = ResManager.loadKDString("流程校验未通过","AssessWorkflowEdit_12","opmc-epa-formplugin",new Object[0]);
                    getView().showTipNotification(msg);
                    if("2".equals(getView().getPageCache().get("operationStatus"))){
                        // 如果是新增，那么校验失败，要删除分录
                        removeFlowEntry(flowId);
                    }
                    showCheckFlow(checkFlowBos,getView(),"epa_checkflow");
                }
                changeDataStatus();
                break;
            case "publish":
                confirmPublish(flowId);
                changeDataStatus();
                break;
            case "btnsave":
                this.saveFlow(operateKey,flowId);
                getView().getPageCache().put("operationStatus","0");
                this.getModel().setValue("status", "A");
                break;
            default:
                break;
        }
    }

    /**
     * 界面点击校验以及保存成功的情况下，改成编辑，以及保存状态
     */
    private void changeDataStatus() {
        // Applies only with tipRef set: the page is switched to edit (operationStatus "0") and the
        // model status to A. tipRef must be a Boolean show parameter.
        boolean tipRef = (Boolean) getView().getFormShowParameter().getCustomParam("tipRef");
        if(tipRef){
            getView().getPageCache().put("operationStatus","0");
            this.getModel().setValue("status", "A");
        }
    }

    /**
     * 前端字段校验
     */
    private void frontCheck(List<CheckFlowBo> checkFlowBos) {
        // Checks only the first process, and only for flow type 2. For each adjust-sum-score node
        // it reads the cache flags adjusetscorelowerlimit and adjustscoreuplimit suffixed with the
        // node sequence, and "1" in either adds a check message. The loop stops at the first
        // failing node, so at most one message is added.
        List<FlowDefProcItemBo> flowDefProcItems = JSONObject.parseArray(getModel().getValue(BASEDATA_PROC_ITEMS).toString(), FlowDefProcItemBo.class);
        List<FlowNodeItemBo> nodes = flowDefProcItems.get(0).getNodes();
        String lowLimitFlag = "0";
        String upLimitFlag = "0";
        for (FlowNodeItemBo nodeItemBo:nodes){
            if("2".equals(flowDefProcItems.get(0).getWorkflowtype())){
                if(NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeItemBo.getNodeType())){
                    lowLimitFlag = getView().getPageCache().get("adjusetscorelowerlimit"+nodeItemBo.getNodeSeq());
                    upLimitFlag = getView().getPageCache().get("adjustscoreuplimit"+nodeItemBo.getNodeSeq());
                    if((null!=upLimitFlag&&upLimitFlag.equals("1"))||(null!=lowLimitFlag&&lowLimitFlag.equals("1"))){
                        // 校验失败 提示信息
                        String workflowName = "";
                        if (null!=getView().getModel().getValue("name")){
                            workflowName = getView().getModel().getValue("name").toString();
                        }
                        CheckFlowBo adjustCheckFlowBo = new CheckFlowBo(workflowName,
                                FlowCheckConfigConstants.getCheckTypeNode(),
                                nodeItemBo.getNodeNameMultiLang().getLocaleValue(),
                                FlowCheckConfigConstants.getCheckClassifyNodeConf(),
                                FlowCheckConfigConstants.checkAdjustScore());
                        checkFlowBos.add(adjustCheckFlowBo);
                        break;
                    }
                }
            }
        }

    }

    /**
     * Marks the page as having no unsaved changes, and saveChanges writes the cache entry at once.
     * beforeClosed reads this marker.
     */
    private void putClosedPageCache() {
        getView().getPageCache().put(CLOSED,"1");
        getView().getPageCache().saveChanges();
    }

    /**
     * Clears the marker, so the next close asks before discarding changes.
     */
    private void removeClosedPageCache() {
        getView().getPageCache().remove(CLOSED);
        getView().getPageCache().saveChanges();
    }

    /**
     * 显示发布确认页面
     * @param flowId 流程ID
     */
    private void confirmPublish(long flowId) {
        // Opens the epa_publishconfirm modal for the latest version of the workflow. It passes the
        // workflow's name and id, the cached rule id and tipRef; closedCallBack receives the
        // result under the same action id.
        WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
        DynamicObject workflow = workFlowApplicationService.getLastWorkflow(flowId);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_publishconfirm");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_publishconfirm"));
        showParameter.setCustomParam("flowname",workflow.getString("name"));
        showParameter.setCustomParam("assessruleid", getView().getPageCache().get("assessruleid"));
        showParameter.setCustomParam("flowid", workflow.getLong("id"));
        Boolean ref = (Boolean) getView().getFormShowParameter().getCustomParam("tipRef");
        showParameter.setCustomParam("tipRef", ref);
        showParameter.setHasRight(Boolean.TRUE);
        getView().showForm(showParameter);
    }

    /**
     * publish and checkflow save first and are cancelled when saving fails. The two node-config
     * operations are handled entirely here and always cancelled; cancelchange is cancelled only
     * when the tab switch reports no close.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        long flowId = getFlowId();

        WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
        switch (operateKey){
            case "publish":
                //保存
                //流程校验
                try {
                    // Publish pauses one second before saving. An interrupt is logged and rethrown
                    // as a system-error KDBizException.
                    Thread.sleep(1000L);
                } catch (InterruptedException e1) {
                    LOGGER.error(e1);
                    throw new KDBizException(e1, BosErrorCode.systemError, new Object[0]);
                }
                // Publish continues only when the save succeeds and both frontCheck and the
                // service validation pass. break leaves the operation running, so afterDoOperation
                // opens the confirm page; every other path cancels it.
                if(saveFlow(operateKey,flowId)){
                    List<CheckFlowBo> checkFlowBos = new ArrayList<>();
                    frontCheck(checkFlowBos);
                    DynamicObjectCollection flowEntry = getView().getParentView().getModel().getEntryEntity(FLOW_ENTRY);
                    if(workFlowApplicationService.validatorFlowData(flowEntry, flowId, checkFlowBos) && checkFlowBos.size()<=0){
                        break;
                    } else {
                        // 显示前端以及后端校验的信息
                        String msg = ResManager.loadKDString("发布失败，流程信息校验未通过。","AssessWorkflowEdit_21","opmc-epa-formplugin",new Object[0]);
                        getView().showTipNotification(msg);
                        if("2".equals(getView().getPageCache().get("operationStatus"))){
                            // 如果是新增，那么校验失败，要删除分录
                            removeFlowEntry(flowId);
                        }
                        showCheckFlow(checkFlowBos,getView(),"epa_checkflow");
                        args.setCancel(true);
                        return;
                    }
                }
                args.setCancel(true);
                break;
            case CHECK_FLOW:
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e1) {
                    LOGGER.error(e1);
                    throw new KDBizException(e1, BosErrorCode.systemError, new Object[0]);
                }
                // checkflow is cancelled only when saving fails. Its validation runs later, in
                // afterDoOperation.
                if(!saveFlow(operateKey,flowId)){
                    args.setCancel(true);
                }
                break;
            case CLOSE_NODECONFIG:
                // Closing the config panel sends a click with no coordinate and status 2; the
                // operation itself is then cancelled.
                sendDateToCustomControl(2, CLICK,null, null,null);
                args.setCancel(true);
                break;
            case OPEN_NODECONFIG:
                // Reopening replays the last cached click. The coordinate defaults to "1,1" and
                // the status to 2 when nothing is cached, and after an add the cached coordinate
                // points at the new node.
                String type = getView().getPageCache().get(CACHE_TYPE);
                String checked = getView().getPageCache().get(CACHE_CHECKED);
                if(StringUtils.isEmpty(checked)){
                    checked = "1,1";
                }
                String flowDefProcBos = getView().getPageCache().get(CACHE_FLOWDEFPROCBOS);
                List<FlowDefProcBo> data = JSONObject.parseArray(flowDefProcBos, FlowDefProcBo.class);
                getView().setVisible(false, "flexpanelap1");
                clickNode(checked, data, Integer.parseInt(type == null ? "2" : type));
                args.setCancel(true);
                break;
            case CANCEL_CHANGE:
                // The parent switches to its first entry item, with clickCardEntry set to "true"
                // only during the switch. If the switch does not report a close, the operation is
                // cancelled.
                getView().getParentView().getPageCache().put("clickCardEntry", "true");
                boolean isClose = ActivityTabsUtils.selectEntryEntityItem(getView(),getView().getParentView().getPageId(),0);
                getView().getParentView().getPageCache().put("clickCardEntry", "false");
                if(!isClose){
                    args.setCancel(true);
                }
                break;
            default:break;
        }

    }

    private long getFlowId(){
        // 获取新的高精度ID
        if(StringUtils.isNotEmpty(getView().getPageCache().get("flowid"))){
            // A cached id, stored at load time or by an earlier call, is reused.
            return Long.parseLong(getView().getPageCache().get("flowid"));
        } else {
            // Otherwise a new id is generated for pbs_workflow and cached, so every later
            // operation on this page uses the same id.
            long flowId = ORM.create().genLongId(WORKFLOW_ENTITY_NUMBER);
            getView().getPageCache().put("flowid",String.valueOf(flowId));
            return flowId;
        }
    }

    /**
     * Shows the collected check messages read-only in a modal of the given form. It opens on the
     * given view with this plugin as the close callback.
     */
    public void showCheckFlow(List<CheckFlowBo> checkFlowBos,IFormView view,String entityNumber){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(entityNumber);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, entityNumber));
        showParameter.setCustomParam("checkFlowBos",checkFlowBos);
        view.showForm(showParameter);
    }

    /**
     * 检测面谈流程是否能删除节点
     * @param flowDefProcItem 流程定义基础数据
     */
    private boolean checkInterviewFlowNodeCanDelete(FlowDefProcItemBo flowDefProcItem) {
        // Returns true when at least one node is an interview write node; an empty or null list
        // gives false. deleteNode calls it after removing the node, so it tests the nodes that
        // would remain.
        List<FlowNodeItemBo> flowNodeItemBoList = flowDefProcItem.getNodes();
        if(!CollectionUtils.isEmpty(flowNodeItemBoList)) {
            for (FlowNodeItemBo flowNodeItemBo : flowNodeItemBoList) {
                if(null !=flowNodeItemBo.getNodeType()&&flowNodeItemBo.getNodeType().equals(NodeTypeConstants.INTERVIEW_WRITE)){
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

}
