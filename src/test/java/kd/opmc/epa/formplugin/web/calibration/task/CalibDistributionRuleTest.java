/*
 * Checks, for a group of 10 members, that the plan text and fit verdict the task page builds for
 * one rule row agree with the business helper's isFit. Each check builds a group on rule 91 with
 * dividetype "1" and scaletype "1" and passes a single rule row to assembleCalibList. It then
 * reads the first returned map, and isFit is asked with 10 members and half-up rounding.
 * Percentages become head counts of 10 members, rounded half up.
 */
package kd.opmc.epa.formplugin.web.calibration.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;
import kd.opmc.epa.business.domain.calibration.entity.CalibNorDisRuleBO;
import kd.opmc.epa.business.domain.calibration.service.helper.CalibGroupNordisRuleHelper;

/**
 * The distribution rule in percent of 10 members (half up): the plan the task page shows for a rule row
 * and the verdict the submit check takes from the business layer agree.
 */
class CalibDistributionRuleTest {

    /**
     * expType "1" is a single bound in opeTwo/numTwo, "3" a range using both operators and
     * numbers, and "2" no limit; real is the head count actually at those levels.
     */
    private static CalibNorDisRuleBO rule(String expType, String opeOne, int numOne, String opeTwo, int numTwo, int real) {
        CalibNorDisRuleBO bo = new CalibNorDisRuleBO();
        bo.setExpType(expType);
        bo.setOpeOne(opeOne);
        bo.setNumOne(numOne);
        bo.setOpeTwo(opeTwo);
        bo.setNumTwo(numTwo);
        bo.setRealEmployeeCount(real);
        return bo;
    }

    @SuppressWarnings("unchecked")
    private static void check(CalibNorDisRuleBO bo, String plan, String verdict) {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("epa_calibgroup");
        group.set("nordisrule", 91L);
        group.set("dividetype", "1");
        group.set("scaletype", "1");
        // The group is never saved; only its rule and type fields are read from it.
        Map<String, Object> row = CalibOpmcCalibHelper.assembleCalibList(10, List.of(bo), group).get(0);

        assertEquals(plan, ((Map<String, Object>) row.get("plan")).get("value"));
        assertEquals(verdict, ((Map<String, Object>) row.get("distMatch")).get("fitDes"));
        // isFit must be true exactly when the page's verdict is the fitting text, so both layers
        // judge a row alike.
        assertEquals("符合".equals(verdict), CalibGroupNordisRuleHelper.isFit(bo, 10, "1", BigDecimal.ROUND_HALF_UP));
    }

    @Test
    void planAndVerdictOfEachKindOfRow() {
        Store.reset();
        check(rule("1", null, 0, "<", 20, 1), "<20%(2)", "符合");
        // 20% of 10 is 2, and "<" allows at most 1, so 1 fits and 2 is one over.
        check(rule("1", null, 0, "<", 20, 2), "<20%(2)", "超出1人");
        // 25% of 10 is 2.5, rounded half up to 3, so 2 is one short.
        check(rule("1", null, 0, ">=", 25, 2), "≥25%(3)", "缺少1人");
        // A bound of 0% with nobody at the level still fits.
        check(rule("1", null, 0, "<", 0, 0), "<0%(0)", "符合");
        check(rule("3", ">=", 10, "<=", 30, 0), "10%(1)≤X≤30%(3)", "缺少1人");
        // With strict operators on both ends, 3 is not below the upper count 3, so it is one over.
        check(rule("3", "<", 10, "<", 30, 3), "10%(1)<X<30%(3)", "超出1人");
        check(rule("3", ">=", 10, "<=", 30, 2), "10%(1)≤X≤30%(3)", "符合");
        // An unlimited row fits any count.
        check(rule("2", null, 0, null, 0, 9), "不限制", "符合");
    }
}
