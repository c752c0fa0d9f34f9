/*
 * Wraps an HRBaseServiceHelper bound to epa_perfworkflow for workflow lookups by id or by filter.
 * judeWorkflowExistSpecifiedNode loads the workflow once and answers, for each requested node id,
 * whether a visible node entry refers to it.
 */
package kd.opmc.epa.business.domain.perfworkflow.entutyservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 绩效流程（epa_perfworkflow）实体服务：节点分录 entryentity（node、isshow），
 * 流程分录 flowentry（flowid、workflowtype、isdefaultflow）
 */
public class PerfWorkFlowEntityService {

    /** 绩效流程 */
    public static final String ENTITY_PERF_WORKFLOW = "epa_perfworkflow";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_PERF_WORKFLOW);

    public boolean isExists(QFilter filter) {
        return this.serviceHelper.isExists(new QFilter[]{filter});
    }

    public DynamicObject queryOne(String selectProperties, long perfWorkFlowId) {
        return this.serviceHelper.queryOne(selectProperties, perfWorkFlowId);
    }

    /**
     * 绩效流程中是否有这些节点（显示的节点），键为节点 id
     */
    public Map<Long, Boolean> judeWorkflowExistSpecifiedNode(Long perfWorkFlowId, List<Long> nodeIds) {
        // A null or 0 workflow id skips the load, and every requested node then maps to false.
        DynamicObject perfWorkFlow = perfWorkFlowId == null || perfWorkFlowId == 0L ? null
                : this.serviceHelper.loadSingle(perfWorkFlowId);
        Map<Long, Boolean> existMap = new HashMap<>(nodeIds.size());
        for (Long nodeId : nodeIds) {
            // Only entries with isshow true count, so a hidden node reports false; duplicate ids
            // in nodeIds collapse to one key.
            existMap.put(nodeId, perfWorkFlow != null && perfWorkFlow.getDynamicObjectCollection("entryentity").stream()
                    .anyMatch(entry -> entry.getBoolean("isshow") && entry.getLong("node.id") == nodeId));
        }
        return existMap;
    }

    public DynamicObject loadSingle(long perfWorkFlowId) {
        return this.serviceHelper.loadSingle(perfWorkFlowId);
    }
}
