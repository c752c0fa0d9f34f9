/*
 * Opens the result view of general area 1600 in weight mode and checks the rounded scores and the
 * heading with its area weight and tip. It also checks that the indicator detail opens only when
 * exactly one row is selected.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.EvalHost;

/** The general area 1600 of the result view, weight scoring at 2 places on an area score system other than the form's. */
class EvalResultGenAreaEditTest {

    @Test
    void weightScoringShowsTheAreaWeightAndOpensTheIndicatorDetail() {
        // Configuration 710 uses score system 32, which the heading tip names, and area fields 81
        // and 82 give the indicator and weight columns their custom names.
        EvalHost.seed(5L, """
            {"standin_table": [{"entity": "epa_genarea_evalres", "table": "epa_genareains_assign"}],
             "hbss_scoresystem": [{"id": 32, "name": "五分制"}],
             "epa_areafield": [{"id": 81, "number": "indctrname"}, {"id": 82, "number": "weight"}],
             "epa_normalconf": [{"id": 710, "areacustname": "业绩指标", "description": "", "isalloweval": true, "ispartin": false,
               "scoresystem": {"id": 32, "_entity": "hbss_scoresystem"},
               "entryentity": [{"areafield": {"id": 81, "_entity": "epa_areafield"}, "fieldcustname": "指标"},
                               {"areafield": {"id": 82, "_entity": "epa_areafield"}, "fieldcustname": "占比"}]}],
             "epa_genareains_assign": [{"id": 1600, "actevalobj": 1001, "areaweight": 40, "soz": 80.456,
               "entryentity": [{"id": 1601, "indctrname": "销售额", "weight": 25, "ies": 85.255}, {"id": 1602, "indctrname": "回款率", "weight": 15.5}]}]}""");
        // scorecalcway 1 selects weighting, and numaccuracy 2 rounds the shown scores to two
        // places.
        FormView area = EvalHost.open("epa_genarea_evalres", null, 1600L, OperationStatus.VIEW, Map.of("confid", 710L,
            "scorecalcway", "1", "numaccuracy", "2", "scaletype", "30", "consistentwitharea", false), new EvalResultGenAreaEdit());
        // Area weight 40 is shown as 40.00% inside full-width parentheses.
        assertTrue(EvalHost.has(area, "epa_genarea_evalres: lblareaname.setText(业绩指标（40.00%）)"));
        // 80.456 rounds to 80.46.
        assertTrue(EvalHost.has(area, "epa_genarea_evalres: sozlab.setText(80.46)"));
        assertTrue(EvalHost.has(area, "epa_genarea_evalres: updateControlMetadata lblareaname {tips=text: 业绩指标: 区域分制：五分制\r\n"
            + "支持评分、评级：是。\r\n参与总分计算：“否”。\r\n}"));
        // 85.255 rounds to 85.26 in the text column iestext.
        assertEquals("85.26", area.getModel().getValue("iestext", 0));
        ((EntryGrid) area.getControl("entryentity")).selectRows(1);
        // Row 1 is 回款率 with weight 15.5, which the modal title shows as 15.50%; its indicator id
        // 1602 and the instance's actevalobj 1001 are passed to the detail form.
        area.invokeOperation("evalview");
        assertTrue(EvalHost.has(area, "epa_genarea_evalres: showForm epa_genarearecord_dv Modal \"“回款率”（15.50%）的评估详情\" "
            + "{indicatorId=1602, actevalobjId=1001, ruleid=null, confid=710, scorecalcway=1, evalway=null, numaccuracy=2, "
            + "scoresystem=null, scaletype=30, issupcalcsum=null, consistentwitharea=false}"));
        ((EntryGrid) area.getControl("entryentity")).selectRows(0, 1);
        area.invokeOperation("evalview");
        // With two rows selected, evalview opens nothing more, so the showForm count stays at 1.
        assertEquals(1, area.getRecords().stream().filter(line -> line.contains("showForm")).count());
    }
}
