/*
 * Drives the role card of a node through the workflow editor. Setup seeds the flow, opens workflow
 * 802, clicks node "1,2" and takes the nested child view as the role card. One test edits the
 * card, saves through the editor and reads the stored role row. The other tries to delete the
 * node's only role and expects an error, with the card still open.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** A role card of a node: its settings travel through the node page to the editor and are saved with the flow. */
class NodeRoleConfigPluginTest {

    private FormView editor;
    private FormView role;

    @BeforeEach
    void openTheRoleOfNode2() {
        AssessRuleSeeds.seed(AssessRuleSeeds.FLOW);
        editor = AssessRuleSeeds.openWorkflow(802L);
        AssessRuleSeeds.clickNode(editor, "1,2");
        // The role card is the latest child of the node page, which is itself the latest child of
        // the editor, so the node click has to come first.
        role = editor.lastOpenChild().lastOpenChild();
    }

    @Test
    void evaluationWeightAndLeastHandlersAreSavedWithTheFlow() {
        role.fireClick("noevaluate");
        role.getModel().setValue("roleweight", 80);
        role.getModel().setValue("leasthandler", 2);
        // The save runs on the editor, not on the card, so the card's values must reach the flow
        // before they are stored.
        editor.invokeOperation("btnsave");

        DynamicObject saved = Store.row("pbs_flowdefrole", 81121L);
        assertEquals(80d, saved.getBigDecimal("roleweight").doubleValue());
        // The least-handler value is stored under minnum.
        assertEquals(2, saved.getInt("minnum"));
        // isevaluate is read from the confjson text, and the noevaluate click is expected to leave
        // it true there.
        assertTrue(JSONObject.parseObject(saved.getString("confjson")).getBoolean("isevaluate"));
    }

    @Test
    void theOnlyRoleOfANodeCannotBeDeleted() {
        role.invokeOperation("deleteicon");

        assertTrue(role.getRecords().contains("epa_noderoleconfig: showErrorNotification 删除失败，每个节点至少配置一个角色。"));
        assertFalse(role.isClosed());
    }
}
