/*
 * Creates the calibration employee page without a parent and tries to open it. open returns false,
 * the first record is the cancellation, and no other form is shown.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The calibration employee page checks the licence before it opens; the stand-in licence refuses. */
class CalibEvalObjManagePluginTest {

    @Test
    void theLicenceCheckKeepsThePageClosed() {
        Store.reset();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epa_calibemployeemanage");
        FormView page = FormView.create(p, null, new CalibEvalObjManagePlugin());

        // open reports false when the page is cancelled while opening.
        assertFalse(page.open());
        assertTrue(page.getRecords().get(0).startsWith("epa_calibemployeemanage: open cancelled: "));
        // No showForm record means the cancelled page opened no further form.
        assertFalse(page.getRecords().stream().anyMatch(r -> r.contains("showForm")));
    }
}
