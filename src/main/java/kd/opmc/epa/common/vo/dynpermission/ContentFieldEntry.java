/*
 * A mutable bean that a ContentAreaEntry holds in its field list. It carries the field's two ids,
 * three yes/no permissions, three setting codes and an order number.
 */
package kd.opmc.epa.common.vo.dynpermission;

/**
 * The permission of one field of a content area at a flow node: whether it is shown, modifiable
 * and required, and how the node may change each of these settings.
 */
public class ContentFieldEntry {
    /**
     * The field id can be compared with FieldEnum values such as WEIGHT; areaFieldInsId is a
     * second id kept beside it.
     */
    private Long areaFieldId;
    private Long areaFieldInsId;
    /**
     * Kept only for the summary area of a batch score adjustment node.
     */
    private String areaFieldName;
    /**
     * Like the area flags, these are Boolean wrappers that stay null until set, so a caller must
     * handle null before unboxing or using them in a condition.
     */
    private Boolean fieldDisplay;
    private Boolean fieldModify;
    private Boolean fieldMustInput;
    /**
     * One setting code per permission, stored as plain strings and not checked here. Among the
     * enums, the display codes run from "1" to "3", while the update and required codes also allow
     * "0".
     */
    private String fieldDisplaySetting;
    private String fieldUpdateSetting;
    private String fieldRequiredSetting;
    /**
     * Order number, null until set.
     */
    private Integer seq;

    public Long getAreaFieldId() {
        return this.areaFieldId;
    }

    public void setAreaFieldId(Long areaFieldId) {
        this.areaFieldId = areaFieldId;
    }

    public Long getAreaFieldInsId() {
        return this.areaFieldInsId;
    }

    public void setAreaFieldInsId(Long areaFieldInsId) {
        this.areaFieldInsId = areaFieldInsId;
    }

    public String getAreaFieldName() {
        return this.areaFieldName;
    }

    public void setAreaFieldName(String areaFieldName) {
        this.areaFieldName = areaFieldName;
    }

    public Boolean getFieldDisplay() {
        return this.fieldDisplay;
    }

    public void setFieldDisplay(Boolean fieldDisplay) {
        this.fieldDisplay = fieldDisplay;
    }

    public Boolean getFieldModify() {
        return this.fieldModify;
    }

    public void setFieldModify(Boolean fieldModify) {
        this.fieldModify = fieldModify;
    }

    public Boolean getFieldMustInput() {
        return this.fieldMustInput;
    }

    public void setFieldMustInput(Boolean fieldMustInput) {
        this.fieldMustInput = fieldMustInput;
    }

    public String getFieldDisplaySetting() {
        return this.fieldDisplaySetting;
    }

    public void setFieldDisplaySetting(String fieldDisplaySetting) {
        this.fieldDisplaySetting = fieldDisplaySetting;
    }

    public String getFieldUpdateSetting() {
        return this.fieldUpdateSetting;
    }

    public void setFieldUpdateSetting(String fieldUpdateSetting) {
        this.fieldUpdateSetting = fieldUpdateSetting;
    }

    public String getFieldRequiredSetting() {
        return this.fieldRequiredSetting;
    }

    public void setFieldRequiredSetting(String fieldRequiredSetting) {
        this.fieldRequiredSetting = fieldRequiredSetting;
    }

    public Integer getSeq() {
        return this.seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }
}
