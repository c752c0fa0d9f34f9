// Stand-in for the performance base services' domain service that skips and starts nodes of running processes.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.common.utils.CommonResultBo;

/** Moves the running processes of evaluation objects past or into nodes. */
public class FlowRuProcForCusDomainService {
    /**
     * Skips each object's given current node: its open tasks expire and the process's current
     * node becomes the next one, not yet started (activeNodes starts it). Failures by object id.
     */
    public CommonResultBo skipSpecifiedNodes(Map<Long, Long> evalObjNodeMap) {
        Map<Long, String> failures = new LinkedHashMap<>();
        for (Map.Entry<Long, Long> entry : evalObjNodeMap.entrySet()) {
            DynamicObject[] procs = FlowRuEngine.rows(FlowRuEngine.PROC, new QFilter("actevalobj", "=", entry.getKey())
                    .and("currentnode", "=", entry.getValue()));
            String error = procs.length == 0
                    ? ResManager.loadKDString("未找到运行中的流程。", "FlowRuProcForCusDomainService_0", "opmc-pbs-business")
                    : FlowRuEngine.skip(procs[0].getLong("id"), entry.getValue());
            if (error != null) {
                failures.put(entry.getKey(), error);
            }
        }
        return new CommonResultBo(failures);
    }

    /** Starts the current node of the objects' running processes of that workflow type. */
    public void activeNodes(List<Long> evalObjIds, String workflowType) {
        for (DynamicObject proc : FlowRuEngine.rows(FlowRuEngine.PROC, new QFilter("actevalobj", "in", evalObjIds)
                .and("workflowtype", "=", workflowType).and("procstatus", "=", "10"))) {
            DynamicObject node = FlowRuEngine.row(FlowRuEngine.NODE, proc.getLong("currentnode.id"));
            if (node != null && !"20".equals(node.getString("nodestatus"))) {
                FlowRuEngine.activate(node);
            }
        }
    }
}
