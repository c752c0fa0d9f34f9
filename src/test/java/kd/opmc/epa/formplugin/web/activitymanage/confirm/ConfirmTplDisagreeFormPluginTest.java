/*
 * Opens the disagree dialog as a child of a confirm page whose plugin is also its close callback
 * under the key "disagree". Each test resets the store and builds a fresh page and dialog. It then
 * invokes confirm and checks what closedCallBack received once the dialog is closed.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The disagree dialog: confirm sends a given reason back to the confirm page and refuses an empty one. */
class ConfirmTplDisagreeFormPluginTest {

    /** The confirm page that opened the dialog; keeps what came back. */
    static final class ConfirmPage extends AbstractFormPlugin {
        /**
         * Null until closedCallBack runs with return data; the second test expects it still null
         * after a failed confirm and close.
         */
        Object returned;

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            this.returned = e.getReturnData();
        }
    }

    /**
     * JUnit makes a new instance per test method, so returned never carries over between tests.
     */
    private final ConfirmPage confirmPage = new ConfirmPage();
    private FormView dialog;

    @BeforeEach
    void open() {
        // Clears stored data so each dialog starts from nothing.
        Store.reset();
        // The page is built first with confirmPage as its plugin, so the dialog's parent and its
        // callback target are the same form.
        FormShowParameter pageParameter = new FormShowParameter();
        pageParameter.setFormId("epa_confirmtpl");
        FormView page = FormView.create(pageParameter, null, confirmPage);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epa_confirmdisagree");
        // Ties closing the dialog to confirmPage.closedCallBack under the action key "disagree".
        parameter.setCloseCallBack(new CloseCallBack(confirmPage, "disagree"));
        dialog = FormView.create(parameter, page, new ConfirmTplDisagreeFormPlugin());
        dialog.open();
    }

    @Test
    void confirmSendsTheReasonBackToTheConfirmPage() {
        dialog.getModel().setValue("reason", "目标偏高");
        // Close follows confirm so the callback carries whatever confirm set as return data.
        OperationResult result = dialog.invokeOperation("confirm");
        dialog.close();

        assertTrue(result.isSuccess());
        assertEquals("目标偏高", confirmPage.returned);
    }

    @Test
    void confirmWithoutAReasonMarksTheFieldAndFails() {
        // No reason was set, so the field is empty.
        OperationResult result = dialog.invokeOperation("confirm");

        assertFalse(result.isSuccess());
        assertTrue(dialog.getRecords().contains("epa_confirmdisagree: showFieldTip Error reason: 值不能为空"));
        // Closing after the failed confirm must hand no reason back.
        dialog.close();
        assertNull(confirmPage.returned);
    }
}
