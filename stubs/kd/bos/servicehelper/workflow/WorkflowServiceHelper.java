// Stand-in for the platform's workflow service: answers from the store's wf_procdef and wf_procinst rows.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.bos.standin.Workflow;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFSequenceFlow;

/** Row formats: see kd.bos.standin.Workflow. */
public class WorkflowServiceHelper {
    /** Whether a process instance of the bill is running. */
    public static boolean inProcess(String businessKey) {
        return Workflow.running(businessKey) != null;
    }

    /** The current approvers of each bill with a running instance. */
    public static Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businessKeys) {
        Map<String, List<Long>> map = new LinkedHashMap<>();
        for (String key : businessKeys) {
            DynamicObject inst = Workflow.running(key);
            if (inst != null) {
                map.put(key, Workflow.approvers(inst));
            }
        }
        return map;
    }

    /** The status of every instance of each bill. */
    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        Map<String, List<BizProcessStatus>> map = new LinkedHashMap<>();
        for (String key : businessKeys) {
            List<BizProcessStatus> list = new ArrayList<>();
            for (DynamicObject inst : Workflow.instances(key)) {
                list.add(new BizProcessStatus(inst.getString("status")));
            }
            map.put(key, list);
        }
        return map;
    }

    /** One group per instance of the bill that holds approval records. */
    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        List<IApprovalRecordGroup> groups = new ArrayList<>();
        for (DynamicObject inst : Workflow.instances(businessKey)) {
            List<DynamicObject> records = new ArrayList<>(inst.getDynamicObjectCollection("records"));
            if (!records.isEmpty()) {
                groups.add(() -> records);
            }
        }
        return groups;
    }

    /** Enabled definitions of the entity: "key", "modelid" and "name" (a JSON object by language). */
    public static List<Map<String, Object>> getEnabledProcDefByEntityNumber(String entityNumber) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject def : Store.load(Workflow.DEFS, new QFilter[]{new QFilter("entity", "=", entityNumber),
                new QFilter("enable", "=", true)}, null)) {
            Map<String, Object> m = new HashMap<>();
            m.put("key", def.getString("key"));
            m.put("modelid", def.getLong("modelid"));
            m.put("name", new JSONObject(new HashMap<>(def.getLocaleString("name"))));
            list.add(m);
        }
        return list;
    }

    /** The nodes of the definition with that key, linked by their "next" numbers, then the flows. */
    public static List<WFFlowElement> getProcessElements(String key, Long version) {
        List<WFFlowElement> elements = new ArrayList<>();
        DynamicObject def = Workflow.definition(key);
        if (def == null) {
            return elements;
        }
        Map<String, WFFlowNode> nodes = new LinkedHashMap<>();
        for (DynamicObject n : def.getDynamicObjectCollection("nodes")) {
            nodes.put(n.getString("number"), new WFFlowNode(n.getString("number"),
                    new LocaleString(n.getString("name")), n.getString("type")));
        }
        elements.addAll(nodes.values());
        for (DynamicObject n : def.getDynamicObjectCollection("nodes")) {
            WFFlowNode from = nodes.get(n.getString("number"));
            String next = n.getString("next");
            for (String to : next == null ? new String[0] : next.split(",")) {
                WFFlowNode target = nodes.get(to.trim());
                if (target != null) {
                    WFSequenceFlow flow = new WFSequenceFlow(from, target);
                    from.getNextNodes().add(target);
                    target.getIncomings().put(flow.getNumber(), flow);
                    elements.add(flow);
                }
            }
        }
        return elements;
    }

    /** Records a reminder to the approvers of the running instance; "showMsg" says why when it cannot. */
    public static Map<String, Object> taskReminders(Long processInstanceId, LocaleString message) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject inst = Store.row(Workflow.INSTANCES, processInstanceId);
        if (inst == null || inst.getBoolean("ended")) {
            result.put("showMsg", "process instance " + processInstanceId + " is not running");
            return result;
        }
        Store.note("workflow remind " + processInstanceId + " " + Workflow.approvers(inst) + ": " + message);
        return result;
    }
}
