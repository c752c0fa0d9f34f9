/*
 * Checks the copy-indicator picker's counters. open seeds TfSeed, declares the selected and have
 * labels, opens the picker with selectIds as a JSON array and returns what was recorded. Three ids
 * give 3 chosen with 2 holding indicators; 703 alone gives 1 and 0, and showtips is then hidden.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;

/** The picker counts the chosen objects and those that have indicators already; the tip needs one. */
class CopyIndicatorF7FormPluginTest {

    private static List<String> open(String selectIds) {
        TfSeed.reset();
        FormView.defineControl("selected", Label.class);
        FormView.defineControl("have", Label.class);
        return TfSeed.open("epa_copyhisindecatolistf7", null, Map.of("selectIds", selectIds), new CopyIndicatorF7FormPlugin()).getRecords();
    }

    @Test
    void countsTheObjectsWithIndicators() {
        assertEquals(List.of("epa_copyhisindecatolistf7: selected.setText(3)", "epa_copyhisindecatolistf7: have.setText(2)"),
            open("[701,702,703]"));
        // With no chosen object holding indicators, the showtips control is hidden.
        assertEquals(List.of("epa_copyhisindecatolistf7: selected.setText(1)", "epa_copyhisindecatolistf7: have.setText(0)",
            "epa_copyhisindecatolistf7: setVisible false showtips"), open("[703]"));
    }
}
