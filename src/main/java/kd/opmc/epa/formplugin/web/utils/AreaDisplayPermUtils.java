/*
 * Works out which content areas an evaluation task may show. getNodeAreaPermMap goes from the task
 * to its flow runtime node, then to the flow node definition and the activity's dynamic
 * permission, and loads per-area settings keyed by area page instance id. isAreaHiddenByPerm then
 * looks up one area in that map.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;

/**
 * @desc: 动态权限
 */
public final class AreaDisplayPermUtils {
    private AreaDisplayPermUtils() {
    }

    public static Map<Long, ContentAreaEntryEvaDto> getNodeAreaPermMap(Long taskId, Long activityId) {
        Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap = new HashMap<>(16);
        // A null task id, or a task that is not found, gives an empty map, so every area stays
        // visible.
        if (taskId == null) return areaEntryEvaDtoMap;

        ActEvalObjDetailApplicationService detailService = new ActEvalObjDetailApplicationService();
        DynamicObject task = detailService.queryTaskInfo(taskId);
        if (task == null) return areaEntryEvaDtoMap;

        DynamicObject flowRuNode = detailService.queryFlowDefNodeIdByruNodeId(task.getLong("flowrunode.id"));
        // A missing runtime node or activity is replaced by 0L rather than ending the lookup.
        Long flowNodeDefId = flowRuNode == null ? 0L : flowRuNode.getLong("flownodedef.id");

        DynamicObject activityObj = detailService.queryActivityById(activityId);
        Long permId = activityObj == null ? 0L : activityObj.getLong("dynamicpermission.id");

        List<ContentAreaEntryEvaDto> dtos = detailService.queryProcessPermSettingByKeyFieldNew(permId, flowNodeDefId);

        if (dtos != null) {
            for (ContentAreaEntryEvaDto dto : dtos) {
                if (dto != null) {
                    // Null entries are skipped; when two settings share an area id, the later one
                    // replaces the earlier one.
                    areaEntryEvaDtoMap.put(dto.getAreaPageInsId(), dto);
                }
            }
        }
        return areaEntryEvaDtoMap;
    }

    public static boolean isAreaHiddenByPerm(Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap, Long areaConfId) {
        ContentAreaEntryEvaDto areaEntryEvaDto = areaEntryEvaDtoMap.get(areaConfId);
        if (areaEntryEvaDto != null) {
            Boolean areaDisplayItem = areaEntryEvaDto.getAreaDisplayItem();
            // An area is hidden only when a setting exists and its display flag is explicitly
            // false; a null flag or an area with no setting is shown.
            return areaDisplayItem != null && !areaDisplayItem;
        } else {
            return false;
        }
    }
}
