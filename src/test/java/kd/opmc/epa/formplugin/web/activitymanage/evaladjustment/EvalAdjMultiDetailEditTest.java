/*
 * Drives the multi-person adjustment page as the batch page reaches it: a row click and the detail
 * operation open epa_evalmulti_adjdetail, which hosts the single detail form and a filter form.
 * Plug-ins are bound by form id before the batch page opens, so the child forms get them. The
 * tests check the selected person, the earlier nodes' history passed to the flow-node form, an
 * adjustment made in the child reaching the multi page's row, prev navigation, and the filter.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment;

import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.activitymanage.evaloverall.EvaluateOverallFilterEdit;
import kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed;

class EvalAdjMultiDetailEditTest {

    /**
     * Row 1 is the second person. The bindings must come before page(), because the child forms
     * are created by showForm after that.
     */
    private static FormView openOnSecondPerson() {
        OverallSeed.reset(3);
        FormView.bindPlugins("epa_evalmulti_adjdetail", EvalAdjMultiDetailEdit.class.getName());
        FormView.bindPlugins("epa_evaladj_detail", EvalAdjDetailEdit.class.getName());
        FormView.bindPlugins("epa_evaloverall_filter", EvaluateOverallFilterEdit.class.getName());
        FormView page = EvaluateAdjustmentEditTest.page();
        page.fireRowClick("entryentity", 1);
        page.invokeOperation("detail");
        return OverallSeed.child(page, "epa_evalmulti_adjdetail");
    }

    @Test
    void showsTheAdjustedPersonAndTheHistoryOfBothEarlierNodes() {
        FormView multi = openOnSecondPerson();
        // selected = "1" on row 1 marks the person clicked on the batch page.
        assertEquals("1", multi.getModel().getValue("selected", 1));
        assertTrue(has(multi, "epa_evalmulti_adjdetail: employeename.setText(李四)"));
        // The flow-node form receives ndrMap with the results of the two earlier nodes, 93 and 92.
        assertTrue(multi.getRecords().stream().anyMatch(r -> r.startsWith("epa_evalmulti_adjdetail: showForm epa_actevalind_flownode")
            && r.contains("ndrMap={20021:\"93\",20022:\"92\"}")));

        FormView detail = OverallSeed.child(multi, "epa_evaladj_detail");
        // An adjustment in the hosted form reaches row 1: 92 - 2.5 = 89.50 in ose, and level A
        // matches code 2 in the detail form's combo.
        detail.getModel().setValue("atv", new BigDecimal("-2.5"));
        assertEquals("89.50", String.valueOf(multi.getModel().getValue("ose", 1)));
        assertEquals("A", multi.getModel().getValue("ole", 1));
        // prev moves to row 0, the first person, so prev is then disabled.
        multi.fireClick("prev");
        assertTrue(has(multi, "epa_evalmulti_adjdetail: employeename.setText(张三)"));
        assertTrue(has(multi, "epa_evalmulti_adjdetail: setEnable false prev"));

        FormView filter = OverallSeed.child(multi, "epa_evaloverall_filter");
        // No row has status 50, so the filter shows its no-data label.
        filter.getModel().setValue("taskstatus", "50");
        filter.invokeOperation("confirm");
        assertTrue(has(filter, "epa_evaloverall_filter: setVisible true nodatalabelap"));
    }

    @Test
    void aFilterConfirmedRightAfterAnAdjustmentApplies() {
        FormView multi = openOnSecondPerson();
        // The adjustment moves task(2, 3) to status 30, so filtering on 30 keeps only that row. It
        // becomes row 0 and is the selected one.
        OverallSeed.child(multi, "epa_evaladj_detail").getModel().setValue("atv", new BigDecimal("-2.5"));

        FormView filter = OverallSeed.child(multi, "epa_evaloverall_filter");
        filter.getModel().setValue("taskstatus", "30");
        filter.invokeOperation("confirm");
        assertEquals(1, multi.getModel().getEntryEntity("entryentity").size());
        assertEquals(OverallSeed.task(2, 3), multi.getModel().getValue("flowrutask", 0));
        assertEquals("1", multi.getModel().getValue("selected", 0));
    }

    @Test
    void aSecondDoneTaskOfTheNodeWithoutSummaryKeepsTheFirstOnesEntry() {
        OverallSeed.reset(3);
        // Adds a second done task for node 21. The history sent to the flow-node form still holds
        // a single empty entry under the 20021 key.
        Store.seed(OverallSeed.SECOND_DONE_TASK_OF_NODE_21);
        FormView.bindPlugins("epa_evalmulti_adjdetail", EvalAdjMultiDetailEdit.class.getName());
        FormView page = EvaluateAdjustmentEditTest.page();
        page.fireRowClick("entryentity", 1);
        page.invokeOperation("detail");
        assertTrue(OverallSeed.child(page, "epa_evalmulti_adjdetail").getRecords().stream().anyMatch(r -> r.startsWith("epa_evalmulti_adjdetail: showForm"
            + " epa_actevalind_flownode") && r.contains("\"20021__SEPARATOR__自评__SEPARATOR__100\":[{}]")));
    }
}
