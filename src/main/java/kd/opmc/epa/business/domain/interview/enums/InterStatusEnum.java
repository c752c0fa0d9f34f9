/*
 * Interview object status codes: 20 means in progress and 30 means finished. Ending an interview
 * moves a status from 20 to 30.
 */
package kd.opmc.epa.business.domain.interview.enums;

/**
 * 面谈对象（epa_interviewobj）的面谈状态 interstatus
 */
public enum InterStatusEnum {

    /** 面谈中 */
    HAVE_IN_HAND("20"),
    /** 已结束 */
    FINISHED("30");

    private final String status;

    InterStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return this.status;
    }
}
