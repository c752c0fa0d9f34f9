/*
 * Checks the summary-result dialog for one evaluation object. open seeds the SummarySeed data plus
 * a rule set, a tip, a file and two objects. It then declares the dialog's image and label
 * controls and opens epa_mpresultdialog with the object id as actObjId. One test expects the
 * header labels, the tip and one entry row per calculation item; the other expects an object
 * without a rule to leave the dialog blank.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluated.EvalSeed;

class MpResultViewFormPluginTest {

    private static FormView open(long objId) {
        // Object 471 points at its own rule set 61 rather than the activity's rule 63, so the
        // dialog can only show erdealrule 2 and the Q1/Q2 formula if it reads the object's rule;
        // object 472 belongs to activity 101 and has no rule.
        SummarySeed.reset("""
            {"bos_org": [{"id": 10, "name": "研发中心"}],
             "epa_mpruleset": [{"id": 61, "mpmode": "2", "erdealrule": "2", "mpformula": "Q1×40%+Q2×60%",
               "entryentity": [{"timetag": "Q1", "weight": 40.126}, {"timetag": "Q2", "weight": 59.874}]}],
             "hrcs_tips": [{"formid": "epa_mpruleset", "key": "textfield1", "content": "缺少结果的期间按0分计算"}],
             "pmd_perffile": [{"id": 921, "affiliateadminorg": {"id": 10, "_entity": "bos_org"}}],
             "epa_actevalobj": [{"id": 471, "activity": {"id": 107, "_entity": "epa_activity"}, "employee": {"id": 301, "_entity": "hrpi_employee"},
               "assgroup": {"id": 22, "_entity": "epa_assessgroup"}, "mpsop": 86.37, "mplop": "2", "mprealrule": {"id": 61, "_entity": "epa_mpruleset"}},
               {"id": 472, "activity": {"id": 101, "_entity": "epa_activity"}, "mpsop": 70}],
             "epa_mpcalcitem": [{"id": 21, "evaobj": 471, "period": "2024Q1", "timetag": "Q1", "sop": 82.15, "lop": "2",
               "perfleve": {"id": 81, "_entity": "hbss_perflevel"}, "perffile": {"id": 921, "_entity": "pmd_perffile"}},
               {"id": 22, "evaobj": 471, "period": "2024Q2", "timetag": "Q2", "sop": 89.2, "lop": "1",
               "perfleve": {"id": 81, "_entity": "hbss_perflevel"}, "perffile": {"id": 921, "_entity": "pmd_perffile"}}]}
            """);
        // The image and the three labels are declared before EvalSeed.open runs the plugin, which
        // writes to these labels as the assertions below expect.
        FormView.defineControl("headsculpture", Image.class);
        for (String label : new String[] {"assessgroup", "score", "yearresult"}) {
            FormView.defineControl(label, Label.class);
        }
        return EvalSeed.open("epa_mpresultdialog", null, Map.of("actObjId", objId), new MpResultViewFormPlugin());
    }

    @Test
    void showsTheSummaryOfTheObjectWithEachPeriodAndItsProportion() {
        FormView view = open(471L);
        // Score 86.37 is shown to one decimal as 86.4, next to the level for code 2; the group
        // name comes from group 22 in SummarySeed and the formula from rule 61.
        assertTrue(view.getRecords().containsAll(List.of("epa_mpresultdialog: assessgroup.setText(销售组)",
            "epa_mpresultdialog: score.setText(86.4/A)", "epa_mpresultdialog: yearresult.setText(Q1×40%+Q2×60%)",
            "epa_mpresultdialog: updateControlMetadata tip {tips=text: 缺少结果的期间按0分计算}")));
        DynamicObjectCollection periods = view.getModel().getEntryEntity("entryentity");
        // Item 21 has sop 82.15, shown as 82.2 together with its level, and the admin org name is
        // reached through perffile 921 to bos_org 10.
        assertEquals("82.2|A", periods.get(0).getString("result"));
        assertEquals("研发中心", periods.get(0).getString("adminorg"));
        // The Q2 weight 59.874 is held to two decimals, giving 59.87.
        assertEquals(new BigDecimal("59.87"), periods.get(1).getBigDecimal("proportion"));
        // The value is rule 61's "2", not the "1" of the activity's rule 63.
        assertEquals("2", view.getModel().getValue("erdealrule"));
    }

    @Test
    void anObjectWithoutASummaryRuleShowsNothing() {
        FormView view = open(472L);
        assertTrue(view.getModel().getEntryEntity("entryentity").isEmpty());
        // No label receives text when the object has no rule.
        assertTrue(view.getRecords().stream().noneMatch(r -> r.contains("setText")));
    }
}
