/*
 * Checks the flow-choosing dialog opened with a perfWorkFlowId. On the formulation form,
 * confirming returns the selected flows to the opener. On the interview change form, the list
 * shows only the flows the test marks as interview flows, and confirming a flow whose perf
 * workflow is gone is refused.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** Choosing formulation flows of a perf workflow; the interview change form lists interview flows. */
class ChangeFormulateFlowPluginTest {

    @Test
    void confirmReturnsEverySelectedFormulationFlow() {
        // Reuses the flow data defined by AddActivityGroupFlowPluginTest; perf workflow 300 comes
        // from there.
        Host.seed(5L, AddActivityGroupFlowPluginTest.FLOWS);
        Host.Opener opener = new Host.Opener();
        FormView dialog = Host.dialog(opener, "epa_changeformulateflow", Map.of("perfWorkFlowId", 300L), new ChangeFormulateFlowPlugin());
        ((EntryGrid) dialog.getControl("flowentry")).selectRows(0, 1);
        dialog.invokeOperation("confirm");
        // The return data reaches the opener only through the close callback, so the dialog is
        // closed before the check.
        dialog.close();

        // Each selected flow id maps to itself, here 13 and 14 for rows 0 and 1.
        assertEquals(Map.of(13L, 13L, 14L, 14L), opener.returned);
    }

    @Test
    void theInterviewChangeFormListsOnlyInterviewFlows() {
        // Perf workflow 301 holds flow 15 of type "3" and flow 13 of type "1", and only 15 is
        // listed.
        Host.seed(5L, AddActivityGroupFlowPluginTest.FLOWS, """
            {"epa_perfworkflow": [{"id": 301, "flowentry": [
              {"flowid": 15, "workflowtype": "3", "isdefaultflow": true}, {"flowid": 13, "workflowtype": "1"}]}]}""");
        FormView dialog = Host.dialog(new Host.Opener(), "epa_changeinterview", Map.of("perfWorkFlowId", 301L), new ChangeFormulateFlowPlugin());

        Set<Long> flows = dialog.getModel().getEntryEntity("flowentry").stream().map(r -> r.getLong("flowid")).collect(Collectors.toSet());
        assertEquals(Set.of(15L), flows);
        // flow 15 is in no perf workflow's flow list any more: refused
        Store.delete("epa_perfworkflow", 301L);
        ((EntryGrid) dialog.getControl("flowentry")).selectRows(0);
        dialog.invokeOperation("confirm");
        assertTrue(Host.has(dialog, "epa_changeinterview: showErrorNotification 已选制定流程数据不存在，请重新选择。"));
    }
}
