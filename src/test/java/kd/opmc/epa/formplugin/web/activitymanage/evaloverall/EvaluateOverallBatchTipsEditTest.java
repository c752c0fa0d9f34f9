/*
 * Opens the batch result dialog with total 3, success 0 and a JSON array of two failure lines. It
 * checks the counts and that the success panel hides when nothing succeeded. fail shows the
 * array's length, each line becomes a row keyed fail_ plus its zero-based index, and ok closes the
 * dialog.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

class EvaluateOverallBatchTipsEditTest {

    @Test
    void showsTheCountsAndOneLineForEachFailure() {
        OverallSeed.reset(2);
        FormView view = OverallSeed.open("epa_evaloverall_batchmsg", null, Map.of("total", 3, "success", 0,
            "fail", "[\"李四（E002）：任务已退回。\",\"王五（E003）：任务已失效。\"]"), new EvaluateOverallBatchTipsEdit());
        assertTrue(has(view, "epa_evaloverall_batchmsg: total.setText(3)"));
        assertTrue(has(view, "epa_evaloverall_batchmsg: setVisible false successap"));
        assertTrue(has(view, "epa_evaloverall_batchmsg: fail.setText(2)"));
        // fail_1 is the second entry of the array, so keys start at fail_0.
        assertTrue(view.getRecords().stream().anyMatch(r -> r.contains("key=fail_1, name=王五（E003）：任务已失效。")));
        view.fireClick("ok");
        assertTrue(view.isClosed());
    }
}
