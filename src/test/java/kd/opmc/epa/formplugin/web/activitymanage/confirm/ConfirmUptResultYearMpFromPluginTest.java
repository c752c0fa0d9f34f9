/*
 * Tests the update dialog variant that edits two score and level pairs at once, sop/lop and
 * scorefield/levelfield. It reuses the base helper on disagreed object 405, adding sop 84 and lop
 * "2". modtype chooses which pairs are editable. With none chosen, all four fields are hidden and
 * confirm fails. With "1,2" both pairs show, sop is range-checked and a score fills its level.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

class ConfirmUptResultYearMpFromPluginTest {

    private FormView open() {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.CONFIRMING);
        return ConfirmUptResultFromPluginTest.open(405L, "epa_confirmuptrestpl_mp", new ConfirmUptResultYearMpFromPlugin(),
            Map.of("sop", new BigDecimal("84"), "lop", "2"));
    }

    @Test
    void changesThisPeriodsAndTheConfirmedResultTogether() {
        FormView dialog = open();
        assertTrue(ConfirmSeed.has(dialog, "epa_confirmuptrestpl_mp: lop.setComboItems([1=优秀, 2=良好, 3=合格])"));
        dialog.getModel().setValue("modtype", "1,2");
        assertTrue(ConfirmSeed.has(dialog, "epa_confirmuptrestpl_mp: setVisible true levelfield"));
        // 130.5 lies outside the form's 0 to 100 range, so a field error appears on sop.
        dialog.getModel().setValue("sop", new BigDecimal("130.5"));
        assertTrue(ConfirmSeed.has(dialog, "epa_confirmuptrestpl_mp: showFieldTip Error sop: 已超出评估表评分限制范围：0~100。"));
        dialog.getModel().setValue("sop", new BigDecimal("93.5"));
        // The valid 93.5 sets lop to level "1".
        assertEquals("1", dialog.getModel().getValue("lop"));
        // 80.5 yields level "2", while 79.5 yields "3" in the base test.
        dialog.getModel().setValue("scorefield", new BigDecimal("80.5"));

        dialog.invokeOperation("confirm");
        // Return data carries both pairs, the modtype and a "true" flag that tells the parent the
        // data came from this dialog.
        assertTrue(ConfirmSeed.has(dialog, "epa_confirmuptrestpl_mp: returnDataToParent {\"score\":80.5,"
            + "\"fromConfirmUptResultYearMpFormPlugin\":\"true\",\"sop\":93.5,\"level\":\"2\",\"modType\":\"1,2\",\"lop\":\"1\"}"));
    }

    @Test
    void keepsAtLeastOneItemToChangeAndAsksForTheMissingLevels() {
        FormView dialog = open();
        // No modtype is chosen at first, so all four fields are hidden and confirm fails.
        assertTrue(ConfirmSeed.has(dialog, "epa_confirmuptrestpl_mp: setVisible false lop,sop,levelfield,scorefield"));
        assertFalse(dialog.invokeOperation("confirm").isSuccess());
        dialog.getModel().setValue("modtype", "1,2");
        // Both levels are cleared after choosing both pairs; the error then names both missing
        // levels in one message.
        dialog.getModel().setValue("lop", null);
        dialog.getModel().setValue("levelfield", null);
        assertFalse(dialog.invokeOperation("confirm").isSuccess());
        assertTrue(ConfirmSeed.has(dialog, "epa_confirmuptrestpl_mp: showErrorNotification 请填写““本周期确认等级”、“年度确认等级””。"));
    }
}
