/*
 * Tests the check-result dialog plug-in: the tips text depends on the opKey param, and the
 * downerrorinfo operation adds a download action only when a downloadurl is given. open builds the
 * dialog with no parent, opens it and at once invokes downerrorinfo, so each test compares the
 * full record list in order.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The failed check's message follows the operation; the error file goes to the browser only when there is one. */
class DataCheckShowEditTest {

    @BeforeEach
    void reset() {
        Store.reset();
        // tips is declared as a Hint, whose setConent call is what the records show.
        FormView.defineControl("tips", Hint.class);
    }

    private static FormView open(String opKey, String url) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epa_check_show");
        p.setCustomParam("opKey", opKey);
        // In the second test the url is null and is set as is.
        p.setCustomParam("downloadurl", url);
        FormView view = FormView.create(p, null, new DataCheckShowEdit());
        view.open();
        view.invokeOperation("downerrorinfo");
        return view;
    }

    @Test
    void showsTheMessageOfTheOperationAndHandsOverTheErrorFile() {
        // unifieddist gives the unified-distribution failure text, and the url comes back
        // unchanged in the addAction line.
        assertEquals(List.of("epa_check_show: tips.setConent(统一派发失败，请核对详情后重试。)", "epa_check_show: invokeOperation downerrorinfo",
            "epa_check_show: addAction download /download/errors.xlsx", "epa_check_show: downerrorinfo done"),
            open("unifieddist", "/download/errors.xlsx").getRecords());
    }

    @Test
    void withoutAFileNothingIsDownloaded() {
        // startup gives the generic start-failure text, and no addAction line appears between the
        // invoke and done records.
        assertEquals(List.of("epa_check_show: tips.setConent(启动失败，请核对后重试。)", "epa_check_show: invokeOperation downerrorinfo",
            "epa_check_show: downerrorinfo done"), open("startup", null).getRecords());
    }
}
