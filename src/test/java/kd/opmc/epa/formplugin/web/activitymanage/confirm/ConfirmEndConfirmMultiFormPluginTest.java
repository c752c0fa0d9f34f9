/*
 * Tests the multi-row end-confirmation dialog ConfirmEndConfirmMultiFormPlugin. open() seeds
 * confirming results, declares the dialog's base-data references, binds the plugin to the dialog
 * form, selects 404, 406 and 407 in the confirming list and runs confirm_endconfirm. The list and
 * its last opened child are kept for each test. The tests check that a score sets its level, that
 * an out-of-range score clears only its own row, that a missing level stops the whole batch with
 * nothing stored, and what a good confirm writes; text() joins node status, confirmed score and
 * level.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

class ConfirmEndConfirmMultiFormPluginTest {

    private ListView list;
    private FormView dialog;

    @BeforeEach
    void open() {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.CONFIRMING);
        ConfirmSeed.ref("epa_confirmendmultitpl", "entryentity.actevalobj", "epa_actevalobj");
        ConfirmSeed.ref("epa_confirmendmultitpl", "entryentity.flopid", "hbss_perflevelentry");
        ConfirmSeed.ref("epa_confirmendmultitpl", "entryentity.sumperflevel", "hbss_perflevel");
        ConfirmSeed.controls(BasedataEdit.class, "flopid");
        // Binding by form key attaches the plugin when the list opens the dialog, which the test
        // never creates itself.
        FormView.bindPlugins("epa_confirmendmultitpl", ConfirmEndConfirmMultiFormPlugin.class.getName());
        list = ConfirmSeed.list(new ConfirmingList());
        list.select(404L, 406L, 407L);
        list.invokeOperation("confirm_endconfirm");
        dialog = list.lastOpenChild();
    }

    @Test
    void endsTheTerminatedResultsTogetherWithTheLevelsTheirScoresGive() {
        assertTrue(ConfirmSeed.has(dialog, "epa_confirmendmultitpl: labelap1.setText(1)"));
        // Three objects are selected but two rows arrive; 404 keeps node status 20 after the
        // confirm below.
        assertEquals(2, dialog.getModel().getEntryEntity("entryentity").size());
        // 95.5 on row 0 sets level 1 from the score.
        dialog.getModel().setValue("fsop", new BigDecimal("95.5"), 0);
        assertEquals("1", dialog.getModel().getValue("flop", 0));
        dialog.fireRowClick("entryentity", 1);
        // 120.5 is outside 0~100, so an error is shown; the next test shows that row is cleared.
        dialog.getModel().setValue("fsop", new BigDecimal("120.5"), 1);
        assertTrue(ConfirmSeed.has(dialog, "epa_confirmendmultitpl: showErrorNotification 已超出评估表评分限制范围：0~100。"));
        dialog.getModel().setValue("fsop", new BigDecimal("72.5"), 1);
        dialog.invokeOperation("confirm");

        // Both rows end with node status 70; 407's 72.5 gives level 3.
        assertEquals("70 95.5 1", text(406L));
        assertEquals("70 72.5 3", text(407L));
        assertEquals("20 92.5 1", text(404L));
        assertTrue(ConfirmSeed.has(list, "epa_actevalobj: showSuccessNotification 结束确认成功。"));
        assertTrue(dialog.isClosed());
    }

    @Test
    void aScoreOutOfRangeOnAnotherRowClearsThatRowOnly() {
        dialog.getModel().setValue("fsop", new BigDecimal("95.5"), 0);
        dialog.getModel().setValue("fsop", new BigDecimal("120.5"), 1);
        assertEquals(new BigDecimal("95.5"), dialog.getModel().getValue("fsop", 0));
        assertNull(dialog.getModel().getValue("fsop", 1));
    }

    @Test
    void aRowWithoutItsLevelStopsTheWholeBatch() {
        // Row 1's level is cleared, and the message names row 2 because it counts from 1.
        dialog.getModel().setValue("flop", "", 1);
        dialog.invokeOperation("confirm");
        assertTrue(dialog.getRecords().stream().anyMatch(r -> r.startsWith("epa_confirmendmultitpl: showErrorNotification 请输入第“2”行的““综合绩效确认等级””。")));
        // No stored change at all, not even for the other row.
        assertEquals(List.of(), Store.changes());
    }

    private static String text(long id) {
        // BigDecimal prints with its own scale, so 95.5 is compared as written.
        return ConfirmSeed.row("epa_actevalobj", id).getString("nodestatus") + " "
            + ConfirmSeed.row("epa_actevalobj", id).getBigDecimal("cfsop") + " " + ConfirmSeed.row("epa_actevalobj", id).getString("cflop");
    }
}
