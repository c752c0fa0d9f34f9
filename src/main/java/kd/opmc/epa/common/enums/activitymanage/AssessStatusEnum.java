package kd.opmc.epa.common.enums.activitymanage;

/**
 * The status of an evaluation task as shown on the evaluation page, with the badge colours. The
 * codes are those of the flow task status.
 */
public enum AssessStatusEnum {
    ASSESS_WAITING("20", "#FF991C", "#FFF5E8", "#FFD6A3"),
    ASSESSING("30", "#276FF5", "#EBF2FF", "#A8C6FF"),
    ASSESSED("40", "#1BA854", "#E8F7EE", "#A3DEBB"),
    RETURNED("50", "#FB2323", "#FFECEC", "#FFB3B3"),
    EXPIRED("60", "#666666", "#F2F2F2", "#CCCCCC"),
    PENDING("70", "#8E56FF", "#F3EEFF", "#CDB8FF");

    private final String code;
    private final String foreColor;
    private final String bgColor;
    private final String borderColor;

    AssessStatusEnum(String code, String foreColor, String bgColor, String borderColor) {
        this.code = code;
        this.foreColor = foreColor;
        this.bgColor = bgColor;
        this.borderColor = borderColor;
    }

    public String getCode() {
        return this.code;
    }

    public String getForeColor() {
        return this.foreColor;
    }

    public String getBgColor() {
        return this.bgColor;
    }

    public String getBorderColor() {
        return this.borderColor;
    }
}
