/*
 * Checks EvaluateOverallBatchEvalEdit, the dialog the list page opens from the batcheval item for
 * the selected rows. Captions come from summary config 75 and level choices from level rule 81.
 * Confirm is refused until every must-input summary field is filled. It then saves the same
 * summary to each selected task, moves each one to 30 and closes with a success tip on the page.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.has;
import static kd.opmc.epa.formplugin.web.activitymanage.evaloverall.OverallSeed.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

class EvaluateOverallBatchEvalEditTest {

    @Test
    void ratesTheSelectedRowsOnceTheMustInputsAreFilled() {
        OverallSeed.reset(2);
        FormView.bindPlugins("epa_batcheval", EvaluateOverallBatchEvalEdit.class.getName());
        FormView page = EvaluateOverallEditTest.page();
        ((EntryGrid) page.getControl("entryentity")).selectRows(new int[] {0, 1});
        page.fireItemClick("batcheval");
        FormView dialog = OverallSeed.child(page, "epa_batcheval");
        assertTrue(has(dialog, "epa_batcheval: ose.setCaption(总分)"));
        // Each level's seq is its combo value, so S, A and B become 1, 2 and 3.
        assertTrue(has(dialog, "epa_batcheval: ole.setComboItems([1=S, 2=A, 3=B])"));

        // 80.5 lies in [75, 90), so the level is set to "2" (A).
        dialog.getModel().setValue("ose", new BigDecimal("80.5"));
        assertEquals("2", dialog.getModel().getValue("ole"));
        // The comment field 总评语 is must-input in config 75, so the first confirm only shows a tip
        // and the dialog stays open.
        dialog.fireClick("confirm");
        assertTrue(has(dialog, "epa_batcheval: showTipNotification 请填写“总评语”。"));
        dialog.getModel().setValue("eval", "表现稳定");
        dialog.fireClick("confirm");

        assertTrue(dialog.isClosed());
        assertTrue(has(page, "epa_evaloverall: showSuccessNotification 保存成功。"));
        // Rows 0 and 1 are objects 1 and 2; each of their node-2 tasks gets the comment and status
        // 30.
        for (int i = 1; i <= 2; i++) {
            assertEquals("表现稳定", Store.load("epa_evalsumareains", new QFilter[] {new QFilter("flowrutask", "=", task(i, 2))}, "id")
                .get(0).getString("eval"));
            assertEquals("30", Store.row("pbs_flowrutask", task(i, 2)).getString("taskstatus"));
        }
        // Object 3 was not selected, so its task stays at 20.
        assertEquals("20", Store.row("pbs_flowrutask", task(3, 2)).getString("taskstatus"));
    }
}
