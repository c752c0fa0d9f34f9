/*
 * An edit plugin that only forwards afterBindData to HRDataBaseEdit and adds no behaviour of its
 * own.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment;

import java.util.EventObject;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public final class EvalAdjustmentInfoEdit extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }
}
