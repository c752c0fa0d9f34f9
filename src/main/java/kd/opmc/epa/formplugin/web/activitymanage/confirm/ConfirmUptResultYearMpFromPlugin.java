/*
 * Drives a dialog for editing an evaluated employee's confirmed result. The comma-separated
 * "modtype" codes "1" and "2" decide which of "sop"/"lop" and "scorefield"/"levelfield" are shown
 * and must be filled. Initialization fills the "lop" combo from the evaluation-process node's
 * performance levels and records in the page cache, under "lopPerfLevelIsNotNull", whether such
 * levels exist; later visibility and required-field checks read that flag. Typing a score
 * recalculates "lop" within cached score limits, and checks run before an operation. After a
 * successful "confirm", the edited values go back to the parent page as a JSON object.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.utils.BizScoreAndLevelUtils;
import kd.opmc.epa.common.constants.PerformSummaryConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.utils.ScoreAndLevelUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * Form plugin for the edit-result dialog, layered on the base confirm-update template's score and
 * level setup.
 */
public final class ConfirmUptResultYearMpFromPlugin extends BaseConfirmUpdateTplFromPlugin {

    /**
     * Runs the base styling first, then adjusts "lop" and makes "sop" mandatory.
     */
    @Override
    protected void initScoreAndLevelStyle() {
        super.initScoreAndLevelStyle();
        // 用评估流程节点配置的绩效等级填充本周期确认等级下拉框，未配置时隐藏
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        List<DynamicObject> assessFormPerfLevelDyns = ScoreAndLevelUtils
            .getPerfLevelByNodeIdAndActivityId(NodeTabMapEnum.EVAL_PROCESS.getNodeId(), activityId);
        if (CollectionUtils.isNotEmpty(assessFormPerfLevelDyns)) {
            // Only the first level configuration returned for the activity is used.
            DynamicObject assessFormPerfLevelDyn = assessFormPerfLevelDyns.get(0);
            Map<String, String> sopLevelSeqNameMap =
                ScoreAndLevelUtils.getLevelMapByPerfLevelDyn(assessFormPerfLevelDyn, "seq", "levelname");
            if (!HRMapUtils.isEmpty(sopLevelSeqNameMap)) {
                List<ComboItem> combos = new ArrayList<>(10);
                for (Map.Entry<String, String> seqLevelNameEntry : sopLevelSeqNameMap.entrySet()) {
                    ComboItem item = new ComboItem();
                    // The level seq string serves as both id and value, so "lop" stores the seq
                    // rather than the level name.
                    item.setId(seqLevelNameEntry.getKey());
                    item.setCaption(new LocaleString(seqLevelNameEntry.getValue()));
                    item.setValue(seqLevelNameEntry.getKey());
                    combos.add(item);
                }
                ComboEdit comboEdit = (ComboEdit) this.getControl("lop");
                comboEdit.setComboItems(combos);
                comboEdit.setMustInput(true);
                // Set only when the combo has level items; modtypeChangeHandle and
                // mustInputValidate only show or require "lop" while this is "true".
                this.getView().getPageCache().put("lopPerfLevelIsNotNull", "true");
            } else {
                this.getView().setVisible(Boolean.FALSE, "lop");
            }

        } else {
            // Stays hidden: modtypeChangeHandle re-shows "lop" only when the cache flag is "true".
            this.getView().setVisible(Boolean.FALSE, "lop");
        }
        // The null check lets the same logic run on a form layout without an "sop" control.
        FieldEdit sop = (FieldEdit) this.getControl("sop");
        if (sop != null) {
            sop.setMustInput(true);
        }
    }

    /**
     * Seeds the editable fields with the current values passed by the opening page.
     */
    @Override
    protected void initScoreAndLevel() {
        super.initScoreAndLevel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        BigDecimal sop = (BigDecimal) formShowParameter.getCustomParam("sop");
        this.getModel().setValue("sop", sop);

        // Expected to be a level seq string matching the combo values built in
        // initScoreAndLevelStyle.
        String lop = (String) formShowParameter.getCustomParam("lop");
        this.getModel().setValue("lop", lop);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置表单标题
        LocaleString forTitle = ResManager.getLocaleString(ResManager
            .loadKDString("修改结果", "ConfirmUptResultYearMpFormPlugin_0", "opmc-epa-formplugin", new Object[0]),
            "ConfirmUptResultFormPlugin_0", "opmc-epa-formplugin");
        this.getView().setFormTitle(forTitle);

        // 根据要修改的项显示不同的结果内容
        this.modtypeChangeHandle(this.getModel().getDataEntity().getString("modtype"));
    }

    /**
     * Shows or hides result fields for the chosen modtype codes. Example: "1,2" with the cache
     * flag "true" and "cfloplevel.id" "123" shows "sop", "lop", "scorefield" and "levelfield"; "2"
     * alone hides "lop" and "sop". An empty value raises an error and hides all four.
     */
    private void modtypeChangeHandle(String newValue) {
        if (HRStringUtils.isEmpty(newValue)) {
            String msg = ResManager.loadKDString("至少保留一个修改结果项。",
                "ConfirmUptResultYearMpFormPlugin_1", "opmc-epa-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            this.getView().setVisible(Boolean.FALSE, "lop", "sop", "levelfield", "scorefield");
        } else {
            // Duplicate codes collapse in the set, so "1,1" behaves like "1".
            String[] split = newValue.split(",");
            Set<String> modeTypeSet = Arrays.stream(split).collect(Collectors.toSet());
            if (modeTypeSet.contains("1")) {
                this.getView().setVisible(Boolean.TRUE, "sop");
                if (HRStringUtils.equals(this.getView().getPageCache().get("lopPerfLevelIsNotNull"), "true")) {
                    this.getView().setVisible(Boolean.TRUE, "lop");
                }

            } else {
                this.getView().setVisible(Boolean.FALSE, "lop", "sop");
            }

            if (modeTypeSet.contains("2")) {
                this.getView().setVisible(Boolean.TRUE, "scorefield");
                String perfLevelId =
                    (String) this.getView().getFormShowParameter().getCustomParam("cfloplevel.id");
                // A null id or "0" counts as no level configured, so "levelfield" stays hidden.
                if (perfLevelId != null && !HRStringUtils.equals(perfLevelId, "0")) {
                    this.getView().setVisible(Boolean.TRUE, "levelfield");
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, "levelfield", "scorefield");
            }
        }
    }

    /**
     * Recomputes "lop" from a newly typed score, or rejects the score when it lies outside the
     * cached limits.
     */
    private void sopChangeHandle(PropertyChangedArgs e) {

        // Only the first change-set entry is read.
        BigDecimal newScore = ((BigDecimal) e.getChangeSet()[0].getNewValue());

        // Clearing the score leaves "lop" as it was.
        if (newScore == null) {
            return;
        }
        String maxscore = this.getPageCache().get("maxscore");
        String minscore = this.getPageCache().get("minscore");
        // Missing or empty cache entries fall back to the PerformSummaryConstants bounds.
        BigDecimal maxscoreBig = StringUtils.isEmpty(maxscore) ? PerformSummaryConstants.MAX_SCORE_BIG : new BigDecimal(maxscore);
        BigDecimal minscoreBig = StringUtils.isEmpty(minscore) ? PerformSummaryConstants.MIN_SCORE_BIG : new BigDecimal(minscore);
        // Both bounds are inclusive: with min 0 and max 100, a score of 100 is accepted and 100.01
        // is rejected.
        if (newScore.compareTo(minscoreBig) >= 0 && newScore.compareTo(maxscoreBig) <= 0) {
            String assessFormId = this.getPageCache().get("assessFormId");
            // The level comes from the assessment form whose id is cached under "assessFormId".
            String lopSeq = BizScoreAndLevelUtils.calculateLevel(Long.valueOf(assessFormId), newScore);
            this.getModel().setValue("lop", lopSeq);
        } else {
            // Clears the rejected score. stripTrailingZeros shows limits such as 100.00 as "100"
            // in the tip.
            this.getModel().setValue("sop", null);
            this.getView().showFieldTip(new FieldTip(FieldTip.FieldTipType.Error, "sop",
                ResManager.loadKDString("已超出评估表评分限制范围：{0}~{1}。",
                    "ConfirmUptResultYearMpFormPlugin_2", "opmc-epa-formplugin",
                    new Object[] {minscoreBig.stripTrailingZeros().toPlainString(),
                        maxscoreBig.stripTrailingZeros().toPlainString()})));

        }
    }

    /**
     * Only "modtype" and "sop" changes get extra handling; both mark the model as changed, and
     * afterDoOperation resets that after a successful operation.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("modtype".equals(propertyName)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            modtypeChangeHandle(newValue);
            this.getModel().setDataChanged(true);
        } else if ("sop".equals(propertyName)) {
            sopChangeHandle(e);
            this.getModel().setDataChanged(true);
        }

    }

    /**
     * Runs the required-field check before every operation; the null level key is not read by this
     * class's override.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        this.mustInputValidate(args, null);
    }

    /**
     * Collects every missing level label into one message, so a single notification lists them
     * all. "lop" is required only for code "1" while the cache flag is "true". "levelfield" is
     * required only for code "2" with a real "cfloplevel.id".
     */
    @Override
    protected void mustInputValidate(BeforeDoOperationEventArgs args, String levelKey) {
        StringBuilder errorMsg = new StringBuilder();
        // 要修改项
        String modType = this.getModel().getDataEntity().getString("modtype");
        if (HRStringUtils.isEmpty(modType)) {
            args.setCancel(true);
            String msg = ResManager.loadKDString("至少保留一个修改结果项。",
                "ConfirmUptResultYearMpFormPlugin_1", "opmc-epa-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            return;
        }
        // Same parsing as modtypeChangeHandle, so visibility and requirement rules stay in step.
        String[] split = modType.split(",");
        Set<String> modeTypeSet = Arrays.stream(split).collect(Collectors.toSet());

        if (modeTypeSet.contains("1")) {
            // 本周期确认等级
            String lop = ((String) this.getModel().getValue("lop"));
            if (HRStringUtils.equals(this.getView().getPageCache().get("lopPerfLevelIsNotNull"), "true")
                && HRStringUtils.isEmpty(lop)) {
                if (errorMsg.length() != 0) {
                    errorMsg.append("、");
                }
                errorMsg.append(ResManager.loadKDString("“本周期确认等级”",
                    "ConfirmUptResultYearMpFormPlugin_4", "opmc-epa-formplugin", new Object[0]));
            }
        }
        if (modeTypeSet.contains("2")) {
            String level = (String) this.getModel().getValue("levelfield");
            String perfLevelId = (String) this.getView().getFormShowParameter().getCustomParam("cfloplevel.id");
            if (perfLevelId != null && !HRStringUtils.equals(perfLevelId, "0") && HRStringUtils.isEmpty(level)) {
                if (errorMsg.length() != 0) {
                    errorMsg.append("、");
                }
                errorMsg.append(ResManager.loadKDString("“年度确认等级”",
                    "ConfirmUptResultYearMpFormPlugin_5", "opmc-epa-formplugin", new Object[0]));
            }

        }
        // Any collected label cancels the operation. With both levels missing, the two labels
        // appear joined by "、" inside one message.
        if (errorMsg.length() > 0) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("请填写“{0}”。",
                "ConfirmUptResultYearMpFormPlugin_6", "opmc-epa-formplugin", new Object[] {errorMsg.toString()}));
        }
    }

    /**
     * 校验
     **/
    @Override
    protected String validate() {
        // 校验合法性
        Long evalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
        // Reloads the evaluation object named by "actevalobj", so status checks use stored data
        // rather than what the list showed; only the first returned row is checked.
        DynamicObject[] evalObjs = new ActivityEvaluationObjectDomainService()
            .queryEvalObjWithScoreById(Collections.singletonList(evalObjId));
        DynamicObject evalObj = evalObjs[0];
        // Checked before the not-in-appeal test, so an already confirmed object gets the
        // refresh-the-list message instead.
        if (AssessNodeStatusEnum.CONFIRMED.getStatus().equals(evalObj.get("nodestatus"))) {
            return ResManager.loadKDString("结果确认已完成，请刷新列表。",
                "ConfirmUptResultYearMpFormPlugin_7", "opmc-epa-formplugin", new Object[0]);
        }
        if (!AssessNodeStatusEnum.TO_BE_APPEAL.getStatus().equals(evalObj.get("nodestatus"))) {
            return ResManager.loadKDString("状态为“不认同”的数据才能修改绩效结果。",
                "ConfirmUptResultYearMpFormPlugin_8", "opmc-epa-formplugin", new Object[0]);
        }
        // Maps the employee to a system user so the account state can be checked.
        Long employeeId = evalObj.getLong("employee.id");
        Map<Long, Long> employeeIdUserIdMap =
            ListUtils.getBosUserIdsByEmployeeIds(Collections.singletonList(employeeId));
        Long userId = employeeIdUserIdMap.get(employeeId);
        // 判断系统账号是否禁用
        if (!ListUtils.queryUserIsEnable(userId) && !ListUtils.isWorkFlow()) {
            // The disabled-account check is skipped when ListUtils.isWorkFlow() is true. Otherwise
            // the message is shown as a tip and also returned as the error.
            this.getView().showTipNotification(ResManager.loadKDString("员工的系统账号已禁用。",
                "ConfirmUptResultYearMpFormPlugin_9", "opmc-epa-formplugin", new Object[0]));
            return ResManager.loadKDString("员工的系统账号已禁用。",
                "ConfirmUptResultYearMpFormPlugin_9", "opmc-epa-formplugin", new Object[0]);
        }
        // A null return means every check passed.
        return null;
    }

    /**
     * Failed operations change nothing here. Any successful operation clears the changed flag, and
     * only "confirm" also hands data back to the parent.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        boolean success = args.getOperationResult().isSuccess();
        if (success) {
            String operateKey = args.getOperateKey();
            if ("confirm".equals(operateKey)) {
                returnData2ParentPage();
            }
            this.getModel().setDataChanged(false);

        }
    }

    /**
     * 传递数据给父页面
     **/

    private void returnData2ParentPage() {
        // Sends all edited values whatever modtype holds, so hidden fields may arrive as null. The
        // "fromConfirmUptResultYearMpFormPlugin" marker lets the parent recognise where the data
        // came from.
        String modType = (String) this.getModel().getValue("modtype");
        BigDecimal sop = (BigDecimal) this.getModel().getValue("sop");
        String lop = (String) this.getModel().getValue("lop");
        BigDecimal score = (BigDecimal) this.getModel().getValue("scorefield");
        String level = (String) this.getModel().getValue("levelfield");
        Object reason = this.getModel().getValue("reason");
        JSONObject resultData = new JSONObject();
        resultData.put("fromConfirmUptResultYearMpFormPlugin", "true");
        resultData.put("modType", modType);
        resultData.put("sop", sop);
        resultData.put("lop", lop);
        resultData.put("score", score);
        resultData.put("level", level);
        resultData.put("reason", reason);
        this.getView().returnDataToParent(resultData);
    }

}
