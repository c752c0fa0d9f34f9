/*
 * Opens the add/sub area plug-in on stored adjustment 6001 through
 * EvalAdjustmentInfoEditTest.open, under its own form id. The two indicator rows appear in seeded
 * order, and the plug-in records no view calls.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment.area;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaladjustment.EvalAdjustmentInfoEditTest;

class EvalAdjustInfoAddSubAreaEditTest {

    @Test
    void showsTheStoredAreaAsItIs() {
        FormView view = EvalAdjustmentInfoEditTest.open("epa_evaladjinfo_addsub", new EvalAdjustInfoAddSubAreaEdit());
        assertEquals(2, view.getModel().getEntryEntity("entryentity").size());
        assertEquals("客户满意度", view.getModel().getValue("indctrname", 1));
        assertEquals(0, view.getRecords().size());
    }
}
