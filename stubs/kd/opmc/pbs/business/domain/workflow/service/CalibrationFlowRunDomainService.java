// Stand-in for the performance base services' running calibration workflows of calibration groups.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.pbs.business.domain.workflow.model.CalibrationRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.CalibrationWFRunBo;

/** A calibration group's process is a running process whose "actevalobj" is the group. */
public class CalibrationFlowRunDomainService {
    /**
     * The tasks passing the filter that run the same node definition as the task and have its
     * handler, under the node definition id: maps of "taskId" and "actEvaObjId" (the group).
     */
    public Map<String, List<Map<String, Object>>> getCalibrationMergeTask(Long taskId, QFilter filter) {
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        DynamicObject task = FlowRuEngine.row(FlowRuEngine.TASK, taskId);
        DynamicObject node = task == null ? null : FlowRuEngine.row(FlowRuEngine.NODE, task.getLong("flowrunode.id"));
        if (node == null) {
            return result;
        }
        long defNodeId = node.getLong("flownodedef.id");
        List<Long> sameNodes = Arrays.stream(FlowRuEngine.rows(FlowRuEngine.NODE, new QFilter("flownodedef", "=", defNodeId)))
                .map(n -> n.getLong("id")).collect(Collectors.toList());
        QFilter same = new QFilter("flowrunode", "in", sameNodes).and("handler", "=", task.getLong("handler.id"));
        List<Map<String, Object>> tasks = new ArrayList<>();
        for (DynamicObject t : BusinessDataServiceHelper.load(FlowRuEngine.TASK, "id",
                filter == null ? new QFilter[]{same} : new QFilter[]{same, filter}, "id")) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("taskId", t.getLong("id"));
            map.put("actEvaObjId", t.getLong("actevalobj"));
            tasks.add(map);
        }
        result.put(String.valueOf(defNodeId), tasks);
        return result;
    }

    /** Each process's nodes: position, name, node type name, status, first task and handlers. */
    public Map<Long, CalibrationWFRunBo> getCalibrationRuFlows(ArrayList<Long> procIds) {
        Map<Long, CalibrationWFRunBo> result = new HashMap<>();
        for (Long procId : procIds) {
            List<CalibrationRuNodeBo> nodes = new ArrayList<>();
            for (DynamicObject node : FlowRuEngine.nodesOf(procId)) {
                DynamicObject defNode = BusinessDataServiceHelper.loadSingle(node.getLong("flownodedef.id"), "pbs_flowdefnode");
                DynamicObject type = defNode == null ? null
                        : BusinessDataServiceHelper.loadSingle(defNode.getLong("nodetype.id"), "pbs_nodetype");
                DynamicObject[] tasks = FlowRuEngine.rows(FlowRuEngine.TASK, new QFilter("flowrunode", "=", node.getLong("id")));
                nodes.add(new CalibrationRuNodeBo(node.getInt("index"), node.getString("name"),
                        type == null ? "" : type.getString("name"), node.getString("nodestatus"),
                        tasks.length == 0 ? 0L : tasks[0].getLong("id"),
                        Arrays.stream(tasks).map(t -> t.getLong("handler.id")).distinct().collect(Collectors.toList())));
            }
            result.put(procId, new CalibrationWFRunBo(nodes));
        }
        return result;
    }
}
