/*
 * Tests EvaluateOverallSortEdit under a multi-detail parent. When the score is shown (isshowose
 * "1"), the sort field offers 40 by score in addition to the two seeded options. confirm reports
 * sort_confirm to the parent, cancel restores the last confirmed field and reports sort_cancel,
 * and reset clears the order.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

class EvaluateOverallSortEditTest {

    @Test
    void offersScoreSortOnlyWhenShownAndRestoresTheLastChoiceOnCancel() {
        OverallSeed.reset(2);
        FormView parent = OverallSeed.open("epa_evalmulti_detail", null, Map.of());
        FormView sort = OverallSeed.open("epa_evaloverall_sort", parent, Map.of("isshowose", "1", "isshowole", "0"),
            new EvaluateOverallSortEdit());
        // Only 10 and 20 are seeded as combo items; 40 is added by the plugin because isshowose is
        // "1", and no level option appears because isshowole is "0".
        assertTrue(has(sort, "epa_evaloverall_sort: sortfield.setComboItems([10=按工号, 20=按组织, 40=按评分])"));

        sort.getModel().setValue("sortfield", "40");
        sort.getModel().setValue("sortorder", "desc");
        sort.invokeOperation("confirm");
        assertTrue(has(sort, "epa_evalmulti_detail: invokeOperation sort_confirm"));
        sort.getModel().setValue("sortfield", "20");
        sort.invokeOperation("cancel");
        // Cancel discards the unconfirmed 20 and restores the 40 confirmed above.
        assertEquals("40", sort.getModel().getValue("sortfield"));
        assertTrue(has(sort, "epa_evalmulti_detail: invokeOperation sort_cancel"));
        sort.invokeOperation("reset");
        assertEquals("", sort.getModel().getValue("sortorder"));
    }
}
