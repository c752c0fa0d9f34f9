/*
 * A mutable aggregate made of scalar identity fields, three DynamicObject references and four maps
 * keyed by Long ids. Each map starts empty and is handed out by reference, so callers fill it in
 * place.
 */
package kd.opmc.epa.common.vo.dynpermission;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A dynamic permission setting of an execute scheme: per flow node (by node id) its content area
 * and scoring scope permissions, with the flow nodes of each workflow and the assessment node of
 * each flow node. The three objects are cleared before the setting is cached as JSON.
 */
public class DynamicPermissionConfigVO {
    /**
     * Identity of the setting; all three fields are null until set.
     */
    private Long permissionId;
    private String permissionNumber;
    private String permissionName;
    /**
     * These three are the only DynamicObject fields, so code that reads a setting after it has
     * passed through the cache finds them cleared.
     */
    private DynamicObject assessForm;
    private DynamicObject perfWorkflow;
    private DynamicObject excuteScheme;
    /**
     * Maps a flow node id to that node's content area permissions. For example, node 100 maps to a
     * list of ContentAreaEntry rows, each with its own field rows.
     */
    private Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = new HashMap<>(16);
    /**
     * Maps a flow node id to the node's scoring scopes, each pairing a score content with a score
     * display area.
     */
    private Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = new HashMap<>(16);
    /**
     * Maps a flow node id to the id of its assessment node.
     */
    private Map<Long, Long> flowNodeWithAssnodeMap = new HashMap<>(16);
    /**
     * Maps a workflow id to its flow node ids; because the value is a Set, a node listed twice is
     * kept once.
     */
    private Map<Long, Set<Long>> workflowIdDefNodeIdsMap = new HashMap<>(16);

    public Long getPermissionId() {
        return this.permissionId;
    }

    public void setPermissionId(Long permissionId) {
        this.permissionId = permissionId;
    }

    public String getPermissionNumber() {
        return this.permissionNumber;
    }

    public void setPermissionNumber(String permissionNumber) {
        this.permissionNumber = permissionNumber;
    }

    public String getPermissionName() {
        return this.permissionName;
    }

    public void setPermissionName(String permissionName) {
        this.permissionName = permissionName;
    }

    public DynamicObject getAssessForm() {
        return this.assessForm;
    }

    public void setAssessForm(DynamicObject assessForm) {
        this.assessForm = assessForm;
    }

    public DynamicObject getPerfWorkflow() {
        return this.perfWorkflow;
    }

    public void setPerfWorkflow(DynamicObject perfWorkflow) {
        this.perfWorkflow = perfWorkflow;
    }

    public DynamicObject getExcuteScheme() {
        return this.excuteScheme;
    }

    public void setExcuteScheme(DynamicObject excuteScheme) {
        this.excuteScheme = excuteScheme;
    }

    public Map<Long, List<ContentAreaEntry>> getContentAreaEntriesMap() {
        return this.contentAreaEntriesMap;
    }

    /**
     * This and the other map setters replace the map outright and may store null, after which the
     * getter returns null instead of an empty map.
     */
    public void setContentAreaEntriesMap(Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap) {
        this.contentAreaEntriesMap = contentAreaEntriesMap;
    }

    public Map<Long, List<ScopeAreaEntry>> getScopeAreaEntriesMap() {
        return this.scopeAreaEntriesMap;
    }

    public void setScopeAreaEntriesMap(Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap) {
        this.scopeAreaEntriesMap = scopeAreaEntriesMap;
    }

    public Map<Long, Long> getFlowNodeWithAssnodeMap() {
        return this.flowNodeWithAssnodeMap;
    }

    public void setFlowNodeWithAssnodeMap(Map<Long, Long> flowNodeWithAssnodeMap) {
        this.flowNodeWithAssnodeMap = flowNodeWithAssnodeMap;
    }

    public Map<Long, Set<Long>> getWorkflowIdDefNodeIdsMap() {
        return this.workflowIdDefNodeIdsMap;
    }

    public void setWorkflowIdDefNodeIdsMap(Map<Long, Set<Long>> workflowIdDefNodeIdsMap) {
        this.workflowIdDefNodeIdsMap = workflowIdDefNodeIdsMap;
    }
}
