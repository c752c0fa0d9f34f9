/*
 * Opens the general area page for task 802 in weighted mode and checks four things. It checks how
 * row scores roll up into the area score, that an imported row is locked, how an out-of-range
 * score is replaced, and what a save keeps. Record 1820 belongs to the earlier task 801 and
 * supplies the scores 85 and 70 carried into the new page.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/**
 * 陈总监 (task 802, 40% role) scores the general area of 王芳 by weight (area weight 60%, 0~100): 销售额 50%, 回款率 30% carried
 * from the first role, 客户满意度 20% imported (90, locked, not saved with the record).
 */
class GenAreaEvaluationEditTest {

    @Test
    void weightedScoresMakeTheAreaScoreAndOutOfRangeFallsToTheFloor() {
        // The default row makes entry rows editable, so any lock comes from the page itself.
        EvalHost.seed(22L, EvalHost.FLOW, """
            {"epa_normalconf": [{"id": 710, "areacustname": "业绩指标", "description": "", "isalloweval": true, "ispartin": true,
               "evalmode": "10", "scoresystem": {"id": 31, "_entity": "hbss_scoresystem"}, "entryentity": []}],
             "epa_genareaind_assign": [{"id": 1601, "indctrname": "销售额", "weight": 50}, {"id": 1602, "indctrname": "回款率", "weight": 30},
                                       {"id": 1603, "indctrname": "客户满意度", "weight": 20, "evalmode": "30", "iecs": 90}],
             "epa_genareains_assign": [{"id": 1600, "areaweight": 60, "entryentity": [{"id": 1601, "evalmode": "10"}, {"id": 1602, "evalmode": "10"},
                                       {"id": 1603, "evalmode": "30", "iecs": 90}]}],
             "epa_gen_areains": [{"id": 1820, "flowrutask": {"id": 801, "_entity": "pbs_flowrutask"}, "area": 1600,
               "entryentity": [{"indicator": 1601, "soe": 85.0}, {"indicator": 1602, "soe": 70.0}]}],
             "standin_default": [{"entity": "epa_gen_areains", "field": "entryentity.iscanedit", "value": true}]}""");
        FormView.defineControl("areatitle", Label.class);
        EvalHost.areaRefs("epa_gen_areains", "epa_genareains_assign", "epa_genareaind_assign");
        Map<String, Object> params = EvalHost.areaParams(2L, "epa_normalconf", 710L, "epa_genareains_assign", 1600L);
        // scorecalcway 1 selects weighting, and maxscore 100 is the upper bound named by the range
        // tip.
        params.putAll(Map.of("scorecalcway", "1", "weightDisplay", "display", "indweightctrl", "1", "scoresystem", 31L,
            "consistentwitharea", "1", "maxscore", 100L));
        FormView area = EvalHost.area("epa_gen_areains", params, new GenAreaEvaluationEdit());
        // Weighted mode shows the area weight as a percentage in the title.
        assertTrue(EvalHost.has(area, "epa_gen_areains: areatitle.setText(业绩指标(60%))"));
        // Row index 2 is indicator 1603, the evalmode 30 row that carries an iecs of 90.
        assertTrue(EvalHost.has(area, "epa_gen_areains: entryentity.setRowLock(true, [2])"));
        // (85 × 50% + 70 × 30% + 90 × 20%) × 60% = 48.90, weighted by the role's 40%
        assertEquals(new BigDecimal("48.90"), area.getModel().getValue("ssr"));
        // 48.90 × 40% = 19.56.
        assertEquals(new BigDecimal("19.56"), area.getModel().getValue("ssrec"));
        area.getModel().setValue("soe", new BigDecimal("92.0"), 1);
        // Row 1 rises from 70 to 92: (85 × 50% + 92 × 30% + 90 × 20%) × 60% = 88.1 × 60% = 52.86.
        assertEquals(new BigDecimal("52.86"), area.getModel().getValue("ssr"));
        // 120 is above 100, so after the tip the score falls to 0, the floor of 0~100, not to the
        // ceiling.
        area.getModel().setValue("soe", new BigDecimal("120.0"), 0);
        assertTrue(EvalHost.has(area, "epa_gen_areains: showTipNotification 评分范围：0~100。"));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) area.getModel().getValue("soe", 0)));
        area.invokeOperation("save");
        // The saved record for task 802 keeps only two rows, because the imported 1603 row is not
        // stored.
        assertEquals(2, Store.load("epa_gen_areains", new QFilter[] {new QFilter("flowrutask", "=", 802L)}, null)
            .get(0).getDynamicObjectCollection("entryentity").size());
    }
}
