/*
 * Stored status codes of an evaluation object; the counting queries in this module drop Exited by
 * its code so objects that left are not counted.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

/**
 * 评估对象考核状态（epa_actevalobj.assessstaus）
 */
public enum AssessStausEnum {

    /** 已加入 */
    JOINED("10"),
    /** 进行中 */
    HAVE_IN_HAND("20"),
    /** 考核完成 */
    COMPLETED("30"),
    /** 已退出 */
    Exited("40");

    private final String status;

    AssessStausEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return this.status;
    }
}
