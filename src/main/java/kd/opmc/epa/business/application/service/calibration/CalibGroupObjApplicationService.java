/*
 * Loads calibration groups, and builds for a batch of evaluation objects a summary of their last
 * processed calibration result. The records come from the group object domain service. The groups
 * and activities those records reference are each loaded in one batch query and matched back by id
 * through a private id map. When a referenced group or activity is not returned by its batch
 * query, the summary falls back to the reference held on the record.
 */
package kd.opmc.epa.business.application.service.calibration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.calibration.entity.EvalObjCalibrateDataBO;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupEntityService;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;

/**
 * 校准组对象应用服务
 */
public class CalibGroupObjApplicationService {

    /**
     * 按 id 查询校准组，不存在时为 null
     */
    public DynamicObject loadCalibGroup(Long calibGroupId) {
        return new CalibGroupEntityService().queryOne(calibGroupId);
    }

    /**
     * 各评估对象最近一次已处理的校准记录中的校准结果，以评估对象 id 为键；没有记录的对象不在结果中
     */
    public Map<Long, EvalObjCalibrateDataBO> getEvalObjCalibRecordData(List<Long> evalObjIds) {
        Map<Long, DynamicObject> records = new CalibGroupObjDomainService().queryLastProcessedCalibRecords(evalObjIds,
                "actevalobj", "actevalobj.id");
        // Ids are gathered into sets, so each group and each activity is loaded only once even
        // when many records share it.
        Set<Long> groupIds = records.values().stream().map(record -> record.getLong("calibgroup.id")).collect(Collectors.toSet());
        Set<Long> activityIds = records.values().stream().map(record -> record.getLong("calibactivity.id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> groups = toMap(new CalibGroupEntityService().query(new QFilter[]{new QFilter("id", "in", groupIds)}));
        Map<Long, DynamicObject> activities = toMap(new HRBaseServiceHelper(CalibActivityApplicationService.ENTITY_CALIB_ACTIVITY)
                .query(new QFilter[]{new QFilter("id", "in", activityIds)}));
        Map<Long, EvalObjCalibrateDataBO> result = new HashMap<>(16);
        records.forEach((evalObjId, record) -> {
            EvalObjCalibrateDataBO bo = new EvalObjCalibrateDataBO();
            bo.setCsop(record.getBigDecimal("csop"));
            bo.setClop(record.getString("clop"));
            // The level id is passed on unchanged, including 0, whereas
            // CalibEvalObjApplicationService.endCalibration turns 0 into null.
            bo.setCsopLevel(record.getLong("csoplevel.id"));
            // When the batch query did not return the group, the reference carried by the record
            // itself is used instead; the activity on the next line works the same way.
            bo.setCalibGroupDy(groups.getOrDefault(record.getLong("calibgroup.id"), record.getDynamicObject("calibgroup")));
            bo.setCalibactivityDy(activities.getOrDefault(record.getLong("calibactivity.id"), record.getDynamicObject("calibactivity")));
            result.put(evalObjId, bo);
        });
        return result;
    }

    private static Map<Long, DynamicObject> toMap(DynamicObject[] rows) {
        // If an id repeats, the later row is kept.
        return Arrays.stream(rows).collect(Collectors.toMap(row -> row.getLong("id"), row -> row, (v1, v2) -> v2));
    }
}
