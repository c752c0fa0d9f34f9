/*
 * Opens the adjust confirmation under an activity page with an Opener as the close-callback
 * target, then clicks cancel and OK in turn. Cancel leaves the dialog open and returns nothing. OK
 * returns a map with isJumpDetail set to "1" and closes the dialog.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The adjust confirmation: only OK tells the activity page to jump to the detail. */
class CalibActiviteActConfirmPlginTest {

    @Test
    void okAsksTheParentToJumpToTheDetailAndCloses() {
        Store.reset();
        CalibSeed.Opener opener = new CalibSeed.Opener();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epa_calibactconfirm");
        p.setCloseCallBack(new CloseCallBack(opener, "adjust"));
        FormView dialog = FormView.create(p, CalibSeed.page("epa_calibactivity", opener), new CalibActiviteActConfirmPlgin());
        dialog.open();

        // Cancel is clicked first so the same dialog can still be tested with OK afterwards.
        dialog.fireClick("btncancel");
        assertFalse(dialog.isClosed());
        assertNull(opener.returned);

        dialog.fireClick("btnok");
        assertEquals(Map.of("isJumpDetail", "1"), opener.returned);
        assertTrue(dialog.isClosed());
    }
}
