/*
 * Score arithmetic and page-state helpers for the evaluation area pages, reading most settings
 * from the page's custom parameters and page cache. In the main path, calculateSSR calls
 * calcAreaSsr, which sums or weights the entry scores, may apply the area weight and may convert
 * to the form's score system. calculateSSR then weights that score by task, node and role weights
 * and writes ssr and ssrec. Rounding goes through setScaleTypeOfFormSetting, which searches parent
 * views for the precision. Score bounds come from limitScoreRange, which initEvalScoreRange rounds
 * and caches. Other helpers carry over earlier roles' results, validate plus/minus scores and
 * start the first total-score operation.
 */
package kd.opmc.epa.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.ConsistentWithaAreaEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.IndWeightCtrlEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

/**
 * 评估页面的计算工具。评估区域页面的参数：conf 区域配置、areareg、area/areains 区域实例、scorecalcway、
 * indweightctrl、consistentwitharea、scoresystem、maxscore、numaccuracy、scaletype、flowrutask、actevalobj
 */
public final class ObjEvaluationUtils {

    /**
     * Divisor that turns percentage weights into fractions.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private ObjEvaluationUtils() {
    }

    /**
     * 按考核表的数字精度与舍入方式处理分数；精度取页面参数 numaccuracy、scaletype（或页面缓存 numAccuracy、
     * scaleType），本页面没有时取上级页面的，都没有时原样返回
     */
    public static BigDecimal setScaleTypeOfFormSetting(IFormView view, BigDecimal value) {
        // Walks from this view up through its parent views and uses the first view that has a
        // precision. A null value is returned at once without searching. With numaccuracy 2,
        // 85.456 becomes 85.46 or 85.45 depending on the scaletype mode.
        for (IFormView current = view; current != null && value != null; current = current.getParentView()) {
            String numAccuracy = getSetting(current, "numaccuracy", "numAccuracy");
            if (HRStringUtils.isNotEmpty(numAccuracy)) {
                // The rounding mode is read from the same view that supplied the precision.
                return value.setScale(Integer.parseInt(numAccuracy),
                        ScalaTypeEnum.get(getSetting(current, "scaletype", "scaleType")).getType());
            }
        }
        return value;
    }

    /**
     * 评估页面“正在计算总分”标识在应用缓存中的键
     */
    public static String getCalculateKey(String pageId) {
        // For example, page id "abc" gives the key "epa_calculating_abc".
        return "epa_calculating_" + pageId;
    }

    /**
     * 标记页面是否正在绑定数据
     */
    public static void cacheBindingData(IFormView view, boolean isBinding) {
        if (view == null) {
            return;
        }
        // The presence of the key marks binding, so clearing removes it instead of storing false.
        if (isBinding) {
            view.getPageCache().put("isBindingData", "true");
        } else {
            view.getPageCache().remove("isBindingData");
        }
    }

    /**
     * 区域配置是否开启了调整分（reversepoints）
     */
    public static boolean isOpenAdjustScore(DynamicObject conf) {
        return conf != null && conf.getBoolean("reversepoints");
    }

    public static long getAreaScoreSystemId(DynamicObject conf) {
        // Returns 0 when there is no configuration; isConsistentWithArea treats 0 as consistent.
        return conf == null ? 0L : conf.getLong("scoresystem.id");
    }

    /**
     * 区域分制与考评分制是否一致：考核表未设为按区域分制（consistentwitharea 为 0）且区域有不同于考核表的评分体系时不一致
     */
    public static boolean isConsistentWithArea(IFormView view, long areaScoreSystemId) {
        FormShowParameter showParameter = view.getFormShowParameter();
        Object formScoreSystemId = showParameter.getCustomParam("scoresystem");
        // Inconsistent only when all three hold: consistentwitharea equals NO, the area has a
        // score system, and its id differs from the form's. Ids are compared as strings, so area
        // id 1001 matches a parameter given either as 1001 or as "1001".
        return !ConsistentWithaAreaEnum.NO.getValue().equals(showParameter.getCustomParam("consistentwitharea"))
                || areaScoreSystemId == 0L || String.valueOf(areaScoreSystemId).equals(String.valueOf(formScoreSystemId));
    }

    /**
     * 评估对象的常规指标区域实例：页面参数 areains，没有时按参数 area 读取
     */
    public static DynamicObject getObjGenAreaIns(IFormView view) {
        FormShowParameter showParameter = view.getFormShowParameter();
        String areaIns = showParameter.getCustomParam("areains");
        // A serialized instance passed by the caller is used first, without a database read.
        if (HRStringUtils.isNotEmpty(areaIns)) {
            return (DynamicObject) SerializationUtils.deSerializeFromBase64(areaIns);
        }
        Object areaInsId = showParameter.getCustomParam("area");
        // Otherwise the instance is loaded by the area id from the normal indicator area's entity;
        // the result is null when neither parameter is set.
        return areaInsId == null ? null : BusinessDataServiceHelper.loadSingle(areaInsId,
                AreaRegEnum.NORM_INDCTR_AREA.getEvalObjAreaPageIdOfAssign());
    }

    /**
     * 重算区域得分 ssr 与加权后得分 ssrec（任务权重 × 节点权重 × 角色权重 × ssr）。notifyChange 为是时按普通赋值
     * 触发值改变事件（由页面更新总分），否则静默赋值
     */
    public static void calculateSSR(IFormView view, BigDecimal taskWeight, boolean notifyChange) {
        IDataModel model = view.getModel();
        BigDecimal ssr = calcAreaSsr(view);
        BigDecimal ssrec = null;
        // ssrec stays null when there is no area score. A missing task weight counts as 1 and a
        // missing node or role weight as 100%. For example, task 1, node 50, role 80 and ssr 90
        // give 1 × 0.5 × 0.8 × 90 = 36 before rounding.
        if (ssr != null) {
            DynamicObject dataEntity = model.getDataEntity();
            BigDecimal nodeWeight = dataEntity.getBigDecimal("flowrunode.nodeweight");
            BigDecimal roleWeight = dataEntity.getBigDecimal("flowrurole.roleweight");
            ssrec = setScaleTypeOfFormSetting(view, (taskWeight == null ? BigDecimal.ONE : taskWeight)
                    .multiply(percent(nodeWeight)).multiply(percent(roleWeight)).multiply(ssr));
        }
        // beginInit and endInit must stay paired around both assignments so that neither one fires
        // value-change events.
        if (!notifyChange) {
            model.beginInit();
        }
        model.setValue("ssr", ssr);
        model.setValue("ssrec", ssrec);
        if (!notifyChange) {
            model.endInit();
        }
        // Both controls are refreshed whatever notifyChange is.
        view.updateView("ssr");
        view.updateView("ssrec");
    }

    /**
     * 后台保存前静默重算区域得分，并刷新页面缓存的区域得分
     */
    public static void repeatCaluateSsr(IFormView view, BigDecimal taskWeight) {
        calculateSSR(view, taskWeight, false);
        BigDecimal ssr = view.getModel().getDataEntity().getBigDecimal("ssr");
        // The cache holds an empty string when there is no score, otherwise a plain decimal that
        // new BigDecimal can parse back.
        view.getPageCache().put("ssrCacheValue", ssr == null ? "" : ssr.toPlainString());
    }

    /**
     * 任务权重，按任务缓存在页面缓存中
     */
    public static BigDecimal queryTaskWeight(IPageCache pageCache, Long taskId) {
        // One cache entry per task. A null weight is not cached, so it is queried again on each
        // call.
        String cacheKey = "taskWeight_" + taskId;
        String cached = pageCache.get(cacheKey);
        if (HRStringUtils.isNotEmpty(cached)) {
            return new BigDecimal(cached);
        }
        BigDecimal taskWeight = new ActEvalObjDetailApplicationService().queryTaskWeight(taskId);
        if (taskWeight != null) {
            pageCache.put(cacheKey, taskWeight.toPlainString());
        }
        return taskWeight;
    }

    /**
     * 区域字段的过程权限（页面参数 fieldPermSettingJsonStr），没有时为空
     */
    public static List<ContentFieldEntryEvaDto> getPermFieldSetting(FormShowParameter showParameter) {
        String permSetting = showParameter.getCustomParam("fieldPermSettingJsonStr");
        // Always returns a mutable list, which is empty when the parameter is absent.
        return HRStringUtils.isEmpty(permSetting) ? new ArrayList<>(0)
                : new ArrayList<>(JSON.parseArray(permSetting, ContentFieldEntryEvaDto.class));
    }

    /**
     * 评估对象的可评分范围（最低分, 最高分）：按考核表的总分限制取评分体系、指定上下限、加上加减分区上下限或按比例放大的
     * 最高分，按考核表精度处理；cacheRange 为是时写入页面缓存 minscore、maxscore
     */
    public static Tuple<BigDecimal, BigDecimal> initEvalScoreRange(DynamicObject assessForm, IFormView view, Long actEvalObjId,
            boolean cacheRange) {
        DynamicObject scoreSystem = BusinessDataServiceHelper.loadSingle(assessForm.getLong("scoresystem.id"), "hbss_scoresystem");
        // The supplier runs only in the not-limit branch, so the evaluated object is loaded only
        // when plus/minus limits are needed. Ratio results keep 8 decimals before the final
        // rounding below.
        BigDecimal[] range = limitScoreRange(assessForm, scoreSystem, () -> getObjPlusMinusConf(actEvalObjId), 8);
        BigDecimal minScore = range[0];
        BigDecimal maxScore = range[1];
        // Precision defaults to 2 when the form's numaccuracy is null.
        int scale = assessForm.getString("numaccuracy") == null ? 2 : assessForm.getInt("numaccuracy");
        int roundingMode = ScalaTypeEnum.get(assessForm.getString("scaletype")).getType();
        maxScore = maxScore.setScale(scale, roundingMode);
        minScore = minScore.setScale(scale, roundingMode);
        if (cacheRange) {
            // Cached as plain strings, which extPointSetScopeForInput later re-rounds.
            view.getPageCache().put("maxscore", maxScore.toPlainString());
            view.getPageCache().put("minscore", minScore.toPlainString());
        }
        return Tuple.create(minScore, maxScore);
    }

    /**
     * 考核表总分限制下的 [最低分, 最高分]：评分体系的上下限；指定上下限时取考核表的；不限时加上加减分区的上下限；按比例限制时
     * 最高分按比例放大，保留 ratioScale 位小数
     */
    public static BigDecimal[] limitScoreRange(DynamicObject assessForm, DynamicObject scoreSystem,
            Supplier<DynamicObject> plusMinusConfOf, int ratioScale) {
        // Starts from the score system's bounds; a missing system or missing bound counts as 0.
        BigDecimal maxScore = scoreSystem == null ? BigDecimal.ZERO : zeroIfNull(scoreSystem.getBigDecimal("maxscore"));
        BigDecimal minScore = scoreSystem == null ? BigDecimal.ZERO : zeroIfNull(scoreSystem.getBigDecimal("minscore"));
        String evaSumLimit = assessForm.getString("evasumlimit");
        // An appointed limit replaces both bounds with the form's own values.
        if (EvaSumLimit.APPOINT_SUM_LIMIT.getValue().equals(evaSumLimit)) {
            maxScore = zeroIfNull(assessForm.getBigDecimal("limitmaxscore"));
            minScore = zeroIfNull(assessForm.getBigDecimal("limitminscore"));
        } else if (EvaSumLimit.NOT_LIMIT.getValue().equals(evaSumLimit)) {
            // The plus and minus limits are added as stored; for example, bounds 0..100 with
            // pluslimit 10 and minuslimit -5 give -5..110.
            DynamicObject plusMinusConf = plusMinusConfOf.get();
            if (plusMinusConf != null) {
                maxScore = maxScore.add(zeroIfNull(plusMinusConf.getBigDecimal("pluslimit")));
                minScore = minScore.add(zeroIfNull(plusMinusConf.getBigDecimal("minuslimit")));
            }
        } else if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit) && assessForm.getBigDecimal("limitmaxratio") != null) {
            maxScore = maxScore.multiply(assessForm.getBigDecimal("limitmaxratio")).divide(HUNDRED, ratioScale, RoundingMode.HALF_UP);
        }
        // Any other limit type keeps the score system's bounds. Index 0 holds the minimum and
        // index 1 the maximum.
        return new BigDecimal[]{minScore, maxScore};
    }

    /**
     * 计算分数：按考核表精度处理
     */
    public static BigDecimal extPointCalculateScore(IFormView view, BigDecimal score) {
        return setScaleTypeOfFormSetting(view, score);
    }

    /**
     * 录入分数的范围：页面缓存中的 maxscore、minscore（及 sopmaxscore、sopminscore）按考核表精度处理
     */
    public static void extPointSetScopeForInput(DynamicObject assessForm, IFormView view) {
        int scale = assessForm.getString("numaccuracy") == null ? 2 : assessForm.getInt("numaccuracy");
        int roundingMode = ScalaTypeEnum.get(assessForm.getString("scaletype")).getType();
        IPageCache pageCache = view.getPageCache();
        // Each cached bound is rewritten in place at the form's precision, and absent keys stay
        // absent. For example, "99.999" at scale 2 becomes 99.99 or 100.00 depending on the
        // rounding mode.
        for (String key : new String[]{"maxscore", "minscore", "sopmaxscore", "sopminscore"}) {
            String score = pageCache.get(key);
            if (HRStringUtils.isNotEmpty(score)) {
                pageCache.put(key, new BigDecimal(score.trim()).setScale(scale, roundingMode).toPlainString());
            }
        }
    }

    /**
     * 空值：null、空白文本、空集合或映射、各语言都为空的多语言文本
     */
    public static boolean isEmpty(Object value) {
        // Multilingual text is empty when every language value is blank, which includes the case
        // where it has no values.
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).values().stream().allMatch(HRStringUtils::isBlank);
        }
        if (value instanceof CharSequence) {
            return HRStringUtils.isBlank((CharSequence) value);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        // Any other non-null object counts as non-empty, including a number that is zero.
        return value instanceof Map ? ((Map<?, ?>) value).isEmpty() : value == null;
    }

    /**
     * 加减分须在指标的减分下限与加分上限之间；超出时提示、清空该行加减分并返回 true
     */
    public static boolean validateSoe(IFormView view, ChangeData changeData, BigDecimal scoreMax, BigDecimal scoreMin) {
        BigDecimal soe = (BigDecimal) changeData.getNewValue();
        // Passes when the value is null or lies within both bounds; a null bound leaves that side
        // open. With bounds -5..10, 8 passes and 12 fails.
        if (soe == null || (scoreMax == null || soe.compareTo(scoreMax) <= 0) && (scoreMin == null || soe.compareTo(scoreMin) >= 0)) {
            return false;
        }
        // The message shows both bounds at the form's precision, and a missing bound as empty
        // text.
        view.showTipNotification(ResManager.loadKDString("评分范围：{0}~{1}。", "ObjEvaluationUtils_0", "opmc-epa-business",
                text(setScaleTypeOfFormSetting(view, scoreMin)), text(setScaleTypeOfFormSetting(view, scoreMax))));
        // The cleared cell holds null, which this check accepts if it runs again.
        view.getModel().setValue("soe", null, changeData.getRowIndex());
        return true;
    }

    /**
     * 新建的汇总评估记录带出前序角色的结果：前序角色设为等级带入下一角色时带出其分数与等级，设为评语带入下一角色时带出其评语
     */
    public static void dealSumAreaPreCarry(IFormView view) {
        FormShowParameter showParameter = view.getFormShowParameter();
        Long taskId = showParameter.getCustomParam("flowrutask");
        Long actEvalObjId = showParameter.getCustomParam("actevalobj");
        // Runs only for a new record that has both a task and an evaluated object.
        if (showParameter.getStatus() != OperationStatus.ADDNEW || taskId == null || actEvalObjId == null) {
            return;
        }
        ActEvalObjDetailApplicationService appService = new ActEvalObjDetailApplicationService();
        IDataModel model = view.getModel();
        // Looks for a record for each of two earlier tasks; a null or 0 task id gives no record
        // without a query.
        DynamicObject gradeRecord = getSumRecord(appService, actEvalObjId, appService.queryPreRoleLastTaskOfNextGrade(taskId));
        DynamicObject evalRecord = getSumRecord(appService, actEvalObjId, appService.queryPreRoleLastTaskOfNextEval(taskId));
        // The values are set silently and only into empty fields, so input already present is
        // kept; ole is copied together with ose.
        model.beginInit();
        if (gradeRecord != null && isEmpty(model.getValue("ose"))) {
            model.setValue("ose", gradeRecord.get("ose"));
            model.setValue("ole", gradeRecord.get("ole"));
        }
        if (evalRecord != null && isEmpty(model.getValue("eval"))) {
            model.setValue("eval", evalRecord.get("eval"));
        }
        model.endInit();
        view.updateView("ose");
        view.updateView("ole");
        view.updateView("eval");
    }

    /**
     * 新建汇总评估记录时先算一次总分：上级页面参评区域（页面缓存 isPartInPageIds）的区域得分之和
     */
    public static void calculateScoreFirst(IFormView view) {
        IFormView parentView = view.getParentView();
        // The area page ids come from the parent's cache as a JSON string array. Without a parent
        // or ids the total stays null.
        String pageIds = parentView == null ? null : parentView.getPageCache().get("isPartInPageIds");
        BigDecimal ose = null;
        for (String pageId : HRStringUtils.isEmpty(pageIds) ? new ArrayList<String>(0) : JSON.parseArray(pageIds, String.class)) {
            IFormView areaView = parentView.getView(pageId);
            // Area pages that are no longer open are skipped.
            if (areaView != null) {
                ose = ActivityNoEvalCalUtils.add(ose, areaView.getModel().getDataEntity(true).getBigDecimal("ssr"));
            }
        }
        // Passes the summed total as plain text, or null when no area contributed, and marks the
        // call as the first initialization with rights granted, for updatetotalscore to read.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("totalScore", ose == null ? null : ose.toPlainString());
        option.setVariableValue("firstInit", "true");
        view.invokeOperation("updatetotalscore", option);
    }

    /**
     * 区域得分：常规指标区按计算方式求和或按指标权重（权重控制为 100% 时再乘区域权重）加权并按需换算到考评分制，
     * 加减分区为加减分之和；按考核表精度处理
     */
    private static BigDecimal calcAreaSsr(IFormView view) {
        FormShowParameter showParameter = view.getFormShowParameter();
        Object areaRegId = showParameter.getCustomParam("areareg");
        BigDecimal ssr = null;
        // Comparing as strings makes a Long or String areareg parameter both work.
        boolean isNormalArea = AssessRuleConstants.NORM_INDCTR_AREA_PK.toString().equals(String.valueOf(areaRegId));
        ScoreCalcWayEnum calcWay = ScoreCalcWayEnum.getScoreCalcWay(showParameter.getCustomParam("scorecalcway"));
        // Weighting applies only to the normal indicator area with a calculation way other than
        // SUM; every other area just adds its soe values.
        boolean weighted = isNormalArea && calcWay != ScoreCalcWayEnum.SUM;
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            BigDecimal soe = row.getBigDecimal("soe");
            if (soe != null && weighted) {
                // A missing indicator weight counts as 0, so that row adds nothing; soe 90 with
                // weight 30 adds 27.
                soe = soe.multiply(percent(zeroIfNull(row.getBigDecimal("indicator.weight"))));
            }
            ssr = ActivityNoEvalCalUtils.add(ssr, soe);
        }
        if (ssr != null && weighted) {
            // The area weight applies only for the WEIGHT way when indicator weights must total
            // 100%. A weighted sum of 80 with areaweight 60 gives 48, and a missing instance or
            // weight leaves the sum unchanged.
            if (calcWay == ScoreCalcWayEnum.WEIGHT && IndWeightCtrlEnum.AREA_IND_WEIGHT_EQ_100PER.getValue()
                    .equals(showParameter.getCustomParam("indweightctrl"))) {
                DynamicObject areaIns = getObjGenAreaIns(view);
                ssr = ssr.multiply(percent(areaIns == null ? null : areaIns.getBigDecimal("areaweight")));
            }
            ssr = convertToFormScoreSystem(view, ssr);
        }
        // Rounds at the form's precision, and a null sum stays null.
        return setScaleTypeOfFormSetting(view, ssr);
    }

    private static BigDecimal convertToFormScoreSystem(IFormView view, BigDecimal ssr) {
        String confStr = view.getFormShowParameter().getCustomParam("conf");
        DynamicObject conf = HRStringUtils.isEmpty(confStr) ? null : (DynamicObject) SerializationUtils.deSerializeFromBase64(confStr);
        long areaScoreSystemId = getAreaScoreSystemId(conf);
        if (isConsistentWithArea(view, areaScoreSystemId)) {
            return ssr;
        }
        DynamicObject areaScoreSystem = BusinessDataServiceHelper.loadSingle(areaScoreSystemId, "hbss_scoresystem");
        BigDecimal areaMaxScore = areaScoreSystem == null ? null : areaScoreSystem.getBigDecimal("maxscore");
        Object formMaxScore = view.getFormShowParameter().getCustomParam("maxscore");
        // Conversion is skipped when either maximum is missing or the area maximum is zero, which
        // also avoids dividing by zero.
        if (areaMaxScore == null || areaMaxScore.signum() == 0 || formMaxScore == null) {
            return ssr;
        }
        // Rescales proportionally: 4 on an area maximum of 5 with a form maximum of 100 gives
        // 80.00000000.
        return ssr.multiply(new BigDecimal(String.valueOf(formMaxScore))).divide(areaMaxScore, 8, RoundingMode.HALF_UP);
    }

    private static DynamicObject getObjPlusMinusConf(Long actEvalObjId) {
        DynamicObject evalObj = actEvalObjId == null ? null : BusinessDataServiceHelper.loadSingle(actEvalObjId, "epa_actevalobj");
        if (evalObj == null) {
            return null;
        }
        // Uses the first plus/minus area entry whose configuration loads; the result is null if
        // there is none.
        return evalObj.getDynamicObjectCollection("areaentry").stream()
                .filter(areaEntry -> AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaEntry.getLong("areareg.id")))
                .map(areaEntry -> BusinessDataServiceHelper.loadSingle(areaEntry.getLong("areaconf.id"), "epa_plusminusconf"))
                .filter(conf -> conf != null).findFirst().orElse(null);
    }

    private static DynamicObject getSumRecord(ActEvalObjDetailApplicationService appService, Long actEvalObjId, Long taskId) {
        return taskId == null || taskId == 0L ? null : appService.querySumAreaEvalRecord(actEvalObjId, taskId);
    }

    /**
     * Lookup order: page parameter, then the cache under cacheKey, then the cache under paramKey.
     */
    private static String getSetting(IFormView view, String paramKey, String cacheKey) {
        Object value = view.getFormShowParameter().getCustomParam(paramKey);
        if (value == null) {
            value = view.getPageCache().get(cacheKey);
        }
        if (value == null) {
            value = view.getPageCache().get(paramKey);
        }
        return value == null ? null : String.valueOf(value);
    }

    private static BigDecimal percent(BigDecimal weight) {
        // A null weight counts as 100% (factor 1); 75 becomes 0.75000000.
        return weight == null ? BigDecimal.ONE : weight.divide(HUNDRED, 8, RoundingMode.HALF_UP);
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Formats a bound for the range message, with null shown as empty text.
     */
    private static String text(BigDecimal value) {
        return value == null ? "" : value.toPlainString();
    }
}
