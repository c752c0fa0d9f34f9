// Stand-in for the performance base services' application service for workflow process definitions.
package kd.opmc.pbs.business.application.service.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefStore;
import kd.opmc.pbs.business.model.FlowDefProcBo;
import kd.opmc.pbs.business.model.FlowDefProcItemBo;
import kd.opmc.pbs.business.model.FlowNodeBo;
import kd.opmc.pbs.business.model.FlowNodeItemBo;
import kd.opmc.pbs.business.model.NodeRoleBo;

/** Loads and saves the processes of a workflow as the workflow editor shows and configures them. */
public class FlowDefProcApplicationService {
    /**
     * Fills the display list and the configuration list with the processes of those ids, in that
     * order, each with its nodes in position order.
     */
    public void initFlowNode(List<FlowDefProcBo> procs, List<FlowDefProcItemBo> items, List<Long> procIds) {
        for (Long procId : procIds) {
            DynamicObject proc = BusinessDataServiceHelper.loadSingle(procId, FlowDefStore.PROC);
            if (proc == null) {
                continue;
            }
            FlowDefProcBo procBo = new FlowDefProcBo();
            FlowDefProcItemBo itemBo = new FlowDefProcItemBo();
            itemBo.setId(procId);
            procBo.setFlowNameMultiLang(proc.getLocaleString("name"));
            itemBo.setFlowNameMultiLang(proc.getLocaleString("name"));
            procBo.setFlowSeq(proc.getInt("flowseq"));
            itemBo.setFlowSeq(proc.getInt("flowseq"));
            procBo.setMajorProc(proc.getBoolean("ismajor"));
            itemBo.setMajorProc(proc.getBoolean("ismajor"));
            procBo.setMatrixProc(proc.getBoolean("ismatrix"));
            itemBo.setMatrixProc(proc.getBoolean("ismatrix"));
            procBo.setWorkflowType(proc.getString("workflowtype"));
            itemBo.setWorkflowtype(proc.getString("workflowtype"));
            List<FlowNodeBo> nodes = new ArrayList<>();
            List<FlowNodeItemBo> itemNodes = new ArrayList<>();
            for (DynamicObject node : FlowDefStore.nodesOf(procId)) {
                nodes.add(FlowDefStore.toNodeBo(node));
                itemNodes.add(FlowDefStore.toNodeItemBo(node));
            }
            procBo.setNodes(nodes);
            itemBo.setNodes(itemNodes);
            procs.add(procBo);
            items.add(itemBo);
        }
    }

    /**
     * Saves the configured processes with their nodes and roles (id 0: new rows). Nodes and roles
     * no longer listed are deleted. Returns the process ids in list order.
     */
    public List<Long> saveFlowDefProc(List<FlowDefProcItemBo> items) {
        List<Long> procIds = new ArrayList<>();
        for (FlowDefProcItemBo item : items) {
            DynamicObject proc = item.getId() == 0L ? null : BusinessDataServiceHelper.loadSingle(item.getId(), FlowDefStore.PROC);
            proc = proc == null ? BusinessDataServiceHelper.newDynamicObject(FlowDefStore.PROC) : proc;
            proc.set("id", item.getId());
            proc.set("name", item.getFlowNameMultiLang());
            proc.set("flowseq", item.getFlowSeq());
            proc.set("ismajor", item.isMajorProc());
            proc.set("ismatrix", item.isMatrixProc());
            proc.set("workflowtype", item.getWorkflowtype());
            long procId = FlowDefStore.newId(proc);
            List<Long> keptNodes = new ArrayList<>();
            for (FlowNodeItemBo nodeBo : item.getNodes()) {
                DynamicObject node = FlowDefStore.toNodeRow(nodeBo, procId);
                long nodeId = FlowDefStore.newId(node);
                SaveServiceHelper.save(new DynamicObject[]{node});
                keptNodes.add(nodeId);
                List<Long> keptRoles = new ArrayList<>();
                for (NodeRoleBo roleBo : nodeBo.getNodeRoleList()) {
                    DynamicObject role = FlowDefStore.toRoleRow(roleBo, nodeId);
                    keptRoles.add(FlowDefStore.newId(role));
                    SaveServiceHelper.save(new DynamicObject[]{role});
                }
                DeleteServiceHelper.delete(FlowDefStore.ROLE, new QFilter[]{
                    new QFilter("defnode", "=", nodeId).and("id", "not in", keptRoles)});
            }
            FlowDefStore.deleteNodesExcept(procId, keptNodes);
            FlowDefStore.syncNodeEntry(proc);
            procIds.add(procId);
        }
        return procIds;
    }

    /** The nodes of each process, by process id, in position order. */
    public Map<Long, List<DynamicObject>> getFlowDefNode(List<Long> procIds) {
        Map<Long, List<DynamicObject>> map = new LinkedHashMap<>();
        for (Long procId : procIds) {
            map.put(procId, new ArrayList<>(Arrays.asList(FlowDefStore.nodesOf(procId))));
        }
        return map;
    }

    /** The processes of those ids without their "nodeentry" mirror. */
    public DynamicObject[] getFlowDefProcWithoutEntry(List<Long> procIds) {
        DynamicObject[] procs = BusinessDataServiceHelper.load(FlowDefStore.PROC, "id",
                new QFilter[]{new QFilter("id", "in", procIds)});
        for (DynamicObject proc : procs) {
            proc.values().remove("nodeentry");
        }
        return procs;
    }

    public DynamicObject generateDefProcEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(FlowDefStore.PROC);
    }

    public DynamicObject generateDefNodeEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(FlowDefStore.NODE);
    }

    /** Saves processes and nodes (nodes name their process in "defproc") and refreshes the mirrors. */
    public void saveProcAndNode(DynamicObjectCollection procs, DynamicObjectCollection nodes) {
        for (DynamicObject proc : procs) {
            proc.values().remove("nodeentry");
            FlowDefStore.newId(proc);
        }
        SaveServiceHelper.save(procs.toArray(new DynamicObject[0]));
        for (DynamicObject node : nodes) {
            FlowDefStore.newId(node);
        }
        SaveServiceHelper.save(nodes.toArray(new DynamicObject[0]));
        for (DynamicObject proc : procs) {
            FlowDefStore.syncNodeEntry(proc);
        }
    }
}
