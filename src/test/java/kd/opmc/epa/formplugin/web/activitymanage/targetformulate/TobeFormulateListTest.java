/*
 * Tests the to-be-formulated list plug-in on activity 100 and on the ended activity 98: the rows
 * and flow column, opening the handler setup, setting and deleting an indicator group, switching
 * flows, copying last year's indicators, and unified distribution. Each test opens the list
 * through TfSeed, drives operations and child returns, and checks both the records and the stored
 * rows. Indicators are read through each object's area assignment row.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** The objects of activity 100 still to be formulated: groups, flows, copies and hand-outs. */
class TobeFormulateListTest {

    @BeforeEach
    void seed() {
        TfSeed.reset();
        // formulateflowinfo is defined visible and assscore hidden; the first test checks that the
        // hidden column is never filled.
        ListView.defineColumn("formulateflowinfo", true);
        ListView.defineColumn("assscore", false);
    }

    /**
     * Returns the indicator names of one epa_genareains_assign row in entry order; each object's
     * areaentry points at one such row, e.g. 703→5003.
     */
    private static List<String> indicators(long areaIns) {
        return Store.row("epa_genareains_assign", areaIns).getDynamicObjectCollection("entryentity").stream()
            .map(r -> r.getString("indctrname")).toList();
    }

    @Test
    void listsTheJoinedObjectsAndSetsAndDeletesTheirGroup() {
        ListView list = TfSeed.list(100L, new TobeFormulateList());
        // Only activity 100's objects with assessstaus 10 are listed; 681 belongs to activity 98,
        // and 691 and 692 to activity 99.
        assertEquals(List.of(701L, 702L, 703L), list.getRows().stream().map(r -> r.getPkValue()).toList());
        // 701's run 71 has node 711 "Formulate" with task 7111 for user 21, giving "Formulate："
        // followed by that user's name.
        assertTrue(TfSeed.recorded(list, "formulateflowinfo=Formulate：Wang Wu") && !TfSeed.recorded(list, "assscore="));
        list.fireClick("setformulatorap");
        assertTrue(TfSeed.recorded(list, "showForm epa_sethandler MainNewTabPage EDIT {activity=100}"));

        list.select(701L, 703L);
        // Setting group 91 on 701 and 703 asks nothing, and 703's empty row 5003 then holds the
        // group's Revenue and Margin.
        list.invokeOperation("groupsetting");
        list.returnFromChild(Map.of("group", 91L));
        assertEquals(List.of("Revenue", "Margin"), indicators(5003L));
        list.select(702L);
        // 702 already has group 91, so Yes must confirm; afterwards its preinstalled Revenue is
        // gone and the group's Revenue and Margin follow its Own goal.
        list.invokeOperation("groupsetting");
        list.returnFromChild(Map.of("group", 91L));
        list.answer(MessageBoxResult.Yes);
        assertEquals(List.of("Own goal", "Revenue", "Margin"), indicators(5002L));

        list.select(701L, 702L);
        // Deleting the group keeps each object's own indicators (Quality, Own goal), clears 702's
        // indigroup to 0 and reports 2 of 2 deleted; the tab still counts 3 objects.
        list.invokeOperation("groupdelete");
        list.answer(MessageBoxResult.Yes);
        assertEquals(List.of("Quality"), indicators(5001L));
        assertEquals(List.of("Own goal"), indicators(5002L));
        assertEquals(0L, Store.row("epa_actevalobj", 702L).getLong("indigroup.id"));
        assertTrue(TfSeed.recorded(list, "showMessage 数据总条数：2，删除成功：2，失败：0。")
            && TfSeed.recorded(list, "epa_activity: tobeformulatedap.setText(待制定（3）)"));
    }

    @Test
    void switchesFlowsCopiesLastYearsIndicatorsAndHandsThemOut() {
        ListView list = TfSeed.list(100L, new TobeFormulateList());
        list.select(702L, 703L);
        list.invokeOperation("changeprocess");
        // 702 and 703 switch to flow 81, and 703 gets a new flow run row that points back to it.
        list.returnFromChild(Map.of("flowid", 81L));
        assertEquals(81L, Store.row("epa_actevalobj", 703L).getLong("formulateflow.id"));
        assertEquals(703L, Store.row("pbs_flowruproc", Store.row("epa_actevalobj", 703L).getLong("formulateflowins.id")).getLong("actevalobj"));

        list.select(701L, 702L, 703L);
        // The lookup offers other activities of scheme 90, so 99 and 98 qualify and 100 is
        // excluded.
        list.invokeOperation("copyhisindicator");
        assertTrue(TfSeed.recorded(list, "filter=[(scheme = 90) and (id != 100)] lookup multi {selectIds=[701,702,703]}"));
        // Choosing 99 replaces 701's Quality with 691's two indicators; 692 has none and 703 has
        // no object in 99, matching one success and two failures.
        list.returnFromChild(List.of(99L));
        assertEquals(List.of("Revenue 2023", "Cost 2023"), indicators(5001L));
        assertTrue(TfSeed.recorded(list, "showForm epa_indicatorcopyresult Modal {title=数据总条数：3，复制成功：1，失败：2。"));

        // Only 703 (employee 33) still has no indicators, so the confirmation names one object;
        // after Yes all three reach nodestatus 20.
        list.invokeOperation("unifieddist");
        list.answer(MessageBoxResult.Yes);
        assertEquals(List.of("20", "20", "20"), List.of(701L, 702L, 703L).stream()
            .map(id -> Store.row("epa_actevalobj", id).getString("nodestatus")).toList());
        assertTrue(TfSeed.recorded(list, "showConfirm 1个制定对象（Li Lei）未制定指标，确定继续？")
            && TfSeed.recorded(list, "showSuccessNotification 全部启动成功。"));
    }

    @Test
    void refusesWithoutFlowsInAnEndedActivityOrWithoutAGroup() {
        // Activity 98 has only 681, which has no formulation flow.
        ListView list = TfSeed.list(98L, new TobeFormulateList());
        // With no listed object carrying a flow, sethandler is refused before any selection.
        list.invokeOperation("sethandler");
        list.select(681L);
        // Activity 98 has status 40 and is refused as ended.
        list.invokeOperation("changeprocess");
        // 681 has no indicator group, so deletion fails for employee 31.
        list.invokeOperation("groupdelete");
        list.answer(MessageBoxResult.Yes);
        // Starting 681 fails because it has no flow, reported as 0 of 1 started.
        list.invokeOperation("startprocess");
        assertTrue(list.getRecords().containsAll(List.of(
            "epa_actevalobj: showTipNotification 当前列表的制定对象均无指标制定流程，不支持设置制定人。", "epa_actevalobj: sethandler cancelled",
            "epa_actevalobj: showTipNotification 考核活动“已结束”，不支持此操作。", "epa_actevalobj: changeprocess cancelled",
            "epa_actevalobj: showErrorNotification Wang Wu（E031）：该制定对象没有“epa_indicatorgroup_base”，不支持删除。",
            "epa_actevalobj: showMessage 数据总条数：1，启动成功：0，失败：1。 | Wang Wu（E031）：没有制定流程，不支持启动。")));
    }
}
