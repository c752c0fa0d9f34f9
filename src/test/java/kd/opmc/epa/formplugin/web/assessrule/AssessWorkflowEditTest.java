/*
 * Tests AssessWorkflowEdit, the workflow editor opened under perf workflow 701 through
 * AssessRuleSeeds.openWorkflow. Node changes arrive as JSON custom events on flowcontrol, naming
 * the checked node, the operation and a type. Saving checks the node weights and writes the flow
 * both to the Store and to the parent's flow entry. Publishing goes through a confirm page whose
 * return value carries the flow id.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The workflow editor: default nodes of a new flow, node edits, the save into the perf workflow and publishing. */
class AssessWorkflowEditTest {

    @BeforeEach
    void seed() {
        AssessRuleSeeds.seed(AssessRuleSeeds.FLOW);
    }

    @Test
    void aNewFlowIsSavedUnderTheIdItsFlowEntryRecords() {
        // A null pk opens a new flow, which the editor fills with default nodes.
        FormView editor = AssessRuleSeeds.openWorkflow(null);
        editor.getModel().setValue("name", "部门评估流程");
        // Adds a node at "1,1"; the added node's config page becomes the last child, and its type
        // is set there.
        editor.fireCustomEvent("flowcontrol", "flowcontrol", "{\"checked\": \"1,1\", \"operate\": \"add\", \"type\": 2}");
        editor.lastOpenChild().getModel().setValue("nodetype", 1732060830863766528L);
        editor.invokeOperation("btnsave");

        assertTrue(editor.getRecords().contains("pbs_workflow: showSuccessNotification 保存成功"));
        DynamicObjectCollection flows = editor.getParentView().getModel().getEntryEntity("flowentry");
        // The new flow is the second flowentry row, after workflow 802, and its flowid is the pk
        // it was saved under.
        DynamicObject saved = Store.row("pbs_workflow", flows.get(1).getLong("flowid"));
        assertEquals("部门评估流程", saved.getString("name"));
        // The three default nodes plus the added one give 4. processinfo joins each node's name
        // and weight with "->".
        assertEquals(4, saved.getInt("nodenum"));
        assertEquals("自评(30%)->评分(0%)->直接上级评(70%)->上级领导审核", saved.getString("processinfo"));
    }

    @Test
    void aSavedFlowIsPublishedThroughTheConfirmPage() {
        FormView editor = AssessRuleSeeds.openWorkflow(802L);
        editor.getModel().setValue("name", "研发评估流程V2");
        editor.invokeOperation("publish");
        assertEquals("epa_publishconfirm", editor.lastOpenChild().getFormShowParameter().getFormId());
        // Returning the flow id from the confirm page publishes the flow: publishstatus "10"
        // becomes "20", status "A" becomes "C", and the editor closes.
        editor.returnFromChild(new HashMap<>(Map.of("flowid", 802L)));

        DynamicObject flow = Store.row("pbs_workflow", 802L);
        assertEquals("研发评估流程V2", flow.getString("name"));
        assertEquals("20", flow.getString("publishstatus"));
        assertEquals("C", flow.getString("status"));
        assertTrue(editor.isClosed());
    }

    @Test
    void nodeWeightsAbove100AreNotSaved() {
        FormView editor = AssessRuleSeeds.openWorkflow(802L);
        AssessRuleSeeds.clickNode(editor, "1,1");
        // Node 1 goes from 40 to 50 while node 2 keeps 60, which sums to 110, so the save is
        // refused. Clearing the change list first lets an empty list prove that nothing was
        // written.
        editor.lastOpenChild().getModel().setValue("nodeweight", 50);
        Store.clearChanges();
        editor.invokeOperation("btnsave");

        assertTrue(editor.getRecords().contains("pbs_workflow: showTipNotification 保存失败，所有节点“权重”之和需等于100%。"));
        assertEquals(List.of(), Store.changes());
    }

    @Test
    void theOnlyNodeOfAFlowCannotBeDeleted() {
        FormView editor = AssessRuleSeeds.openWorkflow(802L);
        // After node 2 is deleted, node 1 is the only node left, so the second delete is refused
        // and 自评 stays in flowdefprocs.
        for (String checked : new String[] {"1,2", "1,1"}) {
            editor.fireCustomEvent("flowcontrol", "flowcontrol", "{\"checked\": \"" + checked + "\", \"operate\": \"delete\", \"type\": 0}");
        }
        assertTrue(editor.getRecords().contains("pbs_workflow: showErrorNotification 流程至少保留1个节点。"));
        assertTrue(editor.getModel().getValue("flowdefprocs").toString().contains("自评"));
    }

    @Test
    void theNodeConfigReopensAfterTheClickedLastNodeIsDeleted() {
        FormView editor = AssessRuleSeeds.openWorkflow(802L);
        AssessRuleSeeds.clickNode(editor, "1,2");
        // Once the clicked node 2 is deleted, opening the node configuration is cancelled instead
        // of showing a removed node.
        editor.fireCustomEvent("flowcontrol", "flowcontrol", "{\"checked\": \"1,2\", \"operate\": \"delete\", \"type\": 0}");
        editor.invokeOperation("opennodeconfig");
        assertTrue(editor.getRecords().contains("pbs_workflow: opennodeconfig cancelled"));
    }
}
