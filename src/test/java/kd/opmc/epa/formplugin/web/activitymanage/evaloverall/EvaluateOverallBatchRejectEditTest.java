/*
 * Checks EvaluateOverallBatchRejectEdit, the reject dialog opened from the list's reject item. The
 * page passes the selected tasks' ids as taskIdList and names callback epa_evaloverall_reject. The
 * dialog checks that the reason is present and at most 255 characters. On success the page reports
 * it, the selected task goes to 50 with the reason stored, and the flow goes back one node.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.has;
import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

class EvaluateOverallBatchRejectEditTest {

    @Test
    void aReasonIsNeededToSendTheTaskBack() {
        OverallSeed.reset(2);
        FormView.bindPlugins("epa_batchreject", EvaluateOverallBatchRejectEdit.class.getName());
        FormView page = EvaluateOverallEditTest.page();
        ((EntryGrid) page.getControl("entryentity")).selectRows(new int[] {1});
        page.fireItemClick("reject");
        FormView dialog = OverallSeed.child(page, "epa_batchreject");
        // Only row 1 is selected, so the list holds just task(2, 2) = 4000020022.
        assertTrue(has(page, "epa_evaloverall: showForm epa_batchreject Modal {taskIdList=[" + task(2, 2) + "]} callback=epa_evaloverall_reject"));

        // A confirm with no reason is refused with a tip.
        dialog.fireClick("confirm");
        assertTrue(has(dialog, "epa_batchreject: showTipNotification 请填写退回原因。"));
        // 256 characters is one over the 255 limit.
        dialog.getModel().setValue("reason", "x".repeat(256));
        dialog.fireClick("confirm");
        assertTrue(has(dialog, "epa_batchreject: showTipNotification “退回原因”字段输入长度超出限定范围，最大长度[0,255]。"));
        dialog.getModel().setValue("reason", "材料不全");
        dialog.fireClick("confirm");

        assertTrue(has(page, "epa_evaloverall: showSuccessNotification 退回成功。"));
        assertEquals("50", Store.row("pbs_flowrutask", task(2, 2)).getString("taskstatus"));
        assertEquals("材料不全", Store.row("pbs_flowrutask", task(2, 2)).getString("reason"));
        // The seed leaves task(2, 1) done at 40; rejecting reopens it at 20, which sends object 2
        // back to its self-evaluation node.
        assertEquals("20", Store.row("pbs_flowrutask", task(2, 1)).getString("taskstatus"));
    }
}
