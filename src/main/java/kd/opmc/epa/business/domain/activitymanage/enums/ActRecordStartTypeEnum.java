/*
 * Two start modes for a node record, each paired with the code string stored in the starttype
 * field.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

/**
 * 评估对象节点记录的启动方式（starttype）
 */
public enum ActRecordStartTypeEnum {

    /** 自动启动 */
    AUTO_START("1"),
    /** 手动启动 */
    MANUAL_START("2");

    private final String code;

    ActRecordStartTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
