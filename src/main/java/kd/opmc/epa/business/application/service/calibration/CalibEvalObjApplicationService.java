/*
 * For a batch of evaluation objects, finds the calibration activities and calibration groups they
 * belong to, and ends their calibration. Both lookups follow the same steps: load the link rows,
 * collect the referenced ids into a set, load those records once, and pass the rows and an
 * id-to-name map to the shared group helper, which keys the names by evaluation object. Ending
 * calibration first reads the evaluation objects, their group memberships and their last processed
 * calibration records. It then decides each object in turn and saves the changed evaluation
 * objects. Only after that does it mark their normal calibration activity objects as ended.
 */
package kd.opmc.epa.business.application.service.calibration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActObjEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActObjStatusEnum;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;
import kd.opmc.epa.common.enums.perfcalibration.CalibStatusEnum;

/**
 * 校准中的评估对象应用服务：评估对象所在的校准活动、校准组，以及结束校准
 */
public class CalibEvalObjApplicationService {

    private static final String ENTITY_ACTEVALOBJ = "epa_actevalobj";

    /**
     * 各评估对象正在参与的校准活动名称
     */
    public Map<Long, List<String>> getEvaObjCalibActivityInfo(List<Long> evalObjIds) {
        // A null field list loads all fields. Only links in normal status count, so ended or
        // returned activity objects are ignored.
        DynamicObject[] actObjs = new CalibActObjEntityService().query(null, new QFilter[]{
            new QFilter("actevalobj", "in", evalObjIds).and("status", "=", CalibActObjStatusEnum.NORMAL.getValue())});
        Set<Long> activityIds = Arrays.stream(actObjs).map(obj -> obj.getLong("calibactivity.id")).collect(Collectors.toSet());
        Map<Long, String> names = names(new HRBaseServiceHelper(CalibActivityApplicationService.ENTITY_CALIB_ACTIVITY)
                .query(new QFilter[]{new QFilter("id", "in", activityIds)}));
        // Evaluation objects with no normal link get no key in the result.
        return group(Arrays.asList(actObjs), "calibactivity.id", names);
    }

    /**
     * 各评估对象所在（未退回）的校准组名称
     */
    public Map<Long, List<String>> getEvaObjCalibGroupInfo(List<Long> evalObjIds) {
        List<DynamicObject> groupObjs = new CalibGroupObjDomainService().queryGroupObjsByEvalObjIds(evalObjIds);
        // Group ids are gathered into a set, so each group is loaded once however many objects
        // share it.
        Set<Long> groupIds = groupObjs.stream().map(obj -> obj.getLong("calibgroup.id")).collect(Collectors.toSet());
        Map<Long, String> names = names(new CalibGroupEntityService().query(new QFilter[]{new QFilter("id", "in", groupIds)}));
        return group(groupObjs, "calibgroup.id", names);
    }

    /**
     * 结束校准：评估对象退出校准（incalib），已有已处理的校准记录时以其结果为校准结果，其校准活动对象结束；
     * 不在校准中或所在校准组正在校准的对象失败，原因逐行追加到 errResult，返回失败数
     */
    public int endCalibration(List<Long> evalObjIds, StringBuilder errResult) {
        HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper(ENTITY_ACTEVALOBJ);
        // Evaluation objects are keyed by id so the loop can find each requested id. Ids that do
        // not load stay absent and fail as not in calibration.
        Map<Long, DynamicObject> evalObjs = Arrays.stream(evalObjHelper.query(new QFilter[]{new QFilter("id", "in", evalObjIds)}))
                .collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
        CalibGroupObjDomainService groupObjDomainService = new CalibGroupObjDomainService();
        List<DynamicObject> groupObjs = groupObjDomainService.queryGroupObjsByEvalObjIds(evalObjIds);
        // Only groups whose data status is calibrating are kept; these are the groups that block
        // ending.
        Set<Long> calibingGroupIds = Arrays.stream(new CalibGroupEntityService().query(new QFilter[]{
            new QFilter("id", "in", groupObjs.stream().map(obj -> obj.getLong("calibgroup.id")).collect(Collectors.toSet()))
                    .and("datastatus", "=", CalibGroupDataStatusEnum.CALIBING.getValue())}))
                .map(group -> group.getLong("id")).collect(Collectors.toSet());
        // An object in any calibrating group is blocked, even when its other groups are idle.
        Set<Long> calibingEvalObjIds = groupObjs.stream().filter(obj -> calibingGroupIds.contains(obj.getLong("calibgroup.id")))
                .map(obj -> obj.getLong("actevalobj.id")).collect(Collectors.toSet());
        // Last processed records are fetched for every requested id, including ones that will
        // fail, and keyed by evaluation object id.
        Map<Long, DynamicObject> records = groupObjDomainService.queryLastProcessedCalibRecords(evalObjIds,
                "actevalobj", "actevalobj.id");
        List<DynamicObject> ended = new ArrayList<>(evalObjIds.size());
        int failureCount = 0;
        for (Long evalObjId : evalObjIds) {
            DynamicObject evalObj = evalObjs.get(evalObjId);
            // The not-in-calibration check comes first, so an object that is both out of
            // calibration and in a calibrating group reports only that reason.
            String failure = evalObj == null || !evalObj.getBoolean("incalib")
                    ? ResManager.loadKDString("评估对象不在校准中。", "CalibEvalObjApplicationService_0", "opmc-epa-business")
                    : calibingEvalObjIds.contains(evalObjId)
                    ? ResManager.loadKDString("所在校准组正在校准中，不支持结束校准。", "CalibEvalObjApplicationService_1", "opmc-epa-business")
                    : null;
            if (failure != null) {
                failureCount++;
                // Reasons are separated by line breaks, with none before the first or after the
                // last.
                if (errResult.length() > 0) {
                    errResult.append('\n');
                }
                // An id that did not load has no name, so only the reason is appended. Otherwise
                // the line reads name (employee number): reason.
                errResult.append(evalObj == null ? failure : ResManager.loadKDString("{0}（{1}）：{2}", "CalibEvalObjApplicationService_2",
                        "opmc-epa-business", evalObj.getString("employee.name"), evalObj.getString("employee.empnumber"), failure));
                continue;
            }
            DynamicObject record = records.get(evalObjId);
            // Without a processed record, the object leaves calibration with its calibration
            // result fields and calibration status unchanged.
            if (record != null) {
                evalObj.set("csop", record.getBigDecimal("csop"));
                evalObj.set("clop", record.getString("clop"));
                // A level id of 0 is treated as no level and written as null.
                evalObj.set("csoplevel", record.getLong("csoplevel.id") == 0L ? null : record.getLong("csoplevel.id"));
                evalObj.set("calibstatus", CalibStatusEnum.ALIBRATED.getCode());
            }
            evalObj.set("incalib", Boolean.FALSE);
            evalObj.set("modifier", UserServiceHelper.getCurrentUserId());
            evalObj.set("modifytime", new Date());
            ended.add(evalObj);
        }
        // When every object failed, nothing is saved and no activity object is touched.
        if (!ended.isEmpty()) {
            evalObjHelper.save(ended.toArray(new DynamicObject[0]));
            CalibActObjEntityService actObjEntityService = new CalibActObjEntityService();
            // Activity objects are looked up only for the ended evaluation objects, so failed
            // objects keep their normal links.
            DynamicObject[] actObjs = actObjEntityService.query(null, new QFilter[]{
                new QFilter("actevalobj", "in", ended.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList()))
                        .and("status", "=", CalibActObjStatusEnum.NORMAL.getValue())});
            Arrays.stream(actObjs).forEach(actObj -> actObj.set("status", CalibActObjStatusEnum.ENDED.getValue()));
            actObjEntityService.save(actObjs);
        }
        return failureCount;
    }

    /**
     * Maps each row id to its name, reading a null name as an empty string. If an id repeats, the
     * later row wins.
     */
    private static Map<Long, String> names(DynamicObject[] rows) {
        return Arrays.stream(rows).collect(Collectors.toMap(row -> row.getLong("id"),
                row -> row.getString("name") == null ? "" : row.getString("name"), (v1, v2) -> v2));
    }

    /**
     * 按评估对象分组，取 refField 所指记录的名称（同一评估对象去重）
     */
    private static Map<Long, List<String>> group(List<DynamicObject> rows, String refField, Map<Long, String> names) {
        Map<Long, List<String>> result = new HashMap<>(16);
        for (DynamicObject row : rows) {
            // A reference that was not loaded gives a null name, which is skipped, but the
            // evaluation object still receives an empty list.
            String name = names.get(row.getLong(refField));
            List<String> list = result.computeIfAbsent(row.getLong("actevalobj.id"), id -> new ArrayList<>(4));
            // Names are compared as text, so two different records with the same name appear only
            // once.
            if (name != null && !list.contains(name)) {
                list.add(name);
            }
        }
        return result;
    }
}
