/*
 * A plain mutable bean. Lists of these are stored per flow node id in DynamicPermissionConfigVO,
 * and each carries its own field permissions as ContentFieldEntry rows.
 */
package kd.opmc.epa.common.vo.dynpermission;

import java.util.ArrayList;
import java.util.List;

/**
 * The permission of one content area (an area of the assessment form, "areapageid" being its
 * area registration) at a flow node, with the permissions of its fields.
 */
public class ContentAreaEntry {
    /**
     * The registration id can be compared with AreaEnum values such as EMPINFO (1) and SUM (5);
     * areapageInsId is a separate id held beside it.
     */
    private Long areapageId;
    private Long areapageInsId;
    private String areapageInsname;
    /**
     * These flags are Boolean wrappers, so they stay null until set, and unboxing an unset flag
     * throws NullPointerException.
     */
    private Boolean areaDisplay;
    private Boolean areaModify;
    /**
     * Both settings are stored as plain strings and are not checked against any set of codes here;
     * seq is likewise null until set.
     */
    private String areaDisplaySetting;
    private String areaUpdateSetting;
    private Integer seq;
    /**
     * Starts as an empty list so field rows can be added at once. The getter hands out this same
     * list, and the setter replaces it, possibly with null.
     */
    private List<ContentFieldEntry> fieldEntries = new ArrayList<>(10);

    public Long getAreapageId() {
        return this.areapageId;
    }

    public void setAreapageId(Long areapageId) {
        this.areapageId = areapageId;
    }

    public Long getAreapageInsId() {
        return this.areapageInsId;
    }

    public void setAreapageInsId(Long areapageInsId) {
        this.areapageInsId = areapageInsId;
    }

    public String getAreapageInsname() {
        return this.areapageInsname;
    }

    public void setAreapageInsname(String areapageInsname) {
        this.areapageInsname = areapageInsname;
    }

    public Boolean getAreaDisplay() {
        return this.areaDisplay;
    }

    public void setAreaDisplay(Boolean areaDisplay) {
        this.areaDisplay = areaDisplay;
    }

    public Boolean getAreaModify() {
        return this.areaModify;
    }

    public void setAreaModify(Boolean areaModify) {
        this.areaModify = areaModify;
    }

    public String getAreaDisplaySetting() {
        return this.areaDisplaySetting;
    }

    public void setAreaDisplaySetting(String areaDisplaySetting) {
        this.areaDisplaySetting = areaDisplaySetting;
    }

    public String getAreaUpdateSetting() {
        return this.areaUpdateSetting;
    }

    public void setAreaUpdateSetting(String areaUpdateSetting) {
        this.areaUpdateSetting = areaUpdateSetting;
    }

    public Integer getSeq() {
        return this.seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public List<ContentFieldEntry> getFieldEntries() {
        return this.fieldEntries;
    }

    public void setFieldEntries(List<ContentFieldEntry> fieldEntries) {
        this.fieldEntries = fieldEntries;
    }
}
