/*
 * Rebuilds a permission-setting form in three linked layers: activity cards taken from a
 * performance workflow's entries, a "workflow" combo listing the business flows for one activity,
 * and node cards for the flow chosen in that combo. addAllCard drives the order: activity cards
 * first, then the combo for the first activity that exists (node 1, then EVALUATE_PERF, then
 * SUMMARY_PERFORMANCE), then node cards read from the combo's value. State passes through the page
 * cache ("workflow", "isContainAct", "workFlowNodeMapPageCache") and through custom show
 * parameters. When "FromWhere" is "WorkFlow", flows and node ids come from the caller's parameters
 * and a distributed cache instead of the stored workflow data.
 */
package kd.opmc.epa.formplugin.web.permission;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

/**
 * Acts as both the form plugin and the listener for row clicks and F7 selection; every helper
 * shown here is private and works on this form's model, view and page cache.
 */
public final class ActivityPermissionSetFormPlugin extends HRDataBaseEdit implements RowClickEventListener, BeforeF7SelectListener {

    /**
     * 选中第一个环节卡片
     */
    private void chooseFirstActCard(){

        //存在环节卡片时选中第一张，否则手动触发一次完成考核的点击事件
        String isContainAct =(String) getView().getPageCache().get("isContainAct");
        // "isContainAct" is written by dealWithActivitySetter, so this must run after
        // addActivityCard; a missing key counts as false.
        if("true".equals(isContainAct)){
            CardEntry nodeCard = this.getControl("actentryentity");
            // Index 0 is the first activity row that dealWithActivitySetter added, and that row is
            // already flagged as selected.
            nodeCard.selectCard(0);
        }else{
            // With no activity cards, this plugin is registered on the "finishassess" label so the
            // click fired below reaches its own click handling.
            Label finishassessflex= this.getView().getControl("finishassess");
            if (finishassessflex instanceof ISuportClick) {
                ((ISuportClick)finishassessflex).addClickListener(this);
            }
            finishassessflex.click();
        }
    }


    /**
     * 添加所有卡片
     */
    private void addAllCard() {
        //重绘环节卡片
        addActivityCard();

        //默认选中第一个节点卡片流程
        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
        // The cast unboxes the parameter, so "activityId" must be passed as a Long; a missing
        // value throws instead of falling through.
        long activityId = (long)this.getView().getFormShowParameter().getCustomParam("activityId");

        //判断是否存在绩效指标环节，如果存在则默认选中
        boolean isExistFomulateNode = activityEntityService.judgeIsExistSpecifiedActivity(activityId, 1L);
        if (isExistFomulateNode) {
            buildWorkFlow(1L);
        } else {
            //不存在制订绩效指标，判断是否存在绩效评估节点，如果存在则默认选中绩效评估
            boolean isExistEvaluateNode = activityEntityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.EVALUATE_PERF);
            if (isExistEvaluateNode) {
                buildWorkFlow(PassNodeConstants.EVALUATE_PERF);
            } else {
                //判断是否存在汇总绩效环节
                boolean isExistSumNode = activityEntityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.SUMMARY_PERFORMANCE);
                if (isExistSumNode) {
                    buildWorkFlow(PassNodeConstants.SUMMARY_PERFORMANCE);
                }
            }
        }

        // Runs last because dealWithNodeSetter reads the "workflow" value that buildWorkFlow has
        // just set.
        addNodeCard();
    }

    /**
     * 重绘节点卡片
     */
    private void addNodeCard() {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // Rows are rebuilt inside beginInit/endInit as one batch, and updateView then pushes the
        // new entry to the page.
        model.beginInit();

        //构建节点字段和对应值
        TableValueSetter setter = new TableValueSetter();
        //处理节点信息
        dealWithNodeSetter(setter);
        //批量生成节点卡片
        model.deleteEntryData("nodeentryentity");
        model.batchCreateNewEntryRow("nodeentryentity", setter);
        model.endInit();
        this.getView().updateView("nodeentryentity");
    }

    /**
     * 处理节点信息
     */
    private void dealWithNodeSetter(TableValueSetter setter) {
        // Each row is (node id, selected flag, 1-based display order), matching the order of the
        // values passed to addRow.
        setter.addField("flownode");
        setter.addField("isnodeselected");
        setter.addField("nodeseq");
        //是否设置选中
        int seq = 0;
        Object workflow = getModel().getValue("workflow");
        if (!ObjectUtils.isEmpty(workflow)) {
            // Reads the model value again and casts it to String, so the combo value must hold the
            // flow id as a numeric string.
            long workflowId = Long.parseLong((String) this.getModel().getValue("workflow"));
            Object fromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
            //获取流程对应的全部节点ids
            FlowDefProcDomainService flowDefProcDomainService = new FlowDefProcDomainService();
            // From the workflow page, node ids come from a config object stored as JSON in the
            // distributed "commonRegion" cache under the key passed as "permissCacheKey".
            if (!HRObjectUtils.isEmpty(fromWhere) && fromWhere.equals("WorkFlow")) {
                DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey(
                    "commonRegion"));
                String permissCacheKey = (String)this.getView().getFormShowParameter().getCustomParam("permissCacheKey");
                String dynamicPermissionString = (String)commonRegionCache.get(permissCacheKey);
                DynamicPermissionConfigVO dynamicPermissionConfigVO = JSON.parseObject(dynamicPermissionString,
                    DynamicPermissionConfigVO.class);
                // Falls back to every node definition of the flow when the config has no map, no
                // entry for this flow, or an empty set.
                if (dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap()!=null && dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap()
                    .get(workflowId)!=null && dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap().get(workflowId).size()>0){
                    Set<Long> allDefNodes = dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap().get(workflowId);
                    // The set carries no order, so the ids are copied and sorted ascending; for
                    // example {9, 2, 5} becomes rows (2, true, 1), (5, false, 2), (9, false, 3).
                    List<Long> defNodesList = allDefNodes.stream().collect(Collectors.toList());
                    Collections.sort(defNodesList);
                    for (int i = 0; i < defNodesList.size(); i++) {
                        setter.addRow(new Object[]{defNodesList.get(i), seq == i, i+1});
                    }
                }else {
                    // Rows follow the order the domain service returns, keyed by each node
                    // definition's primary key.
                    DynamicObjectCollection allNodeDefs = flowDefProcDomainService.getAllNodeDefByWorkflowId(workflowId);
                    for (int i = 0; i < allNodeDefs.size(); i++) {
                        setter.addRow(new Object[]{((DynamicObject)allNodeDefs.get(i)).getPkValue(), seq == i, i + 1});
                    }
                }
            }else{
                DynamicObjectCollection allNodeDefs = flowDefProcDomainService.getAllNodeDefByWorkflowId(workflowId);
                for (int i = 0; i < allNodeDefs.size(); i++) {
                    setter.addRow(new Object[]{((DynamicObject)allNodeDefs.get(i)).getPkValue(), seq == i, i + 1});
                }
            }

        }
    }

    /**
     * 构建业务流程控件
     */
    private void buildWorkFlow(Long actId) {
        // The page cache must hold the performance workflow id under "workflow" as a numeric
        // string; a null or non-numeric value makes parseLong throw.
        String workflowCache = (String)this.getView().getPageCache().get("workflow");
        long perfWorkFlowId = Long.parseLong(workflowCache);
        PerfWorkFlowDomainService perfWorkFlowDomainService = new PerfWorkFlowDomainService();
        DynamicObject workFlowDynObj = perfWorkFlowDomainService.loadSingleWorkFlow(perfWorkFlowId);

        //获取业务流程实体
        DynamicObjectCollection flowEntryEntity = workFlowDynObj.getDynamicObjectCollection("flowentry");
        Set<String> flowIdSet = new HashSet<>(16);
        List<ComboItem> combos = new ArrayList<>(10);
        //绩效业务流程排序，缺省流程放在第一个，之后按照id排序
        List<DynamicObject> flowColls = new ArrayList<>(10);
        if (!HRObjectUtils.isEmpty(flowEntryEntity) && flowEntryEntity.size() > 0) {
            // The sort key is a string such as "false;7" for a default flow and "true;3" for the
            // rest, so defaults come first because "false" < "true". Ids are then compared as
            // text, so "true;10" sorts before "true;9".
            flowColls = flowEntryEntity.stream().sorted(Comparator.comparing(obj -> !obj.getBoolean("isdefaultflow")
                + ";" + obj.getLong("id"))).collect(Collectors.toList());
        }


        //如果不存在目标和评估这两个节点时，只指度评估考核任务，跳过业务流程
        Boolean isContainTarOrEval = false;
        Object fromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
        // Outside the workflow page, flows are listed only when a visible SET_INDICATOR or
        // EVALUATE_PERF entry exists; otherwise the combo is left empty.
        if (HRObjectUtils.isEmpty(fromWhere) || !fromWhere.equals("WorkFlow")){
            DynamicObjectCollection actColls = workFlowDynObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject act: actColls) {
                // Both checks are needed: a matching node whose entry is hidden does not count.
                if (act.getLong("node.id") == PassNodeConstants.SET_INDICATOR || act.getLong("node.id") == PassNodeConstants.EVALUATE_PERF){
                    if (act.getBoolean("isshow")){
                        isContainTarOrEval = true;
                        break;
                    }
                }
            }
        }else {
            String selectAct = (String)this.getView().getFormShowParameter().getCustomParam("selectAct");
            // From the workflow page, only the "selectAct" values "1" and "4" enable the combo;
            // any other value, or none, leaves it empty.
            if (!HRObjectUtils.isEmpty(selectAct) && ("1".equals(selectAct) || "4".equals(selectAct))){
                isContainTarOrEval = true;
            }
        }

        if (isContainTarOrEval) {
            WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
            // From the workflow page, the combo holds exactly one item: the flow whose id was
            // passed as "WorkFlow", a Long parameter.
            if (!HRObjectUtils.isEmpty(fromWhere) && fromWhere.equals("WorkFlow")) {
                Long pbsWorkFlowId = (Long)this.getView().getFormShowParameter().getCustomParam("WorkFlow");
                DynamicObject workflow = workFlowApplicationService.getWorkflowById(pbsWorkFlowId);
                Map<Long, Long> flowIdMap = (Map)this.getView().getFormShowParameter().getCustomParam("flowIdMap");
                if (!HRObjectUtils.isEmpty(workflow) && !flowIdSet.contains(String.valueOf(workflow.getPkValue()))) {
                    String name = workflow.getString("name");
                    // When "flowIdMap" maps this flow to another id, that other flow's name is
                    // shown, but the item's id and value stay the passed flow's key.
                    if (!HRObjectUtils.isEmpty(flowIdMap) && !HRObjectUtils.isEmpty(flowIdMap.get(pbsWorkFlowId))) {
                        DynamicObject workflowByIdObj = workFlowApplicationService.getWorkflowById(flowIdMap.get(pbsWorkFlowId).longValue());
                        name = workflowByIdObj.getString("name");
                    }
                    ComboItem item = new ComboItem();
                    item.setId(String.valueOf(workflow.getPkValue()));
                    item.setCaption(new LocaleString(name));
                    item.setValue(String.valueOf(workflow.getPkValue()));
                    combos.add(item);
                }
            } else {
                // Only flow entries bound to the activity passed in as actId add items, and they
                // keep the default-first order of flowColls.
                for (DynamicObject flowEntry : flowColls) {
                    if (flowEntry.getLong("passnode") == actId){
                        Boolean isPublishAndEnable = Boolean.FALSE;
                        Long flowId = flowEntry.getLong("flowid");
                        if (!HRObjectUtils.isEmpty(fromWhere) && fromWhere.equals("WorkFlow")) {
                            DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey(
                                "commonRegion"));
                            String permissCacheKey = (String)this.getView().getFormShowParameter().getCustomParam("permissCacheKey");
                            String dynamicPermissionString = (String)commonRegionCache.get(permissCacheKey);
                            DynamicPermissionConfigVO dynamicPermissionConfigVO = JSON.parseObject(dynamicPermissionString,
                                DynamicPermissionConfigVO.class);
                            if (dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap()!=null &&!dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap()
                                .containsKey(flowId)) {
                                flowId = flowEntry.getLong("flowid");
                            }
                        }
                        //流程在删除标记中标为未删除时，按发布和启用状态加入下拉
                        Map<Long, Boolean> flowDeleteMap = (Map)this.getView().getFormShowParameter().getCustomParam("flowDeleteMap");
                        // Flows marked as not deleted in "flowDeleteMap" are checked against the
                        // flow record's publishstatus of 20 and enable of 1. A flow with no entry,
                        // or one marked true, falls through to the entry-level check below.
                        if (!HRObjectUtils.isEmpty(flowDeleteMap) && flowDeleteMap.get(flowId) != null && !flowDeleteMap.get(flowId)){
                            DynamicObject workflow = workFlowApplicationService.getWorkflowById(flowId);
                            if (!ObjectUtils.isEmpty(workflow)) {
                                if (!HRObjectUtils.isEmpty(fromWhere) && fromWhere.equals("WorkFlow")) {
                                    isPublishAndEnable = Boolean.TRUE;
                                } else if (workflow.getInt("publishstatus") == 20 && workflow.getInt("enable") == 1) {
                                    isPublishAndEnable = Boolean.TRUE;
                                }
                                if (isPublishAndEnable) {
                                    // flowIdSet keeps the ids added on this path; the
                                    // workflow-page branch above reads it when deciding whether to
                                    // add its item.
                                    flowIdSet.add(String.valueOf(workflow.getPkValue()));
                                    String name = workflow.getString("name");
                                    ComboItem item = new ComboItem();
                                    item.setId(String.valueOf(workflow.getPkValue()));
                                    item.setCaption(new LocaleString(name));
                                    item.setValue(String.valueOf(workflow.getPkValue()));
                                    combos.add(item);
                                }
                            }

                            // Skips the entry-level check so the same flow is not judged, and
                            // added, a second time.
                            continue;
                        }
                        if (flowEntry.getLong("passnode") == actId){
                            DynamicObject workflow = workFlowApplicationService.getWorkflowById(flowEntry.getLong("flowid"));
                            // This path uses the entry's own "isenable" flag instead of the flow
                            // record's enable field, and still requires publishstatus 20.
                            if (!ObjectUtils.isEmpty(workflow) && workflow.getInt("publishstatus") == 20 && flowEntry.getBoolean("isenable")){
                                String name = workflow.getString("name");
                                ComboItem item = new ComboItem();
                                item.setId(String.valueOf(workflow.getPkValue()));
                                item.setCaption(new LocaleString(name));
                                item.setValue(String.valueOf(workflow.getPkValue()));
                                combos.add(item);
                            }
                        }
                    }

                }
            }
        }

        //设置下拉值
        ComboEdit comboEdit = this.getControl("workflow");
        comboEdit.setComboItems(combos);

        //判断当前是否是点击其它节点卡片重新选择流程，如果是则根据pageCache里面的Map选择对应流程，反之默认选第一个
        String workflowMapString = (String)this.getView().getPageCache().get("workFlowNodeMapPageCache");
        // The cached map holds activity-id strings mapped to flow-id strings; for example
        // {"4":"123"} makes activity 4 select flow 123.
        Map workflowMap = JSON.parseObject(workflowMapString, Map.class);
        //首先还原流程设置为空
        getModel().setValue("workflow", null);
        if (workflowMap != null) {
            // A remembered choice for this activity wins over the first combo item; with no entry,
            // the first item, which is the default flow, is chosen.
            if (workflowMap.get(String.valueOf(actId)) != null) {
                // This sets a Long, while the first-item branch sets the item's String id;
                // dealWithNodeSetter later casts the value to String.
                getModel().setValue("workflow", Long.parseLong((String)workflowMap.get(String.valueOf(actId))));
            } else {
                if (combos != null && combos.size() > 0) {
                    getModel().setValue("workflow", combos.get(0).getId());
                }
            }
        } else {
            if (combos != null && combos.size() > 0) {
                getModel().setValue("workflow", combos.get(0).getId());
            }
            // On first use an empty map is stored, so later calls take the lookup branch above.
            Map<String, String> flowNodeMap = Maps.newHashMapWithExpectedSize(2);
            String flowNodeMapString = JSON.toJSONString(flowNodeMap);
            this.getView().getPageCache().put("workFlowNodeMapPageCache", flowNodeMapString);
        }

        this.getView().updateView("workflow");
    }

    /**
     * 重绘测评活动环节卡片
     */
    private void addActivityCard() {
        // Same batch rebuild as addNodeCard, applied to the activity entry "actentryentity".
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();

        //构建节点字段和对应值
        TableValueSetter setter = new TableValueSetter();

        //处理综合绩效环节的信息
        dealWithActivitySetter(setter);
        //批量生成节点卡片
        model.deleteEntryData("actentryentity");
        model.batchCreateNewEntryRow("actentryentity", setter);
        model.endInit();
        this.getView().updateView("actentryentity");
    }

    /**
     * 处理综合绩效环节的信息
     */
    private void dealWithActivitySetter(TableValueSetter setter) {
        setter.addField("activitynode");
        setter.addField("isactselected");
        setter.addField("activityname");

        // Reloads the same performance workflow that buildWorkFlow uses, keyed by the "workflow"
        // page cache value.
        String workflowCache = (String)this.getView().getPageCache().get("workflow");
        long perfWorkFlowId = Long.parseLong(workflowCache);
        PerfWorkFlowDomainService perfWorkFlowDomainService = new PerfWorkFlowDomainService();
        DynamicObject workFlowDynObj = perfWorkFlowDomainService.loadSingleWorkFlow(perfWorkFlowId);

        //获取综合绩效环节的实体
        DynamicObjectCollection workEntryEntity = workFlowDynObj.getDynamicObjectCollection("entryentity");
        // Maps node id to its custom name, with null turned into an empty string; when a node
        // appears twice, the later entry's name is kept.
        Map<Long, String> nodeNameMap = (Map)workEntryEntity.stream().collect(
            Collectors.toMap(data -> data.getDynamicObject("node").getLong("id"),
                data -> data.getString("customname") == null?"":data.getString("customname"),
                (key1, key2) -> key2));

        // Reset to "false" before scanning, so a rebuild that finds no shown activity clears a
        // stale "true".
        getView().getPageCache().put("isContainAct","false");

        // Only these three node kinds become activity cards; other entries are ignored.
        long[] ids = {PassNodeConstants.SET_INDICATOR, PassNodeConstants.EVALUATE_PERF,
            PassNodeConstants.CONFIRM_PERFRESULT};
        //是否设置选中
        int seq = 0;
        // actseq counts the rows actually added, so the first shown matching entry gets the
        // selected flag even if skipped entries come before it.
        int actseq = 0;
        for (int i = 0; i < workEntryEntity.size(); i++) {
            int index = i;
            if (Arrays.stream(ids).anyMatch(actId -> actId == ((DynamicObject)workEntryEntity.get(index))
                .getLong("node.id"))) {
                // Hidden entries add no card and do not set "isContainAct".
                if (((DynamicObject)workEntryEntity.get(index)).getBoolean("isshow")){
                    getView().getPageCache().put("isContainAct","true");
                    long id = ((DynamicObject)workEntryEntity.get(i)).getLong("node.id");
                    // Each row is (node id, selected flag, display name); the name comes from
                    // nodeNameMap, so a duplicated node shows the last entry's custom name.
                    setter.addRow(new Object[]{id, seq == actseq, nodeNameMap.get(id)});
                    actseq++;
                }
            }
        }
    }


}
