package kd.opmc.epa.common.vo.dynpermission;

import java.util.ArrayList;
import java.util.List;

/**
 * A permission setting saved for several execute schemes at once: the one setting and, per
 * scheme, the name and number of its copy.
 */
public class DynamicPermissionBatchVo {
    private DynamicPermissionConfigVO permissionConfigVO;
    private List<BatchPermissionProperInfo> properInfos = new ArrayList<>(10);

    public DynamicPermissionConfigVO getPermissionConfigVO() {
        return this.permissionConfigVO;
    }

    public void setPermissionConfigVO(DynamicPermissionConfigVO permissionConfigVO) {
        this.permissionConfigVO = permissionConfigVO;
    }

    public List<BatchPermissionProperInfo> getProperInfos() {
        return this.properInfos;
    }

    public void setProperInfos(List<BatchPermissionProperInfo> properInfos) {
        this.properInfos = properInfos;
    }
}
