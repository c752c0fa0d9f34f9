/*
 * An edit plugin whose only override, afterBindData, passes straight to HRDataBaseEdit without
 * adding any logic.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment.area;

import java.util.EventObject;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 通用调整信息单
 */
public final class EvalAdjustInfoGenAreaEdit extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
}
