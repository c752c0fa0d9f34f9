/*
 * Serializable holder for one field's process permissions within a content area: the area field id
 * and three boxed flags for shown, editable and mandatory. Each flag is null until set, so code
 * reading it must handle null as well as true and false. This type only carries the values and
 * enforces none of them.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.io.Serializable;

/**
 * 评估页面使用的字段过程权限（内容区域下的一个字段）
 */
public class ContentFieldEntryEvaDto implements Serializable {

    /**
     * Fixed serialization version id; keep it unchanged while the four fields stay compatible, or
     * earlier serialized forms cannot be read.
     */
    private static final long serialVersionUID = 1L;

    /** 区域字段 id */
    private Long areaFieldId;

    /** 字段是否显示 */
    private Boolean fieldDisplayItem;

    /** 字段是否可修改 */
    private Boolean fieldModifyItem;

    /** 字段是否必录 */
    private Boolean fieldMustInputItem;

    public Long getAreaFieldId() {
        return this.areaFieldId;
    }

    public void setAreaFieldId(Long areaFieldId) {
        this.areaFieldId = areaFieldId;
    }

    public Boolean getFieldDisplayItem() {
        return this.fieldDisplayItem;
    }

    public void setFieldDisplayItem(Boolean fieldDisplayItem) {
        this.fieldDisplayItem = fieldDisplayItem;
    }

    public Boolean getFieldModifyItem() {
        return this.fieldModifyItem;
    }

    public void setFieldModifyItem(Boolean fieldModifyItem) {
        this.fieldModifyItem = fieldModifyItem;
    }

    public Boolean getFieldMustInputItem() {
        return this.fieldMustInputItem;
    }

    public void setFieldMustInputItem(Boolean fieldMustInputItem) {
        this.fieldMustInputItem = fieldMustInputItem;
    }
}
