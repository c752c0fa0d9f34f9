/*
 * Lets a user end-confirm the performance result of one evaluation object, identified by the
 * "actevalobj" show parameter. On creation it sets the form title, and before any operation the
 * inherited mustInputValidate is asked to check the level field. validate() re-reads the stored
 * object and only lets it through when its status is TERMINATE. After a successful "confirm"
 * operation, endConfirmHandle takes score, level and reason from the form, moves the object to
 * END_CONFIRM and generates a matching score record. It then passes both to
 * ListUtils.doEndConfirm.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * @describe： 结束确认弹窗单结果界面
 */
public final class ConfirmEndConfirmSingleFromPlugin extends BaseConfirmUpdateTplFromPlugin {
    private static final Log log = LogFactory.getLog(ConfirmEndConfirmSingleFromPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        LocaleString forTitle = ResManager.getLocaleString("结束确认绩效结果", "ConfirmEndConfirmSingleFormPlugin_0", "opmc-epa-formplugin");
        getView().setFormTitle(forTitle);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The caption names the comprehensive-level field that the inherited mustInputValidate
        // checks for input; a failed check is reported through the same operation args.
        String levelKey = ResManager.loadKDString("“综合绩效确认等级”", "ConfirmEndConfirmSingleFormPlugin_1", "opmc-epa-formplugin");
        mustInputValidate(args, levelKey);
    }

    @Override
    protected String validate() {
        // The object is re-queried by id rather than read from this form, so the check sees the
        // stored status even if another user changed it after the popup opened.
        Long evalObjId = (Long) getView().getFormShowParameter().getCustomParam("actevalobj");
        ActivityEvaluationObjectDomainService evalObjDomainService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] evalObjs = evalObjDomainService.queryEvalObjWithScoreById(Collections.singletonList(evalObjId));
        DynamicObject evalObj = evalObjs[0];
        // CONFIRMED is tested before the TERMINATE rule so an already-confirmed result gets the
        // "refresh the list" message. Example: CONFIRMED gives message _2, CONFIRMING gives
        // message _3, TERMINATE gives null.
        if (AssessNodeStatusEnum.CONFIRMED.getStatus().equals(evalObj.get("nodestatus"))) {
            return ResManager.loadKDString("结果确认已完成，请刷新列表。", "ConfirmEndConfirmSingleFormPlugin_2", "opmc-epa-formplugin");
        }
        if (!AssessNodeStatusEnum.TERMINATE.getStatus().equals(evalObj.get("nodestatus"))) {
            return ResManager.loadKDString("仅支持修改确认状态为“已终止”的绩效结果。", "ConfirmEndConfirmSingleFormPlugin_3", "opmc-epa-formplugin");
        } else {
            return null;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        boolean success = args.getOperationResult().isSuccess();
        // Only a successful operation goes further; only the "confirm" key writes the end
        // confirmation, but any successful operation clears the change flag.
        if (success) {
            String operateKey = args.getOperateKey();
            if ("confirm".equals(operateKey)) {
                endConfirmHandle();
            }
            // Marks the model as unchanged so the popup is not treated as holding unsaved edits
            // after the result has been written.
            this.getModel().setDataChanged(false);
        }
    }


    /**
     * 以界面录入的分数和等级结束确认，并生成评分记录
     */
    private void endConfirmHandle() {
        BigDecimal score = (BigDecimal) getModel().getValue("scorefield");
        Object reason = getModel().getValue("reason");
        String level = (String) getModel().getValue("levelfield");
        // The object is queried again here rather than reused from validate(), so the update
        // starts from freshly loaded data.
        Long evalObjId = (Long) getView().getFormShowParameter().getCustomParam("actevalobj");
        ActivityEvaluationObjectDomainService evalObjDomainService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] evaluationObjects = evalObjDomainService
                .queryEvalObjWithScoreById(Collections.singletonList(evalObjId));
        DynamicObject evalObj = evaluationObjects[0];
        // The status becomes END_CONFIRM in memory, while the score record below is tagged with
        // the CONFIRMING node id, the node this result belongs to.
        ListUtils.updateEvalObj(evalObj, score, level, AssessNodeStatusEnum.END_CONFIRM);

        ObjsetScoreRecordDomainService objsetScoreRecordService = new ObjsetScoreRecordDomainService();
        DynamicObject objsetScoreRecord = objsetScoreRecordService.generateObjsetScoreRecord(evalObj,
                score, level, reason, AssessNodeStatusEnum.CONFIRMING.getNodeId());
        // doEndConfirm takes collections, so the single object and its single record are each
        // wrapped in a one-element collection at matching positions.
        DynamicObjectCollection evalObjCollection = new DynamicObjectCollection();
        DynamicObjectCollection setScoreRecordCollection = new DynamicObjectCollection();
        evalObjCollection.add(evalObj);
        setScoreRecordCollection.add(objsetScoreRecord);
        ListUtils.doEndConfirm(this.getView(), evalObjCollection, setScoreRecordCollection);
    }
}
