/*
 * Domain service for the calibration node (node 6) and for adding out-of-period performance files
 * at the summary node. The read methods join evaluation objects (epa_actevalobj) with calibration
 * activity objects, calibration group objects and their parents, loading each parent set in one
 * in-query and attaching it to the child rows in memory. Two methods build list pages: a
 * calibration record list and a multi-select performance file picker that leaves out files already
 * joined. The two write methods check each object, append one line per failure to a shared
 * message, save the rest in one batch and return the failure count.
 */
package kd.opmc.epa.business.domain.perfcalibration.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActObjEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupEntityService;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 绩效校准节点（考核节点 6）领域服务：校准中/已校准的评估对象、其参与的校准活动与校准组、绩效等级名称，
 * 以及从结果汇总节点添加非本周期的绩效档案
 */
public class PerfCalibrationDomainService {

    /** 绩效校准节点 */
    private static final long PERF_CALIBRATION_NODE = 6L;

    private static final String ENTITY_ACTEVALOBJ = "epa_actevalobj";

    private static final String ENTITY_PERFFILE = "pmd_perffile";

    private static final String ENTITY_CALIB_ACTIVITY = "epa_calibactivity";

    /** 绩效档案：停止使用 */
    private static final String ARCHIVES_STATUS_DISABLED = "2";

    /**
     * Shared helper for epa_actevalobj, used by the query, save and reset paths alike.
     */
    private final HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper(ENTITY_ACTEVALOBJ);

    /**
     * 全部绩效等级，以 id 为键
     */
    public Map<Long, DynamicObject> requirePerfLevel() {
        // On a duplicate id the later row wins, and the LinkedHashMap keeps the query order.
        return Arrays.stream(new PerfLevelEntityService().query(new QFilter[0]))
                .collect(Collectors.toMap(level -> level.getLong("id"), level -> level, (v1, v2) -> v2, LinkedHashMap::new));
    }

    /**
     * 绩效等级中该序号的等级名称；没有等级或找不到该序号时原样返回序号
     */
    public String requireLevelNameBySeq(DynamicObject perfLevel, String seq) {
        if (perfLevel == null || seq == null) {
            // A null level or seq returns seq unchanged, so a null seq yields null.
            return seq;
        }
        // Entry seq is compared as text, e.g. seq "3" returns the levelname of the entry whose seq
        // reads "3"; with no match the seq itself is returned.
        return perfLevel.getDynamicObjectCollection("entryentity").stream()
                .filter(level -> seq.equals(level.getString("seq"))).map(level -> level.getString("levelname"))
                .findFirst().orElse(seq);
    }

    /**
     * 考核活动的评估对象所在的校准活动对象，每个校准活动一行，calibactivity 带出校准活动的字段
     */
    public DynamicObject[] queryCalibActivityObjByActId(Long activityId) {
        // Two steps: collect every evaluation object id of the activity, then load the calibration
        // activity objects that point at any of them.
        List<Long> evalObjIds = Arrays.stream(this.evalObjHelper.queryOriginalArray("id",
                new QFilter[]{new QFilter("activity", "=", activityId)})).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        DynamicObject[] actObjs = new CalibActObjEntityService().query(null,
                new QFilter[]{new QFilter("actevalobj", "in", evalObjIds)});
        Map<Long, DynamicObject> byCalibActivity = new LinkedHashMap<>(16);
        // putIfAbsent keeps only the first object per calibration activity, e.g. five objects
        // spread over two calibration activities give two rows.
        Arrays.stream(actObjs).forEach(actObj -> byCalibActivity.putIfAbsent(actObj.getLong("calibactivity.id"), actObj));
        // Full calibration activity rows are loaded in one query and set onto each kept object, so
        // callers read all their fields through calibactivity.
        Map<Long, DynamicObject> calibActivities = Arrays.stream(new HRBaseServiceHelper(ENTITY_CALIB_ACTIVITY).query(
                new QFilter[]{new QFilter("id", "in", byCalibActivity.keySet())}))
                .collect(Collectors.toMap(activity -> activity.getLong("id"), activity -> activity));
        byCalibActivity.forEach((calibActivityId, actObj) -> {
            // Objects whose calibration activity row is not found keep their original reference.
            if (calibActivities.containsKey(calibActivityId)) {
                actObj.set("calibactivity", calibActivities.get(calibActivityId));
            }
        });
        return byCalibActivity.values().toArray(new DynamicObject[0]);
    }

    /**
     * 评估对象参与的校准组对象，按评估对象 id 分组；calibgroup 带出校准组的字段（datastatus 等）
     */
    public Map<Long, List<DynamicObject>> queryTakePartInPerfCaliData(List<Long> evalObjIds) {
        List<DynamicObject> groupObjs = new CalibGroupObjDomainService().queryGroupObjsByEvalObjIds(evalObjIds);
        // Group ids go into a set, so each group is loaded only once.
        Set<Long> groupIds = groupObjs.stream().map(obj -> obj.getLong("calibgroup.id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> groups = Arrays.stream(new CalibGroupEntityService().query(
                new QFilter[]{new QFilter("id", "in", groupIds)})).collect(Collectors.toMap(group -> group.getLong("id"), group -> group));
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        for (DynamicObject groupObj : groupObjs) {
            // Objects whose group is not found keep their own reference and are still grouped.
            DynamicObject group = groups.get(groupObj.getLong("calibgroup.id"));
            if (group != null) {
                groupObj.set("calibgroup", group);
            }
            // Results are keyed by evaluation object id; an id with no group objects gets no key
            // at all.
            result.computeIfAbsent(groupObj.getLong("actevalobj.id"), id -> new ArrayList<>(4)).add(groupObj);
        }
        return result;
    }

    /**
     * 录入校准结果所用的评分体系（scoreSystem）与汇总绩效等级（sumPerfLevel），取考核活动结果汇总的设置，未设置为 null
     */
    public Map<String, Long> reqPerfSumScoreAndLevel(DynamicObject activity) {
        // A null activity passes a null id to the lookup; both ids are copied straight from the
        // returned settings, so unset values stay null.
        PerfSumResultSetBo setBo = new PerfSumResultDomainService()
                .getPerfSumDataDealSetByActivityId(activity == null ? null : activity.getLong("id"), false);
        Map<String, Long> result = new HashMap<>(4);
        result.put("scoreSystem", setBo.getScoreSystemId());
        result.put("sumPerfLevel", setBo.getPerfLevelId());
        return result;
    }

    /**
     * 评估对象的校准记录列表：已处理任务的记录，按修改时间倒序
     */
    public ListShowParameter requireCaliRecordParameter(Long actEvalObjId) {
        // Only the employee name is loaded, for the caption; a missing object gives an empty name.
        DynamicObject evalObj = this.evalObjHelper.queryOne("employee.name", actEvalObjId);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("epa_calibrecordlist");
        parameter.setShowTitle(true);
        parameter.setLookUp(true);
        parameter.setMultiSelect(false);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Lists only this object's records whose workflow task is processed, with the newest
        // modification first.
        List<QFilter> filters = Collections.singletonList(new QFilter("actevalobj.id", "=", actEvalObjId)
                .and("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode()));
        parameter.setListFilterParameter(new ListFilterParameter(filters, "modifytime desc"));
        parameter.setCaption(ResManager.loadKDString("{0}的校准记录", "PerfCalibrationDomainService_0", "opmc-epa-business",
                evalObj == null ? "" : evalObj.getString("employee.name")));
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("580");
        styleCss.setWidth("1100");
        parameter.getOpenStyle().setInlineStyleCss(styleCss);
        return parameter;
    }

    /**
     * 选择绩效档案的列表（多选）：只列出启用的、尚未加入考核活动的档案；isCurPeriod 为 "0" 时选择的是非本周期的对象
     */
    public ListShowParameter requireFileParameter(Long activityId, String isCurPeriod) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("epa_listf7tips");
        parameter.setBillFormId("epa_perffileps");
        // Only "0" switches the caption to the out-of-period text; any other value, null included,
        // uses the plain caption.
        parameter.setCaption("0".equals(isCurPeriod)
                ? ResManager.loadKDString("非本周期评估对象", "PerfCalibrationDomainService_1", "opmc-epa-business")
                : ResManager.loadKDString("评估对象", "PerfCalibrationDomainService_2", "opmc-epa-business"));
        parameter.setShowTitle(false);
        parameter.setLookUp(true);
        parameter.setMultiSelect(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // activity and iscurperiod are handed to the opened list as custom parameters.
        parameter.setCustomParam("activity", activityId);
        parameter.setCustomParam("iscurperiod", isCurPeriod);
        List<QFilter> filters = new ArrayList<>(2);
        // Only files whose archives status is "1" are offered.
        filters.add(new QFilter("archivesstatus", "=", "1"));
        // Leaves out the perffilev ids of objects already in the activity and not exited, the same
        // set that checkEvalObjectAndSaveByPerfSum rejects.
        filters.add(new QFilter("id", "not in", this.queryJoinedPerfFileIds(activityId)));
        parameter.setListFilterParameter(new ListFilterParameter(filters, "number"));
        return parameter;
    }

    /**
     * 把选择的绩效档案作为非本周期评估对象加入考核活动的结果汇总节点（汇总中）并重算汇总；已停用或已加入的档案失败，
     * 原因逐行追加到 message，返回失败数
     */
    public int checkEvalObjectAndSaveByPerfSum(List<Long> perfFileIds, Long activityId, StringBuilder message, int nodeIndex) {
        // Loads every requested file in one query, keyed by id; ids with no row come out null
        // below and count as failures.
        Map<Long, DynamicObject> perfFiles = Arrays.stream(new HRBaseServiceHelper(ENTITY_PERFFILE).queryOriginalArray(
                "id,boid,archivesstatus,employee,employee.name,employee.empnumber,pmdorg,affiliateadminorg",
                new QFilter[]{new QFilter("id", "in", perfFileIds)})).collect(Collectors.toMap(file -> file.getLong("id"), file -> file));
        // The joined set is also updated inside the loop, so a file id repeated in the input joins
        // once and its later copies fail as already joined.
        Set<Long> joined = this.queryJoinedPerfFileIds(activityId);
        DynamicObject activity = new HRBaseServiceHelper("epa_activity").loadSingle(activityId);
        // Every new object takes the assessment group of the activity's first group entry, or null
        // when the activity is missing or has no entries.
        Object assGroup = activity == null || activity.getDynamicObjectCollection("assgroupentry").isEmpty() ? null
                : activity.getDynamicObjectCollection("assgroupentry").get(0).get("assgroup");
        long userId = UserServiceHelper.getCurrentUserId();
        List<DynamicObject> newObjs = new ArrayList<>(perfFileIds.size());
        int failureCount = 0;
        for (Long perfFileId : perfFileIds) {
            DynamicObject perfFile = perfFiles.get(perfFileId);
            // Checks in this order: file missing, file stopped (status "2"), already joined; the
            // first one that holds is the reason.
            String failure = perfFile == null ? ResManager.loadKDString("绩效档案不存在。", "PerfCalibrationDomainService_3", "opmc-epa-business")
                    : ARCHIVES_STATUS_DISABLED.equals(perfFile.getString("archivesstatus"))
                    ? ResManager.loadKDString("绩效档案已“停止使用”。", "PerfCalibrationDomainService_4", "opmc-epa-business")
                    : joined.contains(perfFileId) ? ResManager.loadKDString("已加入考核活动。", "PerfCalibrationDomainService_5", "opmc-epa-business")
                    : null;
            if (failure != null) {
                failureCount++;
                // A missing file can only be named by its id; otherwise the line shows the
                // employee name and number with the reason.
                appendLine(message, perfFile == null ? String.valueOf(perfFileId) + "：" + failure
                        : ResManager.loadKDString("{0}（{1}）：{2}", "PerfCalibrationDomainService_6", "opmc-epa-business",
                        perfFile.getString("employee.name"), perfFile.getString("employee.empnumber"), failure));
                continue;
            }
            DynamicObject evalObj = this.evalObjHelper.generateEmptyDynamicObject();
            evalObj.set("employee", perfFile.getLong("employee"));
            // When boid is 0 the selected id itself goes into perffile; perffilev always holds the
            // selected id.
            evalObj.set("perffile", perfFile.getLong("boid") == 0L ? perfFileId : perfFile.getLong("boid"));
            evalObj.set("perffilev", perfFileId);
            evalObj.set("activity", activityId);
            evalObj.set("assgroup", assGroup);
            // New objects start in progress at the summary node with status MPING, the caller's
            // nodeIndex and iscurperiod false.
            evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            evalObj.set("assessnode", PerfSumResultDomainService.PERF_SUM_NODE);
            evalObj.set("nodestatus", AssessNodeStatusEnum.MPING.getStatus());
            evalObj.set("nodeindex", nodeIndex);
            evalObj.set("iscurperiod", Boolean.FALSE);
            evalObj.set("affiliateadminorg", perfFile.getLong("affiliateadminorg"));
            evalObj.set("perforg", perfFile.getLong("pmdorg"));
            evalObj.set("ressyncstatus", "10");
            evalObj.set("creator", userId);
            evalObj.set("modifier", userId);
            evalObj.set("createtime", new Date());
            evalObj.set("modifytime", new Date());
            newObjs.add(evalObj);
            joined.add(perfFileId);
        }
        if (!newObjs.isEmpty()) {
            // Saved in one batch, then the returned objects are summary-calculated; an object
            // whose calculation fails stays saved without a summary score.
            Object[] saved = this.evalObjHelper.save(newObjs.toArray(new DynamicObject[0]));
            new PerfSumCalDomainService().sumCalByAdd(saved);
        }
        return failureCount;
    }

    /**
     * 重置校准结果：仍在本节点已校准的评估对象回到校准中，清除校准分与校准等级，最终结果回到原始结果；返回失败数
     */
    public int calibrationReset(StringBuilder message, DynamicObject[] evalObjs, int nodeIndex, Long activityId) {
        List<DynamicObject> passed = new ArrayList<>(evalObjs.length);
        for (DynamicObject evalObj : evalObjs) {
            // All five checks must hold: same activity (a null activityId fails every object),
            // node 6, calibrated status, same nodeIndex, and not in calibration right now.
            boolean calibrated = activityId != null && evalObj.getLong("activity.id") == activityId
                    && evalObj.getLong("assessnode.id") == PERF_CALIBRATION_NODE
                    && AssessNodeStatusEnum.CALIBRATED.getStatus().equals(evalObj.getString("nodestatus"))
                    && evalObj.getInt("nodeindex") == nodeIndex && !evalObj.getBoolean("incalib");
            if (!calibrated) {
                appendLine(message, ResManager.loadKDString("{0}（{1}）：评估对象已不在已校准列表或正在校准中。",
                        "PerfCalibrationDomainService_7", "opmc-epa-business",
                        evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")));
                continue;
            }
            // Back to calibrating: the calibration score, level and status are cleared, and the
            // final score and level are restored from ocsop and oclop.
            evalObj.set("nodestatus", AssessNodeStatusEnum.CALIBRATING.getStatus());
            evalObj.set("csop", null);
            evalObj.set("clop", null);
            evalObj.set("csoplevel", null);
            evalObj.set("calibstatus", "");
            evalObj.set("fsop", evalObj.getBigDecimal("ocsop"));
            evalObj.set("flop", evalObj.getString("oclop"));
            evalObj.set("modifier", UserServiceHelper.getCurrentUserId());
            evalObj.set("modifytime", new Date());
            passed.add(evalObj);
        }
        if (!passed.isEmpty()) {
            // Only objects that passed are saved, in one batch; skipped ones are not written.
            this.evalObjHelper.save(passed.toArray(new DynamicObject[0]));
        }
        // The failures are the skipped objects, e.g. 5 given and 3 passed returns 2.
        return evalObjs.length - passed.size();
    }

    /**
     * 已加入考核活动（未退出）的评估对象所用的绩效档案版本 id
     */
    private Set<Long> queryJoinedPerfFileIds(Long activityId) {
        // Exited objects do not count, so the file of an object that exited can be added again.
        return Arrays.stream(this.evalObjHelper.queryOriginalArray("perffilev", new QFilter[]{new QFilter("activity", "=", activityId)
                .and("assessstaus", "!=", AssessStausEnum.Exited.getStatus())}))
                .map(obj -> obj.getLong("perffilev")).collect(Collectors.toSet());
    }

    private static void appendLine(StringBuilder message, String line) {
        // A newline goes in only after existing text, so the message never starts with a blank
        // line.
        if (message.length() > 0) {
            message.append('\n');
        }
        message.append(line);
    }
}
