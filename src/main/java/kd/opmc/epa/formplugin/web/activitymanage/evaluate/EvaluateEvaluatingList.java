/*
 * Serves the list of evaluation objects that sit in the evaluating node of one activity, with the
 * activity and node index taken from the page's custom parameters. setFilter narrows the query to
 * those rows. For each page, beforePackageData loads participation records, current-node details,
 * running-flow text and waiting-send ids into instance fields, and packageData reads them row by
 * row to fill the computed columns. Clicks and toolbar buttons go through invokeOperation, so
 * beforeDoOperation can cancel or take over and afterDoOperation opens the follow-up pages. Ending
 * an evaluation is a two-pass flow: a modal form collects input, and its close callback invokes
 * the same operation again with option variables.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;
import kd.opmc.epa.business.domain.activitymanage.enums.ActRecordStartTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.epa.formplugin.web.utils.ShowConfigTipsUtils;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcForCusDomainService;
import kd.opmc.pbs.common.utils.CommonResultBo;
import kd.opmc.pbs.common.utils.OpmcDateUtils;

/**
 * 评估管理-进行中列表插件
 */
public final class EvaluateEvaluatingList extends EvalObjBaseList {
    /**
     * Keyed by evaluation object id and replaced each time beforePackageData loads a page;
     * setActRecordFormatValue reads it to fill the start type and start time columns.
     */
    private Map<Long, List<DynamicObject>> actRecordMap = new ConcurrentHashMap<>(16);
    /**
     * Evaluation object id to a map of display strings; packageData reads the keys currentnode,
     * duration, currenthandler and assessprocess from it.
     */
    private Map<Long, Map<String, String>> curNodeMap = new ConcurrentHashMap<>(16);
    /**
     * Keyed by the running flow instance id (evalflowins.id), not by evaluation object id, and
     * read only by setRuFlowInfoValue.
     */
    private Map<Long, String> ruFlowInfoMap =new ConcurrentHashMap<>(16);
    private static final String EVAL_SCH_MONITOR_OP = "evalschmonitor";
    private static final String SEND_TODO_TASK_OP = "sendtodotask";
    /**
     * The ap and lab keys come in pairs: click maps both controls of a pair to the same operation.
     */
    private static final String EVAL_MONITOR_AP = "evalmonitorap";
    private static final String EVAL_MONITOR_LAB = "evalmonitorlab";
    private static final String SEND_EVAL_TASK_AP = "sendevaltaskap";
    private static final String SEND_EVAL_TASK_LAB = "sendevaltasklab";
    private static final String EPA_NOTPARTICIPATEEVAL = "epa_notparticipateeval";
    private static final String END_EVAL_CLOSE_BACK_BYMODEL = "endEvalCloseBackByModel";
    private static final String EVALFLOW_NAME = "evalflow_name";
    private static final String EMPLOYEE_NAME = "employee_name";
    /**
     * Used both as a filter property that setFilter swaps for an id condition and as the column
     * key that packageData fills with 1 or 0.
     */
    private static final String WAITTING_SEND = "waittingsend";//待发送
    /**
     * Page cache key holding the waiting-send id list as a JSON array string, written in
     * beforePackageData and read in setFilter.
     */
    private static final String WAITTING_IDS = "waittingIds";//待发送的考核对象ID
    /**
     * Replaced on every beforePackageData and used by packageData for a membership test per row.
     */
    private List<Long> waittingSendIds = new ArrayList<>(10);//待发送的考核对象ID

    @Override
    public void initialize() {
        super.initialize();
        // Without this registration click would not receive events from these four controls.
        addClickListeners(EVAL_MONITOR_AP, EVAL_MONITOR_LAB, SEND_EVAL_TASK_AP, SEND_EVAL_TASK_LAB);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();

        // Only the evaluation flow name F7 in the filter panel is narrowed; other fields keep the
        // base class behaviour.
        if ("evalflow.name".equals(fieldName)) {
            // 添加考核方案范围过滤
            List<QFilter> qFilters = args.getQfilters();
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // The activity custom parameter must be set by whoever opened this list, because the
            // activity record is loaded from it.
            Long activityId = (Long) customParams.get("activity");
            AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
            DynamicObject activityDy = assessActivityApplicationService.queryOne(activityId);
            long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
            // An id of 0 means the activity has no flow of its own, so the flow of its execute
            // scheme is used instead.
            if (perfWorkFlowId == 0L) {
                perfWorkFlowId = activityDy.getLong("executescheme.perfworkflow.id");
            }
            PerfWorkFlowDomainService perfWorkFlowDomainService = new PerfWorkFlowDomainService();
            // flowtype=2评估流程方案
            List<Long> ids = perfWorkFlowDomainService.queryFlowById(perfWorkFlowId, "2");
            // When no flow ids are found no filter is added, so the F7 lists its choices without
            // this restriction.
            if (CollectionUtils.isEmpty(ids)) {
                return;
            }
            qFilters.add(new QFilter("id", "in", ids));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case EVAL_MONITOR_AP:
            case EVAL_MONITOR_LAB:
                // 评估流程监控
                getView().invokeOperation(EVAL_SCH_MONITOR_OP);
                break;
            case SEND_EVAL_TASK_AP:
            case SEND_EVAL_TASK_LAB:
                // 发送评估任务
                getView().invokeOperation(SEND_TODO_TASK_OP);
                break;
            default:
                break;
        }

    }

    /**
     * Opens the evaluation task page for the activity and node, but only when the activity has
     * evaluating flows; otherwise it shows a no-data tip.
     */
    private void showSendEvalTaskView() {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        Map<Object, Long> flowMap = actEvalObjManageApplicationService.getEvaluatingFlowsMap(activityId);
        // Only the keys of the flow map are used, as the primary keys of the flows to load.
        DynamicObject[] flows = actEvalObjManageApplicationService.queryFlowByPkValue(flowMap.keySet());
        if (Objects.isNull(flows) || flows.length <= 0) {
            getView().showTipNotification(ResManager.loadKDString("暂无数据", "EvaluateEvaluatingList_0", "opmc-epa-formplugin", new Object[0]));
            return;
        }

        // The cast unboxes the custom parameter, so nodeindex must be set by the opener.
        int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_evaltaskmanage");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The page id joins the parent page id, form id, activity id (empty text when null) and
        // node index; for example parent "P", activity 9, node 2 gives "Pepa_evaltaskmanage92", so
        // repeated opens for the same activity and node use one page id.
        baseShowParameter.setPageId(this.getView().getPageId() + "epa_evaltaskmanage" + (Objects.isNull(activityId) ? "" : activityId.toString()) + nodeIndex);
        baseShowParameter.setCustomParam("activity", activityId);
        baseShowParameter.setCustomParam("nodeindex", nodeIndex);
        this.getView().showForm(baseShowParameter);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        String fieldName = event.getFieldName();
        switch (fieldName) {
            case EMPLOYEE_NAME:
                // 查看评分记录
                this.showEvalDetailForm();
                break;
            case EVALFLOW_NAME:
                // 查看评估方案
                this.showWorkflowForm();
                break;
			default:
				break;
        }
        // Cancelling stops the default hyperlink action, so only the form opened above appears.
        args.setCancel(true);
    }

    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");

        // Every query is limited to the activity, the evaluating node status, the in-progress
        // assess status and the node index passed in by the opener.
        final QFilter qFilter = new QFilter("activity", "=", activityId)
                .and("nodestatus", "=", AssessNodeStatusEnum.EVALUATING.getStatus())
                .and("assessstaus", "=", AssessStausEnum.HAVE_IN_HAND.getStatus())
                .and("nodeindex", "=", nodeIndex);
        List<QFilter> filterList = filterEvent.getQFilters();
        filterList.add(qFilter);

        QFilter actIdFilter = null;
        for (QFilter filter : filterList) {
            // The waiting-send filter value "1" keeps only ids from the cached waiting list; any
            // other string excludes them.
            if (WAITTING_SEND.equals(filter.getProperty())) {//处理待发送
                Object value = filter.getValue();
                if (value instanceof String) {
                    String qcp = "1".equals(value) ? "in" : "not in";
                    String ids = getView().getPageCache().get(WAITTING_IDS);
                    // The cache holds the text written in beforePackageData, which parseArray
                    // turns back into a list of Long.
                    List<Long> idList = JSONObject.parseArray(ids, Long.class);
                    actIdFilter = new QFilter("id", qcp, idList);
                }
            }
        }
        // The waittingsend condition is taken out and the id condition built above is added in its
        // place; if several were present, the last one read wins.
        filterList.removeIf(filter -> WAITTING_SEND.equals(filter.getProperty()));
        if (actIdFilter != null) {
            filterList.add(actIdFilter);
        }
    }

    /**
     * Opens the result form of the focused row in view mode, in a new tab whose page id is the
     * parent page id plus the row key, so the same object maps to one page id.
     */
    private void showEvalDetailForm() {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_actevalobj_evalres");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(getFocusRowPkId());
        baseShowParameter.setPageId(this.getView().getPageId() + this.getFocusRowPkId().toString());
        this.getView().showForm(baseShowParameter);
    }

    /**
     * Loads the focused evaluation object to read its evalflow reference, then opens the assess
     * workflow form read-only with flowType "2" and assessruleid 0.
     */
    private void showWorkflowForm() {
        Object focusRowPkId = this.getFocusRowPkId();
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        DynamicObject[] objects = actEvalObjManageApplicationService.queryByPkValues(new Object[]{focusRowPkId});
        // Relies on the query returning the focused row with an evalflow set; an empty array or a
        // null reference would throw here.
        Object flowId = objects[0].getDynamicObject("evalflow").getPkValue();
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_assessworkflow");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setCustomParam("assessruleid", 0L);
        baseShowParameter.setPkId(flowId);
        baseShowParameter.setPageId(this.getView().getPageId() + "epa_assessworkflow" + flowId);
        baseShowParameter.setCustomParam("flowType","2");
        this.getView().showForm(baseShowParameter);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> columns = args.getListColumns();
        for (IListColumn listColumn : columns) {
            // The model's data entity is passed to the tips utility as context for each column.
            DynamicObject dy = this.getModel().getDataEntity();
            //2.1 评估流程状态
            if (StringUtils.equals("evalflowins.procstatus", listColumn.getListFieldKey()) && listColumn instanceof ListColumn) {
                ShowConfigTipsUtils.showListColumnTips((ListColumn)listColumn, "procstatus", "pbs_flowruproc", dy);
                continue;
            }
            //2.2评估流程审批
            if (StringUtils.equals("assessprocess", listColumn.getListFieldKey()) && listColumn instanceof ListColumn) {
                ShowConfigTipsUtils.showListColumnTips((ListColumn)listColumn, "assessprocess", "epa_actevalobj", dy);
            }
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        super.beforePackageData(dataEvent);

        DynamicObjectCollection pageData = dataEvent.getPageData();
        boolean selectedAllRows = ((ListModel) dataEvent.getSource()).isSelectedAllRows();
        // On an empty page there is nothing to look up, nor when all rows are selected and the
        // page's rows are already loaded; in both cases the maps and the waiting list keep
        // whatever the last load stored.
        if (pageData.isEmpty() || selectedAllRows
                && pageData.stream().allMatch(actObj -> actRecordMap.containsKey(actObj.getLong("id")))) {
            return;
        }
        List<Long> actObjIds = pageData.stream()
                .map(actObj -> actObj.getLong("id"))
                .collect(Collectors.toList());
        ActivityEvaluationObjectApplicationService evaluationObjectApplicationService = new ActivityEvaluationObjectApplicationService();
        // 获取参与活动记录
        actRecordMap = evaluationObjectApplicationService.queryActRecordByActObjIds(actObjIds);
        //获取考核对象当前评估节点信息
        this.curNodeMap = evaluationObjectApplicationService.queryEvaluatingCurNodeByObjIds(actObjIds, AssessNodeStatusEnum.EVALUATING.getNodeId());
        // 运行流程视图信息
        List<Long> flowInsIds = pageData.stream().map(actObj -> actObj.getLong("evalflowins.id")).collect(Collectors.toList());
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        ruFlowInfoMap = actEvalObjManageApplicationService.getFlowInfo(flowInsIds);


        // 设置待发送值
        Long activityId = (Long)getView().getFormShowParameter().getCustomParam("activity");
        // The waiting-send ids cover the whole activity, not just this page, so the setFilter id
        // condition can match rows on any page.
        waittingSendIds = actEvalObjManageApplicationService.getWaittingSendByActivityId(activityId);
        // List.toString on Long values gives text like "[101, 102]", which is also a valid JSON
        // array for setFilter to parse.
        getView().getPageCache().put(WAITTING_IDS, waittingSendIds.toString());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if (HRStringUtils.equals(operateKey, EVAL_SCH_MONITOR_OP)) {
            // 查询评估方案，若为空则不允许进行监控
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
            Map<Object, Long> flowMap = actEvalObjManageApplicationService.getEvaluatingFlowsMap(activityId);
            // Cancelling here also stops afterDoOperation, so the monitor page never opens when
            // there are no flows.
            if (ObjectUtils.isEmpty(flowMap)) {
                getView().showTipNotification(ResManager.loadKDString("暂无数据", "EvaluateEvaluatingList_0", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }

        if (HRStringUtils.equals(operateKey, "donothing_endeval")) {
            AbstractOperate source = (AbstractOperate) args.getSource();
            OperateOption option = source.getOption();
            // The first call, from the toolbar, carries no activityId and is cancelled so the
            // modal can collect input; endEvalBack calls again with activityId set, and that call
            // goes through.
            if (!option.containsVariable("activityId")) {
                // 无参数取消执行
                args.setCancel(true);
                // 结束评估
                this.showEndEvalPage();
            }
        }
        if (HRStringUtils.equals(operateKey, "skipnode")) {
            FlowRuProcForCusDomainService flowRuProcForCusDomainService =
                    new FlowRuProcForCusDomainService();
            // The selected objects are loaded with their running flow instance ids, which are used
            // to find each object's current node.
            DynamicObject[] evaObjDyns = getEvalObjsWithScore();
            List<Long> ruProcIdList = Arrays.stream(evaObjDyns)
                    .map(evaObj -> evaObj.getLong("evalflowins.id"))
                    .collect(Collectors.toList());
            List<Long> evaObjIdList = Arrays.stream(evaObjDyns)
                    .map(evaObj -> evaObj.getLong("id"))
                    .collect(Collectors.toList());
            FlowRuProcEntityService flowRuProcEntityService =
                    new FlowRuProcEntityService();
            DynamicObject[] ruProcDyns =
                    flowRuProcEntityService.loadRuProcByIds(ruProcIdList);
            // Maps each evaluation object id to the current node id of its running flow; if two
            // flows name the same object, the later one is kept.
            Map<Long, Long> needSkipNodeMap =
                    Arrays.stream(ruProcDyns).collect(Collectors.toMap(
                            k -> k.getLong("actevalobj"),
                            v -> v.getLong("currentnode.id"), (v1, v2) -> v2));
            int failedSize = 0;
            // Returning here leaves the operation uncancelled and shows no message.
            if(null == needSkipNodeMap || needSkipNodeMap.isEmpty()){
                return;
            }
            CommonResultBo skipResult = flowRuProcForCusDomainService.skipSpecifiedNodes(needSkipNodeMap);
            List<Long> canActiveEvaObjIdList = new ArrayList<>(10);
            canActiveEvaObjIdList.addAll(evaObjIdList);
            // With code 1 the detail map keys are taken as the object ids that failed; they are
            // dropped so that only the rest have their nodes activated with flow type "2".
            if(skipResult.getCode() == 1) {
                Map<Long, String> errorMap = skipResult.getDetailMap();
                if (null != errorMap && !errorMap.isEmpty() && !CollectionUtils
                        .isEmpty(errorMap.keySet())) {
                    failedSize = errorMap.size();
                    canActiveEvaObjIdList.removeAll(errorMap.keySet());
                }
                if (!CollectionUtils.isEmpty(canActiveEvaObjIdList)) {
                    flowRuProcForCusDomainService.activeNodes(canActiveEvaObjIdList, "2");
                }
            }
            // Example: 5 selected and 2 keys in the error map give "5 selected, 3 skipped, 2
            // failed".
            int successedSize = evaObjIdList.size() - failedSize;
            String msg = ResManager.loadKDString("共选择数据条数：{0}，跳过成功{1}条，失败{2}条。", "EvaluateEvaluatingList_8",
                    "opmc-epa-formplugin", new Object[]{evaObjIdList.size(), successedSize, failedSize});
            this.getView().showTipNotification(msg);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        switch (operateKey) {
            case "refresh":
                // Refreshing also updates the evaluate counts, which the list reload alone does
                // not do.
                ActManageUtils.refreshEvaluateCount(getView());
                break;
            case EVAL_SCH_MONITOR_OP:
                // 评估流程监控
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("epa_evalflowmonitor");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
                parameter.setCustomParam("activity", activityId);
                parameter.setCustomParam("objectscope", this.getView().getFormShowParameter().getCustomParam("objectscope"));
                // The page id is the form id plus this list's page id, so each list has one
                // monitor page id.
                parameter.setPageId("epa_evalflowmonitor" + getView().getPageId());
                parameter.setHasRight(true);
                this.getView().showForm(parameter);
                break;
            case SEND_TODO_TASK_OP:
                // 发送评估任务
                this.showSendEvalTaskView();
                break;
            case "reseteval":
                // 重置评估
                this.getView().invokeOperation("refresh");
                break;
            case "donothing_evalprocessview":
                // 评估流程视图
                this.transferFlowMonitor();
                break;
            case "push":
                // 催办
                evalObjPush();
                break;
			default:
				break;
        }
    }

    /**
     * Sends reminders for the selected objects and chooses the message from the counts: mixed
     * results give a detail dialog, zero successes give a tip, and otherwise a success notice
     * appears; for example 3 successes and 1 failure open the dialog with the failure text.
     */
    private void evalObjPush() {
        List<Long> objIds = getEvaluationObjectIds();
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        // 催办
        PushResultBo pushResultBo = actEvalObjManageApplicationService.pushByObjIds(objIds, activityId);
        if (pushResultBo.getFailCount() > 0 && pushResultBo.getSuccessCount() > 0) {
            String title = ResManager.loadKDString("共选择数据条数：{0}，可催办评估任务总条数：{1}，催办成功：{2}，失败：{3}。", "EvaluateEvaluatingList_1", "opmc-epa-formplugin",
                    new Object[]{pushResultBo.getObjCount(), pushResultBo.getTaskCount(), pushResultBo.getSuccessCount(), pushResultBo.getFailCount()});
            this.getView().showMessage(title, pushResultBo.getFailMessage(), MessageTypes.Default);
        } else if (pushResultBo.getSuccessCount() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("共选择数据条数：{0}，可催办评估任务总条数：0，催办失败。", "EvaluateEvaluatingList_2", "opmc-epa-formplugin", new Object[]{pushResultBo.getObjCount()}));
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("共选择数据条数：{0}，可催办评估任务总条数：{1}，全部催办成功。", "EvaluateEvaluatingList_3", "opmc-epa-formplugin", new Object[]{pushResultBo.getObjCount(), pushResultBo.getTaskCount()}));
        }
    }

    /**
     * 获取选择的考核对象ID
     *
     * @return 考核对象ID
     */
    private List<Long> getEvaluationObjectIds() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Each key is turned into text and parsed, so a non-numeric primary key would throw
        // NumberFormatException.
        return Arrays.stream(selectedRows.getPrimaryKeyValues()).map((row) -> Long.parseLong(row.toString())).collect(Collectors.toList());
    }

    /**
     * Opens the generic list of pbs_flowrumonitor filtered to this activity and workflowtype "2",
     * in a tab whose page id is tied to this list's page id.
     */
    private void transferFlowMonitor() {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("pbs_flowrumonitor");
        ListFilterParameter list = new ListFilterParameter();
        list.getQFilters().add(new QFilter("activity", "=", activityId));
        list.getQFilters().add(new QFilter("workflowtype", "=", "2"));
        parameter.setListFilterParameter(list);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setPageId("pbs_flowrumonitor" + this.getView().getPageId());
        parameter.setHasRight(true);
        this.getView().showForm(parameter);
    }

    /**
     * Opens the end-evaluation modal with the activity, operation type and the number of selected
     * rows as text; on close, closedCallBack is routed back by the action id
     * END_EVAL_CLOSE_BACK_BYMODEL.
     */
    private void showEndEvalPage() {
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(EPA_NOTPARTICIPATEEVAL);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("activity", activityId);
        showParameter.setCustomParam("operationType", "1"); // 1-结束评估
        showParameter.setCustomParam("evalCount", Integer.toString(getSelectedRows().size()));
        showParameter.setCloseCallBack(new CloseCallBack(this, END_EVAL_CLOSE_BACK_BYMODEL));
        this.getView().showForm(showParameter);
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        Object source = evt.getSource();
        //处理级联
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
            // The map is null when the object has no current-node entry, and setNodeFormatValue
            // then leaves the cell unchanged.
            Map<String, String> map = curNodeMap.get(evt.getRowData().getLong("id"));
            switch (columnDesc.getKey()) {
                case "currentnode":
                    //处理当前节点字段
                    setNodeFormatValue(evt, map, "currentnode");
                    break;
                case "duration":
                    //处理当前节点停留时长字段
                    setNodeFormatValue(evt, map, "duration");
                    break;
                case "currenthandler":
                    //处理当前节点停留评估人字段
                    setNodeFormatValue(evt, map, "currenthandler");
                    break;
                case "starttype":
                    //处理评估启动方式
                    setActRecordFormatValue("starttype", evt);
                    break;
                case "assessstarttime":
                    //处理评估启动时间
                    setActRecordFormatValue("createtime", evt);
                    break;
                case "ruflowinfo":
                    // 处理评估流程当前节点、当前评估人
                    setRuFlowInfoValue(evt);
                default:
                    break;
            }
        } else {
            // 处理评估流程审批
            String key = ((AbstractColumnDesc) evt.getSource()).getKey();
            if ("assessprocess".equals(key)) {
                Map<String, String> map = curNodeMap.get(evt.getRowData().getLong("id"));
                setNodeFormatValue(evt, map, "assessprocess");
            } else
            if (WAITTING_SEND.equals(key)) { //处理待发送
                Long id = evt.getRowData().getLong("id");
                // contains compares Long values with equals, so the row shows 1 when its id is in
                // the waiting list and 0 otherwise.
                Integer value = waittingSendIds.contains(id)? 1: 0;
                evt.setFormatValue(value);
            }
        }
    }

    private void setNodeFormatValue(PackageDataEvent evt, Map<String, String> map, String fieldKey) {
        // A missing map or an empty value leaves the cell's default format value in place.
        if (map == null || ObjectUtils.isEmpty(map.get(fieldKey))) {
            return;
        }
        evt.setFormatValue(map.get(fieldKey));
    }

    /**
     * 处理评估启动方式和评估启动时间
     *
     * @param key       字段特殊标识
     * @param dataEvent 事件对象
     */
    private void setActRecordFormatValue(String key, PackageDataEvent dataEvent) {
        DynamicObject actEvalObj = dataEvent.getRowData();
        List<DynamicObject> actRecords = actRecordMap.get(actEvalObj.getLong("id"));
        if (CollectionUtils.isEmpty(actRecords)) {
            return;
        }

        // Takes the first record for the evaluating node with the page's nodeindex and evaluating
        // status; rows without such a record keep their default value.
        String nodeIndex = String.valueOf((int) this.getView().getFormShowParameter().getCustomParam("nodeindex"));
        DynamicObject record = actRecords.stream()
                .filter(actRecord -> actRecord.getLong("assessnode") == AssessNodeStatusEnum.EVALUATING.getNodeId().longValue())
                .filter(actRecord -> HRStringUtils.equals(actRecord.getString("nodeindex"), nodeIndex))
                .filter(actRecord -> HRStringUtils.equals(actRecord.getString("nodestatus"), AssessNodeStatusEnum.EVALUATING.getStatus()))
                .findFirst()
                .orElse(null);
        if (record == null) {
            return;
        }

        String curValue = record.getString(key);
        // Known start type codes become localized labels; any other code is shown as stored.
        if ("starttype".equals(key)) {
            if (HRStringUtils.equals(ActRecordStartTypeEnum.AUTO_START.getCode(), curValue)) {
                curValue = ResManager.loadKDString("自动启动", "EvaluateEvaluatingList_9", "opmc-epa-formplugin", new Object[0]);
            } else if (HRStringUtils.equals(ActRecordStartTypeEnum.MANUAL_START.getCode(), curValue)) {
                curValue = ResManager.loadKDString("手动启动", "EvaluateEvaluatingList_10", "opmc-epa-formplugin", new Object[0]);
            }
        } else if (HRStringUtils.equals("createtime", key)) {
            // The creation time is formatted through OpmcDateUtils rather than shown as the raw
            // date.
            curValue = OpmcDateUtils.formatTimeUser(record.getDate(key));
        }
        dataEvent.setFormatValue(curValue);
    }

    private void setRuFlowInfoValue(PackageDataEvent dataEvent) {
        DynamicObject actEvalObj = dataEvent.getRowData();
        if (actEvalObj != null) {
            Long ruFlowId = actEvalObj.getLong("evalflowins.id");
            // An id of 0 is treated as no running flow, and the cell is left as it is.
            if (ruFlowId != null && ruFlowId != 0) {
                String ruFlowInfo = ruFlowInfoMap.get(ruFlowId);
                if (!HRStringUtils.isEmpty(ruFlowInfo)) {
                    dataEvent.setFormatValue(ruFlowInfo);
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // A null or non-map return value, as when the modal closes without data, is ignored.
        Map<String, Object> returnMap = getReturnMap(returnData);
        if (returnMap == null) {
            return;
        }
        if (StringUtils.equals(closedCallBackEvent.getActionId(), END_EVAL_CLOSE_BACK_BYMODEL)) {
            // 结束评估回调
            endEvalBack(returnMap);
            return;
        }
    }

    /**
     * activityId is always set, so the second donothing_endeval call passes the check in
     * beforeDoOperation; score, level and reason are added only when the modal returned them.
     */
    private void endEvalBack(Map<String, Object> returnMap) {
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");

        Object score = returnMap.get("score");
        String level = (String) returnMap.get("level");
        Object reason = returnMap.get("reason");

        // 结束评估操作参数设置
        OperateOption option = OperateOption.create();
        option.setVariableValue("activityId", String.valueOf(activityId));
        if (score != null) {
            option.setVariableValue("score", String.valueOf(score));
        }
        if (level != null) {
            option.setVariableValue("level", level);
        }
        if (reason != null) {
            option.setVariableValue("reason", String.valueOf(reason));
        }

        // 结束评估
        OperationResult result = getView().invokeOperation("donothing_endeval", option);

        // The total is the current selection size, and failures are counted from the operation's
        // errors and validation messages.
        int totalCount = getSelectedRows().size();
        if (result != null) {
            List<IOperateInfo> allErrors = result.getAllErrorOrValidateInfo();
            int failCount = allErrors != null ? allErrors.size() : 0;
            // Example: 4 selected rows with 1 error give success 3 and failure 1, and the detail
            // dialog lists each error message on its own line.
            int successCount = totalCount - failCount;
            if (failCount == 0) {
                getView().showSuccessNotification(ResManager.loadKDString("结束评估成功", "EvaluateEvaluatingList_4", "opmc-epa-formplugin", new Object[0]));
            } else {
                StringBuilder failMsg = new StringBuilder();
                for (IOperateInfo error : allErrors) {
                    failMsg.append(error.getMessage()).append("\n");
                }
                // The resource text is loaded without arguments, so MessageFormat fills its three
                // placeholders here.
                String title = MessageFormat.format(ResManager.loadKDString("数据总条数：{0}，成功：{1}，失败：{2}。", "EvaluateEvaluatingList_5", "opmc-epa-business", new Object[0]), totalCount, successCount, failCount);
                getView().showMessage(title, failMsg.toString(), MessageTypes.Default);
            }
        }
        // The list and the evaluate counts are refreshed even when the operation returns null, so
        // ended objects leave the list.
        getView().invokeOperation("refresh");
        ActManageUtils.refreshEvaluateCount(getView());
    }

    /**
     * Returns the callback data as a map only when it is one; any other type gives null, and the
     * unchecked cast assumes string keys.
     */
    private Map<String, Object> getReturnMap(Object returnData) {
        if (returnData == null) {
            return null;
        }
        if (returnData instanceof Map) {
            return (Map<String, Object>) returnData;
        }
        return null;
    }

    /**
     * Loads the selected evaluation objects through the domain service, with score data, for the
     * skip-node step in beforeDoOperation.
     */
    private DynamicObject[] getEvalObjsWithScore() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map((row) -> Long.parseLong(row.toString())).toArray(Long[]::new);
        ActivityEvaluationObjectDomainService evaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        return evaluationObjectDomainService.queryEvalObjWithScoreById(Arrays.asList(evalObjectIdList));
    }
}
