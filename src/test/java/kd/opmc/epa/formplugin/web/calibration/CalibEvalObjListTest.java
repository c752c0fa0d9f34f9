/*
 * Seeds levels, performance files, three objects, their activity and group links and one
 * calibration record. It then opens the object list as user 5 in org 10 with activity and group
 * columns. One test checks the shown level names and the last result. The other ends calibration
 * for 411 and 412, then checks the message and the stored rows.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/**
 * Objects in calibration: 411 (group 801) has a calibration record of a processed task, 412 sits in the
 * calibrating group 802, 413 belongs to another org.
 */
class CalibEvalObjListTest {

    private ListView list;

    @BeforeEach
    void open() {
        Store.reset();
        Store.seed(CalibSeed.BASE);
        Store.seed(CalibSeed.GROUPS);
        // Level set 81 orders S, A and B as seq 1 to 3, so oclop "2" shows as A and "3" as B, and
        // record 1101's clop "1" shows as S.
        Store.seed("""
            {"hbss_perflevel": [{"id": 81, "entryentity": [{"seq": 1, "levelname": "S"}, {"seq": 2, "levelname": "A"}, {"seq": 3, "levelname": "B"}]}],
             "pmd_perffile": [{"id": 901, "pmdorg": 10}, {"id": 903, "pmdorg": 11}],
             "epa_actevalobj": [
               {"id": 411, "employee": {"id": 301, "_entity": "hrpi_employee"}, "perffilev": {"id": 901, "_entity": "pmd_perffile"}, "incalib": true,
                "calibstatus": "0", "oclop": "2", "ocsoplevel": {"id": 81, "_entity": "hbss_perflevel"}, "csop": 80, "clop": "", "modifytime": "2024-12-02"},
               {"id": 412, "employee": {"id": 302, "_entity": "hrpi_employee"}, "perffilev": {"id": 901, "_entity": "pmd_perffile"}, "incalib": true,
                "calibstatus": "1", "oclop": "3", "ocsoplevel": {"id": 81, "_entity": "hbss_perflevel"}, "csop": 75, "clop": "3", "csoplevel": 81,
                "modifytime": "2024-12-03"},
               {"id": 413, "perffilev": {"id": 903, "_entity": "pmd_perffile"}, "incalib": true, "clop": "", "modifytime": "2024-12-04"}],
             "epa_calibactobj": [{"id": 711, "calibactivity": 601, "actevalobj": {"id": 411, "_entity": "epa_actevalobj"}, "status": "10"},
               {"id": 712, "calibactivity": 601, "actevalobj": {"id": 412, "_entity": "epa_actevalobj"}, "status": "10"}],
             "epa_calibgroupobj": [{"id": 831, "calibgroup": 801, "calibactobj": 711, "actevalobj": {"id": 411, "_entity": "epa_actevalobj"}},
               {"id": 832, "calibgroup": 802, "calibactobj": 712, "actevalobj": {"id": 412, "_entity": "epa_actevalobj"}}],
             "pbs_flowrutask": [{"id": 1001, "taskstatus": "40"}],
             "epa_calibrecord": [{"id": 1101, "flowrutask": 1001, "actevalobj": 411, "calibgroup": 801, "calibactivity": 601,
               "csop": 92.5, "clop": "1", "csoplevel": {"id": 81, "_entity": "hbss_perflevel"}, "modifytime": "2024-12-05"}]}
            """);
        // Org 10 matches file 901's pmdorg, and 413 with file 903 in org 11 is expected to be
        // absent.
        RequestContext.set(5L, 10L);
        ListView.defineColumn("calibactivity", true);
        ListView.defineColumn("calibgroup", true);
        list = ListView.create("epa_actevalobj", null, new CalibEvalObjList());
        list.open();
    }

    @Test
    void showsTheLastCalibrationResultAndTheLevelNamesOfTheUsersObjects() {
        // Row 411 shows csop 92.5 and clop S from record 1101 rather than its own csop 80 and
        // empty clop. The names come through links 711 and 831.
        assertTrue(list.getRecords().stream().anyMatch(r -> r.matches(
            "epa_actevalobj: row 411: .*oclop=A, clop=S, .*csop=92.5, .*calibactivity=年度校准, calibgroup=研发组")));
        // 412 shows its own clop "3" as B.
        assertTrue(list.getRecords().stream().anyMatch(r -> r.matches("epa_actevalobj: row 412: .*oclop=B, clop=B, .*calibgroup=产品组")));
        assertFalse(list.getRecords().stream().anyMatch(r -> r.startsWith("epa_actevalobj: row 413")));
    }

    @Test
    void endingCalibrationTakesTheRecordAndRefusesAnObjectOfACalibratingGroup() {
        list.select(411L, 412L);
        // Both rows go through one operation, and the message sums them: two in total, one success
        // and one failure.
        list.invokeOperation("donothing_calibend");

        assertTrue(list.getRecords().contains(
            "epa_actevalobj: showMessage 数据总条数：2，成功：1，失败：1。 | 员工乙（E002）：所在校准组正在校准中，不支持结束校准。"));
        DynamicObject ended = Store.row("epa_actevalobj", 411L);
        // The ended object leaves calibration and takes clop "1" from the record, while its
        // activity link 711 moves to status 30.
        assertFalse(ended.getBoolean("incalib"));
        assertEquals("1", ended.getString("clop"));
        assertEquals("30", Store.row("epa_calibactobj", 711L).getString("status"));
    }
}
