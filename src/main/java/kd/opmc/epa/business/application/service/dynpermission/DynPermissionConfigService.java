/*
 * Stores dynamic permissions of entity epa_dynamicpermission, keeping four per-node maps (content
 * areas, scope areas, flow node to assess node, workflow to def nodes) as JSON text in the record
 * and parsing them back into a DynamicPermissionConfigVO. Reads go through getDynamicPermissions
 * and the generic read helper. Inserts and updates both pass through write, and update falls back
 * to insert when no record is found, so batchSave and saveFlowPermission act as upserts.
 * getDynamicPermissionsWithNode instead works on a JSON copy held in a distributed cache, filling
 * empty nodes from PresetPermissionUtils and writing the result back for one day.
 */
package kd.opmc.epa.business.application.service.dynpermission;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.common.vo.dynpermission.BatchPermissionProperInfo;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionBatchVo;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

/**
 * 动态权限配置（epa_dynamicpermission）服务：一条权限对应一个执行计划的考核表与绩效流程，按节点（流程节点定义或考核节点）
 * 保存内容区域权限与评分展示范围
 */
public class DynPermissionConfigService {

    public static final String ENTITY_DYNAMIC_PERMISSION = "epa_dynamicpermission";

    /** 与执行计划绑定的权限 */
    private static final String BIND_TYPE_SCHEME = "1";

    /**
     * Each FIELD_ constant names a text field holding one per-node map as a JSON string; write
     * serializes the whole map into it and read parses it back, so a field is replaced as a unit,
     * never patched.
     */
    private static final String FIELD_CONTENT_AREAS = "contentareas";

    private static final String FIELD_SCOPE_AREAS = "scopeareas";

    private static final String FIELD_NODE_ASSNODE = "flownodeassnode";

    private static final String FIELD_WORKFLOW_NODES = "workflowdefnodes";

    /**
     * 读取动态权限；nodeIds 不为空时只带出这些节点的区域与范围。权限不存在时返回空配置
     */
    public DynamicPermissionConfigVO getDynamicPermissions(Long permissionId, List<Long> nodeIds) {
        // A null id skips the load; with no record found the result carries only the id, and its
        // other fields stay as the VO's constructor leaves them.
        DynamicObject permission = permissionId == null ? null
                : BusinessDataServiceHelper.loadSingle(permissionId, ENTITY_DYNAMIC_PERMISSION);
        DynamicPermissionConfigVO configVO = new DynamicPermissionConfigVO();
        configVO.setPermissionId(permissionId);
        if (permission == null) {
            return configVO;
        }
        configVO.setPermissionNumber(permission.getString("number"));
        configVO.setPermissionName(permission.getString("name"));
        configVO.setAssessForm(permission.getDynamicObject("assessform"));
        configVO.setPerfWorkflow(permission.getDynamicObject("perfworkflow"));
        configVO.setExcuteScheme(permission.getDynamicObject("excutescheme"));
        configVO.setContentAreaEntriesMap(this.readContentAreas(permission));
        configVO.setScopeAreaEntriesMap(this.readScopeAreas(permission));
        configVO.setFlowNodeWithAssnodeMap(this.readNodeAssNode(permission));
        configVO.setWorkflowIdDefNodeIdsMap(this.readWorkflowNodes(permission));
        // A null list means no filtering, while an empty list drops every entry. Only the content
        // and scope maps are trimmed; the node-to-assess-node and workflow maps keep all keys.
        // Example: content keys {10, 20, 30} with nodeIds [20] leave only 20.
        if (nodeIds != null) {
            configVO.getContentAreaEntriesMap().keySet().retainAll(nodeIds);
            configVO.getScopeAreaEntriesMap().keySet().retainAll(nodeIds);
        }
        return configVO;
    }

    /**
     * 为缓存中的动态权限补齐预置：指定节点（或未指定时全部节点）中尚无内容区域的，按预置规则生成，并写回缓存
     */
    public DynamicPermissionConfigVO getDynamicPermissionsWithNode(String cacheKey, String assessFormId, Long nodeId) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
        String cached = cache.get(cacheKey);
        // A missing or empty entry returns a new VO and writes nothing back to the cache.
        if (cached == null || cached.isEmpty()) {
            return new DynamicPermissionConfigVO();
        }
        DynamicPermissionConfigVO configVO = JSON.parseObject(cached, DynamicPermissionConfigVO.class);
        // A null or empty form id becomes 0; any other text must parse as a long or Long.parseLong
        // throws NumberFormatException.
        long formId = assessFormId == null || assessFormId.isEmpty() ? 0L : Long.parseLong(assessFormId);
        Map<Long, List<ContentAreaEntry>> contentAreas = configVO.getContentAreaEntriesMap();
        Set<Long> nodes = new HashSet<>(16);
        // With a node id only that node is checked. Without one, the set is the union of nodes
        // that already have content areas and every def node listed under any workflow, so flow
        // nodes that never got an entry are filled too.
        if (nodeId != null) {
            nodes.add(nodeId);
        } else {
            nodes.addAll(contentAreas.keySet());
            configVO.getWorkflowIdDefNodeIdsMap().values().forEach(nodes::addAll);
        }
        for (Long node : nodes) {
            List<ContentAreaEntry> areas = contentAreas.get(node);
            // Only missing or empty lists are replaced, and the put goes into the VO's own map; a
            // node that already has areas keeps them, so saved choices are not overwritten by
            // presets.
            if (areas == null || areas.isEmpty()) {
                contentAreas.put(node, new ArrayList<>(PresetPermissionUtils.processNodeContentArea(configVO, formId, node)));
            }
        }
        // The whole VO is written back with a one-day expiry, which restarts on each call.
        cache.put(cacheKey, JSON.toJSONString(configVO), 1, TimeUnit.DAYS);
        return configVO;
    }

    public void insertDynamicPermission(DynamicPermissionConfigVO configVO) {
        this.insertDynamicPermission(new DynamicPermissionConfigVO[] {configVO});
    }

    /**
     * 新建动态权限（与执行计划绑定），生成的主键写回配置
     */
    public void insertDynamicPermission(DynamicPermissionConfigVO[] configVOs) {
        // Every new record gets bind type "1" and a creation time before write fills the rest;
        // createtime later decides which record batchSave picks.
        List<DynamicObject> permissions = new ArrayList<>(configVOs.length);
        for (DynamicPermissionConfigVO configVO : configVOs) {
            DynamicObject permission = BusinessDataServiceHelper.newDynamicObject(ENTITY_DYNAMIC_PERMISSION);
            permission.set("bindtype", BIND_TYPE_SCHEME);
            permission.set("createtime", new Date());
            this.write(permission, configVO);
            permissions.add(permission);
        }
        // All records are saved in one call, then ids are read back by position, so configVOs[i]
        // and permissions.get(i) must stay in the same order.
        SaveServiceHelper.save(permissions.toArray(new DynamicObject[0]));
        for (int i = 0; i < configVOs.length; i++) {
            configVOs[i].setPermissionId(permissions.get(i).getLong("id"));
        }
    }

    /**
     * 按配置中的权限主键更新动态权限
     */
    public void updateDynamicPermission(DynamicPermissionConfigVO configVO) {
        // A null id or an id with no record falls through to insert, so the call behaves as an
        // upsert and the VO leaves with the new id.
        DynamicObject permission = configVO.getPermissionId() == null ? null
                : BusinessDataServiceHelper.loadSingle(configVO.getPermissionId(), ENTITY_DYNAMIC_PERMISSION);
        if (permission == null) {
            this.insertDynamicPermission(configVO);
            return;
        }
        this.write(permission, configVO);
        SaveServiceHelper.save(new DynamicObject[] {permission});
    }

    /**
     * 批量设置：同一份区域与范围权限写到每个执行计划的动态权限（没有的新建）
     */
    public void batchSave(DynamicPermissionBatchVo batchVo) {
        DynamicPermissionConfigVO template = batchVo.getPermissionConfigVO();
        for (BatchPermissionProperInfo properInfo : batchVo.getProperInfos()) {
            DynamicObject executeScheme = properInfo.getExecuteScheme();
            // The JSON round trip gives each scheme its own copy, so the setters below in one
            // iteration do not reach the template or the next scheme.
            DynamicPermissionConfigVO configVO = JSON.parseObject(JSON.toJSONString(template),
                    DynamicPermissionConfigVO.class);
            configVO.setPermissionName(properInfo.getPermissionName());
            configVO.setPermissionNumber(properInfo.getPermissionNumber());
            configVO.setExcuteScheme(executeScheme);
            configVO.setAssessForm(executeScheme.getDynamicObject("assessform"));
            configVO.setPerfWorkflow(executeScheme.getDynamicObject("perfworkflow"));
            // Existing scheme-bound records come newest first and only the first one's id is used,
            // so older duplicates are left alone; when none exists the id is null and update
            // inserts a new record.
            DynamicObject[] existing = BusinessDataServiceHelper.load(ENTITY_DYNAMIC_PERMISSION, "id",
                    new QFilter[] {new QFilter("excutescheme", "=", executeScheme.getLong("id")),
                        new QFilter("bindtype", "=", BIND_TYPE_SCHEME)}, "createtime desc");
            configVO.setPermissionId(existing.length == 0 ? null : existing[0].getLong("id"));
            this.updateDynamicPermission(configVO);
        }
    }

    /**
     * 流程保存后把该流程各节点的权限并入动态权限
     */
    public void saveFlowPermission(DynamicPermissionConfigVO configVO, long flowId) {
        DynamicPermissionConfigVO stored = this.getDynamicPermissions(configVO.getPermissionId(), null);
        // An unknown flow id gives an empty set, which then replaces the stored node set for that
        // flow.
        Set<Long> flowNodes = configVO.getWorkflowIdDefNodeIdsMap().getOrDefault(flowId, new HashSet<>(16));
        // Only nodes of this flow are copied, and per map only when the incoming VO has that key.
        // Entries of other flows are untouched, and stored entries of nodes no longer in this flow
        // stay in the three node maps, though they leave the workflow map.
        for (Long node : flowNodes) {
            if (configVO.getContentAreaEntriesMap().containsKey(node)) {
                stored.getContentAreaEntriesMap().put(node, configVO.getContentAreaEntriesMap().get(node));
            }
            if (configVO.getScopeAreaEntriesMap().containsKey(node)) {
                stored.getScopeAreaEntriesMap().put(node, configVO.getScopeAreaEntriesMap().get(node));
            }
            if (configVO.getFlowNodeWithAssnodeMap().containsKey(node)) {
                stored.getFlowNodeWithAssnodeMap().put(node, configVO.getFlowNodeWithAssnodeMap().get(node));
            }
        }
        stored.getWorkflowIdDefNodeIdsMap().put(flowId, flowNodes);
        // Header objects are copied only when the stored record has no assess form, such as a
        // newly created one; otherwise the stored ones are kept.
        if (stored.getAssessForm() == null) {
            stored.setAssessForm(configVO.getAssessForm());
            stored.setPerfWorkflow(configVO.getPerfWorkflow());
            stored.setExcuteScheme(configVO.getExcuteScheme());
        }
        this.updateDynamicPermission(stored);
        configVO.setPermissionId(stored.getPermissionId());
    }

    private void write(DynamicObject permission, DynamicPermissionConfigVO configVO) {
        // Header fields are set only when non-null so a partial VO does not clear stored values,
        // while the four maps and modifytime are rewritten on every call.
        if (configVO.getPermissionNumber() != null) {
            permission.set("number", configVO.getPermissionNumber());
        }
        if (configVO.getPermissionName() != null) {
            permission.set("name", configVO.getPermissionName());
        }
        if (configVO.getAssessForm() != null) {
            permission.set("assessform", configVO.getAssessForm());
        }
        if (configVO.getPerfWorkflow() != null) {
            permission.set("perfworkflow", configVO.getPerfWorkflow());
        }
        if (configVO.getExcuteScheme() != null) {
            permission.set("excutescheme", configVO.getExcuteScheme());
        }
        permission.set(FIELD_CONTENT_AREAS, JSON.toJSONString(configVO.getContentAreaEntriesMap()));
        permission.set(FIELD_SCOPE_AREAS, JSON.toJSONString(configVO.getScopeAreaEntriesMap()));
        permission.set(FIELD_NODE_ASSNODE, JSON.toJSONString(configVO.getFlowNodeWithAssnodeMap()));
        permission.set(FIELD_WORKFLOW_NODES, JSON.toJSONString(configVO.getWorkflowIdDefNodeIdsMap()));
        permission.set("modifytime", new Date());
    }

    private Map<Long, List<ContentAreaEntry>> readContentAreas(DynamicObject permission) {
        return this.read(permission, FIELD_CONTENT_AREAS, new TypeReference<Map<Long, List<ContentAreaEntry>>>() {
        });
    }

    private Map<Long, List<ScopeAreaEntry>> readScopeAreas(DynamicObject permission) {
        return this.read(permission, FIELD_SCOPE_AREAS, new TypeReference<Map<Long, List<ScopeAreaEntry>>>() {
        });
    }

    private Map<Long, Long> readNodeAssNode(DynamicObject permission) {
        return this.read(permission, FIELD_NODE_ASSNODE, new TypeReference<Map<Long, Long>>() {
        });
    }

    private Map<Long, Set<Long>> readWorkflowNodes(DynamicObject permission) {
        return this.read(permission, FIELD_WORKFLOW_NODES, new TypeReference<Map<Long, Set<Long>>>() {
        });
    }

    /**
     * A null or blank field gives an empty map, and a parsed map is copied into a HashMap so
     * callers can mutate it. Example: the text {"10":5} read as Map<Long, Long> yields key 10L
     * with value 5L.
     */
    private <T> Map<Long, T> read(DynamicObject permission, String field, TypeReference<Map<Long, T>> type) {
        String json = permission.getString(field);
        Map<Long, T> map = json == null || json.trim().isEmpty() ? null : JSON.parseObject(json, type);
        return map == null ? new HashMap<>(16) : new HashMap<>(map);
    }
}
