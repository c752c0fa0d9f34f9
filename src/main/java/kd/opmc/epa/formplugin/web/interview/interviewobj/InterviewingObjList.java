/*
 * List page for the interview objects of one interview activity that are still in the in-hand
 * status. The activity id comes from the "interact" custom parameter and is used both to filter
 * the rows and to scope the reset, interprocess, push and interend operations. Before each page of
 * rows is packaged, beforePackageData loads every row's flow instance, current node and node tasks
 * and caches display text in CUR_NODE_MAP and OBJ_FLOWINFO_MAP. packageData then only reads those
 * maps to fill the dynamic text columns, so it depends on beforePackageData having run for the
 * same page. The reset operation runs twice: first from the page, where it is cancelled behind a
 * confirm box, then again from confirmCallBack marked as a system call.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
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
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;
import kd.opmc.epa.business.domain.interview.entity.EndInterResultBo;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService;
import kd.opmc.epa.business.utils.InterViewObjUtils;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;
import kd.opmc.epa.formplugin.web.utils.InterviewSchemeSearchUtils;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 进入面谈阶段面谈对象List插件
 */
public final class InterviewingObjList extends HRDataBaseList {
    /**
     * Operation key handled in afterDoOperation to urge the open interview tasks of the selected
     * objects.
     */
    private static final String PUSH_OBJ = "pushobj";

    /**
     * Keyed by interview object id; each inner map holds "currentnode", "duration",
     * "currenthandler" and "assessprocess" text. beforePackageData replaces the whole map for each
     * page, and until then it is empty, so packageData finds no entry and leaves those cells
     * unformatted.
     */
    private Map<Long, Map<String, String>> CUR_NODE_MAP = new ConcurrentHashMap<>(16);

    /**
     * Interview object id to flow-info text from InterviewObjApplication, read only for the
     * "ruflowinfo" column; it is replaced together with CUR_NODE_MAP.
     */
    private Map<Long, String> OBJ_FLOWINFO_MAP = new ConcurrentHashMap<>(16);

    /**
     * Control key registered for click events in initialize.
     */
    private static final String INTER_PROCESS_AP = "interprocessap";

    /**
     * List field whose hyperlink opens the flow form of the clicked row.
     */
    private static final String INTERFLOW_NAME = "interflow_name";


    @Override
    public void initialize() {
        super.initialize();
        // 增加按钮事件监听
        this.addClickListeners(INTER_PROCESS_AP);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only interflow_name gets its own action; every hyperlink click is cancelled afterwards,
        // so the default behaviour never runs for any other field either.
        super.billListHyperLinkClick(args);
        // 获得事件标识
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // 跳转
        if (INTERFLOW_NAME.equals(fieldName)) {
            showInterFlowForm();
        }
        // 取消原本的事件
        args.setCancel(true);
    }

    /**
     * interflow_name字段点击跳转至绩效流程界面
     */
    private void showInterFlowForm() {
        // The focused row's primary key is cast to Long, so the list's key must be a Long value.
        Object focusRowPkId = this.getFocusRowPkId();
        InterviewObjDomainService INTERVIEW_OBJ_DOMAIN_SERVICE = new InterviewObjDomainService();
        DynamicObject interObj = INTERVIEW_OBJ_DOMAIN_SERVICE.queryInterViewObjectById((Long) focusRowPkId);
        // Nothing opens when the object no longer exists or has no flow assigned.
        if (interObj == null) {
            return;
        }
        if (interObj.getDynamicObject("interflow") == null) {
            return;
        }
        // The flow's primary key becomes both the form's pkId and part of its page id.
        Object flowId = interObj.getDynamicObject("interflow").getPkValue();

        BaseShowParameter baseShowParameter = new BaseShowParameter();
        // The flow opens read-only in a new main tab.
        baseShowParameter.setFormId("epa_assessworkflow");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(flowId);
        // Page id joins the current page id, the form id and the flow id, so each flow opened from
        // this page gets its own page id.
        baseShowParameter.setPageId(this.getView().getPageId() + "epa_assessworkflow" + flowId);
        // 流程类型参数
        baseShowParameter.setCustomParam("flowType", "3");
        baseShowParameter.setCustomParam("assessruleid", 0L);
        this.getView().showForm(baseShowParameter);
    }


    /**
     * 列表冻结列设置
     *
     * @param args 入参
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        // Sequence, photo, name and number columns are frozen; a column missing from this list
        // view returns null and is skipped.
        List<String> fixedColumnList =
                Arrays.asList("fseq", "employee.headsculpture", "employee.name", "employee.empnumber");
        fixedColumnList.forEach(t -> {
            if (args.getListColumn(t) != null) {
                args.getListColumn(t).setFixed(true);
            }
        });
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        // The scheme search conditions are appended to the event's own filter list before super
        // runs.
        List<QFilter> qFilters = evt.getQFilters();
        InterviewSchemeSearchUtils.assembleSchemeSearchFilter(qFilters);

        super.setFilter(evt);
        // 所属面谈阶段及指定状态过滤
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("interact");
        // Added after super so that every query is limited to the current activity and to objects
        // in the in-hand status.
        QFilter statusFilter = new QFilter("interact", "=", activityId)
                .and("interstatus", "=", InterStatusEnum.HAVE_IN_HAND.getStatus());
        evt.getQFilters().add(statusFilter);
        // 排序
        evt.setOrderBy("modifytime desc");
    }


    /**
     * 操作执行前处理
     *
     * @param args 参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();

        // 校验面谈处理权限
        if (!InterViewObjUtils.checkInterViewProcessPermission(this.getView())) {
            args.setCancel(true);
            return;
        }

        String operateKey = op.getOperateKey();
        // Reset may cancel itself inside beforeResetOp to ask for confirmation first.
        if ("reset".equals(operateKey)) {
            // 重置操作
            beforeResetOp(args);
        } else if ("interprocess".equals(operateKey)) {
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("interact");
            InterviewObjDomainService INTERVIEW_OBJ_DOMAIN_SERVICE = new InterviewObjDomainService();

            // Reads only ids of this activity's objects whose interflowins is not one of the two
            // given values; it only checks that at least one exists.
            DynamicObject[] dynamicObjects = INTERVIEW_OBJ_DOMAIN_SERVICE.queryByActAndNotEqualInterflowins("id",
                    activityId, new String[]{"10", "50"});
            if (dynamicObjects == null || dynamicObjects.length == 0) {
                // With no matching rows a tip is shown and the page does not open, but the
                // operation itself is not cancelled.
                this.getView().showTipNotification(ResManager.loadKDString("暂无数据。", "InterviewingObjList_0", "opmc-epa-formplugin", new Object[0]));
                return;
            }
            // 打开面谈过程页面
            FormShowParameter baseShowParameter = new FormShowParameter();
            baseShowParameter.setFormId("epa_interprocess");
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setStatus(OperationStatus.EDIT);
            // Page id depends only on the activity, so every open of this activity's process page
            // uses the same page id.
            baseShowParameter.setPageId("epa_interprocess" + activityId.toString());
            baseShowParameter.setCustomParam("interact", activityId);
            this.getView().showForm(baseShowParameter);
        }
    }

    /**
     * 重置操作执行前先进行提示
     *
     * @param args 参数
     */
    private void beforeResetOp(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate) args.getSource();
        OperateOption option = source.getOption();
        // The flag defaults to "false" when unset; confirmCallBack sets it to "true" so the second
        // reset skips the prompt.
        String systemInvoke = option.getVariableValue("systeminvoke", "false");
        // 系统调用不校验
        if (HRStringUtils.equals(systemInvoke, "true")) {
            return;
        }
        // 页面操作要进行提示及校验
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        int size = selectedRows.size();
        // With no rows selected nothing is prompted or cancelled and the reset continues as is.
        if (size > 0) {
            CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = new CustomTerminologyDomainService();
            // The selected count fills {0}, e.g. 3 rows give "已选择人数：3，…", and the text is then
            // passed through custom terminology.
            String msg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(
                    ResManager.loadKDString("已选择人数：{0}，重置后面谈对象将退回至待面谈，确定重置？",
                            "InterviewingObjList_2", "opmc-epa-formplugin", new Object[]{size}));
            // 确认提示
            getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("reset", this));
            // 取消原本的事件
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Runs after each operation and does not check whether it succeeded.
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "refresh":
                // 刷新
                getView().getParentView().invokeOperation("refreshnum");
                getView().sendFormAction(getView().getParentView());
                break;
            case PUSH_OBJ:
                // 推送
                interObjPush();
                break;
            case "interend":
                // 结束
                doInterEndOp();
                // After ending, this list is refreshed first, then the parent's counts.
                this.getView().invokeOperation("refresh");
                this.getView().getParentView().invokeOperation("refreshnum");
                this.getView().sendFormAction(this.getView().getParentView());
                break;
            case "reset":
                // Reloads the list after the confirmed, system-invoked reset runs.
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only a Yes result continues; closing or cancelling the box leaves the data unchanged.
        if (!MessageBoxResult.Yes.equals(result)) {
            return;
        }
        switch (callBackId) {
            case "reset":
                // 重置
                OperateOption resetOp = OperateOption.create();
                // 当前操作是系统调用
                resetOp.setVariableValue("systeminvoke", "true");
                // Marks the source page of the reset as the interview-object list.
                resetOp.setVariableValue("OP_SOURCE", "epa_interviewingobj");
                this.getView().invokeOperation("reset", resetOp);
                break;
            default:
                break;
        }
    }


    /**
     * 结束面谈处理
     */
    private void doInterEndOp() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Keys are converted through toString, so both numeric and text primary keys parse, but a
        // non-numeric key would throw.
        List<Long> objIds =
                Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString()))
                        .collect(Collectors.toList());
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("interact");
        InterviewObjDomainService INTERVIEW_OBJ_DOMAIN_SERVICE = new InterviewObjDomainService();
        // The domain service ends the interviews of the selected objects within this activity and
        // returns success, failure and total counts.
        EndInterResultBo endInterResultBo = INTERVIEW_OBJ_DOMAIN_SERVICE.endEvaObjInterview(objIds, activityId);
        // 构造提示字符串
        if (endInterResultBo.getFailCount() == 0) {
            getView().showSuccessNotification(
                    ResManager.loadKDString("结束成功", "InterviewingObjList_3", "opmc-epa-formplugin", new Object[0]));
        } else {
            String failMessage = endInterResultBo.getFailMessage();
            // A single failed object shows its failure text directly; with more objects a summary
            // title, e.g. "数据总条数：5，结束成功：3，失败：2。", is shown with the failure text as the detail.
            if (endInterResultBo.getObjCount() == 1) {
                getView().showTipNotification(failMessage);
            } else {
                String title = ResManager.loadKDString("数据总条数：{0}，结束成功：{1}，失败：{2}。",
                        "InterviewingObjList_4", "opmc-epa-formplugin",
                        new Object[]{endInterResultBo.getObjCount(), endInterResultBo.getSuccessCount(), endInterResultBo.getFailCount()});
                getView().showMessage(title, failMessage, MessageTypes.Default);
            }

        }
    }

    /**
     * 面谈推送任务
     */
    private void interObjPush() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // Same key conversion as in doInterEndOp.
        List<Long> objIds =
                Arrays.stream(primaryKeyValues).map(id -> Long.parseLong(id.toString())).collect(Collectors.toList());
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("interact");

        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
        // Urges the open tasks of the selected objects; the result counts objects, urgeable tasks,
        // successes and failures.
        PushResultBo pushResultBo = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.pushByInterObjIds(objIds, activityId);

        // 构造提示字符串
        if (pushResultBo.getFailCount() > 0 && pushResultBo.getSuccessCount() > 0) {
            String title = ResManager.loadKDString("共选择数据条数：{0}，可催的办面谈任务总条数：{1}，催办成功：{2}，失败：{3}。",
                    "InterviewingObjList_5", "opmc-epa-formplugin",
                    new Object[]{pushResultBo.getObjCount(), pushResultBo.getTaskCount(), pushResultBo.getSuccessCount(),
                            pushResultBo.getFailCount()});
            getView().showMessage(title, pushResultBo.getFailMessage(), MessageTypes.Default);
        } else if (pushResultBo.getSuccessCount() == 0) {
            // Any result with zero successes, including having no urgeable task at all, shows only
            // the object count.
            getView().showTipNotification(
                    ResManager.loadKDString("共选择面谈对象个数：{0}，可催办的面谈任务条数：0，催办失败。",
                            "InterviewingObjList_6", "opmc-epa-formplugin",
                            new Object[]{pushResultBo.getObjCount()}));
        } else {
            // Reached only with successes and no failures.
            getView().showSuccessNotification(
                    ResManager.loadKDString("共选择数据条数：{0}，可催办的面谈任务总条数：{1}，全部催办成功。",
                            "InterviewingObjList_7", "opmc-epa-formplugin",
                            new Object[]{pushResultBo.getObjCount(), pushResultBo.getTaskCount()}));
        }
    }

    /**
     * 加载列表数据行前：取当前节点审核人列表
     *
     * @param evt 事件
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
        DynamicObjectCollection datas = evt.getPageData();
        ListModel source = (ListModel) evt.getSource();

        // In select-all mode with the page's rows already loaded, or for an empty page, nothing is
        // loaded and both maps keep their previous contents.
        boolean selectedAllRows = source.isSelectedAllRows();

        if (!datas.isEmpty() && (!selectedAllRows
                || !datas.stream().allMatch(obj -> CUR_NODE_MAP.containsKey(obj.getLong("id"))))) {
            // Both initial values are replaced below; the sizes are only capacity hints.
            Map<Long, Long> objIdProcMap = new HashMap<>(16);
            List<Long> procIds = new ArrayList<>(10);
            // 取面谈对象、当前流程id
            List<Long> interObjIds =
                    datas.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
            // 查询面谈对象的流程实例
            String selectFiled = "id,interflowins";
            InterviewObjEntityService INTERVIEW_OBJ_ENTITY_SERVICE = new InterviewObjEntityService();
            DynamicObject[] interObjs = INTERVIEW_OBJ_ENTITY_SERVICE.queryInterviewobjsById(selectFiled,
                    interObjIds);

            // If an id occurs twice, the later flow instance wins.
            objIdProcMap =
                    Arrays.stream(interObjs).collect(Collectors.toMap(obj -> obj.getLong("id"),
                            obj -> obj.getLong("interflowins.id"), (v1, v2) -> v2));
            // Flow instance ids are collected in row order and may repeat when objects share an
            // instance.
            procIds = Arrays.stream(interObjs).map(obj -> obj.getLong("interflowins.id"))
                    .collect(Collectors.toList());
            Map<Long, Map<String, String>> ret = new HashMap<>(objIdProcMap.size());
            // 查询流程实例及当前节点
            FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = new FlowRuProcApplicationService();
            // curNodeMap is keyed by flow instance id, matching the values of objIdProcMap.
            DynamicObject[] procs = FLOW_RU_PROC_APPLICATION_SERVICE.queryProcByProcIds(procIds);
            Map<Long, DynamicObject> curNodeMap = new HashMap<>(procs.length);
            for (DynamicObject proc : procs) {
                curNodeMap.put(proc.getLong("id"), proc.getDynamicObject("currentnode"));
            }
            // 查询当前节点的任务
            List<Long> curNodeIds =
                    Arrays.stream(procs).map(x -> x.getLong("currentnode.id")).collect(Collectors.toList());
            Map<Long, List<DynamicObject>> curNodeTaskMap =
                    FLOW_RU_PROC_APPLICATION_SERVICE.queryTaskByNodeIds(curNodeIds);

            // One timestamp for the whole page, so every row's duration is measured against the
            // same moment.
            Date date = new Date();
            for (Map.Entry<Long, Long> objIdProcId : objIdProcMap.entrySet()) {
                Map<String, String> tempMap = new HashMap<>(4);
                // An object without a loaded instance or current node gets the placeholders "-",
                // "0d", "-" and "0/0".
                DynamicObject currentNode = curNodeMap.get(objIdProcId.getValue());
                if (currentNode != null) {
                    tempMap.put("currentnode", currentNode.getString("name"));
                    // 持续天数
                    tempMap.put("duration", DateUtils.getIntervalDays(date,
                            currentNode.getDate("starttime")) + "d");
                    List<DynamicObject> tasks = curNodeTaskMap.get(currentNode.getLong("id"));
                    // Only a node with no task entry at all gets "-"; an empty list is passed
                    // through and gives "".
                    tempMap.put("currenthandler", tasks == null ? "-" : getCurrentHandlerStr(tasks));
                    tempMap.put("assessprocess", tasks == null ? "0/0" : getNodeHandlerNumber(tasks));
                } else {
                    tempMap.put("currentnode", "-");
                    tempMap.put("duration", "0d");
                    tempMap.put("currenthandler", "-");
                    tempMap.put("assessprocess", "0/0");
                }
                ret.put(objIdProcId.getKey(), tempMap);
            }
            // A fresh map is assigned rather than cleared, so rows from the previous page do not
            // remain.
            CUR_NODE_MAP = ret;
            InterviewObjApplication INTERVIEW_OBJ_APPLICATION = new InterviewObjApplication();
            OBJ_FLOWINFO_MAP = INTERVIEW_OBJ_APPLICATION.getFlowInfoByObjIds(interObjIds);
        }

    }

    /**
     * 列表的文本列在这个事件里赋值
     *
     * @param evt 事件
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        Object source = evt.getSource();
        // Only dynamic text columns are filled here; other columns keep the values super set.
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;

            // May be null when the row was not cached, which setNodeFormatValue handles by doing
            // nothing.
            Map<String, String> map = CUR_NODE_MAP.get(evt.getRowData().getLong("id"));
            switch (columnDesc.getKey()) {
                case "duration":
                    setNodeFormatValue(evt, map, "duration");
                    break;
                case "currenthandler":
                    setNodeFormatValue(evt, map, "currenthandler");
                    break;
                case "ruflowinfo":
                    // A row with no cached flow info gets a null format value.
                    evt.setFormatValue(OBJ_FLOWINFO_MAP.get(evt.getRowData().getLong("id")));
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * 设置持续天数等字段值
     */
    private void setNodeFormatValue(PackageDataEvent evt, Map<String, String> map, String fieldKey) {
        // A missing row map or an empty value leaves the cell as it was, which covers the "" from
        // getCurrentHandlerStr.
        if (map == null) {
            return;
        }
        if (ObjectUtils.isEmpty(map.get(fieldKey))) {
            return;
        }
        evt.setFormatValue(map.get(fieldKey));

    }


    /**
     * 处理当前处理人展示字符串
     *
     * @param tasks 任务处理
     * @return 展示
     */
    private String getCurrentHandlerStr(List<DynamicObject> tasks) {
        StringBuilder sb = new StringBuilder();

        // Keeps only tasks still waiting for or under handling, leaving out processed ones, and
        // groups them by flow role id; the role order follows the resulting HashMap.
        Map<Long, List<DynamicObject>> taskMap =
                tasks.stream().filter(task -> {
                    FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(
                            task.getString("taskstatus"));
                    return status == FlowRuTaskStatusEnum.NOT_ACTIVE ||
                            status == FlowRuTaskStatusEnum.WAITING ||
                            status == FlowRuTaskStatusEnum.PROCESSING ||
                            status == FlowRuTaskStatusEnum.BE_WAITTING ||
                            status == FlowRuTaskStatusEnum.RETURNED ||
                            status == FlowRuTaskStatusEnum.PENDING;
                }).collect(
                        Collectors.groupingBy(tas -> tas.getLong("flowrurole.id")));

        for (Map.Entry<Long, List<DynamicObject>> entry : taskMap.entrySet()) {
            if (CollectionUtils.isNotEmpty(entry.getValue())) {
                // Each role group starts with the role type name of its first task and a
                // full-width colon.
                sb.append(entry.getValue().get(0).getString("flowrurole.roletype.name")).append('：');
                for (DynamicObject taskDetail : entry.getValue()) {
                    // Handlers are written as name（number）, or just the name when the number is
                    // blank, each followed by a comma.
                    sb.append(taskDetail.getString("handler.name"));
                    String handlerNumber = taskDetail.getString("handler.number");
                    if (HRStringUtils.isBlank(handlerNumber)) {
                        sb.append('，');
                    } else {
                        sb.append('（').append(handlerNumber).append('）').append('，');
                    }
                }
                // Removes the comma after the group's last handler, then closes the group with a
                // semicolon, e.g. "R：N1（001），N2；".
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '，') {
                    sb.deleteCharAt(sb.length() - 1);
                }
                sb.append('；');
            }
        }

        // No open tasks give an empty string.
        if (sb.length() < 1) {
            return "";
        }
        // 删除字符串最后的分号
        if (sb.charAt(sb.length() - 1) == '；') {
            return sb.deleteCharAt(sb.length() - 1).toString();
        }

        return sb.toString();
    }


    /**
     * Returns processed tasks over all tasks in the listed statuses, PROCESSED included; e.g. one
     * processed, one processing and one in an unlisted status give "1/2".
     */
    private String getNodeHandlerNumber(List<DynamicObject> tasks) {
        long processed =
                tasks.stream().filter(x -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(x.getString("taskstatus")))
                        .count();
        long total = tasks.stream().filter(task -> {
            FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(
                    task.getString("taskstatus"));
            return status == FlowRuTaskStatusEnum.NOT_ACTIVE ||
                    status == FlowRuTaskStatusEnum.WAITING ||
                    status == FlowRuTaskStatusEnum.PROCESSING ||
                    status == FlowRuTaskStatusEnum.BE_WAITTING ||
                    status == FlowRuTaskStatusEnum.RETURNED ||
                    status == FlowRuTaskStatusEnum.PROCESSED ||
                    status == FlowRuTaskStatusEnum.PENDING;
        }).count();
        return processed + "/" + total;
    }

    /**
     * 面谈方案搜索框过滤
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // 设置面谈方案过滤条件
        InterviewSchemeSearchUtils.filterF7Select(this.getView(), args);
        super.filterContainerBeforeF7Select(args);
    }

    /**
     * 设置列表背景色、drag
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        // Sets a white list background with or without rows and enables the grip and margin via
        // BosListUtil.
        super.beforeBindData(eventObject);
        // 控制列表有数据和无数据状态的背景色一致
        BosListUtil.setListBgColor(this.getView(), "#ffffff");
        // 设置列表可以拖动
        BosListUtil.setGripAndMargin(this.getView());
    }
}
