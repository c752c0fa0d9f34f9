/*
 * Tests the single indicator form on the seeded world. It covers how opening a task embeds the
 * area forms and how submit moves the flow to the audit node. It also covers export when the
 * node's permission lists an area without fields, the prompt before submitting an object without
 * indicators, and the limits on a finished or locked task.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.child;
import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.has;
import static kd.opmc.epa.formplugin.web.activitymanage.indicator.IndicatorWorld.openTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.MessageBoxResult;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The personal indicator form of object 9001 on formulation task 7301. */
class IndicatorSingleEditTest {

    private static String status(long taskId) {
        return Store.row("pbs_flowrutask", taskId).getString("taskstatus");
    }

    @Test
    void submittingEmbedsTheAreasAndMovesTheTaskToTheAuditNode() {
        IndicatorWorld.seed();
        FormView single = openTask(7301L, 9001L);
        // Opening the task moves 7301 from status 20 to 30.
        assertEquals("30", status(7301L));
        // Child fails unless the general and plus/minus area forms are open children; the attach
        // area's conf id 341 is checked in the page cache instead.
        child(single, "epa_genareains_assign");
        child(single, "epa_addsubareains_assign");
        assertEquals("341", single.getPageCache().get("attachAreaConfId"));
        assertTrue(has(single, "epa_indicator_single: taskstatus.setText(待制定)"));

        // Submit finishes 7301 (40) and activates audit task 7302 (20); totalweight is compared
        // with compareTo so that a scale such as 100.00 still equals 100.
        single.invokeOperation("assindsubmit");
        assertTrue(has(single, "epa_indicator_single: showSuccessNotification 提交成功"));
        assertEquals("40", status(7301L));
        assertEquals("20", status(7302L));
        assertEquals(0, new BigDecimal(100).compareTo(Store.row("epa_actevalobj", 9001L).getBigDecimal("totalweight")));
    }

    @Test
    void theTemplateIsExportedWhenTheNodeSetsNoPermissionForAnArea() {
        // Replaces permission 150 so node 8101 lists only the general area 321, with an empty
        // fieldEntries.
        IndicatorWorld.seed("""
            {"epa_dynamicpermission": [{"id": 150, "contentareas": "{\\"8101\\": [{\\"areapageId\\": 2, \\"areapageInsId\\": 321,
               \\"areaDisplay\\": true, \\"areaModify\\": true, \\"fieldEntries\\": []}]}"}]}""");
        FormView single = openTask(7301L, 9001L);
        single.fireClick("exportlap");
        assertTrue(single.getRecords().stream().anyMatch(line -> line.startsWith("epa_indicator_single: download ")));
    }

    @Test
    void anObjectWithoutIndicatorsIsSubmittedOnlyAfterTheUserAgrees() {
        IndicatorWorld.seed();
        // Object 9002 has no areas, so submit asks for confirmation with callback checkinds, and
        // task 7303 stays at 30 until Yes.
        FormView single = openTask(7303L, 9002L);
        single.invokeOperation("assindsubmit");
        assertTrue(has(single, "epa_indicator_single: showConfirm 1个制定对象（李四）未制定指标，确定继续？ OKCancel callback=checkinds"));
        assertEquals("30", status(7303L));
        single.answer(MessageBoxResult.Yes);
        assertEquals("40", status(7303L));
    }

    @Test
    void aProcessedTaskDoesNotOpenAndANodeLockedByAnotherOpensReadOnly() {
        // With AT_AUDIT task 7301 is already at 40, so the single form cancels its own open;
        // openMsg is used because openTask would throw on the missing child.
        IndicatorWorld.seed(IndicatorWorld.AT_AUDIT);
        FormView msg = IndicatorWorld.openMsg(Map.of("taskId", 7301L, "pkId", 9001L));
        assertTrue(has(msg, "epa_indicator_single: open cancelled: 任务状态为“已处理”，不能制定。"));

        IndicatorWorld.seed();
        RequestContext.set(6L, 0L);
        // User 6 takes the nodeview lock on run node 7101 first; user 5 then opens 7301 read-only
        // with a message naming the holder, and import is refused.
        DataMutex.create().require(new MutexLockInfo("7101", null, "default_netctrl", "epa_actevalobj", "nodeview", true, null));
        RequestContext.set(5L, 0L);
        FormView single = openTask(7301L, 9001L);
        assertTrue(has(single, "epa_indicator_single: lockedmsg.setText(制定人“赵六”（U006）正在处理该制定对象的制定任务，暂时仅支持查看。)"));
        single.fireClick("imptlap1");
        assertTrue(has(single, "epa_indicator_single: showErrorNotification 该制定对象已启动或已完成指标制定，不支持导入指标。"));
    }
}
