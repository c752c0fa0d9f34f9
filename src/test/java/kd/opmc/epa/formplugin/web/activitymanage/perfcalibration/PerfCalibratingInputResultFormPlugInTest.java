/*
 * Tests the dialog that enters calibration results for several objects at once, opened from the
 * calibrating list. Before each test the four objects, their calibration groups and the score grid
 * are seeded, the parent list epa_perfcalibrating is opened, and then the dialog is opened with
 * activity 101 and all four object ids. On confirm, results are written only to objects that are
 * still calibrating and whose group has not started calibrating. The outcome count is shown on the
 * parent list.
 */
package kd.opmc.epa.formplugin.web.activitymanage.perfcalibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.activitymanage.evaluated.EvalSeed;

/**
 * Objects of activity 101 in calibration (node 6): 451, 452 calibrating; 453 calibrating but its group 802 is
 * already calibrating; 454 calibrated.
 */
class PerfCalibratingInputResultFormPlugInTest {

    /**
     * The parent view; the dialog's summary message is recorded here, not on the dialog.
     */
    private FormView list;

    /**
     * The result-entry form under test.
     */
    private FormView dialog;

    @BeforeEach
    void open() {
        EvalSeed.reset("""
            {"epa_actevalobj": [
               {"id": 451, "employee": {"id": 301, "_entity": "hrpi_employee"}, "perffilev": 901, "assgroup": 21,
                "assessnode": 6, "nodestatus": "20", "assessstaus": "20", "ocsop": 82.123456, "oclop": "2"},
               {"id": 452, "employee": {"id": 302, "_entity": "hrpi_employee"}, "assessnode": 6, "nodestatus": "20", "assessstaus": "20", "ocsop": 70, "oclop": "3"},
               {"id": 453, "employee": {"id": 303, "_entity": "hrpi_employee"}, "assessnode": 6, "nodestatus": "20", "assessstaus": "20"},
               {"id": 454, "employee": {"id": 304, "_entity": "hrpi_employee"}, "assessnode": 6, "nodestatus": "30", "assessstaus": "20"}],
             "epa_calibgroup": [{"id": 801, "datastatus": "10"}, {"id": 802, "datastatus": "20"}],
             "epa_calibactobj": [{"id": 701, "status": "10"}, {"id": 703, "status": "10"}],
             "epa_calibgroupobj": [{"id": 821, "calibgroup": 801, "calibactobj": 701, "actevalobj": 451},
               {"id": 823, "calibgroup": 802, "calibactobj": 703, "actevalobj": 453}]}
            """);
        EvalSeed.scoreGrid();
        EvalSeed.ref("epa_perfcalibinput", "assessobjectentryentity.employee", "hrpi_employee");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epa_perfcalibrating");
        list = FormView.create(p, null);
        list.open();
        // The dialog gets list as its parent, which is why the confirm summary is asserted on
        // list.
        dialog = EvalSeed.open("epa_perfcalibinput", list, Map.of("activity", 101L, "evalObjectIds", List.of(451L, 452L, 453L, 454L)),
            new PerfCalibratingInputResultFormPlugIn());
    }

    @Test
    void writesTheEnteredResultsToTheObjectsStillCalibratingAndToTheirGroups() {
        // ocsop 82.123456 loads as 82.1234, so the score is cut to four decimals, not rounded
        // (rounding would give 82.1235).
        assertEquals(new BigDecimal("82.1234"), dialog.getModel().getEntryEntity("assessobjectentryentity").get(0).getBigDecimal("scorefield"));
        // Row 0 is object 451 and row 2 is object 453. Row 1 (452) keeps its loaded score of 70.
        dialog.getModel().setValue("scorefield", new BigDecimal("91.5"), 0);
        dialog.getModel().setValue("scorefield", new BigDecimal("85"), 2);
        dialog.invokeOperation("comfirm");

        DynamicObject saved = Store.row("epa_actevalobj", 451L);
        assertEquals(new BigDecimal("91.5"), saved.getBigDecimal("ocsop"));
        // The entered 91.5 maps to level "1" and level id 81. That level is written to both oclop
        // and flop.
        assertEquals("1", saved.getString("oclop"));
        assertEquals("1", saved.getString("flop"));
        assertEquals(81L, saved.getLong("ocsoplevel.id"));
        // 452 was not edited, yet it is still saved: its flop takes its existing level "3".
        assertEquals("3", Store.row("epa_actevalobj", 452L).getString("flop"));
        // Group object 821 links 451 to group 801, so it receives the same score.
        assertEquals(new BigDecimal("91.5"), Store.row("epa_calibgroupobj", 821L).getBigDecimal("ocsop"));
        // 453 is refused because its group 802 has datastatus "20". 454 is refused because its
        // nodestatus "30" means it is no longer calibrating. That gives 4 rows, 2 saved and 2
        // failed.
        assertNull(Store.row("epa_actevalobj", 453L).getBigDecimal("ocsop"));
        assertTrue(list.getRecords().contains("epa_perfcalibrating: showMessage 共4条数据，成功2条，失败2条 | "
            + "员工丙 (E003) : 已在校准组进行或完成校准，不支持对录入结果。\n员工丁 (E004) : 评估对象已不在校准中列表。"));
    }

    @Test
    void aScoreOutOfRangeIsRefusedOnEditAndOnConfirm() {
        // 12000 is outside the allowed range of -10000 to 10000. Row 1 is object 452.
        dialog.getModel().setValue("scorefield", new BigDecimal("12000"), 1);
        dialog.invokeOperation("comfirm");

        // The range is checked twice: a plain error when the value is edited, then an error naming
        // the employee on confirm, after which comfirm is cancelled.
        assertTrue(dialog.getRecords().containsAll(List.of(
            "epa_perfcalibinput: showErrorNotification “原始得分”已超出可评分范围：-10000~10000。",
            "epa_perfcalibinput: showErrorNotification 员工乙（E002）的“原始得分”已超出可评分范围：-10000~10000。",
            "epa_perfcalibinput: comfirm cancelled")));
        // Nothing is written, so 452 keeps its original score of 70.
        assertEquals(new BigDecimal("70"), Store.row("epa_actevalobj", 452L).getBigDecimal("ocsop"));
    }
}
