/*
 * Drives the edit and view page of an assessment activity's performance workflow. While loading,
 * it shows or hides tabs and process nodes by workflow type ("10" for performance, "20" for
 * interview) and by which nodes the activity contains. It also copies each node's custom name and
 * setting mode into form fields and the page cache, and embeds a node-template form in
 * customcontrolap. F7 selection of performance level and score system is narrowed to the
 * organisations the user has permission for. afterBindData snapshots the flowentry rows and a
 * concatenated "startValue" string into the page cache as a baseline, then clears the dirty flag.
 * copyFlowDefs, copyWorkFlows and updateWorkFlowEntryCache form a copy chain: definitions get new
 * ids, workflows are pointed at the new definitions, and perf-workflow entries are pointed at the
 * new workflows.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.formplugin.web.activitymanage.utils.ActivityTabsUtils;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.tips.ShowConfigTipsUtils;

/**
 * One instance is registered as the F7, tab-select and row-click listener, so every such event for
 * the registered controls arrives here; the constant interfaces are implemented only to bring
 * their names into scope.
 */
public final class ActivityPerfWorkFlowEdit extends HRDataBaseEdit
        implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, AssessRuleConstants, AssessProcessConstants, PerfWorkFlowConstants {

    private static final Log LOG = LogFactory.getLog(ActivityPerfWorkFlowEdit.class);


    private static final String CUSTOMCONTROLAP = "customcontrolap";
    protected static final String EPA_WORKFLOWTYPE = "epaworkflowtype";
    /**
     * Workflow type value for a performance flow; beforeBindData also treats an empty type as a
     * performance flow.
     */
    public static final String EPA_EVAWORKFLOW = "10";
    public static final String ITEM_ENTRY_ENTITY ="itementryentity";
    private static final String CARD_ENTRY_INFO_LAP = "cardentryinfolap";
    private static final String CHILDREN = "children";
    private static final String CURRENTAP = "currentap";
    /**
     * Workflow type value for an interview flow, which shows the perfinterview tab and hides the
     * performance-process tabs.
     */
    public static final String EPA_INTERVIEWWORKFLOW = "20";
    /**
     * Page-cache key whose value is the key of the shared-cache entry written by
     * initDynamicPermissionCache, not the permission data itself.
     */
    public static final String DYNAMIC_PERMISSION_CACHE_KEY = "dynamic_permission_cache_key";


    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        // Only delegates to the interface default, so a double-click adds no behaviour of its own.
        RowClickEventListener.super.entryRowDoubleClick(evt);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = getView().getParentView();
        // The main toolbar is hidden only when the parent view is an epa_scheme or epa_activity
        // page; opened any other way, or with no parent, it stays visible.
        if (parentView != null && ("epa_scheme".equals(parentView.getEntityId()) || "epa_activity".equals(parentView.getEntityId()))) {
            getView().setVisible(false, "tbmain");
        }
        // Reset to "no" on every bind, so the flag never carries over from an earlier bind of the
        // same page.
        this.getPageCache().put("change_entity_flag","no");
        //缓存自定义名称
        cacheCustomName();
        //根据流程类型，隐藏或显示对应页签和过程节点
        String workflowType = (String)this.getModel().getValue(EPA_WORKFLOWTYPE);
        // Three cases: "20" shows the interview tab and hides the performance tabs; any other
        // non-empty value other than "10" toggles nothing here; "10", null or empty hides the
        // interview tab and its node checkbox.
        if(!EPA_EVAWORKFLOW.equals(workflowType) && !HRStringUtils.isEmpty(workflowType)) {
            if(EPA_INTERVIEWWORKFLOW.equals(workflowType)) {
                //面谈流程，显示面谈绩效页签和过程
                this.getView().setVisible(Boolean.TRUE, new String[]{"perfinterview"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1", "targetformulate", "evalprocess",
                        "perfsum", "perfcalibration", "resultconfirm"});
            }
        }
        else {
            //绩效流程
            this.getView().setVisible(Boolean.FALSE, new String[]{"perfinterview", NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey()});
        }

        //插入历史数据时不允许修改流程类型
        Object option = this.getView().getFormShowParameter().getCustomParams().get("option");
        // For "insertdata_his" the workflow type is locked so that history inserts keep the type
        // they were opened with.
        if (null != option && "insertdata_his".equals(option.toString())) {
            this.getView().setEnable(Boolean.FALSE, new String[]{EPA_WORKFLOWTYPE});
        }

        // The activity id comes from the caller's custom parameters and is passed as given to both
        // node checks below.
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity.id");
        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        boolean isExistIndicatorNode =  assessActivityEntityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.SET_INDICATOR);
        boolean isExistEvaluateNode =  assessActivityEntityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.EVALUATE_PERF);

        //评估活动中未勾选目标制定或评估节点时，隐藏对应页签
        if(!isExistIndicatorNode){
            getView().setVisible(Boolean.FALSE, "targetformulate");
        }
        if(!isExistEvaluateNode){
            getView().setVisible(Boolean.FALSE, "evalprocess");
        }
        PerfParamConfigApplicationService perfParamConfAppService = new  PerfParamConfigApplicationService();
        String isPassNodeCanSet = perfParamConfAppService.getPerfCustomerParamConfig("EPA_ACTIVITYPASSNODECANSET"); //流程节点能否管理
        // Only the parameter value "1" shows the node-setting link and the container that hosts
        // the node template; any other value hides both.
        if(isPassNodeCanSet.equals("1")){
            getView().setVisible(Boolean.TRUE,"nodesettinglab","customcontrolap");
        }else{
            getView().setVisible(Boolean.FALSE,"nodesettinglab","customcontrolap");
        }
    }

    /**
     * String.valueOf turns a null field into the text "null", so a cached name is never absent,
     * only possibly "null".
     */
    private void cacheCustomName() {
        this.getPageCache().put("formulateTargetcustomname", String.valueOf(this.getModel().getValue("targetcustomname")));
        this.getPageCache().put("evaluateTargetcustomname", String.valueOf(this.getModel().getValue("evalcustomname")));
        this.getPageCache().put("sumTargetcustomname", String.valueOf(this.getModel().getValue("sumcustomname")));
        this.getPageCache().put("perfTargetcustomname", String.valueOf(this.getModel().getValue("perfcustomname")));
        this.getPageCache().put("interviewTargetcustomname", String.valueOf(this.getModel().getValue("interviewcustomname")));
        this.getPageCache().put("resultTargetcustomname", String.valueOf(this.getModel().getValue("resultcustomname")));
    }

    /**
     * 复制主流程及流程环节
     */
    protected DynamicObject[] copyFlowDefs(DynamicObject[] flowDefProc, long[] defIds) {
        // The output is parallel to the input: newFlowDefs[i] is copied from flowDefProc[i] and
        // gets defIds[i]. defIds must therefore be at least as long as flowDefProc, or indexing
        // fails.
        DynamicObject[] newFlowDefs = new DynamicObject[flowDefProc.length];
        int i = 0;
        FlowDefProcEntityService FLOW_DEF_PROC_ENTITY_SERVICE = new  FlowDefProcEntityService();
        for( DynamicObject oldFlowDef : flowDefProc){
            DynamicObjectCollection nodeentry = oldFlowDef.getDynamicObjectCollection("nodeentry");
            for( DynamicObject defNode : nodeentry){
                //记录源id
                defNode.set("sourcenodeid",defNode.getLong("id"));
            }
            DynamicObject newFlowDef = FLOW_DEF_PROC_ENTITY_SERVICE.generateEmptyDynamicObject();
            // Only id is excluded from the copy; the new id is then taken from defIds rather than
            // from the source.
            Set<String> ignoreKeys = new HashSet<>(Collections.singletonList("id"));
            HRDynamicObjectUtils.copy(oldFlowDef,newFlowDef,ignoreKeys);
            long id = defIds[i];
            newFlowDef.set("id",id);

            newFlowDefs[i] = newFlowDef;
            i++;
        }

        return  newFlowDefs;
    }



    /**
     * 复制流程
     */
    protected DynamicObject[] copyWorkFlows(DynamicObject[] workflows, long[] flowIds, Map<Long, Long> oldNewDefIdMap) {
        // One id batch covers every entry row of every workflow, so ids are fetched from the
        // sequence once instead of once per workflow.
        int flowEntrySize = Arrays.stream(workflows).mapToInt(p -> p.getDynamicObjectCollection("entryentity").size()).sum();
        long[] flowEntryIds = DBServiceHelper.genLongIds("t_pbs_workflowentry", flowEntrySize);
        DynamicObject[] newWorkflows = new DynamicObject[workflows.length];
        int i = 0;
        WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = new WorkFlowEntityService();
        for( DynamicObject oldWorkFlow : workflows){
            DynamicObject newWorkflow  = WORK_FLOW_ENTITY_SERVICE.generateEmptyDynamicObject();
            // id, masterid and name are not copied; id is assigned just below, while masterid and
            // name keep whatever the empty object holds.
            Set<String> ignoreKeys = new HashSet<>(Arrays.asList("id","masterid","name"));
            HRDynamicObjectUtils.copy(oldWorkFlow,newWorkflow,ignoreKeys);
            newWorkflows[i]=newWorkflow;
            long id = flowIds[i];
            newWorkflow.set("id",id);
            // Every copy starts with publish status "10" and enabled, whatever the source's status
            // was.
            newWorkflow.set("publishstatus","10");
            newWorkflow.set("enable",1);  //启用

            newWorkflow.set("sourceflowid",oldWorkFlow.getLong("id")); //记录源流程id
            //设置主流程环节id及流程定义
            for( DynamicObject aFlowEntry : newWorkflow.getDynamicObjectCollection("entryentity")){
                // The counter counts down from the total before each use, so ids are taken from
                // the end of the batch. Example: workflows with 3 and 2 rows give a total of 5;
                // the rows receive indexes 4,3,2 and then 1,0, so each id is used exactly once.
                -- flowEntrySize;
                aFlowEntry.set("id",flowEntryIds[flowEntrySize]);
                // The old definition id is swapped for its new one through the map; a definition
                // id missing from the map leaves the entry with null.
                aFlowEntry.set("flowdefproc",oldNewDefIdMap.get(aFlowEntry.getLong("flowdefproc")));
            }
            i++;
        }

        return newWorkflows;
    }

    /**
     * Renumbers perf-workflow entry rows in place: each row's flowid is remapped through
     * oldNewFlowIdMap (null when absent), and each row gets a fresh id in row order. The changed
     * rows are then written back into the model's entry cache.
     */
    protected void updateWorkFlowEntryCache(DynamicObjectCollection flowEntrys,Map<Long,Long> oldNewFlowIdMap ){
        int i = 0;
        long[] newPerfFlowEntryIds = DBServiceHelper.genLongIds("t_epa_perfworklowentry",flowEntrys.size());
        for (DynamicObject entry : flowEntrys) {
            Long newFlowId = oldNewFlowIdMap.get(entry.getLong("flowid"));
            entry.set("flowid",newFlowId);
            long newPerfFlowEntryId = newPerfFlowEntryIds[i++];
            entry.set("id",  newPerfFlowEntryId);
        }
        getModel().updateEntryCache(flowEntrys);
    }

    @Override
    public void initialize() {
        super.initialize();
        Tab control = (Tab) this.getView().getControl("activitycontenttabap");
        /**
         * 给Tab添加页签切换监听事件
         */
        control.addTabSelectListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A single click handler in this instance serves all five keys, including the save button.
        addClickListeners("vecsetting","flowedit","flowview","nodesettinglab", "save");
        // Row clicks on both the evaluation entry grid and the result-confirm grid go to this
        // instance.
        EntryGrid tbm = (EntryGrid) getControl("evalentryentity");
        tbm.addRowClickListener(this);

        EntryGrid tr = (EntryGrid) getControl("resultconfirmentry");
        tr.addRowClickListener(this);

        // 绑定F7按钮事件
        BasedataEdit sumperflevel = (BasedataEdit) getControl("sumperflevel");
        sumperflevel.addBeforeF7SelectListener(this);
        BasedataEdit scoresystem = (BasedataEdit) getControl("scoresystem");
        scoresystem.addBeforeF7SelectListener(this);

        Tab control = (Tab) this.getView().getControl("activitycontenttabap");
        /**
         * 给Tab添加页签切换监听事件
         */
        control.addTabSelectListener(this);


        // The card-entry container's clicks also go to this instance.
        Container CARD_ENTRY_SELECT = (Container) this.getView().getControl(CARD_ENTRY_INFO_LAP);
        CARD_ENTRY_SELECT.addClickListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The property name selects the base-data entity the permission filter is built for; any
        // other F7 field passes through unfiltered.
        String f7Name = beforeF7SelectEvent.getProperty().getName();
        // 绩效等级
        if ("sumperflevel".equals(f7Name)) {
            setF7Filter(beforeF7SelectEvent, "hbss_perflevel");
        }
        // 计分体系
        if ("scoresystem".equals(f7Name)) {
            setF7Filter(beforeF7SelectEvent, "hbss_scoresystem");
        }
    }

    private void setF7Filter(BeforeF7SelectEvent beforeF7SelectEvent, String entityId) {
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        // Existing ctrlstrategy filters are removed from the list's filters, and the
        // organisation-based base-data filter is added as a custom filter in their place.
        qFilters.removeIf(filter -> "ctrlstrategy".equals(filter.getProperty()));
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        // Gets the orgs the current user holds for epa_activity under this view's check-right app
        // and the given permission item; these orgs scope the base-data filter.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(
                RequestContext.get().getCurrUserId(), appId, "epa_activity", "47150e89000000ac");
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entityId, result.getHasPermOrgs(), true);
        beforeF7SelectEvent.getCustomQFilters().add(filter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // New entry rows are seeded only when the entry is null or empty, so rows that already
        // exist are kept.
        if (HRObjectUtils.isEmpty(dynamicObjectCollection)|| dynamicObjectCollection.size()==0) {
            initNewEntry();
        }
        initCartConfig(dynamicObjectCollection);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        // useOrg mirrors createorg every time data loads.
        this.getModel().setValue("useOrg", this.getModel().getValue("createorg"));//用于“使用组织”字段过滤范围控制
        initCartConfig(dynamicObjects);
        initTabCustome(dynamicObjects);
        // Runs after the tab fields are filled, and only does anything when the page was opened
        // with a dynamicpermission.id.
        initDynamicPermissionCache();
    }

    /**
     * 初始化动态权限缓存
     * 缓存key存放在页面缓存的DYNAMIC_PERMISSION_CACHE_KEY中，值存放在commonRegion共有缓存中
     */
    protected void initDynamicPermissionCache() {
        Long dynamicPermissionId = (Long) this.getView().getFormShowParameter().getCustomParam("dynamicpermission.id");
        if (dynamicPermissionId != null) {
            DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
            DynamicPermissionConfigVO dynamicPermissionConfigVO = dynPermissionConfigService.getDynamicPermissions(dynamicPermissionId, null);
            // 把dynamicPermissionConfigVO 加入共有缓存
            DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion");
            // The key joins page id, a literal and the permission id, so two pages, or two configs
            // on one page, never share an entry.
            String dynamicPermissionCacheKey = this.getView().getPageId() + "dynamicPermissionConfigVO" + dynamicPermissionId;
            this.getPageCache().put(DYNAMIC_PERMISSION_CACHE_KEY, dynamicPermissionCacheKey);
            // These three parts are nulled on the returned object before serialising, so the
            // cached JSON never contains them.
            dynamicPermissionConfigVO.setAssessForm(null);
            dynamicPermissionConfigVO.setPerfWorkflow(null);
            dynamicPermissionConfigVO.setExcuteScheme(null);
            // The shared-cache entry expires one day after being written.
            commonRegionCache.put(dynamicPermissionCacheKey, JSON.toJSONString(dynamicPermissionConfigVO), 1, TimeUnit.DAYS);
        }
    }

    /**
     * Each node row maps by node id to its tab's fields. Custom names are set for six nodes, and
     * setting modes only for target, evaluation and interview. Rows with any other node id are
     * ignored, and for a repeated node the last row wins.
     */
    protected void initTabCustome(DynamicObjectCollection dynamicObjects) {
        for( DynamicObject dyc : dynamicObjects){
            Long nodeId = dyc.getLong("node.id");
            if( nodeId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())){
                this.getModel().setValue("targetcustomname",dyc.get("customname"));
                this.getModel().setValue("targetsetmode",dyc.get("settingmode"));
            } else if( nodeId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())){
                this.getModel().setValue("perfcustomname",dyc.get("customname"));
            }else if( nodeId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())){
                this.getModel().setValue("resultcustomname",dyc.get("customname"));
            }else if( nodeId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())){
                this.getModel().setValue("evalcustomname",dyc.get("customname"));
                this.getModel().setValue("evalsetmode",dyc.get("settingmode"));
            }else if( nodeId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())){
                this.getModel().setValue("sumcustomname",dyc.get("customname"));
            }else if( nodeId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())){
                this.getModel().setValue("interviewcustomname",dyc.get("customname"));
                this.getModel().setValue("interviewsetmode",dyc.get("settingmode"));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        OperationStatus areaStatus = getAreaStatus();
        this.getView().setVisible(Boolean.FALSE, new String[]{CHILDREN});
        final String pageId = this.getView().getPageId();
        if (HRStringUtils.equals("true", getView().getPageCache().get("isShowAssForm"))) {
        } else if (OperationStatus.EDIT == areaStatus) {
            // The page id fills both id arguments. Edit and view status add differently labelled
            // tab entries, while a page-cache isShowAssForm of "true" adds none.
            ActivityTabsUtils.addEntryEntityItem(this.getView(), pageId, pageId,
                    ResManager.loadKDString("修改流程信息", "ActivityPerfWorkFlowEdit_0", "opmc-epa-formplugin", new Object[0]));
        } else if (OperationStatus.VIEW == areaStatus) {
            ActivityTabsUtils.addEntryEntityItem(this.getView(), pageId, pageId,
                    ResManager.loadKDString("流程信息", "ActivityPerfWorkFlowEdit_1", "opmc-epa-formplugin", new Object[0]));
        }
        showTabButton();

        if (OperationStatus.EDIT == areaStatus) {
            // The three add-flow buttons appear only in edit status and are hidden otherwise.
            this.getView().setVisible(Boolean.TRUE, "addflow","addtargetflow","addinterviewflow");
        } else {
            this.getView().setVisible(Boolean.FALSE, "addflow","addtargetflow","addinterviewflow");
        }

        // A JSON snapshot of the flowentry rows is stored as a big object under originFlowEntry
        // after binding, giving a baseline of the rows as loaded.
        this.getPageCache().putBigObject("originFlowEntry", SerializationUtils.toJsonString(this.getModel().getEntryEntity("flowentry")));

        // 渲染nodetpl
        renderNodeTpl();

        // Cleared after binding and template rendering so values set during load do not count as
        // user edits.
        this.getModel().setDataChanged(false);
        initTips();

        //获取页字段设置缓存的值用于判断字段是否设置变动
        setPageCache();
        // Only forms whose entity has a status field get "A", and the flag is cleared again so
        // this set does not mark the page changed.
        if (this.getModel().getDataEntityType().getAllFields().containsKey("status")) {
            this.getModel().setValue("status", "A");
            this.getModel().setDataChanged(false);
        }
    }

    private void setPageCache() {
        Object ismpsopexchange = this.getModel().getValue("ismpsopexchange");
        Object ismplevelexchange = this.getModel().getValue("ismplevelexchange");
        Object mplevelset = this.getModel().getValue("mplevelset");
        DynamicObject sumperflevel = (DynamicObject) this.getModel().getValue("sumperflevel");
        DynamicObject scoresystem = (DynamicObject) this.getModel().getValue("scoresystem");

        // Values are joined with no separator in a fixed order. Example: ismpsopexchange true,
        // ismplevelexchange true, mplevelset "2", level pk 100, score pk 200 gives
        // "truetrue2100200". With ismplevelexchange false and no level or score, the result is
        // just "truefalse".
        String startValue = String.valueOf(ismpsopexchange) + ismplevelexchange;
        if(Boolean.TRUE.equals(ismplevelexchange)){
            startValue += mplevelset;
        }
        if(sumperflevel !=null){
            startValue +=sumperflevel.getPkValue();
        }
        if(scoresystem != null){
            startValue += scoresystem.getPkValue();
        }
        this.getView().getPageCache().put("startValue",startValue);
    }

    protected void initTips() {
        //字段提示
        Map<String, Set<String>> tipsMap = ShowConfigTipsUtils.getTipsByFormId("epa_perfworkflow");
        tipsMap.forEach((key, value) -> {
            // Fields with no tip text are skipped, so their metadata is left untouched.
            if (0 == value.size()) {
                return;
            }
            Map<String, Object> textProps = new HashMap<>(16);
            Tips textTips = new Tips();
            textTips.setType("text");
            // Only the first text in the set's iteration order is shown, even when a field has
            // several tips.
            textTips.setContent(new LocaleString(value.toArray(new String[0])[0]));
            textProps.put("tips", textTips);
            this.getView().updateControlMetadata(key, textProps);
        });
    }

    protected void renderNodeTpl() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_activity_nodetpl");
        showParameter.setShowTitle(false);
        // The template form opens inside CUSTOMCONTROLAP with this area's status, so it is
        // editable only when this form is.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(CUSTOMCONTROLAP);
        showParameter.setStatus(getAreaStatus());
        Map<String, String> customParams = new HashMap<>();
        // elementId joins the container key with this page's id, so the key is unique per page.
        customParams.put("elementId", CUSTOMCONTROLAP + this.getView().getPageId());
        showParameter.getOpenStyle().setCustParam(customParams);
        showParameter.setHasRight(true);
        // LinkedHashMap keeps entry-row order, mapping node id to isshow; a repeated node id keeps
        // its first position but its last value.
        Map<Long, Boolean> checkBoxMap = new LinkedHashMap<>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entryEntity) {
            checkBoxMap.put(entry.getDynamicObject("node").getLong("id"), entry.getBoolean("isshow"));
        }
        showParameter.setCustomParam(EPA_WORKFLOWTYPE, this.getModel().getValue(EPA_WORKFLOWTYPE));
        showParameter.setCustomParam("checkBoxInitMap", checkBoxMap);
        showParameter.setCustomParam("activity.id", this.getView().getFormShowParameter().getCustomParam("activity.id"));
        //缓存勾选初始化数据
        this.getPageCache().put("oldPerfWorkflowEntryMapStr", JSONObject.toJSONString(checkBoxMap));
        this.getView().showForm(showParameter);
    }

    private void showTabButton() {
        String option = (String) this.getView().getFormShowParameter().getCustomParam("option");
        // History-version views hide the enable and disable buttons; other options leave them
        // alone.
        if (HRStringUtils.equals(option, "showhisversion")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_disable", "bar_enable"});
        }
        showTabMenu();
        addViewShowSubmit();
        OperationStatus areaStatus = getAreaStatus();
        // The save button is only ever made visible here in edit status; in other statuses this
        // method leaves it as it was.
        if (OperationStatus.EDIT == areaStatus) {
            this.getView().setVisible(Boolean.TRUE, "bar_save");
        }
    }

}
