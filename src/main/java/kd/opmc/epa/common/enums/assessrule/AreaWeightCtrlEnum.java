package kd.opmc.epa.common.enums.assessrule;

/**
 * How the area weights of an assessment form are set ("areaweightctrl").
 */
public enum AreaWeightCtrlEnum {
    AREA_WEIGHT_EQ_100PER("1"),
    AREA_WEIGHT_AVERAGE("2");

    private final String value;

    AreaWeightCtrlEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
