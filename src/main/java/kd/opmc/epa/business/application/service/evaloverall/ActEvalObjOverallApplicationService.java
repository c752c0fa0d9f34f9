/*
 * Backs the batch overall-evaluation page, and the adjustment service builds on it. Task, object
 * and flow queries pass through to the detail domain and application services. The summary part
 * combines two sources: the assessment form's summary configuration (sumConfFields,
 * querySumConfigByTaskId) and the node's dynamic permission for the summary area
 * (sumAreaPermission). querySumPermMap turns them into per-field maps built by perm, permFlag
 * reads those maps, and column builds the page's column maps. Saving summary records writes only
 * the fields in SUM_FIELDS.
 */
package kd.opmc.epa.business.application.service.evaloverall;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.evaloverall.entity.EvalRecordwithPrevTaskDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.service.ActEvalObjDetailDomainService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;
import kd.opmc.pbs.common.enums.FieldTypeEnum;
import kd.sdk.opmc.pbs.business.workflow.model.RollbackParamBo;

/**
 * 总评应用服务：批量总评页面的任务、考核对象、汇总配置与权限、动态列，以及汇总记录的保存与任务流转
 */
public class ActEvalObjOverallApplicationService {

    /**
     * Entity names passed to load and loadSingle for area configurations, area fields, performance
     * levels and performance files.
     */
    private static final String ENTITY_NORMAL_CONF = "epa_normalconf";

    private static final String ENTITY_PLUS_MINUS_CONF = "epa_plusminusconf";

    private static final String ENTITY_SUM_CONF = "epa_sumconf";

    private static final String ENTITY_EMP_INFO_CONF = "epa_empinfoconf";

    private static final String ENTITY_AREA_FIELD = "epa_areafield";

    private static final String ENTITY_PERF_LEVEL = "hbss_perflevel";

    private static final String ENTITY_PERF_FILE = "pmd_perffile";

    /** 汇总记录可保存的字段 */
    private static final String[] SUM_FIELDS = {"ose", "ole", "eval"};

    /** 批量页面列出的员工信息字段 */
    private static final List<String> EMP_INFO_FIELDS = Arrays.asList("name", "number", "adminorg", "position", "job",
            "joblevel", "jobseq");

    /**
     * Keys of each permission map built by perm. permFlag reads them here and in the adjustment
     * service.
     */
    private static final String DISPLAY = "fielddisplayitem";

    private static final String MUST_INPUT = "fieldmustinputitem";

    private static final String MODIFY = "fieldmodifyitem";

    private final ActEvalObjDetailDomainService domainService = new ActEvalObjDetailDomainService();

    /**
     * Rollback, node-role and permission-scope queries, and the previous-role lookups, go through
     * this application service.
     */
    private final ActEvalObjDetailApplicationService detailService = new ActEvalObjDetailApplicationService();

    // ---------------------------------------------------------------- 任务

    public DynamicObject queryTaskInfo(Long taskId) {
        return this.domainService.queryTask(taskId);
    }

    public DynamicObject queryTaskInfoById(Long taskId) {
        // Same lookup as queryTaskInfo.
        return this.domainService.queryTask(taskId);
    }

    public DynamicObject[] queryTaskById(List<Long> taskIds) {
        return this.domainService.queryTasks(taskIds);
    }

    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        // Same lookup as queryTaskById.
        return this.domainService.queryTasks(taskIds);
    }

    public Map<Long, String> queryTaskStatusMap(List<Long> taskIds) {
        return this.domainService.queryTaskStatusMap(taskIds);
    }

    public Pair<Boolean, String> checkTaskInfo(Long taskId) {
        // Passes the localized evaluation label as the action name to the shared task check.
        return this.domainService.checkTask(taskId, ResManager.loadKDString("评估", "ActEvalObjOverallApplicationService_0",
                "opmc-epa-business"));
    }

    /**
     * 批量任务中当前用户的待处理、处理中、已处理、已退回任务明细
     */
    public List<Map<String, Object>> getBatchTaskDetails(Long batchTaskId) {
        // Keeps waiting, processing, processed and returned tasks, so finished work stays listed
        // next to open work.
        QFilter filter = new QFilter("taskstatus", "in", Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
                FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.PROCESSED.getCode(),
                FlowRuTaskStatusEnum.RETURNED.getCode()));
        // Limits the list to tasks whose handler is the user of the current request.
        filter.and(new QFilter("handler", "=", RequestContext.get().getCurrUserId()));
        return this.getBatchTaskList(batchTaskId, filter);
    }

    public List<Map<String, Object>> getBatchTaskList(Long batchTaskId, QFilter taskFilter) {
        // Builds a new domain service for each call and keeps no state.
        return new FlowRuSecondDomainService().getBatchTaskDetails(batchTaskId, taskFilter);
    }

    public WorkflowRuProcBo getRuProcInstance(Long procId) {
        return new FlowRunSupDomainService().getRuProcInstance(procId);
    }

    public Boolean isFirstNode(Long taskId) {
        return this.domainService.isFirstNode(taskId);
    }

    public void processTask(List<Long> taskIds) {
        this.domainService.processTasks(taskIds);
    }

    /**
     * 提交任务，由流程引擎流转到下一角色或节点
     */
    public void submitTask(List<Long> taskIds) {
        // Submits the tasks one at a time, in list order.
        FlowRuProcApplicationService flowService = new FlowRuProcApplicationService();
        for (Long taskId : taskIds) {
            flowService.submitTask(taskId);
        }
    }

    public void rollbackToLastNodeOrRole(List<RollbackParamBo> rollbackParams) {
        this.detailService.rollbackToLastNodeOrRole(rollbackParams);
    }

    public NodeRoleConfigBo queryNodeRoleConfigByTask(Long taskId) {
        return this.detailService.queryNodeRoleConfigByTask(taskId);
    }

    public DynamicObject queryFlowRuProcByTaskId(Long taskId) {
        DynamicObject task = this.queryTaskInfo(taskId);
        // A task that does not load yields null and no process lookup.
        return task == null ? null : BusinessDataServiceHelper.loadSingle(task.getLong("flowruproc.id"),
                ActEvalObjDetailDomainService.ENTITY_RU_PROC);
    }

    public Map<Long, Long> getUserIdsByPersonIds(List<Long> employeeIds) {
        return this.domainService.queryUserIdsByEmployeeIds(employeeIds);
    }

    public Map<String, Object> queryPermissionConfig(Long taskId) {
        return this.detailService.queryPermissionConfig(taskId);
    }

    public Map<Long, Object> queryBatchProcessPermSettingScope(List<Long> taskIds) {
        return this.detailService.queryBatchProcessPermSettingScope(taskIds);
    }

    // ---------------------------------------------------------------- 考核对象、活动、考核表

    public DynamicObject queryActEvalObjById(Long actEvalObjId) {
        return this.domainService.queryActEvalObj(actEvalObjId);
    }

    public DynamicObject[] queryEvalObjById(List<Long> actEvalObjIds) {
        return this.domainService.queryActEvalObjs(actEvalObjIds);
    }

    public DynamicObject queryActEvalObjByFlowInsId(Long procId) {
        // The process instance first gives the object id, and then the object is loaded.
        return this.domainService.queryActEvalObj(this.domainService.queryProcActEvalObjId(procId));
    }

    public DynamicObject queryActivityByTaskId(Long taskId) {
        DynamicObject task = this.queryTaskInfo(taskId);
        DynamicObject actEvalObj = task == null ? null : this.domainService.queryActEvalObjByTask(task);
        // Follows task to assessed object to activity. A null at either step returns null.
        return actEvalObj == null ? null : this.domainService.queryActivity(actEvalObj.getLong("activity.id"));
    }

    /**
     * 考核活动（带出其执行计划与考核表）
     */
    public DynamicObject queryExecuteSchemeByActivityID(Long activityId) {
        return this.domainService.queryActivity(activityId);
    }

    public DynamicObject queryAssessForm(Long assessFormId) {
        return this.domainService.queryAssessForm(assessFormId);
    }

    public DynamicObject queryAssessFormByTaskId(Long taskId) {
        return this.domainService.queryAssessFormByTask(taskId);
    }

    public DynamicObject[] queryPerffileById(List<Long> perffileIds) {
        // Loads only the id field of the given performance files.
        return BusinessDataServiceHelper.load(ENTITY_PERF_FILE, "id", new QFilter[] {new QFilter("id", "in", perffileIds)});
    }

    public DynamicObject queryPerfLevelById(Long perfLevelId) {
        return BusinessDataServiceHelper.loadSingle(perfLevelId, ENTITY_PERF_LEVEL);
    }

    public List<ComboItem> queryPerfLevelItemByRule(Long perfLevelId) {
        return this.detailService.queryPerfLevelItemByLevel(perfLevelId);
    }

    public String calculateLevel(Long assessFormId, BigDecimal score) {
        return new AssessFormDomainService().calculateLevel(assessFormId, score);
    }

    public DynamicObject queryGenAreaConf(Long confId) {
        return BusinessDataServiceHelper.loadSingle(confId, ENTITY_NORMAL_CONF);
    }

    public DynamicObject queryAddSubAreaConf(Long confId) {
        return BusinessDataServiceHelper.loadSingle(confId, ENTITY_PLUS_MINUS_CONF);
    }

    public DynamicObject queryGenIndObj(Long indicatorId) {
        // Both indicator lookups use the same method and differ only in the area registration
        // passed.
        return this.detailService.queryIndicatorById(indicatorId, AreaRegEnum.NORM_INDCTR_AREA);
    }

    public DynamicObject queryAddSubIndObj(Long indicatorId) {
        return this.detailService.queryIndicatorById(indicatorId, AreaRegEnum.PLUS_MINUS_AREA);
    }

    // ---------------------------------------------------------------- 汇总与各节点记录

    public DynamicObject querySumAreaEvalRecord(Long taskId) {
        // sumRecordEntity chooses which record entity holds the summary.
        return this.domainService.queryRecordByTask(this.domainService.sumRecordEntity(), taskId);
    }

    public DynamicObject[] queryEvalObjSumRecordByTaskId(List<Long> taskIds) {
        return this.domainService.queryRecordsByTasks(this.domainService.sumRecordEntity(), taskIds);
    }

    /**
     * 上一角色最后任务的汇总记录
     */
    public DynamicObject querySumAreaEvalRecordOfPreRoleLastTask(Long taskId) {
        // Returns null when the task has no previous role.
        Long preTaskId = this.detailService.queryPreRoleLastTask(taskId);
        return preTaskId == null ? null : this.querySumAreaEvalRecord(preTaskId);
    }

    /**
     * 各任务前序角色带入的汇总记录：评语取"评语带入下一角色"的角色，等级取"等级带入下一角色"的角色
     */
    public Map<Long, EvalRecordwithPrevTaskDto> queryPrevEvalTasks(List<Long> taskIds) {
        Map<Long, EvalRecordwithPrevTaskDto> prevMap = new HashMap<>(16);
        for (Long taskId : taskIds) {
            Long evalTaskId = this.detailService.queryPreRoleLastTaskOfNextEval(taskId);
            Long gradeTaskId = this.detailService.queryPreRoleLastTaskOfNextGrade(taskId);
            // A task gets an entry only when at least one previous task exists. Example: a comment
            // task but no grade task gives a dto of that task's summary record and null.
            if (evalTaskId != null || gradeTaskId != null) {
                prevMap.put(taskId, new EvalRecordwithPrevTaskDto(
                        evalTaskId == null ? null : this.querySumAreaEvalRecord(evalTaskId),
                        gradeTaskId == null ? null : this.querySumAreaEvalRecord(gradeTaskId)));
            }
        }
        return prevMap;
    }

    public DynamicObject[] querySumRecordByActEvalObjId(Long actEvalObjId, Long taskId) {
        return this.detailService.querySumRecordByActEvalObjId(actEvalObjId, taskId);
    }

    public DynamicObject[] queryAdjRecordByActEvalObjId(Long actEvalObjId, Long taskId) {
        return this.detailService.queryAdjRecordByActEvalObjId(actEvalObjId, taskId);
    }

    /**
     * 考核对象已处理任务及当前任务的常规指标区记录
     */
    public DynamicObject[] queryGenRecordByActEvalObjId(Long actEvalObjId, Long taskId) {
        return this.domainService.queryObjRecordsUpToTask(
                this.domainService.recordEntity(AssessRuleConstants.NORM_INDCTR_AREA_PK), actEvalObjId, taskId);
    }

    public DynamicObject[] queryNdrRecordByActEvalObjId(Long actEvalObjId) {
        return this.detailService.queryNdrRecordByActEvalObjId(actEvalObjId);
    }

    /**
     * 各任务所在流程实例每个节点的节点得分（按节点顺序，尚无得分的为 null），键为流程实例
     */
    public Map<Long, List<BigDecimal>> queryObjNodeResRecordByTaskIdList(List<Long> taskIds) {
        Map<Long, List<BigDecimal>> nodeScores = new HashMap<>(16);
        for (DynamicObject task : this.domainService.queryTasks(taskIds)) {
            long procId = task.getLong("flowruproc.id");
            // Tasks of the same process instance share one result, so each process is resolved
            // only once.
            if (nodeScores.containsKey(procId)) {
                continue;
            }
            DynamicObject actEvalObj = this.domainService.queryActEvalObjByTask(task);
            Map<Long, BigDecimal> scoreByNode = new HashMap<>(8);
            if (actEvalObj != null) {
                for (DynamicObject ndr : this.detailService.queryNdrRecordByActEvalObjId(actEvalObj.getLong("id"))) {
                    // Node results are keyed by running node id, holding that node's sont value.
                    scoreByNode.put(ndr.getLong("flowrunode"), ndr.getBigDecimal("sont"));
                }
            }
            // The list follows queryRuNodes order, with null where a node has no result. Example:
            // nodes n1, n2, n3 with a result only for n1 give [score, null, null]. An object that
            // does not load gives all nulls.
            nodeScores.put(procId, this.domainService.queryRuNodes(procId).stream()
                    .map(node -> scoreByNode.get(node.getLong("id"))).collect(Collectors.toList()));
        }
        return nodeScores;
    }

    /**
     * 保存总评：按任务写入汇总记录的得分、等级、评语
     */
    public void saveSumObj(DynamicObject evalSumObj) {
        // The single object is wrapped so both save paths share one domain call.
        this.domainService.saveRecordsByTask(this.domainService.sumRecordEntity(),
                Collections.singletonList(evalSumObj), SUM_FIELDS);
    }

    public void saveSumRecord(DynamicObjectCollection evalSumRows) {
        this.domainService.saveRecordsByTask(this.domainService.sumRecordEntity(), evalSumRows, SUM_FIELDS);
    }

    // ---------------------------------------------------------------- 汇总配置、权限与动态列

    /**
     * 任务考核表的汇总区配置中显示的字段，键为字段编码
     */
    public Map<String, DynamicObject> querySumConfigByTaskId(Long taskId) {
        // Insertion order keeps the configuration's entry order. A repeated field number keeps the
        // later entry.
        Map<String, DynamicObject> configMap = new LinkedHashMap<>(8);
        for (DynamicObject field : this.sumConfFields(taskId)) {
            // Only fields whose showarea equals "1" are kept. Other values are treated as hidden.
            if ("1".equals(field.getString("showarea"))) {
                configMap.put(field.getString("areafield.number"), field);
            }
        }
        return configMap;
    }

    public Map<String, String> querySumCustNameMap(Long taskId) {
        Map<String, String> nameMap = new HashMap<>(8);
        // Each shown field's custom name falls back to the area field name through fieldName.
        this.querySumConfigByTaskId(taskId).forEach((number, field) -> nameMap.put(number, fieldName(field)));
        return nameMap;
    }

    /**
     * 汇总区字段在任务节点上的权限，键为字段编码，值为 {fielddisplayitem, fieldmustinputitem, fieldmodifyitem}。
     * 动态权限未配置汇总区时按汇总区配置：配置显示的字段可见可改，必填随配置
     */
    public Map<String, Object> querySumPermMap(Long taskId) {
        Map<String, Object> permMap = new HashMap<>(8);
        ContentAreaEntryEvaDto sumArea = this.sumAreaPermission(taskId);
        if (sumArea != null) {
            for (ContentFieldEntryEvaDto field : sumArea.getContentfieldentry()) {
                // Loading the area field gives its number. An entry whose area field does not load
                // gets no permission.
                DynamicObject areaField = BusinessDataServiceHelper.loadSingle(field.getAreaFieldId(), ENTITY_AREA_FIELD);
                if (areaField != null) {
                    permMap.put(areaField.getString("number"), perm(Boolean.TRUE.equals(field.getFieldDisplayItem()),
                            Boolean.TRUE.equals(field.getFieldMustInputItem()),
                            Boolean.TRUE.equals(field.getFieldModifyItem())));
                }
            }
            // When a dynamic permission exists, it wins outright and the form's summary
            // configuration is not consulted.
            return permMap;
        }
        for (DynamicObject field : this.sumConfFields(taskId)) {
            boolean isShow = "1".equals(field.getString("showarea"));
            // Fallback when no dynamic permission exists: a shown field is visible and modifiable,
            // and required only if ismustinput is set, while a hidden field gets all false.
            // Example: ose shown with ismustinput gives all three flags true.
            permMap.put(field.getString("areafield.number"), perm(isShow, isShow && field.getBoolean("ismustinput"), isShow));
        }
        return permMap;
    }

    public Map<String, Boolean> querySumMustInputMap(Long taskId) {
        Map<String, Boolean> mustInputMap = new HashMap<>(8);
        for (String field : SUM_FIELDS) {
            // An entry is true only when the permission map holds fieldmustinputitem true for that
            // field. The permission map is rebuilt for each of the three fields.
            mustInputMap.put(field, this.permFlag(this.querySumPermMap(taskId), field, MUST_INPUT));
        }
        return mustInputMap;
    }

    /**
     * 批量总评的员工信息列：考核表员工信息区配置显示的字段（姓名、工号、组织、岗位、职位、职级、职等）
     */
    public List<Map<String, Object>> queryOverallPersonInfoFields(Long taskId) {
        List<Map<String, Object>> fields = new ArrayList<>(10);
        DynamicObject assessForm = this.queryAssessFormByTaskId(taskId);
        // The task must resolve to an assessment form, because its empinfoconf id is read
        // directly.
        DynamicObject empInfoConf = BusinessDataServiceHelper.loadSingle(assessForm.getLong("empinfoconf.id"),
                ENTITY_EMP_INFO_CONF);
        if (empInfoConf != null) {
            // Copies the rows so they can be sorted by seq without reordering the loaded
            // collection.
            List<DynamicObject> rows = new ArrayList<>(empInfoConf.getDynamicObjectCollection("entryentity"));
            rows.sort((a, b) -> Integer.compare(a.getInt("seq"), b.getInt("seq")));
            for (DynamicObject row : rows) {
                String number = row.getString("areafield.number");
                if (row.getBoolean("isshow") && EMP_INFO_FIELDS.contains(number)) {
                    // Employee-info columns are plain text, visible, locked and never required.
                    fields.add(column(number, fieldName(row), FieldTypeEnum.Text, false, true, true));
                }
            }
        }
        // When the configuration is missing or shows no whitelisted field, name and number columns
        // are supplied so the grid always has at least these two.
        if (fields.isEmpty()) {
            fields.add(column("name", ResManager.loadKDString("姓名", "ActEvalObjOverallApplicationService_1",
                    "opmc-epa-business"), FieldTypeEnum.Text, false, true, true));
            fields.add(column("number", ResManager.loadKDString("工号", "ActEvalObjOverallApplicationService_2",
                    "opmc-epa-business"), FieldTypeEnum.Text, false, true, true));
        }
        return fields;
    }

    /**
     * 批量总评的节点得分列 node1..nodeN：首个任务所在流程实例的各节点，按考核表精度显示
     */
    public List<Map<String, Object>> queryEvalObjNodes(List<Map<String, Object>> taskList) {
        List<Map<String, Object>> fields = new ArrayList<>(8);
        if (taskList.isEmpty()) {
            return fields;
        }
        // Only the first task's process defines the node columns, which assumes every listed task
        // has the same node layout.
        Long taskId = (Long) taskList.get(0).get("taskId");
        DynamicObject task = this.queryTaskInfo(taskId);
        // The assessment form is read even when the task does not load. A missing task yields no
        // columns but still needs a form.
        int scale = this.queryAssessFormByTaskId(taskId).getInt("numaccuracy");
        List<DynamicObject> nodes = task == null ? new ArrayList<>(0) : this.domainService.queryRuNodes(task.getLong("flowruproc.id"));
        for (int i = 0; i < nodes.size(); i++) {
            // Keys are 1-based. Key node(i+1) lines up with index i of each list from
            // queryObjNodeResRecordByTaskIdList, since both follow queryRuNodes order.
            Map<String, Object> column = column("node" + (i + 1), nodes.get(i).getString("name"), FieldTypeEnum.Decimal,
                    false, true, true);
            column.put("scale", scale);
            fields.add(column);
        }
        return fields;
    }

    /**
     * 批量总评的汇总列（得分、等级、评语）：显示、必填、可改取自任务节点的汇总区权限
     */
    public List<Map<String, Object>> querySumConf(Long taskId) {
        List<Map<String, Object>> fields = new ArrayList<>(4);
        Map<String, Object> permMap = this.querySumPermMap(taskId);
        DynamicObject assessForm = this.queryAssessFormByTaskId(taskId);
        // Columns follow the configured order of shown summary fields. A field that is not shown
        // gets no column, whatever its permission.
        for (Map.Entry<String, DynamicObject> config : this.querySumConfigByTaskId(taskId).entrySet()) {
            String number = config.getKey();
            if (!Arrays.asList(SUM_FIELDS).contains(number)) {
                continue;
            }
            // ose is decimal, ole is a combo, and every other kept number (eval) is a text area.
            FieldTypeEnum type = "ose".equals(number) ? FieldTypeEnum.Decimal
                    : "ole".equals(number) ? FieldTypeEnum.Combo : FieldTypeEnum.TextAreaProp;
            Map<String, Object> column = column(number, fieldName(config.getValue()), type,
                    this.permFlag(permMap, number, MUST_INPUT), this.permFlag(permMap, number, DISPLAY),
                    !this.permFlag(permMap, number, MODIFY));
            if ("ose".equals(number)) {
                column.put("scale", assessForm.getInt("numaccuracy"));
            } else if ("ole".equals(number)) {
                // Options come from the form's summary performance level and are converted to
                // metadata combo items. Id and value both take the level item's value, and the
                // caption copies its value for the current locale.
                List<kd.bos.metadata.entity.commonfield.ComboItem> comboItems = new ArrayList<>(10);
                for (ComboItem item : this.queryPerfLevelItemByRule(assessForm.getLong("sumperflevel.id"))) {
                    kd.bos.metadata.entity.commonfield.ComboItem comboItem = new kd.bos.metadata.entity.commonfield.ComboItem();
                    comboItem.setId(item.getValue());
                    comboItem.setValue(item.getValue());
                    comboItem.setCaption(new LocaleString(item.getCaption().getLocaleValue()));
                    comboItems.add(comboItem);
                }
                column.put("comboitem", comboItems);
            }
            fields.add(column);
        }
        return fields;
    }

    /**
     * 任务节点上汇总区（区域页面 5）的权限，动态权限未配置时为 null
     */
    public ContentAreaEntryEvaDto sumAreaPermission(Long taskId) {
        DynamicObject task = this.queryTaskInfo(taskId);
        DynamicObject activity = this.queryActivityByTaskId(taskId);
        // A task or activity that does not load means no dynamic permission, so callers fall back
        // or report everything false.
        if (task == null || activity == null) {
            return null;
        }
        // Permission settings come from the activity's dynamic permission at the task's node
        // definition. Only the first area whose page id equals SUM_AREA_PK is used.
        return this.detailService.queryProcessPermSettingByKeyFieldNew(activity.getLong("dynamicpermission.id"),
                task.getLong("flowrunode.flownodedef.id")).stream()
                .filter(area -> AssessRuleConstants.SUM_AREA_PK.equals(area.getAreaPageId())).findFirst().orElse(null);
    }

    /**
     * 任务考核表的汇总区配置字段
     */
    public List<DynamicObject> sumConfFields(Long taskId) {
        DynamicObject assessForm = this.queryAssessFormByTaskId(taskId);
        // The task must resolve to an assessment form. A summary configuration that does not load
        // gives an empty list, and other results are copies of its entries.
        DynamicObject sumConf = BusinessDataServiceHelper.loadSingle(assessForm.getLong("sumconf.id"), ENTITY_SUM_CONF);
        return sumConf == null ? new ArrayList<>(0) : new ArrayList<>(sumConf.getDynamicObjectCollection("entryentity"));
    }

    public boolean permFlag(Map<String, Object> permMap, String field, String flag) {
        Object fieldPerm = permMap.get(field);
        // Returns false when the field is absent, its value is not a map, or the flag is anything
        // other than Boolean.TRUE.
        return fieldPerm instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) fieldPerm).get(flag));
    }

    /**
     * Static so the adjustment service can build maps in the same shape. Each call returns a new
     * mutable map holding exactly the three flag keys.
     */
    public static Map<String, Boolean> perm(boolean display, boolean mustInput, boolean modify) {
        Map<String, Boolean> perm = new HashMap<>(4);
        perm.put(DISPLAY, display);
        perm.put(MUST_INPUT, mustInput);
        perm.put(MODIFY, modify);
        return perm;
    }

    public static Map<String, Object> column(String key, String name, FieldTypeEnum type, boolean mustInput,
            boolean visible, boolean lock) {
        Map<String, Object> column = new HashMap<>(8);
        column.put("id", key);
        column.put("key", key);
        // id and key both take the field key. A null name falls back to the key, so a column
        // always has a caption.
        column.put("name", name == null ? key : name);
        column.put("proptype", type);
        column.put("mustinput", mustInput);
        column.put("visible", visible);
        // lock true makes the column read-only, which is why callers pass the inverse of the
        // modify permission.
        column.put("lock", lock);
        return column;
    }

    private static String fieldName(DynamicObject field) {
        String name = field.getString("fieldcustname");
        // A null or empty custom name falls back to the area field's own name.
        return name == null || name.isEmpty() ? field.getString("areafield.name") : name;
    }
}
