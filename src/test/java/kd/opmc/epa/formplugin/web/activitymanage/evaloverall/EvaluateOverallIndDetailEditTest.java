/*
 * Tests EvaluateOverallIndDetailEdit, the card showing one indicator's fields. open passes
 * indicator 1801, an area form, area config 71 and two decimals. The plugin fills numbered
 * key/value label slots with the fields config 71 shows and hides the unused slot panels. A second
 * test checks that a value with more decimals than numaccuracy is cut to the scale chosen by the
 * scaletype param.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

class EvaluateOverallIndDetailEditTest {

    private static FormView open(String areaForm) {
        return OverallSeed.open("epa_evaloverall_inddetail", null, Map.of("indId", 1801L, "formId", areaForm, "confid", 71L,
            "numaccuracy", "2"), new EvaluateOverallIndDetailEdit());
    }

    @Test
    void fillsOneSlotPerShownFieldAndHidesTheRest() {
        OverallSeed.reset(2);
        FormView view = open("epa_gen_areains");
        // Config 71 shows 指标 with the indicator name, 权重 with 60.00 at two decimals and 评估方式 with
        // the caption of evalmode 10. Slot panels from indap3 up to at least indap40 are hidden.
        for (String line : new String[] {"indkey0.setText(指标)", "indval0.setText(营收增长)", "indval1.setText(60.00)",
            "indkey2.setText(评估方式)", "indval2.setText(打分)", "setVisible true indap2", "setVisible false indap3", "setVisible false indap40"}) {
            assertTrue(has(view, "epa_evaloverall_inddetail: " + line), line);
        }
        view.fireClick("close");
        assertTrue(view.isClosed());

        FormView other = open("epa_attach_areains");
        // For the attachment area form the same indicator fills no slot, so even indap0 is hidden.
        assertTrue(has(other, "epa_evaloverall_inddetail: setVisible false indap0"));
    }

    @Test
    void roundsAValueWithMoreDecimalsAsTheFormsScaleTypeSays() {
        OverallSeed.reset(2);
        // Row 1801 is seeded with weight 33.336, one decimal more than numaccuracy 2 allows.
        Store.seed("{\"epa_genareains_assign\": [{\"id\": 1701, \"entryentity\": [{\"id\": 1801, \"indctrname\": \"营收增长\", \"weight\": 33.336,"
            + " \"evalmode\": \"10\"}]}]}");
        FormView view = OverallSeed.open("epa_evaloverall_inddetail", null, Map.of("indId", 1801L, "formId", "epa_gen_areains", "confid", 71L,
            "numaccuracy", "2", "scaletype", "20"), new EvaluateOverallIndDetailEdit());
        // With scaletype "20", 33.336 shows as 33.33: the third decimal is dropped and not rounded
        // up to 33.34.
        assertTrue(has(view, "epa_evaloverall_inddetail: indval1.setText(33.33)"));
    }
}
