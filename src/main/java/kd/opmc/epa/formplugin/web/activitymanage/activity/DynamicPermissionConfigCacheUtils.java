/*
 * Keeps a workflow page's dynamic permission configuration in step with edits to its flow nodes.
 * Each public entry point reads a key from the view's page cache under
 * dynamic_permission_cache_key and loads the JSON form of a DynamicPermissionConfigVO from the
 * distributed commonRegion cache. It then edits the VO's scope-area, content-area,
 * node-to-assess-node and flow-to-node maps, and writes the VO back as JSON with a one-day expiry.
 * When nodes change, area settings are copied from a source node to a new node only when
 * nodePropertyCompare finds matching properties. The summary-area helpers add or remove one
 * content area on the result-confirm and evaluation-completed nodes, shifting other areas' seq
 * values by one.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.MapKeyUtils;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.business.domain.permission.utils.PermissionAreaMap;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.business.application.service.workflow.FlowDefProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.model.FlowDefProcBo;
import kd.opmc.pbs.business.model.FlowDefProcItemBo;
import kd.opmc.pbs.business.model.FlowNodeItemBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds no state of its own: every method works on the cached VO and the passed-in view. Without a
 * cache key in the page cache, or a cached VO under that key, the public methods return without
 * effect.
 */
public class DynamicPermissionConfigCacheUtils {
    /**
     * 工具类不支持实例化
     */
    private DynamicPermissionConfigCacheUtils() {
    }

    /**
     * 处理流程节点的源节点id
     * @param flowDefProcItems
     * @param perfWorkflowView
     */
    public static void sourceNodeIdHandle(List<FlowDefProcItemBo> flowDefProcItems,IFormView perfWorkflowView) {
        //复制的节点或自身没有区域配置的节点保留原源节点id，其余节点的源节点id设置为自身id
        if (CollectionUtils.isNotEmpty(flowDefProcItems)) {
            // A missing key or a missing cached config leaves every node's source id unchanged.
            String dynamicPermissionCacheKey = perfWorkflowView.getPageCache().get("dynamic_permission_cache_key");
            if (HRStringUtils.isNotEmpty(dynamicPermissionCacheKey)) {
                DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
                String dynamicPermissionConfigVOJsonString = commonRegionCache.get(dynamicPermissionCacheKey);
                if (HRStringUtils.isNotEmpty(dynamicPermissionConfigVOJsonString)) {
                    // The VO is parsed only to read its content-area keys and is never written
                    // back here, so only the node objects change.
                    DynamicPermissionConfigVO dynamicPermissionConfigVO = JSON.parseObject(dynamicPermissionConfigVOJsonString, DynamicPermissionConfigVO.class);
                    for (FlowDefProcItemBo flowDefProcItem : flowDefProcItems) {
                        List<FlowNodeItemBo> nodes = flowDefProcItem.getNodes();
                        for (FlowNodeItemBo node : nodes) {
                            long newSourceNodeId = node.getId();
                            // Example: node 7 with source 3 keeps source 3 if it is a copy or has
                            // no content-area entry under 7; otherwise its source becomes 7, so a
                            // node configured under its own id points at itself.
                            if ((HRStringUtils.equals("copy",node.getNodeOp())
                                    || !dynamicPermissionConfigVO.getContentAreaEntriesMap().containsKey(newSourceNodeId))){
                                newSourceNodeId = node.getSourceNodeId();
                            }
                            node.setSourceNodeId(newSourceNodeId);
                        }
                    }
                }
            }
        }
    }


    /**
     * 基础设置发生变化时，更新缓存中的动态权限配置
     * @param flowId
     * @param procId
     * @param perfWorkflowView
     */
    public static void dynamicPermissionConfigCacheHandle(long flowId, long procId,IFormView perfWorkflowView) {
        //1、 获取流程中节点
        List<FlowDefProcItemBo> flowDefProcItems = new ArrayList<>(10);
        List<FlowDefProcBo> flowDefProcs = new ArrayList<>(10);
        //2、 初始化流程节点数据
        FlowDefProcApplicationService FLOW_DEF_PROC_APPLICATION_SERVICE = new FlowDefProcApplicationService();
        // initFlowNode fills both lists for the single given process id; only the item list is
        // passed on.
        FLOW_DEF_PROC_APPLICATION_SERVICE.initFlowNode(flowDefProcs, flowDefProcItems, Collections.singletonList(procId));
        dynamicPermissionConfigCacheHandle(flowId, flowDefProcItems, perfWorkflowView);
    }

    /**
     * 基础设置发生变化时，更新缓存中的动态权限配置
     * @param flowId
     * @param flowDefProcItems
     * @param perfWorkflowView
     */
    public static void dynamicPermissionConfigCacheHandle(long flowId,List<FlowDefProcItemBo> flowDefProcItems,IFormView perfWorkflowView) {
        // Same load path as the other entry points: page-cache key, then the JSON under that key
        // in the commonRegion cache.
        String dynamicPermissionCacheKey = perfWorkflowView.getPageCache().get("dynamic_permission_cache_key");
        if (HRStringUtils.isNotEmpty(dynamicPermissionCacheKey)) {
            DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
            String dynamicPermissionConfigVOJsonString = commonRegionCache.get(dynamicPermissionCacheKey);
            if (HRStringUtils.isNotEmpty(dynamicPermissionConfigVOJsonString)) {
                DynamicPermissionConfigVO dynamicPermissionConfigVO = JSON.parseObject(dynamicPermissionConfigVOJsonString, DynamicPermissionConfigVO.class);
                //3、解析区域数据中的节点unid
                Map<Long, DynamicObject> sourceNodeIdMap = new HashMap<>(16);
                // Filled by the build step: source node rows by id, and each source node's role
                // rows grouped by node id.
                Map<Long, List<DynamicObject>> sourceNodeIdRolesMap = new HashMap<>(16);
                //存放新增节点的节点id
                Set<Long> newNodeIdSet = new HashSet<>(16);
                // The lookup maps and the new node id set must be filled before
                // dynamicPermissionHandle runs, because it decides per node whether to inherit
                // from these maps and records the set as the flow's node list.
                buildSourceNodeNodeTypeMapAndNewNodeIdSet(flowDefProcItems, dynamicPermissionConfigVO, sourceNodeIdMap, sourceNodeIdRolesMap, newNodeIdSet);
                dynamicPermissionHandle(flowDefProcItems, dynamicPermissionConfigVO, sourceNodeIdMap, sourceNodeIdRolesMap, newNodeIdSet, flowId, perfWorkflowView);
                // The edited VO is written back under the same key with a one-day expiry before
                // the service call that receives that key.
                commonRegionCache.put(dynamicPermissionCacheKey, JSON.toJSONString(dynamicPermissionConfigVO), 1, TimeUnit.DAYS);
                new DynPermissionConfigService().getDynamicPermissionsWithNode(dynamicPermissionCacheKey,perfWorkflowView.getPageCache().get("assessFormId"),null);
            }
        }
    }

    /**
     * 构建配置源节点id与节点类型的映射关系
     * @param flowDefProcItems
     * @param dynamicPermissionConfigVO
     * @param sourceNodeIdMap
     * @param sourceNodeIdRolesMap
     * @param newNodeIdSet
     */
    private static void buildSourceNodeNodeTypeMapAndNewNodeIdSet(List<FlowDefProcItemBo> flowDefProcItems, DynamicPermissionConfigVO dynamicPermissionConfigVO, Map<Long, DynamicObject> sourceNodeIdMap, Map<Long, List<DynamicObject>> sourceNodeIdRolesMap, Set<Long> newNodeIdSet) {
        // An empty list returns with all three output containers left empty, so every later source
        // lookup misses.
        if (CollectionUtils.isEmpty(flowDefProcItems)) {
            return;
        }
        //获取有区域配置的节点id
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissionConfigVO.getContentAreaEntriesMap();
        List<Long> sourceNodeIds = new ArrayList<>(10);
        //开始 从 含有业务节点id 的数据到   单据中去获取节点
        for (FlowDefProcItemBo flowDef : flowDefProcItems) {
            List<FlowNodeItemBo> nodes = flowDef.getNodes();
            for (FlowNodeItemBo node : nodes) {
                long sourceNodeId = node.getSourceNodeId();
                long nodeId = node.getId();
                // Only nonzero source ids that have content-area config are fetched; a node with
                // source id 0 has nothing to inherit.
                if (sourceNodeId != 0 && contentAreaEntriesMap.containsKey(sourceNodeId)) {
                    sourceNodeIds.add(sourceNodeId);
                }
                // Every node id goes into the set whether or not it has a source, since the set
                // later becomes the flow's full node list.
                newNodeIdSet.add(nodeId);
            }
        }
        FlowDefNodeEntityService FLOW_DEFNODE_ENTITY_SERVICE = new FlowDefNodeEntityService();
        // One batch lookup for all source ids; several nodes sharing a source add that id more
        // than once to the list.
        DynamicObject[] sourceFlowDefNodes = FLOW_DEFNODE_ENTITY_SERVICE.getFlowDefNode(sourceNodeIds);
        for (DynamicObject sourceFlowDefNode : sourceFlowDefNodes) {
            // Keyed by the row's own id, so dynamicPermissionHandle can look up a row by a node's
            // source id.
            sourceNodeIdMap.put(sourceFlowDefNode.getLong("id"), sourceFlowDefNode);
        }
        FlowDefRoleEntityService FLOWDEFROLE_ENTITY_SERVICE = new FlowDefRoleEntityService();
        DynamicObject[] sourceDefRoles = FLOWDEFROLE_ENTITY_SERVICE.getDefRoleByDefNodeIds(sourceNodeIds);
        for (DynamicObject sourceDefRole : sourceDefRoles) {
            // Role rows are grouped by their defnode id, and rows with defnode 0 are skipped.
            // Within a group, rows keep the order of the returned array, and nodePropertyCompare
            // reads only the first.
            long nodeId = sourceDefRole.getLong("defnode");
            if (nodeId != 0) {
                List<DynamicObject> sourceNodeIdRoles = sourceNodeIdRolesMap.get(nodeId);
                if (CollectionUtils.isEmpty(sourceNodeIdRoles)) {
                    sourceNodeIdRoles = new ArrayList<>(10);
                    sourceNodeIdRolesMap.put(nodeId, sourceNodeIdRoles);
                }
                sourceNodeIdRoles.add(sourceDefRole);
            }
        }
    }

    /**
     * 动态权限处理方法
     */
    private static void dynamicPermissionHandle(List<FlowDefProcItemBo> flowDefProcItems, DynamicPermissionConfigVO dynamicPermissionConfigVO, Map<Long, DynamicObject> sourceNodeIdMap, Map<Long, List<DynamicObject>> sourceNodeIdRolesMap, Set<Long> newNodeIdSet, long flowId,IFormView perfWorkflowView) {
        //4、 获取缓存配置中的范围区域和内容区域
        Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = dynamicPermissionConfigVO.getScopeAreaEntriesMap();
        // The map that was queried when the source ids were collected is now used to copy areas
        // onto new node ids.
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissionConfigVO.getContentAreaEntriesMap();
        //6、 遍历数据，如果源节点有配置且节点属性未变更，则复制其区域、字段信息，否则填充空数据
        if (CollectionUtils.isNotEmpty(flowDefProcItems)){
            for (FlowDefProcItemBo flowDef : flowDefProcItems) {
                List<FlowNodeItemBo> nodes = flowDef.getNodes();
                for (FlowNodeItemBo node : nodes) {
                    long sourceNodeId = node.getSourceNodeId();
                    long nodeId = node.getId();
                    // Inheritance needs a nonzero source id with content-area config and matching
                    // node properties; a source row not found by the batch lookup is passed as
                    // null and makes the comparison fail.
                    if (sourceNodeId != 0 && contentAreaEntriesMap.containsKey(sourceNodeId)
                            && nodePropertyCompare(node,sourceNodeIdMap.get(sourceNodeId),sourceNodeIdRolesMap)) {
                        if (scopeAreaEntriesMap.containsKey(sourceNodeId)) {
                            // The put stores the source's own list object under the new id, so
                            // in-memory edits to one list show in the other until the VO is
                            // serialized.
                            scopeAreaEntriesMap.put(nodeId, scopeAreaEntriesMap.get(sourceNodeId));
                        } else {
                            // The source has content config but no scope config, so the node gets
                            // an empty scope list and stays present in both maps.
                            scopeAreaEntriesMap.put(nodeId, Collections.emptyList());
                        }
                        contentAreaEntriesMap.put(nodeId, contentAreaEntriesMap.get(sourceNodeId));
                    } else {
                        // On any mismatch the node still gets entries in both maps, only empty
                        // ones, so it shows as configured with nothing rather than missing.
                        scopeAreaEntriesMap.put(nodeId, Collections.emptyList());
                        contentAreaEntriesMap.put(nodeId, Collections.emptyList());
                    }
                }
            }
        }

        //7、 将原流程中节点的权限数据清除
        // 将新流程产生的节点数据进行填充
        DynamicObjectCollection flowentry = perfWorkflowView.getModel().getEntryEntity("flowentry");
        // Only the first flowentry row with this flow id is used. If there is none, the
        // flow-to-node and node-to-assess-node bookkeeping below is skipped, although the area
        // maps were already edited above.
        DynamicObject flowEntryObj = flowentry.stream().filter(flowentryObj -> flowentryObj.getLong("flowid") == flowId).findFirst().orElse(null);
        if (flowEntryObj != null) {
            long flowid = flowEntryObj.getLong("flowid");
            long assessNodeId = flowEntryObj.getLong("passnode");
            boolean isDelete = flowEntryObj.getBoolean("isdelete");
            Map<Long, Long> flowNodeWithAssnodeMap = dynamicPermissionConfigVO.getFlowNodeWithAssnodeMap();
            // The row was matched on flowId, so flowid equals flowId here. A zero id skips the
            // removal of old node ids and only registers the new ones.
            if (flowid != 0) {
                //删除原流程的数据从各个集合容器中
                Set<Long> oldNodeIdSet = dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap().get(flowid);
                if (CollectionUtils.isNotEmpty(oldNodeIdSet)) {
                    for (Long oldNodeId : oldNodeIdSet) {
                        if (!isDelete && newNodeIdSet.contains(oldNodeId)) {
                            continue;
                        }
                        scopeAreaEntriesMap.remove(oldNodeId);
                        contentAreaEntriesMap.remove(oldNodeId);
                        flowNodeWithAssnodeMap.remove(oldNodeId);
                    }
                }
                //将流程从原先的容器中删除
                if (isDelete) {
                    dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap().remove(flowid);
                } else {
                    //插入新的流程数据到容器中
                    dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap().put(flowid, newNodeIdSet);
                    for (Long newNodeId : newNodeIdSet) {
                        // Every node of the flow maps to the assess node held in the row's
                        // passnode column.
                        flowNodeWithAssnodeMap.put(newNodeId, assessNodeId);
                    }
                }
            }else {
                //插入新的流程数据到容器中
                dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap().put(flowId, newNodeIdSet);
                for (Long newNodeId : newNodeIdSet) {
                    flowNodeWithAssnodeMap.put(newNodeId, assessNodeId);
                }
            }
        }
    }

    /**
     * Returns true only when the source row exists, has a node type equal to the node's type and
     * the same crossscore flag. For INDICATOR_AUDIT nodes, both sides must also have roles and
     * equal reviewercanedit flags on their first role. Example: matching type and crossscore on a
     * non-audit node gives true, while an INDICATOR_AUDIT node with no roles gives false.
     */
    private static boolean nodePropertyCompare(FlowNodeItemBo node, DynamicObject sourceNode, Map<Long, List<DynamicObject>> sourceNodeIdRolesMap) {
        boolean result = false;
        if(node != null && sourceNode != null){
            DynamicObject nodeType = sourceNode.getDynamicObject("nodetype");
            if(nodeType !=null){
                long nodeTypeId = nodeType.getLong("id");
                if(node.getNodeType()==nodeTypeId && node.isCrossScore()==sourceNode.getBoolean("crossscore")) {
                    if(NodeTypeConstants.INDICATOR_AUDIT==nodeTypeId){
                        List<DynamicObject> sourceNodeIdRoles = sourceNodeIdRolesMap.get(sourceNode.getLong("id"));
                        if(CollectionUtils.isNotEmpty(sourceNodeIdRoles) &&  CollectionUtils.isNotEmpty(node.getNodeRoleList())){
                            // Only the first role on each side is compared; the other roles do not
                            // affect the result.
                            boolean reviewercanedit = node.getNodeRoleList().get(0).isReviewerCanEdit();
                            boolean sourceNodeReviewercanedit = sourceNodeIdRoles.get(0).getBoolean("reviewercanedit");
                            if(reviewercanedit==sourceNodeReviewercanedit){
                                result=true;
                            }
                        }
                    }else{
                        result=true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 为界面上显示但缺少内容区域配置的结果确认节点，以及绩效评估节点，补充空的内容区域配置，
     * 更新缓存并重新加载该节点的动态权限
     * @param perfWorkflowView
     */
    public static void activityNodeChangeHandler(IFormView perfWorkflowView) {
        String dynamicPermissionCacheKey = perfWorkflowView.getPageCache().get("dynamic_permission_cache_key");
        if (HRStringUtils.isNotEmpty(dynamicPermissionCacheKey)) {
            DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
            String dynamicPermissionConfigVOJsonString = commonRegionCache.get(dynamicPermissionCacheKey);
            if (HRStringUtils.isNotEmpty(dynamicPermissionConfigVOJsonString)) {
                DynamicPermissionConfigVO dynamicPermissionConfigVO = JSON.parseObject(dynamicPermissionConfigVOJsonString, DynamicPermissionConfigVO.class);
                // The set holds only CONFIRM_PERFRESULT, so the membership test and the equality
                // test in the condition below check the same id.
                Set<Long> needHandleNodeIdSet = new HashSet<>((Collections.singletonList(PassNodeConstants.CONFIRM_PERFRESULT)));
                Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissionConfigVO.getContentAreaEntriesMap();
                Map<Long, Long> flowNodeWithAssnodeMap = dynamicPermissionConfigVO.getFlowNodeWithAssnodeMap();
                DynamicObjectCollection nodeDyns = perfWorkflowView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                for (DynamicObject nodeDyn : nodeDyns) {
                    Long assessNodeId = nodeDyn.getDynamicObject("node").getLong("id");
                    boolean isShow = nodeDyn.getBoolean("isshow");
                    // CONFIRM_PERFRESULT is handled only when its row is shown and it has no
                    // content-area entry yet. EVALUATE_PERF is handled on every call, shown or
                    // not, so its content areas are reset to an empty list each time.
                    if ((needHandleNodeIdSet.contains(assessNodeId) && assessNodeId.equals(PassNodeConstants.CONFIRM_PERFRESULT) && isShow && !contentAreaEntriesMap.containsKey(assessNodeId)) || assessNodeId.equals(PassNodeConstants.EVALUATE_PERF)) {
                        contentAreaEntriesMap.put(assessNodeId, Collections.emptyList());
                        // The activity node maps to itself as its own assess node.
                        flowNodeWithAssnodeMap.put(assessNodeId, assessNodeId);
                        // The cache is rewritten inside the loop, once per matching row, before
                        // the service call made for that node id.
                        commonRegionCache.put(dynamicPermissionCacheKey, JSON.toJSONString(dynamicPermissionConfigVO), 1, TimeUnit.DAYS);
                        new DynPermissionConfigService().getDynamicPermissionsWithNode(dynamicPermissionCacheKey, perfWorkflowView.getPageCache().get("assessFormId"),assessNodeId);
                    }
                }
            }
        }
    }


    /**
     * 处理汇总信息的方法
     * @param dynamicPermissionConfigVO 动态权限配置对象
     * @param nodeSelectedFlag 是否包含汇总评估和结果确认节点的布尔标志
     * @param commonRegionCache 分布式缓存对象
     * @param dynamicPermissionCacheKey 动态权限缓存的键
     * @param perfWorkflowView
     */
    public static void processSummaryInfo(DynamicPermissionConfigVO dynamicPermissionConfigVO, Map<Long, Boolean> nodeSelectedFlag, DistributeSessionlessCache commonRegionCache, String dynamicPermissionCacheKey,IFormView perfWorkflowView) {
        // Unlike the node-change handlers, the caller supplies the loaded VO, the cache and the
        // key here.
        boolean isExistNode = true;
        // 默认是存在节点的
        if (!nodeSelectedFlag.containsKey(1L) || !nodeSelectedFlag.get(1L).booleanValue()) {
            isExistNode = false;
        }
        // Without a SUMMARY_PERFORMANCE key neither node is touched, but the VO is still written
        // back below.
        if(nodeSelectedFlag.containsKey(PassNodeConstants.SUMMARY_PERFORMANCE)){
           if (nodeSelectedFlag.get(PassNodeConstants.SUMMARY_PERFORMANCE)){
               if(nodeSelectedFlag.containsKey(PassNodeConstants.CONFIRM_PERFRESULT) && nodeSelectedFlag.get(PassNodeConstants.CONFIRM_PERFRESULT)){
                   // The result-confirm node is changed only when its own flag is true; the
                   // evaluation-completed node is always changed in this branch.
                   processAreaEntries(dynamicPermissionConfigVO,  isExistNode,  PassNodeConstants.CONFIRM_PERFRESULT,perfWorkflowView);
               }
               processAreaEntries(dynamicPermissionConfigVO,  isExistNode,  PassNodeConstants.EVALUATION_COMPLETED,perfWorkflowView);
           } else {
               if(nodeSelectedFlag.containsKey(PassNodeConstants.CONFIRM_PERFRESULT) && nodeSelectedFlag.get(PassNodeConstants.CONFIRM_PERFRESULT)){
                   // The same rule applies on removal: result-confirm only when flagged,
                   // evaluation-completed always.
                   deleteSummaryArea( dynamicPermissionConfigVO,  PassNodeConstants.CONFIRM_PERFRESULT);
               }
               deleteSummaryArea( dynamicPermissionConfigVO,  PassNodeConstants.EVALUATION_COMPLETED);
           }
        }
        // Runs on every path, so the cache entry's one-day expiry restarts even when nothing
        // changed.
        commonRegionCache.put(dynamicPermissionCacheKey, JSON.toJSONString(dynamicPermissionConfigVO), 1, TimeUnit.DAYS);
    }

    /**
     * Scans from the end for the first summary-area entry. Before removing it, every other entry
     * with seq from 2 to 99 moves down by one, closing the gap at position 2. Example: A=1,
     * summary=2, B=3, C=100 becomes A=1, B=2, C=100. At most one summary entry is removed per
     * call.
     */
    private static void deleteSummaryArea(DynamicPermissionConfigVO dynamicPermissionConfigVO,Long activityNodeId){
        // 获取结果确认和结果完成节点的内容区域配置
        List<ContentAreaEntry> resultConfirmAreaEntries = dynamicPermissionConfigVO.getContentAreaEntriesMap().get(activityNodeId);
        for (int i = resultConfirmAreaEntries.size()-1; i > -1; i--) {
            if(PermissionAreaMap.SUMMARY_INFO_AREA == resultConfirmAreaEntries.get(i).getAreapageId()){
                // 先调整位置；
                for (int j = resultConfirmAreaEntries.size()-1; j > -1; j--) {
                    if(PermissionAreaMap.SUMMARY_INFO_AREA != resultConfirmAreaEntries.get(j).getAreapageId() && resultConfirmAreaEntries.get(j).getSeq() > 1 && resultConfirmAreaEntries.get(j).getSeq()<100){
                        resultConfirmAreaEntries.get(j).setSeq(resultConfirmAreaEntries.get(j).getSeq()-1);
                    }
                }
                resultConfirmAreaEntries.remove(i);
                break;
            }
        }
    }

    /**
     * 调整结果确认/考核完成节点的内容区域，补充汇总信息区域
     * @param dynamicPermissionConfigVO
     * @param isExistNode
     * @param activityNodeId
     * @param perfWorkflowView
     */
    private static void processAreaEntries(DynamicPermissionConfigVO dynamicPermissionConfigVO, boolean isExistNode,Long activityNodeId,IFormView perfWorkflowView) {
        // Looks up the activity node's content-area list and works on it in place.
        boolean isExistSummary = false;
        // 获取结果确认和结果完成节点的内容区域配置
        List<ContentAreaEntry> resultConfirmAreaEntries = dynamicPermissionConfigVO.getContentAreaEntriesMap().get(activityNodeId);
        // 遍历区域条目，检查是否存在汇总信息区域或应删除无汇总评估节点的区域
        for (int i = resultConfirmAreaEntries.size()-1; i > -1; i--) {
            // The loop runs backwards so that removing by index never skips the next entry. The
            // page id tested is the one addSummaryInfoArea gives a new summary area.
            if(PermissionAreaMap.SUMMARY_INFO_AREA == resultConfirmAreaEntries.get(i).getAreapageId()){
                isExistSummary=true;
            }else{
                // 如果不存在汇总评估节点，移除非汇总信息的区域条目
                if(!isExistNode){
                    // Without the flagged node, every non-summary area is removed, leaving the
                    // summary entry if there was one, otherwise an empty list.
                    resultConfirmAreaEntries.remove(i);
                }
            }
        }
        // 如果不存在汇总信息区域，调整其他区域的排序，并添加汇总信息区域
        if(!isExistSummary){
            if(isExistNode){
                for (int i = resultConfirmAreaEntries.size()-1; i > -1; i--) {
                    // Entries with seq 2 to 99 move up by one to free position 2. Example: A=1,
                    // B=2, C=3 becomes A=1, B=3, C=4, and the summary area then takes seq 2.
                    if(resultConfirmAreaEntries.get(i).getSeq() > 1 && resultConfirmAreaEntries.get(i).getSeq()<100){
                        resultConfirmAreaEntries.get(i).setSeq(resultConfirmAreaEntries.get(i).getSeq()+1);
                    }
                }
                // 存在汇总评估节点的默认情况，汇总信息区域默认放于序号2
                addSummaryInfoArea(resultConfirmAreaEntries,2,activityNodeId);
            } else {
                // Every other area was removed above, so the summary area is the only entry and
                // takes seq 1.
                addSummaryInfoArea(resultConfirmAreaEntries,1,activityNodeId);
            }
        }
        // 如果存在汇总评估节点且区域条目只有一个，补充结果确认/考核完成节点的其余区域
        if(isExistNode && resultConfirmAreaEntries.size()==1){
            // The assess form id comes from the parent view's data entity, so this path needs the
            // workflow view to have a parent view.
            long assessFormId = perfWorkflowView.getParentView().getModel().getDataEntity().getLong("assessform.id");
            resultConfirmAreaEntries.addAll(PresetPermissionUtils.processResultAndCompleteContentAreaExcludeSummary(dynamicPermissionConfigVO, assessFormId, activityNodeId));
        }
    }

    /**
     * Builds a content-area entry for the summary area at the given seq and appends it to the
     * list. Its modify and display flags and settings come from PermissionAreaMap, looked up by
     * the key built from the node id and area id.
     */
    private static void addSummaryInfoArea(List<ContentAreaEntry> areaEntries,Integer seq,Long activityNodeId){
        String areaName = ResManager.loadKDString("汇总信息区", "DynamicPermssionConfigCacheUtils_0", "opmc-epa-formplugin", new Object[0]);
        long areaRegId = PermissionAreaMap.SUMMARY_INFO_AREA;
        // The two zero arguments give the key for this node and area with no further qualifiers,
        // the same form the PermissionAreaMap lookups below are read with.
        String key = MapKeyUtils.getAreaCombineKey(activityNodeId, 0L, areaRegId, 0L);
        // 初始化区域条目的属性
        ContentAreaEntry areaEntry = new ContentAreaEntry();
        // 填充区域条目的信息
        areaEntry.setAreapageInsname(areaName);
        // The instance id and page id are both set to the area id, which is the value
        // deleteSummaryArea and processAreaEntries test to find this entry.
        areaEntry.setAreapageInsId(areaRegId);
        areaEntry.setAreapageId(areaRegId);
        areaEntry.setSeq(seq);
        areaEntry.setAreaModify(PermissionAreaMap.getAreaUpdate(key));
        areaEntry.setAreaDisplay(PermissionAreaMap.getAreaDisplay(key));
        areaEntry.setAreaDisplaySetting(PermissionAreaMap.getAreaDisplayMapValue(key));
        areaEntry.setAreaUpdateSetting(PermissionAreaMap.getAreaUpdateMapValue(key));
        // The new area starts with an empty field list.
        areaEntry.setFieldEntries(new ArrayList<>(10));
        // 将新创建的区域条目添加到结果列表中
        areaEntries.add(areaEntry);
    }

    /**
     * 多流程配置保存时，调用该方法将流程与流程权限关联
     * @param flowId
     * @param perfWorkflowView
     */
    public static void saveFlowPermission(long flowId,IFormView perfWorkflowView) {
        // Each missing step, whether the key, the cached JSON or the parsed VO, returns silently
        // without saving anything.
        String dynamicPermissionCacheKey = perfWorkflowView.getPageCache().get("dynamic_permission_cache_key");
        if (HRStringUtils.isEmpty(dynamicPermissionCacheKey)) {
            return;
        }
        DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
        String dynamicPermissionConfigVOJsonString = commonRegionCache.get(dynamicPermissionCacheKey);
        if (HRStringUtils.isEmpty(dynamicPermissionConfigVOJsonString)) {
            return;
        }
        DynamicPermissionConfigVO cacheVO = JSON.parseObject(dynamicPermissionConfigVOJsonString, DynamicPermissionConfigVO.class);
        // A parse that yields null also stops here, before the service is called.
        if (cacheVO == null) {
            return;
        }
        // 调用 saveFlowPermission 方法保存流程权限
        new DynPermissionConfigService().saveFlowPermission(cacheVO, flowId);
    }
}
