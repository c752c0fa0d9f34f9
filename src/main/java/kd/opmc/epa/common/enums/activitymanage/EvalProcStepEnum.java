package kd.opmc.epa.common.enums.activitymanage;

/**
 * The step of the evaluation process that opens the flow process page ("OP_SOURCE"); the code is
 * the id of the step's assessment node.
 */
public enum EvalProcStepEnum {
    IND_ASSIGN("1"),
    CALIBRATION("6");

    private final String code;

    EvalProcStepEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
