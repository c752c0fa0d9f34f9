/*
 * Builds a text summary of the interview flow for each interview object. For each object's flow
 * instance, the nodes are loaded in index order, and the handler names of each node's tasks are
 * joined. The result is one string per object.
 */
package kd.opmc.epa.business.application.service.interview;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;

/**
 * 面谈对象应用服务
 */
public class InterviewObjApplication {

    /**
     * 面谈对象面谈流程的处理信息（“节点：处理人、处理人；节点：…”），键为面谈对象 id，没有流程或处理人时不在结果中
     */
    public Map<Long, String> getFlowInfoByObjIds(List<Long> interObjIds) {
        // Objects without a flow, or whose nodes have no named handlers, are left out of the map
        // instead of being given an empty string.
        Map<Long, String> flowInfoMap = new HashMap<>(interObjIds.size());
        HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowrunode");
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("pbs_flowrutask");
        for (DynamicObject interObj : new InterviewObjEntityService().queryInterviewobjsById("id,interflowins", interObjIds)) {
            long procId = interObj.getLong("interflowins.id");
            // An id of 0 means no interview flow instance has been started for this object.
            if (procId == 0L) {
                continue;
            }
            // One query is made per object and another per node, so the number of queries grows
            // with the node count.
            String info = Arrays.stream(nodeHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("flowruproc", "=", procId)}))
                    .sorted(Comparator.comparingInt(node -> node.getInt("index"))).map(node -> {
                        // Blank and duplicate handler names are dropped. A node with tasks for X,
                        // X and Y lists "X、Y".
                        String handlers = Arrays.stream(taskHelper.loadDynamicObjectArray(
                                new QFilter[]{new QFilter("flowrunode", "=", node.getLong("id"))}))
                                .map(task -> task.getString("handler.name")).filter(name -> name != null && !name.isEmpty())
                                .distinct().collect(Collectors.joining("、"));
                        // Nodes with no named handler become empty parts, and the filter below
                        // removes them. So "A：X；C：Z" can skip a node B between them.
                        return handlers.isEmpty() ? "" : node.getString("name") + "：" + handlers;
                    }).filter(part -> !part.isEmpty()).collect(Collectors.joining("；"));
            if (!info.isEmpty()) {
                flowInfoMap.put(interObj.getLong("id"), info);
            }
        }
        return flowInfoMap;
    }
}
