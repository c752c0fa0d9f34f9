/*
 * Tests the cross-evaluation submit path. With task 702 marked as a cross evaluation of one
 * indicator, the evaluation page hides its total and summary area. Submit opens the cross-submit
 * dialog with the task id. The dialog's OK returns confirm=true to the evaluation page and closes
 * the dialog, and the submit then finishes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import static kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvaluateSeed.PKG;
import static kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvaluateSeed.child;
import static kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvaluateSeed.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

class EvaluateCrossSubmitDynamicPluginTest {

    /** Task 702 as a cross evaluation of indicator 8001 only: its submit asks through the cross-submit dialog. */
    @Test
    void theConfirmationReturnsToTheEvaluationPageWhichThenSubmits() {
        // The reset replaces task 702 with iscrossevaluate true and a single indicator entry. Its
        // handler 5 and batch 710 keep the comment-page path working.
        EvaluateSeed.reset("""
            {"pbs_flowrutask": [{"id": 702, "flowruproc": 601, "flowrunode": {"id": 612, "_entity": "pbs_flowrunode"},
              "flowrurole": 622, "actevalobj": 401, "handler": 5, "taskstatus": "20", "batchtask": 710, "iscrossevaluate": true,
              "indicatorentry": [{"indicator": 8001, "arearegid": 201, "seq": 1}]}]}""");
        // Binding the plug-in by form name lets the dialog opened by submit run it.
        FormView.bindPlugins("epa_crosssubmit", PKG + "EvaluateCrossSubmitDynamicPlugin");
        FormView eval = child(EvaluateSeed.commentPage("710"), "epa_actevalobj_eval");
        assertTrue(has(eval, "setVisible false oselabelap,sumareainfoap"));
        eval.invokeOperation("submiteval");
        FormView dialog = child(eval, "epa_crosssubmit");
        // The task id reaches the dialog as the string "702", not as a Long.
        assertEquals("702", dialog.getFormShowParameter().getCustomParam("taskId"));

        // btnok returns confirm=true to the parent before the dialog closes, and that return lets
        // the parent's submit finish.
        dialog.fireClick("btnok");
        assertTrue(has(eval, "epa_crosssubmit: returnDataToParent {confirm=true}"));
        assertTrue(dialog.isClosed());
        assertTrue(has(eval, "epa_actevalobj_eval: submiteval done"));
    }
}
