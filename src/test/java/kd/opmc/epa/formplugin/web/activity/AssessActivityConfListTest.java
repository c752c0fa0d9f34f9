/*
 * Opens the epa_activity list for user 5 and drives its rows and toolbar. The seed has three
 * activities of org 10, which the first grant covers, and one of org 11, with evaluation objects
 * of mixed statuses. The columns all, joined, haveinhand and completed are defined so the plugin's
 * counts show in each row record. Tests check the counts, ending with its confirm and refusals,
 * the start-up dialog round trip, the single-row and status checks of other toolbar items, and the
 * refusal to open while an upgrade flag is set in the cache.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** The activity list of user 5 (org 10 only): object counts, ending, starting up and the toolbar checks. */
class AssessActivityConfListTest {

    private ListView list;

    @BeforeEach
    void open() {
        // The first string seeds a value 2 for radiogroupfield of epa_activitystartup; the second
        // holds the grants and data.
        Host.seed(5L, """
            {"standin_combo": [{"id": 1, "entity": "epa_activitystartup", "field": "radiogroupfield", "value": "2"}]}""", """
            {"perm_grant": [{"id": 1, "user": 5, "entity": "epa_activity", "permitem": "47150e89000000ac", "org": 10},
                            {"id": 2, "user": 5, "entity": "epa_activity", "permitem": "1//K7E3YE3D6"}],
             "epa_activity": [{"id": 100, "number": "A1", "name": "Q1考核", "org": 10, "activitystatus": "30"}, {"id": 101, "number": "A2", "name": "Q2考核", "org": 10, "activitystatus": "10"},
                              {"id": 102, "number": "B1", "name": "研发考核", "org": 11, "activitystatus": "30"}, {"id": 103, "number": "A3", "name": "Q3考核", "org": 10, "activitystatus": "30"}],
             "epa_actevalobj": [{"id": 5001, "activity": 100, "assessstaus": "30"}, {"id": 5002, "activity": 100, "assessstaus": "30"},
                                {"id": 5003, "activity": 100, "assessstaus": "40"}, {"id": 5004, "activity": 103, "assessstaus": "10"},
                                {"id": 5005, "activity": 103, "assessstaus": "20"}]}""");
        for (String column : new String[] {"fseq", "all", "joined", "haveinhand", "completed"}) {
            ListView.defineColumn(column, false);
        }
        // Created with no parent page; open runs the plugin's checks and fills the rows.
        list = ListView.create("epa_activity", null, new AssessActivityConfList());
        list.open();
    }

    /**
     * Text after "Notification " from both tip and error notifications, in the order shown.
     */
    private List<String> tips() {
        return list.getRecords().stream().filter(r -> r.contains("Notification ")).map(r -> r.substring(r.indexOf("Notification ") + 13))
            .collect(Collectors.toList());
    }

    @Test
    void permittedActivitiesShowTheirObjectCountsAndEndAfterConfirm() {
        // Activity 100 has three objects but all counts two: 5001 and 5002 at status 30 count as
        // all and completed, while 5003 at status 40 is left out.
        assertTrue(Host.has(list, "epa_activity: row 100: number=A1, org=10, activitystatus=30, name=Q1考核, all=2, joined=0, haveinhand=0, completed=2"));
        // Activity 103's two objects, at statuses 10 and 20, count once each under joined and
        // haveinhand.
        assertTrue(Host.has(list, "epa_activity: row 103: number=A3, org=10, activitystatus=30, name=Q3考核, all=2, joined=1, haveinhand=1, completed=0"));
        // Activity 102 belongs to org 11, outside the grant, so it has no row.
        assertFalse(list.getRecords().stream().anyMatch(r -> r.startsWith("epa_activity: row 102")));

        // Each end is tried in turn: 101 is not in progress (status 10), 103 has unfinished
        // objects, and only 100 reaches the confirm.
        for (Object id : new Object[] {101L, 103L, 100L}) {
            list.select(id);
            list.invokeOperation("endactivity");
        }
        // Answers the one pending confirm, which ends activity 100.
        list.answer(MessageBoxResult.Yes);

        assertEquals(List.of("状态为“执行中”的考核活动才能结束。", "所有评估对象都“考核完成”，才能结束考核活动。", "结束成功"), tips());
        assertEquals("40", Store.row("epa_activity", 100L).getString("activitystatus"));
        // Ending also sets ressyncstatus 1 on the activity's objects.
        assertEquals("1", Store.row("epa_actevalobj", 5001L).getString("ressyncstatus"));
    }

    @Test
    void startUpRunsAgainAfterTheStartUpDialog() {
        FormView.bindPlugins("epa_activitystartup", ActivityStartUpPlugin.class.getName());
        list.select(101L);
        // The first start-up fails because it opens the start-up dialog instead of running.
        assertFalse(list.invokeOperation("startupactivity").isSuccess());
        FormView dialog = list.lastOpenChild();
        dialog.fireClick("flexpanelap31");
        // Choosing mode 2 and OK returns to the list, which runs startupactivity again and
        // completes.
        dialog.fireClick("btnok");

        assertTrue(Host.has(list, "epa_activity: startupactivity done"));
        assertEquals(List.of("启动成功。"), tips());
    }

    @Test
    void toolbarChecksRefuseWhatTheActivityDoesNotAllow() {
        // With two rows, end is refused for the row count; with 100 selected, delete, cancel
        // start-up and mode-rule sync each give their own refusal, in this order.
        list.select(100L, 101L);
        list.invokeOperation("endactivity");
        list.select(100L);
        list.fireMainItemClick("deleteactivity");
        list.invokeOperation("cancel_start_up");
        list.invokeOperation("sync_mprule");

        assertEquals(List.of("只允许执行1条数据", "只可删除状态为待执行的数据", "考核活动中已存在评估对象，可删除评估对象后再撤销启动",
            "未找到考核活动对应的考核计划，同步失败。"), tips());
    }

    @Test
    void endAndStartUpNeedExactlyOneRow() {
        // An empty selection is refused before the row count is checked.
        list.select();
        list.invokeOperation("endactivity");
        list.select(100L, 101L);
        list.invokeOperation("startupactivity");

        assertEquals(List.of("请选择要执行的数据。", "只允许执行1条数据"), tips());
        // Two selected rows never reach the start-up dialog.
        assertFalse(list.getRecords().stream().anyMatch(r -> r.contains("showForm epa_activitystartup")));
    }

    @Test
    void aFailedEndStillChecksTheNextEnd() {
        list.select(100L);
        list.invokeOperation("endactivity");
        // Removing the row after the confirm is shown makes the Yes answer throw.
        Store.delete("epa_activity", 100L);
        assertThrows(KDBizException.class, () -> list.answer(MessageBoxResult.Yes));
        list.select(103L);
        list.invokeOperation("endactivity");

        assertEquals(List.of("所有评估对象都“考核完成”，才能结束考核活动。"), tips());
        // The end on 103 still runs its own check and is refused, so its status stays 30.
        assertEquals("30", Store.row("epa_activity", 103L).getString("activitystatus"));
    }

    @Test
    void anUnfinishedUpgradeKeepsTheListClosed() {
        Store.reset();
        // With this cache flag set to 1, open refuses with a deployment-in-progress tip.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("opmc_epa_customRegion").put("isUpdateActivitystandin", "1");
        ListView blocked = ListView.create("epa_activity", null, new AssessActivityConfList());

        // open returns false when the list is blocked.
        assertFalse(blocked.open());
        assertTrue(blocked.getRecords().get(0).startsWith("epa_activity: showTipNotification 功能实施部署中"));
    }
}
