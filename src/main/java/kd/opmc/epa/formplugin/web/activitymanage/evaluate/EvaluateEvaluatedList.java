/*
 * List plugin for the objects already evaluated in an assessment activity, whose id is read from
 * the "activity" custom parameter. setFilter limits rows to the evaluated object ids.
 * beforeCreateListDataProvider wraps the data provider so level numbers show as level names and
 * scores are rounded. For each page, beforePackageData loads evaluation records and flow text into
 * two maps, and packageData reads them cell by cell. The input and modify actions open modal
 * forms, and their close callbacks either refresh the list or run the modify operation again with
 * the data the dialog returned.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.process.ProcessExecuteApplicationService;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.pbs.common.utils.OpmcDateUtils;

/**
 * 已评对象列表插件
 *
 */
public final class EvaluateEvaluatedList extends EvalObjBaseList {

    /**
     * Maps object id to its flow text for the current page. beforePackageData replaces it and
     * setRuFlowInfoValue reads it.
     */
    private Map<Long, String> objFlowInfoMap = new ConcurrentHashMap<>(16);

    /**
     * Maps object id to its evaluation records for the current page. beforePackageData replaces it
     * and setActRecordFormatValue reads it to fill the time columns.
     */
    private Map<Long, List<DynamicObject>> actRecordMap = new ConcurrentHashMap<>(16);

    /**
     * Action id that links the input-result dialog to its branch in closedCallBack.
     */
    private static final String INPUT_EVAL_RESULT_CLOSE_BACK_BYMODEL = "inputEvalResultCloseBackByModel";

    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        // 判断当前考核活动是否是最后一个评价节点
        ProcessExecuteApplicationService processExecuteApplicationService = new ProcessExecuteApplicationService();
        // item1 reports whether this is the last evaluated node. item2 is not read here.
        Tuple<Boolean, Boolean> booleanBooleanTuple = processExecuteApplicationService
                .queryIsLastNodeNActEnd(activityId, AssessNodeStatusEnum.EVALUATED);
        if (booleanBooleanTuple.item1) {
            // 将是否为最后一个节点的标识放入缓存
            getView().getPageCache().put("lastNodeFlag", "1");
        }
        // 查询对象ids
        ActEvalObjAdjApplicationService actEvalObjAdjApplicationService = new ActEvalObjAdjApplicationService();
        // Only the ids returned for this activity pass the "in" filter, so rows from other
        // activities never appear.
        List<Long> objIds = actEvalObjAdjApplicationService.queryEvaluatedObjIdByActivityId(activityId);
        QFilter filter = new QFilter("id", "in", objIds);
        // 添加到查询过滤条件
        filterEvent.getQFilters().add(filter);
        // 添加排序（根据修改时间降序）
        filterEvent.setOrderBy("modifytime desc");
    }

    /**
     * 处理录入评估结果、重置评估、修改评估结果操作
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Each operation key is handled in its own branch, and any other key passes through
        // unchanged.
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // 录入评估结果
        if ("donothing_inputevalresult".equals(operateKey)) {
            Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
            AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
            DynamicObject activityDynObj = assessActivityApplicationService.queryOne(activityId);
            // 活动状态
            String activityStatus = activityDynObj.getString("activitystatus");
            // Only activities in EXECUTING status may enter results. Any other status shows an
            // error and cancels the operation.
            if (!ActivityStatusEnum.EXECUTING.getValue().equals(activityStatus)) {
                // 提示状态为“执行中”的考核活动才能操作此功能
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "状态为“执行中”的考核活动才能操作此功能。",
                        "EvaluateEvaluatedList_0", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
            // 显示录入评估结果界面
            showInputEvalResultPage();
            // The operation itself is always cancelled here. The dialog does the work, and
            // closedCallBack refreshes the list when it closes.
            args.setCancel(true);
            return;
        }
        // 重置评估操作
        if ("resetevaled".equals(operateKey)) {
            Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
            // 获取当前节点索引
            int nodeIndex = (Integer) getView().getFormShowParameter().getCustomParam("nodeindex");
            // Activity id and node index are passed as string variables so the reset operation
            // knows which activity and node to act on.
            op.getOption().setVariableValue("activity", activityId.toString());
            op.getOption().setVariableValue("nodeindex", String.valueOf(nodeIndex));
        }
        // 修改评估结果
        else if ("donothing_updateevalresult".equals(operateKey)) {
            handleUpdateEvalResult(args);
        }
    }

    /**
     * 处理修改评估结果
     *
     */
    private void handleUpdateEvalResult(BeforeDoOperationEventArgs args) {
        // Two-pass flow. The button press carries no "evalResultDataJson", so the dialog opens and
        // the operation is cancelled. The repeat call from closedCallBack carries that variable
        // and goes through to the real operation.
        AbstractOperate op = (AbstractOperate) args.getSource();
        // 显示修改评估结果页面
        OperateOption option = op.getOption();
        if (!option.containsVariable("evalResultDataJson")) {
            showUptEvalResultPage();
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // Reacts only to operations that completed. The cancelled first pass of the modify action
        // never reaches here.
        switch (operateKey) {
            case "refresh":
                // 更新已评/待评对象数统计数据
                ActManageUtils.refreshEvaluateCount(this.getView());
                break;
            // 修改评估结果
            case "donothing_updateevalresult":
                showUpdateEvalResultAfter(evt);
                break;
            case "resetevaled":
                // 刷新列表
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * 显示执行修改评估结果之后的页面
     *
     */
    private void showUpdateEvalResultAfter(AfterDoOperationEventArgs evt) {
        OperationResult result = evt.getOperationResult();
        // The success message appears only for a non-null, successful result. The list and counts
        // are refreshed in every case.
        if (result != null && result.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString(
                    "修改评估结果成功", "EvaluateEvaluatedList_6", "opmc-epa-formplugin"));
        }
        this.getView().invokeOperation("refresh");
        ActManageUtils.refreshEvaluateCount(this.getView());
    }

    /**
     * 显示录入评估结果页面
     */
    private void showInputEvalResultPage() {
        // 当前考核活动id
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        // 获取当前节点索引
        Integer nodeIndex = (Integer) getView().getFormShowParameter().getCustomParam("nodeindex");
        // 录入评估结果页面参数
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_enterevalresult");
        // Modal display, so closing the dialog fires closedCallBack under
        // INPUT_EVAL_RESULT_CLOSE_BACK_BYMODEL.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("activity", activityId);
        showParameter.setCustomParam("nodeindex", nodeIndex);
        showParameter.setCloseCallBack(new CloseCallBack(this, INPUT_EVAL_RESULT_CLOSE_BACK_BYMODEL));
        getView().showForm(showParameter);
    }

    /**
     * 显示修改评估结果页面
     *
     */
    private void showUptEvalResultPage() {
        // 当前考核活动id
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        FormShowParameter showParameter = new FormShowParameter();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Primary keys are turned into Long through their string form, so Long and numeric string
        // keys both work. An empty selection passes an empty list.
        List<Long> evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
                .map(row -> Long.parseLong(row.toString()))
                .collect(Collectors.toList());
        showParameter.setFormId("epa_modifyeval");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("activity", activityId);
        showParameter.setCustomParam("evalObjectIds", evalObjectIdList);
        // This action id must match the string checked in closedCallBack, or the returned JSON is
        // ignored.
        showParameter.setCloseCallBack(new CloseCallBack(this, "modifyEvalResultCloseBackByModel"));
        this.getView().showForm(showParameter);
    }

    /**
     * 批量查询已评估对象对应的评估记录和计划流程
     *
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        super.beforePackageData(dataEvent);
        DynamicObjectCollection pageData = dataEvent.getPageData();
        // The maps are not reloaded when the page is empty, or when all rows are selected and the
        // page's rows are already loaded. In that case they keep their previous content.
        boolean selectedAllRows = ((ListModel) dataEvent.getSource()).isSelectedAllRows();
        if ((pageData.isEmpty()) || selectedAllRows
                && pageData.stream().allMatch(actObj -> actRecordMap.containsKey(actObj.getLong("id")))) {
            return;
        }
        // Collects every id on the page so records and flow text can be fetched in one batch query
        // each, not one per row.
        List<Long> actObjIds = pageData.stream().map(actObj -> {
            return actObj.getLong("id");
        }).collect(Collectors.toList());
        // 查询评估记录
        ActivityEvaluationObjectApplicationService evaluationObjectApplicationService =
                new ActivityEvaluationObjectApplicationService();
        // Replaces the whole map, so records from earlier pages do not stay in memory.
        this.actRecordMap = evaluationObjectApplicationService.queryActRecordByActObjIds(actObjIds);
        // 查询运行计划流程
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        this.objFlowInfoMap = actEvalObjManageApplicationService.getObjFlowInfo(actObjIds);
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        Object source = evt.getSource();
        // Only dynamic text columns are filled here. Other columns keep the values the list
        // computed.
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
            switch (columnDesc.getKey()) {
                // 评价结束时间
                case "assessendtime":
                    // The end-time and start-time columns read different date fields from the same
                    // matching record.
                    setActRecordFormatValue("endtime", evt);
                    break;
                // 评价开始时间
                case "assessstarttime":
                    setActRecordFormatValue("createtime", evt);
                    break;
                // 评价任务流程
                case "ruflowinfo":
                    setRuFlowInfoValue(evt);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 设置评估记录中对应时间字段的值，将数据处理成时间格式
     *
     */
    private void setActRecordFormatValue(String key, PackageDataEvent dataEvent) {
        // 行数据
        DynamicObject actEvalObj = (DynamicObject) dataEvent.getRowData();
        // Rows with no loaded records leave the cell at its default value.
        List<DynamicObject> actRecords = actRecordMap.get(actEvalObj.getLong("id"));
        if (CollectionUtils.isEmpty(actRecords)) {
            return;
        }
        // 取评估节点中状态为已评估的第一条记录，并设置时间格式化字段
        actRecords.stream().filter(actRecord -> (actRecord.getLong("assessnode") ==
                AssessNodeStatusEnum.EVALUATING.getNodeId()))
                .filter(actRecord -> HRStringUtils.equals(actRecord.getString("nodestatus"),
                AssessNodeStatusEnum.EVALUATED.getStatus()))
                .findFirst()
                .ifPresent(record -> {
                    // The chosen date is formatted with the user's time format, and the result
                    // replaces the cell text.
                    dataEvent.setFormatValue(OpmcDateUtils.formatTimeUser(record.getDate(key)));
                });
    }

    /**
     * 设置评价任务流程字段值
     */
    private void setRuFlowInfoValue(PackageDataEvent dataEvent) {
        // 行数据
        DynamicObject actEvalObj = (DynamicObject) dataEvent.getRowData();
        if (actEvalObj == null) {
            return;
        }
        Long objId = actEvalObj.getLong("id");
        // Null and zero ids are skipped, so they never trigger a map lookup.
        if (objId == null || objId == 0) {
            return;
        }
        String ruFlowInfo = objFlowInfoMap.get(objId);
        // Empty flow text leaves the cell unchanged rather than blank.
        if (!HRStringUtils.isEmpty(ruFlowInfo)) {
            dataEvent.setFormatValue(ruFlowInfo);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 当前考核活动id
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");

        // 获取当前考核活动的考核表的对象
        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
        // Resolves the activity to its assessment form id, which holds the level, precision and
        // rounding settings used below.
        DynamicObject atcivityDy = activityEntityService.queryAssessFormByActivity(activityId);
        Long assessFormId = atcivityDy.getLong("assessform_id");

        // 获取考核表的综合绩效等级，精度设置，小数位数处理方式
        AssessFormEntityService assessFormEntityService = new AssessFormEntityService();
        DynamicObject assessForm = assessFormEntityService.queryAssessFormByPk(assessFormId);
        // 绩效等级对象
        DynamicObject sumperflevel = assessForm.getDynamicObject("sumperflevel");
        // 评估计算结果精度
        String numAccuracy = assessForm.getString("numaccuracy");
        // 评估计算结果小数位数处理方式
        String scaleType = assessForm.getString("scaletype");

        // 判断是否启用了综合绩效等级，设置绩效等级和评分显示值
        if (sumperflevel != null) {
            // A level scheme is set on the form, so its entries are loaded to translate level
            // numbers into names.
            Long sumPerfLevelId = (Long) sumperflevel.getPkValue();
            // 从绩效等级查询等级明细信息
            AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
            DynamicObject sumPerfLevel = assessActivityApplicationService.queryPerfLevelById(sumPerfLevelId);
            DynamicObjectCollection levelEntry = sumPerfLevel.getDynamicObjectCollection("entryentity");
            Map<String, String> levelMap = new HashMap<>(16);
            for (DynamicObject dy : levelEntry) {
                // Keys are the entry seq as a string, matching how "lop" is stored. For example,
                // seq 2 named "Good" maps "2" to "Good".
                int seq = dy.getInt("seq");
                levelMap.put(String.valueOf(seq), dy.getString("levelname"));
            }

            // 将lop字段的等级序号替换为等级名称显示
            args.setListDataProvider(new ListDataProvider() {
                @Override
                public DynamicObjectCollection getData(int start, int limit) {
                    // The wrapper fills the page through the normal provider first, then rewrites
                    // each row before it is displayed.
                    DynamicObjectCollection rows = super.getData(start, limit);
                    if (rows.isEmpty()) {
                        return rows;
                    }
                    for (DynamicObject row : rows) {
                        // 设置等级名称
                        String lop = row.getString("lop");
                        // A lop value with no matching seq is set to null.
                        row.set("lop", levelMap.get(lop));

                        // 根据考核表上的精度设置和小数位数方式，对评分结果进行精度和小数位数处理
                        BigDecimal sop = row.getBigDecimal("sop", true);
                        if (sop != null) {
                            // Scale comes from numaccuracy and the rounding mode from
                            // ScalaTypeEnum for scaletype. For example, numaccuracy "2" turns
                            // 87.456 into a two-decimal value rounded in that mode.
                            sop = sop.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
                        }
                        row.set("sop", sop);
                    }
                    return rows;
                }
            });
        } else {
            // 未启用综合绩效等级，按照考核表的精度和小数位数处理方式设置评分显示值
            args.setListDataProvider(new ListDataProvider() {
                @Override
                public DynamicObjectCollection getData(int start, int limit) {
                    DynamicObjectCollection rows = super.getData(start, limit);
                    if (rows.isEmpty()) {
                        return rows;
                    }
                    for (DynamicObject row : rows) {
                        // 根据考核表上的精度设置和小数位数方式，对评分结果进行精度和小数位数处理
                        BigDecimal sop = row.getBigDecimal("sop", true);
                        if (sop != null) {
                            sop = sop.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
                        }
                        row.set("sop", sop);
                    }
                    return rows;
                }
            });
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 修改评估结果
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "modifyEvalResultCloseBackByModel")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof String) {
                String returnDataJson = (String) returnData;
                if (!StringUtils.isEmpty(returnDataJson)) {
                    // 当前考核活动id
                    Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("evalResultDataJson", returnDataJson);
                    option.setVariableValue("activityId", String.valueOf(activityId));
                    // Runs the modify operation again, this time carrying evalResultDataJson, so
                    // beforeDoOperation lets it through.
                    this.getView().invokeOperation("donothing_updateevalresult", option);
                }
            }
            // Returning here stops the modify callback from also reaching the input-result check
            // below.
            return;
        }
        // 录入评估结果
        if (StringUtils.equals(closedCallBackEvent.getActionId(), INPUT_EVAL_RESULT_CLOSE_BACK_BYMODEL)) {
            // 刷新界面数据
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        // 获取超链接字段
        String fieldName = event.getFieldName();
        // Both forms of the employee name field open the evaluation detail. Cancelling stops the
        // default hyperlink behaviour.
        switch (fieldName) {
            // 打开评估详情
            case "employee.name":
            case "employee_name":
                args.setCancel(true);
                showEvalDetailForm();
                break;
            default:
                break;
        }
    }

    /**
     * 显示评估详情界面
     */
    private void showEvalDetailForm() {
        // 当前选中行id
        Object pkId = this.getFocusRowPkId();
        // 校验评估对象是否参与了评估流程
        ProcessExecuteApplicationService processExecuteApplicationService = new ProcessExecuteApplicationService();
        // If the check returns false, the object has no evaluation record, so a tip is shown
        // instead of the detail page.
        boolean isShow = processExecuteApplicationService
                .checkEvalFinishType(pkId);
        if (!isShow) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "当前评估对象未参与评估流程，没有评估记录。",
                    "EvaluateEvaluatedList_5",
                    "opmc-epa-formplugin"));
            return;
        }
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_actevalobj_evalres");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(pkId);
        // Adds the row key to the list's page id, so each evaluated object's detail tab gets its
        // own page id.
        baseShowParameter.setPageId(
                getView().getPageId() + this.getFocusRowPkId().toString());
        this.getView().showForm(baseShowParameter);
    }

    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        // Custom summing is turned off before the base handler runs.
        args.setEnableCustomSum(false);
        super.setEnableCustomSum(args);
    }


}
