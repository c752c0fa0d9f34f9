/*
 * Opens the flow-picking dialog for activity 100 and confirms twice, first with no row selected,
 * then with the second row. Activity 100 has no perfworkflow of its own, so the listed flows come
 * from its execute scheme 200 and that scheme's perf workflow 300. Only the entries of
 * workflowtype 2 are listed, and the chosen flow id is returned to the opener.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;

/** Picking one evaluation flow of the activity's perf workflow (taken from its execute scheme). */
class AddActivityGroupFlowPluginTest {

    /** Perf workflow 300 with two evaluation flows (11 default, 12) and a formulation flow 13. */
    static final String FLOWS = """
        {"pbs_workflow": [{"id": 11, "name": "评估A"}, {"id": 12, "name": "评估B"}, {"id": 13, "name": "制定A"}, {"id": 14, "name": "制定B"}],
         "epa_perfworkflow": [{"id": 300, "flowentry": [
           {"flowid": {"id": 11, "_entity": "pbs_workflow"}, "workflowtype": "2", "isdefaultflow": true},
           {"flowid": {"id": 12, "_entity": "pbs_workflow"}, "workflowtype": "2", "isdefaultflow": false},
           {"flowid": {"id": 13, "_entity": "pbs_workflow"}, "workflowtype": "1", "isdefaultflow": true},
           {"flowid": {"id": 14, "_entity": "pbs_workflow"}, "workflowtype": "1", "isdefaultflow": false}]}],
         "epa_executescheme": [{"id": 200, "perfworkflow": {"id": 300, "_entity": "epa_perfworkflow"}}],
         "epa_activity": [{"id": 100, "perfworkflow": 0, "executescheme": {"id": 200, "_entity": "epa_executescheme"}}]}""";

    @Test
    void confirmReturnsTheSelectedEvaluationFlow() {
        Host.seed(5L, FLOWS);
        Host.Opener opener = new Host.Opener();
        FormView dialog = Host.dialog(opener, "epa_addactgroupflow", Map.of("activityId", 100L), new AddActivityGroupFlowPlugin());
        // Reads the listed flow ids right after opening, before any confirm.
        List<Long> flows = dialog.getModel().getEntryEntity("flowentry").stream().map(r -> r.getLong("flowid.id")).collect(Collectors.toList());

        // With no row selected, confirm only shows a tip and returns nothing.
        dialog.invokeOperation("confirm");
        assertTrue(Host.has(dialog, "epa_addactgroupflow: showTipNotification 请选择要执行的数据。"));
        assertNull(opener.returned);
        ((EntryGrid) dialog.getControl("flowentry")).selectRows(1);
        // Entry index 1 is the second listed flow, 12, so that id is returned.
        dialog.invokeOperation("confirm");
        dialog.close();

        // Flows 13 and 14 have workflowtype 1 and are left out of the list.
        assertEquals(List.of(11L, 12L), flows);
        // The second confirm records no failure.
        assertFalse(Host.has(dialog, "epa_addactgroupflow: confirm failed"));
        assertEquals(Map.of("flowid", 12L), opener.returned);
    }
}
