/*
 * Validates a single indicator submission on an evaluation-object bill and cancels the pending
 * operation when a check fails. onSingleIndicatorSubmit takes the bill's primary key and two
 * page-cache strings, the attachment area config id and the current node id. It turns the node id
 * into an index, loads the evaluation object, then runs three checks in order: duplicate indicator
 * names in the area, expiry of the workflow task named in the form's custom params, and the
 * application service's submit checks. Each failing check shows its own message and sets cancel on
 * the before-operation args, and later checks still run, so several messages can appear together.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.sdk.opmc.epa.business.extpoint.IndicatorSingleSubmitExtPlugin;
import kd.sdk.opmc.epa.business.extpoint.args.IndicatorSingleSubmitEventArgs;

public class IndicatorSingleSubmitExtPluginImpl implements IndicatorSingleSubmitExtPlugin {

    private static final Log LOG = LogFactory.getLog(IndicatorSingleSubmitExtPluginImpl.class);
    /**
     * Action id handed to the ConfirmCallBackListener, so the form plugin's confirm callback can
     * recognise the expired-task message when the user closes it.
     */
    private static final String CHECK_EXPIRED = "checkExpired";

    @Override
    public void onSingleIndicatorSubmit(IndicatorSingleSubmitEventArgs indicatorSingleSubmitEventArgs) {

        DynamicObject billObj = indicatorSingleSubmitEventArgs.getView().getModel().getDataEntity();
        // Holds only the bill's own key, because loadDynamicObjectArray takes an array of ids.
        List<Long> objIds = new ArrayList<>(16);
        objIds.add((Long) billObj.getPkValue());
        String attachAreaConfIdStr = (String) indicatorSingleSubmitEventArgs.getView().getPageCache().get("attachAreaConfId");
        String currentNodeIdStr = (String) indicatorSingleSubmitEventArgs.getView().getPageCache().get("currentNodeId");
        // Stays 0 when no current node id is cached; a cached value that is not a decimal number
        // makes Long.parseLong throw NumberFormatException.
        int index = 0;
        if (!HRStringUtils.isEmpty(currentNodeIdStr)) {
            Long nodeId = Long.parseLong(currentNodeIdStr);
            // 取节点的index
            ActEvalObjManageDomainService ACTEVALOBJMANAGE_DOMAIN_SERVICE = new ActEvalObjManageDomainService();
            index = ACTEVALOBJMANAGE_DOMAIN_SERVICE.getIndexByNodeId(nodeId);
        }
        // 0 means no area config id was cached and is passed unchanged to
        // checkIndicatorNameInArea.
        long attachAreaConfId = 0;
        if (!HRStringUtils.isEmpty(attachAreaConfIdStr)) {
            attachAreaConfId = Long.parseLong(attachAreaConfIdStr);
        }

        DynamicObject[] evalObjArr = new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(objIds.toArray());
        ActivityEvaluationObjectDomainService ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE = new ActivityEvaluationObjectDomainService();
        // 根据附件区域校验是否有重名指标
        String duAreaName = ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.checkIndicatorNameInArea(evalObjArr, attachAreaConfId, index);
        // A non-empty result is the name of the area holding the duplicate names, substituted for
        // {0} in the message.
        if (!HRStringUtils.isEmpty(duAreaName)) {
            String duText = ResManager.loadKDString("{0}中有重复名称的指标，请修改", "IndicatorSingleSubmitCheckServiceImpl_1", "opmc-epa-formplugin", duAreaName);
            indicatorSingleSubmitEventArgs.getView().showTipNotification(duText);
            indicatorSingleSubmitEventArgs.getBeforeDoOperationEventArgs().setCancel(true);
        }

        // 任务过期控制
        Long taskId = getTaskId(indicatorSingleSubmitEventArgs.getView());
        // Both null (no show parameter or no taskId param) and 0 skip the expiry check.
        if (taskId != null && taskId != 0) {
            DynamicObject task = ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.getTask(taskId);
            int taskStatus = task.getInt("taskstatus");
            // The enum code is a string, so it is parsed to compare with the int taskstatus
            // column.
            if (Integer.parseInt(FlowRuTaskStatusEnum.EXPIRED.getCode()) == taskStatus) {
                String text = ResManager.loadKDString("提交失败，该任务已失效。","IndicatorSingleSubmitCheckServiceImpl_2","opmc-epa-formplugin" );
                indicatorSingleSubmitEventArgs.getView().showMessage(text, "", MessageTypes.Default,new ConfirmCallBackListener(CHECK_EXPIRED, indicatorSingleSubmitEventArgs.getFormPlugin()));
                indicatorSingleSubmitEventArgs.getBeforeDoOperationEventArgs().setCancel(true);
            }
        }


        ActivityEvaluationObjectApplicationService APP_SERVICE = new ActivityEvaluationObjectApplicationService();
        // 仅对有正常区域的对象做提交校验
        List<Long> hasNormalobjIds=APP_SERVICE.hasNormalArea(evalObjArr);
        // Returning here skips checkSubmitIndicator only; a null or empty list means no object has
        // a normal area, and cancels set by the earlier checks still hold.
        if (hasNormalobjIds==null||hasNormalobjIds.size()==0){
           return;
        }
        LOG.info("checkSubmitIndicator {}",hasNormalobjIds);

        List<String> msgList = APP_SERVICE.checkSubmitIndicator(evalObjArr);
        LOG.info("checkSubmitIndicator result {} ",msgList);

        // Each message gets its own tip, but cancel is set once for the whole list.
        if (!ObjectUtils.isEmpty(msgList)) {
            for (String msg : msgList) {
                indicatorSingleSubmitEventArgs.getView().showTipNotification(msg);
            }
            indicatorSingleSubmitEventArgs.getBeforeDoOperationEventArgs().setCancel(true);
        }

    }

    /**
     * Reads the "taskId" custom param, parsing a String as a decimal long and casting any other
     * value to long; returns null when the show parameter or the param is empty.
     */
    private Long getTaskId(IFormView view) {
        if (ObjectUtils.isEmpty(view.getFormShowParameter())) {
            return null;
        }
        Object taskId = view.getFormShowParameter().getCustomParam("taskId");
        LOG.info("taskId: {}", taskId);
        if (ObjectUtils.isEmpty(taskId)) {
            return null;
        }
        long aLong;
        if (taskId instanceof String) {
            aLong = Long.parseLong((String) taskId);
        } else {
            aLong = (long) taskId;
        }
        return aLong;
    }


}
