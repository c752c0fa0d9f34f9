/*
 * Opens AddSubAreaEvaluationEdit on the plus/minus area through EvalHost, with an earlier record
 * 1810 in which task 801 scored indicator 1711 at 2.0. The tests check the range tips, the
 * weighted area score ssrec, the updateView sent in cross evaluation, and which task's record a
 * merged-task save writes to.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** 陈总监 (40% role of a 100% node) scores the plus/minus area of 王芳 (area -3 ~ 4, 贡献 0 ~ 5, 违规 -5 ~ 0). */
class AddSubAreaEvaluationEditTest {

    /**
     * Seeds the conf, the two indicators, the area assignment 1710 and record 1810 before the page
     * is built from them.
     */
    private static FormView open(Map<String, Object> extra) {
        EvalHost.seed(22L, EvalHost.FLOW, """
            {"epa_plusminusconf": [{"id": 730, "areacustname": "加减分项", "description": "", "ispartin": true, "evalmode": "10", "entryentity": []}],
             "epa_addsubareaind_assign": [{"id": 1711, "indctrname": "重大项目贡献", "addscoremax": 5, "subscoremin": 0},
                                          {"id": 1712, "indctrname": "安全违规", "addscoremax": 0, "subscoremin": -5}],
             "epa_addsubareains_assign": [{"id": 1710, "minareascore": -3, "maxareascore": 4, "entryentity": [{"id": 1711}, {"id": 1712}]}],
             "epa_addsub_areains": [{"id": 1810, "flowrutask": {"id": 801, "_entity": "pbs_flowrutask"}, "area": 1710,
               "entryentity": [{"indicator": 1711, "soe": 2.0}]}]}""");
        FormView.defineControl("areatitle", Label.class);
        EvalHost.areaRefs("epa_addsub_areains", "epa_addsubareains_assign", "epa_addsubareaind_assign");
        Map<String, Object> params = EvalHost.areaParams(3L, "epa_plusminusconf", 730L, "epa_addsubareains_assign", 1710L);
        // Extra entries are added on top of the params areaParams builds, overwriting any with the
        // same key.
        params.putAll(extra);
        return EvalHost.area("epa_addsub_areains", params, new AddSubAreaEvaluationEdit());
    }

    @Test
    void scoresStayInTheIndicatorAndAreaRanges() {
        FormView area = open(Map.of());
        assertTrue(EvalHost.has(area, "epa_addsub_areains: areatitle.addTips(text: 评分上下限：-3~4)"));
        // ssrec is the area sum times the 40% role weight. Record 1810's 2.0 gives 0.80, and 3.0
        // plus -2.0 gives 1.0, hence 0.40.
        assertEquals(new BigDecimal("0.80"), area.getModel().getValue("ssrec"));
        area.getModel().setValue("soe", new BigDecimal("3.0"), 0);
        area.getModel().setValue("soe", new BigDecimal("-2.0"), 1);
        assertEquals(new BigDecimal("0.40"), area.getModel().getValue("ssrec"));
        // 8.0 is above indicator 1711's maximum of 5, so the tip quotes that indicator's range to
        // two places.
        area.getModel().setValue("soe", new BigDecimal("8.0"), 0);
        assertTrue(EvalHost.has(area, "epa_addsub_areains: showTipNotification 评分范围：0.00~5.00。"));
        // -4.0 is inside indicator 1712's own range, yet the expected tip is the area's range and
        // the value is cleared.
        area.getModel().setValue("soe", new BigDecimal("-4.0"), 1);
        assertTrue(EvalHost.has(area, "epa_addsub_areains: showTipNotification 区域评分范围为：-3~4。"));
        assertNull(area.getModel().getValue("soe", 1));
    }

    @Test
    void aCrossEvaluationScoreSendsTheWeightedAreaScoreToo() {
        // only 重大项目贡献 is picked, as task 801 scored it
        FormView area = open(Map.of("iscrossevaluate", true,
            "selectedTaskInds", SerializationUtils.serializeToBase64(new HashMap<>(Map.of(1711L, 801L)))));
        List<String> records = area.getRecords();
        int opened = records.size();
        area.getModel().setValue("soe", new BigDecimal("3.0"), 0);
        // 3.0 times 0.4 gives 1.20.
        assertEquals(new BigDecimal("1.20"), area.getModel().getValue("ssrec"));
        // Only lines recorded after the page opened are searched, so the updateView must come from
        // the score change.
        assertTrue(records.subList(opened, records.size()).contains("epa_addsub_areains: updateView ssrec"));
    }

    @Test
    void aMergedTaskSaveReadsTheTaskIdsFromTheirOwnParameter() {
        // tasks 801 and 802 merged; their indicator map as JSON writes a Map<Long, Map<Long, Long>>
        FormView area = open(Map.of("mergedTaskIds", "[801,802]", "mergedTaskInds", "{1710:{1711:801}}"));
        // The merge flag goes into the page cache before any edit is made.
        area.getPageCache().put("mergeTaskCache", "true");
        area.getModel().setValue("soe", new BigDecimal("3.0"), 0);
        area.invokeOperation("save");
        // compareTo ignores scale, so 3.0 and a stored 3.00 count as equal where equals would not.
        // The saved row is looked up by task 802, the second merged task, not 801.
        assertEquals(0, new BigDecimal("3.0").compareTo(Store.load("epa_addsub_areains", new QFilter[] {new QFilter("flowrutask", "=", 802L)}, null)
            .get(0).getDynamicObjectCollection("entryentity").get(0).getBigDecimal("soe")));
    }
}
