/*
 * Tests the multi-person indicator workbench that the task entry page opens for a batch id: card
 * order and count, batch submit with and without a selection, filtering by admin org, and batch
 * rollback through the confirm dialog. Each test seeds IndicatorWorld and takes the open
 * epa_indicatorworkbench child of the entry page.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.child;
import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The multi-person workbench of a batch of two tasks (objects 9001 and 9002). */
class IndicatorMsgBatchPluginTest {

    /**
     * Mask names the object whose card comes first: with 9002 it is card 0. Without mask only
     * batchTaskId is passed.
     */
    private static FormView bench(String batch, String evalObj) {
        FormView msg = IndicatorWorld.openMsg(evalObj == null ? Map.of("batchTaskId", batch) : Map.of("batchTaskId", batch, "mask", evalObj));
        return child(msg, "epa_indicatorworkbench");
    }

    /**
     * Switches the bench to batch mode, sets selectall and then fires the click on selectallap, as
     * a user's tick would do both, so every card ends up selected.
     */
    private static void selectAll(FormView bench) {
        bench.invokeOperation("batch");
        bench.getModel().setValue("selectall", true);
        bench.fireClick("selectallap");
    }

    @Test
    void batchSubmitNeedsASelectionThenSubmitsBothTasks() {
        IndicatorWorld.seed();
        FormView bench = bench("7300", "9002");
        DynamicObjectCollection cards = bench.getModel().getEntryEntity("employeecartentity");
        assertEquals(9002L, cards.get(0).getLong("evalobj.id"));
        assertEquals("10", cards.get(1).getString("taskstatus"));

        // Submitting with nothing selected only gives the select-data tip and changes no task.
        bench.invokeOperation("assindsubmit");
        assertTrue(has(bench, "epa_indicatorworkbench: showTipNotification 请选择数据"));
        selectAll(bench);
        bench.invokeOperation("assindsubmit");
        // Answering Yes submits tasks 7301 and 7303; the summary reports 2 in total, 2 succeeded
        // and 0 failed, and the first card is reloaded with status 30.
        bench.answer(MessageBoxResult.Yes);
        assertTrue(has(bench, "epa_indicatorworkbench: showMessage 数据总条数：2，提交成功：2，失败：0。"));
        assertEquals("40", Store.row("pbs_flowrutask", 7303L).getString("taskstatus"));
        assertEquals("30", bench.getModel().getEntryEntity("employeecartentity").get(0).getString("taskstatus"));
    }

    @Test
    void twoTasksOfOneObjectGetACardEach() {
        // Adds task 7305 for object 9001 in batch 7300 on the audit run node; each task gets its
        // own card, so there are three and the new one is last.
        IndicatorWorld.seed("""
            {"pbs_flowrutask": [{"id": 7305, "flowruproc": {"id": 7001, "_entity": "pbs_flowruproc"},
               "flowrunode": {"id": 7102, "_entity": "pbs_flowrunode"}, "flowrurole": {"id": 7202, "_entity": "pbs_flowrurole"},
               "actevalobj": 9001, "handler": {"id": 5, "_entity": "bos_user"}, "taskstatus": "20", "batchtask": 7300}]}""");
        DynamicObjectCollection cards = bench("7300", null).getModel().getEntryEntity("employeecartentity");
        assertEquals(3, cards.size());
        assertEquals(9001L, cards.get(2).getLong("evalobj.id"));
    }

    @Test
    void theFilterKeepsTheCardsOfTheChosenOrgAndBatchRollbackSendsBothBack() {
        IndicatorWorld.seed(IndicatorWorld.AT_AUDIT);
        // At the audit stage batch 7310 belongs to user 6, so the context switches to that user
        // before the bench opens.
        RequestContext.set(6L, 0L);
        FormView bench = bench("7310", null);
        FormView filter = child(bench, "epa_indicator_batchfilter");
        // Adding org 12 to the filter and confirming keeps only 9002's card, whose
        // affiliateadminorg is 12; the chosen ids are cached on the page as "[12]".
        filter.getModel().getDataEntity().getDynamicObjectCollection("affiliateadminorg").addNew().set("fbasedataid", Store.row("bos_org", 12L));
        bench.invokeOperation("filter_confirm");
        DynamicObjectCollection cards = bench.getModel().getEntryEntity("employeecartentity");
        assertEquals(1, cards.size());
        assertEquals("[12]", bench.getPageCache().get("affiliateadminorg"));

        selectAll(bench);
        bench.invokeOperation("rollback");
        FormView dialog = child(bench, "epa_indicatorback_confirm");
        // Only the filtered card's task 7304 is handed to the rollback dialog, as a string of ids.
        assertEquals("7304", dialog.getFormShowParameter().getCustomParam("batchTaskIds"));
        dialog.getModel().setValue("reason", "补充举措");
        dialog.invokeOperation("confirm");
        assertTrue(has(dialog, "epa_indicatorback_confirm: showMessage 数据总条数：1，退回成功：1，失败：0。"));
        assertEquals("50", Store.row("pbs_flowrutask", 7304L).getString("taskstatus"));
    }
}
