/*
 * Reads flow entries from a performance workflow through PerfWorkFlowEntityService.
 * queryAssFlowById keeps the workflow's flowentry rows of one workflowtype, and queryFlowById
 * reduces those rows to distinct flow ids.
 */
package kd.opmc.epa.business.domain.perfworkflow.service;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;

/**
 * 绩效流程领域服务
 */
public class PerfWorkFlowDomainService {

    private final PerfWorkFlowEntityService entityService = new PerfWorkFlowEntityService();

    public DynamicObject loadSingleWorkFlow(long perfWorkFlowId) {
        // Id 0 returns null without calling the entity service.
        return perfWorkFlowId == 0L ? null : this.entityService.loadSingle(perfWorkFlowId);
    }

    /**
     * 绩效流程中该类型的流程分录（workflowtype：1 制定流程，2 评估流程，3 面谈流程）
     */
    public DynamicObjectCollection queryAssFlowById(long perfWorkFlowId, String workFlowType) {
        // A collection is always returned, empty when the workflow is missing or no entry matches.
        DynamicObjectCollection result = new DynamicObjectCollection();
        DynamicObject perfWorkFlow = this.loadSingleWorkFlow(perfWorkFlowId);
        if (perfWorkFlow == null) {
            return result;
        }
        for (DynamicObject flowEntry : perfWorkFlow.getDynamicObjectCollection("flowentry")) {
            // workFlowType must not be null, and matching is exact string equality.
            if (workFlowType.equals(flowEntry.getString("workflowtype"))) {
                result.add(flowEntry);
            }
        }
        return result;
    }

    /**
     * 绩效流程中该类型的流程 id
     */
    public List<Long> queryFlowById(long perfWorkFlowId, String workFlowType) {
        // distinct keeps the first-seen order, so two entries pointing to the same flow yield one
        // id.
        return this.queryAssFlowById(perfWorkFlowId, workFlowType).stream()
                .map(flowEntry -> flowEntry.getLong("flowid.id")).distinct().collect(Collectors.toList());
    }
}
