// Stand-in internal helper: the running workflow engine, moving processes, nodes, roles and tasks in the store.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.standin.Store;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.external.hrpi.impl.OPMCEmployeeServiceImpl;
import kd.opmc.pbs.business.model.NodeRoleBo;
import kd.opmc.pbs.common.constants.RoleTypeConstants;

/**
 * The rows are described in /work/tools/contracts/outside.md: a process (pbs_flowruproc) has nodes
 * (pbs_flowrunode, "index" from 1), roles (pbs_flowrurole) and tasks (pbs_flowrutask). All tasks
 * exist from the start; tasks of nodes not reached are not active. A node ends when none of its
 * tasks is open, and the next node (by index) starts. Each move is noted in the engine record.
 */
public final class FlowRuEngine {
    public static final String PROC = "pbs_flowruproc";
    public static final String NODE = "pbs_flowrunode";
    public static final String ROLE = "pbs_flowrurole";
    public static final String TASK = "pbs_flowrutask";

    private FlowRuEngine() {
    }

    public static DynamicObject row(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    public static DynamicObject[] rows(String entity, QFilter filter) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[]{filter}, "id");
    }

    /** The nodes of the process in index order. */
    public static List<DynamicObject> nodesOf(long procId) {
        List<DynamicObject> nodes = new ArrayList<>(Arrays.asList(rows(NODE, new QFilter("flowruproc", "=", procId))));
        nodes.sort(Comparator.comparingInt(n -> n.getInt("index")));
        return nodes;
    }

    public static Map<Long, String> taskStatus(List<Long> taskIds) {
        Map<Long, String> map = new LinkedHashMap<>();
        for (DynamicObject task : rows(TASK, new QFilter("id", "in", taskIds))) {
            map.put(task.getLong("id"), task.getString("taskstatus"));
        }
        return map;
    }

    public static boolean isOpen(String taskStatus) {
        return FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)
                || FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatus);
    }

    /** Starts the node: it becomes the current node, its roles pending, its inactive tasks waiting. */
    public static void activate(DynamicObject node) {
        Date now = new Date();
        node.set("nodestatus", "20");
        node.set("starttime", now);
        save(node);
        for (DynamicObject role : rows(ROLE, new QFilter("flowrunode", "=", node.getLong("id")))) {
            role.set("rolestatus", FlowRuRoleStatusEnum.PENDING.getCode());
            save(role);
        }
        for (DynamicObject task : rows(TASK, new QFilter("flowrunode", "=", node.getLong("id")))) {
            if (FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(task.getString("taskstatus"))) {
                task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
                task.set("starttime", now);
                save(task);
            }
        }
        DynamicObject proc = row(PROC, node.getLong("flowruproc.id"));
        if (proc != null) {
            proc.set("currentnode", ref(NODE, node.getLong("id")));
            proc.set("procstatus", "10");
            save(proc);
        }
        Store.note("workflow activate node " + node.getLong("id"));
    }

    /** Processes the task; null when done, else why not. */
    public static String submit(long taskId) {
        DynamicObject task = row(TASK, taskId);
        if (task == null || !isOpen(task.getString("taskstatus"))) {
            return text("任务不是待处理状态，不支持提交。", "FlowRuEngine_0");
        }
        task.set("taskstatus", FlowRuTaskStatusEnum.PROCESSED.getCode());
        task.set("endtime", new Date());
        save(task);
        Store.note("workflow submit task " + taskId);
        long roleId = task.getLong("flowrurole.id");
        DynamicObject role = row(ROLE, roleId);
        if (role != null) {
            boolean roleDone = Arrays.stream(rows(TASK, new QFilter("flowrurole", "=", roleId)))
                    .noneMatch(t -> isOpen(t.getString("taskstatus")));
            role.set("rolestatus", (roleDone ? FlowRuRoleStatusEnum.FINISHED : FlowRuRoleStatusEnum.RUNNING).getCode());
            save(role);
        }
        DynamicObject node = row(NODE, task.getLong("flowrunode.id"));
        if (node != null && Arrays.stream(rows(TASK, new QFilter("flowrunode", "=", node.getLong("id"))))
                .noneMatch(t -> isOpen(t.getString("taskstatus")))) {
            finish(node, "30", true);
        }
        return null;
    }

    /** Sends the task's node back to the previous node; null when done, else why not. */
    public static String rollback(long taskId, String reason) {
        DynamicObject task = row(TASK, taskId);
        if (task == null || !isOpen(task.getString("taskstatus"))) {
            return text("任务不是待处理状态，不支持退回。", "FlowRuEngine_1");
        }
        DynamicObject node = row(NODE, task.getLong("flowrunode.id"));
        DynamicObject previous = node == null ? null : nodesOf(node.getLong("flowruproc.id")).stream()
                .filter(n -> n.getInt("index") == node.getInt("index") - 1).findFirst().orElse(null);
        if (previous == null) {
            return text("当前节点为流程首节点，不支持退回。", "FlowRuEngine_2");
        }
        task.set("taskstatus", FlowRuTaskStatusEnum.RETURNED.getCode());
        task.set("reason", reason);
        task.set("endtime", new Date());
        save(task);
        for (DynamicObject other : rows(TASK, new QFilter("flowrunode", "=", node.getLong("id")))) {
            if (isOpen(other.getString("taskstatus"))) {
                other.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
                save(other);
            }
        }
        for (DynamicObject role : rows(ROLE, new QFilter("flowrunode", "=", node.getLong("id")))) {
            role.set("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
            save(role);
        }
        node.set("nodestatus", "10");
        save(node);
        for (DynamicObject done : rows(TASK, new QFilter("flowrunode", "=", previous.getLong("id")))) {
            if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(done.getString("taskstatus"))) {
                done.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
                done.set("isrollbacked", Boolean.TRUE);
                save(done);
            }
        }
        Store.note("workflow rollback task " + taskId + ": " + reason);
        activate(previous);
        return null;
    }

    /** Skips the process's current node: its open tasks expire and the next node becomes current. */
    public static String skip(long procId, long nodeId) {
        DynamicObject proc = row(PROC, procId);
        DynamicObject node = row(NODE, nodeId);
        if (proc == null || node == null || proc.getLong("currentnode.id") != nodeId) {
            return text("流程当前节点已变化，不支持跳过。", "FlowRuEngine_3");
        }
        for (DynamicObject task : rows(TASK, new QFilter("flowrunode", "=", nodeId))) {
            if (isOpen(task.getString("taskstatus"))) {
                task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                save(task);
            }
        }
        Store.note("workflow skip node " + nodeId);
        finish(node, "40", false);
        return null;
    }

    /** Ends the node; the next one becomes current (started if start) or the process finishes. */
    private static void finish(DynamicObject node, String status, boolean start) {
        node.set("nodestatus", status);
        node.set("endtime", new Date());
        save(node);
        long procId = node.getLong("flowruproc.id");
        DynamicObject next = nodesOf(procId).stream().filter(n -> n.getInt("index") > node.getInt("index")).findFirst()
                .orElse(null);
        DynamicObject proc = row(PROC, procId);
        if (next != null && start) {
            activate(next);
        } else if (next != null && proc != null) {
            proc.set("currentnode", ref(NODE, next.getLong("id")));
            save(proc);
        } else if (proc != null) {
            proc.set("procstatus", "20");
            proc.set("endtime", new Date());
            save(proc);
            Store.note("workflow finish process " + procId);
        }
    }

    /**
     * Starts a running process of the workflow's main process definition for the evaluation
     * object: its nodes, roles and tasks (one per handler; a role's handlers are its users, its
     * appointed employees' users, else the object's responsible persons), then the first node.
     */
    public static long start(long evalObjId, long workflowId, String workflowType) {
        DynamicObject workflow = row("pbs_workflow", workflowId);
        DynamicObject evalObj = row("epa_actevalobj", evalObjId);
        DynamicObject procDef = null;
        if (workflow != null) {
            for (DynamicObject entry : workflow.getDynamicObjectCollection("entryentity")) {
                DynamicObject def = row(FlowDefStore.PROC, entry.getLong("flowdefproc.id"));
                if (def != null && (procDef == null || def.getBoolean("ismajor") && !procDef.getBoolean("ismajor"))) {
                    procDef = def;
                }
            }
        }
        DynamicObject[] defNodes = procDef == null ? new DynamicObject[0] : FlowDefStore.nodesOf(procDef.getLong("id"));
        if (evalObj == null || defNodes.length == 0) {
            throw new KDBizException(text("流程未配置流程定义或节点。", "FlowRuEngine_4"));
        }
        List<Long> resPersons = new ArrayList<>();
        for (DynamicObject person : evalObj.getDynamicObjectCollection("resperson")) {
            resPersons.add(person.getLong("fbasedataid.id"));
        }
        Map<DynamicObject, List<Long>> handlers = new LinkedHashMap<>();
        for (DynamicObject defNode : defNodes) {
            for (DynamicObject defRole : FlowDefStore.rolesOf(defNode.getLong("id"))) {
                List<Long> users = roleUsers(FlowDefStore.toRoleBo(defRole));
                users = users.isEmpty() ? resPersons : users;
                if (users.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("节点“{0}”的角色“{1}”没有处理人。", "FlowRuEngine_5",
                            "opmc-pbs-business", defNode.getString("name"), defRole.getString("rolename")));
                }
                handlers.put(defRole, users);
            }
        }
        Date now = new Date();
        DynamicObject proc = BusinessDataServiceHelper.newDynamicObject(PROC);
        proc.set("actevalobj", evalObjId);
        proc.set("activity", ref("epa_activity", evalObj.getLong("activity.id")));
        proc.set("workflowtype", workflowType);
        proc.set("flowv", ref("pbs_workflow", workflowId));
        proc.set("flowdefproc", ref(FlowDefStore.PROC, procDef.getLong("id")));
        proc.set("procstatus", "10");
        proc.set("starttime", now);
        long procId = FlowDefStore.newId(proc);
        save(proc);
        DynamicObject first = null;
        for (int i = 0; i < defNodes.length; i++) {
            DynamicObject node = BusinessDataServiceHelper.newDynamicObject(NODE);
            node.set("flowruproc", ref(PROC, procId));
            node.set("flownodedef", ref(FlowDefStore.NODE, defNodes[i].getLong("id")));
            node.set("name", defNodes[i].get("name"));
            node.set("index", i + 1);
            node.set("nodestatus", "10");
            node.set("nodeweight", defNodes[i].getBigDecimal("nodeweight", false));
            node.set("iscrossnode", defNodes[i].getBoolean("crossscore"));
            long nodeId = FlowDefStore.newId(node);
            save(node);
            first = first == null ? node : first;
            for (Map.Entry<DynamicObject, List<Long>> entry : handlers.entrySet()) {
                DynamicObject defRole = entry.getKey();
                if (defRole.getLong("defnode.id") == defNodes[i].getLong("id")) {
                    startRole(proc, node, defRole, entry.getValue(), now);
                }
            }
        }
        Store.note("workflow start process " + procId + " for " + evalObjId + " of workflow " + workflowId);
        activate(first);
        return procId;
    }

    private static void startRole(DynamicObject proc, DynamicObject node, DynamicObject defRole, List<Long> users, Date now) {
        DynamicObject role = BusinessDataServiceHelper.newDynamicObject(ROLE);
        role.set("flowrunode", ref(NODE, node.getLong("id")));
        role.set("flowdefrole", ref(FlowDefStore.ROLE, defRole.getLong("id")));
        role.set("roletype", defRole.get("roletype"));
        role.set("name", defRole.get("rolename"));
        role.set("roleweight", defRole.getBigDecimal("roleweight", false));
        role.set("confjson", defRole.getString("confjson"));
        role.set("turnoversort", defRole.getInt("turnoversort"));
        role.set("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
        long roleId = FlowDefStore.newId(role);
        save(role);
        for (Long user : users) {
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject(TASK);
            task.set("flowruproc", ref(PROC, proc.getLong("id")));
            task.set("flowrunode", ref(NODE, node.getLong("id")));
            task.set("flowrurole", ref(ROLE, roleId));
            task.set("actevalobj", proc.getLong("actevalobj"));
            task.set("handler", ref("bos_user", user));
            task.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
            task.set("taskunicode", proc.getLong("actevalobj") + "_" + node.getLong("flownodedef.id"));
            task.set("batchtask", batchOf(node.getLong("flownodedef.id"), user));
            task.set("createtime", now);
            save(task);
        }
    }

    /** Tasks of one node definition and handler form one batch. */
    private static long batchOf(long defNodeId, long user) {
        List<Long> sameDef = new ArrayList<>();
        for (DynamicObject n : rows(NODE, new QFilter("flownodedef", "=", defNodeId))) {
            sameDef.add(n.getLong("id"));
        }
        DynamicObject[] tasks = rows(TASK, new QFilter("flowrunode", "in", sameDef).and("handler", "=", user));
        return tasks.length == 0 ? Store.nextId() : tasks[0].getLong("batchtask");
    }

    /** A role's users: its chosen users, else the enabled users of its appointed employees. */
    private static List<Long> roleUsers(NodeRoleBo role) {
        List<Long> users = new ArrayList<>();
        role.getUserBoList().forEach(u -> users.add(u.getUserId()));
        if (users.isEmpty() && RoleTypeConstants.APPOINTOR.equals(role.getRoleType())) {
            users.addAll(OPMCEmployeeServiceImpl.getInstance()
                    .queryEnableUserIdsByEmployeeIds(role.getMultiUserOrPost()).values());
        }
        return users;
    }

    public static DynamicObject ref(String entity, long id) {
        return FlowDefStore.ref(entity, id);
    }

    private static void save(DynamicObject row) {
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static String text(String text, String key) {
        return ResManager.loadKDString(text, key, "opmc-pbs-business");
    }
}
