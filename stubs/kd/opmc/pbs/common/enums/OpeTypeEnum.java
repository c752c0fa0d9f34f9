// Stand-in for the performance base services' comparison operators of calibration ratio rules.
package kd.opmc.pbs.common.enums;

/** Operator of a calibration ratio bound ("opeone"/"opetwo"), stored as its symbol. */
public enum OpeTypeEnum {
    LESSTHAN("<"),
    LESSTHANOREQUAL("<="),
    EQUAL("="),
    GREATERTHANOREQUAL(">="),
    GREATERTHAN(">");

    private final String value;

    OpeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /** The operator stored as value, or null for an unknown one. */
    public static OpeTypeEnum valueToEnum(String value) {
        for (OpeTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
