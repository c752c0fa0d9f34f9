/*
 * Reads and updates assessment activities and the records they point to: execution schemes,
 * assessment groups, performance workflows, area configurations, performance levels, score
 * systems, score intervals and time tags. Activity reads and writes go through the single
 * activityHelper, while other entities get a fresh HRBaseServiceHelper on each call. Configuration
 * reads go through loadConfig, which returns null for a null or zero id. Lifecycle helpers check
 * for unfinished or summarized evaluation objects, end an activity and archive completed results.
 * Validators check score intervals against the indicator score or the score-system range, and
 * check indicator types for duplicates within an area instance.
 */
package kd.opmc.epa.business.application.service.activity;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.evaluat.ResSyncStatusEnum;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;

/**
 * 考核活动应用服务：考核活动及其引用的考核方案、执行计划、考核表区域配置、绩效等级、评分体系、时间标签
 */
public class AssessActivityApplicationService {

    private static final String ENTITY_EXECUTE_SCHEME = "epa_executescheme";

    private static final String ENTITY_ASSESS_GROUP = "epa_assessgroup";

    private static final String ENTITY_PERF_WORKFLOW = "epa_perfworkflow";

    private static final String ENTITY_NORMAL_CONF = "epa_normalconf";

    private static final String ENTITY_PLUS_MINUS_CONF = "epa_plusminusconf";

    private static final String ENTITY_ATTACH_CONF = "epa_attachconf";

    private static final String ENTITY_CUSTOM_CONF = "epa_customareaconf";

    private static final String ENTITY_PERF_LEVEL = "hbss_perflevel";

    private static final String ENTITY_SCORE_SYSTEM = "hbss_scoresystem";

    private static final String ENTITY_SCORE_INTERVAL = "hbss_scoreinterval";

    private static final String ENTITY_TIME_TAG = "hbss_timestamp";

    /** 考核表区域的指标类型要求 */
    private static final String ENTITY_IND_REQ = "epa_genareaindreq";

    /**
     * Bound to the activity entity and used by every activity query and save here. It also
     * generates the carrier rows in queryExecuteSchemeByPeriod.
     */
    private final HRBaseServiceHelper activityHelper = new HRBaseServiceHelper(AssessActivityEntityService.ENTITY_ACTIVITY);

    public DynamicObject queryOne(Object activityId) {
        // A null id returns null without a query. The Long and long overloads cast to Object so
        // that they reach this method instead of calling themselves.
        return activityId == null ? null : this.activityHelper.loadSingle(activityId);
    }

    public DynamicObject queryOne(Long activityId) {
        return this.queryOne((Object) activityId);
    }

    public DynamicObject queryOne(long activityId) {
        return this.queryOne((Object) activityId);
    }

    public DynamicObject[] queryByIds(List<Long> activityIds) {
        return this.activityHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", activityIds)});
    }

    public DynamicObject genEmptyAssessActivityDynObj() {
        return this.activityHelper.generateEmptyDynamicObject();
    }

    public void saveActivity(DynamicObject[] activities) {
        this.activityHelper.save(activities);
    }

    public void updateActivityDynObj(DynamicObject activity) {
        this.activityHelper.saveOne(activity);
    }

    /**
     * 按考核活动的编码规则生成 count 个编码
     */
    public String[] getBatchNumber(int count) {
        // A freshly generated empty activity is passed as the data the code rule is evaluated
        // against; count sets how many numbers come back.
        return CodeRuleServiceHelper.getBatchNumber(AssessActivityEntityService.ENTITY_ACTIVITY,
                this.genEmptyAssessActivityDynObj(), "", count);
    }

    /**
     * 考核活动中是否已有评估对象进入过“结果汇总”节点
     */
    public boolean checkSumRecord(Long activityId) {
        // The same two filters are applied to the current evaluation objects and to their history
        // records. A match in either gives true, and the history query runs only when the first
        // finds nothing.
        QFilter activityFilter = new QFilter("activity", "=", activityId);
        QFilter sumNodeFilter = new QFilter("assessnode", "=", PassNodeConstants.SUMMARY_PERFORMANCE);
        return new ActivityEvaluationObjectEntityService().isExists(new QFilter[]{activityFilter, sumNodeFilter})
                || new HRBaseServiceHelper(ActivityObjRecordEntityService.ENTITY_ACT_OBJ_RECORD)
                .isExists(new QFilter[]{activityFilter, sumNodeFilter});
    }

    /**
     * 考核活动中是否还有未考核完成的评估对象（已加入或进行中）
     */
    public boolean checkEndAssessStatus(Long activityId) {
        // Objects in any other status, including exited or completed, do not count as unfinished.
        return new ActivityEvaluationObjectEntityService().isExists(new QFilter[]{
                new QFilter("activity", "=", activityId),
                new QFilter("assessstaus", "in", Arrays.asList(AssessStausEnum.JOINED.getStatus(),
                        AssessStausEnum.HAVE_IN_HAND.getStatus()))});
    }

    /**
     * 结束考核活动：状态改为已结束，记下结束日期
     */
    public void endActivity(Long activityId) {
        // If the id does not exist, queryOne returns null and the set call throws, so the caller
        // must pass an existing activity.
        DynamicObject activity = this.queryOne(activityId);
        activity.set("activitystatus", ActivityStatusEnum.COMPLETED.getValue());
        activity.set("enddate", new Date());
        this.activityHelper.saveOne(activity);
    }

    /**
     * 归档考核活动：考核完成且未归档的评估对象改为已归档
     */
    public void fileActivity(Long activityId) {
        ActivityEvaluationObjectEntityService evalObjEntityService = new ActivityEvaluationObjectEntityService();
        // Already archived objects are excluded by the query, so a repeated call touches only
        // newly completed ones; an empty result saves an empty array.
        DynamicObject[] evalObjs = evalObjEntityService.loadDynamicObjectArray(new QFilter[]{
                new QFilter("activity", "=", activityId),
                new QFilter("assessstaus", "=", AssessStausEnum.COMPLETED.getStatus()),
                new QFilter("ressyncstatus", "!=", ResSyncStatusEnum.ARCHIVED.getCode())});
        for (DynamicObject evalObj : evalObjs) {
            evalObj.set("ressyncstatus", ResSyncStatusEnum.ARCHIVED.getCode());
        }
        evalObjEntityService.save(evalObjs);
    }

    /**
     * 考核方案（或执行计划）下的考核活动
     */
    public DynamicObject[] queryActivityBySchemeId(Long schemeId) {
        // The id is matched against either the scheme or the execution scheme, so a single id can
        // return activities linked either way.
        return this.activityHelper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("scheme", "=", schemeId).or(new QFilter("executescheme", "=", schemeId))});
    }

    public DynamicObject[] queryActivityBySchemeId(long schemeId) {
        return this.queryActivityBySchemeId(Long.valueOf(schemeId));
    }

    /**
     * 考核方案中某考核范围的考核活动
     */
    public DynamicObject[] queryActivityArrBySchemeId(long schemeId, long assessScopeId) {
        // Both conditions must hold: the scheme id, and the assessment scope reached through the
        // activity's execution scheme.
        return this.activityHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("scheme", "=", schemeId),
                new QFilter("executescheme.assessscope", "=", assessScopeId)});
    }

    /**
     * 这些执行计划在该年度生成的考核活动
     */
    public DynamicObject[] queryActivityByExecuteSchemeIdList(List<Long> executeSchemeIds, Date year) {
        // Year matching is done in memory after loading every activity of the listed schemes.
        // Activities without a year are dropped, and only calendar years are compared, so month
        // and day are ignored.
        int yearValue = this.getYear(year);
        return Arrays.stream(this.activityHelper.loadDynamicObjectArray(new QFilter[]{
                        new QFilter("executescheme", "in", executeSchemeIds)}))
                .filter(activity -> activity.getDate("year") != null && this.getYear(activity.getDate("year")) == yearValue)
                .toArray(DynamicObject[]::new);
    }

    /**
     * 该年度可执行的执行计划：其考核方案的起始年度不晚于该年、结束年度为空或不早于该年；
     * 每行以 executescheme.id 给出执行计划
     */
    public DynamicObjectCollection queryExecuteSchemeByPeriod(String year) {
        // The year must be an integer string, or NumberFormatException is thrown.
        int yearValue = Integer.parseInt(year);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // Loads every execution scheme with no filter and applies the period check in memory.
        for (DynamicObject executeScheme : new HRBaseServiceHelper(ENTITY_EXECUTE_SCHEME).loadDynamicObjectArray(new QFilter[0])) {
            Date startYear = executeScheme.getDate("scheme.startyear");
            Date endYear = executeScheme.getDate("scheme.endyear");
            // For target year Y: a start year of Y-1 with no end year passes, a start year of Y+1
            // fails, and an end year of Y-1 fails. A missing start year never passes.
            if (startYear != null && this.getYear(startYear) <= yearValue
                    && (endYear == null || this.getYear(endYear) >= yearValue)) {
                // The row is an empty activity object used only as a carrier for the scheme; it is
                // not saved.
                DynamicObject row = this.activityHelper.generateEmptyDynamicObject();
                row.set("executescheme", executeScheme);
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * 执行计划（带出其考核方案）
     */
    public DynamicObject[] queryAssessSchemeArr(List<Long> executeSchemeIds) {
        return new HRBaseServiceHelper(ENTITY_EXECUTE_SCHEME)
                .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", executeSchemeIds)});
    }

    /**
     * 考核范围下的考核组
     */
    public DynamicObject[] queryListByScopeIdList(List<Long> scopeIds) {
        return new HRBaseServiceHelper(ENTITY_ASSESS_GROUP)
                .loadDynamicObjectArray(new QFilter[]{new QFilter("objectscope", "in", scopeIds)});
    }

    public DynamicObject[] queryWorkFlowArr(List<Long> workFlowIds) {
        return new HRBaseServiceHelper(ENTITY_PERF_WORKFLOW)
                .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", workFlowIds)});
    }

    public DynamicObject[] queryTimeTagArr(List<Long> timeTagIds) {
        return new HRBaseServiceHelper(ENTITY_TIME_TAG)
                .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", timeTagIds)});
    }

    public DynamicObject queryTimmTag(long timeTagId) {
        return new HRBaseServiceHelper(ENTITY_TIME_TAG).loadSingle(timeTagId);
    }

    /**
     * 考核活动的绩效流程（活动未设置时取执行计划的）
     */
    public DynamicObject queryPerfWorkFlow(Long activityId) {
        return new AssessActivityDomainService().queryPerfWorkFlow(activityId);
    }

    /**
     * 考核活动考核表的评分计算方式（即考核形式）
     */
    public String queryAssFormatByActId(Long activityId) {
        DynamicObject activity = this.queryOne(activityId);
        if (activity == null) {
            return "";
        }
        // A zero form id means the activity has no form of its own, so the execution scheme's form
        // is used instead.
        long assessFormId = activity.getLong("assessform.id");
        if (assessFormId == 0L) {
            assessFormId = activity.getLong("executescheme.assessform.id");
        }
        // The load runs even when both ids are zero; a missing form or missing value yields an
        // empty string rather than null.
        DynamicObject assessForm = new HRBaseServiceHelper("epa_assessform").loadSingle(assessFormId);
        String scoreCalcWay = assessForm == null ? null : assessForm.getString("scorecalcway");
        return scoreCalcWay == null ? "" : scoreCalcWay;
    }

    public DynamicObject queryNormalConfigByPk(Long confId) {
        return this.loadConfig(ENTITY_NORMAL_CONF, confId);
    }

    public DynamicObject queryPlusMinusConfigByPk(Long confId) {
        return this.loadConfig(ENTITY_PLUS_MINUS_CONF, confId);
    }

    public DynamicObject queryAttachConfigByPk(Long confId) {
        return this.loadConfig(ENTITY_ATTACH_CONF, confId);
    }

    public DynamicObject queryCustomConfigByPk(Long confId) {
        return this.loadConfig(ENTITY_CUSTOM_CONF, confId);
    }

    public DynamicObject queryPerfLevelById(Long perfLevelId) {
        return this.loadConfig(ENTITY_PERF_LEVEL, perfLevelId);
    }

    public DynamicObject queryScoreSystemById(Long scoreSystemId) {
        return this.loadConfig(ENTITY_SCORE_SYSTEM, scoreSystemId);
    }

    /**
     * 加分制下，评分选项方案的分值区间须在 0 与指标分值之间
     */
    public boolean isInterValValidOfSUM(BigDecimal indCtrScore, Long intervalScoreId) {
        // A null or zero interval id, or an interval that does not exist, makes the result false.
        DynamicObject interval = this.loadConfig(ENTITY_SCORE_INTERVAL, intervalScoreId);
        if (interval == null) {
            return false;
        }
        BigDecimal maxValue = interval.getBigDecimal("maxvalue");
        BigDecimal minValue = interval.getBigDecimal("minvalue");
        // A null bound or a null indicator score counts as passing on that side. With indicator
        // score 10, an interval of 0 to 10 passes, 0 to 12 fails on the maximum, and -1 to 5 fails
        // on the minimum.
        return (maxValue == null || indCtrScore == null || maxValue.compareTo(indCtrScore) <= 0)
                && (minValue == null || minValue.signum() >= 0);
    }

    public boolean isInterValValidOfSUM(BigDecimal indCtrScore, long intervalScoreId) {
        return this.isInterValValidOfSUM(indCtrScore, Long.valueOf(intervalScoreId));
    }

    /**
     * 权重制下，评分选项方案的分值区间须在评分体系的最低分与最高分之间
     */
    public boolean isInterValValidOfWeight(Long intervalScoreId, long scoreSystemId) {
        // Both records must exist; a null or zero id loads nothing and gives false.
        DynamicObject interval = this.loadConfig(ENTITY_SCORE_INTERVAL, intervalScoreId);
        DynamicObject scoreSystem = this.loadConfig(ENTITY_SCORE_SYSTEM, scoreSystemId);
        if (interval == null || scoreSystem == null) {
            return false;
        }
        BigDecimal maxValue = interval.getBigDecimal("maxvalue");
        BigDecimal minValue = interval.getBigDecimal("minvalue");
        BigDecimal maxScore = scoreSystem.getBigDecimal("maxscore");
        BigDecimal minScore = scoreSystem.getBigDecimal("minscore");
        // With a score system from 0 to 100, an interval of 20 to 80 passes and 20 to 120 fails. A
        // null bound on either side skips that side's check.
        return (maxValue == null || maxScore == null || maxValue.compareTo(maxScore) <= 0)
                && (minValue == null || minScore == null || minValue.compareTo(minScore) >= 0);
    }

    public boolean isInterValValidOfWeight(long intervalScoreId, long scoreSystemId) {
        return this.isInterValValidOfWeight(Long.valueOf(intervalScoreId), scoreSystemId);
    }

    /**
     * 校验区域实例的指标类型要求：须选指标类型，且同一区域实例中指标类型不能重复
     */
    public String validateAssessTableIndicatorReq(Long instanceId, DynamicObject indicatorType) {
        if (indicatorType == null) {
            return ResManager.loadKDString("请选择指标类型。", "AssessActivityApplicationService_0",
                    "opmc-epa-business");
        }
        // The duplicate check looks only at saved requirement rows, matched by area instance id
        // and indicator type key. An empty string return means the input is valid.
        boolean exists = new HRBaseServiceHelper(ENTITY_IND_REQ).isExists(new QFilter[]{
                new QFilter("instanceid", "=", instanceId),
                new QFilter("indicatortype", "=", indicatorType.getPkValue())});
        return exists ? ResManager.loadKDString("指标类型“{0}”已存在，请重新选择。", "AssessActivityApplicationService_1",
                "opmc-epa-business", indicatorType.getString("name")) : "";
    }

    /**
     * 页面字段配置的提示文本，没有配置时为空串
     */
    public String getTips(String formId, String key, DynamicObject data) {
        List<String> tips = IHRCSTipService.getInstance().getTips(formId, key, data);
        // Only the first tip is used; a null list, an empty list or a null first entry all give an
        // empty string.
        return tips == null || tips.isEmpty() || tips.get(0) == null ? "" : tips.get(0);
    }

    private DynamicObject loadConfig(String entity, Long id) {
        // Null and zero are both treated as "no id" and return null without a query.
        return id == null || id == 0L ? null : new HRBaseServiceHelper(entity).loadSingle(id);
    }

    private int getYear(Date date) {
        // Calendar.getInstance uses the default time zone, so the year is taken in that zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }
}
