/*
 * Tests the page that merges a user's tasks at the same flow node. Opened with a group id and task
 * id, it shows one card per task and embeds the chosen task's form in taskinfoap. For user 5 these
 * cards are task 1332 of group 801 and task 1342 of group 802. Clicking a card embeds that task's
 * form, and a card whose task vanished is dropped. Opening is cancelled with a reason when the
 * task, its handler or its group does not fit.
 */
package kd.opmc.epa.formplugin.web.calibration.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** 张三's merged tasks of node "2": one card per task, the chosen task's form embedded beside them. */
class CalibrationEditTest {

    private static FormView open(String groupId, String taskId) {
        FormView page = FormView.create(CalibTaskSeed.parameter("epa_calibration", groupId, taskId), null, new CalibrationEdit());
        page.open();
        return page;
    }

    @Test
    void showsACardPerMergedTaskAndEmbedsTheChosenOne() {
        CalibTaskSeed.seed(5L);
        // Binding the task plug-in to the embedded form makes its setValue of the group name
        // appear in the records; the other tests leave the embedded form without it.
        FormView.bindPlugins("epa_calibration_task", CalibrationTaskEdit.class.getName());
        FormView page = open("801", "1332");
        // Both tasks sit on node definition 1202 and belong to user 5, so both get a card even
        // though they belong to different groups.
        assertEquals(List.of(1332L, 1342L), page.getModel().getEntryEntity("entryentity").stream()
            .map(r -> r.getLong("rutask.id")).collect(Collectors.toList()));
        assertTrue(page.getRecords().contains("epa_calibration: showForm epa_calibration_task InContainer in taskinfoap {pkId=801, taskId=1332}"));
        assertTrue(page.getRecords().contains("epa_calibration_task: setValue calibgroup = 研发组"));

        page.fireRowClick("entryentity", 1);
        // The row click selects the card and the panel click opens it, embedding task 1342 with
        // its own group 802.
        page.fireClick("cardentryflexpanelap");
        assertTrue(page.getRecords().contains("epa_calibration: showForm epa_calibration_task InContainer in taskinfoap {pkId=802, taskId=1342}"));
    }

    @Test
    void aCardWhoseTaskWasDeletedFallsBackToALiveTask() {
        CalibTaskSeed.seed(5L);
        FormView page = open("801", "1332");
        // The task is deleted after opening, so the list only shrinks when the next card click
        // reloads it.
        Store.delete("pbs_flowrutask", 1342L);
        page.fireRowClick("entryentity", 1);
        page.fireClick("cardentryflexpanelap");
        assertEquals(List.of(1332L), page.getModel().getEntryEntity("entryentity").stream()
            .map(r -> r.getLong("rutask.id")).collect(Collectors.toList()));
    }

    @Test
    void aTaskThatIsNotTheUsersOrNoLongerLiveOrWithoutItsGroupDoesNotOpen() {
        CalibTaskSeed.seed(5L);
        Store.delete("epa_calibgroup", 802L);
        // Task 1331 belongs to user 6, task 9999 does not exist, task 1342's group 802 is deleted
        // above, and a null group id is a broken parameter.
        String[][] cases = {{"801", "1331", "该任务已失效或不属于当前处理人。"}, {"801", "9999", "校准任务已失效。"},
            {"802", "1342", "校准任务对应的校准组已被删除。"}, {null, "1332", "消息参数异常，请联系管理员。"}};
        for (String[] c : cases) {
            FormShowParameter p = CalibTaskSeed.parameter("epa_calibration", c[0], c[1]);
            FormView page = FormView.create(p, null, new CalibrationEdit());
            // open returns false and the first record holds the reason the opening was cancelled.
            assertFalse(page.open());
            assertEquals("epa_calibration: open cancelled: " + c[2], page.getRecords().get(0));
        }
    }
}
