/*
 * Its three fields are final and set only by the constructor. DynamicPermissionBatchVo keeps one
 * of these per execute scheme, beside the single shared setting.
 */
package kd.opmc.epa.common.vo.dynpermission;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The execute scheme, name and number of one permission setting saved in a batch.
 */
public class BatchPermissionProperInfo {
    private final DynamicObject executeScheme;
    private final String permissionName;
    private final String permissionNumber;

    public BatchPermissionProperInfo(DynamicObject executeScheme, String permissionName, String permissionNumber) {
        this.executeScheme = executeScheme;
        this.permissionName = permissionName;
        this.permissionNumber = permissionNumber;
    }

    public DynamicObject getExecuteScheme() {
        return this.executeScheme;
    }

    public String getPermissionName() {
        return this.permissionName;
    }

    public String getPermissionNumber() {
        return this.permissionNumber;
    }
}
