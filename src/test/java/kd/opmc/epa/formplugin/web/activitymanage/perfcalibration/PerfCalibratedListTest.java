/*
 * Tests the list of objects already calibrated at one calibration node. It covers which rows are
 * shown and in what order, the level names and completion time filled into each row, resetting a
 * calibrated object, and filling rows that appear after a refresh. open() seeds the store,
 * declares the completetime column, and sets the activity, nodeindex and prenode parameters before
 * opening the list. Each test therefore starts from the same four objects described on the class.
 */
package kd.opmc.epa.formplugin.web.activitymanage.perfcalibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.activitymanage.evaluated.EvalSeed;

/** Activity 101: 491 calibrated, 492 calibrated but in a calibration again, 493 calibrating, 494 moved on to node 8. */
class PerfCalibratedListTest {

    /**
     * Object 491 has two node-6 records: record 1201 with status "20" and record 1202 with status
     * "30". The assertions expect the completion time to come from 1202.
     */
    private static ListView open() {
        EvalSeed.reset("""
            {"epa_calibactivity": [{"id": 601, "name": "年度校准"}, {"id": 602, "name": "补充校准"}],
             "epa_actevalobj": [
               {"id": 491, "activity": 101, "employee": {"id": 301, "_entity": "hrpi_employee"}, "calibactivity": {"id": 601, "_entity": "epa_calibactivity"},
                "assessnode": 6, "nodeindex": 3, "nodestatus": "30", "assessstaus": "20", "ocsop": 82, "oclop": "2", "ocsoplevel": {"id": 81, "_entity": "hbss_perflevel"},
                "csop": 93, "clop": "1", "csoplevel": {"id": 81, "_entity": "hbss_perflevel"}, "fsop": 93, "flop": "1", "modifytime": "2024-12-10"},
               {"id": 492, "activity": 101, "employee": {"id": 302, "_entity": "hrpi_employee"}, "assessnode": 6, "nodeindex": 3, "nodestatus": "30",
                "assessstaus": "20", "incalib": true, "modifytime": "2024-12-11"},
               {"id": 493, "activity": 101, "assessnode": 6, "nodeindex": 3, "nodestatus": "20", "assessstaus": "20"},
               {"id": 494, "activity": 101, "employee": {"id": 304, "_entity": "hrpi_employee"}, "assessnode": 8, "nodeindex": 4, "assessstaus": "20", "modifytime": "2024-12-09"}],
             "epa_actobjrecord": [{"id": 1201, "actevalobj": 491, "assessnode": 6, "nodestatus": "20", "endtime": "2024-12-01 09:00:00"},
               {"id": 1202, "actevalobj": 491, "assessnode": 6, "nodestatus": "30", "endtime": "2024-12-10 10:00:00"}],
             "epa_calibactobj": [{"id": 741, "calibactivity": 601, "actevalobj": 491}, {"id": 742, "calibactivity": 602, "actevalobj": 492}]}
            """);
        // completetime is declared as a list column before the list is created, because the row
        // assertions read it from the rendered rows.
        ListView.defineColumn("completetime", true);
        ListView list = ListView.create("epa_actevalobj", null, new PerfCalibratedList());
        // The list is scoped by these parameters: activity 101, current node index 3 and previous
        // node 5.
        list.getFormShowParameter().setCustomParam("activity", 101L);
        list.getFormShowParameter().setCustomParam("nodeindex", 3);
        list.getFormShowParameter().setCustomParam("prenode", 5);
        list.open();
        return list;
    }

    @Test
    void showsTheCalibratedObjectsWithLevelNamesAndCompletionTimeAndResetsThem() {
        ListView list = open();
        // 493 is still calibrating (nodestatus "20") and is left out. The other three appear
        // newest modifytime first: 12-11, 12-10, 12-09.
        assertEquals(List.of(492L, 491L, 494L), list.getRows().stream().map(r -> r.getLong("id")).toList());
        // Row 491 shows clop "1" as level S and oclop "2" as level A. Its completetime is the
        // endtime of record 1202.
        assertTrue(list.getRecords().stream().anyMatch(r -> r.startsWith("epa_actevalobj: row 491: ")
            && r.contains("clop=S") && r.contains("oclop=A") && r.contains("completetime=2024-12-10 10:00:00")));
        // The scheme filter on calibactivity.name offers both calibration activities, keyed by id.
        assertTrue(list.getRecords().contains("epa_actevalobj: scheme filter calibactivity.name: [601=年度校准, 602=补充校准]"));

        list.select(491L);
        list.invokeOperation("calibration_reset");

        // After the reset, 491 is back to calibrating ("20") and csop is cleared. The final score
        // returns from 93 / "1" to the original calibration result, ocsop 82 / oclop "2".
        DynamicObject reset = Store.row("epa_actevalobj", 491L);
        assertEquals("20", reset.getString("nodestatus"));
        assertNull(reset.getBigDecimal("csop"));
        assertEquals(new BigDecimal("82"), reset.getBigDecimal("fsop"));
        assertEquals("2", reset.getString("flop"));
        assertTrue(list.getRecords().contains("epa_actevalobj: showSuccessNotification 重置成功"));
    }

    @Test
    void onlyObjectsStillCalibratedHereCanBeReset() {
        ListView list = open();
        // 492 is in a calibration again (incalib) and 494 has moved on to node 8, so both are
        // refused. The message reports 2 rows, 0 succeeded and 2 failed, with one line per
        // employee.
        list.select(492L, 494L);
        list.invokeOperation("calibration_reset");

        assertTrue(list.getRecords().contains("epa_actevalobj: showMessage 数据总条数：2，成功：0，失败：2。 | "
            + "员工乙（E002）：评估对象已不在已校准列表或正在校准中。\n员工丁（E004）：评估对象已不在已校准列表或正在校准中。"));
        // The refused object 492 keeps its calibrated status "30".
        assertEquals("30", Store.row("epa_actevalobj", 492L).getString("nodestatus"));
    }

    @Test
    void rowsNewToTheListGetTheirCompletionTimeWhileAllRowsAreSelected() {
        ListView list = open();
        // All three rows are selected before the data under them changes.
        list.select(492L, 491L, 494L);
        // as on the next page: 494 gone, 493 calibrated in its place
        Store.seed("""
            {"epa_actevalobj": [{"id": 493, "activity": 101, "assessnode": 6, "nodeindex": 3, "nodestatus": "30", "assessstaus": "20", "modifytime": "2024-12-12"},
               {"id": 494, "activity": 102}],
             "epa_actobjrecord": [{"id": 1203, "actevalobj": 493, "assessnode": 6, "nodestatus": "30", "endtime": "2024-12-12 08:00:00"}]}""");
        // The reseed moves 494 to activity 102 and makes 493 calibrated with record 1203. After
        // the refresh, the newly listed 493 must get its completetime from that record.
        list.refresh();
        assertTrue(list.getRecords().stream().anyMatch(r -> r.startsWith("epa_actevalobj: row 493: ")
            && r.contains("completetime=2024-12-12 08:00:00")));
    }
}
