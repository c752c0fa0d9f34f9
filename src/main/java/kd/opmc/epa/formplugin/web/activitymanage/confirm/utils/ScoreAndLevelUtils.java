/*
 * Works out and caches the scoring settings for a result confirmation page, and passes level
 * lookups through to BizScoreAndLevelUtils. cacheScoreConfig writes defaults into the view's page
 * cache, then loads the activity's workflow and assessment form, which overwrite those defaults in
 * a fixed order. Later readers of the cache see the last value written for each key. Rounding
 * settings may finally be replaced by the summary-node settings. The level helpers return level
 * maps keyed and valued by the caller-chosen property names.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.utils.BizScoreAndLevelUtils;
import kd.opmc.epa.business.utils.ObjEvaluationUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 评分相关信息处理工具类
 */
@SdkDeprecated
public class ScoreAndLevelUtils {

    /**
     * Only static methods are offered, so no instance is ever built.
     */
    private ScoreAndLevelUtils() {
    }

    private static final Log log = LogFactory.getLog(ScoreAndLevelUtils.class);

    /**
     * Property paths that end in ".id", kept as plain strings, so a renamed entity field is not
     * caught when compiling.
     */
    public static final String ACT_OBJ_F_PERF_LEVEL_ID = "floplevel.id";
    public static final String ACT_OBJ_F_SCORE_SYSTEM_ID = "fsopscoresystem.id";
    public static final String ACT_OBJ_CF_PERF_LEVEL_ID = "cfloplevel.id";
    public static final String ACT_OBJ_CF_SCORE_SYSTEM_ID = "cfsopscoresystem.id";

    /**
     * 根据绩效管理活动获取对应的考核等级map，[key:考核等级id，value:map[key：等级标准分，value：等级名称]]
     *
     * @param activityId
     * @param keyStr
     * @param valueStr
     * @return
     */
    public static Map<Long, Map<String, String>> getPerfLevelIdLevelSeqLevelNameMap(long activityId, String keyStr, String valueStr) {
        // Like the other one-line public methods here, this just forwards its arguments and
        // returns the business-layer result unchanged.
        return BizScoreAndLevelUtils.getPerfLevelIdLevelSeqLevelNameMap(activityId, keyStr, valueStr);
    }

    /**
     * 根据考核等级id获取对应的考核等级分录 map，[key:考核等级id，value:map[key：等级标准分，value：等级名称]]
     *
     * @param perfLevelIds
     * @param keyStr
     * @param valueStr
     * @return
     */
    public static Map<Long, Map<String, String>> getPerfLevelEntryMapByPerfLevelIds(List<Long> perfLevelIds, String keyStr, String valueStr) {
        return BizScoreAndLevelUtils.getPerfLevelEntryMapByPerfLevelIds(perfLevelIds, keyStr, valueStr);
    }

    public static List<DynamicObject> getPerfLevelByNodeIdAndActivityId(long assessNodeId, long activityId) {
        return BizScoreAndLevelUtils.getPerfLevelByNodeIdAndActivityId(assessNodeId, activityId);
    }

    /**

     * 根据考核等级获取map[key:等级标准分，value：等级名称]

     *

     * @param perfLevelDyn

     * @return map[key:等级标准分，value：等级名称]

     */

    @SdkDeprecated
    public static Map<String, String> getLevelMapByPerfLevelDyn(DynamicObject perfLevelDyn, String keyStr, String valueStr) {
        return BizScoreAndLevelUtils.getLevelMapByPerfLevelDyn(perfLevelDyn, keyStr, valueStr);
    }

    /**
     * 获取结果确认界面，绩效等级map<分数，等级名称>
     * @param activityId  绩效管理活动id
     * @return map<分数，等级名称> ,key:分数，value:等级名称
     */
    public static Map<String, String> getAssessFormLevelMap(long activityId, String keyStr, String valueStr) {
        Map<String, String> resultMap = new HashMap<>(16);
        // Levels are looked up for the evaluation process node only, so a level set up on another
        // node is not used here.
        List<DynamicObject> perfLevelDyns = getPerfLevelByNodeIdAndActivityId(NodeTabMapEnum.EVAL_PROCESS.getNodeId(), activityId);
        if (CollectionUtils.isNotEmpty(perfLevelDyns)) {
            // Only the first level found is used; when none is found the method returns an empty
            // map rather than null.
            resultMap.putAll(getLevelMapByPerfLevelDyn(perfLevelDyns.get(0), keyStr, valueStr));
        }
        // A new map is built on every call, so callers may change it freely.
        return resultMap;
    }

    /**
     * 缓存与评分相关的信息（数字修约位数、舍入方式、考核表id、评分上下限、是否包含评估和绩效总结节点）
     *
     * @param view
     * @param activityId
     */
    public static void cacheScoreConfig(IFormView view, long activityId) {
        // 设置默认值
        view.getPageCache().put("numAccuracy", "2");
        // These defaults stay in the cache when the activity or its assessment form cannot be
        // loaded.
        view.getPageCache().put("scaleType", ScalaTypeEnum.ROUND_HALF_UP.getValue());
        AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = new AssessActivityEntityService();
        DynamicObject activityDy = ACTIVITY_ENTITY_SERVICE.queryScoreAndLevelConfigByActivity(activityId);
        if (activityDy != null) {
            PerfWorkFlowEntityService PERF_WORK_FLOW_ENTITY_SERVICE = new PerfWorkFlowEntityService();
            // The selected fields must include every field read below, since entryentity, node and
            // isshow are read from this object right after the query.
            DynamicObject perfWorkflow = PERF_WORK_FLOW_ENTITY_SERVICE.queryOne(
                    "ismplevelexchange," + "mplevelset," + "mpnumaccuracy," + "mpscaletype," + "sumperflevel," + "scoresystem,"
                            + " entryentity," + " entryentity.node," + "entryentity.isshow", activityDy.getLong("perfworkflow.id"));
            // Putting the loaded workflow on the activity lets the later
            // "perfworkflow.mpnumaccuracy" and "perfworkflow.mpscaletype" reads see these fields.
            activityDy.set("perfworkflow", perfWorkflow);
            // 流程中是否包含显示的评估节点和绩效总结节点
            DynamicObjectCollection entryEntity = perfWorkflow.getDynamicObjectCollection("entryentity");
            boolean isContainEval = false;
            boolean isContainMp = false;
            // Entry order does not matter; each flag can only change from false to true, and only
            // for an entry that is shown.
            for (int i = entryEntity.size() - 1; i >= 0; i--) {
                DynamicObject entry = entryEntity.get(i);
                long nodeId = entry.getLong("node.id");
                boolean isShow = entry.getBoolean("isshow");
                if (nodeId == NodeTabMapEnum.EVAL_PROCESS.getNodeId() && isShow) {
                    isContainEval = true;
                } else if (nodeId == NodeTabMapEnum.PERF_SUM.getNodeId() && isShow) {
                    isContainMp = true;
                }
            }
            // Both flags are stored as the strings "true" or "false".
            view.getPageCache().put("isContainEval", String.valueOf(isContainEval));
            view.getPageCache().put("isContainMp", String.valueOf(isContainMp));
            AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = new AssessFormEntityService();
            DynamicObject assessForm = ASSESS_FORM_ENTITY_SERVICE.queryAssessFormByPk(activityDy.getLong("assessform.id"));
            // Values from the assessment form overwrite the defaults written above.
            cacheScoreConfigByAssessForm(view, assessForm);
            // Only a flow that shows the summary node but not the evaluation node switches to the
            // summary-node rounding. The sop copies written from the form keep the form's values.
            if (isContainMp && !isContainEval) {
                String mpNumAccuracy = activityDy.getString("perfworkflow.mpnumaccuracy");
                String mpScaleType = activityDy.getString("perfworkflow.mpscaletype");
                // An empty summary setting leaves the value taken from the assessment form in
                // place.
                if (HRStringUtils.isNotEmpty(mpNumAccuracy)) {
                    view.getPageCache().put("numAccuracy", mpNumAccuracy);
                    view.getPageCache().put("mpNumAccuracy", mpNumAccuracy);
                }
                if (HRStringUtils.isNotEmpty(mpScaleType)) {
                    view.getPageCache().put("scaleType", mpScaleType);
                    view.getPageCache().put("mpScaleType", mpScaleType);
                }
            }
        }
    }

    /**
     * Caches the form id, rounding settings and total score range; a null form writes nothing, so
     * the caller's defaults survive.
     */
    private static void cacheScoreConfigByAssessForm(IFormView view, DynamicObject assessForm) {
        if (assessForm != null) {
            // 考核表信息
            view.getPageCache().put("assessFormId", String.valueOf(assessForm.getLong("id")));
            String numAccuracy = assessForm.getString("numaccuracy");
            String scaleType = assessForm.getString("scaletype");
            view.getPageCache().put("numAccuracy", numAccuracy);
            view.getPageCache().put("scaleType", scaleType);
            view.getPageCache().put("sopNumAccuracy", numAccuracy);
            view.getPageCache().put("sopScaleType", scaleType);
            DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
            String limitmaxscore = assessForm.getString("limitmaxscore");
            String limitminscore = assessForm.getString("limitminscore");
            // These score-system bounds are the fallback for any limit mode not matched below.
            String maxscore = scoresystem.getString("maxscore");
            String minscore = scoresystem.getString("minscore");
            // 考核表总分上下限 ,若无则取自评分体系
            String evaSumLimit = assessForm.getString("evasumlimit");
            // An empty limit mode is treated the same as the score-system limit.
            if (HRStringUtils.isEmpty(evaSumLimit) || HRStringUtils.equals(evaSumLimit, EvaSumLimit.SUM_LIMIT.getValue())) {
                maxscore = scoresystem.getString("maxscore");
                minscore = scoresystem.getString("minscore");
            } else if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.APPOINT_SUM_LIMIT.getValue())) {
                maxscore = limitmaxscore;
                minscore = limitminscore;
            } else if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.NOT_LIMIT.getValue())) {
                // With no limit, the range is widened by the plus-minus area config, if the form
                // has one. With no such area entry the score-system bounds are kept.
                DynamicObjectCollection areaEntry = assessForm.getDynamicObjectCollection("areaconfentry");
                List<DynamicObject> plusMinusList = areaEntry.stream()
                        .filter(entry -> AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(entry.getDynamicObject("areareg").getPkValue()))
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(plusMinusList)) {
                    // Only the first matching plus-minus area entry is used.
                    Long areaConf = plusMinusList.get(0).getLong("areaconf");
                    AssessRuleApplicationService ASSESS_RULE_APP_SERVICE=new AssessRuleApplicationService();
                    DynamicObject plusMinusConfigDy = ASSESS_RULE_APP_SERVICE.queryPlusMinusConfigByPk(areaConf);
                    // For example, a score-system max of 100 and a pluslimit of 10 give a cached
                    // max of 110. The min is derived the same way from minuslimit.
                    BigDecimal maxScore = scoresystem.getBigDecimal("maxscore").add(plusMinusConfigDy.getBigDecimal("pluslimit"));
                    BigDecimal minScore = scoresystem.getBigDecimal("minscore").add(plusMinusConfigDy.getBigDecimal("minuslimit"));
                    maxscore = maxScore.toString();
                    minscore = minScore.toString();
                }
            } else if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue())) {
                // This mode changes only the max score; the min score stays at the score-system
                // value.
                BigDecimal limitMaxRatio = assessForm.getBigDecimal("limitmaxratio");
                if (limitMaxRatio != null) {
                    // The max is scaled by a percentage and rounded with the form's own settings.
                    // For example, max 100, ratio 120 and accuracy 2 give 120.00.
                    BigDecimal maxScore = scoresystem.getBigDecimal("maxscore")
                            .multiply(limitMaxRatio).divide(new BigDecimal(100))
                            .setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
                    maxscore = maxScore.toString();
                }
            }
            // The same range is written under both the plain keys and the sop-prefixed keys.
            view.getPageCache().put("maxscore", maxscore);
            view.getPageCache().put("minscore", minscore);
            view.getPageCache().put("sopmaxscore", maxscore);
            view.getPageCache().put("sopminscore", minscore);
            ObjEvaluationUtils.extPointSetScopeForInput(assessForm, view);
        }
    }

    /**
     * 根据评分体系ID、考核等级id和评估总分给该人员设置考核等级
     * @param scoreSystemId
     * @param sumPerfLevelId
     * @param score
     */
    public static String calculateLevel(Long scoreSystemId, Long sumPerfLevelId, BigDecimal score) {
        return BizScoreAndLevelUtils.calculateLevel(scoreSystemId, sumPerfLevelId, score);
    }
}
