/*
 * Mutable name/value pair that forms one row of the hint shown on an indicator evaluation column;
 * the no-argument constructor plus setters and the two-argument constructor build the same state.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

/**
 * 指标评估列提示的一行：名称与内容（如指标名与评分范围）
 */
public class ActEvalIndFieldItemTipsDto {

    private String name;

    private String value;

    public ActEvalIndFieldItemTipsDto() {
    }

    public ActEvalIndFieldItemTipsDto(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
