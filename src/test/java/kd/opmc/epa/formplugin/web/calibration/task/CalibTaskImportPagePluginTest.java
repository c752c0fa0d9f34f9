/*
 * Opens task 1332 of group 801 for user 5 through CalibrationTaskEditTest.open and places the
 * import page under that task form. The test checks that the page embeds the task form in
 * calibresultflex and names CalibTaskImportOp as import plug-in in its show parameter. It also
 * checks that downloaddata sends a form action to the embedded page, which runs the export there,
 * and that a close by the user refreshes the task form.
 */
package kd.opmc.epa.formplugin.web.calibration.task;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/** The import page of task 1332 embeds the task's form, exports it on download and refreshes the task on close. */
class CalibTaskImportPagePluginTest {

    @Test
    void embedsTheTaskFormExportsItAndRefreshesTheTaskOnClose() {
        CalibTaskSeed.seed(5L);
        FormView task = CalibrationTaskEditTest.open("801", "1332");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epa_calibrationtask");
        FormView page = FormView.create(p, task, new CalibTaskImportPagePlugin());
        page.open();
        // The embedded page's id is cached on open; the download check uses it as the action's
        // target.
        String embedded = page.getPageCache().get("calibResultImportPageId");
        assertTrue(page.getRecords().contains("epa_calibrationtask: showForm epa_calibration_task InContainer in calibresultflex {pkId=801, taskId=1332}"));
        // The parameter the page was created with is read after open, so the plug-in writes
        // importPlugin into it while opening.
        assertTrue(p.getCustomParams().toString().contains("importPlugin=kd.opmc.epa.opplugin.web.calibration.task.CalibTaskImportOp"));

        page.invokeOperation("downloaddata");
        assertTrue(page.getRecords().contains("epa_calibrationtask: sendFormAction " + embedded));
        assertTrue(page.getRecords().contains("epa_calibration_task: invokeOperation export_multientry_hr"));

        page.closeByUser();
        assertTrue(page.getRecords().contains("epa_calibration_task: updatecustom done"));
    }
}
