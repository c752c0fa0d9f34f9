/*
 * Serializable holder for one content area's process permissions on the evaluation page. It names
 * the area type and the area instance it refers to, says whether the area is shown and whether it
 * can be edited, and holds the permission of each field inside the area. The two flags are boxed
 * Booleans, so an unset flag is null rather than false, and readers must handle null themselves.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 评估页面使用的区域过程权限（动态权限配置中某节点的一个内容区域）
 */
public class ContentAreaEntryEvaDto implements Serializable {

    /**
     * Fixed serialization version id; serialized instances stay readable only while it is left
     * unchanged and the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /** 区域页面（区域类型）id */
    private Long areaPageId;

    /** 区域实例（考核表区域配置）id */
    private Long areaPageInsId;

    /** 区域是否显示 */
    private Boolean areaDisplayItem;

    /** 区域是否可修改 */
    private Boolean areaModifyItem;

    /** 区域下字段的权限 */
    private List<ContentFieldEntryEvaDto> contentfieldentry = new ArrayList<>(10);

    public Long getAreaPageId() {
        return this.areaPageId;
    }

    public void setAreaPageId(Long areaPageId) {
        this.areaPageId = areaPageId;
    }

    public Long getAreaPageInsId() {
        return this.areaPageInsId;
    }

    public void setAreaPageInsId(Long areaPageInsId) {
        this.areaPageInsId = areaPageInsId;
    }

    public Boolean getAreaDisplayItem() {
        return this.areaDisplayItem;
    }

    public void setAreaDisplayItem(Boolean areaDisplayItem) {
        this.areaDisplayItem = areaDisplayItem;
    }

    public Boolean getAreaModifyItem() {
        return this.areaModifyItem;
    }

    public void setAreaModifyItem(Boolean areaModifyItem) {
        this.areaModifyItem = areaModifyItem;
    }

    /**
     * Returns the live list, which starts empty with capacity 10, so callers can append field
     * permissions to it directly; it is null only if the setter was given null.
     */
    public List<ContentFieldEntryEvaDto> getContentfieldentry() {
        return this.contentfieldentry;
    }

    public void setContentfieldentry(List<ContentFieldEntryEvaDto> contentfieldentry) {
        this.contentfieldentry = contentfieldentry;
    }
}
