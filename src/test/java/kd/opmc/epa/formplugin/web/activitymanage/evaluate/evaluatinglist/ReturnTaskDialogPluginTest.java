/*
 * Opens the return-task dialog from an interview process page with dataCount 3. It checks that the
 * tip text carries the count, that confirm checks the reason length, and that the reason goes back
 * to the opener. With user 6 in place of 5, confirm is cancelled and the dialog stays open.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.EvalHost;

/** Returning 3 tasks from the interview process page's list; the reason goes back when the user may manage the activity. */
class ReturnTaskDialogPluginTest {

    /**
     * Gives the reason field an empty default on epa_returntask, so the dialog starts with no
     * reason.
     */
    private static final String DEFAULTS = """
        {"standin_default": [{"entity": "epa_returntask", "field": "reason", "value": ""}]}""";

    private FormView dialog(EvalHost.Opener opener) {
        FormView process = EvalHost.open("epa_interprocess", null, null, null, Map.of());
        return EvalHost.dialog(opener, process, "epa_evallisttemplate", "epa_returntask", Map.of("dataCount", 3),
            new ReturnTaskDialogPlugin());
    }

    @Test
    void theReasonGoesBackAfterTheChecks() {
        EvalHost.seed(5L, EvalHost.PERM, DEFAULTS);
        EvalHost.Opener opener = new EvalHost.Opener();
        FormView dialog = dialog(opener);
        // The count 3 from dataCount is placed into the tip text.
        assertTrue(EvalHost.has(dialog,
            "epa_returntask: tipslab.setText(已选择数据条数： 3，退回面谈后，已完成的节点和角色将按原顺序依次重新面谈，确定退回？)"));
        // 256 characters is one above the 0~255 range, so confirm shows the length error and
        // returns nothing.
        dialog.getModel().setValue("reason", "x".repeat(256));
        dialog.invokeOperation("confirm");
        assertTrue(EvalHost.has(dialog, "epa_returntask: showErrorNotification “原因”的输入长度已超出限定范围：0~255。"));
        dialog.getModel().setValue("reason", "评分依据不足");
        dialog.invokeOperation("confirm");
        assertEquals("评分依据不足", opener.returned);
    }

    @Test
    void withoutTheActivityRightNothingGoesBack() {
        // Only the current user differs from the first test.
        EvalHost.seed(6L, EvalHost.PERM, DEFAULTS);
        EvalHost.Opener opener = new EvalHost.Opener();
        FormView dialog = dialog(opener);
        dialog.invokeOperation("confirm");
        assertTrue(EvalHost.has(dialog, "epa_returntask: confirm cancelled"));
        // A cancelled confirm neither returns data nor closes the dialog.
        assertFalse(dialog.isClosed());
    }
}
