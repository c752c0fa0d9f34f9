/*
 * Reads calibration groups, their objects and their calibration records. It also checks a
 * submitted task's results against the group's normal distribution rule, and reads or rewrites the
 * group's calibration flow. Group and record queries go through the group entity service and the
 * group object domain service held in fields. Flows are read and written through generic helpers
 * on the workflow, process definition and node entities. Saving a flow needs a fixed order: the
 * process definition is saved first to obtain its id, the nodes reference that id, then the
 * workflow is saved, and the group is saved last with the workflow id.
 */
package kd.opmc.epa.business.application.service.calibration;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.calibration.entity.CalibNorDisRuleBO;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupEntityService;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;
import kd.opmc.epa.business.domain.calibration.service.helper.CalibGroupNordisRuleHelper;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.model.CalibrationFlowBo;
import kd.opmc.pbs.business.model.CalibrationFlowNodeBo;

/**
 * 校准组应用服务：校准组、其校准对象与校准记录、正态分布校验，以及校准组的校准流程。
 * 校准流程存为一个绩效流程（pbs_workflow，编码同校准组）：其分录 entryentity 的 flowdefproc 指向流程定义
 * （pbs_flowdefproc），节点为 pbs_flowdefnode（defproc、name、nodetype、entryseq，处理人 users 为 [{"userId": id}]）
 */
public class CalibGroupApplicationService {

    private static final String ENTITY_WORKFLOW = "pbs_workflow";

    private static final String ENTITY_FLOW_DEF_PROC = "pbs_flowdefproc";

    private static final String ENTITY_FLOW_DEF_NODE = "pbs_flowdefnode";

    /** 绩效流程类型：校准 */
    private static final String WORKFLOW_TYPE_CALIBRATION = "4";

    private final CalibGroupEntityService calibGroupEntityService = new CalibGroupEntityService();

    private final CalibGroupObjDomainService calibGroupObjDomainService = new CalibGroupObjDomainService();

    public DynamicObject[] queryGroupById(List<Long> calibGroupIds) {
        // Ids that match no group are simply absent from the array.
        return this.calibGroupEntityService.query(new QFilter[]{new QFilter("id", "in", calibGroupIds)});
    }

    /**
     * 按 id 查询校准组，不存在时为 null
     */
    public DynamicObject loadCalibGroup(long calibGroupId) {
        return this.calibGroupEntityService.queryOne(calibGroupId);
    }

    /**
     * 校准组及其比例配置（nordisrule、dividetype、scaletype、dealway、nordisruleentry），不存在时为 null
     */
    public DynamicObject queryRatioConfigInfoByCalibGroupId(Long calibGroupId) {
        // Runs the same query as loadCalibGroup, and the caller reads the ratio settings from the
        // returned group.
        return this.calibGroupEntityService.queryOne(calibGroupId);
    }

    /**
     * 校准组中未退回的校准对象
     */
    public DynamicObject[] queryCalibGroupObjsByCalibGroupId(Long calibGroupId) {
        return this.calibGroupObjDomainService.queryGroupObjs(calibGroupId).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryCalibRecordsByTaskId(Long taskId) {
        // These are the records that saveCalibRecordByTaskId checks to decide which rows to
        // overwrite.
        return this.calibGroupObjDomainService.queryCalibRecordsByTaskId(taskId);
    }

    /**
     * 各评估对象最近一次已处理任务的校准记录，按 filterField 过滤、以 keyField 为键
     */
    public Map<Long, DynamicObject> queryLastTaskProcessedCalibRecord(List<Long> actEvalObjIds, String filterField,
                                                                      String keyField) {
        return this.calibGroupObjDomainService.queryLastProcessedCalibRecords(actEvalObjIds, filterField, keyField);
    }

    /**
     * 保存校准任务的校准记录：同一评估对象已有该任务的记录时覆盖该记录
     */
    public void saveCalibRecordByTaskId(List<DynamicObject> calibRecords, Long taskId, Long calibGroupId) {
        Map<Long, Long> existIds = new HashMap<>(16);
        // Maps each evaluation object to its existing record id for this task. If an object has
        // several records, the one read last wins.
        for (DynamicObject record : this.queryCalibRecordsByTaskId(taskId)) {
            existIds.put(record.getLong("actevalobj.id"), record.getLong("id"));
        }
        // A single timestamp is taken, so every record in the batch gets the same modify time.
        Date now = new Date();
        for (DynamicObject record : calibRecords) {
            Long existId = existIds.get(record.getLong("actevalobj.id"));
            if (existId != null) {
                // Reusing the existing id is what lets the save overwrite that record instead of
                // adding a second one for the same object and task.
                record.set("id", existId);
            }
            // The group always comes from the argument, replacing any group already on the record.
            record.set("calibgroup", calibGroupId);
            // A task already set on the record is kept; only records without a task receive
            // taskId.
            if (record.getLong("flowrutask.id") == 0L) {
                record.set("flowrutask", taskId);
            }
            record.set("modifier", UserServiceHelper.getCurrentUserId());
            record.set("modifytime", now);
        }
        // An empty list skips the save, though the existing records were still queried.
        if (!calibRecords.isEmpty()) {
            new HRBaseServiceHelper(CalibGroupObjDomainService.ENTITY_CALIB_RECORD).save(calibRecords.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 提交校准任务时按正态分布规则校验该任务的校准结果：以校准组的处理方式 dealway 为键，值为不符合计划的规则分录 id 与提示
     */
    public Map<String, Map<Long, String>> validateRatioConfigOnSubmit(Long calibGroupId, Long taskId) {
        // Callers get an empty map when the group is missing. When the group has no rule, or every
        // entry fits, they get the dealway key with an empty inner map.
        Map<String, Map<Long, String>> result = new HashMap<>(4);
        Map<Long, String> entryMsgMap = new LinkedHashMap<>(16);
        DynamicObject calibGroup = this.calibGroupEntityService.queryOne(calibGroupId);
        if (calibGroup == null) {
            return result;
        }
        result.put(calibGroup.getString("dealway"), entryMsgMap);
        DynamicObject nordisRule = calibGroup.getDynamicObject("nordisrule");
        if (nordisRule == null) {
            return result;
        }
        // Levels keep the order of the performance level's entries.
        Map<String, String> levelIdSeqMap = new LinkedHashMap<>(16);
        long perfLevelId = calibGroup.getLong("perflevel.id");
        // A group with no performance level leaves the level map empty instead of loading id 0.
        DynamicObject perfLevel = perfLevelId == 0L ? null : new PerfLevelEntityService().loadSingle(perfLevelId);
        if (perfLevel != null) {
            perfLevel.getDynamicObjectCollection("entryentity")
                    .forEach(level -> levelIdSeqMap.put(String.valueOf(level.getLong("id")), level.getString("seq")));
        }
        Map<String, Long> levelSeqCountMap = CalibGroupNordisRuleHelper.getLevelSeqCountMapByPerfLevel(levelIdSeqMap,
                calibGroupId, taskId);
        int totalCount = this.calibGroupObjDomainService.getObjCountWithoutQuit(calibGroupId);
        int roundingMode = ScalaTypeEnum.get(calibGroup.getString("scaletype")).getType();
        for (CalibNorDisRuleBO bo : CalibGroupNordisRuleHelper.generateCalibNorDisRuleBosByNorDisRuleObj(calibGroup,
                nordisRule, levelIdSeqMap, levelSeqCountMap)) {
            // Each rule entry is checked against the total count, the group's divide type and the
            // rounding mode taken from its scale type. An entry that does not fit is reported
            // under its entry id, in rule order.
            if (!CalibGroupNordisRuleHelper.isFit(bo, totalCount, calibGroup.getString("dividetype"), roundingMode)) {
                entryMsgMap.put(bo.getEntryId(), ResManager.loadKDString("等级“{0}”的实际人数{1}不符合计划。",
                        "CalibGroupApplicationService_0", "opmc-epa-business", bo.getMulScoreLevelsName(), bo.getRealEmployeeCount()));
            }
        }
        return result;
    }

    /**
     * 校准流程及其节点（按序号），以流程编码（即校准组编码）为键
     */
    public Map<String, CalibrationFlowBo> getCalibrationFlows(List<Long> flowIds) {
        Map<String, CalibrationFlowBo> result = new HashMap<>(16);
        // Workflows are read in one query, and ids that match none are skipped.
        for (DynamicObject workflow : new HRBaseServiceHelper(ENTITY_WORKFLOW).query(new QFilter[]{new QFilter("id", "in", flowIds)})) {
            List<CalibrationFlowNodeBo> nodeList = new ArrayList<>(10);
            DynamicObjectCollection procEntry = workflow.getDynamicObjectCollection("entryentity");
            // Only the first process entry is used. With no entry, the node query runs with
            // process id 0.
            long procId = procEntry.isEmpty() ? 0L : procEntry.get(0).getLong("flowdefproc.id");
            for (DynamicObject node : new HRBaseServiceHelper(ENTITY_FLOW_DEF_NODE).query(null,
                    new QFilter[]{new QFilter("defproc", "=", procId)}, "entryseq")) {
                CalibrationFlowNodeBo nodeBo = new CalibrationFlowNodeBo();
                nodeBo.setNodeName(node.getLocaleString("name"));
                // A node type id of 0 is passed on as null.
                nodeBo.setNodeTypeId(node.getLong("nodetype.id") == 0L ? null : node.getLong("nodetype.id"));
                nodeBo.setNodeSeq(node.getInt("entryseq"));
                List<Long> userIds = new ArrayList<>(4);
                String users = node.getString("users");
                if (users != null && !users.isEmpty()) {
                    // Example: users [{"userId":101},{"userId":102}] gives [101, 102], and a null
                    // or empty string gives an empty list. Each array element must be a JSON
                    // object, or the cast throws ClassCastException.
                    JSON.parseArray(users).forEach(user -> userIds.add(((JSONObject) user).getLong("userId")));
                }
                nodeBo.setUserIdList(userIds);
                nodeList.add(nodeBo);
            }
            CalibrationFlowBo flowBo = new CalibrationFlowBo();
            flowBo.setNodeList(nodeList);
            // When two workflows share a number, only the one read last remains.
            result.put(workflow.getString("number"), flowBo);
        }
        return result;
    }

    /**
     * 保存校准组的校准流程：没有流程时新建（编码、名称同校准组）并记到校准组的 workflow，节点整体替换
     */
    public void saveCalibGropProc(long calibGroupId, List<CalibrationFlowNodeBo> nodeList) {
        // A missing group ends the call with nothing written.
        DynamicObject calibGroup = this.calibGroupEntityService.queryOne(calibGroupId);
        if (calibGroup == null) {
            return;
        }
        HRBaseServiceHelper workflowHelper = new HRBaseServiceHelper(ENTITY_WORKFLOW);
        HRBaseServiceHelper procHelper = new HRBaseServiceHelper(ENTITY_FLOW_DEF_PROC);
        HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper(ENTITY_FLOW_DEF_NODE);
        long workflowId = calibGroup.getLong("workflow.id");
        // A group with no flow, or whose flow no longer loads, gets a new workflow of the
        // calibration type.
        DynamicObject workflow = workflowId == 0L ? null : workflowHelper.loadSingle(workflowId);
        if (workflow == null) {
            workflow = workflowHelper.generateEmptyDynamicObject();
            workflow.set("workflowtype", WORKFLOW_TYPE_CALIBRATION);
        }
        // Number and name are copied from the group on every save, so a renamed group renames its
        // flow.
        workflow.set("number", calibGroup.getString("number"));
        workflow.set("name", calibGroup.get("name"));
        DynamicObjectCollection procEntry = workflow.getDynamicObjectCollection("entryentity");
        long procId = procEntry.isEmpty() ? 0L : procEntry.get(0).getLong("flowdefproc.id");
        // The process definition is saved on its own first, because both the nodes and the
        // workflow entry need its id.
        if (procId == 0L) {
            DynamicObject proc = procHelper.generateEmptyDynamicObject();
            proc.set("number", calibGroup.getString("number"));
            proc.set("name", calibGroup.get("name"));
            procId = ((DynamicObject) procHelper.saveOne(proc)).getLong("id");
            // The entry is cleared before the new row is added, so the workflow points to exactly
            // one process.
            procEntry.clear();
            procEntry.addNew().set("flowdefproc", procId);
        }
        // All old nodes of the process are deleted before the new ones are built, so the passed
        // list replaces them completely. An empty list leaves the process with no nodes.
        nodeHelper.deleteByFilter(new QFilter[]{new QFilter("defproc", "=", procId)});
        List<DynamicObject> nodes = new ArrayList<>(nodeList.size());
        for (CalibrationFlowNodeBo nodeBo : nodeList) {
            DynamicObject node = nodeHelper.generateEmptyDynamicObject();
            node.set("defproc", procId);
            node.set("name", nodeBo.getNodeName());
            node.set("nodetype", nodeBo.getNodeTypeId());
            node.set("entryseq", nodeBo.getNodeSeq());
            JSONArray users = new JSONArray();
            if (nodeBo.getUserIdList() != null) {
                nodeBo.getUserIdList().forEach(userId -> users.add(new JSONObject().fluentPut("userId", userId)));
            }
            // Example: user ids 7 and 9 are stored as [{"userId":7},{"userId":9}], and a null list
            // stores [].
            node.set("users", users.toJSONString());
            nodes.add(node);
        }
        if (!nodes.isEmpty()) {
            nodeHelper.save(nodes.toArray(new DynamicObject[0]));
        }
        workflow.set("modifytime", new Date());
        // The workflow is saved after the nodes and before the group, which then records the
        // workflow id.
        workflowHelper.saveOne(workflow);
        calibGroup.set("workflow", workflow.getLong("id"));
        this.calibGroupEntityService.save(new DynamicObject[]{calibGroup});
    }
}
