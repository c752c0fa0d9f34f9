/*
 * Tests the single end-confirmation dialog ConfirmEndConfirmSingleFromPlugin, opened through
 * ConfirmUptResultFromPluginTest.open with object, form key, plugin and custom parameters. Ending
 * terminated result 406 with score 90.5 is checked on the object, on the new score record and in
 * the store's notes. Object 404, still in confirmation, is refused with nothing stored.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

class ConfirmEndConfirmSingleFromPluginTest {

    @Test
    void endsTheConfirmationOfATerminatedResultWithTheGivenScore() {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.CONFIRMING);
        // sscore 70 and levelSeq 3 return as the record's old score and level.
        FormView dialog = ConfirmUptResultFromPluginTest.open(406L, "epa_confirmendsingletpl",
            new ConfirmEndConfirmSingleFromPlugin(), Map.of("sscore", new BigDecimal("70"), "levelSeq", "3"));
        assertTrue(ConfirmSeed.has(dialog, "epa_confirmendsingletpl: setFormTitle 结束确认绩效结果"));
        dialog.getModel().setValue("scorefield", new BigDecimal("90.5"));
        dialog.invokeOperation("confirm");

        DynamicObject evalObj = ConfirmSeed.row("epa_actevalobj", 406L);
        // 90.5 gives level 1, and node status becomes 70 as in the multi-row dialog.
        assertEquals("70 90.5 1", evalObj.getString("nodestatus") + " " + evalObj.getBigDecimal("cfsop") + " " + evalObj.getString("cflop"));
        DynamicObject record = Store.load("epa_objsetscorerecord", new QFilter[0], "id").get(0);
        assertEquals("70 3 -> 90.5 1", record.getBigDecimal("oldscore") + " " + record.getString("oldlevel") + " -> "
            + record.getBigDecimal("score") + " " + record.getString("level"));
        assertTrue(Store.notes().contains("pss todo status 406 1"));
    }

    @Test
    void aResultStillInConfirmationCannotBeEnded() {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.CONFIRMING);
        FormView dialog = ConfirmUptResultFromPluginTest.open(404L, "epa_confirmendsingletpl",
            new ConfirmEndConfirmSingleFromPlugin(), Map.of());
        dialog.invokeOperation("confirm");
        assertTrue(ConfirmSeed.has(dialog, "epa_confirmendsingletpl: showErrorNotification 仅支持修改确认状态为“已终止”的绩效结果。"));
        // An empty change list shows the refusal came before any write.
        assertEquals(List.of(), Store.changes());
    }
}
