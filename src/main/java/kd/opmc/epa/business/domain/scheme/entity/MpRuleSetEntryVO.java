/*
 * Carries one time-tag row of a summary rule: the tag, its order, its weight and the id of its
 * calc item. It can be filled from a rule entry through setCalcitem or restored field by field
 * through the plain setters.
 */
package kd.opmc.epa.business.domain.scheme.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 汇总规则的一个时间标签：标签（如 Q1、Y 或自定义标签）、顺序、权重（%）
 */
public class MpRuleSetEntryVO {

    private String timetag;

    private int index;

    private BigDecimal weight;

    /** 计算项 id，0 为未设置 */
    private long calcitemId;

    public String getTimetag() {
        return this.timetag;
    }

    public void setTimetag(String timetag) {
        this.timetag = timetag;
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public BigDecimal getWeight() {
        return this.weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }

    public long getCalcitemId() {
        return this.calcitemId;
    }

    /**
     * 计算项 id，供 JSON 往返（页面缓存）还原
     */
    public void setCalcitemId(long calcitemId) {
        this.calcitemId = calcitemId;
    }

    /**
     * 记下汇总规则分录的计算项
     */
    public void setCalcitem(DynamicObject calcitem) {
        // Only the primary key is kept, as a long, and a null calc item stores 0; the cast
        // requires a numeric primary key.
        this.calcitemId = calcitem == null ? 0L : ((Number) calcitem.getPkValue()).longValue();
    }
}
