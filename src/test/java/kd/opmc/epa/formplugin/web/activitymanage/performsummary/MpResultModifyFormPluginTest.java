/*
 * Tests the dialog that overrides summary results for objects waiting for summary, opened from the
 * epa_tobeperfsum list with three object ids. Before each test the store and score grid are
 * seeded, the parent and the dialog are opened, and a reason is set on the first row only. On
 * confirm, each object still waiting gets the new score, a generation way and a modify log.
 * Objects that cannot be found are reported, and the dialog returns data to its parent.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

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
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.activitymanage.evaluated.EvalSeed;

class MpResultModifyFormPluginTest {

    /**
     * The parent view the dialog is opened from.
     */
    private FormView list;

    /**
     * The result-override form under test.
     */
    private FormView dialog;

    @BeforeEach
    void open() {
        SummarySeed.reset("{}");
        EvalSeed.scoreGrid();
        EvalSeed.ref("epa_modifympeval", "assessobjectentryentity.evalobj", "epa_actevalobj");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epa_tobeperfsum");
        list = FormView.create(p, null);
        list.open();
        dialog = EvalSeed.open("epa_modifympeval", list, Map.of("activity", 107L, "evalObjectIds", List.of(501L, 502L, 503L), "nodeindex", 2),
            new MpResultModifyFormPlugin());
        // Row 0 gets a reason; rows 1 and 2 get an empty string. The saved logs later show that an
        // empty reason is accepted.
        for (int row = 0; row < 3; row++) {
            dialog.getModel().setValue("reason", row == 0 ? "复核调整" : "", row);
        }
    }

    @Test
    void savesTheOverriddenResultsWithAModifyLogAndTellsTheList() {
        // Row 1 (object 502) is preloaded with its current score of 76.6.
        assertEquals(new BigDecimal("76.6"), dialog.getModel().getEntryEntity("assessobjectentryentity").get(1).getBigDecimal("scorefield"));
        dialog.getModel().setValue("scorefield", new BigDecimal("88.26"), 0);
        dialog.getModel().setValue("scorefield", new BigDecimal("95"), 2);
        dialog.invokeOperation("comfirm");

        DynamicObject changed = Store.row("epa_actevalobj", 501L);
        // 88.26 is stored as 88.3, so the score is rounded to one decimal (cutting would give
        // 88.2). Its level is "2".
        assertEquals(new BigDecimal("88.3"), changed.getBigDecimal("mpsop"));
        assertEquals("2", changed.getString("mplop"));
        // Generation way "3" marks a manual change, where the import test sets "2".
        assertEquals("3", changed.getString("mpsopgenway"));
        // 503 is not on the waiting-for-summary list, so the 95 entered for it is dropped.
        assertNull(Store.row("epa_actevalobj", 503L).getBigDecimal("mpsop"));
        List<DynamicObject> logs = Store.load("epa_mpresultmodifylog", new QFilter[0], "id");
        assertEquals(List.of("复核调整", ""), logs.stream().map(log -> log.getString("reason")).toList());
        // 3 rows, 2 saved and 1 failed. The dialog also passes 1 back to its parent.
        assertTrue(dialog.getRecords().containsAll(List.of("epa_modifympeval: showMessage 数据总条数：3，成功：2，失败：1。 | "
            + "员工丙（E003）： “结果汇总>待汇总”列表找不到该数据，操作失败。", "epa_modifympeval: returnDataToParent 1")));
    }

    @Test
    void anObjectDeletedMeanwhileIsReportedAndTheOthersSaved() {
        dialog.getModel().setValue("scorefield", new BigDecimal("88.26"), 0);
        dialog.getModel().setValue("scorefield", new BigDecimal("95"), 2);
        // 503 is deleted after the edits and before confirm. The result is the same as when it is
        // missing from the list.
        Store.delete("epa_actevalobj", 503L);
        dialog.invokeOperation("comfirm");

        assertEquals(new BigDecimal("88.3"), Store.row("epa_actevalobj", 501L).getBigDecimal("mpsop"));
        assertTrue(dialog.getRecords().contains("epa_modifympeval: showMessage 数据总条数：3，成功：2，失败：1。 | "
            + "员工丙（E003）： “结果汇总>待汇总”列表找不到该数据，操作失败。"));
    }

    @Test
    void aMissingOrOutOfRangeScoreIsRefused() {
        // 20000 is out of range on row 0, and row 2 (503) still has no score.
        dialog.getModel().setValue("scorefield", new BigDecimal("20000"), 0);
        dialog.invokeOperation("comfirm");

        // Both confirm errors are joined by \r\n into one message, after an earlier error raised
        // on edit. The operation is then cancelled.
        assertTrue(dialog.getRecords().containsAll(List.of("epa_modifympeval: showErrorNotification 汇总得分已超出分数限制范围：-10000~10000。",
            "epa_modifympeval: showErrorNotification 员工甲（E001）：“汇总得分”已超出分数范围：-10000~10000。\r\n请填写“员工丙”（E003）的汇总得分。",
            "epa_modifympeval: comfirm cancelled")));
        // An empty change set shows the refused confirm wrote nothing.
        assertTrue(Store.changes().isEmpty());
    }
}
