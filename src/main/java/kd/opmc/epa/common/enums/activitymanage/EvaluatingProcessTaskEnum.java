package kd.opmc.epa.common.enums.activitymanage;

/**
 * Statuses of a flow task ("taskstatus") during evaluation, with the codes of the flow task status.
 */
public enum EvaluatingProcessTaskEnum {
    PROCESSED("40");

    private final String code;

    EvaluatingProcessTaskEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
