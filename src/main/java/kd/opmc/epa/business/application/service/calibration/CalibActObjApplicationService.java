/*
 * Counts the calibration activity objects of several calibration activities in one query, and keys
 * each count back to the id object the caller passed in.
 */
package kd.opmc.epa.business.application.service.calibration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActObjEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActObjStatusEnum;

/**
 * 校准活动对象（epa_calibactobj）应用服务
 */
public class CalibActObjApplicationService {

    /**
     * 各校准活动中的校准对象数（已退回的不计），以传入的主键为键；没有对象的活动不在结果中
     */
    public Map<Object, Long> getCountByActivityId(List<Object> calibActivityIds) {
        // Each id is turned into a Long through its text, so Integer, Long or String ids all match
        // the loaded references. Text that is not a number throws NumberFormatException. Of ids
        // equal as Long, the first object given is kept as the key; for example, [5, "5"] keys the
        // count under the Integer 5.
        Map<Long, Object> keyMap = calibActivityIds.stream()
                .collect(Collectors.toMap(id -> Long.valueOf(id.toString()), id -> id, (v1, v2) -> v1));
        Map<Object, Long> countMap = new HashMap<>(16);
        DynamicObject[] actObjs = new CalibActObjEntityService().query("id,calibactivity,status", new QFilter[]{
            new QFilter("calibactivity", "in", keyMap.keySet()).and("status", "!=", CalibActObjStatusEnum.RETURNED.getValue())});
        for (DynamicObject actObj : actObjs) {
            // Each row adds one to its activity's count, and merge starts a missing key at 1.
            countMap.merge(keyMap.get(actObj.getLong("calibactivity.id")), 1L, Long::sum);
        }
        return countMap;
    }
}
