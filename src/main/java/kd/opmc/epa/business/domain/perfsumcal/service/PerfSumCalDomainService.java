/*
 * Computes an evaluation object's summary score from its per-period result rows and the summary
 * rule it follows, then derives a level. calculate resolves the rule (the object's own, else the
 * activity's), indexes period scores by time tag, walks the rule entries building a weighted or
 * plain sum, divides, rounds with the activity's settings, and writes mpsop, mplop and mpsopgenway
 * onto the object without saving. sumCalByAdd runs calculate over freshly saved objects, caching
 * settings per activity, and saves only the ones that succeeded.
 */
package kd.opmc.epa.business.domain.perfsumcal.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.common.enums.activitymanage.MpModeEnum;

/**
 * 结果汇总计算：按评估对象的汇总规则（mprealrule，无则取考核活动的 mprule）把各期间结果（epa_mpcalcitem）汇总为
 * 汇总得分 mpsop，并换算汇总等级 mplop
 */
public class PerfSumCalDomainService {

    private static final String ENTITY_ACTEVALOBJ = "epa_actevalobj";

    /** 异常数据处理：缺少结果的期间按 0 分计 */
    private static final String ER_DEAL_AS_ZERO = "2";

    /** 异常数据处理：缺少结果的期间不能汇总 */
    private static final String ER_DEAL_FAIL = "3";

    /**
     * 对新增的评估对象（保存返回的对象或其 id）重算汇总结果，无法计算的对象保持不变
     */
    public void sumCalByAdd(Object[] savedObjs) {
        HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper(ENTITY_ACTEVALOBJ);
        // Accepts either saved objects or plain ids and reloads the rows by primary key, so the
        // calculation works on full stored data.
        List<Object> ids = Arrays.stream(savedObjs).map(obj -> obj instanceof DynamicObject ? ((DynamicObject) obj).getPkValue() : obj)
                .collect(Collectors.toList());
        DynamicObject[] evalObjs = evalObjHelper.query(new QFilter[]{new QFilter("id", "in", ids)});
        Map<Long, PerfSumResultSetBo> setBoMap = new HashMap<>(4);
        PerfSumResultDomainService resultDomainService = new PerfSumResultDomainService();
        List<DynamicObject> calculated = new ArrayList<>(evalObjs.length);
        for (DynamicObject evalObj : evalObjs) {
            // Settings are looked up once per activity, e.g. ten objects from two activities make
            // two lookups.
            PerfSumResultSetBo setBo = setBoMap.computeIfAbsent(evalObj.getLong("activity.id"),
                    activityId -> resultDomainService.getPerfSumDataDealSetByActivityId(activityId, false));
            // A null return means success; failed objects are not saved and keep their stored
            // values.
            if (this.calculate(evalObj, setBo) == null) {
                calculated.add(evalObj);
            }
        }
        if (!calculated.isEmpty()) {
            evalObjHelper.save(calculated.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 计算一个评估对象的汇总得分与等级并写到对象上（不保存）；成功返回 null，否则返回失败原因。
     * 平均方式取各期间得分的平均，权重方式取各期间得分乘权重（%）之和；缺少结果的期间按异常数据处理规则：
     * 1 不计入（权重按已有期间折算），2 按 0 分计，3 不能汇总
     */
    public String calculate(DynamicObject evalObj, PerfSumResultSetBo setBo) {
        long ruleId = evalObj.getLong("mprealrule.id");
        // With no own rule (id 0) the activity's mprule is used; a missing activity leaves the id
        // at 0, which fails below.
        if (ruleId == 0L) {
            DynamicObject activity = new HRBaseServiceHelper("epa_activity").queryOriginalOne("mprule",
                    evalObj.getLong("activity.id"));
            ruleId = activity == null ? 0L : activity.getLong("mprule");
        }
        DynamicObject rule = ruleId == 0L ? null : new MpRuleEntityService().queryOne(ruleId);
        DynamicObject[] items = new MpCalcItemEntityService().loadDynamicObjectArray(
                new QFilter[]{new QFilter("evaobj", "=", evalObj.getLong("id"))});
        if (rule == null || items.length == 0) {
            return ResManager.loadKDString("汇总计算失败，未找到汇总计算所需要的数据。", "PerfSumCalDomainService_0", "opmc-epa-business");
        }
        Map<String, BigDecimal> sopByTag = new HashMap<>(16);
        for (DynamicObject item : items) {
            if (item.getBigDecimal("sop") != null) {
                // Only rows with a score count, and putIfAbsent keeps the first row seen per tag,
                // so a duplicate tag is not added twice.
                sopByTag.putIfAbsent(item.getString("timetag"), item.getBigDecimal("sop"));
            }
        }
        // Only the custom proportion mode weighs by entry weight; every other mode gives each
        // entry weight 1, which makes a plain average.
        boolean byWeight = MpModeEnum.CUSTOM_PROPORTION.getCode().equals(rule.getString("mpmode"));
        String erDealRule = rule.getString("erdealrule");
        BigDecimal sum = BigDecimal.ZERO;
        BigDecimal divisor = BigDecimal.ZERO;
        for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
            BigDecimal sop = sopByTag.get(entry.getString("timetag"));
            BigDecimal weight = byWeight ? (entry.getBigDecimal("weight") == null ? BigDecimal.ZERO : entry.getBigDecimal("weight"))
                    : BigDecimal.ONE;
            // Under rule "3" the first entry with no score aborts the whole calculation.
            if (sop == null && ER_DEAL_FAIL.equals(erDealRule)) {
                return ResManager.loadKDString("汇总计算失败，期间“{0}”没有结果。", "PerfSumCalDomainService_1",
                        "opmc-epa-business", entry.getString("timetag"));
            }
            // Under rule "2" a missing period adds 0 to the sum but its weight to the divisor;
            // under any other rule it is skipped entirely.
            if (sop != null || ER_DEAL_AS_ZERO.equals(erDealRule)) {
                sum = sum.add(sop == null ? BigDecimal.ZERO : sop.multiply(weight));
                divisor = divisor.add(weight);
            }
        }
        // A zero divisor fails instead of dividing by zero, e.g. when no entry has a score under
        // rule "1" or all weights are 0.
        if (divisor.signum() == 0) {
            return ResManager.loadKDString("汇总计算失败，未找到汇总计算所需要的数据。", "PerfSumCalDomainService_0", "opmc-epa-business");
        }
        int numAccuracy = Integer.parseInt(setBo.getNumAccuracy());
        // Weighted mode with rule "2" divides by 100, treating weights as percentages; every other
        // case divides by the summed weights. Weighted, rule "1": scores 80 and 90 with weights 40
        // and 60 give 8600 / 100 = 86, and with the 90 period missing 3200 / 40 = 80. Four extra
        // decimals are kept until the final rounding.
        BigDecimal mpSop = byWeight && ER_DEAL_AS_ZERO.equals(erDealRule)
                ? sum.divide(new BigDecimal(100), numAccuracy + 4, RoundingMode.HALF_UP)
                : sum.divide(divisor, numAccuracy + 4, RoundingMode.HALF_UP);
        // The final rounding uses the configured places and the mode from scaleType, e.g. 86.66666
        // with 2 places becomes 86.67 when that mode rounds half up.
        mpSop = mpSop.setScale(numAccuracy, ScalaTypeEnum.get(setBo.getScaleType()).getType());
        evalObj.set("mpsop", mpSop);
        // Without a summary level setting mplop is left untouched; a null score system is passed
        // as 0.
        if (setBo.getPerfLevelId() != null) {
            DynamicObject level = new PerfSumResultDomainService().calcLevelEntryByScore(setBo.getPerfLevelId(),
                    setBo.getScoreSystemId() == null ? 0L : setBo.getScoreSystemId(), mpSop);
            // A score that matches no level entry clears mplop.
            evalObj.set("mplop", level == null ? null : level.getString("seq"));
        }
        // Marks the score as produced by rule calculation, code "1".
        evalObj.set("mpsopgenway", MpSopGenWayEnum.RULE_CALC.getCode());
        return null;
    }
}
