/*
 * Opens task 1332 of group 801 with the rollback dialog's plug-in bound, runs rollback and works
 * the dialog that opens: cancel first, then a reason and confirm. The reason goes back through
 * returnDataToParent together with operateKey confirm, and it ends up as the reason argument of
 * the task_rollback operation on group 801.
 */
package kd.opmc.epa.formplugin.web.calibration.task;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** Rolling back task 1332: the dialog's reason goes back to the task, which rolls it back with that reason. */
class CalibrationTaskRollBackFormPluginTest {

    @Test
    void confirmSendsTheReasonToTheTaskWhichRollsBack() {
        CalibTaskSeed.seed(5L);
        // The binding is set before rollback opens the dialog, so the dialog child is created with
        // this plug-in.
        FormView.bindPlugins("epa_calibrollbacktpl", CalibrationTaskRollBackFormPlugin.class.getName());
        FormView task = CalibrationTaskEditTest.open("801", "1332");
        task.invokeOperation("rollback");
        FormView dialog = task.lastOpenChild();

        // Cancel is tried first and must return nothing, so the task has no returnDataToParent
        // record before confirm.
        dialog.invokeOperation("cancel");
        assertTrue(task.getRecords().stream().noneMatch(r -> r.contains("returnDataToParent")));
        dialog.getModel().setValue("reason", "分布需调整");
        dialog.invokeOperation("confirm");
        dialog.close();

        assertTrue(task.getRecords().contains("epa_calibrollbacktpl: returnDataToParent {reason=分布需调整, operateKey=confirm}"));
        assertTrue(Store.notes().stream().anyMatch(n -> n.startsWith("operation task_rollback epa_calibgroup [801]")
            && n.contains("reason=\"分布需调整\"")));
    }
}
