/*
 * Backs the batch adjustment page. Most query, flow and permission methods pass straight through
 * to the overall-evaluation service or the detail domain service. The adjustment-specific part
 * reads and saves adjustment records and copies adjusted score and level onto the assessed
 * objects. It also turns the node's summary-area permissions for adjustscore, adjustrank and
 * adjustdesc into column definitions. queryAdjPermMap feeds querySumMustInputMap and
 * querySumAdjConf. updateActEvalObjInfo copies only what the adjustment records already hold, so
 * it reflects only rows saved before it runs.
 */
package kd.opmc.epa.business.application.service.evaladjustment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.service.ActEvalObjDetailDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.common.enums.FieldTypeEnum;
import kd.sdk.opmc.pbs.business.workflow.model.RollbackParamBo;

/**
 * 评估调整应用服务：批量调整页面的任务、考核对象、调整配置与权限、动态列，以及调整记录的保存、任务流转与考核对象结果回写
 */
public class ActEvalObjAdjApplicationService {

    /**
     * Area field definitions, loaded once per permission entry to read the field's number.
     */
    private static final String ENTITY_AREA_FIELD = "epa_areafield";

    /** 调整记录可保存的字段：调整前得分与等级、调整分、调整后得分与等级、调整说明 */
    private static final String[] ADJ_FIELDS = {"batcs", "batcl", "atv", "atcs", "atcl", "ins"};

    /** 调整权限项（汇总区字段编码）对应的调整列 */
    private static final String PERM_SCORE = "adjustscore";

    private static final String PERM_RANK = "adjustrank";

    private static final String PERM_DESC = "adjustdesc";

    /**
     * Key inside each permission map built by the overall service's perm, read through permFlag.
     */
    private static final String MUST_INPUT = "fieldmustinputitem";

    private final ActEvalObjDetailDomainService domainService = new ActEvalObjDetailDomainService();

    /**
     * Most of the page queries, task flow and column helpers delegate here, so adjustment columns
     * follow the same permission-map format as overall evaluation.
     */
    private final ActEvalObjOverallApplicationService overallService = new ActEvalObjOverallApplicationService();

    // ---------------------------------------------------------------- 与总评相同的查询

    public DynamicObject queryTaskInfo(Long taskId) {
        return this.overallService.queryTaskInfo(taskId);
    }

    public DynamicObject[] queryTaskById(List<Long> taskIds) {
        return this.overallService.queryTaskById(taskIds);
    }

    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        return this.overallService.queryTaskByIds(taskIds);
    }

    public Map<Long, String> queryTaskStatusMap(List<Long> taskIds) {
        return this.overallService.queryTaskStatusMap(taskIds);
    }

    public Pair<Boolean, String> checkTaskInfo(Long taskId) {
        // Same task check as in overall evaluation, but passes the localized adjustment label as
        // the action name.
        return this.domainService.checkTask(taskId, ResManager.loadKDString("调整", "ActEvalObjAdjApplicationService_0",
                "opmc-epa-business"));
    }

    public List<Map<String, Object>> getBatchTaskDetails(Long batchTaskId) {
        return this.overallService.getBatchTaskDetails(batchTaskId);
    }

    public List<Map<String, Object>> getBatchTaskList(Long batchTaskId, QFilter taskFilter) {
        return this.overallService.getBatchTaskList(batchTaskId, taskFilter);
    }

    public WorkflowRuProcBo getRuProcInstance(Long procId) {
        return this.overallService.getRuProcInstance(procId);
    }

    public void processTask(List<Long> taskIds) {
        this.overallService.processTask(taskIds);
    }

    public void submitTask(List<Long> taskIds) {
        this.overallService.submitTask(taskIds);
    }

    public void rollbackToLastNodeOrRole(List<RollbackParamBo> rollbackParams) {
        this.overallService.rollbackToLastNodeOrRole(rollbackParams);
    }

    public DynamicObject queryFlowRuProcByTaskId(Long taskId) {
        return this.overallService.queryFlowRuProcByTaskId(taskId);
    }

    public Map<Long, Long> getUserIdsByPersonIds(List<Long> employeeIds) {
        return this.overallService.getUserIdsByPersonIds(employeeIds);
    }

    public Map<String, Object> queryPermissionConfig(Long taskId) {
        return this.overallService.queryPermissionConfig(taskId);
    }

    public Map<Long, Object> queryBatchProcessPermSettingScope(List<Long> taskIds) {
        return this.overallService.queryBatchProcessPermSettingScope(taskIds);
    }

    public DynamicObject queryActEvalObjById(Long actEvalObjId) {
        return this.overallService.queryActEvalObjById(actEvalObjId);
    }

    public DynamicObject[] queryEvalObjById(List<Long> actEvalObjIds) {
        return this.overallService.queryEvalObjById(actEvalObjIds);
    }

    public DynamicObject queryActEvalObjByFlowInsId(Long procId) {
        return this.overallService.queryActEvalObjByFlowInsId(procId);
    }

    public DynamicObject queryActivityByTaskId(Long taskId) {
        return this.overallService.queryActivityByTaskId(taskId);
    }

    public DynamicObject queryAssessFormByTaskId(Long taskId) {
        return this.overallService.queryAssessFormByTaskId(taskId);
    }

    public DynamicObject[] queryPerffileById(List<Long> perffileIds) {
        return this.overallService.queryPerffileById(perffileIds);
    }

    public DynamicObject queryPerfLevelById(Long perfLevelId) {
        return this.overallService.queryPerfLevelById(perfLevelId);
    }

    public List<ComboItem> queryPerfLevelItemByRule(Long perfLevelId) {
        return this.overallService.queryPerfLevelItemByRule(perfLevelId);
    }

    public String calculateLevel(Long assessFormId, BigDecimal score) {
        return this.overallService.calculateLevel(assessFormId, score);
    }

    public DynamicObject queryGenAreaConf(Long confId) {
        return this.overallService.queryGenAreaConf(confId);
    }

    public DynamicObject queryAddSubAreaConf(Long confId) {
        return this.overallService.queryAddSubAreaConf(confId);
    }

    public DynamicObject querySumAreaEvalRecord(Long taskId) {
        return this.overallService.querySumAreaEvalRecord(taskId);
    }

    public DynamicObject querySumAreaEvalRecordOfPreRoleLastTask(Long taskId) {
        return this.overallService.querySumAreaEvalRecordOfPreRoleLastTask(taskId);
    }

    public Long queryPreRoleLastTaskOfNextEval(Long taskId) {
        // Calls the domain service directly with the isevaluatenext flag, not through the overall
        // service.
        return this.domainService.queryPreRoleLastTask(taskId, false, "isevaluatenext");
    }

    public DynamicObject[] querySumRecordByActEvalObjId(Long actEvalObjId, Long taskId) {
        return this.overallService.querySumRecordByActEvalObjId(actEvalObjId, taskId);
    }

    public DynamicObject[] queryAdjRecordByActEvalObjId(Long actEvalObjId, Long taskId) {
        return this.overallService.queryAdjRecordByActEvalObjId(actEvalObjId, taskId);
    }

    public DynamicObject[] queryGenRecordByActEvalObjId(Long actEvalObjId, Long taskId) {
        return this.overallService.queryGenRecordByActEvalObjId(actEvalObjId, taskId);
    }

    public DynamicObject[] queryNdrRecordByActEvalObjId(Long actEvalObjId) {
        return this.overallService.queryNdrRecordByActEvalObjId(actEvalObjId);
    }

    public List<Map<String, Object>> queryAdjPersonInfoFields(Long taskId) {
        // Reuses the overall page's employee-info columns, so both pages list the same person
        // fields.
        return this.overallService.queryOverallPersonInfoFields(taskId);
    }

    // ---------------------------------------------------------------- 调整

    public DynamicObject queryAdjEvalRecord(Long taskId) {
        // Same per-task record lookup as overall evaluation, but against the adjustment record
        // entity.
        return this.domainService.queryRecordByTask(ActEvalObjDetailDomainService.ENTITY_ADJ_RECORD, taskId);
    }

    public DynamicObject[] queryEvalObjAdjRecordByTaskId(List<Long> taskIds) {
        return this.domainService.queryRecordsByTasks(ActEvalObjDetailDomainService.ENTITY_ADJ_RECORD, taskIds);
    }

    /**
     * 任务所在节点定义的可调整分值范围（adjusetscorelowerlimit ~ adjustscoreuplimit，未设置为 0）
     */
    public DynamicObject queryAdjustScoreByTaskId(Long taskId) {
        // The task's running node leads to its node definition, which holds the adjustment limits.
        DynamicObject task = this.queryTaskInfo(taskId);
        DynamicObject defNode = task == null ? null : BusinessDataServiceHelper.loadSingle(
                task.getLong("flowrunode.flownodedef.id"), ActEvalObjDetailDomainService.ENTITY_DEF_NODE);
        if (defNode == null) {
            // A missing task or node definition gives a new empty node object, so callers always
            // get a non-null result to read limits from.
            defNode = BusinessDataServiceHelper.newDynamicObject(ActEvalObjDetailDomainService.ENTITY_DEF_NODE);
        }
        BigDecimal lowerLimit = defNode.getBigDecimal("adjusetscorelowerlimit");
        BigDecimal upperLimit = defNode.getBigDecimal("adjustscoreuplimit");
        // Unset limits become zero. For example, an unset lower limit and an upper limit of 10
        // come back as 0 and 10. The defaults are set only in memory, and nothing here saves the
        // node.
        defNode.set("adjusetscorelowerlimit", lowerLimit == null ? BigDecimal.ZERO : lowerLimit);
        defNode.set("adjustscoreuplimit", upperLimit == null ? BigDecimal.ZERO : upperLimit);
        return defNode;
    }

    public void saveEvalAdjObj(DynamicObject evalAdjObj) {
        // The single object is wrapped so both save paths share one domain call, each writing only
        // ADJ_FIELDS.
        this.domainService.saveRecordsByTask(ActEvalObjDetailDomainService.ENTITY_ADJ_RECORD,
                Collections.singletonList(evalAdjObj), ADJ_FIELDS);
    }

    public void saveEvalAdjRecord(DynamicObjectCollection evalAdjRows) {
        this.domainService.saveRecordsByTask(ActEvalObjDetailDomainService.ENTITY_ADJ_RECORD, evalAdjRows, ADJ_FIELDS);
    }

    /**
     * 提交后把各任务的调整结果回写到考核对象：调整后得分、等级
     */
    public void updateActEvalObjInfo(List<Long> taskIds) {
        // Capacity is only an estimate from the task count. The real size is the number of
        // matching records whose object loads.
        List<DynamicObject> toSave = new ArrayList<>(taskIds.size());
        // Each adjustment record of the given tasks leads to one separate load of its assessed
        // object.
        for (DynamicObject record : this.queryEvalObjAdjRecordByTaskId(taskIds)) {
            DynamicObject actEvalObj = this.domainService.queryActEvalObj(record.getLong("actevalobj.id"));
            // A record whose assessed object no longer loads is skipped, and the rest are still
            // written back.
            if (actEvalObj == null) {
                continue;
            }
            // Only the adjusted score and level move onto the object. The pre-adjustment values,
            // adjustment value and note stay on the record.
            actEvalObj.set("atcs", record.getBigDecimal("atcs"));
            actEvalObj.set("atcl", record.getString("atcl"));
            toSave.add(actEvalObj);
        }
        // All objects go out in one batched save, which is skipped when nothing matched.
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 调整项在任务节点上的权限：adjustscore（调整分）、adjustrank（调整后等级）、adjustdesc（调整说明），
     * 值为 {fielddisplayitem, fieldmustinputitem, fieldmodifyitem}；动态权限未配置的项不给出
     */
    public Map<String, Object> queryAdjPermMap(Long taskId) {
        // Without a dynamic permission for the summary area, the map stays empty. permFlag then
        // reports false for every item, so all adjustment columns end up hidden, locked and
        // optional.
        Map<String, Object> permMap = new HashMap<>(4);
        ContentAreaEntryEvaDto sumArea = this.overallService.sumAreaPermission(taskId);
        if (sumArea == null) {
            return permMap;
        }
        for (ContentFieldEntryEvaDto field : sumArea.getContentfieldentry()) {
            // Loading the area field gives the field's number. When it does not load, the number
            // stays null and the entry is ignored.
            DynamicObject areaField = BusinessDataServiceHelper.loadSingle(field.getAreaFieldId(), ENTITY_AREA_FIELD);
            String number = areaField == null ? null : areaField.getString("number");
            // Only the three adjustment items are kept. Other summary fields in the same
            // permission area are left out.
            if (Arrays.asList(PERM_SCORE, PERM_RANK, PERM_DESC).contains(number)) {
                // A null Boolean from the permission entry counts as false, so every stored flag
                // is a plain true or false.
                permMap.put(number, ActEvalObjOverallApplicationService.perm(
                        Boolean.TRUE.equals(field.getFieldDisplayItem()), Boolean.TRUE.equals(field.getFieldMustInputItem()),
                        Boolean.TRUE.equals(field.getFieldModifyItem())));
            }
        }
        return permMap;
    }

    /**
     * 调整列是否必填：atv 随调整分、atcl 随调整后等级、ins 随调整说明
     */
    public Map<String, Boolean> querySumMustInputMap(Long taskId) {
        // Maps each editable adjustment column to the must-input flag of its permission item.
        // batcs and atcs never appear, so they are never required. Example: adjustscore with
        // fieldmustinputitem true gives atv true.
        Map<String, Object> permMap = this.queryAdjPermMap(taskId);
        Map<String, Boolean> mustInputMap = new HashMap<>(4);
        mustInputMap.put("atv", this.overallService.permFlag(permMap, PERM_SCORE, MUST_INPUT));
        mustInputMap.put("atcl", this.overallService.permFlag(permMap, PERM_RANK, MUST_INPUT));
        mustInputMap.put("ins", this.overallService.permFlag(permMap, PERM_DESC, MUST_INPUT));
        return mustInputMap;
    }

    /**
     * 批量调整的结果列：调整前得分、调整分、调整后得分、调整后等级、调整说明；显示与可改随调整权限
     */
    public List<Map<String, Object>> querySumAdjConf(Long taskId) {
        Map<String, Object> permMap = this.queryAdjPermMap(taskId);
        DynamicObject assessForm = this.queryAssessFormByTaskId(taskId);
        // The task must resolve to an assessment form. Its numaccuracy becomes the scale of every
        // decimal column.
        int scale = assessForm.getInt("numaccuracy");
        // Insertion order fixes the column order: batcs, atv, atcs, atcl, ins.
        Map<String, String> names = new LinkedHashMap<>(8);
        names.put("batcs", ResManager.loadKDString("调整前得分", "ActEvalObjAdjApplicationService_1", "opmc-epa-business"));
        names.put("atv", ResManager.loadKDString("调整分", "ActEvalObjAdjApplicationService_2", "opmc-epa-business"));
        names.put("atcs", ResManager.loadKDString("调整后得分", "ActEvalObjAdjApplicationService_3", "opmc-epa-business"));
        names.put("atcl", ResManager.loadKDString("调整后等级", "ActEvalObjAdjApplicationService_4", "opmc-epa-business"));
        names.put("ins", ResManager.loadKDString("调整说明", "ActEvalObjAdjApplicationService_5", "opmc-epa-business"));
        List<Map<String, Object>> fields = new ArrayList<>(5);
        for (Map.Entry<String, String> name : names.entrySet()) {
            String key = name.getKey();
            // atcl follows adjustrank and ins follows adjustdesc. The three score columns (batcs,
            // atv, atcs) all follow adjustscore, so adjustscore's display flag decides whether any
            // of them is visible.
            String perm = "atcl".equals(key) ? PERM_RANK : "ins".equals(key) ? PERM_DESC : PERM_SCORE;
            // batcs and atcs are always read-only. atv, atcl and ins become editable only when
            // their item grants fieldmodifyitem.
            boolean editable = ("atv".equals(key) || "atcl".equals(key) || "ins".equals(key))
                    && this.overallService.permFlag(permMap, perm, "fieldmodifyitem");
            FieldTypeEnum type = "atcl".equals(key) ? FieldTypeEnum.Combo
                    : "ins".equals(key) ? FieldTypeEnum.TextAreaProp : FieldTypeEnum.Decimal;
            // A locked column is never required. Example: adjustrank with display true, modify
            // false and must-input true gives atcl visible, locked and not required.
            Map<String, Object> column = ActEvalObjOverallApplicationService.column(key, name.getValue(), type,
                    editable && this.overallService.permFlag(permMap, perm, MUST_INPUT),
                    this.overallService.permFlag(permMap, perm, "fielddisplayitem"), !editable);
            if (type == FieldTypeEnum.Decimal) {
                column.put("scale", scale);
            } else if (type == FieldTypeEnum.Combo) {
                // The level options come from the overall summary column with id ole. When ole is
                // not among the configured summary columns, the combo gets an empty option list.
                column.put("comboitem", this.overallService.querySumConf(taskId).stream()
                        .filter(sumColumn -> "ole".equals(sumColumn.get("id"))).map(sumColumn -> sumColumn.get("comboitem"))
                        .findFirst().orElse(new ArrayList<>(0)));
            }
            fields.add(column);
        }
        return fields;
    }

    // ---------------------------------------------------------------- 活动下各阶段的考核对象

    /**
     * 活动中已完成评估的考核对象（未退出，评估节点已评估或已进入其后的节点）
     */
    public List<Long> queryEvaluatedObjIdByActivityId(Long activityId) {
        // Same rule as the other stage queries, applied at the evaluation node.
        return this.queryObjIdsPassed(activityId, AssessNodeStatusEnum.EVALUATED);
    }

    public List<Long> queryFormulatedObjIdByActivityId(Long activityId) {
        return this.queryObjIdsPassed(activityId, AssessNodeStatusEnum.TARGET_FORMULATED);
    }

    public List<Long> queryPerfCalibratedObjIdByActivityId(Long activityId) {
        return this.queryObjIdsPassed(activityId, AssessNodeStatusEnum.CALIBRATED);
    }

    /**
     * Loads the activity's objects that have not exited, reading only id, node and node status.
     */
    private List<Long> queryObjIdsPassed(Long activityId, AssessNodeStatusEnum doneStatus) {
        return Arrays.stream(BusinessDataServiceHelper.load(ActEvalObjDetailDomainService.ENTITY_ACT_EVAL_OBJ,
                "id,assessnode,nodestatus",
                new QFilter[] {new QFilter("activity", "=", activityId),
                    new QFilter("assessstaus", "!=", AssessStausEnum.Exited.getStatus())}))
                .filter(obj -> obj.getLong("assessnode.id") > doneStatus.getNodeId()
                        || obj.getLong("assessnode.id") == doneStatus.getNodeId()
                        && doneStatus.getStatus().equals(obj.getString("nodestatus")))
                .map(obj -> obj.getLong("id")).collect(Collectors.toList());
    }
}
