// Stand-in for the performance base services' area field property types.
package kd.opmc.pbs.common.enums;

/**
 * Property type of an area field ("areafield.proptype"), which decides the control drawn for it.
 * The stored text is the property type name, e.g. "AttachmentProp".
 */
public enum FieldTypeEnum {
    Attachment("AttachmentProp"),
    Basedata("BasedataProp"),
    Boolean("BooleanProp"),
    Combo("ComboProp"),
    Date("DateProp"),
    DateTimeProp("DateTimeProp"),
    Decimal("DecimalProp"),
    Integer("IntegerProp"),
    LargeTextProp("LargeTextProp"),
    Long("LongProp"),
    MulComboProp("MulComboProp"),
    MuliLangGlTextProp("MuliLangGlTextProp"),
    MuliLangText("MuliLangTextProp"),
    Text("TextProp"),
    TextAreaProp("TextAreaProp");

    private final String propType;

    FieldTypeEnum(String propType) {
        this.propType = propType;
    }

    /** The type stored as propType, or null for an unknown one. */
    public static FieldTypeEnum getFieldPropEnum(String propType) {
        for (FieldTypeEnum type : values()) {
            if (type.propType.equals(propType)) {
                return type;
            }
        }
        return null;
    }
}
