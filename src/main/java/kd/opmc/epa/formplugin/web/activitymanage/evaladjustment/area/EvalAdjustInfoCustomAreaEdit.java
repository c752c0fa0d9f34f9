/*
 * An edit plugin whose only override, afterBindData, passes straight to HRDataBaseEdit without
 * adding any logic.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment.area;

import java.util.EventObject;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 自定义调整单
 */
public final class EvalAdjustInfoCustomAreaEdit extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
}
