/*
 * Shared data access for evaluating an assessed object. It loads flow tasks, nodes, roles and
 * process instances, works out which roles come before a task, and reads and writes per-area
 * evaluation records linked to a task through the flowrutask field. Tasks are ordered by node
 * index, then role turnover sort; taskOrder and queryPreRoles both rely on that order. New records
 * get their task, instance, node, role, object and activity through setTaskFields. Every call
 * reloads from storage through BusinessDataServiceHelper and nothing is cached; the assess form
 * entity service is the only instance state.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.AreaConfEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.external.hrpi.impl.OPMCEmployeeServiceImpl;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

/**
 * 考核对象评估领域服务：评估任务（流程任务）、任务所在节点与角色的先后、考核表及各区域评估记录的读写，
 * 供评估、总评、调整的应用服务共用
 */
public class ActEvalObjDetailDomainService {

    /** 流程任务、节点、角色、实例、节点定义 */
    public static final String ENTITY_TASK = "pbs_flowrutask";

    public static final String ENTITY_RU_NODE = "pbs_flowrunode";

    public static final String ENTITY_RU_ROLE = "pbs_flowrurole";

    public static final String ENTITY_RU_PROC = "pbs_flowruproc";

    public static final String ENTITY_DEF_NODE = "pbs_flowdefnode";

    /** 考核对象、考核活动 */
    public static final String ENTITY_ACT_EVAL_OBJ = "epa_actevalobj";

    public static final String ENTITY_ACTIVITY = "epa_activity";

    /** 调整记录 */
    public static final String ENTITY_ADJ_RECORD = "epa_evaladj_detail";

    /** 记录的流程任务字段 */
    public static final String FIELD_TASK = "flowrutask";

    /**
     * Loads assess forms by primary key for requireEvaSumLimit and queryAssessForm.
     */
    private final AssessFormEntityService assessFormEntityService = new AssessFormEntityService();

    // ---------------------------------------------------------------- 被评估页面直接调用

    /**
     * 考核表的总分上下限方式，未设置时为按评分体系
     */
    public EvaSumLimit requireEvaSumLimit(Long assessFormId) {
        DynamicObject assessForm = this.assessFormEntityService.queryAssessFormByPk(assessFormId);
        String value = assessForm == null ? null : assessForm.getString("evasumlimit");
        // Compares the form's evasumlimit string with each enum value; a missing form, a null
        // value or an unmatched value all fall through to SUM_LIMIT.
        for (EvaSumLimit evaSumLimit : EvaSumLimit.values()) {
            if (evaSumLimit.getValue().equals(value)) {
                return evaSumLimit;
            }
        }
        return EvaSumLimit.SUM_LIMIT;
    }

    /**
     * 考核对象是否只有自定义区域（没有参与计分的指标区域）
     */
    public boolean isOnlySelfDefineArea(Long actEvalObjId) {
        DynamicObject actEvalObj = this.queryActEvalObj(actEvalObjId);
        if (actEvalObj == null) {
            return false;
        }
        // Summary-area entries are dropped first, so an object that has a summary area plus only
        // custom areas still counts as custom-only.
        List<Long> areaRegIds = actEvalObj.getDynamicObjectCollection("areaentry").stream()
                .map(area -> area.getLong("areareg.id")).filter(id -> !AssessRuleConstants.SUM_AREA_PK.equals(id))
                .collect(Collectors.toList());
        // An empty list after filtering returns false, so an object with no areas, or with only a
        // summary area, is not custom-only.
        return !areaRegIds.isEmpty() && areaRegIds.stream().allMatch(AssessRuleConstants.CUSTOM_AREA_PK::equals);
    }

    /**
     * 自定义区域必填项校验：考核对象各自定义区域中，配置为必填而区域实例未填写的字段。每个未通过的区域返回一项，
     * seq 为该区域在考核对象区域中的序号
     */
    public List<Map<String, Object>> checkCustomMustInput(Long taskId, DynamicObject actEvalObj) {
        List<Map<String, Object>> result = new ArrayList<>(10);
        // Copies the entries before sorting so the object's own collection keeps its order;
        // positions in the sorted copy become the reported seq.
        List<DynamicObject> areas = new ArrayList<>(actEvalObj.getDynamicObjectCollection("areaentry"));
        areas.sort(Comparator.comparingInt(area -> area.getInt("seq")));
        String confEntity = AreaConfEnum.get(AssessRuleConstants.CUSTOM_AREA_PK).getAreaConfEntity();
        String insEntity = AreaRegEnum.CUSTOM_AREA.getEvalObjAreaPageIdOfAssign();
        // seq is the 0-based position among all sorted areas, not only among custom ones: with an
        // indicator area followed by a custom area, a failing custom area reports seq 1.
        for (int seq = 0; seq < areas.size(); seq++) {
            DynamicObject area = areas.get(seq);
            if (!AssessRuleConstants.CUSTOM_AREA_PK.equals(area.getLong("areareg.id"))) {
                continue;
            }
            // An area whose configuration does not load is skipped and reports nothing.
            DynamicObject conf = BusinessDataServiceHelper.loadSingle(area.getLong("areaconf"), confEntity);
            if (conf == null) {
                continue;
            }
            DynamicObject areaIns = BusinessDataServiceHelper.loadSingle(area.getLong("areains"), insEntity);
            List<String> missing = new ArrayList<>(10);
            for (DynamicObject field : conf.getDynamicObjectCollection("entryentity")) {
                String number = field.getString("areafield.number");
                // Only fields marked mandatory and bound to a field number are checked; that
                // number is also the property name read from the area instance.
                if (!field.getBoolean("ismustinput") || number == null) {
                    continue;
                }
                // A missing area instance makes every mandatory field count as empty; values that
                // are only whitespace count as empty too.
                Object value = areaIns == null ? null : areaIns.get(number);
                if (value == null || value.toString().trim().isEmpty()) {
                    missing.add(field.getString("fieldcustname"));
                }
            }
            if (!missing.isEmpty()) {
                // Each failing area yields one map holding success false, its seq, its area name
                // and one localized message per missing field, in configuration order.
                Map<String, Object> validate = new HashMap<>(16);
                validate.put("success", Boolean.FALSE);
                validate.put("seq", seq);
                validate.put("areaname", conf.getString("areacustname"));
                validate.put("errorInfo", missing.stream()
                        .map(name -> ResManager.loadKDString("请填写“{0}”。", "ActEvalObjDetailDomainService_0",
                                "opmc-epa-business", name))
                        .collect(Collectors.toList()));
                result.add(validate);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- 流程任务

    public DynamicObject queryTask(Long taskId) {
        // A null id returns null without querying.
        return taskId == null ? null : BusinessDataServiceHelper.loadSingle(taskId, ENTITY_TASK);
    }

    public DynamicObject[] queryTasks(Collection<Long> taskIds) {
        // Null or empty input returns an empty array without a query.
        if (taskIds == null || taskIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ENTITY_TASK, "id",
                new QFilter[] {new QFilter("id", "in", new ArrayList<>(taskIds))});
    }

    public DynamicObject[] queryTasksOfProc(long procId) {
        return BusinessDataServiceHelper.load(ENTITY_TASK, "id",
                new QFilter[] {new QFilter("flowruproc", "=", procId)});
    }

    public Map<Long, String> queryTaskStatusMap(Collection<Long> taskIds) {
        // A LinkedHashMap keeps the order in which the load returned the tasks; ids with no stored
        // task are absent from the map.
        Map<Long, String> statusMap = new LinkedHashMap<>(16);
        for (DynamicObject task : this.queryTasks(taskIds)) {
            statusMap.put(task.getLong("id"), task.getString("taskstatus"));
        }
        return statusMap;
    }

    /**
     * 打开任务：待处理的任务转为处理中，返回处理后的任务
     */
    public List<DynamicObject> processTasks(Collection<Long> taskIds) {
        // Copied into an ArrayList so the result is mutable. Each waiting task is switched to
        // processing and saved on its own. Tasks in any other status are returned unchanged, and
        // the returned objects carry the new status.
        List<DynamicObject> tasks = new ArrayList<>(Arrays.asList(this.queryTasks(taskIds)));
        for (DynamicObject task : tasks) {
            if (FlowRuTaskStatusEnum.WAITING.getCode().equals(task.getString("taskstatus"))) {
                task.set("taskstatus", FlowRuTaskStatusEnum.PROCESSING.getCode());
                SaveServiceHelper.save(new DynamicObject[] {task});
            }
        }
        return tasks;
    }

    /**
     * 任务能否打开处理：任务存在且为待处理或处理中；否则返回不能处理的原因
     */
    public Pair<Boolean, String> checkTask(Long taskId, String operationName) {
        DynamicObject task = this.queryTask(taskId);
        if (task == null) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("任务不存在。", "ActEvalObjDetailDomainService_1",
                    "opmc-epa-business"));
        }
        FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
        // Only waiting and processing tasks may be opened; an unknown status code gives null,
        // which falls through to the refusal with an empty status text.
        if (status == FlowRuTaskStatusEnum.WAITING || status == FlowRuTaskStatusEnum.PROCESSING) {
            return new Pair<>(Boolean.TRUE, "");
        }
        String statusText = status == null ? "" : status.getText();
        return new Pair<>(Boolean.FALSE, ResManager.loadKDString("任务状态为“{0}”，不能{1}。",
                "ActEvalObjDetailDomainService_2", "opmc-epa-business", statusText,
                operationName == null ? "" : operationName));
    }

    /**
     * 任务所在角色的配置（角色的 confjson，未配置时取其角色定义的配置）
     */
    public JSONObject queryRoleConf(DynamicObject task) {
        // The role's own confjson takes precedence and the role definition's is used only when it
        // is blank. A null task or a missing role yields an empty JSONObject, not null, so callers
        // can read keys directly.
        DynamicObject role = task == null ? null
                : BusinessDataServiceHelper.loadSingle(task.getLong("flowrurole.id"), ENTITY_RU_ROLE);
        String conf = role == null ? null : role.getString("confjson");
        if ((conf == null || conf.trim().isEmpty()) && role != null) {
            conf = role.getString("flowdefrole.confjson");
        }
        return conf == null || conf.trim().isEmpty() ? new JSONObject() : JSONObject.parseObject(conf);
    }

    public NodeRoleConfigBo queryNodeRoleConfig(DynamicObject task) {
        // Falls back to a default NodeRoleConfigBo if conversion yields null, so callers never get
        // null.
        NodeRoleConfigBo config = this.queryRoleConf(task).toJavaObject(NodeRoleConfigBo.class);
        return config == null ? new NodeRoleConfigBo() : config;
    }

    /**
     * 流程实例中任务所在（节点序号, 角色轮次）之前的角色，按由近及远排列；sameNodeOnly 时只取同一节点
     */
    public List<DynamicObject> queryPreRoles(DynamicObject task, boolean sameNodeOnly) {
        int nodeIndex = task.getInt("flowrunode.index");
        int sort = task.getInt("flowrurole.turnoversort");
        List<DynamicObject> roles = new ArrayList<>(10);
        for (DynamicObject role : this.queryRolesOfProc(task.getLong("flowruproc.id"))) {
            int roleNodeIndex = role.getInt("flowrunode.index");
            int roleSort = role.getInt("turnoversort");
            // A role is earlier when its node index is lower, or when it is on the same node with
            // a lower turnover sort; roles equal on both, including the task's own role, are
            // excluded. For a task at node 2, sort 1, roles (1,3) and (2,0) qualify, while (2,1)
            // and (3,0) do not.
            boolean isBefore = roleNodeIndex < nodeIndex || roleNodeIndex == nodeIndex && roleSort < sort;
            if (isBefore && (!sameNodeOnly || roleNodeIndex == nodeIndex)) {
                roles.add(role);
            }
        }
        // reversed() applies to the whole combined comparator, giving node index descending then
        // turnover sort descending, so (2,0) comes before (1,3): nearest first.
        roles.sort(Comparator.comparingInt((DynamicObject role) -> role.getInt("flowrunode.index"))
                .thenComparingInt(role -> role.getInt("turnoversort")).reversed());
        return roles;
    }

    /**
     * 上一角色（由近及远，confKey 不为空时只取该配置项开启的角色）最后处理完成的任务，没有时返回 null
     */
    public Long queryPreRoleLastTask(Long taskId, boolean sameNodeOnly, String confKey) {
        DynamicObject task = this.queryTask(taskId);
        if (task == null) {
            return null;
        }
        // Walks roles nearest first and returns the first role that has a processed task; a closer
        // role with none is passed over instead of ending the search.
        for (DynamicObject role : this.queryPreRoles(task, sameNodeOnly)) {
            // With confKey set, a role whose configuration lacks the key or has it false is
            // skipped; the configuration falls back to the role definition's.
            if (confKey != null && !this.roleConf(role).getBooleanValue(confKey)) {
                continue;
            }
            DynamicObject lastTask = this.queryLastProcessedTask(role.getLong("id"));
            if (lastTask != null) {
                return lastTask.getLong("id");
            }
        }
        return null;
    }

    /**
     * 任务是否为流程首节点的首角色
     */
    public boolean isFirstNodeAndRole(Long taskId) {
        DynamicObject task = this.queryTask(taskId);
        // No earlier role anywhere in the process means the task is on the first role of the first
        // node; a missing task gives false.
        return task != null && this.queryPreRoles(task, false).isEmpty();
    }

    /**
     * 任务是否在流程首节点
     */
    public boolean isFirstNode(Long taskId) {
        DynamicObject task = this.queryTask(taskId);
        if (task == null) {
            return false;
        }
        int nodeIndex = task.getInt("flowrunode.index");
        // Compares against every node of the process; a task on the lowest index counts as first
        // even when other nodes share that index.
        return this.queryRuNodes(task.getLong("flowruproc.id")).stream()
                .noneMatch(node -> node.getInt("index") < nodeIndex);
    }

    /**
     * 流程实例的节点，按节点序号排列
     */
    public List<DynamicObject> queryRuNodes(long procId) {
        List<DynamicObject> nodes = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(ENTITY_RU_NODE, "id",
                new QFilter[] {new QFilter("flowruproc", "=", procId)})));
        // The load filters only by process, so nodes are sorted here by index; List.sort is
        // stable, so ties keep load order.
        nodes.sort(Comparator.comparingInt(node -> node.getInt("index")));
        return nodes;
    }

    /**
     * 任务权重：任务在其角色中所占份额（系数，与节点权重、角色权重相乘），角色的 n 个有效处理任务（协办、已失效的除外）各占 1/n
     */
    public BigDecimal queryTaskWeight(Long taskId) {
        DynamicObject task = this.queryTask(taskId);
        if (task == null) {
            return BigDecimal.ONE;
        }
        // Counts the role's tasks that are neither co-tasks nor expired, the task itself included
        // if it qualifies. Three such tasks give 1/3 at 10 places, 0.3333333333; four give
        // 0.2500000000, which plain turns into 0.25. A count of 0 or 1 gives 1, and so does a
        // missing task.
        int count = BusinessDataServiceHelper.load(ENTITY_TASK, "id", new QFilter[] {
            new QFilter("flowrurole", "=", task.getLong("flowrurole.id")), new QFilter("iscotask", "=", Boolean.FALSE),
            new QFilter("taskstatus", "!=", FlowRuTaskStatusEnum.EXPIRED.getCode())}).length;
        return count <= 1 ? BigDecimal.ONE : plain(BigDecimal.ONE.divide(BigDecimal.valueOf(count), 10, RoundingMode.HALF_UP));
    }

    private List<DynamicObject> queryRolesOfProc(long procId) {
        // Roles are found through the process's nodes; a process with no nodes returns an empty
        // list without querying roles.
        List<Long> nodeIds = this.queryRuNodes(procId).stream().map(node -> node.getLong("id"))
                .collect(Collectors.toList());
        if (nodeIds.isEmpty()) {
            return Collections.emptyList();
        }
        return Arrays.asList(BusinessDataServiceHelper.load(ENTITY_RU_ROLE, "id",
                new QFilter[] {new QFilter("flowrunode", "in", nodeIds)}));
    }

    private DynamicObject queryLastProcessedTask(long roleId) {
        // Picks the processed task with the latest end time. A null end time ranks lowest, equal
        // times go to the higher id, and no processed task gives null.
        return Arrays.stream(BusinessDataServiceHelper.load(ENTITY_TASK, "id",
                new QFilter[] {new QFilter("flowrurole", "=", roleId),
                    new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode())}))
                .max(Comparator.comparing((DynamicObject t) -> t.getDate("endtime"),
                        Comparator.nullsFirst(Comparator.naturalOrder())).thenComparingLong(t -> t.getLong("id")))
                .orElse(null);
    }

    private JSONObject roleConf(DynamicObject role) {
        // Same fallback as queryRoleConf, applied to a role already loaded: its own confjson, else
        // the role definition's, else an empty object.
        String conf = role.getString("confjson");
        if (conf == null || conf.trim().isEmpty()) {
            conf = role.getString("flowdefrole.confjson");
        }
        return conf == null || conf.trim().isEmpty() ? new JSONObject() : JSONObject.parseObject(conf);
    }

    // ---------------------------------------------------------------- 考核对象、活动、考核表

    public DynamicObject queryActEvalObj(Long actEvalObjId) {
        // A null id returns null without querying.
        return actEvalObjId == null ? null : BusinessDataServiceHelper.loadSingle(actEvalObjId, ENTITY_ACT_EVAL_OBJ);
    }

    public DynamicObject[] queryActEvalObjs(Collection<Long> actEvalObjIds) {
        return BusinessDataServiceHelper.load(ENTITY_ACT_EVAL_OBJ, "id",
                new QFilter[] {new QFilter("id", "in", new ArrayList<>(actEvalObjIds))});
    }

    /**
     * 任务的考核对象（任务上的考核对象，未设置时取流程实例的考核对象）
     */
    public DynamicObject queryActEvalObjByTask(DynamicObject task) {
        // An object id of 0 on the task means it is unset, so the process instance's assessed
        // object is used instead.
        long actEvalObjId = task.getLong("actevalobj.id");
        if (actEvalObjId == 0L) {
            actEvalObjId = this.queryProcActEvalObjId(task.getLong("flowruproc.id"));
        }
        return this.queryActEvalObj(actEvalObjId);
    }

    public long queryProcActEvalObjId(long procId) {
        DynamicObject proc = BusinessDataServiceHelper.loadSingle(procId, ENTITY_RU_PROC);
        // A missing process instance gives 0, the same value used for unset.
        return proc == null ? 0L : proc.getLong("actevalobj.id");
    }

    public DynamicObject queryActivity(Long activityId) {
        return activityId == null ? null : BusinessDataServiceHelper.loadSingle(activityId, ENTITY_ACTIVITY);
    }

    public DynamicObject queryAssessForm(Long assessFormId) {
        return this.assessFormEntityService.queryAssessFormByPk(assessFormId);
    }

    /**
     * 任务所评估的考核对象所在活动的考核表
     */
    public DynamicObject queryAssessFormByTask(Long taskId) {
        DynamicObject task = this.queryTask(taskId);
        // Each step passes null forward, so any missing link (task, object, activity or form) ends
        // in a new unsaved empty assess form instead of null.
        DynamicObject actEvalObj = task == null ? null : this.queryActEvalObjByTask(task);
        DynamicObject activity = actEvalObj == null ? null : this.queryActivity(actEvalObj.getLong("activity.id"));
        DynamicObject assessForm = activity == null ? null : this.queryAssessForm(activity.getLong("assessform.id"));
        return assessForm == null ? BusinessDataServiceHelper.newDynamicObject(AssessFormEntityService.ENTITY_ASSESS_FORM)
                : assessForm;
    }

    // ---------------------------------------------------------------- 区域记录

    /**
     * 区域的评估记录实体（每个任务、每个区域一条，指标评估在其分录 entryentity 中）
     */
    public String recordEntity(Long areaRegId) {
        return AreaConfEnum.get(areaRegId).getAreaRecordEntity();
    }

    public String sumRecordEntity() {
        return this.recordEntity(AssessRuleConstants.SUM_AREA_PK);
    }

    public DynamicObject[] queryRecords(String entity, QFilter... filters) {
        return BusinessDataServiceHelper.load(entity, "id", filters);
    }

    public DynamicObject[] queryRecordsByTasks(String entity, Collection<Long> taskIds) {
        if (taskIds == null || taskIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return this.queryRecords(entity, new QFilter(FIELD_TASK, "in", new ArrayList<>(taskIds)));
    }

    public DynamicObject queryRecordByTask(String entity, Long taskId) {
        // When a task has several records, the first one the load returns is used; when it has
        // none, null.
        DynamicObject[] records = this.queryRecordsByTasks(entity, Collections.singletonList(taskId));
        return records.length == 0 ? null : records[0];
    }

    /**
     * 按任务保存记录（没有任务的跳过）：任务已有记录时更新其 fields 字段，否则新建一条并带上任务的考核对象、节点、角色、实例
     */
    public void saveRecordsByTask(String entity, Collection<DynamicObject> sources, String[] fields) {
        List<DynamicObject> toSave = new ArrayList<>(sources.size());
        for (DynamicObject source : sources) {
            // Sources without a task (id 0) are skipped and never saved.
            long taskId = source.getLong(FIELD_TASK + ".id");
            if (taskId == 0L) {
                continue;
            }
            // Looks up the stored record for each source with its own query, so two sources for
            // the same task with no stored record produce two new records in one batch.
            DynamicObject record = this.queryRecordByTask(entity, taskId);
            if (record == null) {
                record = BusinessDataServiceHelper.newDynamicObject(entity);
                this.setTaskFields(record, this.queryTask(taskId));
            }
            for (String field : fields) {
                // Only fields present on the source are copied; a field the source lacks keeps the
                // record's current value.
                if (source.containsProperty(field)) {
                    record.set(field, source.get(field));
                }
            }
            // modifytime is stamped on every record that is saved, whether new or updated.
            record.set("modifytime", new Date());
            toSave.add(record);
        }
        // All records go out in one save call at the end; if every source was skipped, nothing is
        // saved.
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 记录带上任务及其实例、节点、角色、考核对象与活动
     */
    public void setTaskFields(DynamicObject record, DynamicObject task) {
        // The task is set even when it is null. Instance, node, role, object and activity are
        // filled only when a task exists, and the activity is null when the object is not found.
        record.set(FIELD_TASK, task);
        if (task != null) {
            record.set("flowruproc", task.get("flowruproc"));
            record.set("flowrunode", task.get("flowrunode"));
            record.set("flowrurole", task.get("flowrurole"));
            DynamicObject actEvalObj = this.queryActEvalObjByTask(task);
            record.set("actevalobj", actEvalObj);
            record.set("activity", actEvalObj == null ? null : actEvalObj.get("activity"));
        }
    }

    /**
     * 去掉多余的小数位（不用科学计数法）
     */
    public static BigDecimal plain(BigDecimal value) {
        if (value == null) {
            return null;
        }
        // stripTrailingZeros can leave a negative scale, as when 100 becomes 1E+2; setting scale 0
        // turns that back into 100 without rounding, while 2.500 simply becomes 2.5.
        BigDecimal stripped = value.stripTrailingZeros();
        return stripped.scale() < 0 ? stripped.setScale(0) : stripped;
    }

    /**
     * 考核对象在给定任务之前（已处理）及该任务本身的记录
     */
    public DynamicObject[] queryObjRecordsUpToTask(String entity, Long actEvalObjId, Long taskId) {
        DynamicObject[] records = this.queryRecords(entity, new QFilter("actevalobj", "=", actEvalObjId));
        Map<Long, DynamicObject> tasks = this.queryTasksOfRecords(records);
        // Keeps the given task's records plus any record whose task is processed, with no check on
        // order relative to the given task; a record whose task does not load is dropped. A null
        // taskId is compared as 0.
        return Arrays.stream(records)
                .filter(record -> record.getLong(FIELD_TASK + ".id") == (taskId == null ? 0L : taskId)
                        || this.isProcessed(tasks.get(record.getLong(FIELD_TASK + ".id"))))
                .toArray(DynamicObject[]::new);
    }

    /**
     * 记录所属的流程任务，键为任务 id
     */
    public Map<Long, DynamicObject> queryTasksOfRecords(DynamicObject[] records) {
        Map<Long, DynamicObject> tasks = new HashMap<>(16);
        // Task ids are gathered into a set, so a task shared by several records is loaded only
        // once.
        for (DynamicObject task : this.queryTasks(Arrays.stream(records).map(record -> record.getLong(FIELD_TASK + ".id"))
                .collect(Collectors.toSet()))) {
            tasks.put(task.getLong("id"), task);
        }
        return tasks;
    }

    public boolean isProcessed(DynamicObject task) {
        return task != null && FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus"));
    }

    /**
     * 区域记录分录中的指标评估行（跳过空行），保持记录顺序
     */
    public List<DynamicObject> indicatorRows(DynamicObject[] records) {
        List<DynamicObject> rows = new ArrayList<>(10);
        for (DynamicObject record : records) {
            for (DynamicObject row : record.getDynamicObjectCollection("entryentity")) {
                // A row with no indicator task of its own is given its record's task, on the
                // loaded row in memory only; every row is kept and added in record order.
                if (row.getLong("indflowrutask.id") == 0L) {
                    row.set("indflowrutask", record.get(FIELD_TASK));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * 按先后排序任务：节点序号、角色轮次、完成时间
     */
    public Comparator<DynamicObject> taskOrder() {
        // Ascending by node index, then turnover sort, then end time with unfinished (null) tasks
        // last, and finally id so that no two tasks tie; this is the reverse of the nearest-first
        // order in queryPreRoles.
        return Comparator.comparingInt((DynamicObject task) -> task.getInt("flowrunode.index"))
                .thenComparingInt(task -> task.getInt("flowrurole.turnoversort"))
                .thenComparing(task -> task.getDate("endtime"), Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparingLong(task -> task.getLong("id"));
    }

    /**
     * 区域实例（考核对象某区域的指标容器，指标在其分录 entryentity 中）
     */
    public DynamicObject queryAreaIns(Long areaRegId, Long areaInsId) {
        AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);
        // An unknown area registration or a null instance id gives null; otherwise the instance is
        // loaded from the entity assigned to that area type.
        return areaRegEnum == null || areaInsId == null ? null
                : BusinessDataServiceHelper.loadSingle(areaInsId, areaRegEnum.getEvalObjAreaPageIdOfAssign());
    }

    /**
     * 员工对应的系统用户，键为员工 id
     */
    public Map<Long, Long> queryUserIdsByEmployeeIds(List<Long> employeeIds) {
        // Delegates to the shared employee service instance with the ids as given.
        return OPMCEmployeeServiceImpl.getInstance().queryUserIdsByEmployeeIds(employeeIds);
    }
}
