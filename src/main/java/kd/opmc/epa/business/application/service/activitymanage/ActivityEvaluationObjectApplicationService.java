/*
 * Serves the evaluation objects of an assessment activity. It looks them up, checks whether their
 * indicator areas hold indicators, validates indicators before submission, splits weights evenly,
 * rolls up totals, and reports where each object stands in its running evaluation flow. Most
 * methods follow the same path: load an evaluation object through the entity service, walk its
 * "areaentry" rows, resolve each row's area instance through the domain service, and read that
 * instance's "entryentity" indicator rows. averageIndicatorWeight saves every changed area
 * instance before calling updateWeightAndIndctrScore, which reloads the object to store the
 * totals. Flow details come from the runtime process, node and task entities.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.PerfEmployeeFiledService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 评估对象应用服务：评估对象的查询，以及其考核表各指标区域中的指标（制定、校验、权重）
 */
public class ActivityEvaluationObjectApplicationService {

    private static final String ENTITY_ASSESS_FORM = "epa_assessform";

    /** 行政组织 */
    private static final String ENTITY_ADMIN_ORG = "haos_adminorgdetail";

    private static final String ENTITY_FLOW_RU_PROC = "pbs_flowruproc";

    private static final String ENTITY_FLOW_RU_NODE = "pbs_flowrunode";

    private static final String ENTITY_FLOW_RU_TASK = "pbs_flowrutask";

    /** 评估流程 */
    private static final String WORKFLOW_TYPE_EVAL = "2";

    /**
     * Serves both as the full weight that averaging splits up and as the sum that
     * checkSubmitIndicator requires of each normal area.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private final ActivityEvaluationObjectEntityService entityService = new ActivityEvaluationObjectEntityService();

    private final ActivityEvaluationObjectDomainService domainService = new ActivityEvaluationObjectDomainService();

    public DynamicObject queryActevalObj(Object evalObjId) {
        // The id must be a Number, because the cast to Number fails on any other type.
        return this.entityService.loadSingle(((Number) evalObjId).longValue());
    }

    public DynamicObject[] queryById(String selectProperties, List<Long> evalObjIds) {
        return this.entityService.query(selectProperties, new QFilter[]{new QFilter("id", "in", evalObjIds)});
    }

    public DynamicObject[] queryEvaluationObjectByActId(long activityId) {
        return this.entityService.queryEvaObjByActivityId(activityId);
    }

    public DynamicObject queryAssessForm(long assessFormId) {
        return new HRBaseServiceHelper(ENTITY_ASSESS_FORM).loadSingle(assessFormId);
    }

    /**
     * Delegates to queryAssessForm, so both methods load the same assessment form record.
     */
    public DynamicObject loadAssessForm(long assessFormId) {
        return this.queryAssessForm(assessFormId);
    }

    /**
     * 评估对象的附件区域实例
     */
    public DynamicObject getObjAttachareaIns(long attachAreaInsId) {
        return new HRBaseServiceHelper("epa_attachareains_assign").loadSingle(attachAreaInsId);
    }

    /**
     * 考核活动中是否有参与考核（未退出）的评估对象
     */
    public boolean isExistsEvalObj(Long activityId) {
        // True when at least one object of the activity has a status other than Exited.
        return this.entityService.isExists(new QFilter[]{new QFilter("activity", "=", activityId),
                new QFilter("assessstaus", "!=", AssessStausEnum.Exited.getStatus())});
    }

    /**
     * 评估对象的节点记录，按评估对象分组
     */
    public Map<Long, List<DynamicObject>> queryActRecordByActObjIds(List<Long> evalObjIds) {
        return new AssessActivityDomainService().queryActRecordByActId(evalObjIds);
    }

    /**
     * 组织的负责人（姓名、头像）
     */
    public List<Map<String, Object>> getMainChargeInfoByOrg(long adminOrgId) {
        // The list holds at most one entry. It is empty when the organization does not load or has
        // no main charge person.
        List<Map<String, Object>> chargeInfos = new ArrayList<>(2);
        DynamicObject adminOrg = new HRBaseServiceHelper(ENTITY_ADMIN_ORG).loadSingle(adminOrgId);
        DynamicObject charge = adminOrg == null ? null : adminOrg.getDynamicObject("mainchargeperson");
        if (charge != null) {
            Map<String, Object> chargeInfo = new HashMap<>(4);
            chargeInfo.put("id", charge.getPkValue());
            chargeInfo.put("name", charge.getString("name"));
            chargeInfo.put("headsculpture", charge.getString("headsculpture"));
            chargeInfos.add(chargeInfo);
        }
        return chargeInfos;
    }

    /**
     * 有常规指标区域的评估对象
     */
    public List<Long> hasNormalArea(DynamicObject[] evalObjs) {
        // Keeps an object's id when any of its area entries is registered as the normal indicator
        // area. Objects without such an entry are dropped, and the input order is kept.
        return Arrays.stream(evalObjs)
                .filter(evalObj -> evalObj.getDynamicObjectCollection("areaentry").stream()
                        .anyMatch(area -> AssessRuleConstants.NORM_INDCTR_AREA_PK == area.getLong("areareg.id")))
                .map(evalObj -> evalObj.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 已有指标的评估对象
     */
    public Set<Long> checkHaveIndicatorArea(List<Long> evalObjIds) {
        // The linked set removes duplicates and keeps load order. Ids that do not load are simply
        // absent.
        Set<Long> haveIds = new LinkedHashSet<>(evalObjIds.size());
        for (DynamicObject evalObj : this.loadObjs(evalObjIds)) {
            // Counts indicators over every area that loadObjIndicatorAreas returns for a null
            // second argument, not only the normal area.
            if (this.countIndicators(evalObj) > 0) {
                haveIds.add(evalObj.getLong("id"));
            }
        }
        return haveIds;
    }

    /**
     * 检查评估对象是否已制定指标：result 为 true 表示都有指标；否则 message 为提示，actEvalObjIds 为没有指标的对象
     */
    public Map<String, Object> batchCheckIndicatorExist(List<Long> evalObjIds) {
        List<Long> noIndicatorIds = new ArrayList<>(evalObjIds.size());
        List<String> names = new ArrayList<>(evalObjIds.size());
        for (DynamicObject evalObj : this.loadObjs(evalObjIds)) {
            // An object counts as lacking indicators only when all its indicator areas together
            // hold zero rows.
            if (this.countIndicators(evalObj) == 0) {
                noIndicatorIds.add(evalObj.getLong("id"));
                names.add(evalObj.getString("employee.name"));
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        // With two objects lacking indicators, employees A and B, result is false and the message
        // reads "2个制定对象（A、B）未制定指标，确定继续？". When no object lacks indicators, including when no id
        // loads, result is true and the message is an empty string.
        result.put("result", noIndicatorIds.isEmpty());
        result.put("actEvalObjIds", noIndicatorIds);
        result.put("message", noIndicatorIds.isEmpty() ? "" : ResManager.loadKDString(
                "{0}个制定对象（{1}）未制定指标，确定继续？", "ActivityEvaluationObjectApplicationService_0",
                "opmc-epa-business", noIndicatorIds.size(), String.join("、", names)));
        return result;
    }

    /**
     * 提交指标前的校验：常规指标区域须有指标；权重计算方式下各常规区域指标权重之和须为 100
     */
    public List<String> checkSubmitIndicator(DynamicObject[] evalObjs) {
        List<String> messages = new ArrayList<>(4);
        for (DynamicObject evalObjRow : evalObjs) {
            // Only the id of each passed row is used, and the object is reloaded by that id. Ids
            // that no longer load are skipped.
            DynamicObject evalObj = this.entityService.loadSingle(evalObjRow.getLong("id"));
            if (evalObj == null) {
                continue;
            }
            // The weight check runs only when the assessment form's score calculation way is
            // WEIGHT. A missing form yields "", so that object gets no weight check.
            boolean isWeight = ScoreCalcWayEnum.WEIGHT.getValue().equals(this.getScoreCalcWay(evalObj));
            for (DynamicObject areaEntry : evalObj.getDynamicObjectCollection("areaentry")) {
                if (AssessRuleConstants.NORM_INDCTR_AREA_PK != areaEntry.getLong("areareg.id")) {
                    continue;
                }
                DynamicObject areaIns = this.domainService.loadObjAreaInstance(areaEntry);
                // A missing area instance is treated as an empty area, so it produces the "no
                // indicators" message.
                DynamicObjectCollection indicators = areaIns == null ? new DynamicObjectCollection()
                        : areaIns.getDynamicObjectCollection("entryentity");
                String areaName = this.domainService.getAreaName(areaEntry);
                // Each normal area adds at most one message, and an empty area is reported before
                // any weight check.
                if (indicators.isEmpty()) {
                    messages.add(ResManager.loadKDString("“{0}”中没有指标，请添加指标后再提交。",
                            "ActivityEvaluationObjectApplicationService_1", "opmc-epa-business", areaName));
                } else if (isWeight && this.sumWeight(indicators).compareTo(HUNDRED) != 0) {
                    messages.add(ResManager.loadKDString("“{0}”中指标权重之和须为100%，请修改后再提交。",
                            "ActivityEvaluationObjectApplicationService_2", "opmc-epa-business", areaName));
                }
            }
        }
        return messages;
    }

    /**
     * 平均权重：评估对象每个常规指标区域中的指标平分 100% 权重（除不尽的差额给最后一个）
     */
    public void averageIndicatorWeight(long evalObjId) {
        DynamicObject evalObj = this.entityService.loadSingle(evalObjId);
        if (evalObj == null) {
            return;
        }
        for (DynamicObject areaEntry : evalObj.getDynamicObjectCollection("areaentry")) {
            if (AssessRuleConstants.NORM_INDCTR_AREA_PK != areaEntry.getLong("areareg.id")) {
                continue;
            }
            DynamicObject areaIns = this.domainService.loadObjAreaInstance(areaEntry);
            // Skipping empty or missing instances also prevents a division by zero below.
            if (areaIns == null || areaIns.getDynamicObjectCollection("entryentity").isEmpty()) {
                continue;
            }
            DynamicObjectCollection indicators = areaIns.getDynamicObjectCollection("entryentity");
            // Each share is rounded down to two decimals. For 3 indicators the share is 33.33, so
            // the first two get 33.33 and the last gets 100 − 66.66 = 33.34. A single indicator
            // gets 100.
            BigDecimal weight = HUNDRED.divide(new BigDecimal(indicators.size()), 2, RoundingMode.DOWN);
            for (int i = 0; i < indicators.size(); i++) {
                indicators.get(i).set("weight", i < indicators.size() - 1 ? weight
                        : HUNDRED.subtract(weight.multiply(new BigDecimal(indicators.size() - 1))));
            }
            // Each area instance is saved as soon as its weights are set, before the totals are
            // recomputed.
            this.domainService.saveAreaInstance(areaEntry, areaIns);
        }
        // Runs even when no area was changed, so the stored totals are refreshed in every case.
        this.updateWeightAndIndctrScore(evalObjId);
    }

    /**
     * 汇总评估对象的指标权重与指标分值：totalweight 为常规指标权重之和，totalindctrscore 为各区域指标分值之和
     */
    public void updateWeightAndIndctrScore(long evalObjId) {
        DynamicObject evalObj = this.entityService.loadSingle(evalObjId);
        if (evalObj == null) {
            return;
        }
        BigDecimal totalWeight = BigDecimal.ZERO;
        BigDecimal totalScore = BigDecimal.ZERO;
        for (DynamicObject areaEntry : evalObj.getDynamicObjectCollection("areaentry")) {
            DynamicObject areaIns = this.domainService.loadObjAreaInstance(areaEntry);
            if (areaIns == null) {
                continue;
            }
            DynamicObjectCollection indicators = areaIns.getDynamicObjectCollection("entryentity");
            // Weight is totaled only over the normal indicator area, while scores below are
            // totaled over every area that has an instance.
            if (AssessRuleConstants.NORM_INDCTR_AREA_PK == areaEntry.getLong("areareg.id")) {
                totalWeight = totalWeight.add(this.sumWeight(indicators));
            }
            for (DynamicObject indicator : indicators) {
                BigDecimal score = indicator.getBigDecimal("indctrscore");
                // Indicators with a null score are left out of the sum rather than failing.
                totalScore = score == null ? totalScore : totalScore.add(score);
            }
        }
        evalObj.set("totalweight", totalWeight);
        evalObj.set("totalindctrscore", totalScore);
        this.entityService.save(new DynamicObject[]{evalObj});
    }

    /**
     * 评估中的评估对象在评估流程当前节点的信息：currentnode 节点名、duration 停留时长、
     * currenthandler 待处理人、assessprocess 流程进度（当前节点序号/节点数）
     */
    public Map<Long, Map<String, String>> queryEvaluatingCurNodeByObjIds(List<Long> evalObjIds, Long nodeId) {
        Map<Long, Map<String, String>> curNodeMap = new HashMap<>(evalObjIds.size());
        // Only objects whose assessnode equals nodeId are read. Ids at any other node get no entry
        // in the returned map.
        DynamicObject[] evalObjs = this.entityService.query("id,assessnode,evalflowins", new QFilter[]{
                new QFilter("id", "in", evalObjIds), new QFilter("assessnode", "=", nodeId)});
        HRBaseServiceHelper procHelper = new HRBaseServiceHelper(ENTITY_FLOW_RU_PROC);
        HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper(ENTITY_FLOW_RU_NODE);
        for (DynamicObject evalObj : evalObjs) {
            // Looks for the object's evaluation-flow processes with procstatus "10". Only the
            // first match is used, and objects with none are left out.
            DynamicObject[] procs = procHelper.loadDynamicObjectArray(new QFilter[]{
                    new QFilter("actevalobj", "=", evalObj.getLong("id")),
                    new QFilter("workflowtype", "=", WORKFLOW_TYPE_EVAL), new QFilter("procstatus", "=", "10")});
            if (procs.length == 0) {
                continue;
            }
            long procId = procs[0].getLong("id");
            DynamicObject node = nodeHelper.loadSingle(procs[0].getLong("currentnode.id"));
            if (node == null) {
                continue;
            }
            // The node count covers every runtime node of the process. For example, a current node
            // with index 2 in a five-node process yields "2/5".
            int nodeCount = nodeHelper.count(new QFilter[]{new QFilter("flowruproc", "=", procId)});
            Map<String, String> info = new HashMap<>(8);
            info.put("currentnode", node.getString("name"));
            info.put("duration", this.formatDuration(node.getDate("starttime")));
            info.put("currenthandler", this.getOpenTaskHandlers(node.getLong("id")));
            info.put("assessprocess", node.getInt("index") + "/" + nodeCount);
            curNodeMap.put(evalObj.getLong("id"), info);
        }
        return curNodeMap;
    }

    private String getOpenTaskHandlers(long ruNodeId) {
        // Collects handler names from the node's tasks that are waiting or processing. Blank names
        // are dropped, repeats removed, and the rest joined with "、". The result is an empty
        // string when there are no such tasks.
        return Arrays.stream(new HRBaseServiceHelper(ENTITY_FLOW_RU_TASK).loadDynamicObjectArray(new QFilter[]{
                        new QFilter("flowrunode", "=", ruNodeId),
                        new QFilter("taskstatus", "in", Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
                                FlowRuTaskStatusEnum.PROCESSING.getCode()))}))
                .map(task -> task.getString("handler.name")).filter(name -> name != null && !name.isEmpty())
                .distinct().collect(Collectors.joining("、"));
    }

    /**
     * 从开始时间到现在的时长，如“2天3小时”
     */
    private String formatDuration(Date startTime) {
        if (startTime == null) {
            return "";
        }
        // Whole hours only, truncated, and clamped at zero for a start time in the future. For
        // example, 51 elapsed hours yields "2天3小时".
        long hours = Math.max(0L, (System.currentTimeMillis() - startTime.getTime()) / 3600000L);
        return ResManager.loadKDString("{0}天{1}小时", "ActivityEvaluationObjectApplicationService_3",
                "opmc-epa-business", hours / 24, hours % 24);
    }

    private String getScoreCalcWay(DynamicObject evalObj) {
        // Returns an empty string when no assessment form is found for the object, which never
        // equals the WEIGHT value.
        DynamicObject assessForm = new PerfEmployeeFiledService().requireAssessForm(evalObj.getLong("id"));
        return assessForm == null ? "" : assessForm.getString("scorecalcway");
    }

    private int countIndicators(DynamicObject evalObj) {
        return this.domainService.loadObjIndicatorAreas(evalObj, null).stream()
                .mapToInt(areaIns -> areaIns.getDynamicObjectCollection("entryentity").size()).sum();
    }

    private BigDecimal sumWeight(DynamicObjectCollection indicators) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject indicator : indicators) {
            BigDecimal weight = indicator.getBigDecimal("weight");
            // Null weights are skipped, so an area whose rows all lack weights sums to zero.
            sum = weight == null ? sum : sum.add(weight);
        }
        return sum;
    }

    private DynamicObject[] loadObjs(List<Long> evalObjIds) {
        // Loads full objects for the given ids. Ids that do not exist produce no row and are
        // silently ignored by callers.
        return this.entityService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", evalObjIds)});
    }
}
