/*
 * Carries one evaluation object's raw result (score, level, score-system id and level id) to
 * CalibGroupObjDomainService.updateCalibOCResult, which copies these values onto every
 * calibration-group object of that evaluation object.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.math.BigDecimal;

/**
 * 评估对象录入的原始结果，回写到其参与的校准组对象（ocsop、oclop 及其评分体系、绩效等级）
 */
public class CalibGroupObjOCResultBo {

    /**
     * Key used to match calibration-group objects by their actevalobj reference; when the list
     * holds this id twice, the later entry wins.
     */
    private long evaObjId;

    private BigDecimal ocsop;

    private String oclop;

    /**
     * 0 means unset: the writer stores null rather than a reference to id 0.
     */
    private long ocsopScoreSystemId;

    /**
     * Same convention as the score-system id: 0 is written as null.
     */
    private long ocsopLevelId;

    public long getEvaObjId() {
        return this.evaObjId;
    }

    public void setEvaObjId(long evaObjId) {
        this.evaObjId = evaObjId;
    }

    public BigDecimal getOcsop() {
        return this.ocsop;
    }

    public void setOcsop(BigDecimal ocsop) {
        this.ocsop = ocsop;
    }

    public String getOclop() {
        return this.oclop;
    }

    public void setOclop(String oclop) {
        this.oclop = oclop;
    }

    public long getOcsopScoreSystemId() {
        return this.ocsopScoreSystemId;
    }

    public void setOcsopScoreSystemId(long ocsopScoreSystemId) {
        this.ocsopScoreSystemId = ocsopScoreSystemId;
    }

    public long getOcsopLevelId() {
        return this.ocsopLevelId;
    }

    public void setOcsopLevelId(long ocsopLevelId) {
        this.ocsopLevelId = ocsopLevelId;
    }
}
