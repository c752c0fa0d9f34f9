/*
 * Tests the dialog that changes the confirmed score and level of one object. The shared open
 * helper registers the decimal and combo controls and passes the parameters the confirming list
 * would pass. Those are the object id, activity 101, current score 85, level sequence "2", and the
 * ids and source the plugin reads. The yearly-period test reuses this helper. The tests set a
 * score, check the level derived from it, and check what confirm returns or refuses.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.mvc.form.FormView;

class ConfirmUptResultFromPluginTest {

    /** The update dialog of an object, as the confirming list opens it. */
    static FormView open(long evalObjId, String formId, BaseConfirmUpdateTplFromPlugin plugin, Map<String, Object> more) {
        ConfirmSeed.controls(DecimalEdit.class, "scorefield", "sop");
        ConfirmSeed.controls(ComboEdit.class, "levelfield", "lop");
        // A mutable copy, because Map.of is immutable; putAll lets more add keys or replace these
        // defaults.
        Map<String, Object> params = new HashMap<>(Map.of("actevalobj", evalObjId, "activity", 101L,
            "sscore", new BigDecimal("85"), "levelSeq", "2", "cfloplevel.id", "71", "cfsopscoresystem.id", "61", "cfsopsource", "fsop"));
        params.putAll(more);
        return ConfirmSeed.form(formId, null, null, params, plugin);
    }

    @Test
    void aTypedScorePicksItsLevelAndConfirmReturnsTheResult() {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.CONFIRMING);
        FormView dialog = open(405L, "epa_confirmuptrestpl", new ConfirmUptResultFromPlugin(), Map.of());
        // The combo is filled with the three levels of the seeded scheme.
        assertTrue(ConfirmSeed.has(dialog, "epa_confirmuptrestpl: levelfield.setComboItems([1=优秀, 2=良好, 3=合格])"));
        assertTrue(ConfirmSeed.has(dialog, "epa_confirmuptrestpl: setFormTitle 修改结果"));

        // setValue triggers the plugin's change handling; in the seeded scheme 79.5 maps to level
        // "3".
        dialog.getModel().setValue("scorefield", new BigDecimal("79.5"));
        assertEquals("3", dialog.getModel().getValue("levelfield"));
        dialog.invokeOperation("confirm");
        // Returns the typed score and the derived level as JSON.
        assertTrue(ConfirmSeed.has(dialog, "epa_confirmuptrestpl: returnDataToParent {\"score\":79.5,\"level\":\"3\"}"));
        // Confirm leaves the model not marked as changed.
        assertFalse(dialog.getModel().getDataChanged());
    }

    @Test
    void onlyADisagreedResultCanBeChanged() {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.CONFIRMING);
        // Object 404 is still confirming rather than disagreed in the seeded data, so confirm
        // fails with an error notification.
        FormView dialog = open(404L, "epa_confirmuptrestpl", new ConfirmUptResultFromPlugin(), Map.of());
        assertFalse(dialog.invokeOperation("confirm").isSuccess());
        assertTrue(ConfirmSeed.has(dialog, "epa_confirmuptrestpl: showErrorNotification 仅支持修改确认状态为“不认同”绩效结果。"));
    }
}
