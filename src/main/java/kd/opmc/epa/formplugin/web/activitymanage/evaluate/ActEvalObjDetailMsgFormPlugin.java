/*
 * Hosts the comment page of a personal evaluation detail. Before opening, it rejects a missing or
 * zero batch task id, a batch task that no longer yields tasks, and a task whose handler is
 * another user. It then embeds either the single-task evaluation form or the multi-task form in
 * the actevalobj_evalap container, passing on this form's status and platform-task flags. When the
 * page closes, it finds the embedded evaluation view through a page id kept in the page cache and
 * saves it in the background inside a transaction.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils.EvaluateUtil;

/***
 * 个人评估-明细-意见
 */

public final class ActEvalObjDetailMsgFormPlugin extends HRDataBaseEdit {
    private static final Log LOG = LogFactory.getLog(ActEvalObjDetailEdit.class);
    private static final String ACTEVALOBJ_EVALAP = "actevalobj_evalap";
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter parameter = e.getFormShowParameter();
        // 设置参数，是否有权限
        parameter.setHasRight(true);
        // The cast requires the opener to pass batchTaskId as a String.
        String batchTaskIdStr = (String) parameter.getCustomParam("batchTaskId");
        if (HRStringUtils.isEmpty(batchTaskIdStr) || HRStringUtils.equals("0",batchTaskIdStr)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("该任务已失效。", "ActEvalObjDetailMsgFormPlugin_1", "opmc-epa-formplugin"));
            return;
        }
        // 校验批量任务id为数字
        Long.parseLong(batchTaskIdStr);
        // An empty result means the task is no longer valid and cancels the open with the same
        // message as a missing id.
        List<Map<String, Object>> batchTaskList = EvaluateUtil.getBatchTaskList(parameter, true);
        if (batchTaskList.isEmpty()) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("该任务已失效。", "ActEvalObjDetailMsgFormPlugin_1", "opmc-epa-formplugin"));
            return;
        }
        // Only the first task's handler is checked, and a null handler lets any user open the
        // page.
        Map<String, Object> actEvaObjMap = batchTaskList.get(0);
        Long handler = (Long) actEvaObjMap.get("handler");
        long currUserId = RequestContext.get().getCurrUserId();
        if (null != handler && !handler.equals(currUserId)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("该任务不属于当前处理人。", "ActEvalObjDetailMsgFormPlugin_0", "opmc-epa-formplugin"));
            return;
        }
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The finally block closes this transaction on every exit, including the early returns
        // below.
        TXHandle tx = TX.required();
        try {
            // With no cached page id, or no live view for it, there is nothing to save.
            String evalPageId = this.getView().getPageCache().get("epa_actevalobj_eval_page_id");
            if (HRStringUtils.isBlank(evalPageId)) {
                return;
            }
            IFormView evalView = this.getView().getView(evalPageId);
            if (evalView == null) {
                return;
            }
            // 保存评估表单
            OperationStatus status = evalView.getFormShowParameter().getStatus();
            // Saving is skipped when the embedded form has no loaded data or was opened in view
            // status.
            if (!evalView.getModel().isDataLoaded() || OperationStatus.VIEW == status) {
                return;
            }
            OperateOption option = OperateOption.create();
            // 以有权限、后台保存的方式保存
            option.setVariableValue("ishasright", "true");
            // Both flags are passed to save as the string "true" through the operate option.
            option.setVariableValue("BACKEN_SAVE", "true");
            evalView.invokeOperation("save", option);
        } catch (Exception exception) {
            // On failure the error is logged, the transaction is marked for rollback, and a
            // KDBizException with systemError propagates out of beforeClosed.
            LOG.error("beforeClosed save EvalPage Fail:", exception);
            tx.markRollback();
            throw new KDBizException(exception, BosErrorCode.systemError);
        } finally {
            if (null != tx) {
                tx.close();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // refresh redraws this view before the operation itself runs.
        if (HRStringUtils.equals("refresh", operateKey)) {
            this.getView().updateView();
        }
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String batchTaskIdStr = (String) formShowParameter.getCustomParam("batchTaskId");
        // Unlike preOpenForm, an empty or "0" id does not cancel anything here; it only skips
        // embedding, so the container stays empty.
        if (HRStringUtils.isEmpty(batchTaskIdStr) || HRStringUtils.equals("0",batchTaskIdStr)) {
            return;
        }
        Long batchTaskId = Long.parseLong(batchTaskIdStr);
        List<Map<String, Object>> batchTaskList = EvaluateUtil.getBatchTaskList(formShowParameter, false);
        // Only exactly one task opens epa_actevalobj_eval. Zero or several tasks take the
        // multi-task branch, so an empty list opens epa_actevalobj_eval_multi with an empty
        // batchTasks list.
        if (batchTaskList.size() == 1) {
            //如果单个任务
            Map<String, Object> taskMap = batchTaskList.get(0);
            if (taskMap != null) {
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setFormId("epa_actevalobj_eval");
                //评估单id
                Long actEvalObjId = (Long) taskMap.get("actEvaObjId");
                showParameter.setPkId(actEvalObjId);
                //流程运行任务id
                Long flowRuTaskId = (Long) taskMap.get("taskId");
                showParameter.setCustomParam("taskId", flowRuTaskId);
                //流程节点id
                Long flowRuNodeId = (Long) taskMap.get("flowrunode");
                showParameter.setCustomParam("flowrunode", flowRuNodeId);
                // 批量任务Id
                showParameter.setCustomParam("batchTaskId", batchTaskId);
                // 选中的独立任务序列化传递
                showParameter.setCustomParam("selectedTask", SerializationUtils.serializeToBase64(taskMap));
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey(ACTEVALOBJ_EVALAP);
                showForm(showParameter);
            }
        } else {
            // 多个任务
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_actevalobj_eval_multi");
            Object mask = formShowParameter.getCustomParam("mask");
            if(!ObjectUtils.isEmpty(mask)){
                // The cast requires mask to be a String holding a number; another type or
                // non-numeric text throws.
                Long maskId = Long.valueOf((String) mask);
                showParameter.setCustomParam("maskId",maskId);
            }
            showParameter.setCustomParam("batchTaskId", batchTaskId);
            // 选中的批量任务序列化传递
            showParameter.setCustomParam("batchTaskList", SerializationUtils.serializeToBase64(Collections.singletonMap("batchTasks", batchTaskList)));
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(ACTEVALOBJ_EVALAP);
            showForm(showParameter);
        }
    }
    /**
     * 显示表单
     * @param showParameter 参数
     */
    private void showForm(FormShowParameter showParameter) {
        // status is copied from this form by default; for platform tasks it is then replaced with
        // dealstatus and the app id becomes wftask.
        showParameter.setCustomParam("status",getView().getFormShowParameter().getCustomParam("status"));
        String isFromPlatformTask = (String) getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
        if("1".equals(isFromPlatformTask)){
            showParameter.setAppId("wftask");
            showParameter.setCustomParam("status",getView().getFormShowParameter().getCustomParam("dealstatus"));
        }
        // 设置参数，是否有权限
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }
}
