/*
 * Backs the list of evaluation objects whose targets have been formulated within one assessment
 * activity, whose id comes from the form's "activity" custom parameter. setFilter limits the rows
 * to that activity's formulated objects. beforePackageData loads node records and formulate-flow
 * data for the current page into instance maps, and packageData then reads those maps to fill the
 * dynamic date and forwarder columns cell by cell, so the two must run in that order. Print,
 * reset, roll-back-to-node and roll-back-to-handler each pass through confirmation or validation
 * dialogs. Their callbacks re-invoke the operation with marker variables and then refresh the
 * list.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjPrintPaintDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.common.utils.OperationServiceUtil;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * Holds three per-page lookup maps that beforePackageData fills and packageData reads: node
 * records by object id, formulate-flow instance by object id, and forwarder name by flow instance
 * id.
 */
public final class TargetFormulatedList extends EvalObjBaseList {


    /**
     * 指标单表单标识
     */
    private static final String EPA_INDICATOR_SINGLE = "epa_indicator_single";

    /**
     * Keyed by evaluation object id, with that object's activity node records as values.
     * beforePackageData replaces it for each page, and setFormatValue reads it to find the
     * target-formulated record behind the start and end date columns.
     */
    Map<Long, List<DynamicObject>> ACT_RECORD_MAP = new ConcurrentHashMap<>(16);
    /**
     * 制定流程负责人
     */
    private static final String FORMULATE_FLOW_INFO = "formulateflowinfo";
    /**
     * 转发人
     */
    private Map<Long, String> EVALUATOR_MAP = new ConcurrentHashMap<>(16);
    /**
     * 评估流程
     */
    private Map<Long, Long>EVAL_FLOW_MAP = new ConcurrentHashMap<>(16);

    /**
     * 制定流程负责人
     */
    public void setFormulateLowInfo(PackageDataEvent evt) {
        // Resolves the forwarder in two lookups. The row id gives the formulate-flow instance id
        // through EVAL_FLOW_MAP, and that instance id gives the name through EVALUATOR_MAP. For
        // example, row 1001 mapped to instance 5001 shows whatever EVALUATOR_MAP holds under 5001.
        Object source = evt.getSource();
        if (source instanceof kd.bos.entity.list.column.DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
            if (FORMULATE_FLOW_INFO.equals(columnDesc.getKey())) {
                DynamicObject rowData = evt.getRowData();
                // With no row data, or no forwarder info loaded for the page, the cell is left
                // without a format value.
                if (rowData != null && !EVALUATOR_MAP.isEmpty()) {
                    Long  id = rowData.getLong("id");
                    String formulator = EVALUATOR_MAP.get(EVAL_FLOW_MAP.get(id));
                    evt.setFormatValue(formulator);
                }
            }
        }
    }
    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        // Runs once per page before the per-cell packageData calls, and loads everything those
        // calls need in a few batch queries instead of one query per row.
        DynamicObjectCollection pageData = dataEvent.getPageData();
        boolean selectedAllRows = ((ListModel) dataEvent.getSource()).isSelectedAllRows();
        //全选且本页数据已查询时不做查询,避免全选将业务库数据查询得太多
        if (!pageData.isEmpty() && (!selectedAllRows
                || !pageData.stream().allMatch(dc -> EVAL_FLOW_MAP.containsKey(dc.getLong("id"))))) {
            // A new map for each page keeps rows from the previous page from leaking into this
            // one.
            EVAL_FLOW_MAP = new HashMap<>(16);
            List<Long> actObjIds = pageData.stream().map(dc -> dc.getLong("id")).collect(Collectors.toList());

            AssessActivityDomainService activityDomainService = new AssessActivityDomainService();
            //节点信息
            ACT_RECORD_MAP = activityDomainService.queryActRecordByActId(actObjIds);

            ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
            // Keyed by evaluation object id, so each page row can be matched to its stored object
            // and its formulate-flow fields.
            Map<Long, DynamicObject> objectMap = actEvalObjManageApplicationService.queryEvalObjById(actObjIds);
            List<Long> flowInsIds = new ArrayList<>(16);
            for(DynamicObject datum:pageData){
                DynamicObject dynamicObject = objectMap.get(datum.getLong("id"));
                // Rows with no stored object are skipped, so they get no flow mapping and their
                // forwarder cell stays empty.
                if(HRObjectUtils.isEmpty(dynamicObject)){
                    continue;
                }
                // The instance mapping is stored for every matched row, but only rows whose
                // formulate flow id is non-zero add their instance id to the forwarder query.
                EVAL_FLOW_MAP.put(datum.getLong("id"),dynamicObject.getLong("formulateflowins.id"));
                if(dynamicObject.getLong("formulateflow.id")!=0){
                    flowInsIds.add(dynamicObject.getLong("formulateflowins.id"));
                }
            }
            //查询流程信息，获取转发人
            if(!flowInsIds.isEmpty()){
                // The result is keyed by flow instance id, which is the same key
                // setFormulateLowInfo reads through EVAL_FLOW_MAP.
                EVALUATOR_MAP = actEvalObjManageApplicationService.getFlowInfo(flowInsIds);
            }
        }
    }

    /**
     * @描述: F7参照前，设置过滤条件标签
     * @参数: BeforeFilterF7SelectEvent args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Narrows two filter-panel lookups: indicator groups to the current activity, and
        // formulate flows to those of the activity's performance workflow.
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if ("indigroup.name".equals(fieldName)) {
            Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
            List<QFilter> qFilters = args.getQfilters();
            // Indicator groups are limited to the activity taken from the form's custom
            // parameters.
            qFilters.add(new QFilter("activity", "=", activityId));
        } else if ("formulateflow.name".equals(fieldName)) {
            List<QFilter> qFilters = args.getQfilters();

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Long activityId = (Long) customParams.get("activity");

            AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
            // 查询考核活动信息
            DynamicObject activityDy = assessActivityApplicationService.queryOne(activityId);

            PerfWorkFlowDomainService perfWorkFlowDomainService = new PerfWorkFlowDomainService();
            // Flow ids come from the activity's perfworkflow together with the fixed argument "1".
            List<Long> ids = perfWorkFlowDomainService.queryFlowById(activityDy.getLong("perfworkflow.id"), "1");
            if (CollectionUtils.isEmpty(ids)) {
                // When no flow ids are found, no id filter is added and the lookup keeps only the
                // filters already present.
                return;
            }

            qFilters.add(new QFilter("id", "in", ids));
        }
    }

    @Override
    public void packageData(PackageDataEvent dataEvent) {
        // Dispatches on the dynamic text column key. The start date comes from the node record's
        // "createtime", the end date from its "endTime", and the forwarder column from the flow
        // maps. Other columns are left as the base class formats them.
        Object source = dataEvent.getSource();
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
            switch (columnDesc.getKey()) {
                case "formulatestartdate":
                    setFormatValue("createtime", dataEvent);
                    break;
                case "formulateenddate":
                    setFormatValue("endTime", dataEvent);
                    break;
               case FORMULATE_FLOW_INFO:
                   setFormulateLowInfo(dataEvent);
                   break;
                default:
            }
        }
    }

    private void setFormatValue(String fieldKey, PackageDataEvent dataEvent) {
        // Takes the first node record of the row's object that matches the target-formulated node
        // id, node index and status, and copies the given field into the cell. With no records or
        // no match, the cell keeps its default value.
        DynamicObject actEvalObj = dataEvent.getRowData();
        List<DynamicObject> actRecords = ACT_RECORD_MAP.get(actEvalObj.getLong("id"));
        if (ObjectUtils.isEmpty(actRecords)) {
            return;
        }
        DynamicObject record = actRecords.stream().filter(actRecord ->
                        actRecord.getLong("assessnode") == AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId())
                .filter(actRecord -> HRStringUtils.equals(actRecord.getString("nodeindex"), ProcessManageApEnum.TARGET_FORMULATED.getLabId()))
                .filter(actRecord -> HRStringUtils.equals(actRecord.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()))
                .findFirst().orElse(null);
        if (record == null) {
            return;
        }
        dataEvent.setFormatValue(record.get(fieldKey));
    }


    /**
     * 设置基础列表过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        // Restricts the list to the formulated object ids of the activity from the custom
        // parameters.
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        ActEvalObjAdjApplicationService actEvalObjAdjApplicationService = new ActEvalObjAdjApplicationService();
        List<Long> objIds = actEvalObjAdjApplicationService.queryFormulatedObjIdByActivityId(activityId);
        QFilter filter = new QFilter("id", "in", objIds);

        List<QFilter> qFilters = filterEvent.getQFilters();
        // Existing filters on the organisation and employee id are rewritten in place to use boid,
        // before the activity id filter is appended.
        for (QFilter qFilter : qFilters) {
            // 组织和员工改为按 boid 过滤
            if (HRStringUtils.equals(qFilter.getProperty(), "perffilev.id")) {
                qFilter.__setProperty("perffilev.boid");
            }
            if (HRStringUtils.equals(qFilter.getProperty(), "employee.id")) {
                qFilter.__setProperty("employee.boid");
            }
        }
        filterEvent.getQFilters().add(filter);
        // Shows the most recently modified objects first.
        filterEvent.setOrderBy("modifytime desc");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Gates three operations: print checks the selection size, reset asks for confirmation,
        // and roll-back-to-handler is diverted into its dialog flow.
        super.beforeDoOperation(args);
        // 获取操作
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // 按方案打印
        if ("indicatorprint".equals(operateKey)) {
            // 获取选中的行
            Object[] selectedRows = getSelectedRows().getPrimaryKeyValues();
            // 未选中行，不通过
            if (selectedRows.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择打印的评估对象", "TargetFormulatedList_0", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 超过100条数据不能打印
            if (selectedRows.length > 100) {
                // Exactly 100 selected rows still pass and 101 are cancelled, so
                // handleIndicatorPrint never builds a PDF for more than 100 objects.
                this.getView().showErrorNotification(ResManager.loadKDString("最多支持打印考核表份数：100。", "TargetFormulatedList_1", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        } else if ("reset".equals(operateKey)) {
            // beforeResetOp may cancel the operation and show a confirmation instead.
            beforeResetOp(args);
        } else if ("rollbackhandler".equals(operateKey) && !op.getOption().containsVariable("ruTaskId")) {
            showRollBackHandlerConfirm();
            args.setCancel(true);
        }
    }

    /**
     * 指标制定列表页 重置 操作前验证
     */
    private void beforeResetOp(BeforeDoOperationEventArgs args) {
        // 是否系统调用
        AbstractOperate source = (AbstractOperate) args.getSource();
        // The variable defaults to "false". confirmCallBack sets it to "true" when it re-invokes
        // reset, so that call skips the confirmation and runs.
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if (HRStringUtils.equals(systemInvoke, "true")) {
            return;
        }
        // 选中行
        ListSelectedRowCollection selectedRows = getSelectedRows();
        int size = selectedRows.size();
        // With nothing selected, the operation is not cancelled here and continues unchanged.
        if (size > 0) {
            CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
            // The message goes through custom terminology, with {0} filled by the selection count;
            // for example, 3 selected rows give a message naming 3 objects.
            String msg = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("选中的{0}个制定对象将退回至指标制定环节“待制定”状态，" +
                            "同时通过制定流程制定的指标将被保留，确定要“重置”吗？",
                    "TargetFormulatedList_14",
                    "opmc-epa-formplugin", new Object[]{size}));
            // The callback id "reset" is the case confirmCallBack switches on to start the real
            // reset.
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("reset", this));
            // The original call always stops here. The reset only runs once the user confirms.
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "refresh":
                Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
                // After a refresh, the formulated count for the activity is recalculated on this
                // view.
                ActManageUtils.refreshFormulatedCount(this.getView(), activityId);
                break;
            case "indicatorprint":
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    // The PDF is built only when the operation itself succeeded, after
                    // beforeDoOperation has already checked the selection size.
                    handleIndicatorPrint();
                }
                break;
            case "reset":
                // 刷新本列表
                this.getView().invokeOperation("refresh");
                break;
            case "rollbacknode":
                // The roll-back-to-node dialog is opened after the operation completes, with its
                // own validation.
                showRollBackNodeConfirm();
                break;
            case "rollbackhandler":
                // No post-handling here; closedCallBack reports the result and refreshes after the
                // dialog.
                break;
            default:
                break;
        }
    }

    /**
     * 退回节点
     */
    private void showRollBackNodeConfirm() {
        // 获取选中的行主键id
        Object[] selectedRows = getSelectedRows().getPrimaryKeyValues();
        // Every selected object is checked, and the epa_rollbacknode dialog opens only if all of
        // them sit at the target-formulated node and status and share one formulate flow.
        if (selectedRows.length <= 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择退回的评估对象", "TargetFormulatedList_3", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activity");
        // Stays 0 when the parameter is missing or is not a Long, which leads to the system-error
        // tip below.
        Long activityId = 0L;
        if (activityIdObj instanceof Long) {
            // 获取当前考核活动
            activityId = (Long) activityIdObj;
        }
        if (activityId == 0L) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("系统错误，请联系管理员。", "TargetFormulatedList_4", "opmc-epa-formplugin", new Object[0]));
            return;
        }

        // 1、校验选中对象锁在同一流程范围内
        AssessActivityDomainService activityDomainService = new AssessActivityDomainService();
        DynamicObject activityDy = activityDomainService.loadSingle(activityId);

        // 2、校验选中对象节点状态是否在同一流程
        ActivityEvaluationObjectDomainService objectDomainService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] dynamicObjects = objectDomainService.queryActevalObjs(selectedRows);

        // 先查询此流程的所有节点
        List<Long> flowIds = new ArrayList<>(16);
        List<String> errorMsg = new ArrayList<>(16);
        Map<Long, String> nodeNameMap = new HashMap<>(16);

        if (activityDy != null) {
            long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
            PerfWorkFlowDomainService perfWorkFlowDomainService = new PerfWorkFlowDomainService();
            // 获取流程信息
            DynamicObject workFlowDynObj = perfWorkFlowDomainService.loadSingleWorkFlow(perfWorkFlowId);

            if (workFlowDynObj != null) {
                DynamicObjectCollection workEntryEntity = workFlowDynObj.getDynamicObjectCollection("entryentity");
                // 考核对象流程节点名称
                if (workEntryEntity != null) {
                    // Maps workflow node id to its custom display name for the error text. A
                    // duplicate node id keeps the later entry.
                    nodeNameMap = workEntryEntity.stream().collect(Collectors.toMap(data -> data.getDynamicObject("node").getLong("id"), data -> data.getString("customname"), (key1, key2) -> key2));
                }
            }
        }
        // Each object falls into one of three cases. A missing node or status aborts at once with
        // a tip. Target-formulated node and status is accepted unless there is no formulate flow.
        // Any other node or status is recorded as an error naming the node and status.
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject formulateFlow = dynamicObject.getDynamicObject("formulateflow");

            Long accessNode = dynamicObject.getLong("assessnode.id");
            String nodeStatus = dynamicObject.getString("nodestatus");
            if (accessNode == null || accessNode.longValue() == 0 || HRStringUtils.isEmpty(nodeStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("{0}（{1}）：绩效流程进度已不在“指标制定-已完成”，不支持退回制定。",
                        "TargetFormulatedList_5",
                        "opmc-epa-formplugin",
                        new Object[]{dynamicObject.getString("employee.name"), dynamicObject.getString("employee.empnumber")}));
                return;
            } else if (AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId().equals(accessNode)
                    && AssessNodeStatusEnum.TARGET_FORMULATED.getStatus().equals(nodeStatus)) {
                // 指标由统一派发产生，不支持退回
                if (HRObjectUtils.isEmpty(formulateFlow)) {
                    errorMsg.add(ResManager.loadKDString("{0}（{1}）：该制定对象的指标由“统一派发”产生，不支持退回，建议使用“重置”功能。",
                            "TargetFormulatedList_7", "opmc-epa-formplugin",
                            new Object[]{dynamicObject.getString("employee.name"), dynamicObject.getString("employee.empnumber")}
                    ));
                    // Objects without a formulate flow count under flow id 0, so mixing them with
                    // flowed objects fails the same-flow check.
                    flowIds.add(0L);
                } else {
                    flowIds.add(formulateFlow.getLong("id"));
                }
                // 当前环节状态为制定环节才可以发起退回
            } else {
                String nodeErrMsg = ResManager.loadKDString("{0}（{1}）：制定流程当前所在的“节点”及“状态”不支持退回制定（节点：{2}，状态：{3}）。",
                        "TargetFormulatedList_6",
                        "opmc-epa-formplugin", new Object[]{
                                dynamicObject.getString("employee.name"),
                                dynamicObject.getString("employee.empnumber"),
                                nodeNameMap.get(accessNode),
                                AssessNodeStatusEnum.getEnumByIdAndStatus(accessNode, nodeStatus).getText()
                        });
                errorMsg.add(nodeErrMsg);
                if (formulateFlow != null) {
                    flowIds.add(formulateFlow.getLong("id"));
                } else {
                    flowIds.add(0L);
                }
            }
        }

        // A mixed selection is rejected before any per-object error is shown. For example, flows
        // [7, 7, 0] become [7, 0], a size of 2, so the selection is refused.
        List<Long> collect = flowIds.stream().distinct().collect(Collectors.toList());
        if (collect.size() > 1) {
            this.getView().showErrorNotification(ResManager.loadKDString(" 需要选择同一流程下的制定对象，请重新选择。", "TargetFormulatedList_8",
                    "opmc-epa-formplugin", new Object[0]));
            return;
        }

        // 如果有错误提示，则根据错误条数，进行提示
        if (!errorMsg.isEmpty()) {
            // Several errors are shown as a summary that counts every selected row as failed and
            // none as succeeded. A single error is shown as a notification.
            if (errorMsg.size() > 1) {
                this.getView().showMessage(ResManager.loadKDString("数据总条数：{0}，退回成功：{1}，失败：{2}。", "TargetFormulatedList_9",
                                "opmc-epa-formplugin", new Object[]{selectedRows.length, 0, selectedRows.length}),
                        String.join("\n", errorMsg), MessageTypes.Default);
            } else {
                this.getView().showErrorNotification(errorMsg.get(0));
            }
            return;
        }

        List<Long> evalIds = Arrays.stream(dynamicObjects).map(dyc -> dyc.getLong("id")).collect(Collectors.toList());
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("actevalobj", evalIds);
        // The type is "0" for one object and "1" for several. The activity id and flow instance
        // are taken from the first object, and all objects share one flow at this point.
        showParameter.setCustomParam("type", evalIds.size() == 1 ? "0" : "1");
        showParameter.setCustomParam("activityId", dynamicObjects[0].getLong("activity.id"));
        showParameter.setCustomParam("PROC_RU_ID", dynamicObjects[0].getLong("formulateflowins.id"));
        showParameter.setFormId("epa_rollbacknode");
        // The action id "rollbacknode" routes the dialog's return data to closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "rollbacknode"));
        this.getView().showForm(showParameter);
    }

    /**
     * 退回制定人
     */
    private void showRollBackHandlerConfirm() {
        // 获取选中的行主键id
        Object[] selectedRows = getSelectedRows().getPrimaryKeyValues();
        // Only exactly one object is allowed. The roll-back is first validated on the server
        // before its dialog is opened.
        if (selectedRows.length <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择退回的评估对象", "TargetFormulatedList_3", "opmc-epa-formplugin", new Object[0]));
            return;
        }

        // 仅支持对单个制定对象退回制定人
        if (selectedRows.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持对单个制定对象退回制定人，请重新选择。", "TargetFormulatedList_10", "opmc-epa-formplugin", new Object[0]));
            return;
        }

        // The primary keys are cast to Long for the operation call.
        Long[] selectedIds = Arrays.stream(selectedRows).map(x->(Long)x).toArray(Long[]::new);
        //执行调用单据验证操作
        OperateOption preOption = OperateOption.create();
        preOption.setVariableValue("ishasright", "true");
        // 跳过数据权限校验
        preOption.setVariableValue("skipCheckDataPermission","true");
        // 退回人校验变量
        preOption.setVariableValue("onlyvalidate","true");
        // Runs rollbackhandler on epa_actevalobj in validate-only mode, with the permission
        // variables set, so failures show up before the dialog opens.
        OperationResult preResult = OperationServiceUtil.localInvokeOperation(selectedIds, "epa_actevalobj", "rollbackhandler", preOption);
        // A null result counts as passing. On failure, the first detailed validation message is
        // preferred over the general result message.
        if (preResult != null && !preResult.isSuccess()){
            String errMsg = preResult.getMessage();
            List<ValidateResult> validateErrors = preResult.getValidateResult() == null ? Collections.emptyList() : preResult.getValidateResult().getValidateErrors();
            if(!ObjectUtils.isEmpty(validateErrors)){
                List<OperateErrorInfo> allErrorInfo = validateErrors.get(0).getAllErrorInfo();
                if(!ObjectUtils.isEmpty(allErrorInfo)){
                    errMsg = allErrorInfo.get(0).getMessage();
                }
            }
            this.getView().showTipNotification(errMsg);
            return;
        }

        ActivityEvaluationObjectDomainService objectDomainService = new ActivityEvaluationObjectDomainService();
        // Reloads the selected object to pass its activity and flow instance id to the
        // epa_rollbackhandler dialog.
        DynamicObject[] dynamicObjects = objectDomainService.queryActevalObjs(selectedRows);
        List<Long> evalIds = Arrays.stream(dynamicObjects).map(dyc -> dyc.getLong("id")).collect(Collectors.toList());
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("actevalobj", evalIds);
        showParameter.setCustomParam("activityId", dynamicObjects[0].getLong("activity.id"));
        showParameter.setCustomParam("PROC_RU_ID", dynamicObjects[0].getLong("formulateflowins.id"));
        showParameter.setFormId("epa_rollbackhandler");
        showParameter.setCloseCallBack(new CloseCallBack(this, "rollbackhandler"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the two roll-back dialogs. Null return data means the dialog closed without a
        // choice, and nothing happens.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // 退回人
        if (HRStringUtils.equals("rollbackhandler", actionId)) {
            if (returnData == null) {
                return;
            }
            if (returnData instanceof Map) {
                Map<String, Object> dataMap = (Map<String, Object>) returnData;
                // 发起退回制定人操作
                String ruTaskId = (String) dataMap.get("ruTaskId");
                String backReason = (String) dataMap.get("backReason");
                OperateOption option = OperateOption.create();
                // Setting ruTaskId lets beforeDoOperation pass this call through to the real
                // roll-back operation.
                option.setVariableValue("ruTaskId", ruTaskId);
                option.setVariableValue("backReason", backReason);
                OperationResult result = this.getView().invokeOperation("rollbackhandler", option);
                if (result != null) {
                    String message = result.getMessage();
                    String title = message;
                    String detail = "";
                    // The result message is split at its first newline. For example, "A\nB\nC"
                    // gives the title "A" and the detail "B\nC". Without a newline the whole
                    // message becomes the title and the detail is empty.
                    if (message != null && message.contains("\n")) {
                        title = message.substring(0, message.indexOf("\n"));
                        detail = message.substring(message.indexOf("\n") + 1);
                    }
                    this.getView().showMessage(title,
                            detail, MessageTypes.Default);
                }
                // Refreshes whatever the operation result was, as long as the dialog returned a
                // map.
                this.getView().invokeOperation("refresh");
            }
        }
        if (HRStringUtils.equals("rollbacknode", actionId)) {
            if (returnData == null) {
                return;
            }
            if (returnData instanceof Map) {
                // The node dialog returns its own title and detail, which are shown unchanged
                // before the refresh.
                Map<String, String> resultMap = (Map<String, String>) returnData;
                this.getView().showMessage(resultMap.get("title"), resultMap.get("detail"), MessageTypes.Default);
                this.getView().invokeOperation("refresh");
            }
        }
    }
    /**
     * 指标打印
     */
    private void handleIndicatorPrint() {
        // 获取选中的行
        Object[] selectedRows = getSelectedRows().getPrimaryKeyValues();
        ActEvalObjPrintPaintDomainService evalObjPrintPaintDomainService = new ActEvalObjPrintPaintDomainService();
        // Builds one PDF for all selected objects and returns its preview URL. An empty URL is
        // reported as an upload error.
        String previewUrl = evalObjPrintPaintDomainService.buildIndicatorPrintPdf(selectedRows);
        if (HRStringUtils.isEmpty(previewUrl)) {
            this.getView().showTipNotification(ResManager.loadKDString("上传文件出错，请联系管理员。", "TargetFormulatedList_11", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        // 显示预览页面
        FormShowParameter para = new FormShowParameter();
        para.setFormId("epa_printpreview");
        // Opens the preview in a new main tab, passing the URL as "src" and a reservedSpace flag
        // in the open style.
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, String> reservedSpace = Maps.newHashMap();
        reservedSpace.put("reservedSpace", "true");
        para.getOpenStyle().setCustParam(reservedSpace);
        // 设置预览的url
        para.setCustomParam("src", previewUrl);
        this.getView().showForm(para);
    }

    /**
     * 超链接点击事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only the employee_name link is handled: the default navigation is cancelled and the
        // focused row opens read-only in epa_indicator_single.
        super.billListHyperLinkClick(args);
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        String fieldName = event.getFieldName();
        if (HRStringUtils.equals(fieldName, "employee_name")) {
            args.setCancel(true);
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setPkId(this.getFocusRowPkId());
            baseShowParameter.setFormId(EPA_INDICATOR_SINGLE);
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setCustomParam("is_batch", "true");
            baseShowParameter.setCustomParam("from", "epa_targetformulated");
            // 设置为查看状态
            baseShowParameter.setStatus(OperationStatus.VIEW);

            // The page id combines the list page, this list's form tag and the row key, so each
            // row gets its own tab and clicking the same row again reuses that page id.
            String pageId = this.getView().getPageId() + "_" + "epa_targetformulated" + "_" + this.getFocusRowPkId();
            baseShowParameter.setPageId(pageId);
            this.getView().showForm(baseShowParameter);
        }
    }

    /**
     * 重置弹窗回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes result continues; any other result leaves the selection untouched.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (!MessageBoxResult.Yes.equals(result)) {
            return;
        }
        switch (callBackId) {
            case "reset":
                // Without the activity permission, an error is shown and no reset is run.
                if (!checkActivityPermission()) {
                    break;
                }
                OperateOption resetOp = OperateOption.create();
                // 跳过前置检查
                resetOp.setVariableValue("systeminvoke", "true");
                resetOp.setVariableValue("OP_SOURCE", ProcessManageApEnum.TARGET_FORMULATED.getFormId());
                this.getView().invokeOperation("reset", resetOp);
                break;
            default:
        }
    }

    private boolean checkActivityPermission() {
        // Checks a fixed permission item on epa_activity. A failure shows an error and returns
        // false, which stops the reset in confirmCallBack.
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
        if (!isPass) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。",
                    "TargetFormulatedList_12", "opmc-epa-formplugin", new Object[0]));
        }
        return isPass;
    }
}
