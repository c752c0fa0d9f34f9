package kd.opmc.epa.common.enums.activitymanage;

/**
 * How an activity's yearly summary is made ("mpgenway"); "1", the default, follows the assessment
 * form.
 */
public enum MpGenWayEnum {
    MULTI_CYCLE_SUM("2");

    private final String code;

    MpGenWayEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
