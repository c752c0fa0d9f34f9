/*
 * Opens assessment form 202 in edit mode and changes its name only in the model. It then opens the
 * confirmation dialog with that form as its parent. The stored name shows whether the dialog's
 * operation saved the parent: confirm stores the edited name, while cancel leaves the seeded one.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The zero plus/minus area confirmation: confirm saves the form that asked, anything else does not. */
class PlusMinusAreaConfConfirmPluginTest {

    private FormView form;
    private FormView dialog;

    @BeforeEach
    void open() {
        AssessRuleSeeds.seed("{'epa_assessform': [{'id': 202, 'name': '季度评估表'}]}");
        form = AssessRuleSeeds.open("epa_assessform", 202L, OperationStatus.EDIT, null, Map.of());
        form.getModel().setValue("name", "季度评估表(改)");
        // The form passed as parent is the one the dialog saves on confirm.
        dialog = AssessRuleSeeds.open("epa_plusminusconfirm", null, OperationStatus.ADDNEW, form, Map.of(),
            new PlusMinusAreaConfConfirmPlugin());
    }

    @Test
    void confirmSavesTheParentForm() {
        // The label text is set when the dialog opens, before any operation runs.
        assertTrue(dialog.getRecords().contains("epa_plusminusconfirm: labelap.setText(加减分项区：可评分值为0（评分上下限：0~0），\n确认保存？)"));
        dialog.invokeOperation("confirm");

        assertEquals("季度评估表(改)", Store.row("epa_assessform", 202L).getString("name"));
    }

    @Test
    void anotherOperationLeavesTheParentUnsaved() {
        dialog.invokeOperation("cancel");

        // Only the model was changed, so the store still holds the seeded name.
        assertEquals("季度评估表", Store.row("epa_assessform", 202L).getString("name"));
    }
}
