/*
 * Opens the flow monitor for activity 100 as a child of a process management page. It checks the
 * flow combo with per-flow counts, the node cards with object counts and the list a card click
 * shows. It also checks that switching flow writes the choice into the parent's page cache and
 * reloads the cards. An activity without objects in evaluation prompts to close, and answering Yes
 * closes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.EvalHost;

/** The execution flows of activity 100 as cards with object counts; a card opens the lists of its node. */
class EvalFlowMonitorPluginTest {

    @Test
    void theDefaultFlowsNodesAreCardsAndACardOpensItsLists() {
        EvalHost.seed(5L, EvalHost.FLOWS);
        FormView.defineControl("entryentity", CardEntry.class);
        FormView.defineControl("flowcombo", ComboEdit.class);
        EvalHost.ref("epa_evalflowmonitor", "entryentity.flownode", "pbs_flowdefnode", false);
        FormView process = EvalHost.open("epa_processmanage", null, null, null, Map.of());
        FormView monitor = EvalHost.open("epa_evalflowmonitor", process, null, null, Map.of("activity", 100L),
            new EvalFlowMonitorPlugin());
        // Each combo item is a flow id mapped to its name with the object count in parentheses;
        // flow 3000000401 is listed first.
        assertTrue(EvalHost.has(monitor,
            "epa_evalflowmonitor: flowcombo.setComboItems([3000000401=交叉评估流程（2）, 3000000400=部门评估流程（1）])"));
        // The first card's objnum counts the objects at that node of the default flow.
        assertEquals(1, monitor.getModel().getEntryEntity("entryentity").get(0).getInt("objnum"));
        assertTrue(EvalHost.has(monitor, "epa_evalflowmonitor: entryentity.selectCard(1)"));
        monitor.fireRowClick("entryentity", 0);
        // Clicking card 0 shows the cross object list in the evalobjap container, passing node id,
        // seq, activity and flow; objectscope is not set here.
        assertTrue(EvalHost.has(monitor, "epa_evalflowmonitor: showForm bos_list InContainer in evalobjap list of epa_crossevalobjlist "
            + "{nodeId=3000000111, nodeseq=1, activity=100, objectscope=null, evalflow=3000000401}"));
        // Changing the combo records the flow in the parent's cache under currentSelectFlow and
        // rebuilds the cards from flow 3000000400, whose first node is named 自评.
        monitor.getModel().setValue("flowcombo", "3000000400");
        assertEquals("3000000400", process.getPageCache().get("currentSelectFlow"));
        assertEquals("自评", monitor.getModel().getEntryEntity("entryentity").get(0).getString("flownode.name"));
        // an activity without objects in evaluation: the page asks to be closed
        FormView empty = EvalHost.open("epa_evalflowmonitor", process, null, null, Map.of("activity", 101L),
            new EvalFlowMonitorPlugin());
        // The close prompt appears on open; only the Yes answer closes the page.
        empty.answer(MessageBoxResult.Yes);
        assertTrue(empty.isClosed());
    }
}
