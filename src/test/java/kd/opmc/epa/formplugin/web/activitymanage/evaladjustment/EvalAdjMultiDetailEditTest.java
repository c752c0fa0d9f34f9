package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment;

import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaloverall.EvaluateOverallFilterEdit;
import kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed;

class EvalAdjMultiDetailEditTest {

    @Test
    void showsTheAdjustedPersonAndTheHistoryOfBothEarlierNodes() {
        OverallSeed.reset(3);
        FormView.bindPlugins("epa_evalmulti_adjdetail", EvalAdjMultiDetailEdit.class.getName());
        FormView.bindPlugins("epa_evaladj_detail", EvalAdjDetailEdit.class.getName());
        FormView.bindPlugins("epa_evaloverall_filter", EvaluateOverallFilterEdit.class.getName());
        FormView page = EvaluateAdjustmentEditTest.page();
        page.fireRowClick("entryentity", 1);
        page.invokeOperation("detail");
        FormView multi = OverallSeed.child(page, "epa_evalmulti_adjdetail");
        assertEquals("1", multi.getModel().getValue("selected", 1));
        assertTrue(has(multi, "epa_evalmulti_adjdetail: employeename.setText(李四)"));
        assertTrue(multi.getRecords().stream().anyMatch(r -> r.startsWith("epa_evalmulti_adjdetail: showForm epa_actevalind_flownode")
            && r.contains("ndrMap={20021:\"93\",20022:\"92\"}")));

        FormView detail = OverallSeed.child(multi, "epa_evaladj_detail");
        detail.getModel().setValue("atv", new BigDecimal("-2.5"));
        assertEquals("89.50", String.valueOf(multi.getModel().getValue("ose", 1)));
        assertEquals("A", multi.getModel().getValue("ole", 1));
        multi.fireClick("prev");
        assertTrue(has(multi, "epa_evalmulti_adjdetail: employeename.setText(张三)"));
        assertTrue(has(multi, "epa_evalmulti_adjdetail: setEnable false prev"));

        FormView filter = OverallSeed.child(multi, "epa_evaloverall_filter");
        filter.getModel().setValue("taskstatus", "50");
        filter.invokeOperation("confirm");
        assertTrue(has(filter, "epa_evaloverall_filter: setVisible true nodatalabelap"));
    }
}
