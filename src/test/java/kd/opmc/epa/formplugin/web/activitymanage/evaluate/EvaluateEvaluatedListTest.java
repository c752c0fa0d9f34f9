/*
 * Drives EvaluateEvaluatedList on the activity 101 list built by EvaluateSeed and checks what it
 * records. The tests cover the listed finished objects and their dynamic columns, the hyperlink
 * that opens an object's result or refuses it, the modify-result dialog round trip, and the status
 * check on entering results. Each test calls EvaluateSeed.reset first, because Store's rows are
 * static and shared.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import static kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvaluateSeed.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;

class EvaluateEvaluatedListTest {

    @Test
    void listsTheEvaluatedObjectsWithLevelNamesRoundedScoresAndTheirRecordTimes() {
        EvaluateSeed.reset();
        ListView list = EvaluateSeed.list(new EvaluateEvaluatedList(), "assessstarttime", "assessendtime", "ruflowinfo");
        // 404 lists before 403. Both have nodestatus "30" in the seed, and 404's modifytime is the
        // later one.
        assertEquals(List.of(404L, 403L), list.getRows().stream().map(r -> r.getLong("id")).toList());
        // Object 403's lop "3" is the third level of perflevel 51. Its seeded sop of 71.456 is
        // expected rounded to two places.
        assertTrue(has(list, "lop=合格") && has(list, "sop=71.46"));
        assertTrue(has(list, "assessstarttime=2024-05-21 10:00:00, assessendtime=2024-06-03 09:00:00, ruflowinfo=自评：员工丙；上级评：李经理"));
        assertEquals("1", list.getPageCache().get("lastNodeFlag"));

        // Row 1 is 403, which has flow instance 603, so its result page opens. Row 0 is 404, which
        // has no evalflowins, so it gets a tip instead.
        list.fireHyperLink("employee.name", 1);
        assertTrue(has(list, "showForm epa_actevalobj_evalres MainNewTabPage VIEW pk=403"));
        list.fireHyperLink("employee.name", 0);
        assertTrue(has(list, "showTipNotification 当前评估对象未参与评估流程，没有评估记录。"));
    }

    @Test
    void theModifyDialogsResultRunsTheModifyOperationAndRefreshesTheCounts() {
        EvaluateSeed.reset();
        ListView list = EvaluateSeed.list(new EvaluateEvaluatedList());
        list.select(403L, 404L);
        list.invokeOperation("donothing_updateevalresult");
        assertTrue(has(list, "showForm epa_modifyeval Modal {activity=101, evalObjectIds=[404, 403]}"));
        list.returnFromChild("{\"403\": {\"score\": 75}}");
        assertTrue(has(list, "showSuccessNotification 修改评估结果成功"));
        // The evaluated tab shows 2 because 403 and 404 are the seed's objects with nodestatus
        // "30".
        assertTrue(has(list, "epa_activity: evaluatedap.setText(已完成（2）)"));
    }

    @Test
    void resultsAreEnteredOnlyWhileTheActivityRuns() {
        EvaluateSeed.reset("{\"epa_activity\": [{\"id\": 101, \"activitystatus\": \"40\", \"assessform\": 31}]}");
        ListView list = EvaluateSeed.list(new EvaluateEvaluatedList());
        list.invokeOperation("donothing_inputevalresult");
        assertTrue(has(list, "showErrorNotification 状态为“执行中”的考核活动才能操作此功能。"));
    }
}
