/*
 * Works out which fields of one content area a running flow node may show. The run node leads to
 * its node definition. When no config is passed, it also leads through the process and its
 * activity to the activity's dynamic permission. The definition's content areas are matched to the
 * area config by id, and their field entries are turned into field numbers read from
 * epa_areafield.
 */
package kd.opmc.epa.business.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

/**
 * 评估的整体权限
 */
public final class EvalOverallPermUtils {

    private EvalOverallPermUtils() {
    }

    /**
     * 运行节点对区域中各字段的显示权限：字段编码 -> 是否显示。权限取动态权限中该节点定义的内容区域，
     * configVO 为空时按节点所在考核活动的动态权限读取；没有配置的字段不在结果中
     */
    public static Map<String, Boolean> getSonPermMapByRunnode(DynamicObject areaConf, DynamicPermissionConfigVO configVO,
            Long runNodeId) {
        Map<String, Boolean> permMap = new HashMap<>(16);
        DynamicObject runNode = runNodeId == null ? null : BusinessDataServiceHelper.loadSingle(runNodeId, "pbs_flowrunode");
        // A null runNodeId, a run node that cannot be loaded or a null areaConf gives an empty
        // map.
        if (areaConf == null || runNode == null) {
            return permMap;
        }
        long defNodeId = runNode.getLong("flownodedef.id");
        DynamicPermissionConfigVO permission = configVO;
        if (permission == null) {
            DynamicObject proc = BusinessDataServiceHelper.loadSingle(runNode.getLong("flowruproc.id"), "pbs_flowruproc");
            DynamicObject activity = proc == null ? null
                    : BusinessDataServiceHelper.loadSingle(proc.getLong("activity.id"), "epa_activity");
            if (activity == null) {
                return permMap;
            }
            permission = new DynPermissionConfigService().getDynamicPermissions(activity.getLong("dynamicpermission.id"),
                    Collections.singletonList(defNodeId));
        }
        // A node definition with no content areas yields no fields and therefore an empty map.
        List<ContentAreaEntry> areas = permission.getContentAreaEntriesMap().getOrDefault(defNodeId, Collections.emptyList());
        // Areas are matched by areapageInsId against the area config's id, and a null
        // areapageInsId never matches.
        List<ContentFieldEntry> fields = areas.stream()
                .filter(area -> area.getAreapageInsId() != null && area.getAreapageInsId() == areaConf.getLong("id"))
                .flatMap(area -> area.getFieldEntries().stream()).collect(Collectors.toList());
        Map<Long, String> fieldNumbers = new HashMap<>(fields.size());
        // All field numbers are loaded in one query, keyed by area field id.
        for (DynamicObject areaField : BusinessDataServiceHelper.load("epa_areafield", "id,number", new QFilter[]{
            new QFilter("id", "in", fields.stream().map(ContentFieldEntry::getAreaFieldId).collect(Collectors.toList()))})) {
            fieldNumbers.put(areaField.getLong("id"), areaField.getString("number"));
        }
        for (ContentFieldEntry field : fields) {
            String number = fieldNumbers.get(field.getAreaFieldId());
            // Field entries whose area field cannot be loaded are skipped.
            if (number != null) {
                // A field is shown unless its display flag is explicitly false, so null counts as
                // shown. If two entries name the same field, the later one wins.
                permMap.put(number, !Boolean.FALSE.equals(field.getFieldDisplay()));
            }
        }
        return permMap;
    }
}
