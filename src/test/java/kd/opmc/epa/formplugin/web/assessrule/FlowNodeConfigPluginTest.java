/*
 * Covers FlowNodeConfigPlugin, the epa_nodeconfig page that the workflow editor opens as a child
 * when a node is clicked. Edits on the page are written straight into the editor's
 * flowdefprocitems JSON and flowdefprocs, so the tests parse that JSON into FlowDefProcItemBo and
 * FlowNodeItemBo to check them. The setup opens workflow 802 and clicks "1,2", the node seeded
 * with id 8112. Tests that need other rows seed them and open their own editor.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.opmc.pbs.business.model.FlowDefProcItemBo;
import kd.opmc.pbs.business.model.FlowNodeItemBo;

/** The node configuration page inside the workflow editor: its edits reach the editor's node lists. */
class FlowNodeConfigPluginTest {

    /**
     * Workflow 802's editor, opened fresh before each test.
     */
    private FormView editor;
    /**
     * The config page of node 8112, the last child opened by the click.
     */
    private FormView node;

    @BeforeEach
    void openNode2() {
        AssessRuleSeeds.seed(AssessRuleSeeds.FLOW);
        editor = AssessRuleSeeds.openWorkflow(802L);
        AssessRuleSeeds.clickNode(editor, "1,2");
        node = editor.lastOpenChild();
    }

    /**
     * Parses flowdefprocitems again on every call and takes the first process's second node, so
     * each read sees the latest edits.
     */
    private FlowNodeItemBo editorNode2() {
        String items = editor.getModel().getValue("flowdefprocitems").toString();
        return JSONObject.parseArray(items, FlowDefProcItemBo.class).get(0).getNodes().get(1);
    }

    @Test
    void nameWeightAndANewRoleReachTheEditor() {
        // The page starts with one child, the config of the node's single seeded role; addrole
        // opens a second one.
        assertEquals(1, node.getChildren().size());
        node.getModel().setValue("nodename", "上级评分");
        node.getModel().setValue("nodeweight", 55);
        node.fireClick("addrole");

        // The name, weight and role count reach node 8112 in the editor's JSON, and the new name
        // also appears in flowdefprocs.
        FlowNodeItemBo saved = editorNode2();
        assertEquals("上级评分", saved.getNodeNameMultiLang().getLocaleValue());
        assertEquals(55d, saved.getNodeWeight());
        assertEquals(2, saved.getNodeRoleList().size());
        assertEquals(8112L, saved.getId());
        assertTrue(editor.getModel().getValue("flowdefprocs").toString().contains("上级评分"));
        assertEquals(2, node.getChildren().size());
    }

    @Test
    void cancellingTheFirstTypeOfAnEditedNewNodeLeavesItWithoutType() {
        // In a new flow, giving an added node a type raises a question; Cancel puts the type back
        // to null.
        FormView created = AssessRuleSeeds.openWorkflow(null);
        created.fireCustomEvent("flowcontrol", "flowcontrol", "{\"checked\": \"1,1\", \"operate\": \"add\", \"type\": 2}");
        FormView added = created.lastOpenChild();
        added.getModel().setValue("nodename", "复评");
        added.getModel().setValue("nodetype", 1732060830863766528L);
        added.answer(MessageBoxResult.Cancel);
        assertNull(added.getModel().getValue("nodetype"));
    }

    @Test
    void copyingTakesTheMainFlowNodesAppointedPerson() {
        // Adds process 812 with node 8121, and rewrites 8111 as the main flow's first node with
        // copying on and appointed person 77.
        Store.seed(("{'pbs_flowdefproc': [{'id': 812, 'name': {'zh_CN': '分支'}, 'flowseq': 2, 'workflowtype': '2'}],"
            + "'pbs_flowdefnode': [{'id': 8111, 'defproc': {'id': 811}, 'name': {'zh_CN': '自评'}, 'nodeweight': 40.0, 'entryseq': 1,"
            + " 'ismajor': true, 'iscopy': true, 'copyperson': 1060, 'copyappointperson': 77},"
            + "{'id': 8121, 'defproc': {'id': 812}, 'name': {'zh_CN': '自评'}, 'nodeweight': 100.0, 'entryseq': 1, 'islast': true}],"
            + "'pbs_flowdefrole': [{'id': 81211, 'defnode': {'id': 8121}, 'flag': 'r3a', 'roleseq': 1, 'roleweight': 100.0}],"
            + "'pbs_workflow': [{'id': 802, 'name': '研发评估流程', 'workflowtype': '2', 'entryentity': [{'flowdefproc': {'id': 811}}, {'flowdefproc': {'id': 812}}]}]}")
            .replace('\'', '"'));
        FormView editor = AssessRuleSeeds.openWorkflow(802L);
        // "2,1" is the first node of process 812. Ticking iscopy there copies appointed person 77
        // from the main flow's node 8111 into the editor's JSON.
        AssessRuleSeeds.clickNode(editor, "2,1");
        editor.lastOpenChild().getModel().setValue("iscopy", true);
        String items = editor.getModel().getValue("flowdefprocitems").toString();
        assertEquals(77L, JSONObject.parseArray(items, FlowDefProcItemBo.class).get(1).getNodes().get(0).getCopyAppointPerson());
    }

    @Test
    void theTypePickerBeforeAnAuditNodeOffersScoringOnly() {
        // Node 8112 is no longer last: audit node 8113 now follows it.
        Store.seed(("{'pbs_flowdefnode': [{'id': 8112, 'defproc': {'id': 811}, 'name': {'zh_CN': '上级评'},"
            + " 'nodetype': {'id': 1732060830863766528, '_entity': 'pbs_nodetype'}, 'nodeweight': 60.0, 'entryseq': 2, 'islast': false, 'ismajor': true},"
            + "{'id': 8113, 'defproc': {'id': 811}, 'name': {'zh_CN': '审核'}, 'nodetype': {'id': 2020, '_entity': 'pbs_nodetype'},"
            + " 'nodeweight': 0.0, 'entryseq': 3, 'islast': true, 'ismajor': true}],"
            + "'pbs_flowdefrole': [{'id': 81131, 'defnode': {'id': 8113}, 'flag': 'r3a', 'roleseq': 1, 'roleweight': 100.0, 'minnum': 1}]}")
            .replace('\'', '"'));
        FormView editor = AssessRuleSeeds.openWorkflow(802L);
        AssessRuleSeeds.clickNode(editor, "1,2");
        FormView node = editor.lastOpenChild();
        // The type picker for a node followed by an audit node lists only the scoring node type.
        // Its filter also requires passessnode id 4, the same value as passnode in perf workflow
        // 701's flow entry.
        node.fireF7("nodetype", -1);
        assertTrue(node.getRecords().contains("epa_nodeconfig: showForm bos_listf7 Modal list of pbs_nodetype"
            + " filter=[(passessnode.id = 4) and (id in [1732060830863766528])] {f7field=nodetype}"));
    }

    @Test
    void anAdjustmentLowerLimitOutOfRangeIsPutBack() {
        // -2 is inside the allowed range -999 to 0 and is kept. -1000 is outside it, so a tip is
        // shown and the field goes back to -2.
        node.getModel().setValue("adjustscoreuplimit", 2);
        node.getModel().setValue("adjusetscorelowerlimit", -2);
        node.getModel().setValue("adjusetscorelowerlimit", -1000);

        assertTrue(node.getRecords().contains("epa_nodeconfig: showTipNotification 调整分下限范围：-999~0。"));
        // compareTo ignores scale, so -2 matches however many decimals the stored value carries,
        // both on the page and in the editor's node.
        assertEquals(0, new BigDecimal(-2).compareTo((BigDecimal) node.getModel().getValue("adjusetscorelowerlimit")));
        assertEquals(0, new BigDecimal(-2).compareTo(editorNode2().getAdjustScoreLowerLimit()));
    }
}
