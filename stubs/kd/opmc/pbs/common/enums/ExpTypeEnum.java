// Stand-in for the performance base services' calibration ratio expression types.
package kd.opmc.pbs.common.enums;

/**
 * Expression type of a calibration ratio rule row ("exptype"): "1" a single custom bound, "3" a
 * range between two bounds ("2", no limit, needs no counts).
 */
public enum ExpTypeEnum {
    DEFAULT("1"),
    BETWEEN("3");

    private final String value;

    ExpTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
