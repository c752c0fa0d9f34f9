/*
 * Opens the adjustment-info plug-in on stored data, and provides the open helper that the add/sub
 * area test reuses. open clears the store, seeds row 6001 under the given form id with scores and
 * two indicator rows, and opens it by primary key in VIEW status with the given plug-in. The test
 * checks that atcs and atcl come through unchanged and that the plug-in records no view calls.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

public class EvalAdjustmentInfoEditTest {

    /** The stored adjustment info (row 6001, two indicator rows) opened in a form of that id with the plug-in. */
    public static FormView open(String formId, IFormPlugin plugin) {
        // Clearing first makes row 6001 the only row under formId.
        Store.reset();
        Store.seed("{\"" + formId + "\": [{\"id\": 6001, \"batcs\": 86.50, \"atv\": 3.50, \"atcs\": 90.00, \"atcl\": \"1\","
            + " \"entryentity\": [{\"indctrname\": \"营收增长\", \"weight\": 60.00}, {\"indctrname\": \"客户满意度\", \"weight\": 40.00}]}]}");
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        p.setPkId(6001L);
        p.setStatus(OperationStatus.VIEW);
        FormView view = FormView.create(p, null, plugin);
        view.open();
        return view;
    }

    @Test
    void showsTheStoredAdjustmentAsItIs() {
        FormView view = open("epa_evaladjinfo", new EvalAdjustmentInfoEdit());
        // compareTo ignores scale, so the stored 90.00 equals 90.
        assertEquals(0, new BigDecimal("90").compareTo((BigDecimal) view.getModel().getValue("atcs")));
        assertEquals("1", view.getModel().getValue("atcl"));
        // A plug-in that only shows stored data issues no recorded view calls.
        assertEquals(0, view.getRecords().size());
    }
}
