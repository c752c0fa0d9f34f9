/*
 * Runs one operation on a verification bill opened in edit mode and reads back the skip flag that
 * the plug-in writes into the operation option. The cases vary the bill group and the operation.
 */
package kd.opmc.epa.formplugin.web.coordination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** Confirming an information-change (1120) bill skips the must-input check; other groups and operations keep it. */
class PerffileCoordVerifyEditTest {

    /**
     * Each run opens its own view and passes a fresh option, so a flag can only come from that
     * run.
     */
    private static OperateOption run(long billId, String operation) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("epa_empcoordverifbill");
        p.setPkId(billId);
        p.setStatus(OperationStatus.EDIT);
        FormView view = FormView.create(p, null, new PerffileCoordVerifyEdit());
        view.open();
        OperateOption option = OperateOption.create();
        view.invokeOperation(operation, option);
        return option;
    }

    @Test
    void onlyConfirmingAnInfoChangeBillSkipsTheCheck() {
        Store.reset();
        Store.seed("{\"epa_empcoordverifbill\": [{\"id\": 11, \"group\": \"1120\"}, {\"id\": 12, \"group\": \"1010\"}]}");

        // Only bill 11 of group 1120 under confirmeffect gets the string true. Bill 12 of group
        // 1010, and a save on bill 11, leave the variable unset.
        assertEquals("true", run(11L, "confirmeffect").getVariableValue("effect_skip_validate"));
        assertNull(run(12L, "confirmeffect").getVariableValue("effect_skip_validate"));
        assertNull(run(11L, "save").getVariableValue("effect_skip_validate"));
    }
}
