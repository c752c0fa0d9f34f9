/*
 * Drives the batch adjustment page for batch 7003, with one grid row per person. Adjustment values
 * are limited by the node, and each change recalculates the adjusted score and level. Submitting
 * the selected rows opens a summary dialog. A batch whose three tasks are all at status 60 does
 * not open. page() is shared with EvalAdjMultiDetailEditTest.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment;

import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.has;
import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.obj;
import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.plain;
import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed;

class EvaluateAdjustmentEditTest {

    static FormView page() {
        // batchTaskId is passed as a string.
        return OverallSeed.open("epa_evaladjustment", null, Map.of("batchTaskId", "7003"), new EvaluateAdjustmentEdit());
    }

    @Test
    void adjustsWithinTheNodeLimitsAndSubmitsToTheObject() {
        OverallSeed.reset(3);
        FormView view = page();
        assertEquals("86.5", plain(view.getModel().getValue("batcs", 0)));
        assertEquals("良好", view.getModel().getValue("ins", 0));

        view.fireRowClick("entryentity", 0);
        // 8.0 is outside -5 to 5, so a tip is shown and atv on row 0 is reset to 0.
        view.getModel().setValue("atv", new BigDecimal("8.0"), 0);
        assertTrue(has(view, "epa_evaladjustment: showTipNotification 调整值已超出可评分范围：-5.00~5.00。"));
        assertEquals("0", plain(view.getModel().getValue("atv", 0)));
        // 3.5 is within range: 86.5 + 3.5 = 90 in atcs, with level "1".
        view.getModel().setValue("atv", new BigDecimal("3.5"), 0);
        assertEquals("90", plain(view.getModel().getValue("atcs", 0)));
        assertEquals("1", view.getModel().getValue("atcl", 0));

        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[] {0, 1});
        view.fireItemClick("submit");
        assertTrue(has(view, "epa_evaladjustment: showForm epa_evaloverall_batchmsg Modal 460pxx294px \"批量提交\" {total=2, success=1,"
            + " fail=[\"请填写“李四”、“E002” 、“调整分”。\"]}"));
        assertEquals("40", Store.row("pbs_flowrutask", task(1, 3)).getString("taskstatus"));
        assertEquals("90", plain(Store.row("epa_actevalobj", obj(1)).get("atcs")));
        assertEquals("1", Store.row("epa_actevalobj", obj(1)).getString("atcl"));
        assertEquals("92", plain(Store.row("epa_actevalobj", obj(2)).get("atcs")));
    }

    @Test
    void anExpiredBatchDoesNotOpen() {
        OverallSeed.reset(3);
        // Every task of the batch is set to 60, so opening is cancelled with a message.
        for (int i = 1; i <= 3; i++) {
            OverallSeed.setStatus(task(i, 3), "60");
        }
        FormView view = page();
        assertTrue(has(view, "epa_evaladjustment: open cancelled: 该任务已失效。"));
    }
}
