/*
 * Drives the result-modification variant of the confirm update form, built on
 * BaseConfirmUpdateTplFromPlugin. On creation it sets a localized title, and before any operation
 * it runs the inherited required-input check for the confirmation level. Its validate override
 * allows editing only when the evaluation object's node status is TO_BE_APPEAL and either the
 * employee's system user is enabled or the flow is a workflow. After a successful "confirm" it
 * returns score, level and reason to the parent page as JSON.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 确认-修改结果
 */
public final class ConfirmUptResultFromPlugin extends BaseConfirmUpdateTplFromPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        LocaleString forTitle = ResManager.getLocaleString(
            ResManager.loadKDString("修改结果", "ConfirmUptResultFormPlugin_0", "opmc-epa-formplugin"),
            "ConfirmUptResultFormPlugin_0", "opmc-epa-formplugin");

        this.getView().setFormTitle(forTitle);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The localized label names the level field for the required-input check inherited from
        // the base class.
        String levelKey =
            ResManager.loadKDString("“确认等级”", "ConfirmUptResultFormPlugin_1", "opmc-epa-formplugin");
        mustInputValidate(args, levelKey);
    }

    @Override
    protected String validate() {
        // The "actevalobj" custom parameter must hold a Long id; only the first object the query
        // returns is checked.
        Long evalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
        ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE =
            new ActivityEvaluationObjectDomainService();
        DynamicObject[] evalObjs =
            EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjWithScoreById(Collections.singletonList(evalObjId));
        DynamicObject evalObj = evalObjs[0];
        // CONFIRMED is tested first so an already confirmed object gets the refresh hint instead
        // of the general status message; every status other than TO_BE_APPEAL is rejected.
        if (AssessNodeStatusEnum.CONFIRMED.getStatus().equals(evalObj.get("nodestatus"))) {
            return ResManager.loadKDString("结果确认已完成，请刷新列表。", "ConfirmUptResultFormPlugin_2",
                "opmc-epa-formplugin");
        } else if (!AssessNodeStatusEnum.TO_BE_APPEAL.getStatus().equals(evalObj.get("nodestatus"))) {
            return ResManager.loadKDString("仅支持修改确认状态为“不认同”绩效结果。", "ConfirmUptResultFormPlugin_3",
                "opmc-epa-formplugin");
        }

        // 检查员工有效性
        Long employeeId = evalObj.getLong("employee.id");
        // The employee id is mapped to a system user id, which decides whether the account is
        // enabled.
        Map<Long, Long> employeeIdUserIdMap = ListUtils.getBosUserIdsByEmployeeIds(Collections.singletonList(employeeId));
        Long userId = employeeIdUserIdMap.get(employeeId);
        // The block applies only when the user is not enabled and isWorkFlow is false; the same
        // text is both shown as a tip and returned.
        if (!ListUtils.queryUserIsEnable(userId) && !ListUtils.isWorkFlow()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("员工的系统账号已禁用。", "ConfirmUptResultFormPlugin_4", "opmc-epa-formplugin"));

            return ResManager.loadKDString("员工的系统账号已禁用。", "ConfirmUptResultFormPlugin_4",
                "opmc-epa-formplugin");
        }
        // Returning null means every check passed.
        return null;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        boolean success = args.getOperationResult().isSuccess();
        // The model is marked unchanged after any successful operation, not only "confirm"; a
        // failed operation leaves the dirty flag as it was.
        if (success) {
            String operateKey = args.getOperateKey();
            if ("confirm".equals(operateKey)) {
                returnData2ParentPage();
            }
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * The parent receives the keys score, level and reason, read from the scorefield, levelfield
     * and reason fields; an empty field is sent as null.
     */
    private void returnData2ParentPage() {

        BigDecimal score = (BigDecimal) this.getModel().getValue("scorefield");
        // 确认等级赋值
        String level = (String) this.getModel().getValue("levelfield");
        Object reason = this.getModel().getValue("reason");

        JSONObject resultData = new JSONObject();
        resultData.put("score", score);
        resultData.put("level", level);
        resultData.put("reason", reason);

        // 给列表赋值
        this.getView().returnDataToParent(resultData);
    }

}
