package kd.opmc.epa.common.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The employee information and summary areas of an assessment form ("empinfoconf", "sumconf"),
 * whose permission presets are built apart from the other areas.
 */
public class EmpSumBO {
    private DynamicObject empInfoConf;
    private DynamicObject sumConf;

    public DynamicObject getEmpInfoConf() {
        return this.empInfoConf;
    }

    public void setEmpInfoConf(DynamicObject empInfoConf) {
        this.empInfoConf = empInfoConf;
    }

    public DynamicObject getSumConf() {
        return this.sumConf;
    }

    public void setSumConf(DynamicObject sumConf) {
        this.sumConf = sumConf;
    }
}
