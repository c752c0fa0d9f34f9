/*
 * Name and score of one area's subtotal for the submit confirmation dialog; the score is a
 * BigDecimal so the subtotal keeps its exact scale, and both fields are null until set.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.math.BigDecimal;

/**
 * 提交确认框中展示的一个区域小计：区域名称与区域得分
 */
public class EvalSubmitShowInfoDto {

    private String name;

    private BigDecimal score;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getScore() {
        return this.score;
    }

    public void setScore(BigDecimal score) {
        this.score = score;
    }
}
