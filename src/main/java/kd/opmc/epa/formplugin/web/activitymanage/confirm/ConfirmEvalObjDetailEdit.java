/*
 * Shows the result-confirmation detail of one evaluation object, opened from a confirm list or as
 * a workflow or platform task. preOpenForm refuses opening without a parent page unless
 * skipValidate is "true". afterBindData restyles the parent workflow view, embeds a read-only
 * detail form chosen from the activity's workflow setup, and hides the agree/disagree buttons when
 * confirming is not allowed. Agree (confirm_complete) is guarded before the operation against
 * freshly stored data. Disagree opens a modal whose returned text is saved by running
 * confirm_disagree. Every check reloads the object through getModelFormDb, and both outcomes end
 * in operationResultHandle.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.utils.permission.CommonUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * 绩效结果确认表单
 *
 */
public final class ConfirmEvalObjDetailEdit extends HRDataBaseEdit {

    /**
     * These keys serve as control keys for the buttons hidden by setVisible; DISAGREE is also the
     * operation key dispatched in afterDoOperation.
     */
    private static final String DISAGREE = "disagree";
    private static final String AGREE = "agree";

    /**
     * Operation key guarded in beforeDoOperation and reported in afterDoOperation.
     */
    private static final String CONFIRM_COMPLETE = "confirm_complete";
    /**
     * Used both as the modal's form id and as the action id matched in closedCallBack, so the two
     * must stay equal.
     */
    private static final String EPA_CONFIRMTPL_DISAGREE = "epa_confirmtpl_disagree";
    public static final String IS_FROM_PLATFORM_TASK = "isFromPlatformTask";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        CommonUtils.setHasRightForPlatformTask(e);
        String parentPageId = e.getFormShowParameter().getParentPageId();
        String skipValidate = (String) e.getFormShowParameter().getCustomParam("skipValidate");
        // Cancels only when both hold: skipValidate is not "true" and there is no parent page id.
        // Example: a form opened from a list has a parent page id and opens even without
        // skipValidate.
        if (!HRStringUtils.equals("true", skipValidate) && HRStringUtils.isEmpty(parentPageId)) {
            e.setCancelMessage(ResManager.loadKDString("禁止直接链接访问。", "ConfirmEvalObjDetailEdit_10",
                    "opmc-epa-formplugin"));
            e.setCancel(true);
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Parent restyling and the embedded form come first; the button visibility rules below
        // then apply on top.
        workflowCssControl();
        formRender();
        // The buttons are hidden when the status is not CONFIRMING or when the page id contains
        // "confirmlist", so they only show on a confirming object outside the list page.
        if (!AssessNodeStatusEnum.CONFIRMING.getStatus().equals(this.getModel().getValue("nodestatus"))
                || getView().getPageId().contains("confirmlist")) {
            getView().setVisible(Boolean.FALSE, DISAGREE, AGREE);
        }

        // The expiry check runs only outside the list page and only when
        // WorkflowServiceHelper.inProcess reports no process for this object's id.
        if (!getView().getPageId().contains("confirmlist") && !WorkflowServiceHelper.inProcess(String.valueOf(this.getModel().getValue("id")))) {
            DynamicObject assessNode = (DynamicObject) this.getModel().getValue("assessnode");
            // A missing node or node id 0 is skipped; any node id lower than the confirming node's
            // id means the object is behind confirming, so the task is shown as expired and the
            // buttons are hidden.
            if (assessNode != null && assessNode.getLong("id") != 0 && assessNode.getLong("id") < AssessNodeStatusEnum.CONFIRMING.getNodeId()) {
                getView().showErrorNotification(ResManager.loadKDString("该确认任务已失效", "ConfirmEvalObjDetailEdit_0",
                        "opmc-epa-formplugin"));
                getView().setVisible(Boolean.FALSE, DISAGREE, AGREE);
            }
        }
    }

    private void workflowCssControl() {
        IFormView parentView = this.getView().getParentView();
        // Everything here runs only when a parent view exists, and each parent control is
        // null-checked, so parents lacking a control are left unchanged.
        if (parentView != null) {
            Control toolbarap = parentView.getControl("flexpanelap6");
            if (toolbarap != null) {
                //隐藏父页面面板
                parentView.setVisible(Boolean.FALSE, "flexpanelap6");
                //修改标题
                parentView.setFormTitle(new LocaleString(ResManager.loadKDString("{0}的结果确认详情",
                        "ConfirmEvalObjDetailEdit_1", "opmc-epa-formplugin",
                        getModel().getDataEntity().getString("employee.name"))));
            }
            //修改决策标题
            ComboEdit comboDecision = parentView.getControl("combo_decision");
            if (comboDecision != null) {
                Map<String, Object> map = new HashMap<>(16);
                map.put("caption", new LocaleString(ResManager.loadKDString("任务处理",
                        "ConfirmEvalObjDetailEdit_2", "opmc-epa-formplugin")));
                // The new caption is applied by updating the control's metadata on the parent view
                // instead of setting a value.
                parentView.updateControlMetadata("combo_decision", map);
            }
            //修改“意见”标签
            Label labelap3 = parentView.getControl("labelap3");
            if (labelap3 != null) {
                labelap3.setText(ResManager.loadKDString("备注", "ConfirmEvalObjDetailEdit_3", "opmc-epa-formplugin"));
            }
            //修改“意见”输入框长度限制和提示
            Control msgApproval = parentView.getControl("msg_approval");
            if (msgApproval != null) {
                Map<String, Object> map = new HashMap<>(16);
                Map<String, Object> item = new HashMap<>(16);
                // Limits the parent's approval-message input to 100 characters and sets an
                // empty-input prompt.
                item.put("maxlength", 100);
                item.put("emptytip", ResManager.loadKDString("请输入备注", "ConfirmEvalObjDetailEdit_4",
                        "opmc-epa-formplugin"));
                map.put("item", item);
                parentView.updateControlMetadata("msg_approval", map);
            }
            // The changes target the parent view, so they are sent to it explicitly after all
            // updates have been collected.
            this.getView().sendFormAction(parentView);
        }
    }

    private void formRender() {
        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("{0}的结果确认详情",
                "ConfirmEvalObjDetailEdit_1", "opmc-epa-formplugin",
                getModel().getDataEntity().getString("employee.name"))));
        // Reloads the stored object; null means it was not found and getModelFormDb has already
        // shown an error, so no embedded form is opened.
        DynamicObject evalObj = this.getModelFormDb();
        if (evalObj == null) {
            return;
        }
        Long pkId = evalObj.getLong("id");
        // The embedded form opens in view mode inside the "confirmap" container, keyed by the
        // object id and given the activity id and permission map as custom parameters.
        BaseShowParameter show = new BaseShowParameter();
        show.setFormId(this.getFormId(evalObj));
        show.setPkId(pkId);
        show.setCustomParam("id", pkId);
        show.getOpenStyle().setShowType(ShowType.InContainer);
        show.getOpenStyle().setTargetKey("confirmap");
        show.setCustomParam("permMap", this.getPermMap(evalObj));
        show.setCustomParam("activity", evalObj.getLong("activity.id"));
        show.setHasRight(true);
        show.setBillStatus(BillOperationStatus.VIEW);
        // Runs after setHasRight(true) and receives both this form's show parameter and the
        // child's.
        CommonUtils.setHasRightForPlatformTask(this.getView().getFormShowParameter(), show);
        this.getView().showForm(show);
    }

    /**
     * Chooses one of four embedded form ids from two workflow flags, the object's finish type,
     * calibration flags and the period flag.
     */
    private String getFormId(DynamicObject evalObj) {
        Long activityId = evalObj.getLong("activity.id");
        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
        DynamicObject activityDy = activityEntityService.queryScoreAndLevelConfigByActivity(activityId);
        // Loads only the listed workflow fields, by the perfworkflow id configured on the object's
        // activity.
        DynamicObject perfWorkflow = (new PerfWorkFlowEntityService()).queryOne("ismplevelexchange,mplevelset,mpnumaccuracy,mpscaletype,sumperflevel,scoresystem,entryentity,entryentity.node,entryentity.isshow", activityDy.getLong("perfworkflow.id"));
        DynamicObjectCollection entryEntity = perfWorkflow.getDynamicObjectCollection("entryentity");
        boolean isContainEval = false;
        boolean isContainMp = false;
        // Only shown entries count: EVAL_PROCESS sets isContainEval and PERF_SUM sets isContainMp;
        // since these are just flags, the reverse scan order does not change the result.
        for (int i = entryEntity.size() - 1; i >= 0; i--) {
            DynamicObject entry = entryEntity.get(i);
            long nodeId = entry.getLong("node.id");
            boolean isShow = entry.getBoolean("isshow");
            if (nodeId == NodeTabMapEnum.EVAL_PROCESS.getNodeId()&&isShow) {
                isContainEval = true;
            } else if (nodeId == NodeTabMapEnum.PERF_SUM.getNodeId() && isShow) {
                isContainMp = true;
            }
        }
        // Without a shown PERF_SUM node, the "sum" variant is used when the result was entered by
        // hand, had no participant evaluation, came from a calibration import without evaluation,
        // or was added by calibration; otherwise the plain info form is used.
        if (!isContainMp){
            if (HRStringUtils.equals(EvalfinishtypeEnum.HANDWORK_INPUT.getType(), evalObj.getString("evalfinishtype"))|| HRStringUtils.equals(EvalfinishtypeEnum.NOPART_EVAL.getType(),evalObj.getString("evalfinishtype"))||ListUtils.calibImportNotContainEval(evalObj)||evalObj.getBoolean("iscalibadd")){
                return "epa_confirmmsg_suminfo";
            }else {
                return "epa_confirmmsg_info";
            }
        }

        // With PERF_SUM shown, mpinfo is returned only if EVAL_PROCESS is shown, the finish type
        // is neither hand input nor no-participant evaluation, iscurperiod is true, and neither
        // calibration condition holds. Example: both nodes shown but hand input gives mpsuminfo.
        if (!(isContainEval && !HRStringUtils.equals(EvalfinishtypeEnum.HANDWORK_INPUT.getType(), evalObj.getString("evalfinishtype"))
                && !HRStringUtils.equals(EvalfinishtypeEnum.NOPART_EVAL.getType(), evalObj.getString("evalfinishtype")) && evalObj.getBoolean("iscurperiod")&&!ListUtils.calibImportNotContainEval(evalObj)&&!evalObj.getBoolean("iscalibadd"))){
            return "epa_confirmmsg_mpsuminfo";
        }
        return "epa_confirmmsg_mpinfo";

    }

    private Map<String, Object> getPermMap(DynamicObject evalObj) {
        // The list page gets an empty map; otherwise the settings are looked up for the object's
        // employee at the confirming node.
        if (this.getView().getPageId().contains("confirmlist")) {
            return new HashMap<>(16);
        }
        // The employee id comes from the stored object, but the activity id comes from this form's
        // bound data.
        return ListUtils.queryPermSettingByEmployeeId(evalObj.getLong("employee.id"),
                this.getModel().getDataEntity().getLong("activity.id"),
                AssessNodeStatusEnum.CONFIRMING.getNodeId());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Only confirm_complete is validated beforehand; disagree is checked later in
        // disagreeHandle, before its modal opens.
        if (HRStringUtils.equals(CONFIRM_COMPLETE, operateKey)) {
            this.agreeHandleBeforeDoOperation(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            // Disagree handling starts after the operation and does not read the operation result;
            // the modal does the actual saving.
            case DISAGREE:
                disagreeHandle();
                break;
            case CONFIRM_COMPLETE:
                agreeHandleAfterDoOperation(afterDoOperationEventArgs);
                break;
            default:
                break;
        }
    }

    private void disagreeHandle() {
        DynamicObject evalObj = this.getModelFormDb();
        if (evalObj == null) {
            return;
        }
        DynamicObject assessNode = evalObj.getDynamicObject("assessnode");
        // The node must equal the confirming node exactly, which is stricter than the lower-than
        // test in afterBindData.
        if (assessNode == null || assessNode.getLong("id") != AssessNodeStatusEnum.CONFIRMING.getNodeId()) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("该确认任务已失效", "ConfirmEvalObjDetailEdit_0", "opmc-epa-formplugin"));
            return;
        }
        // Even at the right node, the status must still be CONFIRMING; otherwise a changed-status
        // tip is shown and no modal opens.
        if (!AssessNodeStatusEnum.CONFIRMING.getStatus()
                .equals(evalObj.getString("nodestatus"))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("确认状态已改变，不支持执行此操作。", "ConfirmEvalObjDetailEdit_5",
                            "opmc-epa-formplugin"));
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(EPA_CONFIRMTPL_DISAGREE);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // This action id is what closedCallBack compares against EPA_CONFIRMTPL_DISAGREE.
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_confirmtpl_disagree"));
        CommonUtils.setHasRightForPlatformTask(this.getView().getFormShowParameter(), showParameter);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // A close that returns no data means nothing is saved and no operation is run.
        if (returnData == null) {
            return;
        }
        //不认同弹窗回调
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), EPA_CONFIRMTPL_DISAGREE)) {
            //描述设置到model
            getModel().getDataEntity().set("description", returnData);

            // The returned text is stored as "description" first, so the entity passed to
            // confirm_disagree carries it.
            OperationServiceImpl operationService = new OperationServiceImpl();
            //忽略权限校验
            OperateOption operateOption = OperateOption.create();
            // Option variables ask the operation to skip rights and data-permission checks.
            operateOption.setVariableValue("ishasright",Boolean.TRUE.toString());
            operateOption.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
            //执行不认同操作
            OperationResult operationResult = operationService.localInvokeOperation("confirm_disagree", new DynamicObject[]{getModel().getDataEntity(true)}, operateOption);
            // Success shows the feedback message and hides both buttons; failure shows the
            // collected error text.
            operationResultHandle(operationResult, ResManager.loadKDString("结果不认同，已反馈。", "ConfirmEvalObjDetailEdit_6", "opmc-epa-formplugin"));
        }

    }

    private void agreeHandleBeforeDoOperation(BeforeDoOperationEventArgs args) {
        DynamicObject evalObj = this.getModelFormDb();
        // A null object cancels without a further message, because getModelFormDb has already
        // shown one.
        if (evalObj == null) {
            args.setCancel(true);
            return;
        }
        DynamicObject assessNode = evalObj.getDynamicObject("assessnode");
        // Same node and status checks as disagreeHandle, but here a failing check cancels the
        // pending operation instead of returning.
        if (assessNode == null || assessNode.getLong("id") != AssessNodeStatusEnum.CONFIRMING.getNodeId()) {
            this.getView().showErrorNotification(ResManager.loadKDString("该确认任务已失效", "ConfirmEvalObjDetailEdit_0", "opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }
        if (!AssessNodeStatusEnum.CONFIRMING.getStatus().equals(evalObj.getString("nodestatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("确认状态已改变，不支持执行此操作。", "ConfirmEvalObjDetailEdit_5",
                    "opmc-epa-formplugin"));
            args.setCancel(true);
        }
    }

    private void agreeHandleAfterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        operationResultHandle(operationResult, ResManager.loadKDString("结果确认已完成", "ConfirmEvalObjDetailEdit_7",
                "opmc-epa-formplugin"));
    }

    private void operationResultHandle(OperationResult operationResult, String successStr) {
        // A failure shows the error text built by ListUtils from the result; a success hides both
        // buttons so the same decision cannot be sent twice.
        if (!operationResult.isSuccess()) {
            String operationResultErrorMes = ListUtils.getOperationResultErrorMes(operationResult);
            this.getView().showErrorNotification(operationResultErrorMes);
        } else {
            this.getView().showSuccessNotification(successStr);
            this.getView().setVisible(Boolean.FALSE, AGREE, DISAGREE);
        }
    }


    private DynamicObject getModelFormDb() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The id normally comes from the bound entity.
        Long pkId = this.getModel().getDataEntity().getLong("id");


        // The "pkId" custom parameter, or the bill pk id of a platform task, is consulted only
        // when the model yields no id (0).
        if (pkId == null || pkId == 0L) {
            String pkIdStr = (String) parameter.getCustomParam("pkId");
            if (pkIdStr == null) {
                String isFromPlatformTask = (String) parameter.getCustomParam("isFromPlatformTask");
                if ("1".equals(isFromPlatformTask)) {
                    BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
                    pkIdStr = (String) billShowParameter.getPkId();
                }
            }
            if (pkIdStr != null) {
                pkId = Long.valueOf(pkIdStr);
            }

        }

        ActivityEvaluationObjectDomainService evalObjDomainService = new ActivityEvaluationObjectDomainService();
        // Queries the stored object with its score, so callers check current state rather than the
        // form's copy.
        DynamicObject[] evalObjs = evalObjDomainService.queryEvalObjWithScoreById(Collections.singletonList(pkId));
        // A null or empty result shows an error naming the employee and returns null; every caller
        // stops when it gets null.
        if (evalObjs != null && evalObjs.length != 0) {
            return evalObjs[0];
        } else {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("{0}的评估记录不存在。", "ConfirmEvalObjDetailEdit_8",
                            "opmc-epa-formplugin", this.getModel().getDataEntity().getString("employee.name")));
            return null;
        }
    }
}
