/*
 * Tests the joined evaluation-object list on `BASE` plus `FILES`, reseeded before each test. The
 * cases cover adding perf files with one add failing, opening the group picker on the activity
 * page, the activity status and start-permission gates before adding, and the selection checks for
 * going back to a node. Each case drives the list through `invokeOperation` and `returnFromChild`,
 * then checks recorded lines and Store rows.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

class EvalObjectJoinedListTest {

    /** Perf files 905, 906 not yet joined; adding 906 fails its check; user 5 may start activities. */
    private static final String FILES = """
        {"hrpi_employee": [{"id": 305, "name": "员工戊"}, {"id": 306, "name": "员工己"}],
         "pmd_perffile": [{"id": 901, "boid": 901, "iscurrentversion": "1", "archivesstatus": "1"},
           {"id": 905, "boid": 905, "iscurrentversion": "1", "archivesstatus": "1", "employee": {"id": 305, "_entity": "hrpi_employee"}},
           {"id": 906, "boid": 906, "iscurrentversion": "1", "archivesstatus": "1", "employee": {"id": 306, "_entity": "hrpi_employee"}}],
         "standin_operror": [{"id": 1, "entity": "epa_actevalobj", "op": "addevalobj", "message": "员工己的档案已在其他活动中。",
           "field": "perffile.id", "value": 906}],
         "perm_grant": [{"id": 1, "user": 5, "entity": "epa_activity", "permitem": "1//K7E3YE3D6"}]}
        """;

    @BeforeEach
    void seed() {
        ActSeed.reset(ActSeed.BASE, FILES);
        // The `tbldel` toolbar is defined before any list opens, so the plug-in finds it as a
        // `Toolbar` control.
        FormView.defineControl("tbldel", Toolbar.class);
        // the activity page's group F7 refers to assessment groups
        Store.type("epa_activity").register("objassessgroup", new DynamicObject(Store.type("epa_assessgroup")));
    }

    /**
     * The activity id serves twice, as the parent page and as the list's `activity` parameter.
     */
    private static ListView joined(long activityId) {
        return ActSeed.list("epa_actevalobj", activityId, Map.of("activity", activityId), new EvalObjectJoinedList());
    }

    @Test
    void addsTheFilesThatPassTheCheckAndReportsTheOthers() {
        ListView list = joined(101L);
        // Only 401 and 402 are listed: 403 and 404 have status 40 and 405 belongs to activity 102.
        assertEquals(List.of(401L, 402L), list.allRows().stream().map(r -> r.getPrimaryKeyValue()).toList());

        list.invokeOperation("addevalobj");
        assertTrue(list.getRecords().stream().anyMatch(r -> r.contains("list of pmd_perffile filter=[(boid not in [901")));
        // Both picked files, 905 and 906, come back from the picker in one batch.
        list.returnFromChild(List.of(905L, 906L));

        // The summary counts 2 rows, 1 added and 1 failed, and appends the failure message after
        // the separator.
        assertTrue(ActSeed.has(list, "epa_actevalobj: showMessage 数据总条数：2，添加成功：1，失败：1。 | 员工己的档案已在其他活动中。"
            + " callback=ADD_OBJFINISH_CALLBACK"));
        // Only 905 got an object row; the failed 906 left none.
        assertTrue(Store.query("epa_actevalobj", "id", new QFilter[] {new QFilter("perffile", "=", 905L)}, null, 0).size() == 1);
        assertTrue(Store.query("epa_actevalobj", "id", new QFilter[] {new QFilter("perffile", "=", 906L)}, null, 0).isEmpty());
    }

    @Test
    void changingGroupsOpensTheActivitysGroupsOnTheActivityPage() {
        ListView list = joined(101L);
        list.select(401L, 402L);
        list.invokeOperation("changegroup");
        // The group picker opens on the parent activity page, filtered to that activity's groups,
        // while the list records its own operation as cancelled.
        assertTrue(list.getRecords().stream().anyMatch(r -> r.startsWith("epa_activity: showForm bos_listf7")
            && r.contains("epa_assessgroup filter=[(id in [11, 12])]")));
        assertTrue(ActSeed.has(list, "epa_actevalobj: changegroup cancelled"));
    }

    @Test
    void aCompletedActivityRefusesEditsAndAToBeExecutedOneStartsFirst() {
        // Activity 102 has status 40, so adding is refused outright.
        ListView done = joined(102L);
        done.invokeOperation("addevalobj");
        assertTrue(ActSeed.has(done, "epa_actevalobj: showErrorNotification 考核活动“已结束”，不支持此操作。"));

        // With the grant removed, activity 103 (status 10) cannot be started, and adding is
        // refused with a permission error.
        Store.delete("perm_grant", 1L);
        ListView fresh = joined(103L);
        fresh.invokeOperation("addevalobj");
        assertTrue(ActSeed.has(fresh, "epa_actevalobj: showErrorNotification 无“考核活动”的“启动”权限，请联系管理员。"));

        // The same list is reused after the grant is restored. Adding now opens the startup dialog
        // for 103 first, and returning data "0" reports success and sets the stored status to 30.
        Store.seed("{\"perm_grant\": [{\"id\": 1, \"user\": 5, \"entity\": \"epa_activity\", \"permitem\": \"1//K7E3YE3D6\"}]}");
        fresh.invokeOperation("addevalobj");
        assertTrue(ActSeed.has(fresh, "epa_actevalobj: showForm epa_activitystartup Modal {activity_id=103} callback=epa_activity"));
        fresh.returnFromChild(Map.of("data", "0"));
        assertTrue(ActSeed.has(fresh, "epa_actevalobj: showSuccessNotification 启动成功。"));
        assertEquals("30", Store.row("epa_activity", 103L).getString("activitystatus"));
    }

    @Test
    void goingBackToANodeNeedsStartedObjectsOfThisPeriodOutsideCalibration() {
        ListView list = joined(101L);
        list.select(401L, 402L);
        // Object 401 has status 10, so the whole selection is refused with a single tip.
        list.invokeOperation("back_to_node");
        assertTrue(ActSeed.has(list, "epa_actevalobj: showTipNotification 考核状态为“未开始”的数据不支持退回操作，请重新选择。"));

        // Row 402 is reseeded at node 6 and outside the current period. Both tips are recorded
        // from one attempt, and the back-node form is not opened.
        Store.seed("""
            {"epa_actevalobj": [{"id": 402, "activity": 101, "assessstaus": "20", "assessnode": 6, "nodestatus": "20", "iscurperiod": false}]}
            """);
        list.select(402L);
        list.invokeOperation("back_to_node");
        assertTrue(ActSeed.has(list, "epa_actevalobj: showTipNotification 存在非本周期的评估对象，请重新选择。"));
        assertTrue(ActSeed.has(list, "epa_actevalobj: showTipNotification 存在已加入校准活动的数据，请重新选择。"));
        assertFalse(list.getRecords().stream().anyMatch(r -> r.contains("epa_backnode")));

        // Back at node 4 and in the current period, 402 passes, and the modal gets the activity
        // and only id 402.
        Store.seed("{\"epa_actevalobj\": [{\"id\": 402, \"activity\": 101, \"assessstaus\": \"20\", \"assessnode\": 4, \"iscurperiod\": true}]}");
        list.invokeOperation("back_to_node");
        assertTrue(list.getRecords().stream().anyMatch(r -> r.contains("showForm epa_backnode Modal \"请选择处理人\" {activity=101, selectIds=[402]}")));
    }
}
