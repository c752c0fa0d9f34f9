/*
 * Tests the sort-order dialog over the batch page. Reset returns the order way and the sort
 * direction to their defaults. Save forwards order_confirm to the batch page, and cancel forwards
 * filter_cancel, the same cancel operation the filter dialog uses.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import static kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvaluateSeed.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

class ActEvalObjBatchOrderFormPluginTest {

    @Test
    void resetsTheOrderAndHandsItsButtonsToTheBatchPage() {
        EvaluateSeed.reset();
        FormView multi = EvaluateSeed.open("epa_actevalobj_eval_multi", null, null, Map.of());
        FormView order = EvaluateSeed.open("epa_evalobj_order", null, multi, Map.of(), new ActEvalObjBatchOrderFormPlugin());
        // Non-default values are set first, so the reset below is seen to bring them back to 40
        // and 10.
        order.getModel().setValue("orderway", "50");
        order.getModel().setValue("ordersort", "20");
        order.invokeOperation("reset");
        assertEquals("40", order.getModel().getValue("orderway"));
        assertEquals("10", order.getModel().getValue("ordersort"));
        order.invokeOperation("save");
        assertTrue(has(order, "epa_actevalobj_eval_multi: invokeOperation order_confirm"));
        order.invokeOperation("cancel");
        assertTrue(has(order, "epa_actevalobj_eval_multi: invokeOperation filter_cancel"));
    }
}
