/*
 * Opens the print-preview form with and without a src parameter: with one, the frame iframeap is
 * pointed at that address, and without one no setSrc is recorded.
 */
package kd.opmc.epa.formplugin.web.activitymanage.print;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.ActSeed;

class EPAPrintPreviewPluginTest {

    @Test
    void pointsTheFrameAtTheSourceAndLeavesItWithoutOne() {
        ActSeed.reset();
        FormView view = ActSeed.form("epa_printpreview", null, null, Map.of("src", "/print/preview?task=7"), new EPAPrintPreviewPlugin());
        assertTrue(ActSeed.has(view, "epa_printpreview: iframeap.setSrc(/print/preview?task=7)"));

        // An empty parameter map leaves the frame untouched.
        FormView none = ActSeed.form("epa_printpreview", null, null, Map.of(), new EPAPrintPreviewPlugin());
        assertTrue(none.getRecords().stream().noneMatch(r -> r.contains("setSrc")));
    }
}
