/*
 * Tests EvaluateOverallFilterEdit under a multi-detail parent. The filter starts from the
 * selected_* custom params and limits its lookups to the values in the parent's page cache.
 * confirm is sent to the parent as filter_confirm and the choice is kept in the filter's own page
 * cache. cancel restores that kept choice, and the nodata operation shows a no-data label.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

class EvaluateOverallFilterEditTest {

    @Test
    void lookupsOfferTheListedValuesAndChoicesGoToTheParent() {
        OverallSeed.reset(2);
        FormView parent = OverallSeed.open("epa_evalmulti_detail", null, Map.of());
        // The parent cache lists job 41 only, which the job lookup below must respect.
        parent.getPageCache().put("jobId", "[41]");
        FormView filter = OverallSeed.open("epa_evaloverall_filter", parent, Map.of("selected_adminorgId", List.of(21L),
            "selected_taskstatus", "20"), new EvaluateOverallFilterEdit());
        // Org id 21 becomes one multi-basedata row, built on the adminorg entry type registered in
        // OverallSeed.reset.
        assertTrue(has(filter, "epa_evaloverall_filter: setValue adminorg = [adminorg{fbasedataid=21, fbasedataid_id=21}]"));
        assertEquals("20", filter.getModel().getValue("taskstatus"));

        // Job 42 is seeded but is not in the parent's jobId cache, so the lookup offers only 41.
        filter.fireF7("job", -1);
        assertTrue(has(filter, "bos_listf7: row 41: name=开发"));
        assertTrue(filter.getRecords().stream().noneMatch(r -> r.startsWith("bos_listf7: row 42")));
        filter.lastOpenChild().close();

        filter.getModel().setValue("taskstatus", "20,30");
        filter.invokeOperation("confirm");
        assertTrue(has(filter, "epa_evalmulti_detail: invokeOperation filter_confirm"));
        assertEquals("20,30", filter.getPageCache().get("selected_taskstatus"));
        // The unconfirmed 40 is dropped on cancel in favour of the last confirmed 20,30.
        filter.getModel().setValue("taskstatus", "40");
        filter.invokeOperation("cancel");
        assertEquals("20,30", filter.getModel().getValue("taskstatus"));

        filter.invokeOperation("nodata");
        assertTrue(has(filter, "epa_evaloverall_filter: setVisible true nodatalabelap"));
    }
}
