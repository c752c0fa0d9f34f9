// Stand-in for the performance base services' application service for running workflow processes.
package kd.opmc.pbs.business.application.service.workflow;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuEngine;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;

/** Reads and moves running processes, nodes and tasks (see FlowRuEngine for the rows). */
public class FlowRuProcApplicationService {
    public String getTaskStatus(Long taskId) {
        return FlowRuEngine.taskStatus(Collections.singletonList(taskId)).get(taskId);
    }

    public Map<Long, String> getSubmitTaskStatus(List<Long> taskIds) {
        return FlowRuEngine.taskStatus(taskIds);
    }

    public DynamicObject getTaskById(Long taskId) {
        return FlowRuEngine.row(FlowRuEngine.TASK, taskId);
    }

    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        return FlowRuEngine.rows(FlowRuEngine.TASK, new QFilter("id", "in", taskIds));
    }

    /** The tasks of each node, by node id. */
    public Map<Long, List<DynamicObject>> queryTaskByNodeIds(List<Long> nodeIds) {
        return Arrays.stream(FlowRuEngine.rows(FlowRuEngine.TASK, new QFilter("flowrunode", "in", nodeIds)))
                .collect(Collectors.groupingBy(t -> t.getLong("flowrunode.id"), LinkedHashMap::new, Collectors.toList()));
    }

    public DynamicObject[] queryProcByEvaObjIds(List<Long> evalObjIds) {
        return FlowRuEngine.rows(FlowRuEngine.PROC, new QFilter("actevalobj", "in", evalObjIds));
    }

    public DynamicObject[] queryProcByProcIds(List<Long> procIds) {
        return FlowRuEngine.rows(FlowRuEngine.PROC, new QFilter("id", "in", procIds));
    }

    public FlowRuNodeBo getRuNodeInstance(long nodeId) {
        return new FlowRunSupDomainService().getRuNodeInstance(nodeId);
    }

    /** Position (1 for the first node) of each task's node, by task id. */
    public Map<Long, Integer> getTaskIdIndexMap(List<Long> taskIds) {
        Map<Long, Integer> map = new LinkedHashMap<>();
        for (DynamicObject task : this.queryTaskByIds(taskIds)) {
            DynamicObject node = FlowRuEngine.row(FlowRuEngine.NODE, task.getLong("flowrunode.id"));
            map.put(task.getLong("id"), node == null ? 0 : node.getInt("index"));
        }
        return map;
    }

    /** The node type id of the node definition the task's node runs; null without one. */
    public Long queryDefNodeByTaskId(Long taskId) {
        return this.queryDefNodeByTaskIds(Collections.singletonList(taskId)).get(taskId);
    }

    public Map<Long, Long> queryDefNodeByTaskIds(List<Long> taskIds) {
        Map<Long, Long> map = new LinkedHashMap<>();
        for (DynamicObject task : this.queryTaskByIds(taskIds)) {
            DynamicObject node = FlowRuEngine.row(FlowRuEngine.NODE, task.getLong("flowrunode.id"));
            DynamicObject defNode = node == null ? null : BusinessDataServiceHelper.loadSingle(node.getLong("flownodedef.id"),
                    "pbs_flowdefnode");
            if (defNode != null) {
                map.put(task.getLong("id"), defNode.getLong("nodetype.id"));
            }
        }
        return map;
    }

    /** The role definition (pbs_flowdefrole) the task's running role runs; null without one. */
    public DynamicObject queryNodeRoleByTask(Long taskId) {
        DynamicObject task = this.getTaskById(taskId);
        DynamicObject role = task == null ? null : FlowRuEngine.row(FlowRuEngine.ROLE, task.getLong("flowrurole.id"));
        return role == null ? null : BusinessDataServiceHelper.loadSingle(role.getLong("flowdefrole.id"), "pbs_flowdefrole");
    }

    /** Whether the task is the only open task left on the last node of its process. */
    public boolean isFormulateLastTask(Long taskId) {
        DynamicObject task = this.getTaskById(taskId);
        if (task == null) {
            return false;
        }
        long nodeId = task.getLong("flowrunode.id");
        DynamicObject node = FlowRuEngine.row(FlowRuEngine.NODE, nodeId);
        boolean lastNode = node != null && FlowRuEngine.nodesOf(node.getLong("flowruproc.id")).stream()
                .noneMatch(n -> n.getInt("index") > node.getInt("index"));
        return lastNode && Arrays.stream(FlowRuEngine.rows(FlowRuEngine.TASK, new QFilter("flowrunode", "=", nodeId)))
                .noneMatch(t -> t.getLong("id") != taskId && FlowRuEngine.isOpen(t.getString("taskstatus")));
    }

    /**
     * Starts a running process of the workflow for the evaluation object and its first node;
     * returns the process id. Throws KDBizException when the workflow has no nodes or a role no
     * handler.
     */
    public Long startFlow(Long evalObjId, Long workflowId, String workflowType) {
        return FlowRuEngine.start(evalObjId, workflowId, workflowType);
    }

    /** Processes the task and moves its process on; false when the task was not open. */
    public boolean submitTask(Long taskId) {
        return FlowRuEngine.submit(taskId) == null;
    }

    /**
     * Sends each task back to the previous node. Code "-1" when no task is given; otherwise "1",
     * with a message in validateMap for each task that could not be sent back.
     */
    public FlowValidateResultBo batchRollbackTasks(List<Long> taskIds, String reason) {
        if (taskIds == null || taskIds.isEmpty()) {
            return new FlowValidateResultBo("-1", ResManager.loadKDString("请选择要退回的任务。",
                    "FlowRuProcApplicationService_0", "opmc-pbs-business"), new LinkedHashMap<>());
        }
        Map<Long, String> failures = new LinkedHashMap<>();
        for (Long taskId : taskIds) {
            String error = FlowRuEngine.rollback(taskId, reason);
            if (error != null) {
                failures.put(taskId, error);
            }
        }
        return new FlowValidateResultBo("1", "", failures);
    }

    public List<Map<String, Object>> getBatchTaskDetails(Long batchTaskId, QFilter filter) {
        return new FlowRuSecondDomainService().getBatchTaskDetails(batchTaskId, filter);
    }

    /** The process's tasks for the workflow report: node, role, handler, status and times. */
    public DataSet queryFlowTaskReportDataSet(Long procId) {
        return QueryServiceHelper.queryDataSet("pbs_flowtaskreport", FlowRuEngine.TASK,
                "id,flowrunode.name as nodename,flowrurole.roletype.name as rolename,handler.name as handlername,"
                        + "taskstatus,starttime,endtime,reason", new QFilter[]{new QFilter("flowruproc", "=", procId)},
                "flowrunode.index,id");
    }

    /** The process's nodes for the workflow report: name, position, status and times. */
    public DataSet queryFlowNodeReportDataSet(Long procId) {
        return QueryServiceHelper.queryDataSet("pbs_flownodereport", FlowRuEngine.NODE,
                "id,name,index,nodestatus,starttime,endtime", new QFilter[]{new QFilter("flowruproc", "=", procId)},
                "index");
    }
}
