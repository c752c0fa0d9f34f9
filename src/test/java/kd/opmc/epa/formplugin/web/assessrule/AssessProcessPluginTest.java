/*
 * Exercises AssessProcessPlugin, the dialog opened as a child of perf workflow 701 that lists its
 * nodes with an isshow flag. The dialog copies the parent's node rows and disables the isshow cell
 * of some rows. It asks before hiding a node and lets the user move rows. On comfirm it writes the
 * order and flags back into the parent's entry and closes. The tests check the outcome in both the
 * dialog and the parent view.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The process node dialog of a perf workflow: hide, show and order nodes, then write them back. */
class AssessProcessPluginTest {

    /**
     * Perf workflow 701, opened in EDIT as the parent of the dialog.
     */
    private FormView workflow;
    /**
     * The node dialog under test, opened again before each test.
     */
    private FormView dialog;

    @BeforeEach
    void open() {
        // Five nodes are in workflow 701's entry, and perfcalibration is the only one seeded
        // hidden. Each row has its own entryboid, which shows whether a row moved as a whole.
        AssessRuleSeeds.seed("{'pbs_assessnode': [{'id': 1, 'number': 'targetformulate'}, {'id': 4, 'number': 'evalprocess'},"
            + "{'id': 5, 'number': 'perfsum'}, {'id': 6, 'number': 'perfcalibration'}, {'id': 8, 'number': 'resultconfirm'}],"
            + "'epa_assessprocess': [{'entryentity': [{'node': {'id': 1, '_entity': 'pbs_assessnode'}}]}],"
            + "'epa_perfworkflow': [{'id': 701, 'entryentity': [{'node': {'id': 1, '_entity': 'pbs_assessnode'}, 'isshow': true, 'entryboid': 91},"
            + "{'node': {'id': 4, '_entity': 'pbs_assessnode'}, 'isshow': true, 'entryboid': 94},"
            + "{'node': {'id': 5, '_entity': 'pbs_assessnode'}, 'isshow': true, 'entryboid': 95},"
            + "{'node': {'id': 6, '_entity': 'pbs_assessnode'}, 'isshow': false, 'entryboid': 96},"
            + "{'node': {'id': 8, '_entity': 'pbs_assessnode'}, 'isshow': true, 'entryboid': 98}]}]}");
        workflow = AssessRuleSeeds.open("epa_perfworkflow", 701L, OperationStatus.EDIT, null, Map.of());
        dialog = AssessRuleSeeds.open("epa_assessprocess", null, OperationStatus.ADDNEW, workflow, Map.of(), new AssessProcessPlugin());
    }

    /**
     * Writes each row as node number "=" isshow, in row order, so one list comparison checks both
     * the order and the flags.
     */
    private static List<String> shown(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream()
            .map(r -> r.getString("node.number") + "=" + r.getBoolean("isshow")).collect(Collectors.toList());
    }

    @Test
    void hiddenAndMovedNodesAreWrittenBackOnConfirm() {
        assertTrue(dialog.getRecords().contains("epa_assessprocess: setEnable false isshow row 1"));
        // Unticking row 2 does not apply at once: the row stays true until the question is
        // answered Yes.
        dialog.getModel().setValue("isshow", false, 2);
        assertTrue(dialog.getModel().getEntryEntity("entryentity").get(2).getBoolean("isshow"));
        dialog.answer(MessageBoxResult.Yes);
        // Row 3, perfcalibration, is shown, selected and moved to the bottom before confirming.
        dialog.getModel().setValue("isshow", true, 3);
        dialog.fireRowClick("entryentity", 3);
        dialog.invokeOperation("movebottom");
        dialog.invokeOperation("comfirm");

        assertTrue(dialog.isClosed());
        // After confirming, the parent keeps perfsum hidden and lists perfcalibration last and
        // shown.
        assertEquals(List.of("targetformulate=true", "evalprocess=true", "perfsum=false", "resultconfirm=true", "perfcalibration=true"),
            shown(workflow));
        // The moved row takes its entryboid 96 with it, so the parent row keeps its identity at
        // the new position.
        DynamicObject last = workflow.getModel().getEntryEntity("entryentity").get(4);
        assertEquals(96L, last.getLong("entryboid"));
    }

    @Test
    void lockedNodesAndTheThirdRowDoNotMoveUpAndNoKeepsANodeShown() {
        // Rows 1 and 2 both refuse to move up, which leaves exactly two cancelled records.
        dialog.fireRowClick("entryentity", 1);
        dialog.invokeOperation("moveentryup");
        dialog.fireRowClick("entryentity", 2);
        dialog.invokeOperation("moveentryup");
        assertEquals(2, dialog.getRecords().stream().filter("epa_assessprocess: moveentryup cancelled"::equals).count());

        // No to hiding row 4 keeps the row shown. The parent's entry view is not updated, since
        // nothing was confirmed.
        dialog.getModel().setValue("isshow", false, 4);
        dialog.answer(MessageBoxResult.No);
        assertTrue(dialog.getModel().getEntryEntity("entryentity").get(4).getBoolean("isshow"));
        assertFalse(workflow.getRecords().contains("epa_perfworkflow: updateView entryentity"));
    }

    @Test
    void aRowWithoutNodeDoesNotMoveTheLockOffTheLockedNodes() {
        // Workflow 702's first row has no node. The disabled cell must stay on row 0 and must not
        // shift to the targetformulate row at index 1.
        Store.seed("{\"epa_perfworkflow\": [{\"id\": 702, \"entryentity\": [{\"isshow\": true},"
            + "{\"node\": {\"id\": 1, \"_entity\": \"pbs_assessnode\"}, \"isshow\": true}]}]}");
        FormView parent = AssessRuleSeeds.open("epa_perfworkflow", 702L, OperationStatus.EDIT, null, Map.of());
        FormView locked = AssessRuleSeeds.open("epa_assessprocess", null, OperationStatus.ADDNEW, parent, Map.of(), new AssessProcessPlugin());
        assertTrue(locked.getRecords().contains("epa_assessprocess: setEnable false isshow row 0"));
        assertFalse(locked.getRecords().contains("epa_assessprocess: setEnable false isshow row 1"));
    }

    @Test
    void untickingAgainAfterNoAsksAgain() {
        // Unticking again after a No asks again: the log holds two confirm records and the row
        // stays shown.
        dialog.getModel().setValue("isshow", false, 4);
        dialog.answer(MessageBoxResult.No);
        dialog.getModel().setValue("isshow", false, 4);
        assertTrue(dialog.getModel().getEntryEntity("entryentity").get(4).getBoolean("isshow"));
        assertEquals(2, dialog.getRecords().stream().filter(r -> r.contains("showConfirm")).count());
    }
}
