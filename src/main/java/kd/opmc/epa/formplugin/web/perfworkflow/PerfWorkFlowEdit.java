/*
 * Drives the edit form of a performance workflow scheme, whose "entryentity" rows hold activity
 * nodes with an isshow flag mirrored into the checkbox cards of "flexpanelap_config" and into
 * tabs, and whose "flowentry" rows link sub-workflows shown as cards in "evalentryentity".
 * preOpenForm pre-validates, beforeBindData copies sub-workflows for a copied bill,
 * afterCreateNewData or afterLoadData fill entries and cards, and afterBindData builds the cards
 * and snapshots "flowentry" as JSON. Card checks, tab switches and card operations then rebuild
 * the cards through the event handlers. The page cache is the shared state: checkbox-to-node ids,
 * selected card index, open sub-workflow page ids and the close-time change flag.
 */
package kd.opmc.epa.formplugin.web.perfworkflow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFSequenceFlow;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.common.enums.assessrule.EvalProcessOperationEnum;
import kd.opmc.epa.common.enums.per.GradeRuleSrcEnum;
import kd.opmc.epa.common.vo.PerfWorkflowBO;
import kd.opmc.epa.formplugin.web.utils.NodeCheckBoxMapUtils;
import kd.opmc.epa.formplugin.web.utils.permission.CheckWorkFlowPermissionUtils;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.application.service.assessnode.AssessNodeApplicationService;
import kd.opmc.pbs.business.application.service.workflow.FlowDefProcApplicationService;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;
import kd.opmc.pbs.business.tips.ShowConfigTipsUtils;

/**
 * Registers itself in registerListener as tab-select and row-click listener, so tabSelected and
 * entryRowClick below receive events from "activitycontenttabap" and the two card entries. The
 * implemented constant interfaces make their constants usable here without qualification.
 */
public final class PerfWorkFlowEdit extends HRDataBaseEdit
        implements TabSelectListener, RowClickEventListener, AssessRuleConstants, AssessProcessConstants, PerfWorkFlowConstants, HRBaseConstants {
    /**
     * Used only to log a failed sub-workflow copy in beforeBindData before the exception is
     * rethrown.
     */
    private static final Log LOG = LogFactory.getLog(PerfWorkFlowEdit.class);
    /**
     * Field key of the scheme's flow type combo; its value is compared with the two constants
     * below to choose which activity cards, tabs and default entry flags apply.
     */
    private static final String EPA_WORKFLOWTYPE = "epaworkflowtype";

    /**
     * Values of the flow type field: EPA_EVAWORKFLOW shows the regular activity tabs and
     * "flexpanelap1", EPA_INTERVIEWWORKFLOW shows only "perfinterview" and makes the interview
     * name and mode mandatory.
     */
    private static final String EPA_EVAWORKFLOW = "10";
    private static final String EPA_INTERVIEWWORKFLOW = "20";

    /**
     * For an existing bill (pk set), runs the "save" operation of "epa_perfworkflow" in
     * validate-only mode before the form opens, so a stored bill that no longer passes validation
     * is flagged to the user. New bills have no pk and skip this entirely.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BaseShowParameter showParameter = (BaseShowParameter)e.getFormShowParameter();
        Object billId = showParameter.getPkId();
        if (billId != null) {

            // Rights and data-permission checks are skipped and "onlyvalidate" is set, so the
            // operation only runs validators and persists nothing.
            OperateOption saveOption = OperateOption.create();
            saveOption.setVariableValue("ishasright", Boolean.TRUE.toString());
            saveOption.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
            saveOption.setVariableValue("onlyvalidate", "true");
            //验证数据
            OperationServiceImpl oprateService = new OperationServiceImpl();
            OperationResult operationResult = oprateService.localInvokeOperation("save", "epa_perfworkflow", new Object[] { billId },
                    saveOption);

            // A null or successful result leaves "showRef" unset and the form opens silently.
            if (null != operationResult && !operationResult.isSuccess()) {

                ValidateResultCollection coll = operationResult.getValidateResult();
                // A failure without validation errors gives no message to show, so the method
                // returns without setting "showRef".
                if (ObjectUtils.isEmpty(coll) || ObjectUtils.isEmpty(coll.getValidateErrors())) {
                    return;
                }
                // Only the first message of the first validation error is kept; afterBindData
                // shows it as a tip and then clears the parameter so it appears once.
                showParameter.setCustomParam("showRef",
                    coll.getValidateErrors().get(0).getAllErrorInfo().get(0).toString());
            }
        }
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        // Delegates to the interface's default handling only; double clicks on the card entries
        // get no behaviour of their own.
        RowClickEventListener.super.entryRowDoubleClick(evt);
    }

    /**
     * 数据绑定前触发
     * @param evt 事件类
     */
    @Override
    public void beforeBindData(EventObject evt) {
        // Runs after the model is filled but before binding, so visibility set here and copied
        // sub-workflows are already in place when controls are drawn.
        super.beforeBindData(evt);

        IFormView parentView = getView().getParentView();
        // When this form is embedded in a scheme or activity page, the parent provides the
        // toolbar, so the main toolbar "tbmain" is hidden.
        if (parentView != null && ("epa_scheme".equals(parentView.getEntityId())
                || "epa_activity".equals(parentView.getEntityId()))) {
            getView().setVisible(false, "tbmain");
        }
        // For a copied bill the sub-workflows are copied inside a required transaction: any
        // exception marks rollback and is rethrown as a KDException whose error code is this class
        // name plus the message, and the handle is closed in every case.
        if (isCopyBill((BillShowParameter)getView().getFormShowParameter())) {
            TXHandle handle = TX.required();
            try {
                copyWorkFlow();
            } catch (Exception exp) {
                LOG.error("beforeBindData copyWorkFlow  fail:", exp);
                handle.markRollback();
                throw new KDException(exp, new ErrorCode(this.getClass().getName(), exp.getMessage()));
            } finally {
                handle.close();
            }

            // 按缓存的方案节点展示状态更新明细
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // 按方案节点展示状态更新卡片配置
            this.initCartConfig(entryentity);
            this.initTabCustom(entryentity);
        }

        // Starts each binding with "no": beforeClosed then clears change marks on all entries, and
        // only saveFlowEntry with arguments and the "refreshcard" operation switch it to "yes"
        // after flow changes.
        getPageCache().put("change_entity_flag", "no");
        String epaworkflowtype = (String)getModel().getValue(EPA_WORKFLOWTYPE);

        // 按流程类型控制面板显示
        if (EPA_EVAWORKFLOW.equals(epaworkflowtype)) {
            // Regular flows hide the interview tab and its card; interview flows show the
            // interview tab; any other value leaves these controls untouched.
            this.getView().setVisible(Boolean.FALSE, "perfinterview", "checkbox6");
        } else if (EPA_INTERVIEWWORKFLOW.equals(epaworkflowtype)) {
            this.getView().setVisible(Boolean.TRUE, "perfinterview");
        }
        // "flexpanelap1" is visible only for EPA_EVAWORKFLOW, including when the type is empty.
        this.getView().setVisible(EPA_EVAWORKFLOW.equals(epaworkflowtype) ? Boolean.TRUE : Boolean.FALSE, "flexpanelap1");

        // 历史数据录入时不可修改流程类型和编码
        Object option = this.getView().getFormShowParameter().getCustomParams().get("option");
        // When opened with option "insertdata_his", flow type and number are locked so historical
        // data keeps its identity.
        if (null != option && "insertdata_his".equals(option.toString())) {
            this.getView().setEnable(Boolean.FALSE, EPA_WORKFLOWTYPE, "number");
        }
    }

    /**
     * Decides whether the form shows a copy of an existing bill; true only when the pk is set, the
     * bill status is ADDNEW and the custom params contain the key "iscopy". Only the key's
     * presence counts: pk 100, ADDNEW and {"iscopy": false} still give true.
     */
    protected boolean isCopyBill(final BillShowParameter formShow) {

        // 主键为空，则不是复制
        if (null == formShow.getPkId()) {
            return false;
        }

        if (formShow.getBillStatus() != BillOperationStatus.ADDNEW) {
            return false;
        }

        // 复制时带有自定义参数iscopy
        if (!formShow.getCustomParams().containsKey("iscopy")) {
            return false;
        }
        return formShow.getCustomParams().containsKey("iscopy");
    }

    /**
     * 复制流程
     */
    protected void copyWorkFlow() {
        // Copies every enabled sub-workflow linked to the copied bill, with its flow definitions
        // and nodes, under new ids, then points the bill's "flowentry" rows at the copies. Called
        // only from beforeBindData inside a transaction, so a failure in any save rolls back all
        // copies.
        DynamicObjectCollection workFlowEntry = this.getModel().getEntryEntity("flowentry");
        // Disabled flow rows are dropped in place from the model's collection; each exit path
        // below pushes the filtered collection back with updateEntryCache.
        workFlowEntry.removeIf(p -> !p.getBoolean("isenable"));

        // 没有启用的流程则直接更新缓存
        if (CollectionUtils.isEmpty(workFlowEntry)) {
            getModel().updateEntryCache(workFlowEntry);
            return;
        }

        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");

        // 判断是否有需要配置做流程节点
        boolean hasFlow = entryentity.stream().filter(p -> p.getBoolean("isshow"))
                .anyMatch(p -> Arrays
                        .asList(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId(), NodeTabMapEnum.EVAL_PROCESS.getNodeId(),
                                NodeTabMapEnum.PERF_INTERVIEW.getNodeId())
                        .contains(p.getLong("node_id")));

        // 没有需要做流程的阶段，则清空流程明细
        if (!hasFlow) {
            workFlowEntry.clear();
            getModel().updateEntryCache(workFlowEntry);
            return;
        }

        // 获取有效流程
        Set<Long> workflowIds =
                workFlowEntry.stream().map(p -> p.getLong("flowid")).collect(Collectors.toSet());

        WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
        // 过滤出有效的复制流程
        DynamicObject[] oldWorkflows = workFlowApplicationService.loadWorkflows(workflowIds);

        if (0 == oldWorkflows.length) {
            // 无有效流程，清空流程明细
            workFlowEntry.clear();
            getModel().updateEntryCache(workFlowEntry);
            return;
        }

        // 移除无效流程的明细
        Set<Long> copyFlowIds = Arrays.stream(oldWorkflows).map(p -> p.getLong("id")).collect(Collectors.toSet());
        // Rows whose flowid was not loaded are removed. Example: rows with flowids {1, 2, 3} and
        // loaded workflows {1, 3} leave rows 1 and 3.
        workFlowEntry.removeIf(p -> !copyFlowIds.contains(p.getLong("flowid")));

        // 获取所有流程定义id
        List<Long> procIds = Arrays.stream(oldWorkflows).map(p -> p.getDynamicObjectCollection("entryentity")
                .stream().map(q -> q.getLong("flowdefproc")).collect(Collectors.toList()))
                .reduce((a, b) -> {
                    a.addAll(b);
                    return a;
                }).get();
        // 生成新的流程定义id
        long[] newDefIds = ORM.create().genLongIds("pbs_flowdefproc", procIds.size());

        FlowDefProcApplicationService flowDefProcApplicationService = new FlowDefProcApplicationService();
        // 获取流程定义
        DynamicObject[] oldFlowDefs = flowDefProcApplicationService.getFlowDefProcWithoutEntry(procIds);

        // 复制流程定义
        this.copyFlowDefs(oldFlowDefs, procIds, newDefIds);

        // 记录新旧 流程定义Map
        Map<Long, Long> oldNewDefIdMap = new HashMap<>(oldFlowDefs.length);
        int k = 0;
        for (DynamicObject oldFlowDef : oldFlowDefs) {
            oldNewDefIdMap.put(oldFlowDef.getLong("id"), newDefIds[k++]);
        }

        // 生成新流程id
        long[] newFlowIds = ORM.create().genLongIds("pbs_workflow", oldWorkflows.length);

        // 保存新流程数据
        workFlowApplicationService.save(this.copyWorkFlows(oldWorkflows, newFlowIds, oldNewDefIdMap));

        // 记录流程Map
        Map<Long, Long> oldNewFlowIdMap = new HashMap<>(oldWorkflows.length);
        int i = 0;
        for (DynamicObject oldWorkFlow : oldWorkflows) {
            // Old-to-new workflow id map used to rewrite each bill row's flowid.
            oldNewFlowIdMap.put(oldWorkFlow.getLong("id"), newFlowIds[i++]);
        }
        // 更新流程明细缓存数据
        this.updateWorkFlowEntryCache(workFlowEntry, oldNewFlowIdMap);
    }

    /**
     * 复制流程定义
     *
     * @param flowDefProc 原流程定义
     * @param procIds 流程定义id
     * @param defIds 新的流程定义ids
     */
    protected void copyFlowDefs(final DynamicObject[] flowDefProc, final List<Long> procIds, final long[] defIds) {
        // Saves copies of the given flow definitions and all their nodes in one saveProcAndNode
        // call. The i-th definition gets defIds[i] and every node copied from it gets that id in
        // "defproc", so nodes follow their new definition.
        DynamicObjectCollection newFlowDefs = new DynamicObjectCollection();
        DynamicObjectCollection newNodes = new DynamicObjectCollection();
        FlowDefProcApplicationService flowDefProcApplicationService = new FlowDefProcApplicationService();
        // 获取流程定义所有节点
        Map<Long, List<DynamicObject>> flowDefNode = flowDefProcApplicationService.getFlowDefNode(procIds);

        // 忽略字段
        Set<String> ignoreKeys = new HashSet<>(Collections.singletonList("id"));

        int i = 0;
        for (DynamicObject oldFlowDef : flowDefProc) {
            DynamicObject newFlowDef = flowDefProcApplicationService.generateDefProcEmptyDynamicObject();
            HRDynamicObjectUtils.copy(oldFlowDef, newFlowDef, ignoreKeys);
            long id = defIds[i];
            newFlowDef.set("id", id);

            // Nodes are looked up by the old definition id in the map returned by getFlowDefNode
            // for procIds.
            List<DynamicObject> oldNodes = flowDefNode.get(oldFlowDef.getLong("id"));
            for (DynamicObject oldNode : oldNodes) {
                DynamicObject newNode = flowDefProcApplicationService.generateDefNodeEmptyDynamicObject();
                HRDynamicObjectUtils.copy(oldNode, newNode, ignoreKeys);
                newNode.set("defproc", id);
                newNodes.add(newNode);
            }

            newFlowDefs.add(newFlowDef);
            i++;
        }
        flowDefProcApplicationService.saveProcAndNode(newFlowDefs, newNodes);
    }

    /**
     * 复制流程
     *
     * @param workflows 流程
     * @param flowIds 新的流程ids
     * @param oldNewDefIdMap 新旧流程定义id Map
     * @return 返回
     */
    protected DynamicObjectCollection copyWorkFlows(final DynamicObject[] workflows, final long[] flowIds,
            final Map<Long, Long> oldNewDefIdMap) {
        // 生成明细Id
        int flowEntrySize =
                Arrays.stream(workflows).mapToInt(p -> p.getDynamicObjectCollection("entryentity").size()).sum();

        // Example: two workflows with 2 and 1 entry rows give flowEntrySize 3 and three ids.
        long[] flowEntryIds = DBServiceHelper.genLongIds("t_pbs_workflowentry", flowEntrySize);

        DynamicObjectCollection newWorkflows = new DynamicObjectCollection();
        int i = 0;
        WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
        for (DynamicObject oldWorkFlow : workflows) {
            DynamicObject newWorkflow = workFlowApplicationService.generateEmptyDynamicObject();
            // "id" and "masterid" are not carried over, so the copy is a separate record with its
            // own master.
            Set<String> ignoreKeys = new HashSet<>(Arrays.asList("id", "masterid"));
            HRDynamicObjectUtils.copy(oldWorkFlow, newWorkflow, ignoreKeys);
            long id = flowIds[i];
            newWorkflow.set("id", id);
            // Copies start at publishstatus "10"; the code here treats only "20" as published, so
            // copied flows show as unpublished and banFlow refuses to disable them.
            newWorkflow.set("publishstatus", "10");
            for (DynamicObject aFlowEntry : newWorkflow.getDynamicObjectCollection("entryentity")) {
                // Entry ids are consumed from the end of the batch by decrementing the shared
                // counter. With sizes 2 and 1, the first workflow's rows get ids[2] and ids[1],
                // the second's get ids[0], so no id is used twice.
                flowEntrySize--;
                aFlowEntry.set("id", flowEntryIds[flowEntrySize]);
                // Repoints each entry at the copied definition; a definition id absent from the
                // map yields null from Map.get.
                aFlowEntry.set("flowdefproc",
                    oldNewDefIdMap.get(aFlowEntry.getLong("flowdefproc")));
            }
            i++;
            newWorkflows.add(newWorkflow);
        }
        //返回新流程
        return newWorkflows;
    }

    /**
     * 获取新数据来更新缓存
     *
     * @param workFlowEntry 原缓存流程数据
     * @param oldNewFlowIdMap 新旧流程id Map
     */
    protected void updateWorkFlowEntryCache(final DynamicObjectCollection workFlowEntry,
            final Map<Long, Long> oldNewFlowIdMap) {
        // Gives every bill flow row a fresh primary key and the copied workflow id, then writes
        // the collection back to the model. Rows were already filtered to loaded workflows in
        // copyWorkFlow, so each flowid has an entry in oldNewFlowIdMap.
        int i = 0;
        // Ids are generated in one batch sized to the row count and assigned in row order.
        long[] newPerfFlowEntryIds =
                DBServiceHelper.genLongIds("t_epa_perfworklowentry", workFlowEntry.size());

        for (DynamicObject entry : workFlowEntry) {
            Long newFlowId = oldNewFlowIdMap.get(entry.getLong("flowid"));
            entry.set("flowid", newFlowId);
            long newPerfFlowEntryId = newPerfFlowEntryIds[i++];
            entry.set("id", newPerfFlowEntryId);
        }
        getModel().updateEntryCache(workFlowEntry);
    }

    /**
     * 注册一个UI事件
     *
     * @param evt 事件类
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Button clicks for these four keys arrive in click below.
        addClickListeners("vecsetting", "flowedit", "flowview", "flowcopy");

        // Row clicks on both card entries arrive in entryRowClick, which stores the clicked index
        // in the page cache for later button and operation handlers.
        EntryGrid evalEntryGrid = this.getControl("evalentryentity");
        evalEntryGrid.addRowClickListener(this);
        EntryGrid resultconfrimEntryGrid = this.getControl("resultconfirmentry");
        resultconfrimEntryGrid.addRowClickListener(this);

        // Tab switches arrive in tabSelected, which rebuilds the cards for the chosen tab's flow
        // type.
        Tab tab = this.getView().getControl("activitycontenttabap");
        tab.addTabSelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        // For a new bill, fills "entryentity" with one row per activity node and syncs the cards.
        // When the perf-summary parameter is off, the summary card is hidden unless an
        // existing-number bill already shows that activity.
        super.afterCreateNewData(evt);

        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");

        // An empty collection makes initNewEntry rebuild every row with the defaults for the
        // current flow type.
        initNewEntry(entryentity);

        this.initCartConfig(entryentity);

        PerfParamConfigApplicationService perfParamConfigApplicationService = new PerfParamConfigApplicationService();

        // 初始化卡片配置时，如果没有开启绩效总结
        if (!perfParamConfigApplicationService.isOpenPerfSum()) {
            // 如果是修改任务则不隐藏，否则新建时置为false隐藏
            boolean isModifyData = HRStringUtils.isNotEmpty(getModel().getDataEntity().getString("number"));
            DynamicObjectCollection entryEntityData = getModel().getEntryEntity("entryentity");
            boolean isHidePerfSum = true;
            if (entryEntityData != null && entryEntityData.size() > 0) {
                // Stops at the first summary row. Example: number empty, so that row's isshow
                // becomes false and checkbox3 is cleared and hidden; number set and row shown, so
                // isHidePerfSum turns false and checkbox3 stays. With no summary row the checkbox
                // is hidden.
                for (DynamicObject entryRow : entryEntityData) {
                    DynamicObject node = entryRow.getDynamicObject("node");
                    if (HRObjectUtils.isEmpty(node)) {
                        continue;
                    }
                    Long tabId = node.getLong("id");
                    if (tabId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
                        if (isModifyData && entryRow.getBoolean("isshow")) {
                            isHidePerfSum = false;
                        }
                        if (!isModifyData) {
                            entryRow.set("isshow", false);
                        }
                        break;
                    }
                }
            }
            if (isHidePerfSum) {
                this.getModel().setValue("checkbox3", Boolean.FALSE);
                this.getView().setVisible(false, "checkbox3");

            }
        }

    }

    /**
     * 表单数据加载后触发
     *
     * @param evt 事件类
     */
    @Override
    public void afterLoadData(EventObject evt) {
        // An existing bill loaded from storage: cards mirror the stored isshow flags and the tab
        // header fields receive the stored custom names and setting modes.
        super.afterLoadData(evt);
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        this.initCartConfig(entryentity);
        this.initTabCustom(entryentity);

    }

    /**
     * Copies each activity row's custom name and, for target formulation, evaluation and
     * interview, its setting mode into that tab's header fields. saveTabCustome writes the same
     * fields back before save; rows of other nodes are ignored.
     */
    protected void initTabCustom(DynamicObjectCollection entryentity) {
        // 将明细中的自定义名称、启用方式回填到页签字段
        for (DynamicObject dyc : entryentity) {
            Long nodeId = dyc.getLong("node.id");
            if (nodeId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {
                this.getModel().setValue("targetcustomname", dyc.get("customname"));
                this.getModel().setValue("targetsetmode", dyc.get("settingmode"));
            } else if (nodeId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())) {
                this.getModel().setValue("perfcustomname", dyc.get("customname"));
            } else if (nodeId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
                this.getModel().setValue("resultcustomname", dyc.get("customname"));
            } else if (nodeId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
                this.getModel().setValue("evalcustomname", dyc.get("customname"));
                this.getModel().setValue("evalsetmode", dyc.get("settingmode"));
            } else if (nodeId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
                this.getModel().setValue("sumcustomname", dyc.get("customname"));
            } else if (nodeId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
                this.getModel().setValue("interviewcustomname", dyc.get("customname"));
                this.getModel().setValue("interviewsetmode", dyc.get("settingmode"));
            }
        }

    }

    /**
     * 数据绑定后触发
     *
     * @param evt 事件类
     */
    @Override
    public void afterBindData(EventObject evt) {
        // Finishes the page after binding; the order matters because later steps read what earlier
        // ones set and the data-changed flag is reset after the init writes.
        super.afterBindData(evt);
        this.showTabButton();
        String option = (String)this.getView().getFormShowParameter().getCustomParam("option");

        // Values written while building tabs and cards are not user edits, so the model's
        // data-changed flag is cleared before the close-time check can see them.
        this.getModel().setDataChanged(false);
        OperationStatus modifystatus = this.getAreaStatus();

        // Add-flow buttons exist only when the area is editable per getAreaStatus.
        if (OperationStatus.EDIT == modifystatus) {
            this.getView().setVisible(Boolean.TRUE, "addflow", "addtargetflow", "addinterviewflow");
        } else {
            this.getView().setVisible(Boolean.FALSE, "addflow", "addtargetflow", "addinterviewflow");
        }
        // Captured before status is forced to "A" below; flowChangeConfirm writes it back when the
        // user chooses to return to editing.
        this.getPageCache().put("flowStatus", (String)this.getModel().getValue("status"));

        // 构建所有流程数据
        this.buildEvalEntryEntity(this.getWorkflowType(""));

        // 构建结果确认流程
        this.buildResultConfirmEntity();

        // 缓存原始流程明细，用于关闭时的变更检查
        this.getPageCache().putBigObject("originFlowEntry",
            SerializationUtils.toJsonString(this.getModel().getEntryEntity("flowentry")));

        this.initTips();

        // The level-setting combo is made mandatory whenever the control exists;
        // setMustFieldAndVisible and propertyChanged may relax it later.
        ComboEdit mplevelsetControl = this.getControl("mplevelset");
        if (mplevelsetControl != null) {
            mplevelsetControl.setMustInput(true);
        }

        // A copied bill must not keep the source's score system and level, so both are cleared.
        if (isCopyBill((BillShowParameter)this.getView().getFormShowParameter())) {
            this.clearPerfSumTempVal();
        }
        PerfParamConfigApplicationService perfParamConfigApplicationService =
                new PerfParamConfigApplicationService();

        // 初始化卡片配置时，如果没有开启绩效总结
        if (!perfParamConfigApplicationService.isOpenPerfSum()) {

            // 未勾选绩效汇总时隐藏该勾选项
            Boolean checkbox3 = (Boolean)this.getModel().getValue("checkbox3");
            if (!checkbox3) {
                this.getModel().setValue("checkbox3", Boolean.FALSE);
                this.getView().setVisible(false, "checkbox3");
            }

        }

        // Status is forced to "A" only when the entity has such a field, then the changed flag is
        // cleared again so this write does not trigger the unsaved-changes prompt.
        if (getModel().getDataEntityType().getAllFields().containsKey("status")) {
            this.getModel().setValue("status", "A");
            this.getModel().setDataChanged(false);
        }

        String showRef = (String)this.getView().getFormShowParameter().getCustomParam("showRef");
        // Shows the validation message stashed by preOpenForm once and clears it from the show
        // parameter.
        if (HRStringUtils.isNotEmpty(showRef)) {
            this.getView().showTipNotification(showRef);
            this.getView().getFormShowParameter().setCustomParam("showRef", null);
        }

    }

    /**
     * 显示tips
     */
    protected void initTips() {
        // For every control key with at least one configured tip text, attaches a text tip holding
        // the first string of the set to that control's metadata. Empty sets are skipped.
        Map<String, Set<String>> tipsMap = ShowConfigTipsUtils.getTipsByFormId("epa_perfworkflow");
        tipsMap.forEach((key, value) -> {
            if (0 == value.size()) {
                return;
            }
            Map<String, Object> textProps = new HashMap<>(16);
            Tips textTips = new Tips();
            textTips.setType("text");
            textTips.setContent(new LocaleString(value.toArray(new String[0])[0]));
            textProps.put("tips", textTips);
            this.getView().updateControlMetadata(key, textProps);
        });
    }

    /**
     * Refreshes toolbar and activity tabs; called after binding and after most successful
     * operations. History-version views hide enable and disable.
     */
    private void showTabButton() {

        String option = (String)this.getView().getFormShowParameter().getCustomParam("option");

        if (HRStringUtils.equals(option, "showhisversion")) {
            this.getView().setVisible(Boolean.FALSE, "bar_disable", "bar_enable");
        }

        this.showTabMenu();
        this.addViewShowSubmit();

        OperationStatus modifystatus = this.getAreaStatus();
        if (OperationStatus.EDIT == modifystatus) {
            this.getView().setVisible(Boolean.TRUE, "bar_save");
        }
    }

    /**
     * Submit and unsubmit are visible only when status is "A" or "B" and the form has audit
     * configured through HRBaseDataConfigUtil.getAudit.
     */
    private void addViewShowSubmit() {
        DynamicObject model = this.getModel().getDataEntity();
        String formId = this.getView().getFormShowParameter().getFormId();
        boolean isShow = (HRStringUtils.equals("A", model.getString("status"))
                || HRStringUtils.equals("B", model.getString("status")))
                && HRBaseDataConfigUtil.getAudit(formId);

        this.getView().setVisible(isShow, "bar_submit", "bar_unsubmit");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Save and submit are stopped here, before the operation starts, when the activity
        // selection is invalid or a checked activity uses an unpublished sub-workflow.
        String opKey = evt.getOperationKey();
        if (HRStringUtils.equals("save", opKey) || HRStringUtils.equals("submit", opKey)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // At least one activity card must be checked.
            boolean anyConfig = entryEntity.stream().anyMatch(p -> p.getBoolean("isshow"));
            if (!anyConfig) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择“绩效业务活动”。", "PerfWorkFlowEdit_0", "opmc-epa-formplugin"));
                evt.setCancel(true);
                return;
            }

            String epaworkflowtype = (String)this.getModel().getValue(EPA_WORKFLOWTYPE);
            // 流程类型为绩效约谈时不校验
            if (!epaworkflowtype.equals(EPA_INTERVIEWWORKFLOW)) {
                boolean mustConfig = entryEntity.stream().filter(p -> p.getBoolean("isshow"))
                        .anyMatch(p -> Arrays
                                .asList(NodeTabMapEnum.EVAL_PROCESS.getNodeId(), NodeTabMapEnum.PERF_SUM.getNodeId())
                                .contains(p.getLong("node_id")));
                if (!mustConfig) {
                    this.getView()
                            .showTipNotification(
                                ResManager.loadKDString("绩效流程中缺少关键活动：“绩效评估”、“结果汇总”，2个业务活动至少保留一个。",
                                    "PerfWorkFlowEdit_1", "opmc-epa-formplugin"));
                    evt.setCancel(true);
                    return;
                }
            }

            // checkFlowEntry returns true when it found unpublished flows and already showed the
            // error, so true cancels the click.
            boolean hasUnpublishedFlow = this.checkFlowEntry();

            if (hasUnpublishedFlow) {
                evt.setCancel(true);
            }
        }
    }

    /**
     * 流程判断
     *
     * @return 存在未发布的流程时返回true
     */
    private boolean checkFlowEntry() {
        // Returns true and shows an error when a sub-workflow linked to a checked activity is not
        // published ("20"); flows whose pass node belongs to an unchecked activity are not
        // checked. An empty "flowentry" returns false.
        DynamicObjectCollection flowEntry = getModel().getEntryEntity("flowentry");
        if (!CollectionUtils.isNotEmpty(flowEntry)) {
            return false;
        }
        DynamicObject[] workflows = this.getAllWorkFlows(flowEntry);
        // 勾选过的节点
        Set<Long> checkedNodeIds = this.getModel().getEntryEntity("entryentity").stream()
                .filter(p -> p.getBoolean("isshow")).map(p -> p.getLong("node.id")).collect(Collectors.toSet());
        // 需要校验的流程
        Set<Long> needCheckFlowIds = flowEntry.stream()
                .filter(p -> checkedNodeIds.contains(p.getLong("passnode")))
                .map(p -> p.getLong("flowid")).collect(Collectors.toSet());
        // 如果有未发布的流程则提示
        List<DynamicObject> notPublishWorkflows = Arrays.stream(workflows)
                .filter(p -> !"20".equals(p.getString("publishstatus")))
                .filter(p -> needCheckFlowIds.contains(p.getLong("id")))
                .collect(Collectors.toList());
        // Names are wrapped in localized quote marks and joined by a separator, then the trailing
        // separator is cut. Example: unpublished "A" and "B" give “A”、“B”.
        if (CollectionUtils.isNotEmpty(notPublishWorkflows)) {
            StringBuilder workflowNameStr = new StringBuilder();
            String left = ResManager.loadKDString("“", "PerfWorkFlowEdit_36", "opmc-epa-formplugin");
            String right = ResManager.loadKDString("”", "PerfWorkFlowEdit_37", "opmc-epa-formplugin");
            String slip = ResManager.loadKDString("、", "PerfWorkFlowEdit_38", "opmc-epa-formplugin");
            for (DynamicObject notPublishWorkflow : notPublishWorkflows) {
                workflowNameStr.append(left).append(notPublishWorkflow.getString("name"))
                        .append(right).append(slip);
            }
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("子流程{0}未发布，请先发布。", "PerfWorkFlowEdit_35", "opmc-epa-formplugin"
                            , workflowNameStr.substring(0, workflowNameStr.length() - 1)));
            return true;
        }
        return false;

    }

    /**
     * 属性值改变后触发
     *
     * @param propertyChangedArgs 属性变更事件类
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        // Only the first change in the change set is read. Card checkboxes are those currently in
        // "flexpanelap_config"; their node ids come from the page cache written by
        // updateCartConfig.
        super.propertyChanged(propertyChangedArgs);
        String fieldKey = propertyChangedArgs.getProperty().getName();
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        Set<String> checkBoxs = this.<Container>getControl("flexpanelap_config").getItems().stream().map(Control::getKey)
                .collect(Collectors.toSet());

        // 勾选配置卡片时同步明细的展示状态
        if (checkBoxs.contains(fieldKey)) {
            Set<String> tabIds = new HashSet<>(2);
            // The cache holds the node id as a string, so it is compared with
            // node.getString("id").
            String tabId = getPageCache().get(fieldKey);
            tabIds.add(tabId);
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
            for (DynamicObject entry : dynamicObjects) {
                DynamicObject node = entry.getDynamicObject("node");
                if (tabIds.contains(node.getString("id"))) {
                    // The entry row follows the card; checking also fills that tab's default
                    // header values from the node.
                    entry.set("isshow", changeData.getNewValue());
                    // The instanceof guard keeps a non-Boolean new value from being unboxed.
                    if (changeData.getNewValue() instanceof Boolean && (Boolean)changeData.getNewValue()) {
                        this.setTabDefaultValue(Long.valueOf(tabId));
                    }
                }
            }
            // Tab visibility, mandatory fields and the flow cards are rebuilt from the updated
            // rows, then the cards themselves are re-synced.
            this.showTabMenu();

            // 刷新卡片配置
            this.initCartConfig(dynamicObjects);

            // Unchecking the summary card while the perf-summary parameter is off also hides it,
            // as afterBindData does.
            if (HRStringUtils.equals("checkbox3", fieldKey) && !(Boolean)changeData.getNewValue()) {
                PerfParamConfigApplicationService perfParamConfigApplicationService =
                        new PerfParamConfigApplicationService();
                // 如果没有开启绩效总结，则取消勾选并隐藏绩效总结勾选字段
                if (!perfParamConfigApplicationService.isOpenPerfSum()) {
                    this.getModel().setValue("checkbox3", Boolean.FALSE);
                    this.getView().setVisible(false, "checkbox3");
                }
            }
        } else if (!"scoresystem".equals(fieldKey)) {
            // Score-system handling applies only when summary is checked and neither evaluation
            // nor target formulation is (checkOnlyAggregation with perfsumSelected). Either
            // exchange flag equal to "true" shows it as mandatory; String.valueOf turns an unset
            // value into "null", which counts as off.
            if ("ismpsopexchange".equals(fieldKey)) {
                if (checkOnlyAggregation() && perfsumSelected()) {
                    BasedataEdit scoreSystem = this.getControl("scoresystem");
                    if (HRStringUtils.equals("true", String.valueOf(this.getModel().getValue("ismpsopexchange")))
                            || HRStringUtils.equals("true", String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
                        this.getView().setVisible(Boolean.TRUE, "scoresystem");
                        scoreSystem.setMustInput(Boolean.TRUE);
                    } else {
                        this.getView().setVisible(Boolean.FALSE, "scoresystem");
                    }
                }
            } else if ("ismplevelexchange".equals(fieldKey)) {
                if (checkOnlyAggregation() && perfsumSelected()) {
                    BasedataEdit scoreSystem = this.getControl("scoresystem");
                    if (HRStringUtils.equals("true", String.valueOf(this.getModel().getValue("ismpsopexchange")))
                            || HRStringUtils.equals("true", String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
                        this.getView().setVisible(Boolean.TRUE, "scoresystem");
                        scoreSystem.setMustInput(Boolean.TRUE);
                    } else {
                        this.getView().setVisible(Boolean.FALSE, "scoresystem");
                    }
                    // 该场景需要设置默认值
                    if (HRStringUtils.equals("true",
                        String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
                        this.getModel().initValue("mplevelset",
                            GradeRuleSrcEnum.SETTINGSELF.getValue());
                        this.getView().updateView("mplevelset");
                    } else {
                        this.getModel().initValue("mplevelset", null);
                        this.getView().updateView("mplevelset");
                    }
                    if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(),
                        String.valueOf(this.getModel().getValue("mplevelset")))) {
                        this.getView().setVisible(Boolean.TRUE, "sumperflevel");
                        BasedataEdit sumperlevel = this.getControl("sumperflevel");
                        sumperlevel.setMustInput(Boolean.TRUE);
                    } else {
                        this.getView().setEnable(Boolean.TRUE, "sumperflevel");
                        this.getView().setVisible(Boolean.FALSE, "sumperflevel");
                    }

                } else {
                    if (HRStringUtils.equals("true",
                        String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
                        this.getView().setVisible(Boolean.TRUE, "mplevelset");
                        ComboEdit mplevelset = this.getControl("mplevelset");
                        mplevelset.setMustInput(true);
                        if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(),
                            String.valueOf(this.getModel().getValue("mplevelset")))) {
                            this.getView().setVisible(Boolean.TRUE, "sumperflevel");
                            this.getView().setEnable(Boolean.TRUE, "sumperflevel");
                            BasedataEdit sumperlevel = this.getControl("sumperflevel");
                            sumperlevel.setMustInput(Boolean.TRUE);
                        } else {
                            this.getView().setVisible(Boolean.FALSE, "sumperflevel");
                        }
                    } else {
                        this.getView().setVisible(Boolean.FALSE, "mplevelset");
                        ComboEdit mplevelset = this.getControl("mplevelset");
                        mplevelset.setMustInput(false);
                        this.getView().setVisible(Boolean.FALSE, "sumperflevel");
                        this.getView().setEnable(Boolean.FALSE, "sumperflevel");
                    }
                }
            } else if ("mplevelset".equals(fieldKey)) {
                // Outside the summary-only mode, SETTINGSELF shows, enables and requires the level
                // field, KEEPSAME hides it, and any other value, null included, only disables it
                // without changing visibility.
                if (!checkOnlyAggregation() || !perfsumSelected()) {
                    if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(),
                        String.valueOf(this.getModel().getValue("mplevelset")))) {
                        this.getView().setVisible(Boolean.TRUE, "sumperflevel");
                        this.getView().setEnable(Boolean.TRUE, "sumperflevel");
                        BasedataEdit sumperlevel = this.getControl("sumperflevel");
                        sumperlevel.setMustInput(Boolean.TRUE);
                    } else if (HRStringUtils.equals(GradeRuleSrcEnum.KEEPSAME.getValue(),
                        String.valueOf(this.getModel().getValue("mplevelset")))) {
                        // 不显示
                        this.getView().setVisible(Boolean.FALSE, "sumperflevel");
                    } else {
                        this.getView().setEnable(Boolean.FALSE, "sumperflevel");
                    }
                }
            }
        }

        // Runs after the field logic above; a flow type change rebuilds the activity rows and
        // cards.
        switch (fieldKey) {
            case EPA_WORKFLOWTYPE:
                dealSwitchEpaWorkflowType();
                break;
            default:
                break;
        }
    }

    /**
     * Handles a flow type change by discarding the current activity rows: the empty collection
     * makes initNewEntry recreate every row with the new type's defaults, losing earlier isshow,
     * mode and name values.
     */
    protected void dealSwitchEpaWorkflowType() {
        this.initNewEntry(new DynamicObjectCollection());
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        // 卡片配置
        this.initCartConfig(dynamicObjects);

        String epaworkflowtype = (String)this.getModel().getValue(EPA_WORKFLOWTYPE);

        // 常规流程显示绩效评估、目标制定、绩效校准、结果确认、绩效汇总页签
        boolean flowTabIsVisble = EPA_EVAWORKFLOW.equals(epaworkflowtype);
        if (EPA_EVAWORKFLOW.equals(epaworkflowtype)) {
            this.getView().setVisible(Boolean.FALSE, "perfinterview", "checkbox6");
            this.getView().setVisible(Boolean.TRUE, "flexpanelap1", "checkbox1", "checkbox2", "checkbox3", "checkbox4",
                    "checkbox5");
        } else if (EPA_INTERVIEWWORKFLOW.equals(epaworkflowtype)) {
            this.getView().setVisible(Boolean.TRUE, "perfinterview", "checkbox6");
            this.getView().setVisible(Boolean.FALSE, "flexpanelap1");
            this.setCusNameMust("interviewcustomname", Boolean.TRUE);
            this.setCusNameMust("interviewsetmode", Boolean.TRUE);
        }
        // 根据流程类型控制页签显示
        this.getView().setVisible(flowTabIsVisble, "targetformulate", "evalprocess", "perfsum", "perfcalibration",
                "resultconfirm");

    }

    /**
     * 获取正在编辑的子流程名称
     *
     * @return 返回
     */
    protected List<String> isWorkFlowEntriesEdit() {
        // Returns the "name" of every sub-workflow tab still open in EDIT or ADDNEW state, found
        // through page ids cached under keys starting "workFlowPageId" by showFlowItem. Callers
        // block operations and closing while a flow of that name is being edited.
        List<Map.Entry<String, String>> existPage = this.getPageCache().getAll().entrySet().stream()
                .filter(e -> e.getKey().startsWith("workFlowPageId")).collect(Collectors.toList());

        List<String> workFlowNames = new ArrayList<>(existPage.size());
        for (Map.Entry<String, String> aPage : existPage) {
            // Tabs already closed resolve to null and are skipped. Pages opened by copyFlow are
            // cached under "flowcopyworkFlowPageId" and so are not found by this prefix.
            IFormView view = this.getView().getView(aPage.getValue());
            if (null == view) {
                continue;
            }
            BaseShowParameter formShow = (BaseShowParameter)view.getFormShowParameter();
            if (OperationStatus.EDIT.equals(formShow.getStatus())
                    || OperationStatus.ADDNEW.equals(formShow.getStatus())) {
                String value = view.getModel().getValue("name").toString();
                workFlowNames.add(null == value ? " " : value);
            }

        }
        return workFlowNames;
    }

    /**
     * 流程页签跳转
     *
     * @param tabSelectEvent 事件
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Flow tabs show the flow panel and rebuild the cards for the selected tab's type; the tab
        // key is passed on so getWorkflowType uses it instead of reading the current tab. The
        // result-confirm tab rebuilds its process rows instead.
        String tabName = tabSelectEvent.getTabKey();
        //判断是否是流程页签切换
        if (HRStringUtils.equals(NodeTabMapEnum.EVAL_PROCESS.getTabName(), tabName)
                || HRStringUtils.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName(), tabName)
                || HRStringUtils.equals(NodeTabMapEnum.PERF_INTERVIEW.getTabName(), tabName)) {
            this.getView().setVisible(Boolean.TRUE, "flexpanelap7");
            this.buildEvalEntryEntity(this.getWorkflowType(tabName));
        } else if (HRStringUtils.equals(NodeTabMapEnum.RESULT_CONFIRM.getTabName(), tabName)) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap7");
            this.buildResultConfirmEntity();
        } else {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap7");
        }

    }

    /**
     * VIEW when the show parameter is VIEW or page cache "pageStatus" equals "view" ignoring case;
     * every other case is EDIT.
     */
    private OperationStatus getAreaStatus() {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        String pageStatus = this.getView().getPageCache().get("pageStatus");
        if (OperationStatus.VIEW == operationStatus || OperationStatus.VIEW.toString().equalsIgnoreCase(pageStatus)) {
            return OperationStatus.VIEW;
        }
        return OperationStatus.EDIT;
    }

    /**
     * Rebuilds "entryentity" with one row per activity node from getPassessNodes, in that order.
     * Rows of nodes not returned there are dropped, and the model writes sit between beginInit and
     * endInit before the cache and view are refreshed.
     */
    private void initNewEntry(DynamicObjectCollection dynamicObjectCollection) {

        List<DynamicObject> dynamicObjects = this.getPassessNodes();

        IFormView view = this.getView();
        AbstractFormDataModel model = (AbstractFormDataModel)this.getView().getModel();
        model.beginInit();
        DynamicObjectType dynamicObjectType =
                view.getModel().getEntryEntity("entryentity").getDynamicObjectType();

        DynamicObjectCollection entryColl = view.getModel().getEntryEntity("entryentity");
        String epaworkflowtype = (String)this.getModel().getValue(EPA_WORKFLOWTYPE);
        // Null or empty input rebuilds all rows with defaults: interview type shows only the
        // interview node, with setting mode "10"; other types show every node except the interview
        // node, and evaluation and target formulation get setting mode "10".
        if (HRObjectUtils.isEmpty(dynamicObjectCollection) || dynamicObjectCollection.size() == 0) {
            view.getModel().deleteEntryData("entryentity");

            for (DynamicObject entry : dynamicObjects) {
                DynamicObject entryBbj = new DynamicObject(dynamicObjectType);
                entryBbj.set("node", entry);
                // 根据选择的流程类型配置对应勾选节点
                if (EPA_INTERVIEWWORKFLOW.equals(epaworkflowtype)) {
                    if (PassNodeConstants.INTERVIEW_PERFORMANCE.equals(entry.getLong("id"))) {
                        entryBbj.set("isshow", Boolean.TRUE);
                        entryBbj.set("settingmode", "10");
                    } else {
                        entryBbj.set("isshow", Boolean.FALSE);
                    }
                } else {
                    entryBbj.set("isshow", Boolean.TRUE);
                    if (NodeTabMapEnum.EVAL_PROCESS.getNodeNumber().equals(entry.getString("number"))
                            || NodeTabMapEnum.TARGET_FORMU_LATE.getNodeNumber().equals(entry.getString("number"))) {
                        entryBbj.set("settingmode", "10");
                    }
                    if (PassNodeConstants.INTERVIEW_PERFORMANCE.equals(entry.getLong("id"))) {
                        entryBbj.set("isshow", Boolean.FALSE);
                    }
                }
                entryColl.add(entryBbj);
            }

        } else {
            // 修改原有，判断是否已存在
            Map<String, DynamicObject> nodeMap = dynamicObjectCollection.stream()
                    .filter(entry -> !HRObjectUtils.isEmpty(entry.getDynamicObject("node")))
                    .collect(Collectors.toMap(
                            entry -> entry.getDynamicObject("node").getString("number"),
                            node -> node, (oldVal, newVal) -> newVal, () -> new HashMap<String, DynamicObject>()));
            view.getModel().deleteEntryData("entryentity");
            for (DynamicObject newEntry : dynamicObjects) {
                DynamicObject entryBbj = new DynamicObject(dynamicObjectType);
                if (nodeMap.containsKey(newEntry.getString("number"))) {
                    DynamicObject entry = nodeMap.get(newEntry.getString("number"));
                    entryColl.add(entry);
                } else {
                    entryBbj.set("node", newEntry);
                    // 根据选择的流程类型配置对应勾选节点
                    if (EPA_INTERVIEWWORKFLOW.equals(epaworkflowtype)) {
                        if (PassNodeConstants.INTERVIEW_PERFORMANCE.equals(newEntry.getLong("id"))) {
                            entryBbj.set("isshow", Boolean.TRUE);
                            entryBbj.set("settingmode", "10");
                        } else {
                            entryBbj.set("isshow", Boolean.FALSE);
                        }
                    } else {
                        entryBbj.set("isshow", Boolean.TRUE);
                        if (NodeTabMapEnum.EVAL_PROCESS.getNodeNumber().equals(newEntry.getString("number"))
                                || NodeTabMapEnum.TARGET_FORMU_LATE.getNodeNumber()
                                        .equals(newEntry.getString("number"))) {
                            entryBbj.set("settingmode", "10");
                        }
                        if (PassNodeConstants.INTERVIEW_PERFORMANCE.equals(newEntry.getLong("id"))) {
                            entryBbj.set("isshow", Boolean.FALSE);
                        }
                    }
                    entryColl.add(entryBbj);
                }
            }
        }

        // The model collection was filled directly, so the entry cache and the view are pushed
        // explicitly after init ends.
        view.getModel().updateEntryCache(entryColl);
        model.endInit();
        view.updateView("entryentity");

    }

    /**
     * 单击按钮类控件标识触发
     *
     * @param evt 事件类
     */
    @Override
    public void click(EventObject evt) {
        // "cardIndex" is the last clicked flow card row, stored by clickEvalEntryEntity; while it
        // is empty, the flow buttons do nothing.
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        String cardIndex = this.getView().getPageCache().get("cardIndex");

        switch (key) {
            case "vecsetting":
                String pageStatus = this.getView().getPageCache().get("pageStatus");
                FormShowParameter formShowParameter = new FormShowParameter();
                // The activity setup dialog opens modal in ADDNEW or EDIT per "pageStatus"; its
                // close callback re-syncs cards and tabs.
                formShowParameter.setFormId("epa_assessprocess");
                if (HRStringUtils.equalsIgnoreCase(OperationStatus.ADDNEW.toString(), pageStatus)) {
                    formShowParameter.setStatus(OperationStatus.ADDNEW);
                } else {
                    formShowParameter.setStatus(OperationStatus.EDIT);
                }
                // 模态
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessprocess"));
                this.getView().showForm(formShowParameter);
                break;
            case "flowedit":
                // Editing a sub-workflow needs the workflow permission for the current bill
                // status; viewing below has no such check.
                if (!CheckWorkFlowPermissionUtils.checkPermission(getView(), getPermOpStatus())) {
                    return;
                }
                if (HRStringUtils.isNotEmpty(cardIndex)) {
                    DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
                    // The card row's "id" holds the workflow id, written by buildEvalEntryEntity.
                    long flowId = evalEntityList.get(Integer.parseInt(cardIndex)).getLong("id");
                    this.showFlowItem(flowId, OperationStatus.EDIT);

                }
                break;
            case "flowview":
                if (HRStringUtils.isNotEmpty(cardIndex)) {
                    DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
                    long flowId = evalEntityList.get(Integer.parseInt(cardIndex)).getLong("id");
                    this.showFlowItem(flowId, OperationStatus.VIEW);

                }
                break;

            case "flowcopy":
                if (HRStringUtils.isNotEmpty(cardIndex)) {
                    DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
                    DynamicObject workflow = evalEntityList.get(Integer.parseInt(cardIndex));
                    this.copyFlow(workflow);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取权限状态
     *
     * @return 返回
     */
    protected OperationStatus getPermOpStatus() {
        // EDIT when the bill is audited (status "C") or already has a non-zero id, ADDNEW
        // otherwise. Example: a new bill with id 0 and status "A" gives ADDNEW.
        boolean isaudit = this.isAudit();
        boolean isStash = 0L != (Long)this.getModel().getValue("id");
        return (isaudit || isStash) ? OperationStatus.EDIT : OperationStatus.ADDNEW;
    }

    /**
     * Opens a sub-workflow in a new main tab, linked back to this scheme by "assessruleid";
     * closing it calls closedCallBack with "epa_assessworkflow", which has no branch of its own.
     */
    private void showFlowItem(long flowId, OperationStatus status) {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId("epa_assessworkflow");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setStatus(status);
        formShowParameter.setCustomParam("assessruleid", this.getModel().getDataEntity().getPkValue());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessworkflow"));
        // 保存流程分页id
        if (HRStringUtils.isEmpty(this.getView().getPageCache().get("workFlowPageId" + flowId))) {
            String keyName = "workFlowPageId" + flowId;
            // A new flow has id 0, so the current milliseconds are inserted into the key and every
            // new-flow tab gets its own entry, such as "workFlowPageId" + millis + "0".
            if (0 == flowId) {
                keyName = "workFlowPageId" + System.currentTimeMillis() + flowId;
            }
            this.getView().getPageCache().put(keyName, formShowParameter.getPageId());
        }
        // Existing flows open by pk on the cached page id; ADDNEW keeps the parameter's fresh page
        // id and no pk.
        if (OperationStatus.ADDNEW != status) {
            formShowParameter.setPkId(flowId);
            formShowParameter.setPageId(this.getView().getPageCache().get("workFlowPageId" + flowId));
        }
        // 根据新建、修改等显示按钮
        boolean ref = this.isAudit();
        formShowParameter.setCustomParam("tipRef", ref);

        String workflowType = this.getWorkflowType("");
        formShowParameter.setCustomParam("flowType", workflowType);

        boolean isDefault = false;
        formShowParameter.setCustomParam("isdefault", isDefault);
        this.getView().showForm(formShowParameter);

    }

    /**
     * Returns true when no "flowentry" row of the pass node for the given flow type is marked
     * default, meaning a default is still missing. Example: type "2" maps to EVALUATE_PERF; with
     * no default row for it the result is true.
     */
    private boolean checkDefaultFlow(String workflowType) {
        long passnode = this.changeTypeToPassnode(workflowType);
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("flowentry");
        List<DynamicObject> defaultFlow = dynamicObjects.stream()
                .filter(dy -> dy.getLong("passnode") == passnode)
                .filter(dy -> dy.getBoolean("isdefaultflow")).collect(Collectors.toList());
        return defaultFlow.isEmpty();
    }

    /**
     * Maps getWorkflowType's values "1", "2", "3" to target, evaluation and interview pass nodes;
     * any other value gives 0.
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
     * Opens the change-style dialog for a workflow; its answer comes back in closedCallBack under
     * "epa_hischangestyle", which opens the returned version for editing.
     */
    private void showHisFlowItem(long flowId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_hischangestyle");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCustomParam("entityId", "pbs_workflow");
        formShowParameter.setCustomParam("flowid", flowId);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_hischangestyle"));
        formShowParameter.setCustomParam("flowType", this.getWorkflowType(""));
        formShowParameter.setCustomParam("assessruleid", this.getModel().getDataEntity().getPkValue());
        formShowParameter.setHasRight(true);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 弹出框关闭后触发
     *
     * @param closedCallBackEvent 事件类
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Dispatches on the action id set when each dialog or tab was opened.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        HashMap returnData = (HashMap)closedCallBackEvent.getReturnData();
        switch (actionId) {
            case "epa_assessprocess":
                // The activity setup dialog may have changed node settings, so cards and tabs are
                // re-synced whatever it returned.
                initCartConfig(this.getModel().getEntryEntity("entryentity"));
                showTabMenu();
                break;
            case "epa_publishconfirm":
                // Publishing proceeds only when the confirm dialog returned data.
                if (!HRObjectUtils.isEmpty(returnData)) {
                    this.flowPublish(returnData);
                }
                break;
            case "epa_hischangestyle":
                if (null != returnData) {
                    Long flowBoId = (Long)returnData.get("flowid");
                    Long flowId = (Long)returnData.get("tempVersionId");
                    String changeStyle = (String)returnData.get("radiogroupfield");
                    // 变更方式为1时记入缓存，否则清除
                    if (HRStringUtils.equals("1", changeStyle)) {
                        this.getView().getPageCache().put("radiogroupfield" + flowBoId, "1");
                    } else {
                        this.getView().getPageCache().remove("radiogroupfield" + flowBoId);
                    }
                    this.showFlowItem(flowId, OperationStatus.EDIT);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Persists a publish confirmed in the dialog: the latest version of the returned flow gets
     * publishstatus "20", status "C" and a new modify time. The save comes first because
     * saveFlowEntry reloads the workflow and auto-defaults it only when stored as published.
     */
    private void flowPublish(HashMap hashMap) {

        long flowId = Long.parseLong(String.valueOf(hashMap.get("flowid")));
        WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
        DynamicObject workflow = workFlowApplicationService.getLastWorkflow(flowId);
        workflow.set("modifytime", new Date());
        workflow.set("publishstatus", "20");
        workflow.set("status", "C");
        workFlowApplicationService.save(workflow);

        // With isDefault null, the flow becomes the default when no default exists yet for the
        // current tab's pass node; enable is left unchanged.
        this.saveFlowEntry(flowId, null, null);

        // 刷新列表
        this.buildEvalEntryEntity(workflow.getString("workflowtype"));
        // 提示操作成功
        String msg = ResManager.loadKDString("发布成功。", "PerfWorkFlowEdit_4", "opmc-epa-formplugin");
        this.getView().showSuccessNotification(msg);
    }

    /**
     * 拷贝流程
     *
     * @param currentTempWorkflow 当前流程
     */
    private void copyTemp(DynamicObject currentTempWorkflow) {
        // Saves a backup copy of the current temporary workflow at most once per flow per page,
        // guarded by "copyTempFlowId"+flowId in the page cache. An existing copy returned by
        // getCopyTempWorkflow is reused as the target, otherwise an empty object is filled.
        long flowId = currentTempWorkflow.getLong("id");
        String backupFlag = this.getView().getPageCache().get("copyTempFlowId" + flowId);
        if (HRStringUtils.isEmpty(backupFlag)) {
            List<Long> flowIds = new ArrayList<>();
            flowIds.add(flowId);
            WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
            DynamicObject copyTempWorkflow = workFlowApplicationService.generateEmptyDynamicObject();
            DynamicObject[] copyTempflows = workFlowApplicationService.getCopyTempWorkflow(flowIds);
            if (copyTempflows.length > 0) {
                copyTempWorkflow = copyTempflows[0];
            }
            HRDynamicObjectUtils.copy(currentTempWorkflow, copyTempWorkflow, true);
            long[] workflowIds = DBServiceHelper.genLongIds("t_pbs_workflow", 1);
            long[] flowEntryIds = DBServiceHelper.genLongIds("t_pbs_workflowentry", 1);
            copyTempWorkflow.set("id", workflowIds[0]);

            for (DynamicObject aFlowEntry : copyTempWorkflow
                    .getDynamicObjectCollection("entryentity")) {
                aFlowEntry.set("id", flowEntryIds[0]);
                aFlowEntry.set("flowdefproc",
                    aFlowEntry.getLong("flowdefproc"));
            }
            workFlowApplicationService.save(copyTempWorkflow);
            long copyFlowId = copyTempWorkflow.getLong("id");
            // isCopyFlow reads this key, so getChangeMap reports the flow as changed;
            // deleteBackupFlows removes it.
            this.getView().getPageCache().put("copyTempFlowId" + flowId, String.valueOf(copyFlowId));
        }
    }

    /**
     * 显示业务活动
     */
    private void showTabMenu() {

        // Refreshes activity tabs and the flow panel from the rows; with no rows nothing changes.
        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
        if (HRObjectUtils.isEmpty(dynamicObjectCollection) || dynamicObjectCollection.size() <= 0) {
            return;
        }

        // 初始化节点页签
        this.initCartEntry(dynamicObjectCollection);

        // 配置卡片
        List<Control> checkBoxs = this.<Container>getControl("flexpanelap_config").getItems();
        // Every item of "flexpanelap_config" is read as a Boolean field. With no card checked,
        // both the flow panel and the tab container are hidden and the rest is skipped.
        long count = checkBoxs.stream().filter(p -> ((Boolean)this.getModel().getValue(p.getKey()))).count();
        if (count == 0) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap7");
            this.getView().setVisible(Boolean.FALSE, "activitycontenttabap");
            return;
        } else {
            this.getView().setVisible(Boolean.TRUE, "activitycontenttabap");
        }

        Tab tab = (Tab)this.getControl("activitycontenttabap");
        // 激活当前页签
        String tabName = tab.getCurrentTab();
        // The current tab is activated again so its content is shown after tab visibility changed
        // above.
        tab.activeTab(tabName);

        // 绩效评估和目标制定需要显示流程
        this.buildEvalEntryEntity(this.getWorkflowType(tabName));
        // 仅两个活动且位于流程页签时显示流程面板
        if (2 == count && (HRStringUtils.equals(NodeTabMapEnum.EVAL_PROCESS.getTabName(), tabName)
                || HRStringUtils.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName(), tabName))) {
            this.getView().setVisible(Boolean.TRUE, "flexpanelap7");
        }
        // Summary-related fields are re-evaluated last, after the checked cards are known.
        this.fieldLinkage();
    }

    /**
     * Each row's isshow drives its tab's visibility and the mandatory flag of that tab's header
     * fields; rows without a node are skipped.
     */
    private void initCartEntry(DynamicObjectCollection dynamicObjectCollection) {
        for (DynamicObject entry : dynamicObjectCollection) {
            DynamicObject node = entry.getDynamicObject("node");
            if (HRObjectUtils.isEmpty(node)) {
                continue;
            }
            Long tabId = node.getLong("id");
            this.setTabCusNameMust(tabId, entry.getBoolean("isshow"));

        }
    }

    /**
     * 初始化卡片配置
     *
     * @param entryentity 方案节点数据
     */
    protected void initCartConfig(DynamicObjectCollection entryentity) {
        // Builds fresh two-way maps between node ids and checkbox keys on every call and delegates
        // to updateCartConfig.
        Map<Long, String> checkboxNodeMap = new HashMap<>(16);
        Map<String, Long> nodeCheckboxMap = new HashMap<>(16);
        NodeCheckBoxMapUtils.initMap(checkboxNodeMap, nodeCheckboxMap);

        this.updateCartConfig(entryentity, checkboxNodeMap, nodeCheckboxMap);

    }

    /**
     * 更新卡片配置
     *
     * @param entryentity 方案节点数据
     * @param checkboxNodeMap 节点id与卡片标识的对应
     * @param nodeCheckboxMap 卡片标识与节点id的对应
     */
    protected void updateCartConfig(DynamicObjectCollection entryentity, Map<Long, String> checkboxNodeMap,
            Map<String, Long> nodeCheckboxMap) {

        // Sets each card's caption, value and visibility from the activity rows and records
        // checkbox key to node id in the page cache, which propertyChanged, checkOnlyAggregation
        // and perfsumSelected read. Cards with no matching row are treated after the branches.
        String epaworkflowtype = (String)this.getModel().getValue(EPA_WORKFLOWTYPE);

        List<Control> checkBoxs = this.<Container>getControl("flexpanelap_config").getItems();
        List<Control> checkBoxsTmp = new ArrayList<>(10);

        checkBoxsTmp.addAll(checkBoxs);

        // 流程类型为绩效约谈
        if (EPA_INTERVIEWWORKFLOW.equals(epaworkflowtype)) {
            this.getModel().setValue("checkbox6", Boolean.TRUE);
            this.getView().setVisible(Boolean.FALSE, "checkbox6");
            for (DynamicObject entry : entryentity) {
                DynamicObject node = entry.getDynamicObject("node");
                if (checkboxNodeMap.containsKey(node.getLong("id"))) {
                    FieldEdit checkbox = this.getView().getControl(checkboxNodeMap.get(node.getLong("id")));
                    if (null == checkbox) {
                        continue;
                    }
                    // 将明细信息，与页面配置信息对应。
                    this.getPageCache().put(checkbox.getKey(), node.getString("id"));
                    // 卡片标题取节点名称
                    String actName = node.getString("name");
                    checkbox.setCaption(new LocaleString(actName));
                    if (PassNodeConstants.INTERVIEW_PERFORMANCE.equals(node.getLong("id"))) {
                        this.getModel().setValue(checkbox.getKey(), Boolean.TRUE);
                        this.getView().setVisible(Boolean.TRUE, checkbox.getKey());
                    } else {
                        this.getModel().setValue(checkbox.getKey(), Boolean.FALSE);
                        this.getView().setVisible(Boolean.FALSE, checkbox.getKey());
                    }
                    checkBoxsTmp.remove(checkbox);
                }
            }
        } else {
            for (DynamicObject entry : entryentity) {
                DynamicObject node = entry.getDynamicObject("node");
                if (HRObjectUtils.isEmpty(node)) {
                    continue;
                }
                Long nodeId = entry.getDynamicObject("node").getLong("id");
                if (checkboxNodeMap.containsKey(nodeId)) {
                    FieldEdit checkbox = this.getView().getControl(checkboxNodeMap.get(nodeId));
                    if (null == checkbox) {
                        continue;
                    }

                    checkBoxsTmp.remove(checkbox);

                    // 将明细信息，与页面配置信息对应。
                    this.getPageCache().put(checkbox.getKey(), node.getString("id"));
                    // 卡片标题取节点名称
                    String actName = node.getString("name");
                    checkbox.setCaption(new LocaleString(actName));
                    // Regular type: checkbox6 is forced unchecked and hidden, and every other card
                    // takes the row's isshow.
                    if ("checkbox6".equals(checkbox.getKey())) {
                        this.getModel().setValue(checkbox.getKey(), Boolean.FALSE);
                        this.getView().setVisible(Boolean.FALSE, checkbox.getKey());
                    } else {
                        this.getModel().setValue(checkbox.getKey(), entry.getBoolean("isshow"));
                    }
                }
            }
        }

        // Cards without a matching row are unchecked but left visible, and their cached node id
        // comes from nodeCheckboxMap; a key absent there is cached as the string "null".
        for (Control checkbox : checkBoxsTmp) {
            this.getModel().setValue(checkbox.getKey(), Boolean.FALSE);
            this.getView().setVisible(Boolean.TRUE, checkbox.getKey());
            this.getPageCache().put(checkbox.getKey(), String.valueOf(nodeCheckboxMap.get(checkbox.getKey())));
        }
        this.getView().updateView("flexpanelap_config");

    }

    /**
     * 获取方案节点
     *
     * @return 方案节点
     */
    protected List<DynamicObject> getPassessNodes() {
        // Returns the activity nodes from queryActivityNode that have a checkbox mapping, in
        // service order; this list defines which rows initNewEntry keeps and their order.
        AssessNodeApplicationService assessNodeApplicationService = new AssessNodeApplicationService();
        DynamicObject[] nodes = assessNodeApplicationService.queryActivityNode();
        Map<Long, String> checkboxNodeMap = new HashMap<>(16);
        Map<String, Long> nodeCheckboxMap = new HashMap<>(16);
        NodeCheckBoxMapUtils.initMap(checkboxNodeMap, nodeCheckboxMap);
        return Arrays.stream(nodes).filter(node -> checkboxNodeMap.containsKey(node.getLong("id")))
                .collect(Collectors.toList());
    }

    /**
     * Called when a card is checked; fills that activity tab's header fields from its node. Other
     * ids do nothing.
     */
    private void setTabDefaultValue(Long tabId) {
        if (tabId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {
            this.setTargetFormulateDefault();
        } else if (tabId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())) {
            this.setPerfCalibrationDefault();
        } else if (tabId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
            this.setResultConfirmDefault();
        } else if (tabId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
            this.setEvalProcessDefault();
        } else if (tabId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
            this.setPerfSumDefault();
        } else if (tabId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
            this.setPerfInterviewDefault();
        }
    }

    /**
     * Fills the interview tab's custom name from the node name and its setting mode from the row.
     */
    private void setPerfInterviewDefault() {
        IDataModel iDataModel = this.getView().getModel();
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        dynamicObjectCollection.stream()
                .filter(dyc -> HRObjectUtils.equals(
                    dyc.getDynamicObject("node").getLong("id"),
                    NodeTabMapEnum.PERF_INTERVIEW.getNodeId()))
                .findFirst().ifPresent(dynamicObject -> {
                    iDataModel.setValue("interviewcustomname",
                        dynamicObject.getDynamicObject("node").get("name"));
                    iDataModel.setValue("interviewsetmode",
                        dynamicObject.get("settingmode"));
                });
        this.getView().updateView(NodeTabMapEnum.PERF_INTERVIEW.getTabName());
    }

    /**
     * Sets the mandatory flag of the tab's custom name field (and setting mode where it has one)
     * and the tab's visibility to flag; unmapped ids do nothing.
     */
    private void setTabCusNameMust(final Long tabId, final Boolean flag) {
        if (tabId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {
            this.setCusNameMust("targetcustomname", flag);
            this.setCusNameMust("targetsetmode", flag);
            this.getView().setVisible(flag, NodeTabMapEnum.TARGET_FORMU_LATE.getTabName());
        } else if (tabId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())) {
            this.setCusNameMust("perfcustomname", flag);
            this.getView().setVisible(flag, NodeTabMapEnum.PERF_CALIBRATION.getTabName());
        } else if (tabId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
            this.setCusNameMust("resultcustomname", flag);
            this.getView().setVisible(flag, NodeTabMapEnum.RESULT_CONFIRM.getTabName());
        } else if (tabId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
            this.setCusNameMust("evalcustomname", flag);
            this.setCusNameMust("evalsetmode", flag);
            this.getView().setVisible(flag, NodeTabMapEnum.EVAL_PROCESS.getTabName());
        } else if (tabId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
            this.setCusNameMust("sumcustomname", flag);
            this.getView().setVisible(flag, NodeTabMapEnum.PERF_SUM.getTabName());
        } else if (tabId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
            this.setCusNameMust("interviewcustomname", flag);
            this.setCusNameMust("interviewsetmode", flag);
            this.getView().setVisible(flag, NodeTabMapEnum.PERF_INTERVIEW.getTabName());
        }
    }

    private void setCusNameMust(final String key, final Boolean flag) {

        // Also refreshes the control so the new mandatory flag is drawn.
        FieldEdit cusName = this.getControl(key);
        cusName.setMustInput(flag);
        this.getView().updateView(key);
    }

    /**
     * 卡片分录行点击
     *
     * @param evt 事件类
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Remembers which card row was clicked, per card entry: "cardIndex" feeds flow edit, view,
        // copy and publish, "cardprocindex" feeds the flow chart operation.
        CardEntry entry = (CardEntry)evt.getSource();
        switch (entry.getEntryKey()) {
            case "evalentryentity":
                this.clickEvalEntryEntity(evt);
                break;
            case "resultconfirmentry":
                this.clickResultConfirmEntity(evt);
                break;
            default:
                break;
        }

    }

    /**
     * 结果确认流程行点击
     *
     * @param evt 事件
     */
    private void clickResultConfirmEntity(RowClickEvent evt) {
        int row = evt.getRow();
        this.getView().getPageCache().remove("cardprocindex");
        this.getView().getPageCache().put("cardprocindex", String.valueOf(row));
    }

    /**
     * 流程
     *
     * @param evt 事件
     */
    private void clickEvalEntryEntity(RowClickEvent evt) {
        int row = evt.getRow();
        this.getView().getPageCache().remove("cardIndex");
        this.getView().getPageCache().put("cardIndex", String.valueOf(row));
    }

    /**
     * 构建结果确认节点数据
     */
    private void buildResultConfirmEntity() {
        // Rebuilds "resultconfirmentry" with one row per enabled process definition bound to
        // "epa_actevalobj_confirm": model id, localized name, node chain text and node count.
        List<Map<String, Object>> epaPerfProcDefResult = getEnabledProcDefByEntityNumber();
        List<Map<String, Object>> perfResultWf = new LinkedList<>();
        for (Map<String, Object> proc : epaPerfProcDefResult) {
            String number = (String)proc.get("key");
            Long modelId = (Long)proc.get("modelid");
            JSONObject nameObj = (JSONObject)proc.get("name");
            // The name is a JSON object keyed by language code; the current language's key is
            // read, giving null when that language has no entry.
            String procName = nameObj.getString(Lang.get().toString());

            Map<String, Object> procInfo = new HashMap<>();
            perfResultWf.add(procInfo);
            procInfo.put("entryboidmodelid", modelId);
            procInfo.put("rcflowname", procName);

            getProcessElements(procInfo, number);
        }

        // Old rows are always deleted, so with no enabled definition the entry is left empty.
        getModel().deleteEntryData("resultconfirmentry");

        if (!perfResultWf.isEmpty()) {
            // Set to "1" once at least one process exists; nothing here resets it.
            this.getView().getPageCache().put("existResultConfirmFlow", "1");
            getModel().batchCreateNewEntryRow("resultconfirmentry", perfResultWf.size());

            for (int i = 0; i < perfResultWf.size(); i++) {
                Map<String, Object> procInfo = perfResultWf.get(i);
                getModel().setValue("entryboidmodelid", procInfo.get("entryboidmodelid"), i);
                getModel().setValue("rcflowname", procInfo.get("rcflowname"), i);
                getModel().setValue("rcprocessinfo", procInfo.get("rcprocessinfo"), i);
                getModel().setValue("rcnodes", procInfo.get("rcnodes"), i);
            }
        }
    }

    /**
     * 获取流程
     *
     * @return 返回
     */
    private List<Map<String, Object>> getEnabledProcDefByEntityNumber() {
        return WorkflowServiceHelper.getEnabledProcDefByEntityNumber("epa_actevalobj_confirm");
    }

    /**
     * 获取流程节点信息
     *
     * @param procInfo 流程信息
     * @param number 流程编号
     */
    private void getProcessElements(Map<String, Object> procInfo, String number) {

        // Finds the first StartSignalEvent node and walks forward from it, building text like
        // "A→B/C→D" and counting node names. Example: start→A→B→end gives "A→B" and 2; without a
        // start node the text is empty and the count 0.
        List<WFFlowElement> elements = WorkflowServiceHelper.getProcessElements(number, null);
        List<String> nodes = new LinkedList<>();

        StringBuilder buffer = new StringBuilder();
        for (WFFlowElement wfFlowElement : elements) {
            if (!(wfFlowElement instanceof WFFlowNode)) {
                continue;
            }
            WFFlowNode wfFlowNode = (WFFlowNode)wfFlowElement;
            String nodeType = wfFlowNode.getType();
            // 从开始节点开始
            if (HRStringUtils.equals("StartSignalEvent", nodeType)) {
                List<WFFlowNode> nextNodes = wfFlowNode.getNextNodes();
                deepGetNodes(nodes, buffer, nextNodes);
                break;
            }
        }
        String nodeLinkStr = buffer.toString();
        // Every step appends "→" before a name, so the first arrow is removed to start the text
        // with the first node.
        nodeLinkStr = nodeLinkStr.replaceFirst("→", "");

        procInfo.put("rcprocessinfo", nodeLinkStr);
        procInfo.put("rcnodes", nodes.size());
    }

    /**
     * @param nodes 节点
     * @param buffer 节点间连线
     * @param nextNodes 后续节点
     */
    @SuppressWarnings("unchecked")
    private void deepGetNodes(List<String> nodes, StringBuilder buffer, List<WFFlowNode> nextNodes) {
        // Appends node names along the graph from nextNodes. One successor is appended and
        // followed unless it is the end event. A split appends its branch heads, the first after
        // "→" and the others after "/", walks each branch up to the join node, then continues from
        // the join. Example: A splits to B and C that join at D, then end: "→A→B/C→D", nodes A, B,
        // C, D.
        int size = nextNodes.size();
        if (size == 1) {
            WFFlowNode node = nextNodes.get(0);
            String nodeType = node.getType();
            if (HRStringUtils.equals("EndNoneEvent", nodeType)) {
                return;
            }
            String nextNodeName = node.getName().getLocaleValue();
            nodes.add(nextNodeName);
            buffer.append("→").append(nextNodeName);
            deepGetNodes(nodes, buffer, node.getNextNodes());
        } else if (size > 1) {
            // 分岔，判断共用节点
            WFFlowNode commonNode = checkCommonNode(nextNodes);
            // Without a join node each branch is walked until it ends, and the walk stops after
            // the branches.
            String commonNodeNumber = null != commonNode ? commonNode.getNumber() : "";
            // 构建并行分支流程信息
            for (int i = 0; i < nextNodes.size(); i++) {
                WFFlowNode node = nextNodes.get(i);
                String nextNodeName = node.getName().getLocaleValue();
                nodes.add(nextNodeName);
                if (i == 0) {
                    buffer.append("→");
                } else {
                    buffer.append("/");
                }
                buffer.append(nextNodeName);
                deepLinkNodes(nodes, buffer, node.getNextNodes(), commonNodeNumber);
            }
            // 剩余流程构建
            if (null != commonNode) {
                if (HRStringUtils.equals("EndNoneEvent", commonNode.getType())) {
                    return;
                }
                String nodeName = commonNode.getName().getLocaleValue();
                nodes.add(nodeName);
                buffer.append("→").append(nodeName);
                deepGetNodes(nodes, buffer, commonNode.getNextNodes());
            }
        }

    }

    /**
     * 查找共用节点
     *
     * @param nodes 节点
     * @return 返回
     */
    @SuppressWarnings("unchecked")
    private WFFlowNode checkCommonNode(List<WFFlowNode> nodes) {
        // Finds where parallel branches join by following only the first branch: the first node
        // whose incoming-flow count equals the number of branches. Returns null for null or empty
        // input.
        if (nodes == null || nodes.isEmpty()) {
            return null;
        }
        WFFlowNode commonNode = null;
        int inComings = nodes.size();
        WFFlowNode node = nodes.get(0);
        Map<String, WFSequenceFlow> incomingsMap = node.getIncomings();
        if (incomingsMap.size() == inComings) {
            commonNode = node;
        } else {
            commonNode = deepCheckLink(inComings, node.getNextNodes());
        }
        return commonNode;
    }

    /**
     * 递归处理
     *
     * @param inComings 分支数
     * @param nodes 后续节点
     * @return 共用节点
     */
    @SuppressWarnings("unchecked")
    private WFFlowNode deepCheckLink(int inComings, List<WFFlowNode> nodes) {
        // Walks a single-successor chain; any further split or missing successor gives null.
        // Example: 3 branches, first branch X→Y with 1 incoming→Z with 3 incomings returns Z.
        if (nodes.size() != 1) {
            return null;
        }
        WFFlowNode node = nodes.get(0);
        Map<String, WFSequenceFlow> incomingsMap = node.getIncomings();
        if (incomingsMap.size() == inComings) {
            return node;
        }
        return deepCheckLink(inComings, node.getNextNodes());
    }

    /**
     * 沿单线链接节点，直到共用节点或结束节点
     *
     * @param nodes 节点
     * @param buffer 节点间连线
     * @param nextNodes 后续节点
     * @param commonNodeNumber 共用节点编码
     */
    @SuppressWarnings("unchecked")
    private void deepLinkNodes(List<String> nodes, StringBuilder buffer, List<WFFlowNode> nextNodes,
            String commonNodeNumber) {
        // Follows the first successor of each node only, appending names until the join node's
        // number, the end event or a node without successors is reached.
        if (nextNodes.isEmpty()) {
            return;
        }

        WFFlowNode node = nextNodes.get(0);
        String nextNodeNumber = node.getNumber();
        // 共用节点不追加
        if (HRStringUtils.equals(commonNodeNumber, nextNodeNumber)) {
            return;
        }

        if (HRStringUtils.equals("EndNoneEvent", node.getType())) {
            return;
        }

        String nextNodeName = node.getName().getLocaleValue();
        nodes.add(nextNodeName);
        buffer.append("→").append(nextNodeName);
        deepLinkNodes(nodes, buffer, node.getNextNodes(), commonNodeNumber);
    }

    /**
     * 构建流程卡片数据
     *
     * @param flowType 流程类型
     */
    public void buildEvalEntryEntity(String flowType) {
        // Rebuilds the flow cards for one flow type from the workflows linked in "flowentry". The
        // cards are cleared first, so an empty "flowentry" or no workflow of that type leaves no
        // cards.
        final DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("flowentry");

        // 没有流程数据时不查询
        if (dynamicObjects.isEmpty()) {
            this.getModel().deleteEntryData("evalentryentity");
            return;
        }

        DynamicObject[] workflows = this.getAllWorkFlows(dynamicObjects);

        this.getModel().deleteEntryData("evalentryentity");

        // 按流程类型过滤
        List<DynamicObject> workflowList = Arrays.asList(workflows).stream()
                .filter(p -> p.getString("workflowtype").equals(flowType)).collect(Collectors.toList());

        if (workflowList.isEmpty()) {
            return;
        }
        List<PerfWorkflowBO> bos = new ArrayList<>(workflowList.size());
        for (DynamicObject workflow : workflowList) {
            // 确保存在名称，否则是临时数据
            if (HRStringUtils.isEmpty(workflow.getString("name"))) {
                continue;
            }

            PerfWorkflowBO bo = new PerfWorkflowBO();
            bos.add(bo);

            String id = workflow.getString("id");
            bo.setId(id);
            bo.setFlowName(workflow.getString("name"));
            bo.setProcessInfo(workflow.getString("processinfo"));
            bo.setNodes(workflow.getString("nodenum"));
            bo.setMatrix(workflow.getBoolean("ismatrix"));
            bo.setPublish("20".equals(workflow.getString("publishstatus")));

            // The row is matched by comparing flowid and id as strings; without a matching row
            // default and available stay at the BO's initial values.
            DynamicObject object = dynamicObjects.stream()
                    .filter(obj -> StringUtils.equals(obj.get("flowid").toString(), id))
                    .findFirst().orElse(null);
            if (object != null) {
                bo.setDefaultFlag(object.getBoolean("isdefaultflow"));
                bo.setAvailable(object.getBoolean("isenable"));
            }

            // In an editable area each card is editable and the more-operations menu is shown and
            // filled.
            OperationStatus modifystatus = getAreaStatus();
            if (OperationStatus.EDIT == modifystatus) {
                this.getView().setVisible(Boolean.TRUE, "moreopap");
                bo.setEdit(true);
                this.setMoreOpApData();
            } else {
                this.getView().setVisible(Boolean.FALSE, "moreopap");
                bo.setEdit(false);
            }
        }

        // 默认流程在前，其次按启用、发布排序
        bos.sort(Comparator.comparing(PerfWorkflowBO::isDefaultFlag).thenComparing(PerfWorkflowBO::isAvailable)
                .thenComparing(PerfWorkflowBO::isPublish).reversed());

        if (bos.size() > 0) {
            this.getModel().batchCreateNewEntryRow("evalentryentity", bos.size());
        }
        // The card's "id" is set directly on the entry object, because click, customEvent and
        // publish read the workflow id back from it.
        for (int i = 0; i < bos.size(); i++) {
            PerfWorkflowBO bo = bos.get(i);
            this.getModel().getEntryEntity("evalentryentity").get(i).set("id", bo.getId());
            this.getModel().setValue("flowname", bo.getFlowName(), i);
            this.getModel().setValue("processinfo", bo.getProcessInfo(), i);
            this.getModel().setValue("nodes", bo.getNodes(), i);
            this.getModel().setValue("ismatrix", bo.isMatrix(), i);
            this.getModel().setValue("ispublish", bo.isPublish(), i);
            this.getModel().setValue("isdefault", bo.isDefaultFlag(), i);
            this.getModel().setValue("isavailable", bo.isAvailable(), i);
            this.getModel().setValue("isedit", bo.isEdit(), i);
        }

    }

    /**
     * 获取所有流程
     *
     * @param dynamicObjects 流程实体数据
     * @return 返回
     */
    protected DynamicObject[] getAllWorkFlows(final DynamicObjectCollection dynamicObjects) {
        // Loads the workflows for all rows' flowids in row order; callers match the result by id,
        // not by position.
        List<Long> flowIds = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("flowid"))
                .collect(Collectors.toList());
        WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
        return workFlowApplicationService.getWorkflows(flowIds);
    }

    /**
     * 判断流程是否已保存或是已发布
     *
     * @param flowId 流程id
     * @return 返回 true 是保存 或发布
     */
    private boolean isSaveOrPublish(final long flowId) {
        // 判断是否刚保存或发布
        String flag = this.getView().getPageCache().get("saveOrPublishFlag" + flowId);
        return HRStringUtils.equals("1", flag);
    }

    /**
     * 是否复制流程
     *
     * @param flowId 流程id
     */
    private boolean isCopyFlow(final long flowId) {
        // 获取复制流程缓存
        String copyFlowId = this.getView().getPageCache().get("copyTempFlowId" + flowId);

        // True once copyTemp recorded a backup for this flow; deleteBackupFlows clears the key.
        return HRStringUtils.isNotEmpty(copyFlowId);
    }

    /**
     * 判断是否是保存或是生效的版本开始切换版本的
     *
     * @param flowId 流程Id
     * @return 返回
     */
    private boolean isHisVersionTemp(final long flowId) {

        // Only in an editable area: true when getSaveOrEffWorkflows finds a version. A hit is
        // cached under "hadPublishFlowId"+flowId, so later calls skip the query; misses are not
        // cached and query again.
        OperationStatus modifystatus = this.getAreaStatus();
        boolean isPublihFlow = false;
        // 如果是修改页面
        if (OperationStatus.EDIT == modifystatus) {
            String isBackup = this.getView().getPageCache().get("hadPublishFlowId" + flowId);
            // 判断有无缓存
            if (HRStringUtils.isEmpty(isBackup)) {
                WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
                DynamicObject tempWorkflow = workFlowApplicationService.getSaveOrEffWorkflows(flowId);
                if (!HRObjectUtils.isEmpty(tempWorkflow)) {
                    isPublihFlow = true;
                    this.getView().getPageCache().put("hadPublishFlowId" + flowId, "1");
                }

            } else {
                isPublihFlow = true;
            }
        }

        return isPublihFlow;
    }

    /**
     * 当前方案是否有修改流程
     *
     * @param flowId 流程Id
     * @return 返回
     */
    private boolean hasTempFlow(final long flowId) {
        // Same caching pattern as isHisVersionTemp, with getCurrentTempWorkflow and the key
        // "hadTempFlowData"+flowId.
        OperationStatus modifystatus = this.getAreaStatus();
        boolean hasTempFlow = false;
        // 如果是修改页面
        if (OperationStatus.EDIT == modifystatus) {
            String isBackup = this.getView().getPageCache().get("hadTempFlowData" + flowId);
            // 判断有无缓存
            if (HRStringUtils.isEmpty(isBackup)) {
                WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
                DynamicObject tempWorkflow = workFlowApplicationService.getCurrentTempWorkflow(flowId);
                if (!HRObjectUtils.isEmpty(tempWorkflow)) {
                    hasTempFlow = true;
                    this.getView().getPageCache().put("hadTempFlowData" + flowId, "1");
                }
            } else {
                hasTempFlow = true;
            }
        }

        return hasTempFlow;
    }

    /**
     * 判断规则是否已经审核
     *
     * @return 返回
     */
    private boolean isAudit() {
        String ruleStatus = this.getModel().getDataEntity().getString("status");
        // Status "C" is treated as audited here and by getPermOpStatus and the "tipRef" parameter.
        return "C".equals(ruleStatus);
    }

    // 判断是否为历史界面
    private boolean isHisActionPage() {
        // History pages are recognised by custom param "datastatus" equal to "-3".
        String datastatus = (String)this.getView().getFormShowParameter().getCustomParam("datastatus");
        return HRStringUtils.equals("-3", datastatus);
    }

    /**
     * 设置操作按钮信息
     */
    private void setMoreOpApData() {
        // Fills the more-operations control with name and key pairs from
        // EvalProcessOperationEnum.getListByOldPerf; the chosen entry returns to customEvent.
        List<EvalProcessOperationEnum> operationList = EvalProcessOperationEnum.getListByOldPerf();
        CustomControl objOpAp = this.getView().getControl("moreopap");
        List<Map<String, String>> opData = new ArrayList<>(16);
        for (EvalProcessOperationEnum operationEnum : operationList) {
            Map<String, String> map = Maps.newHashMapWithExpectedSize(2);
            map.put("key", operationEnum.getOpName());
            map.put("value", operationEnum.getOpKey());
            opData.add(map);
        }
        objOpAp.setData(opData);

    }

    /**
     * 流程卡片操作（启用、禁用、设为默认、删除）
     *
     * @param event 事件
     */
    @Override
    public void customEvent(final CustomEventArgs event) {
        // Handles the card menu: after the permission check, the event JSON gives the operation in
        // "eventArgs" and the card row in "rk". The workflow is loaded by that card's id before
        // dispatch.
        super.customEvent(event);
        if (!CheckWorkFlowPermissionUtils.checkPermission(getView(), getPermOpStatus())) {
            return;
        }
        JSONObject jsonObject = JSON.parseObject(event.getEventArgs());
        String eventArgs = jsonObject.getString("eventArgs");
        int index = jsonObject.getIntValue("rk");
        EvalProcessOperationEnum operation = EvalProcessOperationEnum.getOperation(eventArgs);
        FormView view = (FormView)event.getSource();
        long flowId = view.getModel().getEntryEntity("evalentryentity").get(index).getLong("id");
        WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
        DynamicObject workflow = workFlowApplicationService.getWorkflow(flowId);
        switch (operation) {
            case START:
                this.startFlow(workflow);
                break;
            case BAN:
                this.banFlow(workflow);
                break;
            case DEFAULT:
                this.setFlowDefault(workflow);
                break;
            case DELETE:
                this.deleteFlow(workflow);
                break;
            default:
                break;
        }

    }

    /**
     * @param flowId 流程id
     * @param isDefault 是否默认
     * @param enable 是否启用
     */
    private void saveFlowEntry(final long flowId, Boolean isDefault, final Boolean enable) {
        // Updates the "flowentry" row of flowId: enable is applied when non-null, and isDefault
        // null means decide automatically. When no row matches, nothing changes and the change
        // flag stays as it was.
        DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");

        String workflowType = this.getWorkflowType("");
        WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
        DynamicObject workflow = workFlowApplicationService.getWorkflow(flowId);
        // 没有默认流程且当前流程已发布，则设为默认流程
        if (null == isDefault && this.checkDefaultFlow(workflowType)) {
            String publishStatus = workflow.getString("publishstatus");
            if (HRStringUtils.equals(publishStatus, "20")) {
                isDefault = true;
            }
        }
        Optional<DynamicObject> first =
                flowentry.stream().filter(e -> e.getLong("flowid") == flowId).findFirst();
        if (first.isPresent()) {
            DynamicObject entry = first.get();
            if (null != enable) {
                entry.set("isenable", enable);
            }
            if (null != isDefault && isDefault) {
                // The loop also visits the target row; clearing every default of that pass node
                // and then setting the target leaves exactly one default per pass node.
                for (DynamicObject aEntry : flowentry) {
                    if (entry.getLong("passnode") == aEntry.getLong("passnode")
                            && aEntry.getBoolean("isdefaultflow")) {
                        // 重置默认流程
                        aEntry.set("isdefaultflow", false);
                    }
                }
            }
            if (null != isDefault) {
                entry.set("isdefaultflow", isDefault);
            }
            // Marks the flows as changed since binding, so beforeClosed keeps the entries' change
            // marks.
            this.getPageCache().put("change_entity_flag", "yes");
            this.getView().updateView("flowentry");
        }
    }

    /**
     * 同步流程实体至缓存
     */
    private void saveFlowEntry() {
        // Reloads the workflows of all flow rows and sets each row's flowid from its matching
        // workflow before save, then refreshes the flow entry view.
        DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
        List<Long> flowIds = new ArrayList<>(10);
        for (DynamicObject entry : flowentry) {
            flowIds.add(entry.getLong("flowid"));
        }
        WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
        DynamicObject[] workflowDyns = workFlowApplicationService.getWorkflows(flowIds);
        for (DynamicObject entry : flowentry) {
            for (DynamicObject workflow : workflowDyns) {
                if (entry.getLong("flowid") == workflow.getLong("id")) {
                    entry.set("flowid", workflow.getLong("id"));
                }
            }

        }
        this.getView().updateView("flowentry");

    }

    /**
     * 启用流程
     *
     * @param workflow 流程
     */
    private void startFlow(final DynamicObject workflow) {

        // The current enabled state comes from the bill's flow row, false when no row exists.
        // Enabling is refused while a tab of the same name is being edited.
        DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
        Boolean enable =
                flowentry.stream().filter(e -> e.getLong("flowid") == workflow.getLong("id"))
                        .map(obj -> obj.getBoolean("isenable")).findFirst().orElse(false);
        if (enable) {
            String msg = ResManager.loadKDString("该流程已是启用状态。", "PerfWorkFlowEdit_6", "opmc-epa-formplugin");
            this.getView().showTipNotification(msg);
        } else {
            List<String> workFlowNames = this.isWorkFlowEntriesEdit();
            if (workFlowNames.contains(workflow.getString("name"))) {
                String opText = ResManager.loadKDString("启用", "PerfWorkFlowEdit_7", "opmc-epa-formplugin");
                String msg = ResManager.loadKDString("检测到正在更改子流程-{0},不支持{1}，如需{2}请关闭编辑页面。", "PerfWorkFlowEdit_8",
                    "opmc-epa-formplugin", workflow.getString("name"), opText, opText);
                this.getView().showErrorNotification(msg);
                return;
            }
            workflow.set("enable", "1");
            WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
            // Persists the enable flag, then the row is updated with isDefault null, so a
            // published flow can become the default if its pass node has none.
            workFlowApplicationService.disableOrEnableFlow(workflow);
            String msg = ResManager.loadKDString("启用成功", "PerfWorkFlowEdit_9", "opmc-epa-formplugin");
            this.getView().showSuccessNotification(msg);

            // 同步明细和缓存
            this.saveFlowEntry(workflow.getLong("id"), null, true);

            this.buildEvalEntryEntity(workflow.getString("workflowtype"));
        }
    }

    /**
     * 禁用流程
     *
     * @param workflow 流程
     */
    private void banFlow(final DynamicObject workflow) {
        // Disabling is refused for already-disabled rows, for publishstatus "10" and while a tab
        // of the same name is being edited.
        DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
        Boolean enable =
                flowentry.stream().filter(e -> e.getLong("flowid") == workflow.getLong("id"))
                        .map(obj -> obj.getBoolean("isenable")).findFirst().orElse(false);
        if (!enable) {
            String msg = ResManager.loadKDString("该流程已是禁用状态", "PerfWorkFlowEdit_10", "opmc-epa-formplugin");
            this.getView().showTipNotification(msg);
        } else {
            if ("10".equals(workflow.getString("publishstatus"))) {
                String msg =
                        ResManager.loadKDString("待发布数据不支持禁用。", "PerfWorkFlowEdit_11", "opmc-epa-formplugin");
                this.getView().showErrorNotification(msg);
                return;
            }
            List<String> workFlowNames = this.isWorkFlowEntriesEdit();
            if (workFlowNames.contains(workflow.getString("name"))) {
                String opText = ResManager.loadKDString("禁用", "PerfWorkFlowEdit_12", "opmc-epa-formplugin");
                String msg = ResManager.loadKDString("检测到正在更改子流程-{0},不支持{1}，如需{2}请关闭编辑页面。", "PerfWorkFlowEdit_8",
                    "opmc-epa-formplugin", workflow.getString("name"), opText, opText);
                this.getView().showErrorNotification(msg);
                return;
            }
            workflow.set("enable", "0");
            WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
            workFlowApplicationService.disableOrEnableFlow(workflow);
            String msg = ResManager.loadKDString("禁用成功", "PerfWorkFlowEdit_13", "opmc-epa-formplugin");
            this.getView().showSuccessNotification(msg);

            // 同步明细和缓存
            this.saveFlowEntry(workflow.getLong("id"), false, false);
            this.buildEvalEntryEntity(workflow.getString("workflowtype"));
        }
    }

    /**
     * 流程设置为默认
     *
     * @param workflow 流程
     */
    private void setFlowDefault(final DynamicObject workflow) {
        // Setting the default requires an enabled, not yet default row. The flow id is kept under
        // "flowid" in the page cache for confirmCallBack, which applies the change on a Yes
        // answer.
        DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
        Boolean isDefault =
                flowentry.stream().filter(e -> e.getLong("flowid") == workflow.getLong("id"))
                        .map(obj -> obj.getBoolean("isdefaultflow")).findFirst().orElse(false);
        Boolean isEnable =
                flowentry.stream().filter(e -> e.getLong("flowid") == workflow.getLong("id"))
                        .map(obj -> obj.getBoolean("isenable")).findFirst().orElse(false);
        if (!isEnable) {
            String msg = ResManager.loadKDString("禁用的流程不支持设为默认流程。", "PerfWorkFlowEdit_14",
                "opmc-epa-formplugin");
            this.getView().showErrorNotification(msg);
            return;
        }
        if (isDefault) {
            String msg = ResManager.loadKDString("该流程已是默认流程，不支持重复设置。", "PerfWorkFlowEdit_15",
                "opmc-epa-formplugin");
            this.getView().showTipNotification(msg);
        } else {
            this.getView().getPageCache().put("flowid", workflow.getString("id"));
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("setFlowDefault", this);
            this.getView().showConfirm(
                ResManager.loadKDString("确认要将该流程设为默认？", "PerfWorkFlowEdit_16", "opmc-epa-formplugin"),
                MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
        }
    }

    /**
     * 删除流程
     *
     * @param workflow 流程
     */
    private void deleteFlow(final DynamicObject workflow) {
        // Disabled workflows cannot be deleted. Otherwise the flow id is cached under "flowid" and
        // the answer is handled in confirmCallBack "deleteFlow".
        if (!workflow.getBoolean("enable")) {
            String msg = ResManager.loadKDString("不支持删除使用状态为“禁用”的数据。", "PerfWorkFlowEdit_17",
                "opmc-epa-formplugin", workflow.getString("name"));
            this.getView().showErrorNotification(msg);
        } else {
            this.getView().getPageCache().put("flowid", workflow.getString("id"));
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("deleteFlow", this);
            this.getView().showConfirm(
                ResManager.loadKDString("确认要将该流程删除？", "PerfWorkFlowEdit_18", "opmc-epa-formplugin"),
                MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBackListener);
        }
    }

    /**
     * @param workflow 复制的流程
     */
    private void copyFlow(final DynamicObject workflow) {

        // Opens a new-flow tab seeded from this card: "flowId", "flowOpType" "flowcopy" and the
        // source name go as custom params, and no pk is set, so the tab creates a new record.
        long flowId = workflow.getLong("id");

        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId("epa_assessworkflow");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCustomParam("assessruleid", this.getModel().getDataEntity().getPkValue());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessworkflow"));
        // 保存流程分页id

        String keyName = "flowcopyworkFlowPageId" + flowId;
        if (HRStringUtils.isEmpty(this.getView().getPageCache().get(keyName))) {
            if (0 == flowId) {
                keyName = "flowcopyworkFlowPageId" + System.currentTimeMillis() + flowId;
            }
            this.getView().getPageCache().put(keyName, formShowParameter.getPageId());
        }

        // 根据新建、修改等显示按钮
        boolean ref = this.isAudit();
        formShowParameter.setCustomParam("tipRef", ref);

        String workflowType = this.getWorkflowType("");
        formShowParameter.setCustomParam("flowType", workflowType);
        formShowParameter.setCustomParam("flowId", flowId);
        formShowParameter.setCustomParam("flowOpType", "flowcopy");
        formShowParameter.setCustomParam("sourceFlowName", workflow.getString("flowname"));

        boolean isDefault = false;
        formShowParameter.setCustomParam("isdefault", isDefault);
        this.getView().showForm(formShowParameter);

    }

    /**
     * @param event 返回事件参数
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent event) {
        // Applies confirm answers; the workflow to act on is reloaded from the "flowid" cached
        // when the question was asked.
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
        switch (callBackId) {
            case "setFlowDefault":
                if (MessageBoxResult.Yes == event.getResult()) {
                    DynamicObject workflow = workFlowApplicationService
                            .getWorkflow(Long.parseLong(this.getView().getPageCache().get("flowid")));
                    List<String> workFlowNames = this.isWorkFlowEntriesEdit();
                    // A sub-workflow open for editing under the same name blocks the change even
                    // after confirmation.
                    if (workFlowNames.contains(workflow.getString("name"))) {
                        String opText =
                                ResManager.loadKDString("设为默认", "PerfWorkFlowEdit_20", "opmc-epa-formplugin");
                        String msg = ResManager.loadKDString("检测到正在更改子流程-{0},不支持{1}，如需{2}请关闭编辑页面。",
                            "PerfWorkFlowEdit_8", "opmc-epa-formplugin", workflow.getString("name"), opText,
                            opText);
                        this.getView().showErrorNotification(msg);
                        return;
                    }
                    // 同步修改原来的缓存
                    this.saveFlowEntry(workflow.getLong("id"), true, null);

                    String msg =
                            ResManager.loadKDString("设置默认流程成功。", "PerfWorkFlowEdit_21", "opmc-epa-formplugin");
                    this.getView().showSuccessNotification(msg);
                    this.buildEvalEntryEntity(workflow.getString("workflowtype"));
                }
                break;
            case "deleteFlow":
                if (MessageBoxResult.Yes == event.getResult()) {
                    DynamicObject workflow = workFlowApplicationService
                            .getWorkflow(Long.parseLong(this.getView().getPageCache().get("flowid")));
                    List<String> workFlowNames = this.isWorkFlowEntriesEdit();
                    if (workFlowNames.contains(workflow.getString("name"))) {
                        String opText = ResManager.loadKDString("删除", "PerfWorkFlowEdit_22", "opmc-epa-formplugin");
                        String msg = ResManager.loadKDString("检测到正在更改子流程-{0},不支持{1}，如需{2}请关闭编辑页面。",
                            "PerfWorkFlowEdit_8", "opmc-epa-formplugin", workflow.getString("name"), opText,
                            opText);
                        this.getView().showErrorNotification(msg);
                        return;
                    }
                    DynamicObjectCollection flowEntry = this.getModel().getEntryEntity("flowentry");

                    // The reference check also counts draft references; a referenced workflow
                    // keeps its row.
                    BasedataEntityType entityType = (BasedataEntityType)workflow.getDataEntityType();
                    BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
                    checker.setDraftValidReference(true);
                    BaseDataCheckRefrenceResult checkResult = checker.checkRef(entityType, workflow.getLong("id"));
                    // 流程引用校验
                    if (checkResult.isRefence()) {
                        String msg = ResManager.loadKDString("流程已被引用，不支持删除。", "PerfWorkFlowEdit_23",
                            "opmc-epa-formplugin");
                        this.getView().showErrorNotification(msg);
                        return;
                    }

                    // 移除已有流程
                    flowEntry.removeIf(flow -> flow.getLong("flowid") == workflow.getLong("id"));
                    // 更新缓存数据
                    this.getView().getModel().updateEntryCache(flowEntry);

                    // With no flow rows left the cards are just cleared; otherwise they are
                    // rebuilt for the current tab's type.
                    if (0 == this.getModel().getEntryEntity("flowentry").size()) {
                        this.getModel().deleteEntryData("evalentryentity");
                    } else {
                        this.buildEvalEntryEntity(this.getWorkflowType(""));

                    }
                    String msg = ResManager.loadKDString("删除成功。", "PerfWorkFlowEdit_24", "opmc-epa-formplugin");
                    this.getView().showSuccessNotification(msg);

                }
                break;
            // The answer is stored and close is called again; beforeClosed then reaches
            // flowChangeConfirm, where "yes" skips the check so the page closes and "no" restores
            // status and cancels.
            case "change_back_confirm":
                if (MessageBoxResult.Yes == event.getResult()) {
                    this.getPageCache().put("change_back_confirm_result", "yes");
                } else {
                    this.getPageCache().put("change_back_confirm_result", "no");
                }
                getView().close();
                break;
            default:
                break;
        }

    }

    /**
     * 初始化绩效汇总设定值
     */
    protected void setPerfSumDefault() {

        // Fills the summary tab's custom name with the name of the first row whose node number
        // matches the summary node, then refreshes the tab.
        IDataModel iDataModel = this.getView().getModel();
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        dynamicObjectCollection.stream()
                .filter(dyc -> HRStringUtils.equals(
                    dyc.getDynamicObject("node").getString("number"),
                    NodeTabMapEnum.PERF_SUM.getNodeNumber()))
                .findFirst().ifPresent(dynamicObject -> iDataModel.setValue("sumcustomname",
                    dynamicObject.getDynamicObject("node").get("name")));
        this.getView().updateView(NodeTabMapEnum.PERF_SUM.getTabName());
    }

    /**
     * 初始化绩效评估设定值
     */
    private void setEvalProcessDefault() {
        // Fills the evaluation tab's custom name from the node name and its setting mode from the
        // row, matching by node number.
        IDataModel iDataModel = this.getView().getModel();
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        dynamicObjectCollection.stream()
                .filter(dyc -> HRStringUtils.equals(
                    dyc.getDynamicObject("node").getString("number"),
                    NodeTabMapEnum.EVAL_PROCESS.getNodeNumber()))
                .findFirst().ifPresent(dynamicObject -> {
                    iDataModel.setValue("evalcustomname",
                        dynamicObject.getDynamicObject("node").get("name"));
                    iDataModel.setValue("evalsetmode",
                        dynamicObject.get("settingmode"));
                });
        this.getView().updateView(NodeTabMapEnum.EVAL_PROCESS.getTabName());
    }

    /**
     * 初始化目标制定设定值
     */
    private void setTargetFormulateDefault() {
        // Same as setEvalProcessDefault for target formulation, matching the row by node id.
        IDataModel iDataModel = this.getView().getModel();
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        dynamicObjectCollection.stream()
                .filter(dyc -> HRObjectUtils
                        .equals(dyc.getDynamicObject("node").getLong("id"),
                            NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()))
                .findFirst().ifPresent(dynamicObject -> {
                    iDataModel.setValue("targetcustomname",
                        dynamicObject.getDynamicObject("node").get("name"));
                    iDataModel.setValue("targetsetmode",
                        dynamicObject.get("settingmode"));
                });
        this.getView().updateView(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName());
    }

    /**
     * 初始化绩效校准设定值
     */
    private void setPerfCalibrationDefault() {
        // Fills the calibration tab's custom name from the node name of the row whose node id
        // matches.
        IDataModel iDataModel = this.getView().getModel();
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        dynamicObjectCollection.stream()
                .filter(dyc -> HRObjectUtils.equals(
                    dyc.getDynamicObject("node").getLong("id"),
                    NodeTabMapEnum.PERF_CALIBRATION.getNodeId()))
                .findFirst()
                .ifPresent(dynamicObject -> iDataModel.setValue("perfcustomname",
                    dynamicObject.getDynamicObject("node").get("name")));
        this.getView().updateView(NodeTabMapEnum.PERF_CALIBRATION.getTabName());
    }

    /**
     * 初始化结果确认设定值
     */
    private void setResultConfirmDefault() {
        // Fills the result-confirm tab's custom name from the node name of the row whose node id
        // matches.
        IDataModel iDataModel = this.getView().getModel();
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        dynamicObjectCollection.stream()
                .filter(dyc -> HRObjectUtils.equals(
                    dyc.getDynamicObject("node").getLong("id"),
                    NodeTabMapEnum.RESULT_CONFIRM.getNodeId()))
                .findFirst()
                .ifPresent(dynamicObject -> iDataModel.setValue("resultcustomname",
                    dynamicObject.getDynamicObject("node").get("name")));
        this.getView().updateView(NodeTabMapEnum.RESULT_CONFIRM.getTabName());
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        // The operation key is copied into option variable "operateType" for every operation, for
        // code that reads the option later.
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        OperateOption option = source.getOption();
        option.setVariableValue("operateType", source.getOperateKey());
        String cardIndex;
        switch (source.getOperateKey()) {
            case "save":
            case "submit":
                // 校验必填字段
                this.checkFieldMustInput(args);
                this.saveTabCustome();
                this.checkAndClearPerfLevel();
                // 保存流程明细
                this.saveFlowEntry();
                break;
            case "publish":
                // 选中流程卡片时校验流程
                cardIndex = this.getView().getPageCache().get("cardIndex");
                if (HRStringUtils.isNotEmpty(cardIndex)) {
                    DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
                    DynamicObject dynamicObject =
                            evalEntityList.get(Integer.parseInt(cardIndex));
                    List<String> workFlowNames = this.isWorkFlowEntriesEdit();

                    if (workFlowNames.contains(dynamicObject.getString("flowname"))) {
                        String opText =
                                ResManager.loadKDString("发布", "PerfWorkFlowEdit_25", "opmc-epa-formplugin");
                        String msg = ResManager.loadKDString("检测到正在更改子流程-{0},不支持{1}，如需{2}请关闭编辑页面。",
                            "PerfWorkFlowEdit_8", "opmc-epa-formplugin",
                            dynamicObject.getString("flowname"), opText, opText);
                        this.getView().showErrorNotification(msg);
                        args.setCancel(true);
                        return;
                    }
                    final DynamicObjectCollection flowEntry =
                            this.getModel().getDataEntity(true).getDynamicObjectCollection("flowentry");
                    WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
                    // 校验流程数据
                    List<CheckFlowBo> checkFlowBos = new ArrayList<>();
                    // Failed checks are collected into checkFlowBos and shown in the
                    // "epa_checkflow" dialog, and the operation is cancelled.
                    boolean success =
                            workFlowApplicationService.validatorFlowData(flowEntry, dynamicObject.getLong("id"),
                                checkFlowBos);
                    if (!success) {
                        // 提示错误信息
                        String msg =
                                ResManager.loadKDString("流程校验未通过，发布失败。", "PerfWorkFlowEdit_26",
                                    "opmc-epa-formplugin");
                        this.getView().showTipNotification(msg);
                        this.showCheckFlow(checkFlowBos, this.getView(), "epa_checkflow");
                        args.setCancel(true);
                    }

                }
                break;
            case "viewflowchart":
                // Opens the selected result process in the designer and cancels the form
                // operation; with no row selected the operation goes on unhandled here.
                String procIndex = this.getView().getPageCache().get("cardprocindex");
                if (HRStringUtils.isNotEmpty(procIndex)) {
                    DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("resultconfirmentry");
                    DynamicObject dynamicObject =
                            evalEntityList.get(Integer.parseInt(procIndex));
                    this.showResultFlow(dynamicObject.getString("entryboidmodelid"));
                    args.setCancel(true);

                }
                break;
            case "insertdata_his":
                this.getView().setEnable(Boolean.FALSE, EPA_WORKFLOWTYPE);
                this.getView().updateView(EPA_WORKFLOWTYPE);
                break;

            default:
                break;

        }

    }

    /**
     * In summary-only mode on a new bill, clears values whose fields setMustFieldAndVisible hides:
     * the level when level exchange is not "true", the score system when neither exchange flag is
     * "true".
     */
    private void checkAndClearPerfLevel() {
        if (this.checkOnlyAggregation() && this.perfsumSelected()
            && OperationStatus.ADDNEW.equals(getPermOpStatus())
            && !HRStringUtils.equals("true", String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
            this.getModel().setValue("sumperflevel", null);
            this.getView().updateView("sumperflevel");

        }
        if (this.checkOnlyAggregation() && this.perfsumSelected()
                && OperationStatus.ADDNEW.equals(getPermOpStatus())
                && (!HRStringUtils.equals("true", String.valueOf(this.getModel().getValue("ismpsopexchange"))))
                && (!HRStringUtils.equals("true", String.valueOf(this.getModel().getValue("ismplevelexchange"))))) {
            this.getModel().setValue("scoresystem", null);
            this.getView().updateView("scoresystem");
        }
    }

    /**
     * Used for copied bills so the source's score system and level are not kept.
     */
    private void clearPerfSumTempVal() {
        this.getModel().setValue("scoresystem", null);
        this.getModel().setValue("sumperflevel", null);
        this.getView().updateView("scoresystem");
        this.getView().updateView("sumperflevel");
    }

    private void checkFieldMustInput(BeforeDoOperationEventArgs args) {
        // In summary-only mode, when either exchange flag is anything other than "false" (an unset
        // value reads "null"), both score system and level are required. Example: score exchange
        // true, level exchange false, score set, level empty cancels save.
        if (this.checkOnlyAggregation() && this.perfsumSelected()
                && (!HRStringUtils.equals("false", String.valueOf(this.getModel().getValue("ismpsopexchange")))
                || !HRStringUtils.equals("false", String.valueOf(this.getModel().getValue("ismplevelexchange"))))
                && (ObjectUtils.isEmpty(this.getModel().getValue("scoresystem"))
                || ObjectUtils.isEmpty(this.getModel().getValue("sumperflevel")))) {
             this.getView().showTipNotification(
                     ResManager.loadKDString("请填写“评分分制”、“绩效等级”。",
                             "PerfWorkFlowEdit_34", "opmc-epa-formplugin"));
             args.setCancel(Boolean.TRUE);
        }
    }

    /**
     * Opens the given form read-only and modal with the check results as custom param; the close
     * callback id falls to closedCallBack's default branch.
     */
    public void showCheckFlow(final List<CheckFlowBo> checkFlowBos, final IFormView view, String entityNumber) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(entityNumber);
        formShowParameter.setStatus(OperationStatus.VIEW);
        // 模态
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, entityNumber));
        formShowParameter.setCustomParam("checkFlowBos", checkFlowBos);
        view.showForm(formShowParameter);
    }

    /**
     * 查看流程
     *
     * @param modelId 模型id
     */
    public void showResultFlow(String modelId) {
        // Opens the workflow designer on a model id in a new main tab under "_submaintab_",
        // passing the id as both custom and client parameter.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ide_workflowdesigner");
        formShowParameter.setCustomParam("id", modelId);
        formShowParameter.setCustomParam("model_type", "WorkflowModel");
        formShowParameter.setClientParam("modelId", modelId);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Nothing runs unless the operation returned a successful result.
        if (!ObjectUtils.isEmpty(afterDoOperationEventArgs.getOperationResult())
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            switch (operateKey) {
                case "save":
                case "submit":
                case "unsubmit":
                case "unaudit":
                case "audit":
                    // After state-changing bill operations the page refreshes and sends its
                    // actions to the client, so bind events run again.
                    this.getView().invokeOperation("refresh");
                    this.getView().sendFormAction(this.getView());
                    break;
                case "publish":
                    if (CheckWorkFlowPermissionUtils.checkPermission(getView(), getPermOpStatus())) {
                        // Publishing goes beforeDoOperation validation, then this confirm dialog,
                        // then closedCallBack "epa_publishconfirm", then flowPublish.
                        this.confirmPublish();
                    }
                    break;
                case "addnewflow":
                    if (CheckWorkFlowPermissionUtils.checkPermission(getView(), getPermOpStatus())) {
                        // addnewflow opens an empty sub-workflow tab with id 0.
                        this.showFlowItem(0, OperationStatus.ADDNEW);
                    }
                    break;
                case "refreshcard":
                    this.buildEvalEntryEntity(this.getWorkflowType(""));
                    this.getPageCache().put("change_entity_flag", "yes");
                    break;
                default:
                    break;

            }
            // 刷新类操作不重新显示按钮
            if (!("refreshcard".equals(operateKey) || "publish".equals(operateKey)
                    || "addnewflow".equals(operateKey))) {
                this.showTabButton();
            }

        }
    }

    /**
     * 删除备份流程
     */
    private void deleteBackupFlows() {

        // Deletes backup copies of every linked workflow through the service and removes their
        // "copyTempFlowId" keys, so isCopyFlow returns false afterwards.
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("flowentry");
        List<Long> flowIds =
                dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("flowid"))
                        .collect(Collectors.toList());
        if (!flowIds.isEmpty()) {

            WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
            workFlowApplicationService.deleteBackupFlows(flowIds);
            for (long flowId : flowIds) {
                this.getView().getPageCache().remove("copyTempFlowId" + flowId);
            }
        }

    }

    /**
     * 发布确认
     */
    private void confirmPublish() {
        // Opens the publish confirmation for the selected card with flow name, scheme pk and
        // "flowid"; flowPublish reads "flowid" from the dialog's returned data.
        String cardIndex = this.getView().getPageCache().get("cardIndex");
        if (HRStringUtils.isNotEmpty(cardIndex)) {
            DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
            DynamicObject dynamicObject = evalEntityList.get(Integer.parseInt(cardIndex));
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("epa_publishconfirm");
            formShowParameter.setStatus(OperationStatus.EDIT);
            // 模态
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_publishconfirm"));
            formShowParameter.setCustomParam("flowname", dynamicObject.getString("flowname"));
            formShowParameter.setCustomParam("assessruleid", this.getModel().getDataEntity(false).getPkValue());
            formShowParameter.setCustomParam("flowid", dynamicObject.getLong("id"));
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 保存页签自定义命名
     */
    protected void saveTabCustome() {
        // Writes each tab's header fields back into its activity row before save, mirroring
        // initTabCustom; rows of other nodes take the node's name as custom name.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // 将页签自定义名称、启用方式写回明细
        for (DynamicObject dyc : entryentity) {
            Long nodeId = dyc.getDynamicObject("node").getLong("id");
            if (nodeId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {
                dyc.set("customname", this.getModel().getValue("targetcustomname"));
                dyc.set("settingmode", this.getModel().getValue("targetsetmode"));
            } else if (nodeId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())) {
                dyc.set("customname", this.getModel().getValue("perfcustomname"));
            } else if (nodeId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
                dyc.set("customname", this.getModel().getValue("resultcustomname"));
            } else if (nodeId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
                dyc.set("customname", this.getModel().getValue("evalcustomname"));
                dyc.set("settingmode", this.getModel().getValue("evalsetmode"));
            } else if (nodeId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
                dyc.set("customname", this.getModel().getValue("sumcustomname"));
            } else if (nodeId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
                dyc.set("customname", this.getModel().getValue("interviewcustomname"));
                dyc.set("settingmode", this.getModel().getValue("interviewsetmode"));
            } else {
                dyc.set("customname", dyc.getDynamicObject("node").get("name"));
            }

        }

    }

    /**
     * 获取流程类型
     *
     * @return 返回
     *
     * @param tabName 页签名称
     */
    private String getWorkflowType(String tabName) {
        // Maps a tab key to a flow type: evaluation "2", target formulation "1", interview "3",
        // anything else "". An empty key means the current tab, and the value is matched against
        // each workflow's "workflowtype".
        Tab tab = (Tab)this.getControl("activitycontenttabap");
        if (HRStringUtils.isEmpty(tabName)) {
            tabName = tab.getCurrentTab();
        }
        String workflowtype = "";
        if (HRStringUtils.equals(NodeTabMapEnum.EVAL_PROCESS.getTabName(), tabName)) {
            workflowtype = "2";
        } else if (HRStringUtils.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName(), tabName)) {
            workflowtype = "1";
        } else if (HRStringUtils.equals(NodeTabMapEnum.PERF_INTERVIEW.getTabName(), tabName)) {
            workflowtype = "3";
        }
        return workflowtype;
    }

    /**
     * 关闭时判断
     *
     * @param e 事件类
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        // Closing is refused while any sub-workflow tab is open for editing; the message lists
        // their names one per line.
        super.beforeClosed(e);
        List<String> workFlowNames = this.isWorkFlowEntriesEdit();
        if (workFlowNames.size() > 0) {
            String msg = ResManager.loadKDString("检测到正在更改子流程，请先关闭子流程。", "PerfWorkFlowEdit_27",
                "opmc-epa-formplugin", workFlowNames);
            this.getView().showMessage(msg,
                workFlowNames.stream().reduce((k, v) -> k + System.lineSeparator() + v).get(),
                MessageTypes.Default);
            e.setCancel(true);
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String flag = getPageCache().get("change_entity_flag");
        // 刷新之后只有流程区要做改变状态检查，需要重置基础录入区
        if (HRStringUtils.equals("no", flag)) {
            for (String aEntryKey : Arrays.asList("entryentity", "flowentry", "resultconfirmentry",
                    "evalentryentity")) {
                for (DynamicObject dyc : dataEntity.getDynamicObjectCollection(aEntryKey)) {
                    DataEntityState dycState = dyc.getDataEntityState();
                    for (IDataEntityProperty prop : dyc.getDataEntityType().getProperties()) {
                        dycState.setBizChanged(prop.getOrdinal(), false);
                    }
                }
            }
        }
        this.flowChangeConfirm(e, dataEntity);

    }

    /**
     * flowChangeConfirm 流程更改提醒
     *
     * @param e 事件处理类
     * @param dataEntity 实体
     */
    protected void flowChangeConfirm(final BeforeClosedEvent e, final DynamicObject dataEntity) {
        // 检测本条数据是否与缓存的原始信息有差别（是否有流程更改）
        if (null == this.getPageCache().get("change_back_confirm_result")) {
            try {
                Map<Long, String> changeMap = this.getChangeMap(dataEntity);
                // Prompts when the framework check reports changes or the flow rows differ from
                // the snapshot.
                if ((e.isCheckDataChange() && checkDataChanged(e)) || !changeMap.isEmpty()) {
                    if (changeMap.isEmpty()) {
                        // 本条数据与原始数据无差别，再检测是否有改变
                        boolean noNeedCheck = true;
                        // 基础录入区字段有变化时也提示
                        for (IDataEntityProperty prop : dataEntity.getDataEntityState().getBizChangedProperties()) {
                            noNeedCheck = false;
                        }
                        if (!noNeedCheck) {
                            // 有更改则提示是否确认关闭
                            this.showChangeTips(changeMap);
                            e.setCancel(true);
                        }

                    } else {
                        // 有更改则提示是否确认关闭
                        this.showChangeTips(changeMap);
                        e.setCancel(true);
                    }
                }
            } catch (KDException error) {
                if (HRStringUtils.equals("bos.pageCacheInvalid", error.getErrorCode().getCode())) {
                    // 页面缓存失效时忽略
                } else {
                    throw error;
                }
            }
        }
        // 若为否回退原始数据
        if ("no".equals(this.getPageCache().get("change_back_confirm_result"))) {
            String status = this.getPageCache().get("flowStatus");
            this.getModel().setValue("status", status);
            this.getPageCache().put("change_back_confirm_result", null);
            e.setCancel(Boolean.TRUE);
        }
        // The framework's own change prompt is switched off, because this method already decided.
        e.setCheckDataChange(false);
    }

    /**
     * Relabels the buttons: Cancel returns to editing and Yes closes without saving. The answer
     * arrives in confirmCallBack as "change_back_confirm".
     */
    private void showChangeTips(final Map<Long, String> changeMap) {
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
            ResManager.loadKDString("返回编辑", "PerfWorkFlowEdit_28", "opmc-epa-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
            ResManager.loadKDString("直接退出", "PerfWorkFlowEdit_29", "opmc-epa-formplugin"));
        String msg = ResManager.loadKDString("若不保存，将丢失这些更改。确认不保存直接退出？", "PerfWorkFlowEdit_31",
            "opmc-epa-formplugin");
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("change_back_confirm", this);
        this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks,
            btnNameMaps);
    }

    /**
     * False in view mode, and in submit or audit context when that operation enables no controls.
     * Otherwise true when the model is dirty and has a non-blank change description; isSkipNoField
     * is passed through the "bos_datachanged_skipnofield" context variable.
     */
    private boolean checkDataChanged(final BeforeClosedEvent e) {
        BillShowParameter formShow = (BillShowParameter)this.getView().getFormShowParameter();
        if (formShow.getStatus() == OperationStatus.VIEW || formShow.getBillStatus() == BillOperationStatus.VIEW) {
            return false;
        }
        // 提交或审核上下文中，检查关联操作的必填检查是否触发
        if (formShow.getStatus() == OperationStatus.EDIT || formShow.getBillStatus() == BillOperationStatus.SUBMIT
                || formShow.getBillStatus() == BillOperationStatus.AUDIT) {
            Map<String, List<String>> enabledControlsMap =
                    EntityMetadataCache.getEnabledControlsMap(formShow.getFormId());
            // 检查提交操作的必填检查是否开启
            if (formShow.getBillStatus() == BillOperationStatus.SUBMIT) {
                List<String> submitEnabledFields = enabledControlsMap.get("submit");
                if (submitEnabledFields == null || submitEnabledFields.isEmpty()) {
                    return false;
                }
            } else if (formShow.getBillStatus() == BillOperationStatus.AUDIT) {
                List<String> auditEnabledFields = enabledControlsMap.get("audit");
                if (auditEnabledFields == null || auditEnabledFields.isEmpty()) {
                    return false;
                }
            }
        }
        if (e.isSkipNoField()) {
            this.getModel().putContextVariable("bos_datachanged_skipnofield", true);
        } else {
            this.getModel().removeContextVariable("bos_datachanged_skipnofield");
        }
        return this.getModel().getDataChanged() && StringUtils.isNotBlank(this.getModel().getChangeDesc());
    }

    /**
     * 比较当前流程明细与缓存的原始流程明细，获取变更信息
     *
     * @param dataEntity 实体数据
     * @return 返回
     */
    protected Map<Long, String> getChangeMap(final DynamicObject dataEntity) {
        // Compares the current flow rows with the JSON snapshot from afterBindData, walking both
        // lists in step by flowid. Matching ids compare flowid, isdefaultflow and isenable as
        // strings; flows with a backup copy also count as modified.
        Map<Long, String> changeMap = new HashMap<>();
        DynamicObjectCollection nowFlow = dataEntity.getDynamicObjectCollection("flowentry");
        // 以ID作比较
        List<Map> originFlow =
                SerializationUtils.fromJsonString(this.getPageCache().getBigObject("originFlowEntry"), List.class);
        int i = 0;
        int j = 0;
        while (i < originFlow.size() || j < nowFlow.size()) {
            String add = ResManager.loadKDString("新增", "PerfWorkFlowEdit_32", "opmc-epa-formplugin");
            String delete = ResManager.loadKDString("删除", "PerfWorkFlowEdit_22", "opmc-epa-formplugin");
            String change = ResManager.loadKDString("修改", "PerfWorkFlowEdit_33", "opmc-epa-formplugin");
            if (i == originFlow.size()) {
                DynamicObject newEntry = nowFlow.get(j);
                changeMap.put(newEntry.getLong("flowid"), add);
                j++;
            } else if (j == nowFlow.size()) {
                Map<String, Object> saveEntry = (Map<String, Object>)originFlow.get(i);
                changeMap.put(Long.parseLong(saveEntry.get("flowid").toString()), delete);
                i++;
            } else {
                Map<String, Object> saveEntry = (Map<String, Object>)originFlow.get(i);
                DynamicObject newEntry = nowFlow.get(j);
                if (Objects.equals(saveEntry.get("flowid"),
                    newEntry.getLong("flowid"))) {
                    for (String aProperKey : Arrays.asList("flowid", "isdefaultflow",
                        "isenable")) {
                        if (!HRObjectUtils.equals(saveEntry.get(aProperKey).toString(),
                            newEntry.getString(aProperKey))) {
                            changeMap.put(newEntry.getLong("flowid"), change);
                        }
                    }
                    if (this.isCopyFlow(newEntry.getLong("flowid"))) {
                        changeMap.put(newEntry.getLong("flowid"), change);
                    }
                    i++;
                    j++;
                } else {
                    // On differing ids the smaller one advances. Example: snapshot [3] and current
                    // [2] give 2 added, then the exhausted current list gives 3 deleted.
                    if (Long.parseLong(saveEntry.get("flowid").toString()) > newEntry
                            .getLong("flowid")) {
                        changeMap.put(newEntry.getLong("flowid"), add);
                        j++;
                    } else {
                        changeMap.put(Long.parseLong(saveEntry.get("flowid").toString()),
                            delete);
                        i++;
                    }
                }
            }
        }
        return changeMap;
    }

    /**
     * True when neither the evaluation nor the target formulation card is checked; each card's
     * node id is read from the page cache. Example: evaluation checked gives false.
     */
    private boolean checkOnlyAggregation() {
        boolean ret = true;
        List<Control> checkBoxs = this.<Container>getControl("flexpanelap_config").getItems();
        for (Control box : checkBoxs) {
            FieldEdit checkbox = (FieldEdit)box;
            String tabId = this.getPageCache().get(checkbox.getKey());
            Boolean isCheck = (Boolean)this.getModel().getValue(checkbox.getKey());
            if (isCheck && (NodeTabMapEnum.EVAL_PROCESS.getNodeId().toString().equals(tabId)
                    || NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId().toString().equals(tabId))) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * True when the card cached with the summary node id is checked.
     */
    private boolean perfsumSelected() {
        boolean ret = false;
        List<Control> checkBoxs = this.<Container>getControl("flexpanelap_config").getItems();
        for (Control box : checkBoxs) {
            FieldEdit checkbox = (FieldEdit)box;
            String tabId = this.getPageCache().get(checkbox.getKey());
            Boolean isCheck = (Boolean)this.getModel().getValue(checkbox.getKey());
            if (isCheck && NodeTabMapEnum.PERF_SUM.getNodeId().toString().equals(tabId)) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * 界面字段联动
     */
    private void fieldLinkage() {

        // Applies field visibility for the summary-only mode, which needs the summary card checked
        // and neither evaluation nor target formulation.
        boolean onlyAggregation = this.checkOnlyAggregation();
        boolean perfsumSelected = this.perfsumSelected();

        setMustFieldAndVisible(onlyAggregation && perfsumSelected);

        if (onlyAggregation && perfsumSelected) {
            setMustFieldAndVisible(Boolean.TRUE);

            // In summary-only mode aggregation is set to "A".
            this.getModel().setValue("aggregation", "A");
            // 复制时评分分制的创建组织与当前组织不一致则清空
            if (this.isCopyBill((BillShowParameter)this.getView().getFormShowParameter())) {
                // 校验评分制
                DynamicObject scoreSysDym = (DynamicObject)this.getModel().getValue("scoresystem");
                if (!HRObjectUtils.isEmpty(scoreSysDym)) {
                    DynamicObject scoreSystemOrg = scoreSysDym.getDynamicObject("createorg");
                    DynamicObject org = (DynamicObject) this.getModel().getValue("createorg");
                    if (!HRObjectUtils.equals(scoreSystemOrg, org)) {
                        this.getModel().setValue("scoresystem", null);
                    }
                }
            }

        }

    }

    /**
     * 根据条件设置必填和界面显示。
     *
     * @param isOnlyAggregation 是否仅勾选绩效汇总
     */
    private void setMustFieldAndVisible(boolean isOnlyAggregation) {

        // Summary-only mode: accuracy and scale become visible and mandatory, new bills reset both
        // exchange flags, and the level-setting combo is hidden and follows level exchange
        // (SETTINGSELF or null). Example new bill: both flags false, so the score system is
        // hidden, level setting null and the level field hidden.
        if (isOnlyAggregation) {
            // 小数位保留数-显示、必填
            this.getView().setVisible(Boolean.TRUE, "mpnumaccuracy");
            ComboEdit sumkeepdeplace = this.getControl("mpnumaccuracy");
            sumkeepdeplace.setMustInput(Boolean.TRUE);

            // 绩效总结精度-显示、必填
            this.getView().setVisible(Boolean.TRUE, "mpscaletype");
            ComboEdit mpscaletype = this.getControl("mpscaletype");
            mpscaletype.setMustInput(Boolean.TRUE);

            // 新建时重置互换选项
            if (OperationStatus.ADDNEW.equals(this.getPermOpStatus())) {
                this.getModel().setValue("ismpsopexchange", Boolean.FALSE);
            }
            if (OperationStatus.ADDNEW.equals(this.getPermOpStatus())) {
                this.getModel().setValue("ismplevelexchange", Boolean.FALSE);
            }

            // 评分分制，根据是否勾选互换决定是否显示
            BasedataEdit scoreSystem = this.getControl("scoresystem");
            if (HRStringUtils.equals("true", String.valueOf(this.getModel().getValue("ismpsopexchange")))
                    || HRStringUtils.equals("true", String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
                this.getView().setVisible(Boolean.TRUE, "scoresystem");
                scoreSystem.setMustInput(Boolean.TRUE);
            } else {
                this.getView().setVisible(Boolean.FALSE, "scoresystem");
            }

            // 隐藏绩效汇总设置
            this.getView().setVisible(Boolean.FALSE, "mplevelset");
            ComboEdit mplevelset = this.getControl("mplevelset");
            mplevelset.setMustInput(Boolean.FALSE);

            if (OperationStatus.ADDNEW.equals(this.getPermOpStatus())) {
                this.getModel().setValue("ismplevelexchange", Boolean.FALSE);
            }

            // 勾选等级互换时，绩效汇总设置取自设规则
            if (HRStringUtils.equals("true", String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
                this.getModel().setValue("mplevelset", GradeRuleSrcEnum.SETTINGSELF.getValue());
            } else {
                this.getModel().setValue("mplevelset", null);
            }

            // 自设规则时显示绩效等级
            if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(),
                String.valueOf(this.getModel().getValue("mplevelset")))) {
                this.getView().setVisible(Boolean.TRUE, "sumperflevel");
                BasedataEdit sumperlevel = this.getControl("sumperflevel");
                sumperlevel.setMustInput(Boolean.TRUE);
            } else {
                this.getView().setVisible(Boolean.FALSE, "sumperflevel");
                this.getView().setEnable(Boolean.TRUE, "sumperflevel");
            }

        } else {
            // 小数位保留数、精度隐藏
            this.getView().setVisible(Boolean.FALSE, "mpnumaccuracy");

            this.getView().setVisible(Boolean.FALSE, "mpscaletype");

            // 新建时重置互换选项
            if (OperationStatus.ADDNEW.equals(this.getPermOpStatus())) {
                this.getModel().setValue("ismpsopexchange", Boolean.FALSE);
            }
            if (OperationStatus.ADDNEW.equals(this.getPermOpStatus())) {
                this.getModel().setValue("ismplevelexchange", Boolean.TRUE);
            }

            // 评分分制
            this.getView().setVisible(Boolean.FALSE, "scoresystem");

            // 勾选等级互换时显示绩效汇总设置
            if (HRStringUtils.equals("true", String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
                this.getView().setVisible(Boolean.TRUE, "mplevelset");
                ComboEdit mplevelset = this.getControl("mplevelset");
                mplevelset.setMustInput(true);
            } else {
                this.getView().setVisible(Boolean.FALSE, "mplevelset");
                ComboEdit mplevelset = this.getControl("mplevelset");
                mplevelset.setMustInput(false);
            }
            if (OperationStatus.ADDNEW.equals(this.getPermOpStatus())) {
                this.getModel().setValue("mplevelset", GradeRuleSrcEnum.KEEPSAME.getValue());
            }

            // 如果勾选等级互换，则显示绩效等级
            if (HRStringUtils.equals("true", String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
                this.getView().setVisible(Boolean.TRUE, "sumperflevel");
            } else {
                this.getView().setVisible(Boolean.FALSE, "sumperflevel");
            }

            // 当绩效汇总规则设置等于自设规则时，绩效等级可编辑
            if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(),
                String.valueOf(this.getModel().getValue("mplevelset")))) {
                this.getView().setEnable(Boolean.TRUE, "sumperflevel");
            }
            // 当绩效汇总规则设置等于同源规则时，不显示绩效等级
            if (HRStringUtils.equals(GradeRuleSrcEnum.KEEPSAME.getValue(),
                String.valueOf(this.getModel().getValue("mplevelset")))) {
                this.getView().setVisible(Boolean.FALSE, "sumperflevel");
            }

        }

    }

}
