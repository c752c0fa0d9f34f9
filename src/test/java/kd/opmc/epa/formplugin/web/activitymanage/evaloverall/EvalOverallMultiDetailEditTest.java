/*
 * Drives EvalOverallMultiDetailEdit from the overall list page: a row click plus the detail
 * operation opens the multi-detail form. That form embeds the detail page for the selected row,
 * the flow-node score form and the filter. Plugins are bound by form id so the child forms the
 * list opens get their real plugins. The first test scores, steps to the next person and filters
 * by status. The second adds a second done node-1 task with no summary and checks that the node
 * score still comes from the first task.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.has;
import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

class EvalOverallMultiDetailEditTest {

    @Test
    void stepsThroughThePeopleOfTheBatchAndFiltersThem() {
        OverallSeed.reset(2);
        // Binding has to happen before page() so the children opened from it are created with
        // these plugins.
        FormView.bindPlugins("epa_evalmulti_detail", EvalOverallMultiDetailEdit.class.getName());
        FormView.bindPlugins("epa_evaloverall_detail", EvalOverallDetailEdit.class.getName());
        FormView.bindPlugins("epa_evaloverall_filter", EvaluateOverallFilterEdit.class.getName());
        FormView page = EvaluateOverallEditTest.page();
        // Row 1 is object 2; detail opens the whole batch in the multi-detail form with that row
        // selected.
        page.fireRowClick("entryentity", 1);
        page.invokeOperation("detail");
        FormView multi = OverallSeed.child(page, "epa_evalmulti_detail");
        // Three rows, one for each object of batch 7002, with selected = "1" on row 1 only.
        assertEquals(3, multi.getModel().getEntryEntity("entryentity").size());
        assertEquals("1", multi.getModel().getValue("selected", 1));
        assertTrue(has(multi, "epa_evalmulti_detail: employeename.setText(李四)"));
        // The node key joins node 20021 (object 2's node 1), its name and weight 100; ndrMap
        // carries that node's score 93 from object 2's self-evaluation summary.
        assertTrue(has(multi, "epa_evalmulti_detail: showForm epa_actevalind_flownode InContainer in evalap {flowNodeMap={\"20021__SEPARATOR__自评"
            + "__SEPARATOR__100\":[{}]}, ndrMap={20021:\"93\"}, maxRoleCount=2147483647}"));
        FormView detail = OverallSeed.child(multi, "epa_evaloverall_detail");
        assertTrue(has(detail, "epa_evaloverall_detail: title.setText(请填写您对“李四”的绩效总评估。)"));

        // A score set in the embedded detail is written back to the parent's row: 96.5 >= 90 gives
        // level S.
        detail.getModel().setValue("ose", new BigDecimal("96.5"));
        assertEquals("S", multi.getModel().getValue("ole", 1));
        // next moves the selection to row 2, the last row, so next is disabled.
        multi.fireClick("next");
        assertEquals("1", multi.getModel().getValue("selected", 2));
        assertTrue(has(multi, "epa_evalmulti_detail: employeename.setText(王五)"));
        assertTrue(has(multi, "epa_evalmulti_detail: setEnable false next"));

        FormView filter = OverallSeed.child(multi, "epa_evaloverall_filter");
        // No task of the batch is at 40, so confirming shows the no-data label; row 1 keeps the 30
        // from the save above, and object 3's task stays at 20.
        filter.getModel().setValue("taskstatus", "40");
        filter.invokeOperation("confirm");
        assertTrue(has(filter, "epa_evaloverall_filter: setVisible true nodatalabelap"));
        assertEquals("30", multi.getModel().getValue("taskstatus", 1));
        assertEquals("20", kd.bos.standin.Store.row("pbs_flowrutask", task(3, 2)).getString("taskstatus"));
    }

    @Test
    void aSecondDoneTaskOfTheNodeWithoutSummaryKeepsTheFirstOnesEntry() {
        OverallSeed.reset(2);
        // The extra task on node 20021 has no epa_evalsumareains row, so the node score must still
        // be 93 from the first task and must not be replaced by an empty entry.
        Store.seed(OverallSeed.SECOND_DONE_TASK_OF_NODE_21);
        FormView.bindPlugins("epa_evalmulti_detail", EvalOverallMultiDetailEdit.class.getName());
        FormView page = EvaluateOverallEditTest.page();
        page.fireRowClick("entryentity", 1);
        page.invokeOperation("detail");
        assertTrue(has(OverallSeed.child(page, "epa_evalmulti_detail"), "epa_evalmulti_detail: showForm epa_actevalind_flownode InContainer in evalap"
            + " {flowNodeMap={\"20021__SEPARATOR__自评__SEPARATOR__100\":[{}]}, ndrMap={20021:\"93\"}, maxRoleCount=2147483647}"));
    }
}
