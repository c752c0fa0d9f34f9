/*
 * Opens the result view of an attach area with and without a configuration id. It checks the name
 * label and its tip, both built from the configured name and description.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.EvalHost;

/** The attach area of the result view takes its name and tips from configuration 720; it cannot open without one. */
class EvalResultAttachAreaEditTest {

    @Test
    void theAreaShowsItsConfiguredNameAndDescription() {
        EvalHost.seed(5L, """
            {"epa_attachconf": [{"id": 720, "areacustname": "关键举措", "description": "本年度关键举措"}]}""");
        // The confid custom parameter selects configuration 720.
        FormView area = EvalHost.open("epa_attacharea_evalres", null, null, OperationStatus.VIEW, Map.of("confid", 720L),
            new EvalResultAttachAreaEdit());
        assertTrue(EvalHost.has(area, "epa_attacharea_evalres: lblareaname.setText(关键举措)"));
        assertTrue(EvalHost.has(area, "epa_attacharea_evalres: updateControlMetadata lblareaname {tips=text: 关键举措: 描述：本年度关键举措}"));
        // Without confid, opening the page throws a NullPointerException.
        assertThrows(NullPointerException.class, () -> EvalHost.open("epa_attacharea_evalres", null, null, OperationStatus.VIEW,
            Map.of(), new EvalResultAttachAreaEdit()));
    }
}
