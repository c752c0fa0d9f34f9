/*
 * Drives the result-summary list of activity 107 through its operations. open seeds SummarySeed
 * plus MORE and opens the activity form in edit mode with the two summary tab pages declared. It
 * then opens the evaluation-object list under that form with activity, node index and previous
 * node 4 as custom parameters. The tests select rows, invoke operations and answer child pages and
 * dialogs. They check the Store rows, the messages and the tab captions that the list writes back
 * to its parent.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.TabPage;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.hr.expt.core.ExportEngine;

/** Activity 108 has ended and result summary is the first node of its workflow 53. */
class TobePerformSummaryListTest {

    /**
     * Activity 108 has status 40, not the 30 of the executing activity 107, and its workflow 53
     * starts at node 5; files 931 and 932 belong to employees 303 and 304, and 932 has archive
     * status 2.
     */
    private static final String MORE = """
        {"epa_perfworkflow": [{"id": 53, "entryentity": [{"node": 5, "isshow": "1", "seq": 1}, {"node": 6, "isshow": "1", "seq": 2}]}],
         "epa_activity": [{"id": 108, "activitystatus": "40", "perfworkflow": {"id": 53, "_entity": "epa_perfworkflow"}}],
         "epa_mpgroup": [{"id": 31, "name": "汇总一组", "activity": 107}],
         "pmd_perffile": [{"id": 931, "boid": 931, "archivesstatus": "1", "employee": {"id": 303, "_entity": "hrpi_employee"}, "pmdorg": 10},
           {"id": 932, "boid": 932, "archivesstatus": "2", "employee": {"id": 304, "_entity": "hrpi_employee"}}],
         "epa_actevalobj": [{"id": 511, "activity": {"id": 108, "_entity": "epa_activity"}, "assessstaus": "10"},
           {"id": 512, "activity": {"id": 108, "_entity": "epa_activity"}, "assessstaus": "10"}]}
        """;

    private static ListView open(long activity, int nodeIndex) {
        SummarySeed.reset(MORE);
        FormView.defineControl("toperformsum", TabPage.class);
        FormView.defineControl("performsumed", TabPage.class);
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("epa_activity");
        p.setPkId(activity);
        p.setStatus(OperationStatus.EDIT);
        // The activity form is opened first and passed as the list's parent, because the captions
        // toperformsum and performsumed are expected on that form.
        FormView manage = FormView.create(p, null);
        manage.open();
        ListView list = ListView.create("epa_actevalobj", manage, new TobePerformSummaryList());
        list.getFormShowParameter().setCustomParam("activity", activity);
        list.getFormShowParameter().setCustomParam("nodeindex", nodeIndex);
        // Node 4 comes before the summary node 5 in workflow 52, and with it 501, which has
        // finished node 4, shows up in the list.
        list.getFormShowParameter().setCustomParam("prenode", 4);
        list.open();
        return list;
    }

    @Test
    void calculatesTheSummaryOfTheChosenObjectsAndEndsIt() {
        ListView list = open(107L, 2);
        // Only 502 at node 5 and 501, done with node 4, qualify; 503 at node 6 and 504, still at
        // node 4, do not, and 502 comes before 501.
        assertEquals(List.of(502L, 501L), list.getRows().stream().map(r -> r.getLong("id")).toList());
        // The row renders mpsop 76.55 as 76.6 and level code 3 as B.
        assertTrue(list.getRecords().stream().anyMatch(r -> r.startsWith("epa_actevalobj: row 502: ") && r.contains("mpsop=76.6") && r.contains("mplop=B")));
        list.select(501L, 502L);
        // Rule 63 averages 501's items, (80 + 91) / 2 = 85.5, while 502 has no calc items and
        // fails, giving total 2, success 1, failure 1.
        list.invokeOperation("donothing_sumcal");
        list.select(501L);
        // Ending the summary for 501 stores 85.5 in fsop and sets nodestatus 30, which leaves one
        // object in each of the waiting and done tabs.
        list.invokeOperation("donothing_evalendsum");

        DynamicObject ended = Store.row("epa_actevalobj", 501L);
        assertEquals(new BigDecimal("85.5"), ended.getBigDecimal("fsop"));
        assertEquals("2", ended.getString("flop"));
        assertEquals("30", ended.getString("nodestatus"));
        assertTrue(list.getRecords().containsAll(List.of(
            "epa_actevalobj: showMessage 总数：2，成功：1，失败：1。 | 员工乙（E002）：汇总计算失败，未找到汇总计算所需要的数据。",
            "epa_actevalobj: showSuccessNotification 结束汇总成功", "epa_activity: toperformsum.setText(待汇总（1）)",
            "epa_activity: performsumed.setText(已完成（1）)")));
    }

    @Test
    void addsFilesOfOtherPeriodsAndAsksBeforeGroupChanges() {
        ListView list = open(107L, 2);
        list.invokeOperation("addothercycle");
        // Of the two returned files, 932 is refused for its archive status, so one of two is
        // added.
        list.returnFromChild(List.of(931L, 932L));
        list.invokeOperation("perfsum_addperffiile");
        // Adding 931 a second time fails, because its employee has already joined the activity.
        list.returnFromChild(List.of(931L));
        list.select(501L);
        list.invokeOperation("groupsettingps");
        // Group 31 belongs to activity 107.
        list.returnFromChild(List.of(31L));
        list.invokeOperation("groupremove");
        // Removing the group asks for confirmation with callback isconfirm and finishes only after
        // Yes.
        list.answer(MessageBoxResult.Yes);

        // The object added from file 931 is found through perffilev; it starts at nodestatus 20,
        // takes group 22 from the activity's group entry and is marked as not of the current
        // period.
        DynamicObject added = Store.load("epa_actevalobj", new QFilter[] {new QFilter("perffilev", "=", 931L)}, null).get(0);
        assertEquals("20", added.getString("nodestatus"));
        assertEquals(22L, added.getLong("assgroup.id"));
        assertFalse(added.getBoolean("iscurperiod"));
        assertTrue(list.getRecords().containsAll(List.of(
            "epa_actevalobj: showMessage 数据总条数：2，添加成功：1，失败：1。 | 员工丁（E004）：绩效档案已“停止使用”。",
            "epa_actevalobj: showMessage 总数：1，成功：0，失败：1。 | 员工丙（E003）：已加入考核活动。",
            "epa_actevalobj: groupsettingps cancelled", "epa_actevalobj: groupsettingps done",
            "epa_actevalobj: showConfirm 已选择人数：1，删除分组后，已使用分组汇总规则的评估对象将按考核活动的汇总规则重新计算结果，确定删除？ OKCancel callback=isconfirm",
            "epa_actevalobj: groupremove done")));
        // Adding a file from another period also writes an operation log note for addothercycle.
        assertTrue(Store.notes().contains("operatelog 24E05ECYZ6K0 epa_actevalobj addothercycle user 5: 确定 - 添加非本周期保存成功"));
    }

    @Test
    void exportsTheChosenRowsWithLevelNamesAndRefusesRowsNoLongerWaiting() throws ReflectiveOperationException {
        ListView list = open(107L, 2);
        list.select(501L, 502L);
        list.invokeOperation("export_mp_result");
        // ExportEngine gets the plugin class name and this list's page id, so it works on the
        // selection made on this page.
        List<String> written = ExportEngine.run(TobePerformSummaryList.class.getName(), List.of("epa_actevalobj"), list.getPageId());

        // The first line names the form epa_actevalobj_mp, which the seed maps onto the
        // epa_actevalobj table.
        assertEquals("form epa_actevalobj_mp", written.get(0));
        assertEquals(2, written.stream().filter(line -> line.startsWith("row: ")).count());
        // The exported row carries the score at one decimal and the level by its name.
        assertTrue(written.stream().anyMatch(line -> line.contains("| 76.6 |") && line.contains("| B")));

        // The earlier selection of 501 and 502 still holds; once the summary is ended on it, the
        // same export is cancelled.
        list.invokeOperation("donothing_evalendsum");
        list.invokeOperation("export_mp_result");
        assertTrue(list.getRecords().contains("epa_actevalobj: export_mp_result cancelled"));
    }

    @Test
    void anEndedActivityWhoseFirstNodeIsTheSummaryRefusesTheChanges() {
        // Activity 108 is opened at node index 1: the summary node is the first node of its
        // workflow, and the activity is not executing.
        ListView list = open(108L, 1);
        list.select(511L, 512L);
        // Each operation is refused by its own rule: notsummary because summary is the first node,
        // addothercycle because the activity has status 40, and modifyrule because two rows are
        // selected where it takes only one.
        list.invokeOperation("notsummary");
        list.invokeOperation("addothercycle");
        list.invokeOperation("modifyrule");

        assertTrue(list.getRecords().containsAll(List.of(
            "epa_actevalobj: showErrorNotification “结果汇总”为当前考核活动的“绩效流程”中的首个绩效业务活动，不支持此操作。",
            "epa_actevalobj: showErrorNotification 状态为“执行中”的考核活动才能操作此功能。",
            "epa_actevalobj: showTipNotification 不支持批量修改评估对象的“汇总规则”，请选择一行数据。")));
        // None of the refused operations writes anything.
        assertTrue(Store.changes().isEmpty());
    }
}
