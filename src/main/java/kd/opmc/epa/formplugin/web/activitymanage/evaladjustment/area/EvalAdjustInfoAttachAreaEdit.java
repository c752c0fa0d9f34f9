/*
 * An edit plugin whose only override, afterBindData, passes straight to HRDataBaseEdit without
 * adding any logic.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment.area;

import java.util.EventObject;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 上级与主管调整信息单（附件
 */
public final class EvalAdjustInfoAttachAreaEdit extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
}
