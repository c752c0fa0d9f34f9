/*
 * Builds the detail view for confirming one normal indicator's evaluation. After the base form
 * binds, it reads the indicator id and the config id from the form's show parameters and loads
 * three things from the application services: the indicator in the normal-indicator area, its
 * evaluation records, and the normal config. It then sets the title, fills the record and
 * indicator sections, and applies custom styling, in that order. The title adds the indicator's
 * score or weight, depending on the score calculation way. The weight, score and quality-result
 * columns are hidden on top of whatever the base class already hides.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

/**
 * @description : 一般指标评估确认详情界面
 */
public final class ConfirmGenAreaTplEdit extends BaseConfirmAreaTplEdit {


    /**
     * 数据绑定后 处理布局、加载数据
     *
     * @param e 事件
     */
    @Override
    public void afterBindData(EventObject e) {
        // The base binding runs first, so the view and its show parameters are ready before the
        // custom params are read.
        super.afterBindData(e);

        // 获取数据
        // 主键
        Long indicatorId = (Long) this.getView().getFormShowParameter().getCustomParam("indicatorId");
        //评估(指标域)对象详情服务对象
        ActEvalObjDetailApplicationService EVAL_OBJ_SERVICE = new ActEvalObjDetailApplicationService();
        // 加载当前的指标详情信息
        DynamicObject indicatorDy = EVAL_OBJ_SERVICE.queryIndicatorById(indicatorId, AreaRegEnum.NORM_INDCTR_AREA);
        // 加载评估记录列表
        DynamicObject[] evalRecords = EVAL_OBJ_SERVICE.queryEvalRecordByIndicator(indicatorId, AreaRegEnum.NORM_INDCTR_AREA);
        // 加载评估配置
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        //评估活动服务对象
        AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
        // The config loaded here is passed to both record and indicator initialisation, so they
        // share the same config.
        DynamicObject conf = ACTIVITY_SERVICE.queryNormalConfigByPk(confId);

        // 设置标题
        setLableAp(indicatorDy);
        // 初始化评估记录信息
        initEvalRecordInfo(evalRecords, conf);
        // 初始化指标数据
        initIndicatorInfo(indicatorDy, conf);
        // 自定义样式调整
        customStyle();
    }

    @Override
    protected void setLableAp(DynamicObject indicatorDy) {
        // 设置标题
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Precision and scale type together decide how the score or weight is rounded for the
        // title.
        String scaleType = (String) formShowParameter.getCustomParam("scaletype");
        Integer numAccuracy = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
        String scoreOrWeight = "";
        // Only the SUM and WEIGHT calculation ways produce a suffix; any other value leaves
        // scoreOrWeight empty and the title shows just the indicator name.
        String scoreCalcWay = (String) formShowParameter.getCustomParam("scorecalcway");
        if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
            BigDecimal indctrscore = indicatorDy.getBigDecimal("indctrscore");
            // In sum mode a missing score still yields empty brackets; a score of 80 with
            // precision 1 becomes "（80.0）".
            scoreOrWeight = "（" + (indctrscore == null ? ""
                    : indctrscore.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString()) + "）";
        } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            // 权重方式需要判断是否显示权重
            scoreOrWeight = "（" + indicatorDy.getBigDecimal("weight")
                    .setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString() + "%）";
            //如果不显示权重
            if (isWeightNotDisplay()) {
                // Weight mode builds the suffix first, for example weight 30 at precision 2 gives
                // "（30.00%）", then drops it when the score-show settings hide the weight.
                scoreOrWeight = "";
            }
        }
        // The first placeholder takes the indicator name and the second takes the bracketed
        // suffix, which may be empty.
        String forTitle = ResManager.loadKDString("{0}{1}的评估详情", "ConfirmGenAreaTplEdit_0", "opmc-epa-formplugin", new Object[]{indicatorDy.getString("indctrname"), scoreOrWeight});
        this.getView().setFormTitle(new LocaleString(forTitle));
    }

    /**
     * 判断评估权重是否显示
     */
    protected boolean isWeightNotDisplay() {
        // A weight entry of "not_display" in the score-show map hides the weight; any other value,
        // or no entry, shows it.
        Map<String, String> scoreShowMap = ListUtils.getScoreShowMap(this.getView());
        //如果不显示权重
        return "not_display".equals(scoreShowMap.get("weight"));
    }

    @Override
    protected Set<String> setHiddenColFieldSet() {
        // The inherited set is extended in place, and adding a name that is already present has no
        // effect.
        Set<String> result = super.setHiddenColFieldSet();
        result.add("weight");
        result.add("indctrscore");
        result.add("qualityres");
        return result;
    }
}
