/*
 * Manages the evaluation objects of an assessment activity and the indicators held in their
 * assessment-form areas. Each object's areaentry row names an area configuration, an area
 * registration and an area-instance id. loadObjAreaInstance turns such a row into the instance
 * record, whose entryentity rows are the indicators. The check, preset, delete and listing paths
 * all walk objects, then area rows, then indicators. Joining builds objects through newEvalObject
 * and initAreaEntries, which save empty area instances at once and leave the object for the caller
 * or joinActivity to save. Indicator changes are saved per area through saveAreaInstance,
 * separately from the object that points to them.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;
import kd.opmc.pbs.business.external.hrpi.impl.OPMCEmployeeServiceImpl;

/**
 * 评估对象领域服务：评估对象的查询保存，以及其考核表各指标区域中的指标。
 * 评估对象的 areaentry 分录（areaconf、areareg、areains）指向其区域实例，区域实例的 entryentity 是指标
 */
public class ActivityEvaluationObjectDomainService {

    /** 流程运行任务 */
    private static final String ENTITY_FLOW_RU_TASK = "pbs_flowrutask";

    /** 指标分组 */
    private static final String ENTITY_INDICATOR_GROUP = "epa_indicatorgroup";

    private final ActivityEvaluationObjectEntityService entityService = new ActivityEvaluationObjectEntityService();

    public DynamicObject[] queryEvaluationObjectById(List<Long> evalObjIds) {
        return this.loadByIds(evalObjIds);
    }

    /**
     * 评估对象（含评分、等级等结果字段）
     */
    public DynamicObject[] queryEvalObjWithScoreById(List<Long> evalObjIds) {
        return this.loadByIds(evalObjIds);
    }

    /**
     * 评估对象（含校准结果字段）
     */
    public DynamicObject[] queryEvalObjWithCalibratById(List<Long> evalObjIds) {
        return this.loadByIds(evalObjIds);
    }

    public Map<Long, DynamicObject> queryEvalObjWithIdList(String selectProperties, List<Long> evalObjIds) {
        // The map is keyed by object id, and if an id appears twice the later object is kept
        // instead of an exception being thrown.
        return Arrays.stream(this.loadByIds(evalObjIds))
                .collect(Collectors.toMap(evalObj -> evalObj.getLong("id"), Function.identity(), (v1, v2) -> v2));
    }

    public DynamicObject[] queryActevalObjs(Object[] evalObjIds) {
        return this.entityService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", evalObjIds)});
    }

    public void saveEvaluationObjectColl(DynamicObjectCollection evalObjs) {
        this.entityService.save(evalObjs.toArray(new DynamicObject[0]));
    }

    /**
     * 评估对象当前所在节点在流程中的序号
     */
    public int getCurrentNodeIndex(Long evalObjId) {
        DynamicObject evalObj = this.entityService.queryOne("id,nodeindex", evalObjId);
        // A missing object gives 0, the same node index that newEvalObject sets on a fresh object.
        return evalObj == null ? 0 : evalObj.getInt("nodeindex");
    }

    /**
     * 流程运行任务
     */
    public DynamicObject getTask(Long taskId) {
        return new HRBaseServiceHelper(ENTITY_FLOW_RU_TASK).loadSingle(taskId);
    }

    /**
     * 员工对应的系统用户，键为员工 id
     */
    public Map<Long, Long> getUserIdsByPersonIds(List<Long> employeeIds) {
        return OPMCEmployeeServiceImpl.getInstance().queryUserIdsByEmployeeIds(employeeIds);
    }

    /**
     * 检查评估对象各指标区域中是否有重名指标，返回第一个有重名的区域名称，没有时为空串。
     * 附件区域（attachAreaConfId）按关键举措名称比较，节点序号 index 大于 0 时只看该节点及之前添加的
     */
    public String checkIndicatorNameInArea(DynamicObject[] evalObjs, long attachAreaConfId, int index) {
        for (DynamicObject evalObj : evalObjs) {
            for (DynamicObject areaEntry : evalObj.getDynamicObjectCollection("areaentry")) {
                DynamicObject areaIns = this.loadObjAreaInstance(areaEntry);
                if (areaIns == null) {
                    continue;
                }
                boolean isAttach = AssessRuleConstants.ATTACH_AREA_PK.equals(areaEntry.getLong("areareg.id"));
                // A new set is built for each area row, so the same name in two different areas or
                // two objects is not a duplicate.
                Set<String> names = new HashSet<>(16);
                for (DynamicObject indicator : areaIns.getDynamicObjectCollection("entryentity")) {
                    // The node cutoff applies only to the attachment area whose configuration is
                    // attachAreaConfId. Example: index 2 skips a row with addnodeindex 3 but keeps
                    // one with 2, and index 0 checks every row.
                    if (isAttach && areaEntry.getLong("areaconf.id") == attachAreaConfId && index > 0
                            && indicator.getInt("addnodeindex") > index) {
                        continue;
                    }
                    String name = indicator.getString(isAttach ? "keyactname" : "indctrname");
                    // Set.add returns false on the second occurrence, which ends the whole search.
                    // Null or empty names never count. Example: names A, B, A in one area return
                    // that area's name at the third row.
                    if (name != null && !name.isEmpty() && !names.add(name)) {
                        return this.getAreaName(areaEntry);
                    }
                }
            }
        }
        return "";
    }

    /**
     * 评估对象指定了指标分组时，把分组各区域的指标预置到评估对象的同一区域（原有预置指标先删除）
     */
    public void initEvalObjAssessTableFromIndicatorGroup(DynamicObject indicatorGroup, DynamicObject[] evalObjs) {
        // A null group leaves every object unchanged and saves nothing.
        if (indicatorGroup == null) {
            return;
        }
        DynamicObject group = new HRBaseServiceHelper(ENTITY_INDICATOR_GROUP).loadSingle(indicatorGroup.getPkValue());
        // If the group record cannot be loaded, groupAreas is empty: each area only loses its
        // preset rows, and the object's group is set to null.
        DynamicObjectCollection groupAreas = group == null ? new DynamicObjectCollection()
                : group.getDynamicObjectCollection("indareaconfentry");
        List<DynamicObject> savedObjs = new ArrayList<>(evalObjs.length);
        for (DynamicObject evalObjRow : evalObjs) {
            // The full object is reloaded by id, so the input rows need only carry an id. Ids with
            // no record are skipped.
            DynamicObject evalObj = this.entityService.loadSingle(evalObjRow.getLong("id"));
            if (evalObj == null) {
                continue;
            }
            for (DynamicObject areaEntry : evalObj.getDynamicObjectCollection("areaentry")) {
                DynamicObject areaIns = this.loadObjAreaInstance(areaEntry);
                if (areaIns == null) {
                    continue;
                }
                DynamicObjectCollection indicators = areaIns.getDynamicObjectCollection("entryentity");
                // Removing the earlier presets first makes a rerun with the same or another group
                // replace presets instead of stacking them. Rows with ispreinstall false stay.
                indicators.removeIf(indicator -> indicator.getBoolean("ispreinstall"));
                for (DynamicObject groupArea : groupAreas) {
                    // Group rows are matched to this area by area-configuration id, and every
                    // matching group row adds its indicators.
                    if (groupArea.getLong("areaconf") != areaEntry.getLong("areaconf.id")) {
                        continue;
                    }
                    DynamicObject groupIns = this.loadGroupAreaInstance(groupArea);
                    if (groupIns == null) {
                        continue;
                    }
                    for (DynamicObject groupIndicator : groupIns.getDynamicObjectCollection("entryentity")) {
                        DynamicObject indicator = indicators.addNew();
                        // Every property except id and seq is copied, so the new row keeps its own
                        // generated key and position.
                        groupIndicator.values().forEach((key, value) -> {
                            if (!"id".equals(key) && !"seq".equals(key)) {
                                indicator.set(key, value);
                            }
                        });
                        indicator.set("ispreinstall", Boolean.TRUE);
                        indicator.set("srcindicator", groupIndicator.getLong("id"));
                    }
                }
                // The instance is saved even when no group area matched, because the preset
                // removal above must be persisted.
                this.saveAreaInstance(areaEntry, areaIns);
            }
            evalObj.set("indigroup", group);
            savedObjs.add(evalObj);
        }
        // The objects are saved in one call, only after every one of their area instances has been
        // saved.
        this.entityService.save(savedObjs.toArray(new DynamicObject[0]));
    }

    /**
     * 删除评估对象的指标分组及由分组预置的指标
     */
    public void deletePreinstallIndicator(List<Long> evalObjIds) {
        DynamicObject[] evalObjs = this.loadByIds(evalObjIds);
        for (DynamicObject evalObj : evalObjs) {
            for (DynamicObject areaEntry : evalObj.getDynamicObjectCollection("areaentry")) {
                DynamicObject areaIns = this.loadObjAreaInstance(areaEntry);
                if (areaIns != null
                        && areaIns.getDynamicObjectCollection("entryentity").removeIf(ind -> ind.getBoolean("ispreinstall"))) {
                    this.saveAreaInstance(areaEntry, areaIns);
                }
            }
            evalObj.set("indigroup", null);
        }
        this.entityService.save(evalObjs);
    }


    /**
     * 评估对象各指标区域的区域实例
     */
    public List<DynamicObject> loadObjIndicatorAreas(DynamicObject evalObj, Long areaRegId) {
        List<DynamicObject> areaInsList = new ArrayList<>(4);
        for (DynamicObject areaEntry : evalObj.getDynamicObjectCollection("areaentry")) {
            long regId = areaEntry.getLong("areareg.id");
            // Rows whose registration is not an indicator area are skipped. A null areaRegId keeps
            // every indicator area; otherwise only the matching registration is kept.
            if (IndAreaRegEnum.get(regId) == null || areaRegId != null && areaRegId != regId) {
                continue;
            }
            DynamicObject areaIns = this.loadObjAreaInstance(areaEntry);
            if (areaIns != null) {
                areaInsList.add(areaIns);
            }
        }
        return areaInsList;
    }

    public void saveAreaInstance(DynamicObject areaEntry, DynamicObject areaIns) {
        AreaRegEnum areaRegEnum = AreaRegEnum.get(areaEntry.getLong("areareg.id"));
        // The area registration picks the entity to save into, the same entity loadObjAreaInstance
        // loads from.
        new HRBaseServiceHelper(areaRegEnum.getEvalObjAreaPageIdOfAssign()).saveOne(areaIns);
    }

    /**
     * 为考核活动生成一个（未保存的）已加入状态的评估对象：档案、员工、组织取自绩效档案，制定与评估流程取绩效流程的默认流程，
     * 考核表每个区域建一个空的区域实例（区域实例已保存）
     */
    public DynamicObject newEvalObject(DynamicObject activity, DynamicObject perffile, Object assessGroup) {
        DynamicObject evalObj = new HRBaseServiceHelper(ActivityEvaluationObjectEntityService.ENTITY_ACTEVALOBJ)
                .generateEmptyDynamicObject();
        // The id is allocated up front because initAreaEntries writes it into each area instance
        // before the object itself is saved.
        evalObj.set("id", DB.genGlobalLongIds(1)[0]);
        evalObj.set("activity", activity.getPkValue());
        evalObj.set("perffile", perffile);
        // Example: a sourcevid of 0 uses the file's own key, and any other value stores the
        // sourcevid itself.
        evalObj.set("perffilev", perffile.getLong("sourcevid") == 0L ? perffile.getPkValue() : perffile.getLong("sourcevid"));
        evalObj.set("employee", perffile.get("employee"));
        evalObj.set("affiliateadminorg", perffile.get("affiliateadminorg"));
        evalObj.set("assgroup", assessGroup);
        evalObj.set("assessstaus", AssessStausEnum.JOINED.getStatus());
        evalObj.set("assessnode", 0L);
        evalObj.set("nodeindex", 0);
        evalObj.set("iscurperiod", Boolean.TRUE);
        evalObj.set("resperson", perffile.get("resperson"));
        evalObj.set("createtime", new Date());
        evalObj.set("modifytime", new Date());
        DynamicObject perfWorkFlow = new AssessActivityEntityService().loadPerfWorkFlow(activity);
        if (perfWorkFlow != null) {
            for (DynamicObject flowEntry : perfWorkFlow.getDynamicObjectCollection("flowentry")) {
                // Workflow type 1 fills formulateflow and type 2 fills evalflow. Other types are
                // ignored.
                String field = "1".equals(flowEntry.getString("workflowtype")) ? "formulateflow"
                        : "2".equals(flowEntry.getString("workflowtype")) ? "evalflow" : null;
                // A default flow always overwrites the field, while a non-default flow only fills
                // an empty one. Example: non-default A then default B gives B, and default B then
                // non-default A also gives B.
                if (field != null && (flowEntry.getBoolean("isdefaultflow") || evalObj.get(field) == null)) {
                    evalObj.set(field, flowEntry.get("flowid"));
                }
            }
        }
        // The area instances are persisted here even though the returned object is not.
        this.initAreaEntries(activity, evalObj);
        return evalObj;
    }

    /**
     * 把绩效档案（按其考核组）加入考核活动并保存：已退出的重新加入，已在活动中的跳过；
     * 返回没有加入的档案及原因，键为绩效档案 id
     */
    public Map<Long, String> joinActivity(DynamicObject activity, List<DynamicObject> perffiles, Map<Long, Object> groupByPerffileId) {
        // The activity's existing objects are indexed by performance-file id. If a file has
        // several objects, the later one is kept.
        Map<Long, DynamicObject> joinedMap = Arrays.stream(this.entityService.loadDynamicObjectArray(
                        new QFilter[]{new QFilter("activity", "=", activity.getPkValue())}))
                .collect(Collectors.toMap(evalObj -> evalObj.getLong("perffile.id"), Function.identity(), (v1, v2) -> v2));
        // A LinkedHashMap keeps the failures in input order.
        Map<Long, String> failures = new LinkedHashMap<>(4);
        List<DynamicObject> savedObjs = new ArrayList<>(perffiles.size());
        for (DynamicObject perffile : perffiles) {
            long perffileId = perffile.getLong("id");
            DynamicObject joined = joinedMap.get(perffileId);
            // Any status other than exited counts as already joined. An exited object is reused
            // rather than a second one being created.
            if (joined != null && !AssessStausEnum.Exited.getStatus().equals(joined.getString("assessstaus"))) {
                failures.put(perffileId, ResManager.loadKDString("{0}（{1}）：已加入考核活动。", "ActivityEvaluationObjectDomainService_0",
                        "opmc-epa-business", perffile.getString("employee.name"), perffile.getString("employee.empnumber")));
                continue;
            }
            // A file with no entry in groupByPerffileId gets a null group.
            DynamicObject evalObj = joined != null ? joined : this.newEvalObject(activity, perffile, groupByPerffileId.get(perffileId));
            evalObj.set("assessstaus", AssessStausEnum.JOINED.getStatus());
            evalObj.set("modifytime", new Date());
            // Registering the new or revived object here makes a file listed twice in perffiles
            // fail as already joined on its second occurrence.
            joinedMap.put(perffileId, evalObj);
            savedObjs.add(evalObj);
        }
        // Only the joined objects are saved; the failures are just returned.
        this.entityService.save(savedObjs.toArray(new DynamicObject[0]));
        return failures;
    }

    /**
     * 为评估对象当前的节点状态各记一条节点记录（epa_actobjrecord）：活动、节点、节点序号、节点状态、考核状态、启动方式
     */
    public void saveNodeRecords(List<DynamicObject> evalObjs, String startType) {
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper(ActivityObjRecordEntityService.ENTITY_ACT_OBJ_RECORD);
        List<DynamicObject> records = new ArrayList<>(evalObjs.size());
        // One timestamp is shared, so every record from this call has the same createtime and
        // endtime.
        Date now = new Date();
        for (DynamicObject evalObj : evalObjs) {
            DynamicObject record = recordHelper.generateEmptyDynamicObject();
            record.set("activity", evalObj.getLong("activity.id"));
            record.set("actevalobj", evalObj.getPkValue());
            record.set("assessnode", evalObj.getLong("assessnode.id"));
            record.set("nodeindex", evalObj.getInt("nodeindex"));
            record.set("nodestatus", evalObj.getString("nodestatus"));
            record.set("assessstaus", evalObj.getString("assessstaus"));
            record.set("starttype", startType);
            record.set("creator", RequestContext.get().getCurrUserId());
            record.set("createtime", now);
            // 到达该节点状态的时间（列表的完成时间、确认记录的起止时间读它）
            record.set("endtime", now);
            // 确认节点记下当时的确认得分、等级（确认记录页读 ose、ole）
            if (evalObj.getLong("assessnode.id") == AssessNodeStatusEnum.CONFIRMING.getNodeId()) {
                record.set("ose", evalObj.get("cfsop"));
                record.set("ole", evalObj.get("cflop"));
            }
            records.add(record);
        }
        recordHelper.save(records.toArray(new DynamicObject[0]));
    }

    /**
     * 按考核活动的考核表（未设置时取执行计划的）为评估对象建区域分录，每个区域一个空区域实例
     */
    private void initAreaEntries(DynamicObject activity, DynamicObject evalObj) {
        // The activity's own form wins. A zero id means unset and falls back to the execution
        // scheme's form.
        long assessFormId = activity.getLong("assessform.id");
        if (assessFormId == 0L) {
            assessFormId = activity.getLong("executescheme.assessform.id");
        }
        DynamicObject assessForm = assessFormId == 0L ? null : new HRBaseServiceHelper("epa_assessform").loadSingle(assessFormId);
        // Without a form, the object gets no area rows at all.
        if (assessForm == null) {
            return;
        }
        DynamicObjectCollection areaEntries = evalObj.getDynamicObjectCollection("areaentry");
        for (DynamicObject areaConf : assessForm.getDynamicObjectCollection("areaconfentry")) {
            AreaRegEnum areaRegEnum = AreaRegEnum.get(areaConf.getLong("areareg.id"));
            // An area with an unknown registration gets neither an instance nor a row.
            if (areaRegEnum == null) {
                continue;
            }
            HRBaseServiceHelper insHelper = new HRBaseServiceHelper(areaRegEnum.getEvalObjAreaPageIdOfAssign());
            DynamicObject areaIns = insHelper.generateEmptyDynamicObject();
            areaIns.set("actevalobj", evalObj.getPkValue());
            areaIns.set("areaconf", areaConf.get("areaconf"));
            // The instance is saved first so that its primary key exists to store in the row's
            // areains column.
            insHelper.saveOne(areaIns);
            DynamicObject areaEntry = areaEntries.addNew();
            areaEntry.set("areaconf", areaConf.get("areaconf"));
            areaEntry.set("areareg", areaConf.get("areareg"));
            areaEntry.set("areains", areaIns.getPkValue());
        }
    }

    /**
     * 评估对象的区域实例（指标在其 entryentity 中），没有时为 null
     */
    public DynamicObject loadObjAreaInstance(DynamicObject areaEntry) {
        AreaRegEnum areaRegEnum = AreaRegEnum.get(areaEntry.getLong("areareg.id"));
        long areaInsId = areaEntry.getLong("areains");
        // A zero areains means the row was never linked to an instance.
        if (areaRegEnum == null || areaInsId == 0L) {
            return null;
        }
        return new HRBaseServiceHelper(areaRegEnum.getEvalObjAreaPageIdOfAssign()).loadSingle(areaInsId);
    }

    /**
     * 指标分组的区域实例：分组 indareaconfentry 行的 area（考核区域）与 areainstance（区域实例 id）
     */
    private DynamicObject loadGroupAreaInstance(DynamicObject groupArea) {
        String entity = IndicatorGroupEntityService.getAreaInstanceEntity(groupArea.getLong("area.id"));
        long areaInsId = groupArea.getLong("areainstance");
        // Returns null when the area has no instance entity or the row has no instance id.
        return entity == null || areaInsId == 0L ? null : new HRBaseServiceHelper(entity).loadSingle(areaInsId);
    }

    /**
     * 区域名称：区域配置的自定义名称
     */
    public String getAreaName(DynamicObject areaEntry) {
        IndAreaRegEnum indAreaRegEnum = IndAreaRegEnum.get(areaEntry.getLong("areareg.id"));
        // Only indicator-area registrations have a configuration entity. Any other registration,
        // or a missing configuration, gives an empty name.
        DynamicObject conf = indAreaRegEnum == null ? null
                : new HRBaseServiceHelper(indAreaRegEnum.getAreaConfEntity()).loadSingle(areaEntry.getLong("areaconf.id"));
        return conf == null ? "" : conf.getString("areacustname");
    }

    private DynamicObject[] loadByIds(List<Long> evalObjIds) {
        return this.entityService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", evalObjIds)});
    }
}
