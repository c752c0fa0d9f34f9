/*
 * Tests the task form in which user 5 calibrates group 801 under task 1332. open builds a plain
 * epa_calibration page as parent and the task form under it, and the import-page test reuses it.
 * On first open the form copies the latest earlier results and creates one record per object for
 * the task. A score edit looks up its level from the score bands and is saved to the record at
 * once. Submit asks for confirmation, runs task_submit on the group and reports success on the
 * parent page.
 */
package kd.opmc.epa.formplugin.web.calibration.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** 张三 calibrates group 801 in his task 1332 and submits a result that fits the distribution. */
class CalibrationTaskEditTest {

    static FormView open(String groupId, String taskId) {
        // The parent page has no plug-in; it only receives the notifications the task form sends
        // to it.
        FormView page = FormView.create(CalibTaskSeed.parameter("epa_calibration", groupId, taskId), null);
        page.open();
        FormView task = FormView.create(CalibTaskSeed.parameter("epa_calibration_task", groupId, taskId), page, new CalibrationTaskEdit());
        task.open();
        return task;
    }

    static List<DynamicObject> records(long taskId) {
        // A task's records ordered by id, so index 2 is object 413's record.
        return Store.load("epa_calibrecord", new QFilter[] {new QFilter("flowrutask", "=", taskId)}, "id");
    }

    @Test
    void theFirstOpenKeepsTheLastResultsAndAnEditedScoreGetsItsLevel() {
        CalibTaskSeed.seed(5L);
        FormView task = open("801", "1332");
        List<DynamicObject> rows = task.getModel().getEntryEntity("entryentity");
        assertEquals("1", rows.get(0).getString("bclop"));
        assertEquals(new BigDecimal("91.0"), rows.get(0).getBigDecimal("csop"));
        // Object 411 takes 91.0 and level "1" from record 1101 of task 1331, and the task gets
        // three records, one per object of group 801.
        assertEquals(3, records(1332L).size());

        task.getModel().setValue("csop", new BigDecimal("85.5"), 2);
        assertEquals("2", rows.get(2).getString("clop"));
        // 85.5 lies in the 80–90 band, so the level becomes "2", and the record already holds it
        // before any submit.
        assertEquals("2", records(1332L).get(2).getString("clop"));

        task.invokeOperation("submit");
        // Submit waits for the answer to its question; Yes lets task_submit run on group 801.
        task.answer(MessageBoxResult.Yes);
        assertTrue(Store.notes().stream().anyMatch(n -> n.startsWith("operation task_submit epa_calibgroup [801] {pkId=801, taskId=1332")));
        assertTrue(task.getRecords().contains("epa_calibration: showSuccessNotification 提交成功。"));
        // The final levels 1, 3, 2 fit rule 91: one S of 3 is 33%, within 40%, and A plus B is 2
        // of 3, 67%, within 30% to 70%.
        assertEquals(List.of("1", "3", "2"), records(1332L).stream().map(r -> r.getString("clop")).collect(Collectors.toList()));
    }

    @Test
    void aTaskOfAnotherHandlerOpensWithTheTipInsteadOfFailing() {
        CalibTaskSeed.seed(5L);
        // Task 1331 belongs to user 6, yet the form still opens and only shows the error tip.
        FormView task = open("801", "1331");
        assertTrue(task.getRecords().contains("epa_calibration_task: showErrorNotification 校准任务处理人已变更，如有疑问请联系管理员。"));
    }
}
