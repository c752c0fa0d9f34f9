/*
 * Builds the underscore-joined keys for preset area permissions; a null activity node becomes 0,
 * so (null, 3, 7, 0) gives "0_3_7_0".
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

/**
 * 预置权限的组合键：考核节点（活动节点或流程节点对应的考核节点）、节点类型、区域注册、区域字段，0 表示不区分
 */
public final class MapKeyUtils {

    public static final String SEPARATOR = "_";

    private MapKeyUtils() {
    }

    public static String getAreaCombineKey(Long activityNodeId, long nodeTypeId, long areaRegId, long areaFieldId) {
        return (activityNodeId == null ? 0L : activityNodeId) + SEPARATOR + nodeTypeId + SEPARATOR + areaRegId
                + SEPARATOR + areaFieldId;
    }
}
