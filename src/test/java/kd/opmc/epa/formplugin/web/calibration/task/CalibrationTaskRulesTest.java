/*
 * Checks the calibration task page, opened on group 801 and task 1332, against the same seed in
 * every test. set changes stored rows behind a page that is already open, and recorded matches one
 * whole line of a view's record list. The cases cover the distribution check under strict and
 * non-strict control, a missing required score, and a task whose status or handler changed after
 * the page opened.
 */
package kd.opmc.epa.formplugin.web.calibration.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.standin.Store;

/**
 * The rules a calibration task rests on: the distribution check at submit (strict or not), the
 * required results, and a task that went stale while open.
 */
class CalibrationTaskRulesTest {

    @BeforeEach
    void seed() {
        CalibTaskSeed.seed(5L);
    }

    /**
     * Loads the stored row, changes one field and saves it back, so later reads by an open page
     * see the new value.
     */
    private static void set(String entity, long id, String field, Object value) {
        DynamicObject row = Store.row(entity, id);
        row.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    private static boolean recorded(FormView view, String line) {
        return view.getRecords().contains(line);
    }

    @Test
    void twoSOfThreeBreakTheFortyPercentPlanAndStrictControlRefusesTheSubmit() {
        FormView task = CalibrationTaskEditTest.open("801", "1332");
        // Opening the page already summarises the distribution. With two S results among three
        // objects, the ≤40% plan allows 1, so fitDes reports one person too many and one item
        // fails.
        assertTrue(task.getRecords().stream().anyMatch(r -> r.contains("subTitle=1项不符合要求")
            && r.contains("plan={name=计划, value=≤40%(1)}, distMatch={fitType=0, fitDes=超出1人}")));

        task.invokeOperation("submit");
        // Under the seeded control the mismatch is a hard stop: an error notification is shown and
        // no confirm dialog is offered.
        assertTrue(recorded(task, "epa_calibration_task: showErrorNotification 当前校准结果不符合强制分布要求，请调整后再提交。"));
        assertFalse(task.getRecords().stream().anyMatch(r -> r.contains("showConfirm")));
    }

    @Test
    void withoutStrictControlTheSameResultMaySubmitAfterConfirmation() {
        set("epa_calibgroup", 801L, "dealway", "2");
        FormView task = CalibrationTaskEditTest.open("801", "1332");
        task.invokeOperation("submit");
        assertTrue(recorded(task, "epa_calibration_task: showConfirm 当前校准结果不符合强制分布要求，确定提交？提交后校准任务将处理完成。 OKCancel callback=2"));

        // Answering Yes to callback 2 lets the submit go ahead, and the store notes a task_submit
        // operation.
        task.answer(MessageBoxResult.Yes);
        assertTrue(Store.notes().stream().anyMatch(n -> n.startsWith("operation task_submit")));
    }

    @Test
    void aResultWithoutScoreCannotBeSubmittedWhenCalibratingByScore() {
        FormView task = CalibrationTaskEditTest.open("801", "1332");
        // Clearing csop on row 1 leaves one object without its score, which submit counts and
        // names in the error.
        task.getModel().setValue("csop", null, 1);
        task.invokeOperation("submit");

        assertTrue(recorded(task, "epa_calibration_task: showErrorNotification 必填项未填写的校准对象数量：1，（校准对象：员工乙）。"));
    }

    @Test
    void aTaskHandedOnOrReturnedMeanwhileRefusesTheWork() {
        FormView task = CalibrationTaskEditTest.open("801", "1332");
        set("pbs_flowrutask", 1332L, "taskstatus", "50");
        task.invokeOperation("rollback");
        assertTrue(recorded(task, "epa_calibration_task: showErrorNotification 校准任务已退回。"));
        assertTrue(recorded(task, "epa_calibration: showTipNotification 校准任务已退回。"));

        set("pbs_flowrutask", 1332L, "handler", 6L);
        task.getModel().setValue("remark", "复核", 0);
        assertTrue(recorded(task, "epa_calibration_task: showErrorNotification 校准任务处理人已变更，如有疑问请联系管理员。"));
        assertEquals("表现突出", CalibrationTaskEditTest.records(1332L).get(0).getString("remark"));
    }
}
