// Stand-in host's workflow engine: process rows in the store, and running the project's workflow plug-ins in process.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * wf_procdef rows: {"key", "modelid", "entity", "enable", "name": {"zh_CN": ...}, "nodes": [{"number",
 * "name", "type", "next": "B,C"}]}. wf_procinst rows: {"id", "businesskey", "entity", "status",
 * "ended", "approvers": [{"user": ID}], "taskid", "taskname", "variables": {...}, "records": [...]}.
 */
public final class Workflow {
    public static final String DEFS = "wf_procdef";
    public static final String INSTANCES = "wf_procinst";

    private Workflow() {
    }

    public static DynamicObject definition(String key) {
        List<DynamicObject> defs = Store.load(DEFS, new QFilter[]{new QFilter("key", "=", key)}, null);
        return defs.isEmpty() ? null : defs.get(0);
    }

    /** Every instance of the bill, oldest first. */
    public static List<DynamicObject> instances(String businessKey) {
        return Store.load(INSTANCES, new QFilter[]{new QFilter("businesskey", "=", businessKey)}, "id");
    }

    /** The bill's instance that has not ended, or null. */
    public static DynamicObject running(String businessKey) {
        for (DynamicObject inst : instances(businessKey)) {
            if (!inst.getBoolean("ended")) {
                return inst;
            }
        }
        return null;
    }

    public static List<Long> approvers(DynamicObject inst) {
        List<Long> users = new ArrayList<>();
        for (DynamicObject a : inst.getDynamicObjectCollection("approvers")) {
            users.add(a.getLong("user"));
        }
        return users;
    }

    /**
     * The engine reaching a step of the bill's running process (made if none) that names the
     * plug-in: calcUserIds, whose users become the instance's approvers when there are any, then
     * notify. Returns the users; both calls are noted.
     */
    public static List<Long> call(String pluginClass, String businessKey) {
        DynamicObject inst = running(businessKey);
        if (inst == null) {
            inst = new DynamicObject(Store.type(INSTANCES));
            inst.set("businesskey", businessKey);
            inst.set("entity", entityOf(businessKey));
            inst.set("ended", false);
            Store.save(inst);
        }
        IWorkflowPlugin plugin;
        try {
            plugin = (IWorkflowPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create workflow plug-in " + pluginClass, e);
        }
        List<Long> users = plugin.calcUserIds(execution(inst, businessKey));
        Store.note("workflow " + pluginClass + " " + businessKey + " calcUserIds " + users);
        if (users != null && !users.isEmpty()) {
            DynamicObjectCollection approvers = inst.getDynamicObjectCollection("approvers");
            approvers.clear();
            for (Long user : users) {
                approvers.addNew().set("user", user);
            }
            Store.save(inst);
        }
        plugin.notify(execution(inst, businessKey));
        Store.note("workflow " + pluginClass + " " + businessKey + " notify");
        return users;
    }

    private static AgentExecution execution(DynamicObject inst, String businessKey) {
        DynamicObject vars = inst.getDynamicObject("variables");
        Map<String, Object> variables = new HashMap<>(vars == null ? new HashMap<>() : vars.values());
        return new AgentExecution(inst.getString("entity"), businessKey, approvers(inst),
                new AgentTask(inst.getLong("taskid"), inst.getString("taskname"), variables));
    }

    /** The entity of the first stored row with that id, or "". */
    private static String entityOf(String id) {
        for (String entity : Store.entities()) {
            if (Store.exists(entity, id)) {
                return entity;
            }
        }
        return "";
    }
}
