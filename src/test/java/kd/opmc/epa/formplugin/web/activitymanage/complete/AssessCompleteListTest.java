/*
 * Tests the completed-objects list plugin AssessCompleteList against seeded rows. Each test resets
 * the store from ActSeed.BASE plus ROWS, and completed() opens the evaluation-object list of one
 * activity with a new plugin. The tests cover the level and score columns, ending an activity
 * through a confirm dialog, and the refusals for unfinished objects, a non-executing activity and
 * a missing permission. They also cover opening an object's evaluation record from its employee
 * link.
 */
package kd.opmc.epa.formplugin.web.activitymanage.complete;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.ActSeed;

class AssessCompleteListTest {

    /**
     * Activity 201 (executing, yearly summary on) with completed objects 501 (this period, level 1)
     * and 502 (earlier period, not in evaluation); 202 executing with object 503 still in hand.
     */
    private static final String ROWS = """
        {"perm_grant": [{"id": 2, "user": 5, "entity": "epa_activity", "permitem": "37LTQSOQE94P"}],
         "hbss_perflevel": [{"id": 81, "entryentity": [{"seq": 1, "levelname": "S"}, {"seq": 2, "levelname": "A"}, {"seq": 3, "levelname": "B"}]}],
         "epa_assessform": [{"id": 61, "sumperflevel": {"id": 81, "_entity": "hbss_perflevel"}}],
         "epa_activity": [
           {"id": 201, "name": "年度考核", "activitystatus": "30", "assessform": {"id": 61, "_entity": "epa_assessform"},
            "perfworkflow": {"id": 51, "_entity": "epa_perfworkflow"}, "mpgenway": "1", "mpsopcategory": "Y", "isgenextmpsop": true, "isneedmpgenway": true},
           {"id": 202, "name": "季度考核", "activitystatus": "30", "assessform": {"id": 61, "_entity": "epa_assessform"}, "perfworkflow": {"id": 51, "_entity": "epa_perfworkflow"}}],
         "epa_actevalobj": [
           {"id": 501, "activity": {"id": 201, "_entity": "epa_activity"}, "employee": {"id": 301, "_entity": "hrpi_employee"}, "assessstaus": "30",
            "iscurperiod": true, "fsop": 91.5, "flop": "1", "floplevel": {"id": 81, "_entity": "hbss_perflevel"}, "evalfinishtype": "10"},
           {"id": 502, "activity": {"id": 201, "_entity": "epa_activity"}, "employee": {"id": 302, "_entity": "hrpi_employee"}, "assessstaus": "30",
            "iscurperiod": false, "fsop": 75, "flop": "3", "floplevel": {"id": 81, "_entity": "hbss_perflevel"}, "evalfinishtype": "40"},
           {"id": 503, "activity": {"id": 202, "_entity": "epa_activity"}, "assessstaus": "20", "iscurperiod": true}]}
        """;

    @BeforeEach
    void seed() {
        // Reseeding before every test discards stored changes, such as ended activities or the
        // deleted grant.
        ActSeed.reset(ActSeed.BASE, ROWS);
    }

    private static ListView completed(long activityId) {
        // The map filters the list to the given activity.
        return ActSeed.list("epa_actevalobj", activityId, Map.of("activity", activityId), new AssessCompleteList());
    }

    @Test
    void showsTheLevelNamesAndEndsAndFilesTheActivity() {
        ListView list = completed(201L);
        // Object 501 has flop 1, shown as S, the seq 1 name in level table 81; its dynamic columns
        // show fsop 91.5 and S.
        assertTrue(list.getRecords().stream().anyMatch(r -> r.startsWith("epa_actevalobj: row 501: ")
            && r.contains("flop=S") && r.contains("dynamictextlistcolumnap=91.5, dynamictextlistcolumnap1=S")));
        // Object 502, described as earlier period and not in evaluation, shows both dynamic
        // columns empty though it has a score and level.
        assertTrue(list.getRecords().stream().anyMatch(r -> r.startsWith("epa_actevalobj: row 502: ")
            && r.contains("dynamictextlistcolumnap=, dynamictextlistcolumnap1=,")));

        // complete first asks for confirmation; nothing is stored before the answer.
        list.invokeOperation("complete");
        assertTrue(ActSeed.has(list, "epa_actevalobj: showConfirm 考核活动将结束，未归档的评估对象将自动归档，确定结束？ OKCancel callback=complete"));
        // Yes runs the complete callback: status goes from 30 to 40 and unfiled object 502 gets
        // ressyncstatus 1.
        list.answer(MessageBoxResult.Yes);
        assertTrue(ActSeed.has(list, "epa_actevalobj: showSuccessNotification 结束成功"));
        assertEquals("40", Store.row("epa_activity", 201L).getString("activitystatus"));
        assertEquals("1", Store.row("epa_actevalobj", 502L).getString("ressyncstatus"));
    }

    @Test
    void refusesToEndWithUnfinishedObjectsOrWithoutTheRight() {
        // Activity 202 still has object 503 at status 20, which blocks ending.
        ListView open = completed(202L);
        open.invokeOperation("complete");
        assertTrue(ActSeed.has(open, "epa_actevalobj: showTipNotification 考核活动中存在未完成考核的评估对象，不支持结束。"));

        // Activity 102 is refused because only executing activities can be ended.
        ListView ended = completed(102L);
        ended.invokeOperation("complete");
        assertTrue(ActSeed.has(ended, "epa_actevalobj: showTipNotification 状态为“执行中”的考核活动才能结束。"));

        // With the grant deleted, the refusal comes only after the Yes answer, and the status
        // stays 30.
        Store.delete("perm_grant", 2L);
        ListView list = completed(201L);
        list.invokeOperation("complete");
        list.answer(MessageBoxResult.Yes);
        assertTrue(ActSeed.has(list, "epa_actevalobj: showErrorNotification 无“考核活动”的“执行过程管理”权限，请联系管理员。"));
        assertEquals("30", Store.row("epa_activity", 201L).getString("activitystatus"));
    }

    @Test
    void opensTheRecordOnlyOfAnObjectThatWentThroughEvaluation() {
        ListView list = completed(201L);
        // Row 0 (501, finish type 10) opens the record form in a new tab in view mode; row 1 (502,
        // type 40) only gets a tip.
        list.fireHyperLink("employee_name", 0);
        assertTrue(ActSeed.has(list, "epa_actevalobj: showForm epa_complete_evalinfo MainNewTabPage VIEW pk=501"));
        list.fireHyperLink("employee_name", 1);
        assertTrue(ActSeed.has(list, "epa_actevalobj: showTipNotification 当前评估对象未参与评估流程，没有评估记录。"));
    }
}
