package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

class EvaluateOverallIndDetailEditTest {

    private static FormView open(String areaForm) {
        return OverallSeed.open("epa_evaloverall_inddetail", null, Map.of("indId", 1801L, "formId", areaForm, "confid", 71L,
            "numaccuracy", "2"), new EvaluateOverallIndDetailEdit());
    }

    @Test
    void fillsOneSlotPerShownFieldAndHidesTheRest() {
        OverallSeed.reset(2);
        FormView view = open("epa_gen_areains");
        for (String line : new String[] {"indkey0.setText(指标)", "indval0.setText(营收增长)", "indval1.setText(60.00)",
            "indkey2.setText(评估方式)", "indval2.setText(打分)", "setVisible true indap2", "setVisible false indap3", "setVisible false indap40"}) {
            assertTrue(has(view, "epa_evaloverall_inddetail: " + line), line);
        }
        view.fireClick("close");
        assertTrue(view.isClosed());

        FormView other = open("epa_attach_areains");
        assertTrue(has(other, "epa_evaloverall_inddetail: setVisible false indap0"));
    }
}
