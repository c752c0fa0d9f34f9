/*
 * Drives the return dialog opened from the evaluation page. An empty reason and an over-long
 * reason are each refused with a tip, and the dialog stays open. A valid reason reaches the
 * opener's close callback together with a confirm flag.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

/** The return dialog of an evaluation: a reason of at most 255 characters goes back to the evaluation page. */
class EvalBackConfirmDynamicPluginTest {

    @Test
    void aReasonGoesBackOnlyWhenFilledIn() {
        EvalHost.seed(5L);
        EvalHost.Opener opener = new EvalHost.Opener();
        FormView dialog = EvalHost.dialog(opener, null, "epa_actevalobj_eval", "epa_evalback_confirm", Map.of(),
            new EvalBackConfirmDynamicPlugin());
        // No reason is set yet, so this first click should raise the fill-in tip.
        dialog.fireClick("btnok");
        // 256 characters is one more than the 255 limit, so the length tip is expected.
        dialog.getModel().setValue("reason", "x".repeat(256));
        dialog.fireClick("btnok");
        assertTrue(EvalHost.has(dialog, "epa_evalback_confirm: showTipNotification 请填写退回原因。"));
        assertTrue(EvalHost.has(dialog, "epa_evalback_confirm: showTipNotification “退回原因”字段输入长度超出限定范围，最大长度[0,255]。"));
        // Both refusals keep the dialog open, so the opener has received nothing yet.
        assertFalse(dialog.isClosed());
        dialog.getModel().setValue("reason", "指标未分解到季度");
        dialog.fireClick("btnok");
        // The return data comes back through Opener.closedCallBack with string values, and the
        // confirm flag is the text "true".
        assertEquals(Map.of("confirm", "true", "reason", "指标未分解到季度"), opener.returned);
    }
}
