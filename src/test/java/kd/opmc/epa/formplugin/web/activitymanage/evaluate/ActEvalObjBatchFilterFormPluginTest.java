/*
 * Tests the batch filter dialog opened over the batch evaluation page. The org, job and position
 * id lists passed as parameters restrict the pickers. The status field gets a default set that
 * depends on the list. Reset restores that default, and save and cancel are forwarded to the
 * parent page as filter_confirm and filter_cancel.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import static kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvaluateSeed.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.mvc.form.FormView;

class ActEvalObjBatchFilterFormPluginTest {

    /**
     * The picker and combo controls are defined before anything opens, so the filter page has
     * fields to work on. The batch page is opened first so the filter has a parent to forward its
     * buttons to.
     */
    private static FormView open(Map<String, Object> params) {
        EvaluateSeed.reset();
        EvaluateSeed.define(MulBasedataEdit.class, "adminorg", "position", "job", "empposrel");
        EvaluateSeed.define(ComboEdit.class, "evalstatus");
        FormView multi = EvaluateSeed.open("epa_actevalobj_eval_multi", null, null, Map.of());
        return EvaluateSeed.open("epa_evalobj_batchfilter", null, multi, params, new ActEvalObjBatchFilterFormPlugin());
    }

    @Test
    void limitsThePickersToTheBatchAndHandsItsButtonsToTheBatchPage() {
        // positionId is an empty list, and the position picker below opens with no filter at all.
        // The adminorg picker, by contrast, gets an id-in filter built from orgId.
        FormView filter = open(Map.of("orgId", List.of(1001L, 1002L), "jobId", List.of(31L), "positionId", List.of()));
        // With no status parameter, the default status selection is 20,30.
        assertEquals("20,30", filter.getModel().getValue("evalstatus"));
        filter.fireF7("adminorg", -1);
        assertTrue(has(filter, "showForm bos_listf7 Modal filter=[(id in [1001, 1002])] {f7field=adminorg}"));
        filter.fireF7("position", -1);
        assertTrue(has(filter, "showForm bos_listf7 Modal {f7field=position}"));

        // Changing the status before resetting shows that reset replaces the user's choice with
        // the default.
        filter.getModel().setValue("evalstatus", "40");
        filter.invokeOperation("reset");
        assertEquals("20,30", filter.getModel().getValue("evalstatus"));
        // The nodata operation makes the no-data label visible.
        filter.invokeOperation("nodata");
        assertTrue(has(filter, "setVisible true nodatalabelap"));
        filter.invokeOperation("save");
        // Save and cancel do no work of their own here; each is seen only as an operation invoked
        // on the batch page.
        assertTrue(has(filter, "epa_actevalobj_eval_multi: invokeOperation filter_confirm"));
        filter.invokeOperation("cancel");
        assertTrue(has(filter, "epa_actevalobj_eval_multi: invokeOperation filter_cancel"));
    }

    @Test
    void theDoneListOffersOnlyEvaluatedAndReturned() {
        // status=done narrows the combo to the two finished states, 40 and 80, and selects both.
        FormView filter = open(Map.of("status", "done"));
        assertTrue(has(filter, "evalstatus.setComboItems([40=已评估, 80=已退回])"));
        assertEquals("40,80", filter.getModel().getValue("evalstatus"));
    }

    @Test
    void resetInTheDoneListGoesBackToEvaluatedAndReturned() {
        FormView filter = open(Map.of("status", "done"));
        filter.getModel().setValue("evalstatus", "40");
        // In the done list, reset goes back to 40,80 and not to the general default of 20,30.
        filter.invokeOperation("reset");
        assertEquals("40,80", filter.getModel().getValue("evalstatus"));
    }
}
