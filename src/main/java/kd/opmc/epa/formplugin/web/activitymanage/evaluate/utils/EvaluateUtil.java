/*
 * Builds the batch evaluation task list, fills an area evaluation form's indicator entry with
 * carried or previous-role data, and computes area and overall scores. Batch tasks come either
 * from a Base64-serialized list in the show parameter or from a service query, and a queried list
 * is regrouped into one merged task per taskUnicode and status. Most methods read their context
 * from FormShowParameter custom params, several of which hold Base64-serialized DynamicObjects
 * (task, areains, conf, selectedTaskInds), and write through the form's IDataModel.
 * processIndsWithData and setInitFields write entry rows by index, so they work on whatever rows
 * setInitEntry or setInitMergeIndicators have already created. Scores flow from each row's soe to
 * the area's ssr (calcAreaSSR, calcAreaSsrEc) and then to the summary area's ose (updateOse,
 * initOse), which limitScore clamps to the evaluation object's range.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.evaluating.entity.IndicatorEvalRecordBo;
import kd.opmc.epa.business.utils.ActivityNoEvalCalUtils;
import kd.opmc.epa.business.utils.ObjEvaluationUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;
import kd.opmc.epa.common.enums.assessrule.AreaConfEnum;
import kd.opmc.epa.common.enums.assessrule.FieldCategoryEnum;
import kd.opmc.epa.common.enums.assessrule.IndWeightCtrlEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.enums.FieldTypeEnum;

/**
 * Stateless static helpers: every method takes its context from the IFormView passed in (model,
 * show parameter, parent view and its page cache) or from its arguments, never from mutable
 * fields.
 */
public class EvaluateUtil {

    /**
     * Keys copied from custom params of the same name: setInitFields writes each one to the header
     * and, prefixed with PREFIX_IND, to every entry row, so flowrutask also fills indflowrutask on
     * each row.
     */
    private static final String[] INIT_FIELDS = {"actevalobj", "activity", "area", "flowrutask", "flowruproc",
            "flowrunode", "flowrurole"};

    private static final String[] INIT_TASK_FIELDS = {"flowrutask", "flowruproc", "flowrunode", "flowrurole"};

    // 正常指标域、加减分域需要携带的字段
    public static final String[] NORMAL_IND_FIELDS = {"qualityres", "finishdesc", "realfinishdate"};

    /**
     * Fields carried for the plus/minus area: processIndsWithData copies them from the area
     * instance on a first-node first-role task, and from previous-role records only when the area
     * configuration marks them as finish or indicator descriptions.
     */
    public static final String[] ADDSUB_IND_FIELDS = {"qualityres", "finishdesc", "realfinishdate"};
    // 附加指标域需要携带的字段
    public static final String[] ATTACH_IND_FIELDS = {"realfinishdate", "customfield"};

    /**
     * Prepended to an INIT_FIELDS key to form the row-level column name, as in ind plus activity
     * giving indactivity.
     */
    private static final String PREFIX_IND = "ind";

    /**
     * 获取批量评价的待办任务
     * @return
     */
    public static List<Map<String, Object>> getBatchTaskList(FormShowParameter formShowParameter, Boolean forceReload) {
        // A non-empty batchTaskList param holds a Base64-serialized map with the list under the
        // key batchTasks; it is used unless forceReload asks for a fresh query.
        String batchTaskListStr = (String)formShowParameter.getCustomParam("batchTaskList");
        List<Map<String, Object>> batchTaskList = new ArrayList<>(10);
        if (HRStringUtils.isEmpty(batchTaskListStr) || forceReload) {
            // Without a batchTaskId param nothing is queried, and the method returns the empty
            // list created above.
            Object batchTaskIdObj = formShowParameter.getCustomParam("batchTaskId");
            if (batchTaskIdObj != null) {
                Long batchTaskId = Long.valueOf(batchTaskIdObj.toString());
                // 任务状态
                List<String> taskStatusList = null;
                String status = (String)formShowParameter.getCustomParam("status");
                // The done view lists only processed and returned tasks; any other status value,
                // null included, also lists waiting and processing tasks.
                if ("done".equals(status)) {
                    taskStatusList = Arrays.asList(
                            FlowRuTaskStatusEnum.PROCESSED.getCode()
                            ,FlowRuTaskStatusEnum.RETURNED.getCode()
                    );
                } else {
                    taskStatusList = Arrays.asList(
                            FlowRuTaskStatusEnum.WAITING.getCode()
                            ,FlowRuTaskStatusEnum.PROCESSING.getCode()
                            ,FlowRuTaskStatusEnum.PROCESSED.getCode()
                            ,FlowRuTaskStatusEnum.RETURNED.getCode()
                    );
                }
                QFilter taskStatusFilter = new QFilter("taskstatus", "in", taskStatusList);
                FlowRuProcApplicationService flowRuProcApplicationService = new FlowRuProcApplicationService();
                // Each returned map describes one task; regroupAndMerge reads taskUnicode,
                // taskStatus, taskId, iscotask, hosttask, handler, iscohandlerdeal and
                // indicatorColl from it.
                batchTaskList = flowRuProcApplicationService.getBatchTaskDetails(batchTaskId, taskStatusFilter);
            }
            if (batchTaskList != null && !batchTaskList.isEmpty()) {
                // Only a freshly queried list is regrouped; a list taken from the serialized param
                // is returned exactly as it was stored.
                batchTaskList = regroupAndMerge(batchTaskList);
            }
        } else {
            // The cast is unchecked; a null or empty map leaves the empty list in place, so
            // callers never receive null from this branch unless the stored value under batchTasks
            // is null.
            Map<String, List<Map<String, Object>>> batchTasksMap = (Map<String, List<Map<String, Object>>>)
                    SerializationUtils.deSerializeFromBase64(batchTaskListStr);
            if (batchTasksMap != null && !batchTasksMap.isEmpty()) {
                batchTaskList = batchTasksMap.get("batchTasks");
            }
        }
        return batchTaskList;
    }

    /**
     * 分组再合并
     * @param taskList
     * @return
     */
    public static List<Map<String, Object>> regroupAndMerge(List<Map<String, Object>> taskList) {
        // Null or empty input yields a new empty list rather than null.
        if (taskList == null || taskList.isEmpty()) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();

        // 第一层：按taskUnicode分组
        Map<String, List<Map<String, Object>>> unicodeGroups = new LinkedHashMap<>();
        for (Map<String, Object> task : taskList) {
            // String.valueOf turns a missing key into the text null, so tasks without taskUnicode
            // form one group of their own; LinkedHashMap keeps groups in the order they are first
            // seen.
            String unicode = String.valueOf(task.get("taskUnicode"));
            unicodeGroups.computeIfAbsent(unicode, k -> new ArrayList<>()).add(task);
        }

        // 第二层：对每个taskUnicode组内，按taskStatus分组
        for (Map.Entry<String, List<Map<String, Object>>> unicodeEntry : unicodeGroups.entrySet()) {
            Map<String, List<Map<String, Object>>> statusGroups = new LinkedHashMap<>();
            for (Map<String, Object> task : unicodeEntry.getValue()) {
                String status = String.valueOf(task.get("taskStatus"));
                // Waiting and processing tasks share one group keyed by the processing code, while
                // every other status keeps its own group. Example: one taskUnicode with a waiting,
                // a processing and a processed task yields two merged tasks, one for the first two
                // and one for the processed task.
                if (FlowRuTaskStatusEnum.WAITING.getCode().equals(status) ||
                        FlowRuTaskStatusEnum.PROCESSING.getCode().equals(status)) {
                    status = FlowRuTaskStatusEnum.PROCESSING.getCode();
                }
                statusGroups.computeIfAbsent(status, k -> new ArrayList<>()).add(task);
            }
            for (Map.Entry<String, List<Map<String, Object>>> statusEntry : statusGroups.entrySet()) {
                // 第三层：对每个taskStatus组，合并为单个任务
                Map<String, Object> mergedTask = mergeTasksWithSameStatus(statusEntry.getValue());
                result.add(mergedTask);
            }
        }
        return result;
    }

    /**
     * 合并同一taskUnicode且状态相同的任务
     * @param tasks
     * @return
     */
    private static Map<String, Object> mergeTasksWithSameStatus(List<Map<String, Object>> tasks) {
        // 取第一个任务作为基础结构
        Map<String, Object> merged = new LinkedHashMap<>(tasks.get(0));

        // The merged map starts as a copy of the first task, so every other key keeps that task's
        // value; taskId, indicatorColl and the three merge keys are overwritten at the end.
        List<Long> allTaskIds = new ArrayList<>(10);
        List<Map<String, Object>> taskInfos = new ArrayList<>(10);
        // area -> indicator -> taskId
        Map<Long, Map<Long, Long>> areaIndTaskMap = new LinkedHashMap(16);
        DynamicObjectCollection mergedIndicators = new DynamicObjectCollection();


        // 收集所有indicatorColl和taskId
        for (Map<String, Object> task : tasks) {
            Long taskId = (Long) task.get("taskId");
            allTaskIds.add(taskId);
            Map<String, Object> taskInfo = new LinkedHashMap<>();
            // iscotask must be present as a Boolean. A co-task records its own id as coTaskId and
            // takes hosttask from its map; a host task records coTaskId 0 and itself as hosttask.
            // Example: host task 10 gives coTaskId 0 and hosttask 10, while co-task 11 whose
            // hosttask is 10 gives 11 and 10.
            boolean iscotask = (boolean) task.get("iscotask");
            if (iscotask) {
                taskInfo.put("coTaskId", taskId);
                taskInfo.put("hosttask", task.get("hosttask"));
            } else {
                taskInfo.put("coTaskId", 0L);
                taskInfo.put("hosttask", taskId);
            }
            // handler and iscohandlerdeal are kept per member, so each original task's handler
            // details survive the merge.
            taskInfo.put("handler", task.get("handler"));
            taskInfo.put("iscohandlerdeal", task.get("iscohandlerdeal"));
            taskInfos.add(taskInfo);
            // 合并indicatorColl（按seq排序）
            DynamicObjectCollection indicatorColl = (DynamicObjectCollection) task.get("indicatorColl");
            // 为该任务的指标添加来源信息
            if (indicatorColl != null && !indicatorColl.isEmpty()) {
                // 按seq排序
                indicatorColl.sort(Comparator.comparingInt(item -> item.getInt("seq")));
                // 获取原始指标列表（按顺序）
                for (DynamicObject indObj : indicatorColl) {
                    Long indicatorId = indObj.getLong("indicatorid");
                    // areaIndTaskMap is keyed by arearegid, then indicatorid, and gives the task
                    // that supplied that indicator; if two tasks carry the same indicator in one
                    // area, the later task in the list replaces the earlier one.
                    Long areaRegId = indObj.getLong("arearegid");
                    // 记录指标所属的任务
                    areaIndTaskMap.computeIfAbsent(areaRegId, k -> new LinkedHashMap<>()).put(indicatorId, taskId);
                    // Indicators are appended task by task after each task's collection was sorted
                    // by seq in place, which also reorders that task's own indicatorColl; the
                    // merged collection is therefore ordered by task first and by seq only within
                    // a task.
                    mergedIndicators.add(indObj);
                }
            }
        }

        // The merged task answers to the first member's id, while every member id stays in
        // mergedTaskIds in input order and the host/co-task details in mergedTasks follow the same
        // order.
        merged.put("taskId", allTaskIds.get(0));
        // 保存所有任务ID
        merged.put("mergedTaskIds", allTaskIds);
        merged.put("mergedTasks", taskInfos);
        // 保存指标来源映射
        merged.put("mergedTaskInds", areaIndTaskMap);
        // 保存合并后的指标集合
        merged.put("indicatorColl", mergedIndicators);

        return merged;
    }

    /**
     * 处理区域评价数据（携带既有数据或前一角色的评价数据）
     * @param view
     */
    public static void processIndsWithData(IFormView view) {
        // areareg arrives as an Integer or a Long param; its long value selects one of three paths
        // below: the custom area, the summary area, or the indicator areas (normal, plus/minus,
        // attach).
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // 获取区域类型
        Long areaRegId = ((Number)formShowParameter.getCustomParam("areareg")).longValue();
        // task, areains and conf are Base64-serialized DynamicObjects in the show parameter; the
        // task supplies the rollback flag and the current task id used by every service query
        // below.
        DynamicObject flowRuTask = (DynamicObject) SerializationUtils.deSerializeFromBase64((String)formShowParameter.getCustomParam("task"));
        // 流转任务是否处于退回待修改状态
        boolean isRollBacked = flowRuTask.getBoolean("isrollbacked");
        // 当前流传任务ID
        Long flowRuTaskId = flowRuTask.getLong("id");
        // 获取区域实例
        DynamicObject areaIns = (DynamicObject) SerializationUtils.deSerializeFromBase64((String)formShowParameter.getCustomParam("areains"));
        // 当前流程记录是否为首节点首角色
        ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
        // Decides whether values come from the area instance itself (first node, first role) or
        // from the previous role's evaluation records.
        boolean firstNodeAndRole = actEvalObjDetailApplicationService.isFirstNodeAndRole(flowRuTaskId);
        // A task returned for modification keeps what it already holds: in all three branches the
        // carry-over of existing or previous-role data is skipped when isrollbacked is set, and
        // only the final rolled-back branch for the normal area still inserts system-computed
        // rows.
        if (AssessRuleConstants.CUSTOM_AREA_PK.equals(areaRegId)) {
            // 自定义域
            if (!isRollBacked) {
                // 流传任务未处于退回待修改状态
                String confStr = (String)formShowParameter.getCustomParam("conf");
                DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64(confStr);
                DynamicObjectCollection fields = conf.getDynamicObjectCollection("entryentity");
                // On the first node and first role the values come from the area instance,
                // reloaded from epa_objcustomarea for attachments; later roles copy the previous
                // role's record from epa_objcustomareains instead.
                if (firstNodeAndRole) {
                    // 当前为首节点首角色
                    //（1）取区域实例中实例动态属性字段，赋值给基本属性字段
                    setCustomFields(view, fields, areaIns, "epa_objcustomarea");
                } else {
                    Map<Long, List<Long>> taskIndsMap = new HashMap(16);
                    List<Long> indicatorIds = new ArrayList<>(10);
                    taskIndsMap.put(flowRuTaskId, indicatorIds);
                    // 是否存在上个角色(不跨节点）
                    Long preRoleTaskId = actEvalObjDetailApplicationService.queryPreRoleOfNoCrossLastTask(flowRuTaskId);
                    // Only a previous role within the same node is considered; when there is none,
                    // the form keeps its current values.
                    if (preRoleTaskId != null) {
                        // 查询上个角色的自定义域评价详情
                        DynamicObject customAreaEvalRecord = actEvalObjDetailApplicationService.queryCustomAreaEvalRecordByConfId(preRoleTaskId, conf.getLong("id"));
                        // The record is looked up by that predecessor task and this area
                        // configuration's id; setCustomFields does nothing when the lookup returns
                        // null.
                        setCustomFields(view, fields, customAreaEvalRecord, "epa_objcustomareains");
                    }
                }
            }
        } else if (AssessRuleConstants.SUM_AREA_PK.equals(areaRegId)) {
            // 汇总域特殊处理:非首节点首角色的话，汇总域ole取前一角色汇总域，eval取前一角色eval字段
            if (!isRollBacked) {
                // 流传任务未处于退回待修改状态
                IDataModel model = view.getModel();
                // 获取评价对象ID
                Long actEvalObjId = (Long)formShowParameter.getCustomParam("actevalobj");
                // The first node and first role has no predecessor, so ole and eval keep the
                // values the form was opened with.
                if (!firstNodeAndRole) {
                    // 非首节点首角色
                    Long prevOleTaskId = actEvalObjDetailApplicationService.queryPreRoleLastTaskOfNextGrade(flowRuTaskId);
                    // ole and eval may come from different predecessor tasks. With no predecessor
                    // (null or 0) the field is cleared to an empty string; with a predecessor but
                    // no summary record the field keeps its current value.
                    if (prevOleTaskId != null && prevOleTaskId != 0) {
                        DynamicObject sumAreaEvalRecord = actEvalObjDetailApplicationService.querySumAreaEvalRecord(actEvalObjId, prevOleTaskId);
                        if (sumAreaEvalRecord != null) {
                            model.setValue("ole", sumAreaEvalRecord.get("ole"));
                        }
                    } else {
                        model.setValue("ole", "");
                    }
                    // Same pattern for eval, with the predecessor found by
                    // queryPreRoleLastTaskOfNextEval instead of the one used for ole.
                    Long prevEvalTaskId = actEvalObjDetailApplicationService.queryPreRoleLastTaskOfNextEval(flowRuTaskId);
                    if (prevEvalTaskId != null && prevEvalTaskId != 0) {
                        DynamicObject sumAreaEvalRecord = actEvalObjDetailApplicationService.querySumAreaEvalRecord(actEvalObjId, prevEvalTaskId);
                        if (sumAreaEvalRecord != null) {
                            model.setValue("eval", sumAreaEvalRecord.get("eval"));
                        }
                    } else {
                        model.setValue("eval", "");
                    }
                }
            }
        } else {
            // 非自定义域处理
            boolean isCrossEvaluate = (boolean)formShowParameter.getCustomParam("iscrossevaluate");
            // 查询该区域所有指标
            DynamicObjectCollection areaIndCollection = areaIns.getDynamicObjectCollection("entryentity");
            // A separate list lets the cross-evaluation filter replace it without touching the
            // area instance; from here on, form row i is matched with element i of this list.
            List<DynamicObject> areaInds = areaIndCollection.stream().collect(Collectors.toList());

            // In the non-cross case every indicator of the area is evaluated under the current
            // task, so taskIndsMap gets a single entry.
            List<Long> indicatorIds = areaInds.stream().map(ind -> ind.getLong("id")).collect(Collectors.toList());
            Map<Long, List<Long>> taskIndsMap = new HashMap(16);
            // In cross evaluation the param maps indicator id to the task it was selected from,
            // and it is inverted into task id to indicator ids, e.g. {1:10, 2:10, 3:11} becomes
            // {10:[1,2], 11:[3]}.
            if (isCrossEvaluate) {
                // 获取选择的流程、指标数据
                String selectedTaskIndsStr = (String)formShowParameter.getCustomParam("selectedTaskInds");
                // The filter below keeps the area instance's indicator order, not the order of the
                // selection map, so rows follow the area layout.
                if (HRStringUtils.isNotEmpty(selectedTaskIndsStr)) {
                    Map<Long, Long> indTaskMap= (Map<Long, Long>)SerializationUtils.deSerializeFromBase64(selectedTaskIndsStr);
                    // 按任务归集指标
                    for(Map.Entry<Long, Long> entry : indTaskMap.entrySet()) {
                        Long indicatorId = entry.getKey();
                        Long taskId = entry.getValue();
                        taskIndsMap.computeIfAbsent(taskId, k -> new ArrayList<>()).add(indicatorId);
                    }
                    // 从所有区域指标过滤出选择的指标
                    areaInds = areaInds.stream()
                            .filter(obj -> indTaskMap.containsKey(obj.getLong("id")))
                            .collect(Collectors.toList());
                } else {
                    // Cross evaluation with nothing selected leaves no indicators, so the row
                    // loops below do nothing and only the empty init block and view refresh run.
                    areaInds = new ArrayList<>(0);
                }
            } else {
                taskIndsMap.put(flowRuTaskId, indicatorIds);
            }
            IDataModel model = view.getModel();
            // Every model write up to endInit happens inside this init block, and the entry grid
            // is refreshed once afterwards rather than per value.
            model.beginInit();
            // Only the three indicator areas have carried fields; for any other area type
            // carriedFields stays null and the first-role loop copies only the system score.
            String[] carriedFields = null;
            if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                carriedFields = NORMAL_IND_FIELDS;
            } else if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
                carriedFields = ADDSUB_IND_FIELDS;
            } else if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId)) {
                carriedFields = ATTACH_IND_FIELDS;
            }
            // First node and first role: row i takes values straight from area indicator i, so the
            // entry must already hold rows in the same order as areaInds.
            if (firstNodeAndRole && !isRollBacked) {
                // 首节点首角色：携带既有数据至评价表单（正常指标域、加减分域、附加指标域）
                for (int i = 0; i < areaInds.size(); i++) {
                    DynamicObject areaInd = areaInds.get(i);
                    if (carriedFields != null) {
                        for (int j = 0; j < carriedFields.length; j++) {
                            String number = carriedFields[j];
                            // 设置完成说明域等字段值
                            model.setValue(number, areaInd.get(number), i);
                        }
                    }

                    if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                        // 正常指标域特殊处理（且指标计算方式 = 系统计算，将系统计算得分作为分值）
                        String evalMode = areaInd.getString("evalmode");
                        // System-input indicators in the normal area take their computed score
                        // iecs as soe; other evaluation modes keep whatever soe the row already
                        // has.
                        if (EvalModeEnum.SYS_INPUT.getCode().equals(evalMode)) {
                            model.setValue("soe", areaInd.get("iecs"), i);
                        }

                    }
                }
            } else if (!isRollBacked){
                // 流传任务未处于退回待修改状态
                String confStr = (String)formShowParameter.getCustomParam("conf");
                // Later roles: the area configuration's field list decides which carried fields
                // may be copied from previous records.
                DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64(confStr);
                DynamicObjectCollection fields = conf.getDynamicObjectCollection("entryentity");
                // Only fields whose configured category is a finish description or an indicator
                // description are copied below; carried fields outside this set are never
                // overwritten from previous records.
                Set<String> finishFieldNumberSet = fields.stream().filter(field -> FieldCategoryEnum.FINISH_DES.getValue()
                                .equals(field.getString("areafield.category")) || FieldCategoryEnum.INDICATOR_DES.getValue().equals(field.getString("areafield.category")))
                        .map(field -> field.getString("areafield.number"))
                        .collect(Collectors.toSet());

                // Maps the registration id to the area enum that both record queries take.
                AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);
                 // Normal and plus/minus areas take previous records from
                 // queryPreTaskCrossEvalRecord, which receives the task-to-indicators map built
                 // above; scores and finish data come back as two maps keyed by indicator id.
                 if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)
                        || AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
                     // 获取指标上个角色的评价详情以及评价表单数据
                     IndicatorEvalRecordBo evalRecordBo = actEvalObjDetailApplicationService.queryPreTaskCrossEvalRecord(taskIndsMap, areaRegEnum);
                     Map<Long, DynamicObject> scoreEvalRecordMap = evalRecordBo.getScoreEvalRecordMap();
                     Map<Long, DynamicObject> finishEvalRecordMap = evalRecordBo.getFinishEvalRecordMap();
                     DynamicObjectCollection evalRecord = model.getDataEntity(true)
                             .getDynamicObjectCollection("entryentity");
                     for (int i = 0; i < areaInds.size(); i++) {
                         DynamicObject indicator = areaInds.get(i);
                         // 如果是正常指标域(系统计算不在评价表单，不需要评价）
                         if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                             String evalMode = indicator.getString("evalmode");
                             // When the row count differs from the number of area indicators, a
                             // row is inserted at i for a system-input indicator and filled with
                             // its id and iecs; otherwise row i only gets iecs as soe. The sizes
                             // are compared again on every pass, so once they match, later
                             // indicators just update their rows.
                             if (EvalModeEnum.SYS_INPUT.getCode().equals(evalMode)) {
                                 // 设置评价行
                                 if (evalRecord.size() != areaInds.size()) {
                                     model.insertEntryRow("entryentity", i);
                                     model.setValue("indicator", indicator.getLong("id"), i);
                                     model.setValue("soe", indicator.get("iecs"), i);
                                 } else {
                                     model.setValue("soe", indicator.get("iecs"), i);
                                 }
                             }
                         }
                         // Stops as soon as i passes the last entry row, so indicators beyond the
                         // row count are not written.
                         if (i > evalRecord.size() - 1) {
                             break;
                         }
                         Long indicatorId = indicator.getLong("id");
                         // 指标
                         model.setValue("indicator", indicatorId, i);
                         // 获取信息评分
                         DynamicObject scoreEvalRecord = scoreEvalRecordMap.get(indicatorId);
                         if (!HRObjectUtils.isEmpty(scoreEvalRecord)) {
                             // A previous score record overrides soe, including the iecs just set
                             // on a system-input row.
                             model.setValue("soe", scoreEvalRecord.get("soe"), i);
                         }

                         DynamicObject finishEvalRecord = finishEvalRecordMap.get(indicatorId);
                         if (!HRObjectUtils.isEmpty(finishEvalRecord)) {
                             // carriedFields cannot be null here because this branch only runs for
                             // the normal and plus/minus areas, both of which assign it.
                             for (String number : carriedFields) {
                                 if (finishFieldNumberSet.contains(number)) {
                                     model.setValue(number, finishEvalRecord.get(number), i);
                                 }
                             }
                         }
                     }
                 } else if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId)) {
                     //（2）附加指标域特殊处理
                     Map<Long, DynamicObject> evalRecordMap = actEvalObjDetailApplicationService
                             .queryIndEvalRecordOfPreRoleLastTaskNotCross(flowRuTaskId, areaRegEnum);
                     DynamicObjectCollection entryentity = model.getDataEntity(true)
                             .getDynamicObjectCollection("entryentity");
                     // The attach area reads only the previous role's last task within the same
                     // node, and walks indicators and rows together up to the shorter of the two;
                     // a null or empty record map leaves each row with just its indicator.
                     for (int i = 0; i < areaInds.size() && i <= entryentity.size() - 1; i++) {
                         DynamicObject indicator = areaInds.get(i);
                         Long indicatorId = indicator.getLong("id");
                         // 指标
                         model.setValue("indicator", indicatorId, i);

                         if (evalRecordMap != null && !evalRecordMap.isEmpty()) {
                             DynamicObject evalRecord = evalRecordMap.get(indicatorId);
                             if (!HRObjectUtils.isEmpty(evalRecord)) {
                                 for (String number : carriedFields) {
                                     if (finishFieldNumberSet.contains(number)) {
                                         model.setValue(number, evalRecord.get(number), i);
                                     }
                                 }
                             }
                         }
                     }
                 }
            } else {
                // Rolled back: only the normal area is touched, and only when the row count
                // differs from the indicator count, in which case each system-input indicator gets
                // a row inserted at its index with iecs as soe.
                if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                    // 正常指标域特殊处理（且指标计算方式 = 系统计算，将系统计算得分作为分值）
                    DynamicObjectCollection evalRecord = model.getDataEntity(true)
                            .getDynamicObjectCollection("entryentity");
                    if (evalRecord.size() != areaInds.size()) {
                        for (int i = 0; i < areaInds.size(); i++) {
                            DynamicObject indicator = areaInds.get(i);
                            // 如果是正常指标域(系统计算不在评价表单，不需要评价）
                            String evalMode = indicator.getString("evalmode");
                            if (EvalModeEnum.SYS_INPUT.getCode().equals(evalMode)) {
                                // 设置评价行
                                model.insertEntryRow("entryentity", i);
                                model.setValue("indicator", indicator.getLong("id"), i);
                                model.setValue("soe", indicator.get("iecs"), i);
                            }
                        }
                    }
                }
            }
            // Closes the init block opened above; every path through this branch reaches it.
            model.endInit();
            // 更新视图
            view.updateView("entryentity");
        }
    }

    /**
     * Copies a custom area's values, for the fields listed in the configuration entry, from
     * customAreaObj into the form header; attachment fields instead come from a reload of the same
     * record in fromEntityNumber.
     */
    private static void setCustomFields(IFormView view, DynamicObjectCollection fields, DynamicObject customAreaObj, String fromEntityNumber) {
        // A null source record leaves the form unchanged.
        if (customAreaObj != null) {
            Long attachmentId = customAreaObj.getLong("id");
            IDataModel model = view.getModel();
            List<DynamicObject> attachmentFields = fields.stream().filter(
                    field -> FieldTypeEnum.Attachment
                            == FieldTypeEnum.getFieldPropEnum(field.getString("areafield.proptype")))
                    .collect(Collectors.toList());
            List<String> attachmentFieldNums = attachmentFields.stream()
                    .map(field -> field.getString("areafield.number"))
                    .collect(Collectors.toList());
            // id is added so the reload selects the key as well as the attachment columns; only
            // these columns are requested from fromEntityNumber.
            attachmentFieldNums.add("id");
            QFilter qFilter = new QFilter("id", "=", attachmentId);
            // The reload matches customAreaObj's id; attachment collections are read from this
            // reload, plain fields from customAreaObj directly.
            DynamicObject attachments = BusinessDataServiceHelper.loadSingle(
                    fromEntityNumber, String.join(",", attachmentFieldNums), new QFilter[]{qFilter});
            for (DynamicObject areaField : fields) {

                String number = areaField.getString("areafield.number");
                // 附件字段
                if (attachmentFieldNums.contains(number) && attachments != null) {
                    DynamicObjectCollection sourceAttachCol = (DynamicObjectCollection) attachments.get(number);
                    DynamicObjectCollection newSourceAttachCol = (DynamicObjectCollection) model.getValue(number);
                    sourceAttachCol.forEach(attach -> {
                        DynamicObject newAttach = newSourceAttachCol.addNew();
                        newAttach.set("fbasedataId", attach.getDynamicObject("fbasedataId"));
                    });
                    model.updateEntryCache(newSourceAttachCol);
                } else {
                    // 普通基本字段,直接设置值
                    model.setValue(number, customAreaObj.get(number));
                    // Each plain field is refreshed on the view right after it is set, one
                    // updateView per field.
                    view.updateView(number);
                }
            }
        }
    }

    /**
     * 设置界面初始值
     * @param formView
     */
    public static void setInitFields(IFormView formView) {
        IDataModel model = formView.getModel();
        FormShowParameter parameter = formView.getFormShowParameter();
        // areareg is read through toString here, so either an Integer or a Long param works.
        Long areaRegId = Long.valueOf(parameter.getCustomParam("areareg").toString());
        // AreaConfEnum supplies the area configuration entity written into every row's
        // areaconfentity.
        AreaConfEnum areaConfEnum = AreaConfEnum.get(areaRegId);
        for (String initField : INIT_FIELDS) {
            Object fieldValue = parameter.getCustomParam(initField);
            // Params absent from the show parameter leave the matching header field as it is.
            if (fieldValue != null) {
                model.setValue(initField, fieldValue);
            }
        }
        DynamicObjectCollection entryEntity = formView.getModel().getEntryEntity("entryentity");
        // Only rows already present are filled, each with the same values under the ind-prefixed
        // keys plus the area configuration entity.
        for (int i = 0; i < entryEntity.size(); i++) {
            for (String initField : INIT_FIELDS) {
                Object fieldValue = parameter.getCustomParam(initField);
                if (fieldValue != null) {
                    model.setValue(PREFIX_IND + initField, fieldValue, i);
                }
            }
            model.setValue("areaconfentity", areaConfEnum.getAreaConfEntity(), i);
        }
    }

    /**
     * 设置界面初始分录（跨节点评价指标相关分录）
     * @param view
     */
    public static void setInitEntry(IFormView view) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // The area instance's entry lists the indicators of this area and their evaluation mode.
        DynamicObject areaIns = (DynamicObject) SerializationUtils.deSerializeFromBase64(
                (String)formShowParameter.getCustomParam("areains")
        );
        DynamicObjectCollection areaInds = areaIns.getDynamicObjectCollection("entryentity");
        boolean isCrossEvaluate = (boolean)formShowParameter.getCustomParam("iscrossevaluate");
        Map<Long, Long> indTaskMap;
        // iscrossevaluate must be present as a Boolean. Cross evaluation takes the selected
        // indicator-to-task map, or an empty map when nothing was selected, in which case the
        // entry is left untouched.
        if (isCrossEvaluate) {
            // 获取选择的流程、指标数据
            String selectedTaskIndsStr = (String)formShowParameter.getCustomParam("selectedTaskInds");
            if (HRStringUtils.isNotEmpty(selectedTaskIndsStr)) {
                indTaskMap = (Map<Long, Long>)SerializationUtils.deSerializeFromBase64(selectedTaskIndsStr);
            } else {
                indTaskMap = new LinkedHashMap();
            }
        } else {
            // 非跨节点评价：获取当前流程任务的指标
            // 流程任务ID
            Long flowRuTaskId = (Long)formShowParameter.getCustomParam("flowrutask");
            // Otherwise every area indicator is assigned to the flowrutask param, keeping area
            // instance order through LinkedHashMap.
            indTaskMap = new LinkedHashMap();
            for(DynamicObject areaInd : areaInds) {
                indTaskMap.put(areaInd.getLong("id"), flowRuTaskId);
            }
        }
        List<Long> indicatorIds = new ArrayList<>(indTaskMap.keySet());
        // An empty map skips the rebuild entirely, so existing rows survive.
        if (!indicatorIds.isEmpty()) {
            IDataModel model = view.getModel();
            model.beginInit();
            // 清除分录数据，重新创建新行
            model.deleteEntryData("entryentity");
            // Rows are recreated as exactly one per indicator; row i gets indicator i and the task
            // it belongs to, in the map's iteration order.
            model.batchCreateNewEntryRow("entryentity", indicatorIds.size());
            for (int i = 0; i < indicatorIds.size(); i++) {
                Long indicatorId = indicatorIds.get(i);
                model.setValue("indicator", indicatorId, i);
                model.setValue("indflowrutask", indTaskMap.get(indicatorId), i);
            }
            model.endInit();
            // 更新视图
            view.updateView("entryentity");
        }
    }

    /**
     * 设置跨节点评价合并指标的初始分录
     * @param view
     */
    public static void setInitMergeIndicators(IFormView view) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // Both flags must be present as Booleans; nothing happens unless this is cross evaluation
        // with a non-empty selection.
        boolean isCrossEvaluate = (boolean)formShowParameter.getCustomParam("iscrossevaluate");
        boolean isRollBacked = (boolean)formShowParameter.getCustomParam("isrollbacked");

        // 获取选择的流程、指标数据
        String selectedTaskIndsStr = (String)formShowParameter.getCustomParam("selectedTaskInds");
        if (isCrossEvaluate && HRStringUtils.isNotEmpty(selectedTaskIndsStr)) {
            IDataModel model = view.getModel();
            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObjectCollection areaInds = dataEntity.getDynamicObjectCollection("entryentity");
            List<Long> mergedIndicatorIds = new ArrayList<>(10);
            List<Long> mergedTaskIds = new ArrayList<>(10);
            // 循环获取指标和流程任务, 保留原有指标顺序
            Map<Long, Long> indTaskMap = (Map<Long, Long>)SerializationUtils.deSerializeFromBase64(selectedTaskIndsStr);
            // The map's iteration order sets the row order; the task list passed to the record
            // query may repeat one task for several indicators.
            indTaskMap.forEach((indicatorId, mergedTaskId) -> {
                mergedIndicatorIds.add(indicatorId);
                mergedTaskIds.add(mergedTaskId);
            });
            // 获取区域类型
            Long areaRegId = ((Number)formShowParameter.getCustomParam("areareg")).longValue();
            ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
            // The query returns every record of this area for the selected tasks; when several belong to one
            // indicator, the merge function keeps the one encountered last.
            DynamicObjectCollection evalRecords = actEvalObjDetailApplicationService.getAreaEvalAllRecord(areaRegId, mergedTaskIds);
            Map<Long, DynamicObject> indEvalRecordMap = evalRecords.stream().collect(Collectors.toMap(record -> record.getLong("indicator.id"), record -> record, (oldValue, newValue) -> newValue));
            // Columns of the row table are the entry field names of the area record entity in
            // metadata order, and each row supplies its values in that same order; these names are
            // applied to this form's entryentity when the rows are created.
            TableValueSetter vs = new TableValueSetter(new String[0]);
            String entity = AreaConfEnum.get(areaRegId).getAreaRecordEntity();
            List<String> fieldList = getFieldsNameList(entity);
            for (String fieldName : fieldList) {
                vs.addField(fieldName, new Object[0]);
            }
            for (Long indicatorId : mergedIndicatorIds) {
                List<Object> valueList;
                // An indicator with a record copies every column from it; one without gets an
                // all-null row except indicator_id, indflowrutask_id and indarea, which receive
                // the indicator, its selected task and the area param.
                if (indEvalRecordMap.containsKey(indicatorId)) {
                    valueList = new ArrayList<>(fieldList.size());
                    DynamicObject record = indEvalRecordMap.get(indicatorId);
                    for (String fieldName : fieldList) {
                        valueList.add(record.get(fieldName));
                    }
                } else {
                    valueList = new ArrayList<>(Collections.nCopies(fieldList.size(), null));
                    valueList.set(fieldList.indexOf("indicator_id"), indicatorId);
                    valueList.set(fieldList.indexOf("indflowrutask_id"), indTaskMap.get(indicatorId));
                    valueList.set(fieldList.indexOf("indarea"), formShowParameter.getCustomParam("area"));
                }
                vs.addRow(valueList.toArray());
            }
            int count = vs.getCount();
            // Rows are replaced only when at least one was built; existing rows are deleted before
            // the init block and recreated from the table inside it.
            if (count > 0) {
                AbstractFormDataModel model1 = (AbstractFormDataModel) model;
                // 清除分录数据，重新创建新行
                model1.deleteEntryData("entryentity");
                model1.beginInit();
                model1.batchCreateNewEntryRow("entryentity", vs);
                model1.endInit();
                // 更新视图
                view.updateView("entryentity");
            }
        }
    }

    /**
     * Lists the simple field names of an entity's entryentity; setInitMergeIndicators uses them as
     * the columns of its row table.
     */
    public static List<String> getFieldsNameList(String entityNumber) {
        // Finds the entry property named entryentity in the cached entity metadata; an entity
        // without one yields an empty list.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        EntryProp entryProp = (EntryProp) entityType.getProperties().stream()
                .filter(entityProperty -> entityProperty instanceof  EntryProp && HRStringUtils.equals(entityProperty.getName(), "entryentity"))
                .findFirst()
                .orElse(null);
        if (entryProp != null) {
            List<ISimpleProperty> simpleProperties = entryProp.getDynamicCollectionItemPropertyType().getProperties()
                    .getSimpleProperties(true);
            List<String> fieldsNameList = Lists.newArrayListWithExpectedSize(simpleProperties.size());
            for (ISimpleProperty property : simpleProperties) {
                // multilanguagetext and seq are dropped; every other simple property name is kept
                // in metadata order.
                String propertyName = property.getName();
                if (!HRStringUtils.equals(propertyName, "multilanguagetext")
                        && !HRStringUtils.equals(propertyName, "seq")
                ) {
                    fieldsNameList.add(propertyName);
                }
            }
            return fieldsNameList;
        }
        return new ArrayList<>();
    }

    /**
     * 计算区域最终得分
     * @param view
     * @return
     */
    public static BigDecimal calcAreaSSR(IFormView view){
        // Stays null for any area type other than normal and plus/minus, since neither branch
        // below runs.
        BigDecimal ssr = null;
        IDataModel model = view.getModel();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Long areaRegId = ((Number)formShowParameter.getCustomParam("areareg")).longValue();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        // 精度类型
        String scaleType = (String)formShowParameter.getCustomParam("scaletype");
        // scaletype supplies the int rounding mode and numaccuracy the number of decimals for the
        // final setScale.
        int scale = ScalaTypeEnum.get(scaleType).getType();
        // 精度
        String numAccuracy = (String)formShowParameter.getCustomParam("numaccuracy");
        int scaleValue = Integer.parseInt(numAccuracy);
        // The calculation way only matters for the normal area; the plus/minus area always adds
        // its scores.
        ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum.getScoreCalcWay((String)formShowParameter.getCustomParam("scorecalcway"));
        BigDecimal hundred = new BigDecimal("100");
        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
            switch (scoreCalcWay) {
                // SUM adds every row's soe as it stands, without weights.
                case SUM:
                    // 求和
                    for (DynamicObject record : entryEntity) {
                        ssr = ActivityNoEvalCalUtils.add(ssr, record.getBigDecimal("soe"));
                    }
                    break;
                case WEIGHT:
                    // 按权重计算
                    IndWeightCtrlEnum indWeightCtrl = IndWeightCtrlEnum.getEnum((String) formShowParameter.getCustomParam("indweightctrl"));
                    // With AREA_IND_WEIGHT_EQ_100PER the weighted sum is scaled by the area
                    // weight: rows with soe 90 at weight 60 and soe 80 at weight 40 give 54 + 32 =
                    // 86, and an area weight of 50 turns that into 43.
                    if(IndWeightCtrlEnum.AREA_IND_WEIGHT_EQ_100PER == indWeightCtrl) {
                        // 用于累加区域指标得分
                        BigDecimal soeSum = null;
                        for (DynamicObject record : entryEntity) {
                            BigDecimal soe = record.getBigDecimal("soe");
                            // Rows without a score are skipped, so their weight adds nothing to
                            // the sum.
                            if (soe != null) {
                                // 指标
                                DynamicObject indicator = (DynamicObject) record.get("indicator");
                                // 指标权重（转换成百分数)
                                BigDecimal weight = indicator.getBigDecimal("weight").divide(hundred, 8, RoundingMode.HALF_UP);
                                soeSum = ActivityNoEvalCalUtils.add(soeSum, soe.multiply(weight));
                            }
                        }
                        // 区域实例
                        DynamicObject areaIns = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) formShowParameter.getCustomParam("areains"));
                        // 区域权重
                        BigDecimal areaWeight = areaIns.getBigDecimal("areaweight").divide(hundred, 8, RoundingMode.HALF_UP);
                        // With no scored row soeSum stays null, and so does ssr.
                        if (soeSum != null) {
                            ssr = soeSum.multiply(areaWeight);
                        }
                    } else if (IndWeightCtrlEnum.AREA_IND_WEIGHT_EQ_AREA_WEIGHT == indWeightCtrl) {
                        // With AREA_IND_WEIGHT_EQ_AREA_WEIGHT the weighted sum is used as is, 86
                        // in the example above; any other control value leaves ssr null.
                        for (DynamicObject record : entryEntity) {
                            BigDecimal soe = record.getBigDecimal("soe");
                            if (soe != null) {
                                // 指标
                                DynamicObject indicator = (DynamicObject) record.get("indicator");
                                // 指标权重（转换成百分数)
                                BigDecimal weight = indicator.getBigDecimal("weight").divide(hundred, 8, RoundingMode.HALF_UP);
                                ssr = ActivityNoEvalCalUtils.add(ssr, soe.multiply(weight));
                            }
                        }
                    }
                    break;
                // AVG_WEIGHT uses the same weighted sum, with no area weight applied.
                case AVG_WEIGHT:
                    for (DynamicObject record : entryEntity) {
                        BigDecimal soe = record.getBigDecimal("soe");
                        if (soe != null) {
                            // 指标
                            DynamicObject indicator = (DynamicObject) record.get("indicator");
                            // 指标权重（转换成百分数)
                            BigDecimal weight = indicator.getBigDecimal("weight").divide(hundred, 8, RoundingMode.HALF_UP);
                            ssr = ActivityNoEvalCalUtils.add(ssr, soe.multiply(weight));
                        }
                    }
                    break;
                default:
                    break;
            }
            // 转换分数精度
            ssr = convertScoreScale(view, ssr);
        } else if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
            // 加减分域
            for (DynamicObject record : entryEntity) {
                // The plus/minus area adds each row's soe and gets no score-system conversion,
                // only the final rounding.
                ssr = ActivityNoEvalCalUtils.add(ssr, record.getBigDecimal("soe"));
            }
        }
        // SSR精度处理
        if (ssr != null) {
            // Final rounding to numaccuracy decimals with the configured rounding mode; with 2
            // decimals and HALF_UP, 43.56789 becomes 43.57.
            ssr = ssr.setScale(scaleValue, scale);
        }
        return ssr;
    }

    /**
     * 转换分数精度
     * @param view
     * @param ssr
     * @return
     */
    public static BigDecimal convertScoreScale(IFormView view, BigDecimal ssr) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // 获取域配置
        String confStr = (String)formShowParameter.getCustomParam("conf");
        DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64(confStr);
        // Without an area configuration or a score there is nothing to convert, and the input
        // comes back unchanged.
        if (conf == null || ssr == null) {
            return ssr;
        }

        // 计算方式
        String scoreCalcWay = (String)formShowParameter.getCustomParam("scorecalcway");
        // 区域配置中维护的分数精度（分数体系）
        DynamicObject areaScoreSystem = conf.getDynamicObject("scoresystem");
        // Conversion applies only to the two weighted calculation ways, and only when the area
        // configuration has its own score system.
        if (!HRObjectUtils.isEmpty(areaScoreSystem)
            && (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay) || ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay))) {
            Long areaScoreSystemId = areaScoreSystem.getLong("id");
            Long scoreSystemId = (Long)formShowParameter.getCustomParam("scoresystem");
            String consistentWithArea = (String)formShowParameter.getCustomParam("consistentwitharea");
            // When the form is not set to follow the area ("0") and the two score systems differ,
            // the score is rescaled from the area's maximum to the form's: 8 against an area
            // maximum of 10 becomes 80 against a form maximum of 100.
            if ("0".equals(consistentWithArea) && !scoreSystemId.equals(areaScoreSystemId)) {
                BigDecimal areaMaxScore = areaScoreSystem.getBigDecimal("maxscore");
                BigDecimal formMaxScore = (BigDecimal) formShowParameter.getCustomParam("maxscore");
                if (areaMaxScore != null && formMaxScore != null) {
                // 精度类型
                String scaleTypeStr = (String) formShowParameter.getCustomParam("scaletype");
                int scaleType = ScalaTypeEnum.get(scaleTypeStr).getType();
                // 精度
                int scale = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
                // The division rounds to numaccuracy decimals with the scaletype rounding mode; if
                // either maximum is null the score is returned unconverted.
                ssr = ssr.multiply(formMaxScore).divide(areaMaxScore, scale, scaleType);
                }
            }
        }
        return ssr;
    }

    /**
     * 更新OSE字段
     * @param view
     */
    public static void updateOse(IFormView view) {
        IFormView parentView = view.getParentView();
        IPageCache pageCache = parentView.getPageCache();
        // The parent page cache holds the summary area's page id and a JSON array with the page
        // ids of the areas taking part; without either, nothing is updated.
        String sumAreaPageId = pageCache.get("sumareapageid");
        if (HRStringUtils.isNotEmpty(sumAreaPageId)) {
            // 取出所有计算OSE的区域表单ID,汇总得分等于这些区域得分之和
            String isPartInPageIdsStr = pageCache.get("isPartInPageIds");
            if (HRStringUtils.isNotEmpty(isPartInPageIdsStr)) {
                List<String> isPartInPageIds = JSON.parseArray(isPartInPageIdsStr, String.class);
                if (isPartInPageIds != null && !isPartInPageIds.isEmpty()) {
                    BigDecimal ose = null;
                    for (String isPartInPageId : isPartInPageIds) {
                        // Each participating area form contributes its current ssr, and their
                        // total becomes the object's overall score.
                        IFormView formView = view.getView(isPartInPageId);
                        DynamicObject dataEntity = formView.getModel().getDataEntity();
                        ose = ActivityNoEvalCalUtils.add(ose, dataEntity.getBigDecimal("ssr"));
                    }
                    IFormView sumAreaView = view.getView(sumAreaPageId);
                    if (sumAreaView != null) {
                        IDataModel model = sumAreaView.getModel();
                        FormShowParameter formShowParameter = sumAreaView.getFormShowParameter();
                        Long actEvalObjId = (Long)formShowParameter.getCustomParam("actevalobj");
                        // The total is clamped to the evaluation object's score range before being
                        // written to the summary form.
                        ose = limitScore(ose, actEvalObjId);
                        model.setValue("ose", ose);
                        // Called after ose is set, so that change is part of what is sent for the
                        // summary view.
                        view.sendFormAction(sumAreaView);
                    }
                }
            }
        }
    }

    /**
     * Reads the evaluation object's score range from the service on every call and clamps ose into
     * it.
     */
    public static BigDecimal limitScore(BigDecimal ose, Long actEvalObjId)
    {
        ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
        // The bounds come back under maxscore and minscore; both must be present whenever ose is
        // not null.
        Map<String, BigDecimal> scoreRangeMap = actEvalObjDetailApplicationService.getScoreRangeMap(actEvalObjId);
        BigDecimal maxScore = scoreRangeMap.get("maxscore");
        BigDecimal minScore = scoreRangeMap.get("minscore");
        if (ose != null)
        {
            // Clamps into [minscore, maxscore]: with bounds 0 and 100, 105 becomes 100, -3 becomes
            // 0 and 87 stays 87; a null ose is returned as null.
            ose = maxScore.compareTo(ose) <= 0 ? maxScore : minScore.compareTo(ose) >= 0 ? minScore : ose;
        }
        return ose;
    }

    /**
     * 计算区域加权后得分
     * @param view
     * @return
     */
    public static BigDecimal calcAreaSsrEc(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // 流转任务权重
        BigDecimal taskWeight = new BigDecimal(formShowParameter.getCustomParam("taskWeight").toString());
        // taskWeight is parsed from the param's string form and used as given, while node and role
        // weights are percentages divided by 100 at 8 decimals.
        BigDecimal ssr = dataEntity.getBigDecimal("ssr");
        BigDecimal ssrEc = null;
        // 节点权重
        BigDecimal nodeWeight = dataEntity.getBigDecimal("flowrunode.nodeweight");
        // 角色权重
        BigDecimal roleWeight = dataEntity.getBigDecimal("flowrurole.roleweight");
        BigDecimal hundred = new BigDecimal("100");
        // (公式)区域SSR加权后得分=流转任务权重*节点权重*角色权重*区域SSR
        if (ssr != null) {
            // Only runs when ssr is present, otherwise null is returned. Example: task weight 1,
            // node weight 50, role weight 80 and ssr 90 give 1 times 0.5 times 0.8 times 90 = 36
            // before rounding to numaccuracy decimals.
            ssrEc = taskWeight
                    .multiply(nodeWeight.divide(hundred, 8, RoundingMode.HALF_UP))
                    .multiply(roleWeight.divide(hundred, 8, RoundingMode.HALF_UP))
                    .multiply(ssr);

            // SSR精度处理
            int scale = Integer.parseInt((String)formShowParameter.getCustomParam("numaccuracy"));
            // 精度类型
            int scaleType = ScalaTypeEnum.get((String)formShowParameter.getCustomParam("scaletype")).getType();
            ssrEc = ssrEc.setScale(scale, scaleType);
        }
        return ssrEc;
    }

    /**
     * 渲染子项评分或评价结果级联搜索框
     * @param view
     */
    public static void renderPrepareForSoeCombo(IFormView view) {
        IDataModel model = view.getModel();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // 正常指标域配置
        String confStr = (String)formShowParameter.getCustomParam("conf");
        DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64(confStr);
        // Only when the configuration's evalmode equals "20" is the soe column hidden and soecombo
        // filled; any other mode leaves the form unchanged.
        String evalMode = conf.getString("evalmode");
        if ("20".equals(evalMode)) {
            // 隐藏子项评分
            view.setVisible(false, "soe");

            List<Long> scoreInterValIdList = new ArrayList<>(10);

            DynamicObjectCollection entryEntity = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
            if(entryEntity != null){
                for (DynamicObject entry : entryEntity) {
                    if(entry != null){
                        // A zero interval score id means the indicator has none, so it is not
                        // queried; such rows still get soecombo and, when any other row is
                        // queried, an empty options list.
                        long interValScoreId = entry.getLong("indicator.intervalscore.id");
                        if(interValScoreId != 0L){
                            scoreInterValIdList.add(interValScoreId);
                        }
                        // soecombo mirrors soe as plain text after applying the form's scale
                        // setting, or is cleared when soe is empty.
                        BigDecimal soe = entry.getBigDecimal("soe");
                        if (soe == null) {
                            entry.set("soecombo", null);
                        } else {
                            BigDecimal scoreScale = ObjEvaluationUtils.setScaleTypeOfFormSetting(view, soe);
                            entry.set("soecombo",  scoreScale.toPlainString());
                        }
                    }
                    view.updateView("entryentity");
                }
            }

            // Options are fetched only when at least one row has an interval score; each row then
            // gets its list serialized as JSON, or an empty JSON array when nothing was returned
            // for its id.
            if(!scoreInterValIdList.isEmpty()){
                ActEvalObjDetailApplicationService applicationService = new ActEvalObjDetailApplicationService();
                Map<Long, List<Map<String, Object>>> intervalScoreDataMap = applicationService.getIntervalScoreData(scoreInterValIdList) == null?
                        new HashMap<>(16) : applicationService.getIntervalScoreData(scoreInterValIdList);
                if(entryEntity != null) {
                    for (DynamicObject entry : entryEntity) {
                        if (entry != null) {
                            long interValScoreId = entry.getLong("indicator.intervalscore.id");
                            List<Map<String, Object>> scoreItemList = (intervalScoreDataMap.get(interValScoreId) == null
                                    ? new ArrayList<>(10) : intervalScoreDataMap.get(interValScoreId));
                            entry.set("soecomboitems", JSON.toJSONString(scoreItemList));
                        }
                    }
                    view.updateView("entryentity");
                }
            }
        }
    }

    /**
     * 初始评价对象最终得分
     * @param view
     */
    public static void initOse(IFormView view){
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // 当前任务信息
        DynamicObject flowRuTask = (DynamicObject) SerializationUtils.deSerializeFromBase64((String)formShowParameter.getCustomParam("task"));
        // 流转任务是否处于退回待修改状态
        boolean isRollBacked = flowRuTask.getBoolean("isrollbacked");
        // 当前流传任务ID
        Long flowRuTaskId = flowRuTask.getLong("id");
        // A task returned for modification keeps its stored ose; otherwise ose is recomputed from
        // every area instance listed in the parent page cache.
        if (!isRollBacked) {
            // 获取父界面
            IFormView parentView = view.getParentView();
            IPageCache pageCache = parentView.getPageCache();
            // 根据当前任务对应导入的区域配置、区域实例类型、区域类型
            String areaConfMapStr = pageCache.get("areaConfMap");
            String areaInsListStr = pageCache.get("areaInstances");
            String areaInsMapStr = pageCache.get("areaInsMap");
            // All three cache entries (area configurations by id, the area instance list, area
            // instances by id) must be present; if any is missing, ose is not touched.
            if (!HRStringUtils.isEmpty(areaConfMapStr)
                    && !HRStringUtils.isEmpty(areaInsListStr)
                    && !HRStringUtils.isEmpty(areaInsMapStr)) {
                Map<Long, DynamicObject> areaConfMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(areaConfMapStr);
                List<DynamicObject> areaInsList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(areaInsListStr);
                // 获取区域实例Map
                Map<Long, DynamicObject> areaInsMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(areaInsMapStr);
                List<DynamicObject> indicators = new ArrayList<>(10);
                // ose accumulates one ssr per area in areaInsList order.
                BigDecimal ose = null;
                // 精度类型
                int scaleType = ScalaTypeEnum.get((String) formShowParameter.getCustomParam("scaletype")).getType();
                // 获取当前评分规则的计算方式
                ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum.getScoreCalcWay((String)formShowParameter.getCustomParam("scorecalcway"));
                ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
                IndWeightCtrlEnum indWeightCtrl = IndWeightCtrlEnum.getEnum((String) formShowParameter.getCustomParam("indweightctrl"));
                BigDecimal hundred = new BigDecimal("100");
                // 循环每个区域
                for (int i = 0; i < areaInsList.size(); i++) {
                    DynamicObject areaObj = areaInsList.get(i);
                    Long areaConfId = areaObj.getLong("areaconf");
                    DynamicObject areaConf = areaConfMap.get(areaConfId);
                    Long areaRegId = areaObj.getLong("areareg.id");
                    Long areaInsId = areaObj.getLong("areains");
                    DynamicObject areaInsObj = areaInsMap.get(areaInsId);
                    BigDecimal ssr = null;
                    if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                        // 正常指标域
                        boolean isAllowEval = areaConf.getBoolean("isalloweval");
                        boolean isPartIn = areaConf.getBoolean("ispartin");
                        boolean openReverse = ObjEvaluationUtils.isOpenAdjustScore(areaConf);
                        // A normal area counts only if it both allows evaluation and takes part in
                        // the overall score.
                        if (isAllowEval && isPartIn) {
                            // 根据区域实例的指标排序
                            DynamicObjectCollection areaEntry = areaInsObj.getDynamicObjectCollection("entryentity");
                            // indicators follows the order of the area instance's entry.
                            indicators = new ArrayList<>(areaEntry);
                            AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);
                            Map<Long, List<Long>> taskIndsMap = new HashMap(16);
                            // System-input indicators are left out of the record query because
                            // their score is always the computed iecs.
                            List<Long> indicatorIds = indicators.stream().filter(indicator -> {
                                        String evalMode = indicator.getString("evalmode");
                                        // 除了系统录入指标计算方式的，其他的指标计算方式都需要评价
                                        return !EvalModeEnum.SYS_INPUT.getCode().equals(evalMode);
                                    })
                                    .map(indicator -> indicator.getLong("id"))
                                    .collect(Collectors.toList());
                            taskIndsMap.put(flowRuTaskId, indicatorIds);
                            IndicatorEvalRecordBo evalRecordBo = actEvalObjDetailApplicationService.queryPreTaskCrossEvalRecord(taskIndsMap, areaRegEnum);
                            Map<Long, DynamicObject> scoreEvalRecordMap = evalRecordBo.getScoreEvalRecordMap();
                            for (DynamicObject indicator : indicators) {
                                Long indicatorId = indicator.getLong("id");
                                // 获取指标的计算方式：系统录入、评价结果、评分规则
                                String evalMode = indicator.getString("evalmode");
                                BigDecimal soe = null;
                                // Score per indicator: system input uses iecs; otherwise the
                                // previous score record's soe; failing that, when adjustment is
                                // enabled, a base score plus the initial adjustment; otherwise soe
                                // stays null.
                                if (EvalModeEnum.SYS_INPUT.getCode().equals(evalMode)) {
                                    // 指标为系统计算，指标得分=计算得分
                                    soe = indicator.getBigDecimal("iecs");
                                } else {
                                    // 计算方式为评分规则或评价结果：SSS = 评价详情域“子项评分SOE”
                                    DynamicObject scoreEvalRecord = scoreEvalRecordMap.get(indicatorId);
                                    if (!HRObjectUtils.isEmpty(scoreEvalRecord)) {
                                        soe = scoreEvalRecord.getBigDecimal("soe");
                                    } else {
                                        if (openReverse) {
                                            // 启用调整分数时：指标得分 = 调整前得分 + 调整值（VOE）
                                            // 指标得分（调整前）
                                            BigDecimal beforeAdjust = indicator.getBigDecimal("indctrscore");
                                            // 若指标计算方式为权重系数计算和权重系数平均值，则指标得分（调整前）取区域配置的分数体系或绩效评分规则的满分值
                                            if (ScoreCalcWayEnum.WEIGHT.equals(scoreCalcWay) || ScoreCalcWayEnum.AVG_WEIGHT.equals(scoreCalcWay)) {
                                                // For weighted calculation ways the base is a full
                                                // score rather than indctrscore: the area score
                                                // system's maximum when the form does not follow the
                                                // area ("0") and the systems differ, else the form's
                                                // maxscore.
                                                DynamicObject areaScoreSystem = areaConf.getDynamicObject("scoresystem");
                                                if (!HRObjectUtils.isEmpty(areaScoreSystem)) {
                                                    Long areaScoreSystemId = areaScoreSystem.getLong("id");
                                                    Long scoreSystemId = (Long)formShowParameter.getCustomParam("scoresystem");
                                                    String consistentWithArea = (String)formShowParameter.getCustomParam("consistentwitharea");
                                                    if ("0".equals(consistentWithArea) && !scoreSystemId.equals(areaScoreSystemId)) {
                                                        beforeAdjust = areaScoreSystem.getBigDecimal("maxscore");
                                                    } else {
                                                        beforeAdjust = (BigDecimal) formShowParameter.getCustomParam("maxscore");
                                                    }
                                                } else {
                                                    beforeAdjust = (BigDecimal) formShowParameter.getCustomParam("maxscore");
                                                }
                                            }
                                            // VOE
                                            BigDecimal adjustVal = BigDecimal.ZERO;
                                            String adjustType = areaConf.getString("adjusttype") == null ? "" : areaConf.getString("adjusttype");
                                            // Normal adjustment takes its bounds from the area
                                            // configuration, custom adjustment from the
                                            // indicator's own minimum and maximum; missing bounds
                                            // count as zero, and an unrecognized type keeps the
                                            // adjustment at zero.
                                            if (AdjustTypeEnum.NORMAL.getValue().equals(adjustType)) {
                                                // 常规调整
                                                // 下浮分值
                                                BigDecimal lowerScore = areaConf.getBigDecimal("lowerscore") == null ? BigDecimal.ZERO : areaConf.getBigDecimal("lowerscore");
                                                // 上浮分值
                                                BigDecimal upperScore = areaConf.getBigDecimal("upperscore") == null ? BigDecimal.ZERO : areaConf.getBigDecimal("upperscore");
                                                adjustVal = getInitAdjustVal(lowerScore, upperScore);
                                            } else if (AdjustTypeEnum.CUSTOM.getValue().equals(adjustType)) {
                                                // 分别取区域实例指标的“最大调整分数”“最小调整分数”。
                                                BigDecimal maxEvalScore = indicator.getBigDecimal("maxevalscore") == null ? BigDecimal.ZERO : indicator.getBigDecimal("maxevalscore");
                                                BigDecimal minEvalscore = indicator.getBigDecimal("minevalscore") == null ? BigDecimal.ZERO : indicator.getBigDecimal("minevalscore");
                                                adjustVal = getInitAdjustVal(minEvalscore, maxEvalScore);
                                            }
                                            // Example: a base of 100 with lowerscore -5 and
                                            // upperscore 5 gives an adjustment of 0 and soe 100.
                                            soe = ActivityNoEvalCalUtils.add(beforeAdjust, adjustVal);
                                        }
                                    }
                                }
                                // 不同计算方式计算SSR
                                switch (scoreCalcWay) {
                                    // SUM adds every indicator's soe; WEIGHT and AVG_WEIGHT add
                                    // soe times weight/100 and skip indicators without a score.
                                    case SUM:
                                        // 求和
                                        ssr = ActivityNoEvalCalUtils.add(ssr, soe);
                                        break;
                                    case WEIGHT:
                                    case AVG_WEIGHT:
                                        // 指标权重（转换成百分数)
                                        BigDecimal weight = indicator.getBigDecimal("weight").divide(hundred, 8, RoundingMode.HALF_UP);
                                        if (soe != null) {
                                            ssr = ActivityNoEvalCalUtils.add(ssr, soe.multiply(weight));
                                        }
                                        break;
                                }
                            }
                            // 按权重计算
                            if(IndWeightCtrlEnum.AREA_IND_WEIGHT_EQ_100PER.equals(indWeightCtrl)){
                                // 区域权重
                                BigDecimal areaWeight = areaInsObj.getBigDecimal("areaweight").divide(hundred, 8, RoundingMode.HALF_UP);
                                // Under AREA_IND_WEIGHT_EQ_100PER the area's sum is scaled by its
                                // area weight, whatever the calculation way.
                                if (ssr != null) {
                                    ssr = ssr.multiply(areaWeight);
                                }
                            }
                        }
                    } else if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
                        // 加减分域， 汇总指标分数
                        boolean isPartIn = areaConf.getBoolean("ispartin");
                        // A plus/minus area needs only ispartin and adds the previous score
                        // records' soe; indicators without a record add nothing.
                        if (isPartIn) {
                            // 根据区域实例的指标排序
                            DynamicObjectCollection areaEntry = areaInsObj.getDynamicObjectCollection("entryentity");
                            indicators = new ArrayList<>(areaEntry);
                            AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);
                            Map<Long, List<Long>> taskIndsMap = new HashMap(16);
                            List<Long> indicatorIds = indicators.stream().map(indicator -> indicator.getLong("id")).collect(Collectors.toList());
                            taskIndsMap.put(flowRuTaskId, indicatorIds);
                            // 跨节点评价获取上前一个取得最新评价数据的节点数据
                            IndicatorEvalRecordBo evalRecordBo = actEvalObjDetailApplicationService.queryPreTaskCrossEvalRecord(taskIndsMap, areaRegEnum);
                            Map<Long, DynamicObject> scoreEvalRecordMap = evalRecordBo.getScoreEvalRecordMap();
                            for (DynamicObject indicator : indicators) {
                                Long indicatorId = indicator.getLong("id");
                                DynamicObject scoreEvalRecord = scoreEvalRecordMap.get(indicatorId);
                                if (!HRObjectUtils.isEmpty(scoreEvalRecord)) {
                                    BigDecimal soe = scoreEvalRecord.getBigDecimal("soe");
                                    ssr = ActivityNoEvalCalUtils.add(ssr, soe);
                                }
                            }
                        }
                    }

                    // Normal-area scores under a weighted calculation way are rescaled from the
                    // area score system's maximum to the form's, by the same rule as
                    // convertScoreScale, and only when ssr is not null.
                    if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                        // 计算方式为权重系数计算、权重系数平均值时，区域最终得分需要按计算公式转换分数精度
                        if (scoreCalcWay.equals(ScoreCalcWayEnum.WEIGHT) || scoreCalcWay.equals(ScoreCalcWayEnum.AVG_WEIGHT)) {
                            // 区域配置中维护的分数精度（分数体系）
                            DynamicObject areaScoreSystem = areaConf.getDynamicObject("scoresystem");
                            if (!HRObjectUtils.isEmpty(areaScoreSystem)) {
                                Long areaScoreSystemId = areaScoreSystem.getLong("id");
                                Long scoreSystemId = (Long)formShowParameter.getCustomParam("scoresystem");
                                String consistentWithArea = (String)formShowParameter.getCustomParam("consistentwitharea");
                                if ("0".equals(consistentWithArea) && !scoreSystemId.equals(areaScoreSystemId)) {
                                    BigDecimal areaMaxScore = areaScoreSystem.getBigDecimal("maxscore");
                                    BigDecimal formMaxScore = (BigDecimal) formShowParameter.getCustomParam("maxscore");
                                    if (areaMaxScore != null && formMaxScore != null && ssr != null) {
                                        // 精度
                                        int scale = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
                                        // Example: 8 against an area maximum of 10 and a form
                                        // maximum of 100 becomes 80, rounded to numaccuracy
                                        // decimals.
                                        ssr = ssr.multiply(formMaxScore).divide(areaMaxScore, scale, scaleType);
                                    }
                                }
                            }

                        }
                    }
                    // Area scores are totalled across all areas before the single clamp below.
                    ose = ActivityNoEvalCalUtils.add(ose, ssr);
                }
                IDataModel model = view.getModel();
                // 获取评价对象ID
                Long actEvalObjId = (Long)formShowParameter.getCustomParam("actevalobj");
                // Clamped to the object's score range in the same way as updateOse does.
                ose = limitScore(ose, actEvalObjId);
                model.setValue("ose", ose);
            }
        }
    }

    /**
     * 获取调整分数的初始值
     * @param lowerScore 下浮分值
     * @param upperScore 上浮分值
     * @return
     */
    public static BigDecimal getInitAdjustVal(BigDecimal lowerScore, BigDecimal upperScore){
        // Null bounds are treated as zero.
        if (lowerScore == null) lowerScore = BigDecimal.ZERO;
        if (upperScore == null) upperScore = BigDecimal.ZERO;

        // 下浮分值不大于0且上浮分值不小于0时取0，否则取上浮分值
        if(BigDecimal.ZERO.compareTo(lowerScore) >= 0 && upperScore.compareTo(BigDecimal.ZERO) >= 0){
            return BigDecimal.ZERO;
        } else {
            return upperScore;
        }

    }

    /**
     * 设置单据体列宽自适应-无滚动条
     * @param view
     */
    public static void setColumnResizeMode(IFormView view) {
        // Only the columnResizeMode key is sent, so no other setting of the entryentity control is
        // part of this update.
        Map<String, Object> map = new HashMap<>(16);
        map.put("columnResizeMode", "adaptive");
        view.updateControlMetadata("entryentity", map);
    }

}
