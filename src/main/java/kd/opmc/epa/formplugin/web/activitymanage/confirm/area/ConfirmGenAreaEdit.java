/*
 * Builds the general indicator area of the confirmation form. The area configuration is read as a
 * normal configuration. The area title gets the area score or area weight, rounded with the
 * precision and rounding type passed in the show parameters. The indicator score or weight column
 * is hidden to match the scoring mode. Under weight scoring, when the table's scheme differs from
 * the area's, the area's score-system name is put before the tip text. Entry rows are handled by
 * the shared base routine with this area's numeric and configurable fields.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.area;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ListUtils;

/**
 * 通用区域
 */
public final class ConfirmGenAreaEdit extends BaseConfirmAreaEdit {
    /**
     * Fields handed to entryEntityCommonHandle as the numeric ones: the IES score code, weight and
     * indicator score.
     */
    private static final String[] NUMBER_FIELDS = {AssessScoreAbbrEnum.IES.getCode(), "weight", "indctrscore"};
    /**
     * Read-only set of the entry fields that the area configuration controls.
     */
    private static final Set<String> CONFIG_FIELDS =
            Collections.unmodifiableSet(Arrays
                    .stream(new String[]{"indctrname", "weight", "indctrscore", "qualityres"}).collect(Collectors.toSet()));

    @Override
    protected DynamicObject getAreaConfig(Long confId) {
        AssessActivityApplicationService ACTIVITY_SERVICE =
                new AssessActivityApplicationService();
        return ACTIVITY_SERVICE.queryNormalConfigByPk(confId);
    }

    @Override
    protected String setCustomAreaName(DynamicObject conf) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String areaName = conf.getString("areacustname");
        String scoreCalcWay = (String) formShowParameter.getCustomParam("scorecalcway");
        // The parameter must be a numeric string; a missing or non-numeric value makes parseInt
        // throw NumberFormatException.
        Integer numAccuracy = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
        String scaleType = (String) formShowParameter.getCustomParam("scaletype");
        String scoreOrWeight = "";
        // Example: SUM mode with areascore 85.5 and precision 2 appends "（85.50）"; WEIGHT mode
        // with areaweight 30 and precision 0 appends "（30%）". Any other mode adds no suffix.
        if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)){
            scoreOrWeight = "（" + this.getModel().getDataEntity().getBigDecimal("areascore")
                    .setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString() + "）";
        } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)){
            scoreOrWeight = "（" + this.getModel().getDataEntity().getBigDecimal("areaweight")
                    .setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString() + "%）";
            // 权重设置为不显示时，区域名称不带权重
            if (isWeightNotDisplay()) {
                scoreOrWeight = "";
            }
        }
        return areaName + scoreOrWeight;
    }

    protected boolean isWeightNotDisplay(){
        Map<String, String> scoreShowMap = ListUtils.getScoreShowMap(this.getView());
        // True only when the weight entry of the score-display map is exactly "not_display".
        return "not_display".equals(scoreShowMap.get("weight"));
    }

    @Override
    protected String setAreaTipContent(DynamicObject conf) {
        String content = super.setAreaTipContent(conf);
        String scoreCalcWayOfTable = (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
        Boolean consistentWithArea = (Boolean) this.getView().getFormShowParameter().getCustomParam("consistentwitharea");
        // consistentWithArea is unboxed only when the mode is WEIGHT, because && stops early, so
        // the parameter must be set in that mode.
        boolean isShowAreaScoreSystem = ScoreCalcWayEnum.getScoreCalcWay(scoreCalcWayOfTable) ==
                ScoreCalcWayEnum.WEIGHT && !consistentWithArea;
        if (isShowAreaScoreSystem) {
            // With existing tip text, the score-system line comes first, then a CR LF line break,
            // then the original text.
            if (!HRStringUtils.isEmpty(content)) {
                content = ResManager.loadKDString("区域分制：{0}{1}{2}",
                        "ConfirmGenAreaEdit_0", "opmc-epa-formplugin",
                        conf.getString("scoresystem.name"),"\r\n", content);
            } else {
                content = ResManager.loadKDString("区域分制：{0}",
                        "ConfirmGenAreaEdit_1", "opmc-epa-formplugin",
                        conf.getString("scoresystem.name"));
            }
        }
        return content;
    }

    @Override
    protected void customHandle(DynamicObject conf) {
        super.customHandle(conf);
        // Runs after the base handling so the entry rows are processed with this area's field
        // sets.
        entryEntityCommonHandle(conf, NUMBER_FIELDS, CONFIG_FIELDS);
        // 计分方式需要隐藏的列不随区域结构重新显示: SUM mode hides weight, WEIGHT mode indctrscore.
        String scoreCalcWay = (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
        if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)){
            this.getView().setVisible(Boolean.FALSE, "weight");
        } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)){
            this.getView().setVisible(Boolean.FALSE, "indctrscore");
        }
    }

    @Override
    protected String getEvalDialogViewNumber() {
        return "epa_confirm_genareatpl";
    }
}
