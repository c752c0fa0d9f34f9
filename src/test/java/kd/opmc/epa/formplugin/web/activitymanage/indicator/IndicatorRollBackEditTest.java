/*
 * Tests the rollback confirm dialog opened from the single indicator form. Confirming marks audit
 * task 7302 with status 50 and the reason and puts task 7301 back to 20; a task that changed after
 * the dialog opened cancels the confirm instead. Setup leaves the dialog open with a reason typed
 * for each test.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.child;
import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The auditor (user 6) sends object 9001's audit task 7302 back to the formulation node. */
class IndicatorRollBackEditTest {

    private FormView single;

    private FormView dialog;

    @BeforeEach
    void open() {
        IndicatorWorld.seed(IndicatorWorld.AT_AUDIT);
        RequestContext.set(6L, 0L);
        single = IndicatorWorld.openTask(7302L, 9001L);
        single.invokeOperation("rollback");
        dialog = child(single, "epa_indicatorback_confirm");
        dialog.getModel().setValue("reason", "权重需调整");
    }

    /**
     * Status and reason are read together so one assertEquals compares both through the record's
     * equals.
     */
    private record Task(String status, String reason) {
    }

    private static Task task(long id) {
        return new Task(Store.row("pbs_flowrutask", id).getString("taskstatus"), Store.row("pbs_flowrutask", id).getString("reason"));
    }

    @Test
    void confirmingSendsTheTaskBackAndReopensTheFormulatorsTask() {
        dialog.invokeOperation("confirm");
        assertEquals(new Task("50", "权重需调整"), task(7302L));
        assertEquals("20", task(7301L).status());
        assertTrue(dialog.isClosed());
        assertTrue(has(single, "epa_indicator_single: showSuccessNotification 退回成功"));
    }

    @Test
    void aTaskThatExpiredMeanwhileIsNotSentBack() {
        // Overwrites task 7302 with status 60 after the dialog opened, so confirm is cancelled and
        // 7301 stays at 40.
        Store.seed("{'pbs_flowrutask': [{'id': 7302, 'flowrunode': {'id': 7102}, 'handler': {'id': 6}, 'taskstatus': '60'}]}");
        dialog.invokeOperation("confirm");
        assertTrue(has(dialog, "epa_indicatorback_confirm: confirm cancelled"));
        assertEquals("40", task(7301L).status());
        // Answering Yes to the resulting message puts the single form into view status and closes
        // the dialog.
        dialog.answer(MessageBoxResult.Yes);
        assertEquals(OperationStatus.VIEW, single.getFormShowParameter().getStatus());
        assertTrue(dialog.isClosed());
    }
}
