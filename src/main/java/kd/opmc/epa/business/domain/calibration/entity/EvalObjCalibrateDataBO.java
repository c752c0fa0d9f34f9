/*
 * Holds an evaluation object's calibration data: the calibrated score, the level as a string, a
 * level id as a long, and the loaded calibration activity and calibration group it belongs to.
 * Every field is a plain settable property with no checks.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 评估对象最近一次已处理的校准记录：校准分、校准等级（序号）、等级体系及所在校准活动、校准组
 */
public class EvalObjCalibrateDataBO {

    private BigDecimal csop;

    private String clop;

    private long csopLevel;

    /**
     * Whole loaded objects rather than ids, so a holder of this object can read any property of
     * the activity or group without another query.
     */
    private DynamicObject calibactivityDy;

    /**
     * Group counterpart of calibactivityDy, kept as a full object for the same reason.
     */
    private DynamicObject calibGroupDy;

    public BigDecimal getCsop() {
        return this.csop;
    }

    public void setCsop(BigDecimal csop) {
        this.csop = csop;
    }

    public String getClop() {
        return this.clop;
    }

    public void setClop(String clop) {
        this.clop = clop;
    }

    public long getCsopLevel() {
        return this.csopLevel;
    }

    public void setCsopLevel(long csopLevel) {
        this.csopLevel = csopLevel;
    }

    public DynamicObject getCalibactivityDy() {
        return this.calibactivityDy;
    }

    public void setCalibactivityDy(DynamicObject calibactivityDy) {
        this.calibactivityDy = calibactivityDy;
    }

    public DynamicObject getCalibGroupDy() {
        return this.calibGroupDy;
    }

    public void setCalibGroupDy(DynamicObject calibGroupDy) {
        this.calibGroupDy = calibGroupDy;
    }
}
