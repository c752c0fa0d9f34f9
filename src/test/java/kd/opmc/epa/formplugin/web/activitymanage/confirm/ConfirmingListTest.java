/*
 * Tests the list of objects under confirmation. Before each test it reseeds base and confirming
 * data, creates an empty workflow execution table and opens the list. Urging asks first; on Yes it
 * creates a to-do for 404 and reports 405, which is not confirming, in the result page. Updating
 * one disagreed result opens the update dialog. Confirming it saves the new score and level,
 * writes old and new into a score record and sets status "20" again. Reconfirm restarts only
 * disagreed rows, and update refuses several rows.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Sql;
import kd.bos.standin.Store;

class ConfirmingListTest {

    private ListView list;

    @BeforeEach
    void open() {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.CONFIRMING);
        // Created empty before the list opens; no test adds rows.
        Sql.execute("CREATE TABLE T_WF_EXECUTION (FPROCINSTID BIGINT, FBUSINESSKEY VARCHAR(36))");
        list = ConfirmSeed.list(new ConfirmingList());
    }

    @Test
    void urgesTheConfirmingOneAfterAskingAndReportsTheDisagreedOne() {
        // 404 is confirming with employee E001 as current handler.
        assertTrue(list.getRecords().stream().anyMatch(r -> r.startsWith("epa_actevalobj: row 404:")
            && r.contains("nodestatus=确认中") && r.contains("currenthandler=员工甲 E001")));
        list.select(404L, 405L);
        list.invokeOperation("confirm_urge");
        // The prompt counts both selected rows, though only 404 can be urged.
        assertTrue(ConfirmSeed.has(list, "epa_actevalobj: showConfirm 已选择2人，发起催办后，对应人员将收到通知。 OKCancel callback=confirm_urge"));

        // Yes answers the prompt whose callback is confirm_urge, which runs the urge.
        list.answer(MessageBoxResult.Yes);
        DynamicObject todo = Store.load("pss_todomsg", new QFilter[0], "id").get(0);
        // The first stored to-do belongs to 404; 405 is reported with its failure message in the
        // result page instead.
        assertEquals("结果确认-催办：员工甲的确认中", todo.getString("taskname"));
        assertEquals("21", todo.getString("processor"));
        assertTrue(list.getRecords().stream().anyMatch(r -> r.contains("showForm epa_confirmtpl")
            && r.contains("405:\"仅支持对状态为“确认中”的绩效结果进行催办。\"")));
    }

    @Test
    void savesTheUpdatedResultOfTheDisagreedOneAndStartsItsConfirmationAgain() {
        updateTheResultOf405To("91.5");

        DynamicObject evalObj = ConfirmSeed.row("epa_actevalobj", 405L);
        // "20" is the same status confirm_startup sets, and the new score gives level "1".
        assertEquals("20", evalObj.getString("nodestatus"));
        assertEquals("1", evalObj.getString("cflop"));
        DynamicObject record = Store.load("epa_objsetscorerecord", new QFilter[0], "id").get(0);
        // Old 85 and level "2" come from the seeded object; new 91.5 and level "1" come from the
        // dialog, along with the reason typed there.
        assertEquals("85 2 -> 91.5 1 结果已复核", record.getBigDecimal("oldscore").toPlainString() + " " + record.getString("oldlevel")
            + " -> " + record.getBigDecimal("score") + " " + record.getString("level") + " " + record.getString("reason"));
        assertTrue(ConfirmSeed.has(list, "epa_actevalobj: showSuccessNotification 启动确认成功。"));
    }

    @Test
    void savesAWholeScoreFromTheUpdatedResult() {
        updateTheResultOf405To("91");

        DynamicObject evalObj = ConfirmSeed.row("epa_actevalobj", 405L);
        // toPlainString keeps the stored scale, so 91 must be saved as "91", not "91.0" or
        // "91.00".
        assertEquals("20 91", evalObj.getString("nodestatus") + " " + evalObj.getBigDecimal("cfsop").toPlainString());
    }

    @Test
    void reconfirmsOnlyTheDisagreedAndUpdatesOneAtATime() {
        // 408 is disagreed and restarts; 404 is confirming and gets an error line in the result.
        list.select(404L, 408L);
        list.invokeOperation("confirm_reconfirm");
        assertEquals("20", ConfirmSeed.row("epa_actevalobj", 408L).getString("nodestatus"));
        assertTrue(list.getRecords().stream().anyMatch(r -> r.contains("404:\"状态为“不认同”的数据才能再次发起确认。\"")));

        list.select(405L, 406L);
        // Two rows are selected, so the update is refused with a tip.
        list.invokeOperation("confirm_updateresult");
        assertTrue(ConfirmSeed.has(list, "epa_actevalobj: showTipNotification 不支持批量修改结果，请重新选择单条数据。"));
    }

    private void updateTheResultOf405To(String score) {
        // Binds the real plugin to the dialog form id, so the dialog the list opens runs it.
        FormView.bindPlugins("epa_confirmuptrestpl", ConfirmUptResultFromPlugin.class.getName());
        ConfirmSeed.controls(DecimalEdit.class, "scorefield");
        ConfirmSeed.controls(ComboEdit.class, "levelfield");
        list.select(405L);
        list.invokeOperation("confirm_updateresult");
        // The update dialog the list just opened for 405.
        FormView dialog = list.lastOpenChild();
        dialog.getModel().setValue("scorefield", new BigDecimal(score));
        dialog.getModel().setValue("reason", "结果已复核");
        dialog.invokeOperation("confirm");
        // Assertions on the saved result come only after the user closes the dialog.
        dialog.closeByUser();
    }
}
