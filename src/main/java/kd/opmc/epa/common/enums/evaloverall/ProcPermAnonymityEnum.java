package kd.opmc.epa.common.enums.evaloverall;

/**
 * Whether a flow node hides its evaluators ("anonymous"); a node without the setting is
 * "not_anonymous".
 */
public enum ProcPermAnonymityEnum {
    ANONYMOUS("anonymous");

    private final String code;

    ProcPermAnonymityEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
