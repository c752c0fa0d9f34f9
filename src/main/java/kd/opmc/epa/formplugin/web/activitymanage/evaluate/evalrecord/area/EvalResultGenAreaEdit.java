/*
 * Fills the general scoring area shown in the result-confirmation stage. After data binding it
 * reads the normal area configuration, plus the table's score calculation way, precision and
 * rounding type from the show parameters. It then sets the area title, the starting score label,
 * the tips, the column precision, and which entry columns are visible and how they are headed.
 * Precision and rounding are applied the same way in the title, the labels, the per-row text and
 * the evaluation dialog caption that the base class opens. The opening form must supply confid,
 * scorecalcway, numaccuracy, scaletype and consistentwitharea.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.ClientViewProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.utils.EvalResultViewUtils;

/**
 * 结果确认阶段——通用评分区域的编辑页面插件
 */
public final class EvalResultGenAreaEdit extends BaseEvalResultAreaEdit {
    /** 需要修改显示精度的指标字段 */
    private static final String[] NUMBER_FIELDS = new String[] {
            AssessScoreAbbrEnum.SOI.getCode(),
            "weight",
            "indctrscore"};
    /** 区域结构上需要隐藏的字段 */
    private final static Set<String> CONFIG_FIELDS =
            Collections.unmodifiableSet(Arrays.stream(new String[] {
                "indctrname",
                "weight",
                "indctrscore",
                "qualityres"
            }).collect(Collectors.toSet()));
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final Long confId = (Long)formShowParameter.getCustomParam("confid");
        final AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
        final DynamicObject conf = ACTIVITY_SERVICE.queryNormalConfigByPk(confId);
        // 设置区域名称
        final Label areaNameLab = (Label)this.getControl("lblareaname");
        final String areaName = conf.getString("areacustname");
        final String scoreCalcWay = (String)formShowParameter.getCustomParam("scorecalcway");
        // numaccuracy arrives as a string and must parse as an integer, or parseInt throws; it is
        // the scale passed to every setScale below.
        final Integer numAccuracy = Integer.parseInt((String)formShowParameter.getCustomParam("numaccuracy"));// 精度
        final String scaleType = (String)formShowParameter.getCustomParam("scaletype");// 精度类型——四舍|五入
        String scoreOrWeight = "";
        // Under sum scoring the area score is formatted; under weight scoring the area weight gets
        // a "%" suffix. Any other way leaves scoreOrWeight empty. For example, a weight of 40 at
        // accuracy 2 becomes "40.00%".
        if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
            scoreOrWeight = getModel().getDataEntity().getBigDecimal("areascore")
                    .setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString();
        } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            scoreOrWeight = getModel().getDataEntity().getBigDecimal("areaweight")
                    .setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString() + "%";
        }
        // Only the weight figure is appended to the title, e.g. "业绩（40.00%）"; the sum-mode score
        // formatted above does not appear in the label.
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            areaNameLab.setText(areaName + "（" + scoreOrWeight + "）");
        } else {
            areaNameLab.setText(areaName);
        }
        // 设置起评分
        final Label sozLab = (Label)this.getControl("sozlab");
        final BigDecimal sozVal = getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.SOZ.getCode());
        // A missing starting score shows as an empty label instead of reaching setScale.
        sozLab.setText(sozVal == null ? "" :
                sozVal.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString());
        // 设置区域Tips
        setAreaTips(conf);
        // 动态修正精度
        final ClientViewProxy clientViewProxy = (ClientViewProxy)this.getView().getService(IClientViewProxy.class);
        for (final String numberField : NUMBER_FIELDS) {
            clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp", new Object[] {numberField, "sc", numAccuracy});
        }
        // 设置区域结构
        this.getView().setVisible(Boolean.FALSE, CONFIG_FIELDS.toArray(new String[0]));
        final DynamicObjectCollection fieldEntity = conf.getDynamicObjectCollection("entryentity");
        for (final DynamicObject fieldInfo : fieldEntity) {
            final String fieldKey = fieldInfo.getString("areafield.number");
            // Configured fields outside CONFIG_FIELDS are skipped here.
            if (CONFIG_FIELDS.contains(fieldKey)) {
                this.getView().setVisible(Boolean.TRUE, new String[] {fieldKey});
                clientViewProxy.invokeControlMethod("entryentity", "setColProp", new Object[] {fieldKey, "header", fieldInfo.get("fieldcustname")});
            }
        }
        // 计分方式需要隐藏的列不随区域结构重新显示: sum scoring hides the weight column, weight
        // scoring the indicator score column, any other way neither.
        if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"weight"});
        } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"indctrscore"});
        }
        // 如果支持评分、评级，则读取该值
        if (conf.getBoolean("isalloweval")) {
            final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                final BigDecimal ies = entryEntity.get(i).getBigDecimal("ies");
                this.getModel().setValue("iestext", ies == null ? "" :
                    ies.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString()
                    , i);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"iestext"});
        }
    }

    @Override
    protected String getEvalDialogViewNumber() {
        // The parameter is compared with Boolean.TRUE, so a missing or non-Boolean value selects
        // the record dialog view.
        final Object isFromConfirm = this.getView().getFormShowParameter().getCustomParam("isFromConfirm");
        if (Boolean.TRUE.equals(isFromConfirm)) {
            return "epa_confirm_genareatpl";
        } else {
            return "epa_genarearecord_dv";
        }
    }

    // 对话框标题
    @Override
    protected String formatEvalDialogCaption(final DynamicObject indicatorDy) {
        // The caption uses the same rounding parameters as afterBindData. It shows the indicator
        // score in sum mode, or its weight with "%" in weight mode; e.g. a weight of 25 at
        // accuracy 1 yields "（25.0%）" after the quoted indicator name. Any other way leaves the
        // bracket part empty.
        final String scoreCalcWay = (String)this.getView().getFormShowParameter().getCustomParam("scorecalcway");
        final int numAccuracy = Integer.parseInt((String)this.getView().getFormShowParameter().getCustomParam("numaccuracy"));// 精度
        final String scaleType = (String)this.getView().getFormShowParameter().getCustomParam("scaletype");// 精度类型——四舍|五入
        String scoreOrWeight = "";
        if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
            scoreOrWeight = "（" + indicatorDy.getBigDecimal("indctrscore")
                    .setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString() + "）";
        } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            scoreOrWeight = "（" + indicatorDy.getBigDecimal("weight")
                .setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString() + "%）";
        }
        return ResManager.loadKDString("“{0}”{1}的评估详情", "EvalResultGenAreaEdit_1", "opmc-epa-formplugin", new Object[] {indicatorDy.getString("indctrname"), scoreOrWeight});
    }
    /**
     * 设置区域Tips
     */
    private void setAreaTips(final DynamicObject conf) {
        final String areaName = conf.getString("areacustname");

        String description = conf.getString("description");
        if (!HRStringUtils.isEmpty(description)) {
            description = ResManager.loadKDString("描述：{0}{1}", "EvalResultGenAreaEdit_2", "opmc-epa-formplugin", new Object[] {description, "\r\n"});
        }
        // 对于以权重形式计分的区域，如果与所属表单得分体系不一致，应该展示区域分制
        final String scoreCalcWayOfTable = (String)this.getView().getFormShowParameter().getCustomParam("scorecalcway");
        // The flag is unboxed only when the table scores by weight, because && stops after a false
        // first operand.
        final Boolean consistentWithArea = (Boolean)this.getView().getFormShowParameter().getCustomParam("consistentwitharea");
        final boolean isShowAreaScoreSystem = (ScoreCalcWayEnum.getScoreCalcWay(scoreCalcWayOfTable) == ScoreCalcWayEnum.WEIGHT 
                && !consistentWithArea);
        // When shown, the area score system name goes before the description, separated from it by
        // a line break.
        if (isShowAreaScoreSystem) {
            description = ResManager.loadKDString("区域分制：{0}{1}{2}", "EvalResultGenAreaEdit_3", "opmc-epa-formplugin",
                    new Object[] {conf.getString("scoresystem.name"), "\r\n", description});
        }
        // The tip text is assembled in this order: the optional score system, the optional
        // description, then the allow-evaluation and part-in lines, each ending with \r\n.
        final StringBuilder content = new StringBuilder(description);
        final String allowText = conf.getBoolean("isalloweval") ?
                ResManager.loadKDString("是", "EvalResultGenAreaEdit_4", "opmc-epa-formplugin") :
                ResManager.loadKDString("否", "EvalResultGenAreaEdit_5", "opmc-epa-formplugin");
        // Both yes/no texts reuse the same resource keys as the allow-evaluation text.
        final String partInText = conf.getBoolean("ispartin") ?
                ResManager.loadKDString("是", "EvalResultGenAreaEdit_4", "opmc-epa-formplugin") :
                ResManager.loadKDString("否", "EvalResultGenAreaEdit_5", "opmc-epa-formplugin");
        final String allowTextBuilder = ResManager.loadKDString("支持评分、评级：{0}。", "EvalResultGenAreaEdit_6", "opmc-epa-formplugin", new Object[] {allowText});
        final String partInTextBuilder = ResManager.loadKDString("参与总分计算：“{0}”。", "EvalResultGenAreaEdit_7", "opmc-epa-formplugin", new Object[] {partInText});
        EvalResultViewUtils.showAreaInfoTips(this.getView(), areaName,
                content.append(allowTextBuilder).append("\r\n")
                    .append(partInTextBuilder).append("\r\n").toString());
    }
}
