/*
 * Provides the list plugin for activity evaluation objects that are waiting to be evaluated. It
 * filters the list to one activity and node, and it handles several buttons: starting evaluation
 * through a realtime background job, switching an object's evaluation flow, setting evaluators and
 * marking objects as not taking part. Dialogs and jobs report back through closedCallBack or
 * confirmCallBack, which route on the callback id and on flags kept in the page cache
 * ("startType", "setdealter", "goquery", "datachange"). Flow information for the ruflowinfo column
 * is queried once per page in beforePackageData, stored in OBJ_FLOWINFO_MAP and read back for each
 * row in packageData.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluated;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessStatusEnum;
import kd.opmc.epa.common.enums.evaluat.EvalStartBoxEnum;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils.OpmcJobForm;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.common.utils.OpmcLogUtils;

import org.apache.commons.collections.MapUtils;

/**
 * @Description 【考核活动管理】-【待评估】列表插件
 */
public final class TobeEvaluatedList extends EvalObjBaseList {

    /**
     * 设置当前活动流程
     */
    private static final String EPA_ACTIVITY_GROUP_FLOW_SINGLE = "epa_addassgroupflowsingle";

    /**
     * 设置评估人
     */
    private static final String SET_EVALUATOR_AP="setevaluatorap";

    /**
     * Second control key wired to the same behaviour as SET_EVALUATOR_AP: registerListener adds a
     * click listener for both, and click turns either one into the "setevaluator" operation.
     */
    private static final String SET_EVALUATOR_LAP="setevaluatorlab";

    /**
     * 启动评估对象任务回调
     */
    private static final String TASK_CLOSE_BACK = "taskcloseback";
    /**
     * 校验考核活动启动后台任务返回
     */
    private static final String VALIDATE_TASK_CLOSE_BACK = "validateTaskcloseback";
    /**
     * 启动考核活动任务类
     */
    private static final String CLASSNAME_START_EVALUATED_TASK = "kd.opmc.epa.business.task.StartEvaluatedTask";
    /**
     * 确认回调
     */
    private static final String VALIDATE_TASK_COMFIRM_BACK = "validateTaskComfirmback";
    /**
     * 校验提示弹窗关闭回调
     */
    private static final String VALIDATE_TASK_CLOSE_BACK_BYMODEL = "validateTaskclosebackByModel";

    /**
     * 启动考核评估任务回调
     */
    private static final String START_TASK_CLOSE_BACK_BYMODEL = "startTaskclosebackByModel";

    /**
     * 不参与评估回调
     */
    private static final String NO_PARTEVAL_CLOSE_BACK_BYMODEL = "noPartEvalCloseBackByModel";

    /**
     * 绩效流程表单标识
     **/
    private static final String EPA_PERFWORKFLOW = "epa_perfworkflow";

    /**
     * 下一节点评估流程的标识 - 考核评估
     **/
    private static final String EPA_ASSESSWORKFLOW = "epa_assessworkflow";

    /**
     * 对话框-中弹
     **/
    private static final String EPA_DIALOGTPL_MIDDLE = "epa_dialogtpl_middle";

    /**
     * 设置不参与评估人表单标识
     **/
    private static final String EPA_NOTPARTICIPATEEVAL = "epa_notparticipateeval";

    /**
     * 校验提示标识
     **/
    private static final String VALIDATE_TASK = "validatetask";
    /**
     * Key in a job dialog's return map whose value is a TaskInfo serialized as a JSON string;
     * taskCallBack and the VALIDATE_TASK_CLOSE_BACK branch deserialize it.
     */
    private static final String TASK_INFO = "taskinfo";

    /**
     * Custom parameter key under which showMessageByPref passes the selected object ids, as a
     * Long[], to the result dialog.
     */
    private static final String EVALOBJECTIDLIST = "evalObjectIdList";

    /**
     * Operation key that runs in two passes. A user click has no "activityId" variable in its
     * option, so beforeDoOperation cancels it and opens the dialog instead. noPartEvalBack then
     * invokes it again with an option that carries "activityId", and that second call is not
     * cancelled.
     */
    private static final String NOPARTEVAL = "donothing_noparteval";

    /**
     * 存储被评估对象-流程信息对MAP
     */
    private Map<Long, String> OBJ_FLOWINFO_MAP = new ConcurrentHashMap<>(16);

    /**
     * Narrows the F7 for the "evalflow.name" filter field to the flow ids that queryFlowById
     * returns for the activity's performance workflow with type "2". If that list is empty, no
     * QFilter is added and the F7 stays unrestricted.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        //设置评估流程
        if ("evalflow.name".equals(fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // The "activity" custom parameter is cast straight to Long, so the form must be opened
            // with a Long value under that key.
            Long activityId = (Long)customParams.get("activity");
            AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
            DynamicObject activityDy = assessActivityApplicationService.queryOne(activityId);
            //考核活动的绩效流程信息
            long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
            // An id of 0 means the activity has no performance workflow of its own, so the one on
            // its execute scheme is used instead.
            if (perfWorkFlowId==0){
                perfWorkFlowId =  activityDy.getLong("executescheme.perfworkflow.id");
            }
            PerfWorkFlowDomainService perfWorkFlowDomainService = new PerfWorkFlowDomainService();
            List<Long> ids = perfWorkFlowDomainService.queryFlowById(perfWorkFlowId, "2");
            if (CollectionUtils.isEmpty(ids)){
                return;
            }
            qFilters.add(new QFilter("id", "in", ids));
        }
    }

    /**
     * Registers both setevaluator control keys here so that clicks on them reach click().
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(SET_EVALUATOR_AP, SET_EVALUATOR_LAP);
    }

    /**
     * Limits the list to one activity's objects that sit on the TARGET_FORMULATED node, matching
     * node status, assess node and node index together. When the activity's flow has no
     * SET_INDICATOR node, rows still at the start node are also included through an OR branch.
     */
    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        //只显示待评估的评估对象
        QFilter filter = new QFilter("activity", "=", activityId)
                .and("nodestatus", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus())
                .and("assessnode","=",Long.valueOf(ProcessManageApEnum.TARGET_FORMULATED.getLabId()))
                .and("nodeindex","=",AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());

        //判断当前方案的流程 是否存在“设置指标”这个节点
        AssessActivityEntityService assessActivityEntityService=new AssessActivityEntityService();
        boolean isExistIndicatorNode=assessActivityEntityService.judgeIsExistSpecifiedActivity(activityId,PassNodeConstants.SET_INDICATOR);

        // Without an indicator node, objects can wait at assessnode 0 and nodeindex 0. These are
        // added unless their assessstaus is ASSESSED or ASSESSING, so only objects not yet
        // evaluated appear.
        if (!isExistIndicatorNode){
            //如果不存在设置指标节点 则需要把开始节点为对应的 待评估状态的数据 也给查询出来
            QFilter filter2 = new QFilter("activity", "=", activityId)
                    .and("assessnode","=",0L)
                    .and("nodeindex","=",0L)
                    .and("assessstaus", "!=", AssessStatusEnum.ASSESSED.getCode())
                    //带自评完成状态的也要过滤掉
                    .and("assessstaus", "!=", AssessStatusEnum.ASSESSING.getCode());
            // filter2 is combined into filter with OR before filter is added to the event's
            // QFilters. This gives (activity AND target-node conditions) OR (activity AND
            // start-node conditions).
            filter.or(filter2);
        }
        filterEvent.getQFilters().add(filter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Both button keys map to the same "setevaluator" operation, so its checks in
        // beforeDoOperation and its dialog in afterDoOperation apply to either button.
        Control source = (Control)evt.getSource();
        //设置评估人按钮
        if (SET_EVALUATOR_AP.equals(source.getKey()) || SET_EVALUATOR_LAP.equals(source.getKey())) {
            getView().invokeOperation("setevaluator");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        String operateKey = source.getOperateKey();
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        // Each case only validates and may cancel. The real work for these keys happens in
        // afterDoOperation or in the dialog callbacks.
        switch (operateKey) {
            case "editevaluated":
                // 编辑活动流程不允许在‘已结束’的考核活动下进行操作
                DynamicObject[] evaluationObjects = getEvaluationObjects();
                // With no selected object the method returns without cancelling, so the operation
                // still runs and afterDoOperation returns early on the same empty check.
                if (ObjectUtils.isEmpty(evaluationObjects)) {
                    return;
                }

                // The loop stops at the first selected object whose activity status equals
                // AssessStausEnum.Exited, shows the error and cancels the whole operation, even if
                // other objects would pass.
                for (DynamicObject evaluationObj : evaluationObjects) {
                    String activityStatus = evaluationObj.getString("activity.activitystatus");
                    if (HRStringUtils.equals(activityStatus, AssessStausEnum.Exited.getStatus())) {
                        String errMsg = ResManager.loadKDString("考核活动“已结束”，不支持此操作。", "TobeEvaluatedList_0", "opmc-epa-formplugin",
                            new Object[0]);
                        this.getView().showErrorNotification(errMsg);
                        args.setCancel(true);
                        return;
                    }
                }
                break;
            case "setevaluator":
                //设置评估人
                Long activityId = (Long)getView().getFormShowParameter().getCustomParam("activity");
                Object nodeIndex =getView().getFormShowParameter().getCustomParam("nodeindex");
                // Queries every to-be-evaluated object for the activity and node index, not just
                // the selected rows. The check therefore judges the whole list.
                DynamicObject[] objects = actEvalObjManageApplicationService.queryToBeEvalObjs(activityId,nodeIndex);
                if (ObjectUtils.isEmpty(objects)) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("暂无数据", "TobeEvaluatedList_1", "opmc-epa-formplugin", new Object[0]));
                    args.setCancel(true);
                } else {
                    //所有待评估对象均无评估流程时，提示
                    boolean allMatch = Arrays.stream(objects)
                        .allMatch(obj -> ObjectUtils.isEmpty(obj.getDynamicObject("evalflow")));
                    if (allMatch) {
                        this.getView()
                            .showTipNotification(ResManager.loadKDString("当前列表的评估对象均无绩效评估流程，不支持设置评估人。", "TobeEvaluatedList_11",
                                "opmc-epa-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }
                break;
            case NOPARTEVAL:
                // 不参与评估
                if (!source.getOption().containsVariable("activityId")) {
                    args.setCancel(true);
                    showNoPartEvalPage();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "startevaluated":
                // 操作 - 启动
                DynamicObject[] evaluationObjects = getEvaluationObjects();
                if (ObjectUtils.isEmpty(evaluationObjects)) {
                    return;
                }
                //启动业务
                startEvalBussiness(evaluationObjects);
                break;
            case "editevaluated":
                DynamicObject[] evaluationObjectList = getEvaluationObjects();
                if (ObjectUtils.isEmpty(evaluationObjectList)) {
                    return;
                }
                // Only the first selected object's assgroup and activity are read. assGroupId is
                // passed on, but showAssFlowPage only puts activityId into the dialog parameters.
                long assGroupId = evaluationObjectList[0].getLong("assgroup.id");
                long activityId = evaluationObjectList[0].getLong("activity.id");
                showAssFlowPage(assGroupId, activityId);
                break;
            case "setevaluator":
                showSetEvaluatorPage();
                break;
            // After a refresh the evaluation counts are recalculated, and "datachange" is set to
            // "true" in the page cache.
            case "refresh":
                // 刷新后数据考核列表
                ActManageUtils.refreshEvaluateCount(getView());
                getView().getPageCache().put("datachange", "true");
                break;
            default:
                break;
        }
    }

    /**
     * 启动考核评估
     **/
    private void startEvalBussiness(DynamicObject[] evaluationObjects) {
        // Any exception from building or dispatching the job is rethrown as a KDBizException with
        // the system error code.
        try {
            // 启动
            dispatch(evaluationObjects);
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

    /**
     * 设置评估人 - 显示设置评估人表单
     */
    private void showSetEvaluatorPage() {
        // The page id is this view's page id plus the activity id. Opening it again for the same
        // activity therefore targets the same page id.
        Long activityId = (Long)getView().getFormShowParameter().getCustomParam("activity");
        //设置评估人
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_setevaluator_base");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setPageId(getView().getPageId() + (Objects.isNull(activityId) ? "" : activityId.toString()));
        baseShowParameter.setCustomParam("activity", activityId);
        Object nodeIndex =getView().getFormShowParameter().getCustomParam("nodeindex");
        baseShowParameter.setCustomParam("nodeindex", nodeIndex);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * @Description 展示当前活动流程
     **/
    private void showAssFlowPage(long assGroupId, long activityId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(EPA_ACTIVITY_GROUP_FLOW_SINGLE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置参数
        parameter.getCustomParams().put("activityId", activityId);
        // The callback id equals the form id. closedCallBack matches on
        // EPA_ACTIVITY_GROUP_FLOW_SINGLE to apply the flow returned under "flowid" to the selected
        // objects.
        parameter.setCloseCallBack(new CloseCallBack(this, EPA_ACTIVITY_GROUP_FLOW_SINGLE));
        this.getView().showForm(parameter);
    }

    /**
     * 异步调用任务启动
     **/
    private void dispatch(DynamicObject[] evaluationObjects) {
        // Builds a realtime job that runs the start task class as the current user and in the
        // current language. The job receives the selected object ids and the node index, and its
        // progress dialog closes back with TASK_CLOSE_BACK.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("epa");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        // Each dispatch gets a fresh random job id, so repeated starts never share an id.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(CLASSNAME_START_EVALUATED_TASK);
        jobInfo.setRunByLang(Lang.get());
        Map<String, Object> params = new HashMap<>(16);
        //获取被评估对象id
        List<Long> evalObjectIdList = Arrays.stream(evaluationObjects).map(row -> row.getLong("id")).collect(Collectors.toList());
        //设置参数
        params.put("evalObjectIds", evalObjectIdList);
        // The "nodeindex" custom parameter is cast to Integer and unboxed. It must be present and
        // an Integer, or this line throws before the job is built.
        int nodeIndex = (Integer)getView().getFormShowParameter().getCustomParam("nodeindex");
        params.put("nodeindex", nodeIndex);
        jobInfo.setParams(params);

        // Closing the job form fires closedCallBack with TASK_CLOSE_BACK, which hands the task
        // result to taskCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, TASK_CLOSE_BACK);

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("启动中", "TobeEvaluatedList_3", "opmc-epa-formplugin", new Object[0]));
        jobFormInfo.setCloseCallBack(closeCallBack);
        // The job may be sent to the background but cannot be stopped by the user.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(false);
        try {
            OpmcJobForm.dispatch(jobFormInfo, getView());
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String startType = this.getPageCache().get("startType");
        try {
            // The startType flag is removed before dispatching, so a later close of the same
            // dialog does not start the job a second time.
            if (StringUtils.equals(VALIDATE_TASK_CLOSE_BACK_BYMODEL, closedCallBackEvent.getActionId())
                && StringUtils.isNotEmpty(startType) && StringUtils.equals(startType, "1")) {
                this.getPageCache().remove("startType");
                DynamicObject[] evaluationObjects = getEvaluationObjects();
                dispatch(evaluationObjects);
                return;
            }
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.systemError);
        }

        String setdealter = this.getPageCache().get("setdealter");
        if (StringUtils.equals(VALIDATE_TASK_CLOSE_BACK_BYMODEL, closedCallBackEvent.getActionId())
            && StringUtils.isNotEmpty(setdealter) && StringUtils.equals(setdealter, "1")){
            this.getPageCache().remove("setdealter");
            this.showSetDealerPage();
            return;
        }
        String goquery = this.getPageCache().get("goquery");
        // This branch has no return. After refreshing the parent tab, control falls through to the
        // next check with the same action id, which also refreshes this list.
        if (StringUtils.equals(START_TASK_CLOSE_BACK_BYMODEL, closedCallBackEvent.getActionId())
            && StringUtils.isNotEmpty(goquery) && StringUtils.equals(goquery, "1")){
            this.getPageCache().remove("goquery");
            this.showGoQueryPage();
        }
        if (StringUtils.equals(START_TASK_CLOSE_BACK_BYMODEL, closedCallBackEvent.getActionId())) {
            getView().invokeOperation("refresh");
            return;
        }
        Object returnData = closedCallBackEvent.getReturnData();
        Map<String, Object> returnMap = getReturnMap(returnData);
        // Any close that returns no Map stops here. A flow dialog closed without choosing a flow
        // therefore changes nothing.
        if (returnMap == null) {
            return;
        }
        // 不参与评估的后台任务调起
        if (StringUtils.equals(closedCallBackEvent.getActionId(), NO_PARTEVAL_CLOSE_BACK_BYMODEL)) {
            noPartEvalBack(returnMap);
            return;
        }
        // 启动考核评估任务调起
        if (StringUtils.equals(closedCallBackEvent.getActionId(), TASK_CLOSE_BACK)) {
            taskCallBack(returnMap);
            return;
        }

        try {
            // 校验提示内包含启动按钮的调起
            if (StringUtils.equals(closedCallBackEvent.getActionId(), VALIDATE_TASK_CLOSE_BACK)) {
                String taskInfoStr = (String)returnMap.get(TASK_INFO);
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                // 返回值的处理
                if (!taskInfo.isTaskEnd()) {
                    return;
                }
                //完成之后拿到结果集
                String data = taskInfo.getData();
                if (HRStringUtils.isEmpty(data)) {
                    return;
                }
                // A clean validation (see validateIsStartTask) goes straight to dispatching the
                // start job. Otherwise the validation result is shown in the middle dialog, whose
                // close is handled by the startType and setdealter branches above.
                Boolean isStartTask = validateIsStartTask(data);
                if (isStartTask) {
                    DynamicObject[] evaluationObjects = getEvaluationObjects();
                    dispatch(evaluationObjects);
                    return;
                }
                // 展示异常提示信息
                showMessageByPref(data, VALIDATE_TASK);
                return;
            }
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.systemError);
        }

        // 流程变更弹出框回调
        if (StringUtils.equals(closedCallBackEvent.getActionId(), EPA_ACTIVITY_GROUP_FLOW_SINGLE)) {
            DynamicObject[] evaluationObjects = getEvaluationObjects();
            if (ObjectUtils.isEmpty(evaluationObjects)) {
                return;
            }
            List<String> errorMsg = new ArrayList<>(16);
            List<DynamicObject> statusSuccessObj= Lists.newArrayList();
            Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
            int nodeIndex=(Integer) getView().getFormShowParameter().getCustomParam("nodeindex");
            ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
            //上一节点id
            long lastNodeId = actEvalObjManageApplicationService.getNodeIdByActIdAndIndex(activityId, nodeIndex - 1);
            //上一节点别名
            String lastNodeStatus = AssessNodeStatusEnum.getLastNodeStatus(lastNodeId).getStatus();
            //判断当前方案的流程 是否存在“设置指标”这个节点
            AssessActivityEntityService assessActivityEntityService=new AssessActivityEntityService();
            boolean isExistIndicatorNode=assessActivityEntityService.judgeIsExistSpecifiedActivity(activityId,PassNodeConstants.SET_INDICATOR);
            //判断当前节点 是否是上一节点的下个节点
            for (DynamicObject evaluationObj : evaluationObjects) {
                int index = evaluationObj.getInt("nodeindex");
                String nodeStatus =evaluationObj.getString("nodestatus");
                //当考核活动不存在设置指标节点时，不能走该验证。因为下一节点和当前节点是一个
                if (isExistIndicatorNode&&(index != nodeIndex - 1||!HRStringUtils.equals(lastNodeStatus,nodeStatus))) {
                    errorMsg.add(ResManager.loadKDString("{0}（{1}）：“绩效评估>待启动”列表找不到该数据，请检查后再执行。",
                        "TobeEvaluatedList_4", "opmc-epa-formplugin",new Object[]{ evaluationObj.getString("employee.name"),evaluationObj.getString("employee.empnumber")}));
                } else {
                    statusSuccessObj.add(evaluationObj);
                }

            }
            //数据校验完成后再进行切换流程数据操作
            Long flowId = (Long)returnMap.get("flowid");
            //返回对象结果集
            DynamicObject[] successObjs = statusSuccessObj.toArray(new DynamicObject[0]);
            //返回流程实例结果集
            Map<Long, Long> evalsAndProIdParam= EvalObjUtils.preCreateProcessInstance(successObjs, flowId,"2");
            //填充绩效流程信息
            updateEvalObjFlowInfo(flowId, successObjs, evalsAndProIdParam);
            ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
            // All passing objects are saved, including any that updateEvalObjFlowInfo left
            // unchanged because they did not meet its conditions.
            activityEvaluationObjectEntityService.save(successObjs);
            // The counts compare selected objects with passing objects. For example, 5 selected
            // with 2 errors gives total 5, success 3, failure 2 in a message box that lists the
            // error lines.
            if (evaluationObjects.length == successObjs.length) {
                getView().showSuccessNotification(
                    ResManager.loadKDString("切换成功", "TobeEvaluatedList_5", "opmc-epa-formplugin", new Object[0]));
            } else {
                String title = ResManager.loadKDString("数据总条数：{0}，切换流程成功：{1}，失败：{2}。", "TobeEvaluatedList_6",
                    "opmc-epa-formplugin", new Object[]{evaluationObjects.length, successObjs.length, errorMsg.size()});
                String msg = String.join("\n", errorMsg);
                this.getView().showMessage(title, msg, MessageTypes.Default);
            }
            getView().getPageCache().put("datachange", "true");
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * @Description 校验考核活动校验是否正确启动
     * @Param [data]
     * @return java.lang.Boolean
     **/
    private Boolean validateIsStartTask(String data) {
        // Returns true only when the data parses, has a non-empty "data" map and its "failcount"
        // is missing or not above 0. For example, {"data":{"failcount":0}} gives true,
        // {"data":{"failcount":2}} gives false, and {} gives false because the data map is empty.
        JSONObject resultDate = JSONObject.parseObject(data);
        if (Objects.isNull(resultDate)) {
            return Boolean.FALSE;
        }

        Map<String, Object> dataMap = MapUtils.getMap(resultDate, "data");
        if (HRObjectUtils.isEmpty(dataMap)) {
            return Boolean.FALSE;
        }

        Integer failcount = MapUtils.getInteger(dataMap, "failcount");
        if (!Objects.isNull(failcount) && failcount > 0) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Applies the dialog's score, level and reason to the selected objects by invoking NOPARTEVAL
     * again with those values as option variables. It then refreshes the list and the evaluation
     * counts.
     */
    private void noPartEvalBack(Map<String, Object> returnMap) {
        DynamicObject[] evaluationObjects = getEvalObjsWithScore();
        if(ObjectUtils.isEmpty(evaluationObjects)){
            return;
        }
        Long activityId= (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        Object score = returnMap.get("score");
        String level = (String) returnMap.get("level");
        Object reason = returnMap.get("reason");

        // Setting "activityId" is what lets beforeDoOperation pass this second invocation through
        // instead of reopening the dialog. Score, level and reason are only set when the dialog
        // returned them.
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

        // The total is the number of selected objects loaded with scores, and the success count is
        // derived from it below.
        int totalCount  = evaluationObjects.length;

        OperationResult result = this.getView().invokeOperation(NOPARTEVAL, option);

        if (result != null) {
            List<IOperateInfo> allErrors = result.getAllErrorOrValidateInfo();
            // The number of error or validation entries is taken as the failure count. For
            // example, 4 selected with 1 entry gives 3 successes, so "datachange" is set, but no
            // success notification is shown because failCount is not 0.
            int failCount = allErrors != null ? allErrors.size() : 0;
            int successCount = totalCount - failCount;

            if (failCount == 0) {
                this.getView().showSuccessNotification(ResManager.loadKDString("不参与评估设置成功",
                        "TobeEvaluatedList_7", "opmc-epa-formplugin", new Object[0]));
            }

            if (successCount > 0) {
                this.getView().getPageCache().put("datachange", "true");
            }
        }
        // The list is refreshed even when the operation returned no result.
        this.getView().invokeOperation("refresh");
        // 刷新后数据考核列表
        ActManageUtils.refreshEvaluateCount(getView());
    }

    /**
     * @Description 填充绩效流程信息
     * 需要根据界面的实际流程信息变化而变化
     **/
    private static void updateEvalObjFlowInfo(Long flowVid, DynamicObject[] evalObjs, Map<Long, Long> evalsAndProIdParam) {
        // Writes the new flow and its process instance onto each object that has a pre-created
        // instance and meets the node conditions. It also rebuilds the object's evalflowentry from
        // the flow's entry rows. Objects that do not qualify are left untouched.
        if (null == evalObjs || evalObjs.length < 1) {
            return;
        }
        //判断当前方案的流程 是否存在“设置指标”这个节点
        AssessActivityEntityService assessActivityEntityService=new AssessActivityEntityService();
        // The indicator-node check uses the first object's activity for the whole array.
        boolean isExistIndicatorNode=assessActivityEntityService.judgeIsExistSpecifiedActivity(evalObjs[0].getLong("activity.id"),PassNodeConstants.SET_INDICATOR);

        // Maps process instance id to the flow version id stored on that instance. If an id occurs
        // twice, the later row wins in the merge function.
        Map<Long, Long> procFlowDefMap = new HashMap<>(16);
        if (null != evalsAndProIdParam && !evalsAndProIdParam.isEmpty()) {
            List<Long> procIdList = new ArrayList<>(evalsAndProIdParam.values());
            FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
            DynamicObject[] ruProcDyns = flowRuProcEntityService.queryProcByPkIds(procIdList);
            procFlowDefMap = Arrays.stream(ruProcDyns)
                    .collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("flowv.id"), (v1, v2) -> v2));
        }
        for (DynamicObject evaluationObj : evalObjs) {
            // 只处理已预创建流程实例的评估对象
            if (MapUtils.isNotEmpty(evalsAndProIdParam) && null != evalsAndProIdParam.get(evaluationObj.getLong("id"))) {
                String activityStatus = evaluationObj.getString("activity.activitystatus");
                String assessStatus = evaluationObj.getString("assessstaus");
                long assessNode=evaluationObj.getLong("assessnode.id");
                String nodeStatus=evaluationObj.getString("nodestatus");
                //是否是评估指标节点下
                boolean isAssessEvaluation=AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId().longValue()==assessNode&&HRStringUtils.equals(AssessNodeStatusEnum.TARGET_FORMULATED.getStatus(),nodeStatus);
                // Because && binds tighter than ||, the test reads: no indicator node, OR
                // (activity EXECUTING AND status HAVE_IN_HAND AND on the target node). Without an
                // indicator node every pre-created object qualifies regardless of status.
                if (!isExistIndicatorNode||HRStringUtils.equals(ActivityStatusEnum.EXECUTING.getValue(), activityStatus)
                        && HRStringUtils.equals(AssessStausEnum.HAVE_IN_HAND.getStatus(), assessStatus)&&isAssessEvaluation) {
                    OpmcLogUtils.info("TobeEvaluatedList.updateEvalObjFlowInfo",
                            MessageFormat.format("Before update actevaObj,evalflowins.id={0},evalflow.id={1}",
                                    evaluationObj.getLong("evalflowins.id"),evaluationObj.getLong("evalflow.id")));
                    Long procId = evalsAndProIdParam.get(evaluationObj.getLong("id"));
                    // Both sides are compared as strings. A missing mapping gives "null" and so
                    // never matches a real flow id, and that object keeps its old flow.
                    if (String.valueOf(procFlowDefMap.get(procId)).equals(String.valueOf(flowVid))) {
                        evaluationObj.set("evalflowins", evalsAndProIdParam.get(evaluationObj.getLong("id")));
                        evaluationObj.set("evalflow", flowVid);
                        OpmcLogUtils.info("TobeEvaluatedList.updateEvalObjFlowInfo",
                                MessageFormat.format("After update actevaObj,evalflowins.id={0},evalflow.id={1}",
                                        evaluationObj.getLong("evalflowins.id"),evaluationObj.getLong("evalflow.id")));
                        DynamicObjectCollection evalFlowEntry =
                                evaluationObj.getDynamicObjectCollection("evalflowentry");
                        // Existing flow entries are cleared first so the entry ends up with
                        // exactly one row per entry of the loaded workflow, each holding that
                        // entry's flowdefproc.
                        evalFlowEntry.clear();
                        WorkFlowEntityService workFlowEntityService = new WorkFlowEntityService();
                        // The workflow is loaded again for every qualifying object even though
                        // flowVid is the same for all of them.
                        DynamicObject workflow = workFlowEntityService.loadSingle(flowVid);
                        DynamicObjectCollection workflowDynamicObjectCollection =
                                workflow.getDynamicObjectCollection("entryentity");
                        for (DynamicObject workflowDy : workflowDynamicObjectCollection) {
                            DynamicObject evalFlow = evalFlowEntry.addNew();
                            evalFlow.set("evalflowdef", workflowDy.getLong("flowdefproc"));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Yes on the validation confirm box dispatches the start job. Cancel first opens the
        // performance workflow form in a new tab and then also dispatches. Any other result does
        // nothing.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        try {
            if (StringUtils.equals(VALIDATE_TASK_COMFIRM_BACK, callBackId)
                && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                DynamicObject[] evaluationObjects = getEvaluationObjects();
                dispatch(evaluationObjects);
                return;
            }
            if (StringUtils.equals(VALIDATE_TASK_COMFIRM_BACK, callBackId)
                && MessageBoxResult.Cancel == messageBoxClosedEvent.getResult()) {
                transferSetDealer();
                DynamicObject[] evaluationObjects = getEvaluationObjects();
                dispatch(evaluationObjects);
            }

        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

    /**
     * 跳转至绩效流程表单
     **/
    private void transferSetDealer(){
        // Opens the performance workflow form in view mode with no record id set.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(EPA_PERFWORKFLOW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取选中的考核评估对象列表
     **/
    private DynamicObject[] getEvaluationObjects() {
        // Reads the primary keys of the selected rows through their string form, parses them to
        // Long and reloads those objects. An empty selection queries an empty id list.
        ListSelectedRowCollection selectedRows = getSelectedRows();
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
            .map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        ActivityEvaluationObjectDomainService evaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        return evaluationObjectDomainService.queryEvaluationObjectById(Arrays.asList(evalObjectIdList));
    }

    /**
     * 获取选中的考核评估对象列表（含分数）
     **/
    private DynamicObject[] getEvalObjsWithScore() {
        // Same selection handling as getEvaluationObjects, but uses the query that also loads
        // scores, which noPartEvalBack needs.
        ListSelectedRowCollection selectedRows = getSelectedRows();
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
                .map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        ActivityEvaluationObjectDomainService evaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        return evaluationObjectDomainService.queryEvalObjWithScoreById(Arrays.asList(evalObjectIdList));
    }

    private void taskCallBack(Map<String, Object> returnMap) {
        // Returns quietly when the task info is missing or blank, when the task has not ended, or
        // when it has ended without data.
        if (!returnMap.containsKey(TASK_INFO)) { return; }

        String taskInfoStr = (String)returnMap.get(TASK_INFO);
        if (StringUtils.isBlank(taskInfoStr)) return;

        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        // 返回值的处理
        if (!taskInfo.isTaskEnd()) { return; }
        //完成之后拿到结果集
        String data = taskInfo.getData();
        if (HRStringUtils.isEmpty(data)) {
            return;
        }
        // 判断是否有成功的，如果有，更新缓存，要刷新列表
        checkIfSuccess(data);
        // 展示异常提示信息
        showMessageByPref(data, "starttask");
    }

    /**
     * Reads "data.sucesscount" (spelled as the task writes it). Any count above 0 sets
     * "datachange" so that the parent can tell that the data has changed.
     */
    private void checkIfSuccess(String data) {
        JSONObject jsonObject = JSONObject.parseObject(data);
        JSONObject message = (JSONObject) jsonObject.get("data");
        Integer sucesscount = (Integer) message.get("sucesscount");
        if (sucesscount > 0) {
            this.getView().getPageCache().put("datachange", "true");
        }
    }

    /**
     * Only Map return data is used. Anything else, including null, gives null, and closedCallBack
     * stops after its flag-based branches.
     */
    private Map<String, Object> getReturnMap(Object returnData) {
        if (returnData == null) {
            return null;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>)returnData;
            return result;
        } else {
            return null;
        }
    }

    /**
     * 单据列表超链接监听 - 查看流程变更详情
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink handling is cancelled for every field. Only "evalflow_name" then
        // opens the object's assessment workflow in view mode.
        args.setCancel(true);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        //设置评估流程 - 查看设定的评估流程
        if (("evalflow_name").equals(fieldName)) {
            IFormView formView = this.getView();
            if (formView instanceof IListView) {
                Object focusRowPkId = getFocusRowPkId();
                ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
                DynamicObject[] objects = actEvalObjManageApplicationService.queryByPkValues(new Object[] {focusRowPkId});
                // The focused row is reloaded by primary key, and the first result's evalflow
                // supplies the id of the workflow to open.
                Object flowId = objects[0].getDynamicObject("evalflow").getPkValue();

                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setFormId(EPA_ASSESSWORKFLOW);
                showParameter.setCustomParam("flowType", "2");
                showParameter.setCustomParam("assessruleid", 0L);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setPkId(flowId);
                // The page id includes the flow id, so each flow opens under its own page id.
                showParameter.setPageId(getView().getPageId() + EPA_ASSESSWORKFLOW + flowId);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 获取异常信息
     *
     * @param data
     * @param operationType
     */
    private void showMessageByPref(String data, String operationType) {
        // Chooses how to show a job result: a notification and a refresh when everything started,
        // otherwise the middle dialog or the detail dialog with the result JSON and the selected
        // ids.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(EPA_DIALOGTPL_MIDDLE);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 0-校验提示, 其他-启动结果
        JSONObject resultDate = JSONObject.parseObject(data);
        String operationType1 = resultDate.getString("operationType");
        // The operationType argument is replaced here. An "operationType" of "0" in the JSON gives
        // VALIDATE_TASK, and anything else, including a missing value, gives "starttask".
        operationType = StringUtils.isNotEmpty(operationType1) && StringUtils.equals(operationType1, "0") ? VALIDATE_TASK : "starttask";
        // 小弹窗 大弹窗 中弹窗
        EvalStartBoxEnum evalStartBoxEnum = valAllDataStartSuccess(resultDate, operationType);
        // Full success shows a notification, refreshes the list and opens no dialog, so no close
        // callback will follow.
        if (EvalStartBoxEnum.ALL_SUCCESS_BOX == evalStartBoxEnum) {
            // 给出全部成功提示信息
            this.getView()
                .showSuccessNotification(ResManager.loadKDString("全部启动成功", "TobeEvaluatedList_10", "opmc-epa-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh");
            return;
        }
        showParameter.setCustomParam("resultDate", resultDate);
        // 参数传递
        ListSelectedRowCollection selectedRows = getSelectedRows();
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
            .map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        showParameter.setCustomParam(EVALOBJECTIDLIST, evalObjectIdList);
        showParameter.setCustomParam("operationType", operationType);
        // The close callback id decides which closedCallBack branch runs: validation results go to
        // the startType and setdealter checks, and start results go to the goquery check and the
        // refresh.
        if (StringUtils.equals(operationType, VALIDATE_TASK)) {
            showParameter.setCloseCallBack(new CloseCallBack(this, VALIDATE_TASK_CLOSE_BACK_BYMODEL));
        } else {
            showParameter.setCloseCallBack(new CloseCallBack(this, START_TASK_CLOSE_BACK_BYMODEL));
        }
        // The detail form id replaces the middle dialog form id for a SMALL_BOX result.
        if (EvalStartBoxEnum.SMALL_BOX == evalStartBoxEnum) {
            // 需要小弹窗
            showParameter.setFormId("epa_starteval_detail");
        }
        this.getView().showForm(showParameter);
    }

    /**
     * @return EvalStartBoxEnum 表单标识
     * @Description 校验表单的标识
     * @param resultDate
     * @param operationType
     **/
    private EvalStartBoxEnum valAllDataStartSuccess(JSONObject resultDate, String operationType) {
        // 校验提示使用中弹窗
        if (StringUtils.equals(operationType, VALIDATE_TASK)) {
            // Validation results always use the middle dialog. Start results are classified by
            // their failure and suspend counts.
            return EvalStartBoxEnum.MIDDLE_BOX;
        }

        Map<String, Object> data = (Map<String, Object>)resultDate.get("data");
        if (HRObjectUtils.isEmpty(data)) {
            return EvalStartBoxEnum.MIDDLE_BOX;
        }
        Integer failcount = (Integer)data.get("failcount");
        // 挂起的数据
        Integer suspendcount = (Integer)data.get("suspendcount");
        // Both counts are unboxed, so both must be present in "data". For example, failcount 0 and
        // suspendcount 0 give ALL_SUCCESS_BOX.
        if (0 == failcount && 0 == suspendcount) {
            return EvalStartBoxEnum.ALL_SUCCESS_BOX;
        }
        // Exactly one of the two counts is non-zero gives SMALL_BOX. For example, failcount 0 and
        // suspendcount 3 give SMALL_BOX, while failcount 2 and suspendcount 1 fall through to
        // MIDDLE_BOX.
        if (0 == failcount && 0 != suspendcount || 0 != failcount && 0 == suspendcount) {
            return EvalStartBoxEnum.SMALL_BOX;
        }
        return EvalStartBoxEnum.MIDDLE_BOX;
    }

    /**
     * 显示设置评估人表单
     */
    private void showSetDealerPage() {
        // Opens the same set-evaluator form as showSetEvaluatorPage. Its page id also contains the
        // form id, so for the same activity the two pages get different page ids.
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        //设置评估人
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_setevaluator_base");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setPageId(getView().getPageId() + "epa_setevaluator_base" +
                (Objects.isNull(activityId) ? "" : activityId.toString()));
        baseShowParameter.setCustomParam("activity", activityId);
        Object nodeIndex =getView().getFormShowParameter().getCustomParam("nodeindex");
        baseShowParameter.setCustomParam("nodeindex", nodeIndex);
        this.getView().showForm(baseShowParameter);
    }
    /**
     * 刷新父页面页签
     */
    private void showGoQueryPage() {
        // Runs "donothing_refreshtab" on the parent view. This is reached from closedCallBack when
        // the goquery flag is "1".
        this.getView().getParentView().invokeOperation("donothing_refreshtab");
    }

    /**
     * 不参与评估 - 弹窗显示设置不参与评估表单
     */
    private void showNoPartEvalPage() {
        // Opens the no-participation dialog in modal style with the activity, operation type "0"
        // and the selected row count as a string. Its close is routed to noPartEvalBack through
        // NO_PARTEVAL_CLOSE_BACK_BYMODEL.
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(EPA_NOTPARTICIPATEEVAL);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("activity", activityId);
        showParameter.setCustomParam("operationType", "0");
        showParameter.setCustomParam("evalCount", Integer.toString(getSelectedRows().size()));
        showParameter.setCloseCallBack(new CloseCallBack(this, NO_PARTEVAL_CLOSE_BACK_BYMODEL));
        this.getView().showForm(showParameter);
    }

    /**
     * Loads flow information for the ids of the current page's rows into OBJ_FLOWINFO_MAP before
     * rows are packaged. When all rows are selected and every row id of the page is already in the
     * map, or the page is empty, no query is made and the map from the previous load stays in place.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        super.beforePackageData(dataEvent);
        DynamicObjectCollection pageData = dataEvent.getPageData();
        ListModel listModel = (ListModel)dataEvent.getSource();
        boolean selectedAllRows = listModel.isSelectedAllRows();
        if (!pageData.isEmpty()) {
            List<Long> actObjIds = pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
            //全选且本页数据已查询时本次不做查询,减少不必要的查询
            if(!selectedAllRows || !OBJ_FLOWINFO_MAP.keySet().containsAll(actObjIds)){
                ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
                //查询需要设置显示值的绩效流程信息
                OBJ_FLOWINFO_MAP = actEvalObjManageApplicationService.getObjFlowInfo(actObjIds);
            }
        }
    }

    /**
     * 设置列表动态文本列的显示值
     * @param evt
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        Object source = evt.getSource();
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
            // Only the "ruflowinfo" dynamic text column gets a value. All other columns keep their
            // default display.
            switch (columnDesc.getKey()) {
                //绩效流程信息赋值
                case "ruflowinfo":
                    setRuFlowInfoValue(evt);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 设置绩效流程信息显示值
     * 文本列设置显示值 - RuFlowInfoValue
     * @param dataEvent
     */
    private void setRuFlowInfoValue(PackageDataEvent dataEvent) {
        // Rows with no id, an id of 0, or no non-empty entry in OBJ_FLOWINFO_MAP keep their
        // default cell text.
        DynamicObject actEvalObj = dataEvent.getRowData();
        if (actEvalObj != null) {
            Long objId = actEvalObj.getLong("id");
            if (objId != null && objId != 0L) {
                String ruFlowInfo = this.OBJ_FLOWINFO_MAP.get(objId);
                if (!HRStringUtils.isEmpty(ruFlowInfo)) {
                    dataEvent.setFormatValue(ruFlowInfo);
                }
            }
        }
    }
}
