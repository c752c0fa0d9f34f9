/*
 * Checks how epa_indicatormsg routes a to-do. A taskId with pkId opens the single indicator form
 * on that object, a batchTaskId opens the workbench, and a batch with no open task for the current
 * user cancels the open.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.has;
import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.openMsg;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.mvc.form.FormView;

/** The task entry page: a task opens the object's form, a batch the workbench, a batch with nothing left is refused. */
class IndicatorMsgPluginTest {

    @Test
    void aTaskOpensTheSingleFormAndABatchOfTwoObjectsTheWorkbench() {
        IndicatorWorld.seed();
        // With isFromPssToDo set, the opened single form is expected to carry app id wftask.
        FormView msg = openMsg(Map.of("taskId", 7301L, "pkId", 9001L, "isFromPssToDo", "true"));
        FormView single = IndicatorWorld.child(msg, "epa_indicator_single");
        assertEquals(9001L, single.getModel().getDataEntity().getPkValue());
        assertEquals("wftask", single.getFormShowParameter().getAppId());

        FormView batch = openMsg(Map.of("batchTaskId", "7300", "mask", "9002"));
        FormView bench = IndicatorWorld.child(batch, "epa_indicatorworkbench");
        assertEquals(2, bench.getModel().getEntryEntity("employeecartentity").size());
    }

    @Test
    void aBatchWithoutOpenTasksOfTheUserIsRefused() {
        IndicatorWorld.seed();
        // In the default seed user 6's audit tasks in batch 7310 are still at status 10, so the
        // batch holds nothing open for that user.
        RequestContext.set(6L, 0L);
        FormView msg = openMsg(Map.of("batchTaskId", "7310"));
        assertTrue(has(msg, "epa_indicatormsg: open cancelled: 该任务已失效或不属于当前处理人。"));
    }
}
