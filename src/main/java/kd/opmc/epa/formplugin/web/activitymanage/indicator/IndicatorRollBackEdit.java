/*
 * Drives the dialog that returns (rolls back) indicator tasks, for one task or for a
 * comma-separated batch from the multi-person workbench. beforeDoOperation stops the confirm
 * operation when the single task has expired, and otherwise passes the task and object ids to it
 * as option variables. After a successful confirm, afterDoOperation either rolls the single task
 * back synchronously or dispatches RollbackBatchIndicatorTask as a background job. closedCallBack
 * reads that job's summary when it ends. confirmCallBack refreshes the calling pages once the
 * expired-task message is closed. The page refreshed is the parent, or the grandparent when the
 * parent was opened from epa_indicatorworkbench.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.task.RollbackBatchIndicatorTask;
import kd.opmc.epa.common.utils.DispatchUtil;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;

public final class IndicatorRollBackEdit extends AbstractFormPlugin {
    /**
     * Action id handed to DispatchUtil for the background batch rollback. closedCallBack reads
     * whatever result data comes back.
     */
    private static final String ROLLBACK_TASK_CLOSE_BACK = "rollback_task_close_back";
    /**
     * Callback id that links the expired-task message box to confirmCallBack.
     */
    private static final String CHECK_EXPIRED = "checkExpired";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String taskIdStr = (String) formShowParameter.getCustomParam("taskId");
        //多人工作台批量退回不校验任务状态
        if (HRStringUtils.isEmpty(taskIdStr)) {
            return;
        }
        Long taskId = Long.parseLong(taskIdStr);
        // A task id of 0 is treated like an absent one, so no status check is made.
        if (taskId == null || taskId == 0) {
            return;
        }
        ActivityEvaluationObjectDomainService ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE = new ActivityEvaluationObjectDomainService();
        DynamicObject task = ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.getTask(taskId);
        String taskStatus = task.getString("taskstatus");
        //流程节点失效
        if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
            String text = ResManager.loadKDString(
                    "\u8be5\u4efb\u52a1\u5904\u7406\u5931\u8d25\r\n\u5931\u8d25\u539f\u56e0\u53ef\u80fd\u6709\u4ee5\u4e0b2\u70b9\uff1a\r\n1\u3001\u8be5\u4efb\u52a1\u5df2\u88ab\u540c\u4e00\u5904\u7406\u89d2\u8272\u5904\u7406\u4eba\u5904\u7406\uff0c\u63d0\u4ea4\u5931\u6548\r\n2\u3001\u60a8\u5f53\u524d\u4efb\u52a1\u5904\u7406\u6743\u9650\u5df2\u88ab\u4fee\u6539",
                    "IndicatorRollBackEdit_0", "opmc-epa-formplugin", new Object[0]);
            this.getView().showMessage(text, "", MessageTypes.Default, new ConfirmCallBackListener(CHECK_EXPIRED, this));
            args.setCancel(true);
            return;
        }
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("confirm".equals(operateKey)) {
            //对于批量退回，无taskId
            String batchTaskIds = (String) formShowParameter.getCustomParam("batchTaskIds");
            // Only the single-task path has ids to pass. They travel as option variables so the
            // confirm operation itself can read them; objId is added only when supplied.
            if (HRStringUtils.isEmpty(batchTaskIds)) {
                OperateOption option = operate.getOption();
                option.setVariableValue("indBackConfirm_taskId", taskIdStr);
                Object objIdParam = formShowParameter.getCustomParam("objId");
                if (objIdParam != null) {
                    option.setVariableValue("indBackConfirm_objId", String.valueOf(objIdParam));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Follow-up work runs only when the operation key is confirm, a result object exists and
        // it reports success. Failed or other operations do nothing here.
        boolean isOperationSuccess =
                HRStringUtils.equals(operateKey, "confirm") && !HRObjectUtils.isEmpty(operationResult)
                        && operationResult.isSuccess();
        if (isOperationSuccess) {
            FormShowParameter parameter = getView().getFormShowParameter();
            //批量退回时为taskId集合
            String batchTaskIds = (String) parameter.getCustomParam("batchTaskIds");
            // The presence of batchTaskIds, not taskId, decides between the synchronous single
            // rollback and the background batch.
            if (HRStringUtils.isEmpty(batchTaskIds)) {
                rollbackEvaTask();
            } else {
                batchRollback(args);
            }
        }
    }

    /**
     * 退回任务
     */
    private void rollbackEvaTask() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String taskId = (String) formShowParameter.getCustomParam("taskId");
        if (HRStringUtils.isBlank(taskId)) {
            return;
        }
        Long taskIdLong = Long.parseLong(taskId);
        // The service takes a list, so the single task is wrapped in a one-element list.
        List<Long> taskList = new ArrayList<>(10);
        taskList.add(taskIdLong);
        String reason = getView().getModel().getDataEntity().getString("reason");
        FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = new FlowRuProcApplicationService();
        FlowValidateResultBo resultBo = FLOW_RU_PROC_APPLICATION_SERVICE.batchRollbackTasks(taskList, reason);
        if (resultBo != null) {
            String resultBoCode = resultBo.getCode();
            // Code "-1" carries a failure message. When the parent form was opened from the
            // workbench, the error goes to the grandparent, because that is the page the user
            // sees.
            if ("-1".equals(resultBoCode)) {
                //从单人处理工作台退回更新父页面
                if (HRStringUtils.equals(getView().getParentView().getFormShowParameter().getParentFormId(),
                        "epa_indicatorworkbench")) {
                    getView().getParentView().getParentView().showErrorNotification(resultBo.getMessage());
                    getView().sendFormAction(getView().getParentView().getParentView());
                } else {
                    getView().showTipNotification(resultBo.getMessage());
                }
            } else if ("1".equals(resultBoCode)) {
                // Code "1" can still carry a per-task message keyed by task id. A non-blank
                // message is shown and the dialog stays open; otherwise the rollback counts as
                // successful.
                Map<Long, String> validateMap = resultBo.getValidateMap();
                if (validateMap != null && !validateMap.isEmpty()
                        && !HRStringUtils.isBlank(validateMap.get(taskIdLong))) {
                    String msg = validateMap.get(taskIdLong);
                    getView().showTipNotification(msg);
                } else {
                    String tips = ResManager.loadKDString("\u9000\u56de\u6210\u529f", "IndicatorRollBackEdit_1", "opmc-epa-formplugin",
                            new Object[0]);
                    IFormView parentView = getView().getParentView();
                    if (parentView != null) {
                        // The parent edit form is switched to view mode and refreshed so the
                        // returned task can no longer be edited there.
                        parentView.setStatus(OperationStatus.VIEW);
                        parentView.invokeOperation("refresh");
                        getView().sendFormAction(parentView);
                        //从单人处理工作台退回更新父页面
                        if (HRStringUtils.equals(parentView.getFormShowParameter().getParentFormId(),
                                "epa_indicatorworkbench")) {
                            // From the workbench, the success notice and the refresh_entry
                            // operation go to the grandparent, so its task list drops the returned
                            // task.
                            parentView.getParentView().showSuccessNotification(ResManager
                                    .loadKDString("\u9000\u56de\u6210\u529f", "IndicatorRollBackEdit_1",
                                            "opmc-epa-formplugin", new Object[0]));
                            parentView.getParentView().invokeOperation("refresh_entry");
                            getView().sendFormAction(parentView.getParentView());
                        } else {
                            parentView.showSuccessNotification(tips);
                            getView().sendFormAction(parentView);
                        }
                    }
                    // The dialog closes on success even when there is no parent view. Result codes
                    // other than "-1" and "1" leave it open without feedback.
                    getView().close();
                }
            }
        }
    }


    /**
     * 多人处理工作台批量退回
     */
    private void batchRollback(AfterDoOperationEventArgs args) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String taskIdsStr = (String) formShowParameter.getCustomParam("batchTaskIds");
        // batchTaskIds must be comma-separated numbers, for example "101,102" becomes [101, 102].
        // An empty segment such as "101,,102" makes parseLong throw.
        String[] taskIds = taskIdsStr.split(",");
        List<Long> taskList = Arrays.stream(taskIds).map(taskIdStr -> Long.parseLong(taskIdStr))
                .collect(Collectors.toList());
        ActEvalObjDetailApplicationService ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE = new ActEvalObjDetailApplicationService();
        // The id lists and the map below are built from the rows this query returns, so ids with
        // no matching task row drop out of the rollback.
        DynamicObject[] taskDys = ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE.queryTaskInfos(taskList);
        //评估对象ids
        List<Long> objIds = Arrays.stream(taskDys).map(dyc -> dyc.getLong("flowruproc.actevalobj"))
                .collect(Collectors.toList());
        //任务ids
        List<Long> taskDysIds = Arrays.stream(taskDys).map(dyc -> dyc.getLong("id")).collect(Collectors.toList());
        //task_key:taskid  value:评估对象id
        Map<Long, Long> objMap = Arrays.stream(taskDys)
                .collect(Collectors.toMap(dyc -> dyc.getLong("id"), dyc -> dyc.getLong("flowruproc.actevalobj"),
                        (v1, v2) -> v2));
        String reason = getView().getModel().getDataEntity().getString("reason");
        // In objMap a duplicated task id keeps the later evaluation object id, because of the
        // merge function.
        validateDispatch(objIds, taskDysIds, objMap, reason);
    }

    /**
     * 派发批量退回后台任务
     */
    private void validateDispatch(List<Long> objIds, List<Long> taskIds, Map<Long, Long> objMap, String reason) {
        Map<String, Object> params = new HashMap<String, Object>(16);
        // The id lists and the map are Base64-serialized so the background task receives them as
        // plain parameter values. It must deserialize them the same way.
        params.put("evaluationObjectIds", SerializationUtils.serializeToBase64(objIds));
        params.put("taskIds", SerializationUtils.serializeToBase64(taskIds));
        params.put("objMap", SerializationUtils.serializeToBase64(objMap));
        params.put("reason", reason);
        String kdString = ResManager.loadKDString("\u6307\u6807\u5236\u5b9a", "IndicatorRollBackEdit_2", "opmc-epa-formplugin",
                new Object[0]);
        try {
            // Any failure while dispatching is rethrown as a KDBizException with the systemError
            // code, so the user sees a business error instead of the raw exception.
            DispatchUtil.dispatch(this, params, RollbackBatchIndicatorTask.class.getName(), kdString, false,
                    ROLLBACK_TASK_CLOSE_BACK);
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.systemError);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // Closing without return data, or without a taskinfo entry, ends here with no summary and
        // no refresh.
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> resultMap = (Map<String, Object>) returnData;
            if (!resultMap.containsKey("taskinfo")) {
                return;
            }
            // taskinfo holds a JSON string whose "data" field is itself a JSON string carrying
            // msgList and the success, fail and total counts.
            JSONObject taskInfo = JSONObject.parseObject(String.valueOf(resultMap.get("taskinfo")));
            JSONObject resultDate = JSONObject.parseObject((String) taskInfo.get("data"));
            List<String> msGs = (List<String>) resultDate.get("msgList");
            Integer success = (Integer) resultDate.get("success");
            Integer fail = (Integer) resultDate.get("fail");
            Integer total = (Integer) resultDate.get("total");
            IFormView view = getView();
            // The counts fill placeholders {0}, {1} and {2} in order total, success, fail; for
            // example 3, 2, 1. The per-task messages are joined one per line as the detail text.
            view.showMessage(ResManager
                            .loadKDString("\u6570\u636e\u603b\u6761\u6570\uff1a{0}\uff0c\u9000\u56de\u6210\u529f\uff1a{1}\uff0c\u5931\u8d25\uff1a{2}\u3002", "IndicatorRollBackEdit_3",
                                    "opmc-epa-formplugin",
                                    new Object[] {total, success, fail}), String.join("\n", msGs),
                    MessageTypes.Default);
            // The parent workbench is refreshed and pushed to the client before this dialog
            // closes.
            getView().getParentView().invokeOperation("refresh");
            getView().sendFormAction(getView().getParentView());
            view.close();
            view.sendFormAction(view);
        }
    }

    /**
     * 任务失效提示关闭后的处理
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (HRStringUtils.equals(CHECK_EXPIRED, callBackId)) {
            // From the workbench, only the grandparent's entries are refreshed and this dialog is
            // not closed in this branch. Otherwise the parent is set to view mode, refreshed and
            // the dialog closes.
            if (HRStringUtils.equals(getView().getParentView().getFormShowParameter().getParentFormId(),
                    "epa_indicatorworkbench")) {
                getView().getParentView().getParentView().invokeOperation("refresh_entry");
                getView().sendFormAction(getView().getParentView().getParentView());
            } else {
                getView().getParentView().setStatus(OperationStatus.VIEW);
                getView().getParentView().invokeOperation("refresh");
                getView().sendFormAction(getView().getParentView());
                getView().close();
            }
        }
    }
}
