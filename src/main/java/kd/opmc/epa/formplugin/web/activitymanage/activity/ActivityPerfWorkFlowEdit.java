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
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFSequenceFlow;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeWorkFlowTypeEnum;
import kd.opmc.epa.common.enums.assessrule.EvalProcessOperationEnum;
import kd.opmc.epa.common.enums.per.GradeRuleSrcEnum;
import kd.opmc.epa.common.vo.PerfWorkflowBO;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.formplugin.web.activitymanage.utils.ActivityTabsUtils;
import kd.opmc.epa.formplugin.web.utils.NodeCheckBoxMapUtils;
import kd.opmc.epa.formplugin.web.utils.permission.AssActivityPermissionUtils;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.application.service.assessnode.AssessNodeApplicationService;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;
import kd.opmc.pbs.business.tips.ShowConfigTipsUtils;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

/**
 * One instance is registered as the F7, tab-select and row-click listener, so every such event for
 * the registered controls arrives here; the constant interfaces are implemented only to bring
 * their names into scope.
 */
public final class ActivityPerfWorkFlowEdit extends HRDataBaseEdit
        implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, AssessRuleConstants, AssessProcessConstants, PerfWorkFlowConstants {

    /**
     * Used only by validate, to record a failed cache read before the exception is rethrown.
     */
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
            newFlowDef.set("id",defIds[i]);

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
            newWorkflow.set("id",flowIds[i]);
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
            entry.set("id",  newPerfFlowEntryIds[i++]);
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
        EntryGrid evalEntryGrid = (EntryGrid) getControl("evalentryentity");
        evalEntryGrid.addRowClickListener(this);

        EntryGrid resultConfirmGrid = (EntryGrid) getControl("resultconfirmentry");
        resultConfirmGrid.addRowClickListener(this);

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
            DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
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

    /*
     * Edit-form plugin for an assessment activity's performance workflow settings. It guards the save
     * and submit buttons, reacts to field changes, and keeps the activity entry grid, tabs and option
     * fields in step. beforeClick runs the permission, activity-row and workflow-publication checks in
     * that order and cancels the click at the first failure; checkFlowEntry matches the ticked
     * activity rows against the flowentry rows and their workflow records. propertyChanged copies
     * checkbox changes from the flexpanelap_config panel into the entryentity rows and toggles
     * visibility and must-input on the score system and level fields. For epaworkflowtype it rebuilds
     * the grid through dealSwitchEpaWorkflowType and initNewEntry. The page cache is shared state: it
     * maps checkbox keys to tab ids, holds open workflow page ids, and carries flags such as
     * activityNodeHaveChange and isShowAssForm.
     *
     * 考核活动绩效流程编辑插件
     */

    /**
     * 设置提交审核按钮可见性
     */
    private void addViewShowSubmit() {
        //如果设置是需要提交审核，且单据状态可提交，则显示审核按钮
        DynamicObject dynamicObject = getModel().getDataEntity();
        // The form id selects which audit setting HRBaseDataConfigUtil.getAudit reads.
        String formId = this.getView().getFormShowParameter().getFormId();
        // 判断是否需要审核
        boolean isShow = (HRStringUtils.equals("A", dynamicObject.getString("status")) || HRStringUtils.equals(
            "B", dynamicObject.getString("status"))) && HRBaseDataConfigUtil.getAudit(formId);
        // Both the submit and unsubmit buttons are shown only when status is "A" or "B" and the
        // audit setting is on; otherwise both are hidden together.
        this.getView().setVisible(isShow, new String[] {"bar_submit", "bar_unsubmit"});
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        //增加判断当前用户是否有对应权限
        String opKey = ((Control)evt.getSource()).getKey();
        // Only the save and submit controls are checked; every other button goes through once the
        // base handler has run.
        if (HRStringUtils.equals("save", opKey) || HRStringUtils.equals("submit", opKey)) {
            // Permission is checked first, so a user without rights sees no content messages;
            // cancelling the event keeps the click from reaching the operation.
            if (!AssActivityPermissionUtils.checkActivityPerfWorkflowPermission(getView())){
                evt.setCancel(true);
                return;
            }

            //校验业务流程不能为空
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // At least one row must have isshow ticked. An empty grid also fails, since anyMatch
            // on an empty stream returns false.
            boolean anyConfig = entryEntity.stream().anyMatch(e -> e.getBoolean("isshow"));
            if (!anyConfig) {
                getView().showTipNotification(ResManager.loadKDString("请选择“绩效业务活动”。", "ActivityPerfWorkFlowEdit_2", "opmc-epa-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            /*
             * “绩效评估”和“结果汇总”必须启用一个活动
             */
            String workflowType = (String) getModel().getValue("epaworkflowtype");
            // For any type other than "20", including null, at least one ticked row must be the
            // evaluation-process or result-summary node; for example, ticking only the
            // target-formulation row cancels the save. Type "20" skips this check because
            // initNewEntry gives that type only the INTERVIEW_PERFORMANCE node.
            if (!"20".equals(workflowType)) {
                boolean mustConfig = false;
                List<Long> mustNodeIdList = Arrays.asList(NodeTabMapEnum.EVAL_PROCESS.getNodeId(), NodeTabMapEnum.PERF_SUM.getNodeId());
                for (DynamicObject node : entryEntity) {
                    if (node.getBoolean("isshow") && mustNodeIdList.contains(node.getLong("node_id"))) {
                        mustConfig = true;
                        break;
                    }
                }
                if (!mustConfig) {
                    getView().showTipNotification(ResManager.loadKDString("绩效流程中缺少关键活动：“绩效评估”、“结果汇总”，2个业务活动至少保留一个。",
                        "ActivityPerfWorkFlowEdit_3", "opmc-epa-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }

            // 判断流程是否发布，如果未发布提示流程未发布，不能保存或者提交
            if (checkFlowEntry()) {
                evt.setCancel(true);
            }

        }
    }

    /**
     * Opens the epa_selectassfrom modal only when the activity named by the activity.id custom
     * parameter has no assessform and no assessFormId is cached, and returns true when it opened
     * the dialog. The result comes back to this plugin's close callback under the
     * epa_selectassfrom action id. Meanwhile the host page is switched to view status and
     * refreshed, and isShowAssForm is cached.
     */
    public boolean showSelectForm() {
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity.id");
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject activityObj = assessActivityApplicationService.queryOne(activityId);
        DynamicObject assessForm = activityObj.getDynamicObject("assessform");
        if (ObjectUtils.isEmpty(assessForm) && HRStringUtils.isEmpty(getView().getPageCache().get("assessFormId"))) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_selectassfrom");
            CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
            // The caption passes the localized default label through the custom terminology
            // service, so a configured custom term replaces the default wording.
            showParameter.setCaption(customTerminologyDomainService.getCusTerminology(
                ResManager.getLocaleString("评估表单", "ActivityPerfWorkFlowEdit_0", "opmc-epa-formplugin").getLocaleValue()));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter
                .setCloseCallBack(new CloseCallBack(this, "epa_selectassfrom"));
            getView().showForm(showParameter);
            getView().getPageCache().put("isShowAssForm", "true");
            getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            getView().updateView();
            return true;
        }
        return false;
    }

    /**
     * 判断流程是否发布
     * 
     * @return true 未发布
     */
    private boolean checkFlowEntry() {
        // With no flowentry rows there is nothing to check, so the method returns false and the
        // save goes ahead.
        DynamicObjectCollection flowEntry = getModel().getEntryEntity("flowentry");
        // Only workflows linked to a ticked activity are checked. Flowentry rows are matched by
        // passnode against the ticked node ids, and their flowid values are collected. A workflow
        // counts as unpublished when its publishstatus is not "20". For example, if rows link
        // flows 1 and 2 to ticked nodes and only flow 2 is published, flow 1 alone is reported.
        if (CollectionUtils.isNotEmpty(flowEntry)) {
            // 查询所有流程对象
            DynamicObject[] workflows = getAllWorkFlows(flowEntry);
            //勾选的活动Id
            Set<Long> checkedNodeIds = getModel().getEntryEntity("entryentity").stream().filter(e -> e.getBoolean("isshow"))
                    .map(e -> e.getLong("node.id")).collect(Collectors.toSet());
            //需要检查未发布流程的流程Id
            Set<Long> needCheckFlowIds = flowEntry.stream().filter(e -> checkedNodeIds.contains(e.getLong("passnode"))).map(e -> e.getLong("flowid"))
                    .collect(Collectors.toSet());
            // 过滤出未发布的流程
            List<DynamicObject> notPublishWorkflows = Arrays.stream(workflows)
                .filter(workflow -> !"20".equals(workflow.getString("publishstatus"))).filter(workflow -> needCheckFlowIds.contains(workflow.getLong("id")))
                .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(notPublishWorkflows)) {
                // 提示用户发布流程
                StringBuilder workflowNameStr = new StringBuilder();
                // The quote marks and separator come from resources so the list reads correctly in
                // each locale; each name is wrapped in quotes and followed by the separator.
                String left = ResManager.loadKDString("“", "ActivityPerfWorkFlowEdit_42", "opmc-epa-formplugin", new Object[0]);
                String right = ResManager.loadKDString("”", "ActivityPerfWorkFlowEdit_43", "opmc-epa-formplugin", new Object[0]);
                String slip = ResManager.loadKDString("、", "ActivityPerfWorkFlowEdit_44", "opmc-epa-formplugin", new Object[0]);
                for (DynamicObject notPublishWorkflow : notPublishWorkflows) {
                    workflowNameStr.append(left);
                    workflowNameStr.append(notPublishWorkflow.getString("name"));
                    workflowNameStr.append(right);
                    workflowNameStr.append(slip);
                }
                // substring drops the last character, which is the separator added after the final
                // name, so two flows X and Y render as “X”、“Y”.
                getView().showErrorNotification(ResManager.loadKDString("子流程" + "{0}" + "未发布，请先发布。",
                    "ActivityPerfWorkFlowEdit_41", "opmc-epa-formplugin", new Object[] {workflowNameStr.substring(0, workflowNameStr.length() - 1)}));
                return true;
            }
        }
        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        String fieldKey = propertyChangedArgs.getProperty().getName();
        // Only the first entry of the change set supplies the new value.
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        // Every control in flexpanelap_config is treated as an activity checkbox. The page cache
        // maps each checkbox key to its tab's node id, which is compared with the row node's id
        // string.
        Set<String> checkBoxs = ((Container) getControl("flexpanelap_config")).getItems().stream().map(Control::getKey).collect(Collectors.toSet());
        if (checkBoxs.contains(fieldKey)) {
            Set<String> tabIds = new HashSet<>(2);
            String tabId = getPageCache().get(fieldKey);
            tabIds.add(tabId);
            // 更新分录
            DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity");
            for (DynamicObject entry : dynamicObjects) {
                DynamicObject node = entry.getDynamicObject("node");
                if (tabIds.contains(node.getString("id"))) {
                    // The checkbox value is copied to isshow on the matching row. Defaults are
                    // applied only when the new value is Boolean true, so unticking leaves the
                    // tab's values as they are.
                    entry.set("isshow", changeData.getNewValue());
                    // 启用时设置该页签的默认值
                    if (changeData.getNewValue() instanceof Boolean && (Boolean)changeData.getNewValue()) {
                        setTabDefaultValue(Long.valueOf(tabId));
                    }

                }
            }
            // 根据分录数据刷新页签菜单
            showTabMenu();
            // 根据分录更新开关按钮（同步面板上勾选和底部tab显示关系）
            initCartConfig(dynamicObjects);
            // 标记活动配置已发生变化
            getPageCache().put("activityNodeHaveChange", "true");
        } else if (!"scoresystem".equals(fieldKey)) {
            if ("ismpsopexchange".equals(fieldKey)) {
                // The score system is shown and made mandatory only while checkOnlyAggregation and
                // perfsumSelected both return true and at least one of ismpsopexchange and
                // ismplevelexchange reads "true". Values go through String.valueOf, so null
                // becomes "null" and counts as not true. When both flags are off the field is
                // hidden, and it is cleared only in ADDNEW status, so saved values are kept.
                if (checkOnlyAggregation() && perfsumSelected()) {
                    BasedataEdit scoreSystem = getControl("scoresystem");
                    if (!HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismpsopexchange")))
                        && !HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                        this.getView().setVisible(Boolean.FALSE, new String[] {"scoresystem"});
                        if (OperationStatus.ADDNEW.equals(getPermOpStatus())) {
                            this.getModel().setValue("scoresystem", null);
                        }
                    } else {
                        this.getView().setVisible(Boolean.TRUE, new String[] {"scoresystem"});
                        scoreSystem.setMustInput(Boolean.TRUE);
                    }
                }
            } else if ("ismplevelexchange".equals(fieldKey)) {
                if (checkOnlyAggregation() && perfsumSelected()) {
                    BasedataEdit scoreSystem = getControl("scoresystem");
                    if (!HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismpsopexchange")))
                        && !HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                        this.getView().setVisible(Boolean.FALSE, new String[] {"scoresystem"});
                        if (OperationStatus.ADDNEW.equals(getPermOpStatus())) {
                            getModel().setValue("scoresystem", null);
                            getView().updateView("scoresystem");
                        }
                    } else {
                        this.getView().setVisible(Boolean.TRUE, new String[] {"scoresystem"});
                        scoreSystem.setMustInput(Boolean.TRUE);
                    }
                    // Turning ismplevelexchange on seeds mplevelset with the SETTINGSELF value
                    // through initValue, and turning it off clears it. The check that follows then
                    // shows sumperflevel as required only under SETTINGSELF.
                    if (HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                        getModel().initValue("mplevelset", GradeRuleSrcEnum.SETTINGSELF.getValue());
                        getView().updateView("mplevelset");
                    } else {
                        // 为否时，清空绩效等级设置
                        getModel().initValue("mplevelset", null);
                        getView().updateView("mplevelset");
                    }
                    if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(), String.valueOf(getModel().getValue("mplevelset")))) {
                        getView().setVisible(Boolean.TRUE, new String[] {"sumperflevel"});
                        BasedataEdit sumperlevel = getControl("sumperflevel");
                        sumperlevel.setMustInput(Boolean.TRUE);
                        // 定义绩效等级时校验评估标准的有效性 ---取消校验
                        DynamicObject scoreSysDym = (DynamicObject) getModel().getValue("scoresystem");
                        if (HRObjectUtils.isEmpty(scoreSysDym)) {
                        }
                    } else {
                        getView().setVisible(Boolean.FALSE, new String[] {"sumperflevel"});
                        // As with scoresystem, the hidden sumperflevel is cleared only in ADDNEW
                        // status.
                        if (OperationStatus.ADDNEW.equals(getPermOpStatus())) {
                            getModel().setValue("sumperflevel", null);
                            getView().updateView("sumperflevel");
                        }
                    }
                } else if (HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                    getView().setVisible(Boolean.TRUE, new String[] {"mplevelset"});
                    ComboEdit mplevelset = getControl("mplevelset");
                    mplevelset.setMustInput(true);
                    if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(), String.valueOf(getModel().getValue("mplevelset")))) {
                        getView().setVisible(Boolean.TRUE, new String[] {"sumperflevel"});
                        BasedataEdit sumperlevel = getControl("sumperflevel");
                        sumperlevel.setMustInput(Boolean.TRUE);
                    } else {
                        getView().setVisible(Boolean.FALSE, new String[] {"sumperflevel"});
                    }
                } else {
                    // 为否时，隐藏绩效等级设置
                    getView().setVisible(Boolean.FALSE, new String[] {"mplevelset"});
                    // Hiding mplevelset also removes its must-input flag, so the hidden field is
                    // no longer marked required.
                    ComboEdit mplevelset = getControl("mplevelset");
                    mplevelset.setMustInput(false);
                    getView().setVisible(Boolean.FALSE, new String[] {"sumperflevel"});
                }
            } else if ("mplevelset".equals(fieldKey)) {
                // mplevelset is handled only outside the aggregation and result-summary case.
                // There, SETTINGSELF shows sumperflevel as required, KEEPSAME hides it, and any
                // other value leaves its visibility unchanged.
                if (!checkOnlyAggregation() || !perfsumSelected()) {
                    if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(), String.valueOf(getModel().getValue("mplevelset")))) {
                        getView().setVisible(Boolean.TRUE, new String[] {"sumperflevel"});
                        BasedataEdit sumperlevel = getControl("sumperflevel");
                        sumperlevel.setMustInput(Boolean.TRUE);
                    } else if (HRStringUtils.equals(GradeRuleSrcEnum.KEEPSAME.getValue(), String.valueOf(getModel().getValue("mplevelset")))) {
                        getView().setVisible(Boolean.FALSE, new String[] {"sumperflevel"});
                    }
                }
            }
        }
        // The switch runs after the branches above for every field, so an epaworkflowtype change
        // passes through them first; only that key gets extra handling.
        switch (fieldKey) {
            case "epaworkflowtype":
                dealSwitchEpaWorkflowType();
                break;
            default:
                break;
        }
    }

    /**
     * 处理流程类型变化之后，是否显示面试绩效活动
     */
    protected void dealSwitchEpaWorkflowType() {
        // 按流程类型重建活动分录
        initNewEntry();
        // The grid has already been rebuilt for the new type. The tabs and flexpanelap1 are
        // visible only for type "10". The perfinterview area is hidden for "10" or an empty type
        // and shown for "20", where interviewcustomname and interviewsetmode become mandatory; any
        // other value leaves that area as it was.
        String workflowType = (String)this.getModel().getValue("epaworkflowtype");
        boolean flowTabIsVisble = "10".equals(workflowType);
        if ("10".equals(workflowType) || HRStringUtils.isEmpty(workflowType)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"perfinterview", NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey()});
        } else if ("20".equals(workflowType)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"perfinterview"});
            setCusNameMust("interviewcustomname", Boolean.TRUE);
            setCusNameMust("interviewsetmode", Boolean.TRUE);
        }
        getView().setVisible(flowTabIsVisble, new String[] {"flexpanelap1", "targetformulate", "evalprocess", "perfsum", "perfcalibration", "resultconfirm"});
    }

    /**
     * 判断目标制定、绩效评估页签下是否存在编辑中的流程，存在时给出提示
     * 
     * @return true-存在编辑中的流程
     */
    protected boolean isWorkFlowEntriesEdit(String tabId) {
        // Only the evaluation-process and target-formulation tabs are guarded. tabId must be a
        // numeric string, because Long.parseLong throws on anything else, including null.
        if (!Arrays.asList(NodeTabMapEnum.EVAL_PROCESS.getNodeId(), NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()).contains(Long.parseLong(tabId))) {
            return false;
        }
        List<String> workFlowNames = isWorkFlowEntriesEdit();
        if (workFlowNames.size() > 0) {
            String msg = ResManager.loadKDString("正在编辑流程，不支持修改考核活动。", "ActivityPerfWorkFlowEdit_6", "opmc-epa-formplugin", new Object[] {workFlowNames});
            // The open workflow names, one per line, form the message detail. The get call on
            // reduce cannot fail here because the list was checked to be non-empty.
            getView().showMessage(msg, workFlowNames.stream().reduce((k, v) -> k + System.lineSeparator() + v).get(), MessageTypes.Default);
            return true;
        }
        return false;
    }

    /**
     * 获取处在编辑中的流程
     *
     * @return 编辑中的流程名称
     */
    protected List<String> isWorkFlowEntriesEdit() {
        // Child workflow pages are tracked in the page cache under keys starting with
        // workFlowPageId, and each value is a page id. Pages the view can no longer find are
        // skipped.
        List<Map.Entry<String, String>> existPage =
            getPageCache().getAll().entrySet().stream().filter(e -> (e.getKey()).startsWith("workFlowPageId")).collect(Collectors.toList());
        List<String> workFlowNames = new ArrayList<>(existPage.size());
        for (Map.Entry<String, String> aPage : existPage) {
            IFormView view = getView().getView(aPage.getValue());
            if (null == view) {
                continue;
            }
            BaseShowParameter baseShowParameter = (BaseShowParameter)view.getFormShowParameter();
            // Only pages still in EDIT or ADDNEW status count as being edited. A null name is
            // recorded as a single space so that the page still appears in the list.
            if (!OperationStatus.EDIT.equals(baseShowParameter.getStatus()) && !OperationStatus.ADDNEW.equals(baseShowParameter.getStatus())) {
                continue;
            }
            // 添加流程名称
            Object name = view.getModel().getValue("name");
            String value = null == name ? null : name.toString();
            workFlowNames.add(null == value ? " " : value);
        }
        return workFlowNames;
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabName = tabSelectEvent.getTabKey();
        // The evaluation-process, target-formulation and interview tabs share flexpanelap7 and
        // rebuild the evaluation entry for their workflow type. The result-confirmation tab hides
        // the panel and builds its own entry, and any other tab only hides the panel.
        if (HRStringUtils.equals(NodeTabMapEnum.EVAL_PROCESS.getTabName(), tabName) || HRStringUtils.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName(),tabName) || HRStringUtils.equals(NodeTabMapEnum.PERF_INTERVIEW.getTabName(),tabName)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap7"});
            buildEvalEntryEntity(getWorkflowType(tabName));
        } else if (HRStringUtils.equals(NodeTabMapEnum.RESULT_CONFIRM.getTabName(), tabName)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap7"});
            buildResultConfirmEntity();
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap7"});
        }
    }

    /**
     * 获取区域操作状态：页面非查看状态且单据状态为A或C时可编辑
     */
    private OperationStatus getAreaStatus() {
        // The area is editable only when neither the form parameter nor the cached pageStatus is
        // VIEW and the status field is "A" or "C". For example, status "B" stays VIEW even on an
        // edit page. The cached value is compared ignoring case, and a missing pageStatus does not
        // block editing.
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        String pageStatus = this.getView().getPageCache().get("pageStatus");
        String status = (String) getModel().getValue("status");
        if (OperationStatus.VIEW != operationStatus && !OperationStatus.VIEW.toString().equalsIgnoreCase(pageStatus)
            && ("A".equals(status) || "C".equals(status))) {
            return OperationStatus.EDIT;
        }
        return OperationStatus.VIEW;
    }

    /**
     * 按流程类型重建活动分录：面试绩效流程只保留面试绩效活动，其余流程保留面试绩效以外的活动
     */
    private void initNewEntry() {
        // Rebuilds entryentity from every node returned by queryActivityNode. Existing rows are
        // deleted first, so any earlier isshow ticks are lost.
        AssessNodeApplicationService assessNodeApplicationService = new AssessNodeApplicationService();
        DynamicObject[] dynamicObjects = assessNodeApplicationService.queryActivityNode();
        IFormView view = this.getView();
        view.getModel().deleteEntryData("entryentity");
        DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("entryentity").getDynamicObjectType();
        DynamicObjectCollection entryColl = view.getModel().getEntryEntity("entryentity");
        String workflowType = (String) getModel().getValue("epaworkflowtype");
        for (DynamicObject entry : dynamicObjects) {
            DynamicObject newEntry = new DynamicObject(dynamicObjectType);
            // Type "20" keeps only the INTERVIEW_PERFORMANCE node, ticked and with settingmode
            // "10", and stops looping once that row is added. Type "10" or an empty type keeps
            // every other node ticked, giving settingmode "10" only to the evaluation-process and
            // target-formulation nodes. Any other type leaves the grid empty.
            if ("20".equals(workflowType)) {
                if (PassNodeConstants.INTERVIEW_PERFORMANCE.equals(entry.getLong("id"))) {
                    newEntry.set("node", entry);
                    newEntry.set("isshow", Boolean.TRUE);
                    newEntry.set("settingmode", "10");
                    entryColl.add(newEntry);
                    break;
                }
            } else if (("10".equals(workflowType) || HRStringUtils.isEmpty(workflowType))
                && !PassNodeConstants.INTERVIEW_PERFORMANCE.equals(entry.getLong("id"))) {
                newEntry.set("node", entry);
                newEntry.set("isshow", Boolean.TRUE);
                // 绩效评估和目标制定活动设置默认的设置方式
                if (NodeTabMapEnum.EVAL_PROCESS.getNodeNumber().equals(entry.getString("number"))
                    || NodeTabMapEnum.TARGET_FORMU_LATE.getNodeNumber().equals(entry.getString("number"))) {
                    newEntry.set("settingmode", "10");
                }
                entryColl.add(newEntry);
            }
        }
        // The rows were added straight to the collection, so the entry cache and the view are both
        // refreshed to show them.
        view.getModel().updateEntryCache(entryColl);
        view.updateView("entryentity");
    }

    /*
     * Drives the workflow section of an activity edit form: button clicks open child forms, and
     * closedCallBack reacts when those forms close. Each child form is opened with a CloseCallBack
     * whose action id equals its form id, so the switch in closedCallBack picks the matching branch.
     * Workflow forms are embedded in the "children" container, and the main "currentap" panel is
     * hidden while they show. The view's page cache holds the state shared between these steps: the
     * selected card index, page status, one page id per workflow, the clickCardEntry flag, the chosen
     * history change style and the copied assess form id. Configuration checkboxes in
     * flexpanelap_config are filled from the node entry rows first, and the visibility of the tab and
     * panels is then derived from how many of them are checked.
     *
     * Implements the constant interfaces so their members can be used without qualification; the event
     * entry points overridden here are click and closedCallBack.
     */

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Read once before the switch, but only the flowview branch uses it.
        String cardIndex = getView().getPageCache().get("cardIndex");
        switch (key) {
            case "vecsetting":
                // The process settings modal opens in ADDNEW only when the cached pageStatus
                // matches ADDNEW ignoring case; any other value, including a missing one, opens it
                // in EDIT.
                String pageStatus = getView().getPageCache().get("pageStatus");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epa_assessprocess");

                if (HRStringUtils.equalsIgnoreCase(OperationStatus.ADDNEW.toString(),pageStatus)){
                    showParameter.setStatus(OperationStatus.ADDNEW);
                }else {
                    showParameter.setStatus(OperationStatus.EDIT);
                }

                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // Closing this modal reaches the epa_assessprocess branch of closedCallBack, which
                // rebuilds the checkboxes and tabs.
                showParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessprocess"));
                getView().showForm(showParameter);
                break;
            case "flowview":

                // cardIndex is a row index stored as text; for example "2" selects the third
                // evalentryentity row, whose id becomes flowId and whose flowname becomes the new
                // tab's title. A non-numeric value would make parseInt throw.
                if (HRStringUtils.isNotEmpty(cardIndex)) {
                    DynamicObjectCollection evalEntityList = getModel().getEntryEntity("evalentryentity");
                    long flowId = evalEntityList.get(Integer.parseInt(cardIndex)).getLong("id");
                    // Opens the flow read-only and returns the embedded page id so
                    // ActivityTabsUtils can add a tab bound to that page.
                    String childrenPageId = showFlowItem(flowId, OperationStatus.VIEW, EvalProcessOperationEnum.VIEW);
                    ActivityTabsUtils.addEntryEntityItem(getView(),
                            getView().getPageId(), childrenPageId,
                            evalEntityList.get(Integer.parseInt(cardIndex)).getString("flowname"));
                }

                break;
            case "nodesettinglab":
                // 点击tabpage生成
                String flag = getPageCache().get("customcontrolap");
                // The cached customcontrolap value is passed on as it is and may be null.
                nodeTplClickEvent(flag);
                break;
            case "cardentryinfolap":
                // The flag is true only while selectEntryEntityItem runs; the
                // epa_act_permissionsetting branch of closedCallBack reads it and then resets it
                // to false.
                getView().getPageCache().put("clickCardEntry", "true");
                EntryGrid entryGrid = (EntryGrid) getView().getControl("itementryentity");
                int[] rows = entryGrid.getSelectRows();
                // Only the first selected row is used; with no selection nothing is opened, but
                // the flag is still reset.
                if (rows.length > 0) {
                    ActivityTabsUtils.selectEntryEntityItem(getView(), getView().getPageId(), rows[0], this, false);
                }
                getView().getPageCache().put("clickCardEntry", "false");
                break;
            default:
                break;
        }

    }

    /**
     * Opens epa_assessworkflow inside the "children" container and returns its page id. The cache
     * entry "workFlowPageId"+flowId lets a later call for the same flow reuse the same page id,
     * and the cache key is passed to the child as workFlowPageIdcacheKey.
     */
    protected String showFlowItem(long flowId, OperationStatus value, EvalProcessOperationEnum operationType) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_assessworkflow");
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey("children");
        baseShowParameter.setStatus(value);
        baseShowParameter.setCustomParam("assessruleid", getModel().getDataEntity().getPkValue());
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessworkflow"));

        // On a cache miss the new parameter's page id is recorded. For flowId 0 the key gets the
        // current millisecond count inserted before the 0, so each opening of an unsaved flow is
        // stored under its own key and never under "workFlowPageId0".
        if (HRStringUtils.isEmpty(getView().getPageCache().get("workFlowPageId" + flowId))) {

            String keyName = "workFlowPageId" + flowId;
            if (0L == flowId) {
               keyName = "workFlowPageId" + System.currentTimeMillis() + flowId;
            }
            getView().getPageCache().put(keyName, baseShowParameter.getPageId());
            baseShowParameter.setCustomParam("workFlowPageIdcacheKey", keyName);
        }
        // Outside ADDNEW the page id is read back from the cache. Example: flowId 42 opened for
        // the first time stores page id P under "workFlowPageId42" just above, so this lookup
        // returns P; a second opening skips the store and reuses P.
        if (OperationStatus.ADDNEW != value) {
            baseShowParameter.setPkId(flowId);
            baseShowParameter
                .setPageId(getView().getPageCache().get("workFlowPageId" + flowId));
            baseShowParameter.setCustomParam("workFlowPageIdcacheKey", "workFlowPageId" + flowId);
        }
        baseShowParameter.setCustomParam("tipRef", isAudit());
        String workflowType = getWorkflowType("");
        baseShowParameter.setCustomParam("flowType", workflowType);
        boolean isDefault = false;
        // isdefault is always sent as false from this form.
        baseShowParameter.setCustomParam("isdefault", isDefault);
        baseShowParameter.setCustomParam("isFromActivity", "true");
        baseShowParameter.setCustomParam("dynamic_permission_cache_key",
                getPageCache().get("dynamic_permission_cache_key"));

        // The child form receives the operation key of the given enum value, so the same form
        // serves view and edit.
        baseShowParameter.setCustomParam("operateType", operationType.getOpKey());
        // 假编辑添加按钮权限
        baseShowParameter.setHasRight(true);
        // 显示标题
        baseShowParameter.setShowTitle(true);
        // 显示关闭按钮
        baseShowParameter.setShowClose(true);
        // 设置窗口高度
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("94vh");
        baseShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        getView().showForm(baseShowParameter);
        // Hiding currentap and showing children makes the embedded form take the place of the main
        // content.
        getView().setVisible(Boolean.FALSE, "currentap");
        getView().setVisible(Boolean.TRUE, "children");
        return baseShowParameter.getPageId();
    }

    /**
     * Same as the three-argument version, except that it also passes procId to the child as
     * newProcId.
     */
    protected String showFlowItem(long flowId, long procId, OperationStatus value, EvalProcessOperationEnum operationType) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_assessworkflow");
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey("children");
        baseShowParameter.setStatus(value);
        baseShowParameter.setCustomParam("assessruleid", getModel().getDataEntity().getPkValue());
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessworkflow"));

        if (HRStringUtils.isEmpty(getView().getPageCache().get("workFlowPageId" + flowId))) {

            String keyName = "workFlowPageId" + flowId;
            if (0L == flowId) {
                keyName = "workFlowPageId" + System.currentTimeMillis() + flowId;
            }
            getView().getPageCache().put(keyName, baseShowParameter.getPageId());
            baseShowParameter.setCustomParam("workFlowPageIdcacheKey", keyName);
        }
        if (OperationStatus.ADDNEW != value) {
            baseShowParameter.setPkId(flowId);
            baseShowParameter
                    .setPageId(getView().getPageCache().get("workFlowPageId" + flowId));
            baseShowParameter.setCustomParam("workFlowPageIdcacheKey", "workFlowPageId" + flowId);
        }
        baseShowParameter.setCustomParam("tipRef", isAudit());
        String workflowType = getWorkflowType("");
        baseShowParameter.setCustomParam("flowType", workflowType);
        boolean isDefault = false;
        baseShowParameter.setCustomParam("isdefault", isDefault);
        baseShowParameter.setCustomParam("isFromActivity", "true");
        baseShowParameter.setCustomParam("dynamic_permission_cache_key",
                getPageCache().get("dynamic_permission_cache_key"));

        baseShowParameter.setCustomParam("operateType", operationType.getOpKey());
        // Only this overload sends newProcId.
        baseShowParameter.setCustomParam("newProcId", procId);
        // 假编辑添加按钮权限
        baseShowParameter.setHasRight(true);
        // 显示标题
        baseShowParameter.setShowTitle(true);
        // 显示关闭按钮
        baseShowParameter.setShowClose(true);
        // 设置窗口高度
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("94vh");
        baseShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        getView().showForm(baseShowParameter);
        getView().setVisible(Boolean.FALSE, "currentap");
        getView().setVisible(Boolean.TRUE, "children");
        return baseShowParameter.getPageId();
    }

    /**
     * Returns true when no flowentry row sits at the passnode mapped from workflowType with
     * isdefaultflow set and isdelete unset. Example: type "2" maps to EVALUATE_PERF, and a
     * default, undeleted row at that node makes the result false. An unknown type maps to 0 and
     * matches only rows whose passnode is 0.
     */
    private boolean checkDefaultFlow(String workflowType) {
        long passnode = changeTypeToPassnode(workflowType);

        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("flowentry");
        List<DynamicObject> defaultFlow = dynamicObjects.stream().filter(dy -> dy.getLong("passnode") == passnode)
                .filter(dy -> dy.getBoolean("isdefaultflow"))
                .filter(dy -> !dy.getBoolean("isdelete"))
                .collect(Collectors.toList());

        return defaultFlow.isEmpty();
    }

    // 流程类型映射到对应的环节，未知类型返回0
    private long changeTypeToPassnode(String workflowType) {
        long passnode = 0;
        // A null workflowType throws NullPointerException from the string switch.
        switch (workflowType) {
            case "1":
                passnode = PassNodeConstants.SET_INDICATOR;
                break;
            case "2":
                passnode = PassNodeConstants.EVALUATE_PERF;
                break;
            case "3":
                passnode = PassNodeConstants.INTERVIEW_PERFORMANCE;break;
            default:
                break;
        }
        return passnode;
    }

    /**
     * Opens the history change style form as a floating window for pbs_workflow; on close, the
     * epa_hischangestyle branch of closedCallBack expects flowid, tempVersionId and
     * radiogroupfield in the returned map.
     */
    protected void showHisFlowItem(long flowId) {
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_hischangestyle");
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setCustomParam("entityId", "pbs_workflow");
        baseShowParameter.setCustomParam("flowid", flowId);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_hischangestyle"));
        baseShowParameter.setCustomParam("flowType", getWorkflowType(""));
        baseShowParameter.setCustomParam("assessruleid", getModel().getDataEntity().getPkValue());
        baseShowParameter.setHasRight(true);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        getView().showForm(baseShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Each branch guards the returned map in its own way: a HR empty check, a null check,
        // ObjectUtils.isEmpty, or no check at all.
        HashMap returnData = (HashMap)closedCallBackEvent.getReturnData();
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
        String childrenPageId;
        switch (actionId) {
            case "epa_assessprocess":
                // initCartConfig must run first, because it sets the checkbox values that
                // showTabMenu counts.
                initCartConfig(getModel().getEntryEntity("entryentity"));
                showTabMenu();
                break;
            case "epa_publishconfirm":
                // Publishing happens only when the confirm form returned a non-empty map.
                if (!HRObjectUtils.isEmpty(returnData)) {
                    flowPublish(returnData);
                }
                break;
            case "epa_hischangestyle":
                if (null != returnData) {
                    Long flowBoId = (Long)returnData.get("flowid");
                    Long flowId = (Long)returnData.get("tempVersionId");
                    String changeStyle = (String)returnData.get("radiogroupfield");
                    DynamicObject currentVersion = null;
                    // Style "1" loads the current workflow for tempVersionId and records the
                    // choice under radiogroupfield plus the business flow id; any other style
                    // loads the temporary workflow and removes that key. Both paths then open
                    // tempVersionId in edit mode.
                    if (HRStringUtils.equals("1", changeStyle)) {
                        currentVersion = WORK_FLOW_APPLICATION_SERVICE.getCurrentWorkflow(flowId);
                        getView().getPageCache().put("radiogroupfield" + flowBoId, "1");
                    } else {
                        currentVersion = WORK_FLOW_APPLICATION_SERVICE.getCurrentTempWorkflow(flowId);
                        getView().getPageCache().remove("radiogroupfield" + flowBoId);
                    }
                    childrenPageId =
                        this.showFlowItem(flowId, OperationStatus.EDIT, EvalProcessOperationEnum.EDIT);
                    String flowname = ResManager.loadKDString("编辑流程信息", "ActivityPerfWorkFlowEdit_7",
                        "opmc-epa-formplugin", new Object[0]);
                    // The tab title falls back to the localized default text when no version was
                    // found.
                    if (currentVersion != null) {
                        flowname = currentVersion.getString("name");
                    }
                    ActivityTabsUtils.addEntryEntityItem(getView(), getView().getPageId(),
                        childrenPageId, flowname);
                }
                break;
            case "epa_act_permissionsetting":
                String clickCardEntry = getView().getPageCache().get("clickCardEntry");
                // The flag tells closeActivityPermissPage whether the permission page was opened
                // from a card entry click; it is cleared afterwards.
                ActivityTabsUtils.closeActivityPermissPage(getView(), getView().getPageId(), 0, clickCardEntry);
                getView().getPageCache().put("clickCardEntry", "false");
                break;
            case "epa_selectassfrom":
                //打开表单选择界面的确定点击事件
                this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
                getView().updateView();
                this.getView().getPageCache().put("isShowAssForm","false");
                if (ObjectUtils.isEmpty(returnData)){
                    return;
                }
                // The chosen assess form is copied for the activity id from this form's custom
                // parameters, and the copy's id is cached as text under assessFormId.
                Long assessFormId = (Long)returnData.get("assessFormId");
                Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity.id");

                AssessActivityDomainService ASSESS_ACTIVITY_DOMAIN_SERVICE = new AssessActivityDomainService();
                //调用基础数据方法进行表单复制处理
                DynamicObject copyAssessForm = ASSESS_ACTIVITY_DOMAIN_SERVICE.copyAssessForm(assessFormId,activityId);
                this.getView().getPageCache().put("assessFormId",String.valueOf(copyAssessForm.getLong("id")));

                break;
            default:
                break;
        }
    }

    /**
     * Loads the last version of the returned flow, stamps modifytime and publishstatus "20", then
     * saves it; a non-null save result leads to the flow entry being saved and the evaluation
     * entries being rebuilt for the workflow's type, while a null result shows the failure
     * notification.
     */
    @Deprecated
    private void flowPublish(HashMap hashMap) {
        long flowId = Long.parseLong(String.valueOf(hashMap.get("flowid")));
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
        boolean tipRef = isAudit();

        DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getLastWorkflow(flowId);
        workflow.set("modifytime", new Date());
        workflow.set("publishstatus", "20");
        // When isAudit holds, saveOrPublishFlag plus the flow id is set to "1" before the save.
        if (tipRef) {
            getView().getPageCache().put("saveOrPublishFlag" + flowId, "1");
        }

        Object resultId = WORK_FLOW_APPLICATION_SERVICE.save(workflow);
        if (null != resultId) {
            // The entry save is always called with Boolean.TRUE here and null for its middle
            // arguments.
            saveFlowEntry(flowId, null, null, Boolean.TRUE);
            DynamicObject workflowDyn = WORK_FLOW_APPLICATION_SERVICE.getWorkflowById(flowId);
            workflowDyn.getDynamicObjectCollection("entryentity").get(0)
                    .getLong("flowdefproc");

            String msg = ResManager.loadKDString("发布成功", "ActivityPerfWorkFlowEdit_8", "opmc-epa-formplugin", new Object[0]);
            getView().showSuccessNotification(msg);
            buildEvalEntryEntity(workflow.getString("workflowtype"));

        } else {
            String msg = ResManager.loadKDString("发布失败", "ActivityPerfWorkFlowEdit_9", "opmc-epa-formplugin", new Object[0]);
            getView().showErrorNotification(msg);
        }
    }

    /**
     * 界面显示菜单项
     */
    private void showTabMenu() {
        // Counts the checked boxes in flexpanelap_config. With none checked, both the content tab
        // and flexpanelap7 are hidden. Otherwise the tab is shown, and flexpanelap7 is made
        // visible only when exactly two boxes are checked and the current tab is eval process or
        // target formulate. Example: two checked on the eval process tab shows it; three checked
        // leaves it as it was.
        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");

        if (!HRObjectUtils.isEmpty(dynamicObjectCollection) && dynamicObjectCollection.size() > 0) {
            initCartEntry(dynamicObjectCollection);
            //预制勾选框判断逻辑
            List<Control> checkBoxs = ((Container)getControl("flexpanelap_config")).getItems();
            // The cast assumes each checkbox's model value is a Boolean.
            long count = checkBoxs.stream().filter(e -> (Boolean)getModel().getValue(e.getKey())).count();
            if(count == 0){
                getView().setVisible(Boolean.FALSE, "flexpanelap7", "activitycontenttabap");
                return;
            }
            getView().setVisible(Boolean.TRUE, "activitycontenttabap");
            Tab tab = (Tab)getControl("activitycontenttabap");
            String tabName = tab.getCurrentTab();
            //触发tab切换事件
            tab.activeTab(tabName);
            if ((2)==count && (HRStringUtils.equals(NodeTabMapEnum.EVAL_PROCESS.getTabName(),tabName)||HRStringUtils.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName(),tabName))){
                //勾选两项且当前tab为评估流程或目标制定时显示该面板
                getView().setVisible(Boolean.TRUE, "flexpanelap7");
            }

            // Field linkage runs only after the tabs have been settled.
            fieldLinkage();
        }
    }

    /**
     * 按节点设置对应tab页面
     */
    private void initCartEntry(DynamicObjectCollection collection) {
        // Passes each row's node id and isshow value to setTabCusNameMust; rows without a node are
        // skipped.
        for (DynamicObject entry : collection) {
            DynamicObject node = entry.getDynamicObject("node");

            if (HRObjectUtils.isEmpty(node)) {
                continue;
            }
            Long tabId = node.getLong("id");

            setTabCusNameMust(tabId,entry.getBoolean("isshow"));
        }

    }

    /**
     * Fills the node checkboxes from the entry rows. Each checkbox key caches its node id in the
     * page cache, and its caption becomes the node's name.
     */
    protected void initCartConfig(DynamicObjectCollection collection) {
        int index = 0;
        String workflowType = (String)getModel().getValue("epaworkflowtype");
        ((Container)getControl("flexpanelap_config")).getItems();
        // With workflow type "20" only the interview checkbox is set up: it is captioned from the
        // interview row and always checked.
        if ("20".equals(workflowType)){
            if(null!=collection&&collection.size()>0){
                DynamicObject interviewDy = collection.stream().filter(dynamicObject ->
                        dynamicObject.getDynamicObject("node").getLong("id")
                                ==NodeToCheckBoxEnum.PERF_INTERVIEW.getNodeId()).findFirst().orElse(null);
                getPageCache().put(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey(),NodeToCheckBoxEnum.PERF_INTERVIEW.getNodeId().toString());
                FieldEdit checkbox = (FieldEdit) getControl(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey());
                checkbox.setCaption(new LocaleString(interviewDy.getDynamicObject("node").getString("name")));//名称
            }
            // Set to checked even when the collection is null or empty.
            getModel().setValue(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey(), Boolean.TRUE);//状态
        }else{
            for (DynamicObject entry : collection) {
                DynamicObject node = entry.getDynamicObject("node");
                if (HRObjectUtils.isEmpty(node)) {continue;}

                // Nodes that map to no checkbox key get no checkbox and are skipped.
                String checkBoxKeyByNodeId = NodeCheckBoxMapUtils.getCheckBoxKeyByNodeId(node.getLong("id"));

                //更新已有选项的勾选状态和名称
                if(HRStringUtils.isNotEmpty(checkBoxKeyByNodeId)){
                    FieldEdit checkbox = (FieldEdit) getControl(checkBoxKeyByNodeId);
                    getPageCache().put(checkbox.getKey(),node.getString("id"));
                    checkbox.setCaption(new LocaleString(node.getString("name")));//名称
                    // The interview checkbox is captioned but kept unchecked outside type "20".
                    if(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey().equals(checkbox.getKey())){
                        //设置为未勾选
                        getModel().setValue(checkbox.getKey(), Boolean.FALSE);
                        continue;
                    }
                    //按配置设置勾选状态
                    getModel().setValue(checkbox.getKey(), entry.getBoolean("isshow"));
                }

            }
            // Unchecks interview again, which also covers the case where no row mapped to it.
            getModel().setValue(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey(), Boolean.FALSE);//面谈为false
        }
        // Pushes the new captions and values of the panel to the client.
        getView().updateView("flexpanelap_config");
    }

    /**
     * 按节点设置对应tab的默认值
     */
    private void setTabDefaultValue(Long tabId) {
        // Dispatches on node id; ids that match none of the nodes do nothing, and a null tabId
        // throws on equals.
        if (tabId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {
            setTargetFormulateDefault();
        } else if (tabId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())) {
            setPerfCalibrationDefault();
        } else if (tabId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
            setResultConfirmDefault();
        } else if (tabId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
            setEvalProcessDefault();
        } else if (tabId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
            setPerfSumDefault();
        } else if (tabId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
            setPerfInterviewDefault();
        }
    }

    /*
     * Drives an activity's performance-workflow settings page and keeps its state in the page cache.
     * Row clicks on the two card entries store the clicked row index. The result-confirmation entry is
     * rebuilt from the enabled process definitions of one bill entity, and each process graph is
     * walked into an arrow-joined node path. The evaluation-process entry is rebuilt from the
     * flowentry rows, sorted, and given a per-row operation menu in the "moreopap" custom control.
     * That control's events return an operation key and row index, which are checked against edit
     * permission and routed to the matching workflow handler; the node-template control toggles
     * through a cached "customcontrolap" flag.
     *
     * Implementing the listener interfaces lets this one plugin receive F7, tab and card-row click
     * events, and implementing the constant interfaces brings their constants into scope.
     */

    /**
     * Maps a node id to its tab and toggles that tab's visibility together with the required state
     * of its custom-name field and, where one exists, its set-mode field, so a hidden tab leaves
     * no mandatory field behind; an id matching no node does nothing, and a null tabId throws on
     * equals.
     */
    private void setTabCusNameMust(Long tabId, Boolean flag) {
        if (tabId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {
            setCusNameMust("targetcustomname", flag);
            setCusNameMust("targetsetmode", flag);
            getView().setVisible(flag, new String[]{NodeTabMapEnum.TARGET_FORMU_LATE.getTabName()});
        } else if (tabId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())) {
            setCusNameMust("perfcustomname", flag);
            getView().setVisible(flag, new String[]{NodeTabMapEnum.PERF_CALIBRATION.getTabName()});
        } else if (tabId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
            setCusNameMust("resultcustomname", flag);
            getView().setVisible(flag, new String[]{NodeTabMapEnum.RESULT_CONFIRM.getTabName()});
        } else if (tabId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
            setCusNameMust("evalcustomname", flag);
            setCusNameMust("evalsetmode", flag);
            getView().setVisible(flag, new String[]{NodeTabMapEnum.EVAL_PROCESS.getTabName()});
        } else if (tabId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
            setCusNameMust("sumcustomname", flag);
            getView().setVisible(flag, new String[]{NodeTabMapEnum.PERF_SUM.getTabName()});
        } else if (tabId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
            setCusNameMust("interviewcustomname", flag);
            setCusNameMust("interviewsetmode", flag);
            getView().setVisible(flag, new String[]{NodeTabMapEnum.PERF_INTERVIEW.getTabName()});
        }
    }

    private void setCusNameMust(String key, Boolean flag) {
        // The control under this key is cast to FieldEdit, so the key must name an editable field;
        // updateView refreshes it so the new required marker shows.
        FieldEdit cusName = getControl(key);
        cusName.setMustInput(flag);
        getView().updateView(key);
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The source is cast to CardEntry, so this listener must only be registered on card
        // entries; rows in entries other than the two handled keys are ignored.
        CardEntry entry = (CardEntry) evt.getSource();
        switch (entry.getEntryKey()) {
            case "evalentryentity":
                clickEvalEntryEntity(evt);
                break;
            case "resultconfirmentry":
                clickResultConfirmEntity(evt);
                break;
            default:
                break;
        }
    }

    private void clickResultConfirmEntity(RowClickEvent evt) {
        int row = evt.getRow();
        // 缓存当前行
        getView().getPageCache().remove("cardprocindex");
        // The zero-based row is stored as text, e.g. row 2 becomes "2", under a key separate from
        // the evaluation entry's.
        getView().getPageCache().put("cardprocindex" , String.valueOf(row));
    }


    private void clickEvalEntryEntity(RowClickEvent evt) {
        int row = evt.getRow();
        // 缓存当前行
        getView().getPageCache().remove("cardIndex");
        // The same "cardIndex" key is also written by the moreopap branch of customEvent, so it
        // always holds the last evaluation row touched by either path.
        getView().getPageCache().put("cardIndex", String.valueOf(row));
    }

    /**
     * 查询单据类型 绩效结果确认环节 单据流程
     */
    private void buildResultConfirmEntity() {
        // Each map supplies the process number under "key", the model id under "modelid", and a
        // JSON of names keyed by language.
        List<Map<String, Object>> epaPerfProcDefResult = getEnabledProcDefByEntityNumber();
        List<Map<String, Object>> perfResultWf = new LinkedList<>();
        for (Map<String, Object> proc : epaPerfProcDefResult) {
            String number= (String)proc.get("key");
            Long modelId = (Long) proc.get("modelid");
            JSONObject nameObj =  (JSONObject) proc.get("name");
            // The name is chosen by the current language's string; if the JSON has no entry for
            // it, fastjson returns null and the row gets an empty flow name.
            String procName = nameObj.getString(Lang.get().toString());
            Map<String,Object> procInfo  = new HashMap<>();
            procInfo.put("entryboidmodelid",modelId);

            procInfo.put("rcflowname",procName);
            // Adds "rcprocessinfo" and "rcnodes" to procInfo, so the map holds all four column
            // values before the rows are written.
            getProcessElements(procInfo,number);

            perfResultWf.add(procInfo);

        }
        //更新列表数据
        getModel().deleteEntryData("resultconfirmentry");
        if(!perfResultWf.isEmpty()){
            // 用于设置流程页签是否有数据
            getView().getPageCache().put("existResultConfirmFlow" , "1");
            getModel().batchCreateNewEntryRow("resultconfirmentry",perfResultWf.size());
            for(int i=0;i<perfResultWf.size();i++){
                Map<String,Object> procInfo = perfResultWf.get(i);
                 getModel().setValue("entryboidmodelid",procInfo.get("entryboidmodelid"),i);
                 getModel().setValue("rcflowname",procInfo.get("rcflowname"),i);
                 getModel().setValue("rcprocessinfo",procInfo.get("rcprocessinfo"),i);
                 getModel().setValue("rcnodes",procInfo.get("rcnodes"),i);

            }
        }
    }

    /**
     * 同一个单据type下可能有多个可用的流程
     */
    private List<Map<String, Object>> getEnabledProcDefByEntityNumber() {
        // Several enabled processes may exist for this one fixed bill entity; each becomes one
        // result-confirmation row.
        return WorkflowServiceHelper.getEnabledProcDefByEntityNumber("epa_actevalobj_confirm");
    }

    private void getProcessElements(Map<String, Object> procInfo,String number) {
        // Walks the node graph from the first StartSignalEvent node; with no start node the path
        // stays empty and the count is 0. For Start→A→B→End the buffer becomes "→A→B", the first
        // arrow is stripped to give "A→B", and rcnodes is 2.
        List<WFFlowElement> elements = WorkflowServiceHelper.getProcessElements(number, null);
        List<String> nodes = new LinkedList<>();
        StringBuilder buffer = new StringBuilder();
        for(WFFlowElement wfFlowElement : elements) {
            if (!(wfFlowElement instanceof WFFlowNode)) {
                continue;
            }
            WFFlowNode wfFlowNode = (WFFlowNode)wfFlowElement;
            String nodeType = wfFlowNode.getType();
            if(HRStringUtils.equals("StartSignalEvent",nodeType) ){
                List<WFFlowNode> nextNodes = wfFlowNode.getNextNodes();
                deepGetNodes(nodes,buffer,nextNodes);
                break;
            }
        }
        String nodeLinkStr = buffer.toString();
        // Every append begins with a separator, so only the leading arrow is removed; later arrows
        // and "/" separators stay.
        nodeLinkStr = nodeLinkStr.replaceFirst("\u2192","");
        procInfo.put("rcprocessinfo",nodeLinkStr);
        procInfo.put("rcnodes",nodes.size());
    }



    /**
     * Appends node names to both the list and the path. A single successor is recorded and
     * followed until an EndNoneEvent. Several successors are treated as branches: the first is
     * joined with an arrow, the rest with "/", each is followed up to the converging node, and
     * then the converging node continues the chain. Example: A→{B,C}, B→B2→D, C→D, D→End gives
     * "→B→B2/C→D". No successors ends the walk.
     */
    private void deepGetNodes(List<String> nodes,StringBuilder buffer, List<WFFlowNode> nextNodes) {
        int size = nextNodes.size();
        if (size == 1) {
            // 只有一个后续节点
            WFFlowNode node = nextNodes.get(0);
            String nodeType = node.getType();
            if(HRStringUtils.equals("EndNoneEvent",nodeType)) {
                // 此节点是最后一个节点
                return;
            }
            String nextNodeName = node.getName().getLocaleValue();
            nodes.add(nextNodeName);
            buffer.append("\u2192").append(nextNodeName);
            // 递归继续查下一个节点
            deepGetNodes(nodes ,buffer,node.getNextNodes());
        }else if(size>1) {
            // 有两个或以上后续节点，判断是否存在汇聚节点，以汇聚节点为本个节点的下节点，递归
            WFFlowNode commonNode = checkCommonNode(nextNodes);
            // With no converging node the number is the empty string, and each branch is then
            // followed to its end event.
            String commonNodeNumber = null != commonNode ?commonNode.getNumber(): "" ;
            for(int i=0;i<nextNodes.size();i++) {
                WFFlowNode node = nextNodes.get(i);
                String nextNodeName  = node.getName().getLocaleValue();
                nodes.add(nextNodeName);
                if(i==0) {
                    buffer.append("\u2192");
                }else {
                    buffer.append("/");

                }
                buffer.append(nextNodeName);
                // Only the first successor of each branch node is followed, so a split nested
                // inside a branch is not expanded.
                deepLinkNodes(nodes,buffer,node.getNextNodes(),commonNodeNumber);
            }
            // 所有的下一个链接都终止了
            if(null != commonNode && !HRStringUtils.equals("EndNoneEvent",commonNode.getType()) ) {
                String nodeName = commonNode.getName().getLocaleValue();
                nodes.add(nodeName);
                buffer.append("\u2192").append(nodeName);
                // 递归到下一个节点
                deepGetNodes(nodes,buffer,commonNode.getNextNodes());
            }
        }
    }

    /**
     * The branch count is used as the incoming-edge count a converging node must have. Only the
     * first branch is searched: if its first node has that many incomings it is the converging
     * node, otherwise its single-successor chain is checked. Example: branches [B,C], B has 1
     * incoming, B→D and D has 2 incomings, so D is returned.
     */
    private WFFlowNode checkCommonNode(List<WFFlowNode> nodes) {
        WFFlowNode commonNode = null;
        int inComings = nodes.size();
        WFFlowNode node = nodes.get(0);
        Map<String, WFSequenceFlow>  incomingsMap = node.getIncomings();
        if(incomingsMap.size() == inComings){
            // 此节点则为汇聚节点
            commonNode = node;
        }else {
            // 不具有汇聚点特征，下一个节点查询
            commonNode = deepCheckLink(inComings,node.getNextNodes());
        }
        return commonNode;
    }

    /**
     * Follows single-successor links only; reaching a node with zero or several successors before
     * a match returns null.
     */
    private WFFlowNode deepCheckLink(int inComings, List<WFFlowNode> nodes) {
        // 只有一个后续节点，找到的话就返回，找不到继续找
        if(nodes.size() == 1) {
            WFFlowNode node = nodes.get(0);
            Map<String, WFSequenceFlow>  incomingsMap = node.getIncomings();
            if(incomingsMap.size() == inComings){
                // 此节点则为汇聚节点
                return node;
            }else {
                // 不具有汇聚点特征，下一个节点查询
                return deepCheckLink(inComings,node.getNextNodes());
            }
        }
        return null;
    }

    /**
     * Walks one branch by its first successor and stops before the converging node, matched by
     * number, or at an end event, so that node is never recorded twice.
     */
    private void deepLinkNodes(List<String> nodes, StringBuilder buffer, List<WFFlowNode> nextNodes,String commonNodeNumber) {

        // 一定只有一个,如果没有，直接终止
        if(nextNodes.isEmpty()) {
            return;
        }
        WFFlowNode node = nextNodes.get(0);
        String nextNodeNumber = node.getNumber();

        if(HRStringUtils.equals(commonNodeNumber,nextNodeNumber) || HRStringUtils.equals("EndNoneEvent",node.getType())) {
            // 此节点是汇聚节点或结束节点,终止
            return;
        }
        String nextNodeName = node.getName().getLocaleValue();
        nodes.add(nextNodeName);
        buffer.append("\u2192").append(nextNodeName);
        deepLinkNodes(nodes ,buffer,node.getNextNodes(),commonNodeNumber);
    }



    /**
     * Rebuilds the evaluation-process entry for one workflow type from the flowentry rows, which
     * hold the flow id and the default, enabled and deleted flags.
     */
    public void buildEvalEntryEntity(String flowType) {
        // 获取已有的流程数据
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("flowentry");
        if (dynamicObjects.isEmpty()) {
            // 没有流程则清空评估流程分录
            getModel().deleteEntryData("evalentryentity");
            return;
        }

        // 根据流程id获取流程
        DynamicObject[] workflows = getAllWorkFlows(dynamicObjects);

        // Cleared only after the lookup succeeds, so later returns leave the entry empty rather
        // than stale.
        getModel().deleteEntryData("evalentryentity");

        // 该类型下的流程
        List<DynamicObject> workflowList = Arrays.asList(workflows).stream().filter(p -> p.getString("workflowtype").equals(flowType)).collect(
                Collectors.toList());

        if (workflowList.isEmpty()) {
            return;
        }
        List<PerfWorkflowBO> bos = new ArrayList<>(workflowList.size());
        for (DynamicObject workflow : workflowList) {
            // Workflows with an empty name are left out of the entry.
            if (HRStringUtils.isEmpty(workflow.getString("name"))){
                continue;
            }
            PerfWorkflowBO bo = new PerfWorkflowBO();
            String id = workflow.getString("id");
            bo.setId(id);
            bo.setFlowName(workflow.getString("name"));
            bo.setProcessInfo(workflow.getString("processinfo"));
            bo.setNodes(workflow.getString("nodenum"));
            bo.setMatrix(workflow.getBoolean("ismatrix"));
            // A publish status of "20" is read as published; any other value, including null, is
            // unpublished.
            bo.setPublish("20".equals(workflow.getString("publishstatus")));
            // Matches the flowentry row by comparing the id as text; a missing row leaves the
            // default and enabled flags at the BO's initial values.
            DynamicObject flowEntryRow = dynamicObjects.stream().filter(obj -> StringUtils.equals(obj.get("flowid").toString(), id)).findFirst().orElse(null);
            if (flowEntryRow != null) {
                bo.setDefaultFlag(flowEntryRow.getBoolean("isdefaultflow"));
                bo.setAvailable(flowEntryRow.getBoolean("isenable"));
                // Deleted rows are skipped here as well, although getAllWorkFlows already leaves
                // their ids out.
                if (flowEntryRow.getBoolean("isdelete")){
                    continue;
                }
            }
            OperationStatus areaStatus = getAreaStatus();
            if(OperationStatus.EDIT == areaStatus) {
                bo.setEdit(true);
            }else {
                bo.setEdit(false);
            }
            bos.add(bo);
        }

        // 对流程默认、启用、发布状态进行排序
        bos.sort(Comparator.comparing(PerfWorkflowBO::isDefaultFlag)
            .thenComparing((Function<PerfWorkflowBO, Boolean>) PerfWorkflowBO::isAvailable)
            .thenComparing((Function<PerfWorkflowBO, Boolean>) PerfWorkflowBO::isPublish).reversed());
        if(bos.size()>0) {
            getModel().batchCreateNewEntryRow("evalentryentity", bos.size());
        }
        Map<Integer, List<Map<String,String>>> moreOpApData = new HashMap<>(16);
        // 插入对应的值
        for (int i = 0; i < bos.size(); i++) {
            PerfWorkflowBO bo = bos.get(i);
            getModel().getEntryEntity("evalentryentity").get(i).set("id", bo.getId());
            getModel().setValue("flowname", bo.getFlowName(), i);
            getModel().setValue("processinfo", bo.getProcessInfo(), i);
            getModel().setValue("nodes", bo.getNodes(), i);
            getModel().setValue("ismatrix", bo.isMatrix(),i);
            getModel().setValue("ispublish", bo.isPublish(), i);
            getModel().setValue("isdefault", bo.isDefaultFlag(), i);
            getModel().setValue("isavailable", bo.isAvailable(), i);
            getModel().setValue("isedit", bo.isEdit(),i);
            // The used flag is set on the BO before the menu is built, so setMoreOpApData and
            // getListByBo see it.
            if(isFlowHaveInHandCompleteProc(Long.parseLong(bo.getId()))){
                bo.setUsed(true);
                getModel().setValue("isused",Boolean.TRUE,i);
            }
            // 操作菜单页签
            moreOpApData.put(i, setMoreOpApData(bo));
        }

        // moreOpAp为更多状态下拉菜单, 给定需要更改的状态
        CustomControl objOpAp = (CustomControl)getView().getControl("moreopap");
        // 将数据添加到自定义控件中
        objOpAp.setData(moreOpApData);



    }

    /**
     * Only ids of rows not marked deleted are sent to the workflow service.
     */
    protected DynamicObject[] getAllWorkFlows(DynamicObjectCollection dynamicObjects) {
        List<Long> flowIds = dynamicObjects.stream().filter(dynamicObject -> {
            return !dynamicObject.getBoolean("isdelete");
        }).map(dynamicObject -> {
            return dynamicObject.getLong("flowid");
        }).collect(Collectors.toList());
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
        return WORK_FLOW_APPLICATION_SERVICE.getWorkflows(flowIds);
    }

    /**
     * True only when the cached value under "saveOrPublishFlag" plus the flow id is exactly "1"; a
     * missing entry gives false.
     */
    protected boolean isSaveOrPublish(long flowId) {
        String flag = getView().getPageCache().get("saveOrPublishFlag" + String.valueOf(flowId));
        return HRStringUtils.equals("1",flag);
    }

    /**
     * Any non-empty cached value under "copyTempFlowId" plus the flow id counts as a copy.
     */
    private boolean isCopyFlow(long flowId) {
        String copyFlowId = getView().getPageCache().get("copyTempFlowId" + String.valueOf(flowId));
        return HRStringUtils.isNotEmpty(copyFlowId);
    }


    /**
     * Always false outside edit status. In edit status the cache is checked first, and only a
     * positive service result is cached, so a flow without a saved or effective version is queried
     * again on every call.
     */
    protected boolean isHisVersionTemp(long flowId) {
        OperationStatus areaStatus = getAreaStatus();
        boolean isPublihFlow = false;
        if(OperationStatus.EDIT == areaStatus) {
            // 先从缓存数据读取
            String isBackup = getView().getPageCache().get("hadPublishFlowId" + String.valueOf(flowId));
            if(HRStringUtils.isEmpty(isBackup)) {
                WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
                DynamicObject tempWorkflow = WORK_FLOW_APPLICATION_SERVICE.getSaveOrEffWorkflows(flowId);
                if(!HRObjectUtils.isEmpty(tempWorkflow)) {
                    isPublihFlow = true;
                    getView().getPageCache().put("hadPublishFlowId" + String.valueOf(flowId),"1");
                }
            }
            else {
                isPublihFlow = true;
            }

        }
        return isPublihFlow;
    }


    /**
     * Same cache-then-service pattern as isHisVersionTemp, using the "hadTempFlowData" key and the
     * current temporary workflow lookup.
     */
    private boolean hasTempFlow(long flowId) {
        OperationStatus areaStatus = getAreaStatus();
        boolean hasTempFlow = false;
        if(OperationStatus.EDIT == areaStatus) {
            // 先从缓存数据读取
            String isBackup = getView().getPageCache().get("hadTempFlowData" + String.valueOf(flowId));
            if(HRStringUtils.isEmpty(isBackup)) {
                WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
                DynamicObject tempWorkflow = WORK_FLOW_APPLICATION_SERVICE.getCurrentTempWorkflow(flowId);
                if(!HRObjectUtils.isEmpty(tempWorkflow)) {
                    hasTempFlow = true;
                    getView().getPageCache().put("hadTempFlowData" + String.valueOf(flowId),"1");
                }
            }else {
                hasTempFlow = true;
            }

        }
        return hasTempFlow;

    }



    /**
     * 流程是否为审核态
     */
    @Deprecated
    protected boolean isAudit() {
        // Reads the rule's status field and treats "C" as audited.
        String ruleStatus = getModel().getDataEntity().getString("status");
        return "C".equals(ruleStatus);
    }


    /**
     * 设置下拉菜单内容
     */
    private List<Map<String,String>> setMoreOpApData(PerfWorkflowBO bo) {
        // In view status the operation list from the BO is replaced with VIEW alone, and
        // permission configuration is added only when the flow is both published and available.
        List<EvalProcessOperationEnum> operationList = EvalProcessOperationEnum.getListByBo(bo);
        // 查看态，默认菜单为查看和权限配置
        OperationStatus areaStatus = getAreaStatus();
        if(areaStatus == OperationStatus.VIEW) {
            operationList = new ArrayList<>(10);
            operationList.add(EvalProcessOperationEnum.VIEW);
            if (bo.isPublish() && bo.isAvailable()){
                operationList.add(EvalProcessOperationEnum.PERM_CONFIG);
            }
        }

        List<Map<String,String>> opData = new ArrayList<>(16);
        for (EvalProcessOperationEnum operation : operationList) {
            // Each menu item maps "key" to the operation name and "value" to the operation key,
            // which customEvent passes back as eventArgs.
            Map<String,String> map = Maps.newHashMapWithExpectedSize(2);
            map.put("key",operation.getOpName());
            map.put("value",operation.getOpKey());
            opData.add(map);
        }

        return opData;
    }



    /**
     * The argument is the control's current shown state: "true" closes the template, and any other
     * value, null included, opens it.
     */
    protected void nodeTplClickEvent(String flag){
        if (HRStringUtils.equals(flag, "true")) {
            closeNodeTpl();
        }else {
            openNodeTpl();
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // In edit status a user who fails the activity workflow permission check gets no response
        // from either custom control; super still runs first.
        super.customEvent(e);
        // 操作状态
        if(OperationStatus.EDIT == getAreaStatus() && !AssActivityPermissionUtils.checkActivityPerfWorkflowPermission(getView()) ){
            return;
        }
        if(HRStringUtils.equals(e.getKey(),"customcontrolap")) {
            // The raw event value is cached, but openNodeTpl and closeNodeTpl then overwrite it
            // with the new state.
            getPageCache().put("customcontrolap", e.getEventArgs());
            nodeTplClickEvent(e.getEventArgs());
        }else if(HRStringUtils.equals(e.getKey(), "moreopap")) {
            JSONObject jsonObject = JSON.parseObject(e.getEventArgs());
            String eventArgs = jsonObject.getString("eventArgs");
            // fastjson returns 0 when "rk" is absent, so a malformed event acts on the first row.
            int index = jsonObject.getIntValue("rk");
            // 缓存当前行
            getView().getPageCache().put("cardIndex", String.valueOf(index));
            // 为工作流相关操作，具体看枚举类
            EvalProcessOperationEnum operation = EvalProcessOperationEnum.getOperation(eventArgs);
            // The flow id comes from the row's "id" set in buildEvalEntryEntity, read through the
            // event source's model.
            long flowId = ((FormView) e.getSource()).getModel()
                .getEntryEntity("evalentryentity")
                .get(index)
                .getLong("id");

            WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
            // The workflow is loaded once before dispatch, including for operations whose handlers
            // do not take it.
            DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(flowId);
            switch (operation) {
                case EDIT:
                    editFlow(workflow);
                    break;
                case VIEW:
                    viewFlow();
                    break;
                case PUBLISH:
                    publishFlow();
                    break;
                case START:
                    startFlow(workflow);
                    break;
                case BAN:
                    banFlow(workflow);
                    break;
                case DEFAULT:
                    setFlowDefault(workflow);
                    break;
                case COPY:
                    copyFlow(workflow);
                    break;
                case PERM_CONFIG:
                    permConfigFlow(workflow);
                    break;
                case DELETE:
                    deleteFlow(workflow);
                    break;

                default:
                    break;
            }

        }
    }

    // 打开节点模板
    private void openNodeTpl(){
        // Stores the new shown state before pushing it, so the next click on the control closes
        // the template.
        getPageCache().put("customcontrolap","true");
        Map<String, Object> map = new HashMap<>();
        CustomControl customcontrol = (CustomControl) getView().getControl("customcontrolap");
        map.put("show", "true");
        // The current date makes each payload differ even when the show value repeats.
        map.put("date", new Date());
        customcontrol.setData(map);
    }
    // 关闭
    private void closeNodeTpl() {
        // Mirrors openNodeTpl with show set to "false", so the next click reopens the template.
        getPageCache().put("customcontrolap","false");
        CustomControl customcontrol = (CustomControl) getView().getControl("customcontrolap");
        Map<String, Object> map = new HashMap<>();
        map.put("show", "false");
        map.put("date", new Date());
        customcontrol.setData(map);
    }

    /*
     * Manages the workflow rows of a performance activity's edit page, keeping the "flowentry" rows in
     * the page model in step with workflow records loaded through WorkFlowApplicationService. Editing,
     * viewing, copying and permission setup each open a child page inside this page. The tab being
     * acted on is read from the page-cache key "cardIndex", which indexes the "evalentryentity" rows;
     * that row's "id" is the workflow id used by editFlow, viewFlow, publishFlow and permConfigFlow.
     * copyFlow clones a workflow and its process definitions under new ids, then opens the copy
     * through editFlow(Long, Long). validate cancels an operation until the dynamic-permission
     * configuration is present in the distributed cache.
     *
     * Page plugin built on HRDataBaseEdit that registers as F7, tab-select and row-click listener; the
     * three constant interfaces are implemented so their constants can be used without qualification.
     */

    /**
     * Updates the first flowentry row whose flowid equals flowId. Each Boolean argument has three
     * states: null leaves that column unchanged, and true or false writes it. If no row matches,
     * nothing is written, the change flag is not cached and the grid is not refreshed.
     */
    private void saveFlowEntry(long flowId, Boolean isDefault, Boolean enable, Boolean isChange) {
        DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
        // The workflow type is used only to ask checkDefaultFlow whether this type may carry a
        // default flow.
        String workflowType = this.getWorkflowType("");
        // 流程服务
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
        // The workflow record is loaded before the row lookup because both its publish status and
        // its id may be written into the row.
        DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(flowId);
        // A default is derived only when the caller passed null. A workflow whose publishstatus
        // equals "20" becomes the default, and any other status leaves isDefault null, so the
        // column is left alone.
        if (isDefault == null && this.checkDefaultFlow(workflowType)) {
            String publishStatus = workflow.getString("publishstatus");
            if (HRStringUtils.equals(publishStatus, "20")) {
                isDefault = Boolean.TRUE;
            }
        }

        Optional<DynamicObject> first = flowentry.stream().filter(e -> e.getLong("flowid") == flowId).findFirst();
        if (first.isPresent()) {
            DynamicObject entry = first.get();
            // When isChange is true, the row's flowid is taken from the loaded workflow's "id"
            // field rather than from the flowId argument.
            if (isChange != null && isChange) {
                entry.set("flowid", workflow.getLong("id"));
            }
            if (null != enable) {
                entry.set("isenable", enable);
            }
            // 同一节点只保留一条默认流程，先取消该节点上其他流程的默认标识
            if (null != isDefault && isDefault) {
                // Clearing runs before the write below, so the target row ends up as the default
                // even though this loop also clears it, since it shares its own passnode. Example:
                // rows A (node 1, default), B (node 1) and C (node 2, default); making B the
                // default clears A, leaves C unchanged, then sets B.
                for (DynamicObject aEntry : flowentry) {
                    if (entry.getLong("passnode") == aEntry.getLong("passnode")) {
                        if (aEntry.getBoolean("isdefaultflow")) {
                            aEntry.set("isdefaultflow", Boolean.FALSE);
                        }
                    }
                }
            }
            if (null != isDefault) {
                entry.set("isdefaultflow", isDefault);
            }

            if (null != isChange) {
                entry.set("ischange", isChange);
            }

            /**
             * 编辑了工作流，更新 change_entity_flag 缓存，表示标签页实体信息已变化。
             */
            this.getPageCache().put("change_entity_flag", "yes");

            // Pushes the in-memory row changes to the flowentry grid on screen.
            this.getView().updateView("flowentry");
        }
    }
    /**
     * Tells whether the activity has process instances on this workflow whose evaluation objects
     * block the flow. It returns false when there are no instances, no evaluation objects, any
     * status equal to "10", or only the status "40". Example: statuses {"40"} give false, statuses
     * {"40","10"} give false, and "40" together with any other value except "10" gives true.
     */
    private boolean isFlowHaveInHandCompleteProc(Long flowId) {
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
        DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(flowId);
        DynamicObjectCollection workflowEntry = workflow.getDynamicObjectCollection("entryentity");
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity.id");
        // Only the first entryentity row's process definition is used. The workflow must have at
        // least one entry row, because get(0) is called without the empty check that editFlow
        // makes.
        Long procdefId = workflowEntry.get(0).getLong("flowdefproc");
        DynamicObject[] procs = WORK_FLOW_APPLICATION_SERVICE.haveInHandCompleteProcs(activityId, procdefId);
        if (procs == null || procs.length == 0) {
            return Boolean.FALSE;
        }
        IEPAActevalobjService EPA_ACTEVAOBJ_SERVICE = new EPAActevalobjServiceImpl();
        // The evaluation objects are looked up by the actevalobj ids carried on the returned
        // process instances.
        DynamicObject[] actevalObjs = EPA_ACTEVAOBJ_SERVICE
                .getActevalobjArrayById(
                        Arrays.stream(procs).map(proc -> proc.getLong("actevalobj")).collect(Collectors.toList()));
        if (actevalObjs == null || actevalObjs.length == 0) {
            return Boolean.FALSE;
        }
        // The statuses are read from the field spelled "assessstaus" and collected into a set, so
        // duplicate statuses count once in the size check below.
        Set<String> assessStatus = Arrays.stream(actevalObjs)
                .map(act -> act.getString("assessstaus"))
                .collect(Collectors.toSet());
        if ((assessStatus.size() == 1 && assessStatus.contains("40")) || assessStatus.contains("10")) {
            return Boolean.FALSE;
        } else if (assessStatus.size() == 0) {
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * 查询评估对象引用的所有流程ID
     *
     * @return 评估对象引用的流程ID集合
     */
    private Set<Long> queryActevalObjReferencedFlowIds() {
        // Without an activity id nothing can be referenced, so an empty set is returned rather
        // than querying every evaluation object.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity.id");
        Set<Long> referencedFlowIds = new HashSet<>(16);
        if (activityId == null) {
            return referencedFlowIds;
        }
        // Only the id and the two flow reference ids are selected, which is all the loop reads.
        DynamicObject[] actevalObjs = new ActivityEvaluationObjectEntityService()
                .queryActivityEvaluationObjectActivityId("id, evalflow.id, formulateflow.id", activityId);

        for (DynamicObject actevalObj : actevalObjs) {
            long evalFlowId = actevalObj.getLong("evalflow.id");
            long formulateFlowId = actevalObj.getLong("formulateflow.id");

            // Ids of zero or less are skipped, so evaluation objects without a flow add nothing.
            // The set collapses flows that several objects share.
            if (evalFlowId > 0) {
                referencedFlowIds.add(evalFlowId);
            }
            if (formulateFlowId > 0) {
                referencedFlowIds.add(formulateFlowId);
            }
        }

        return referencedFlowIds;
    }

    /**
     * Opens the current tab's flow for editing. The flow id comes from the "evalentryentity" row
     * at cardIndex, not from the workflow argument; the argument only supplies the process
     * definition id. cardIndex must be cached, or Integer.parseInt fails.
     */
    protected void editFlow(DynamicObject workflow) {
        DynamicObjectCollection evalEntityList = getModel().getEntryEntity("evalentryentity");
        //当前操作按钮所在tab页下标
        String cardIndex = getView().getPageCache().get("cardIndex");
        // 获取流程ID
        long flowId = evalEntityList.get(Integer.parseInt(cardIndex)).getLong("id");
        boolean isHisVersionTemp = isHisVersionTemp(flowId);
        boolean audited = isAudit();
        // 历史版本临时流程处于审核界面且未保存或发布时，展示历史流程
        if (isHisVersionTemp && audited && !isSaveOrPublish(flowId)) {
            showHisFlowItem(flowId);
            return;
        }
        Long procDefId;
        // A workflow without entry rows is opened with process definition id 0 instead of failing
        // on get(0).
        if (workflow.getDynamicObjectCollection("entryentity").isEmpty()) {
            procDefId = 0L;
        }else {
            procDefId = workflow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
        }
        // showFlowItem returns the child page id, which is then registered as a new tab titled
        // with the row's flowname.
        String childrenPageId = this.showFlowItem(flowId,procDefId, OperationStatus.EDIT,EvalProcessOperationEnum.EDIT);
        ActivityTabsUtils.addEntryEntityItem(this.getView(), this.getView().getPageId(), childrenPageId,
                evalEntityList.get(Integer.parseInt(cardIndex)).getString("flowname"));
    }

    /**
     * Opens a freshly copied flow. It uses the COPY operation and a fixed tab title, because the
     * copy has no row in evalentryentity yet.
     */
    protected void editFlow(Long newFlowId, Long newProcId) {
        boolean isHisVersionTemp = isHisVersionTemp(newFlowId);
        boolean audited = isAudit();
        // 历史版本临时流程处于审核界面且未保存或发布时，展示历史流程
        if (isHisVersionTemp && audited && !isSaveOrPublish(newFlowId)) {
            showHisFlowItem(newFlowId);
            return;
        }
        String childrenPageId = this.showFlowItem(newFlowId, newProcId, OperationStatus.EDIT,EvalProcessOperationEnum.COPY);
        ActivityTabsUtils.addEntryEntityItem(this.getView(), this.getView().getPageId(), childrenPageId,
                ResManager.loadKDString("新增流程信息","ActivityPerfWorkFlowEdit_10","opmc-epa-formplugin",new Object[0]));
    }

    /**
     * Opens the current tab's flow read-only. Unlike editFlow, it skips the history-version check
     * and passes no process definition id.
     */
    protected void viewFlow() {
        DynamicObjectCollection evalEntityList = getModel().getEntryEntity("evalentryentity");
        //当前操作按钮所在tab页下标
        String cardIndex = getView().getPageCache().get("cardIndex");
        // 获取流程ID
        long flowId = evalEntityList.get(Integer.parseInt(cardIndex)).getLong("id");
        String childrenPageId = this.showFlowItem(flowId, OperationStatus.VIEW,EvalProcessOperationEnum.VIEW);
        ActivityTabsUtils.addEntryEntityItem(this.getView(), this.getView().getPageId(), childrenPageId,
                evalEntityList.get(Integer.parseInt(cardIndex)).getString("flowname"));
    }



    /**
     * Does nothing when no tab index is cached. The steps run in order: refuse if the flow is open
     * in an editor, run the publish validation, then ask for confirmation through confirmPublish.
     */
    protected void publishFlow() {
        List<CheckFlowBo> checkFlowBos = new ArrayList<>();
        String cardIndex = getView().getPageCache().get("cardIndex");
        if (HRStringUtils.isNotEmpty(cardIndex)) {
            DynamicObjectCollection evalEntityList = getModel().getEntryEntity("evalentryentity");
            DynamicObject dynamicObject = evalEntityList.get(Integer.parseInt(cardIndex));
            // 检测是否存在正在操作的工作流程
            List<String> workFlowNames = isWorkFlowEntriesEdit();
            // The open-editor check matches on flowname, so it compares display names rather than
            // ids.
            if (workFlowNames.contains(dynamicObject.getString("flowname"))) {
                String opText = ResManager.loadKDString("发布","ActivityPerfWorkFlowEdit_11","opmc-epa-formplugin",new Object[0]);
                String msg = ResManager.loadKDString("检测到正在更改子流程“{0}”，不支持“{1}”，如需“{2}”请关闭编辑页面。",
                        "ActivityPerfWorkFlowEdit_12","opmc-epa-formplugin",new Object[]{dynamicObject.getString("flowname"),opText,opText});
                this.getView().showErrorNotification(msg);
                return;
            }
            // getDataEntity(true) is requested so that the validation sees the full flowentry
            // collection.
            DynamicObjectCollection flowEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("flowentry");
            WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
            // 发布时校验
            if (!WORK_FLOW_APPLICATION_SERVICE.validatorFlowData(flowEntry, dynamicObject.getLong("id"), checkFlowBos)) {
                String msg = ResManager.loadKDString("校验未通过，无法发布流程。","ActivityPerfWorkFlowEdit_13","opmc-epa-formplugin",new Object[0]);
                this.getView().showTipNotification(msg);
                showCheckFlow(checkFlowBos, this.getView(), "epa_checkflow");
                return;
            }
            confirmPublish();
        }
    }
    protected void copyFlow(DynamicObject workflow) {
        // 获取绩效流程数据
        QFilter qFilter=new QFilter("id","in",workflow.getLong("id"));
        WorkFlowEntityService workFlowEntityService = new WorkFlowEntityService();
        DynamicObject[] oldWorkflows = workFlowEntityService.loadDynamicObjectArray(new QFilter[]{qFilter});
        if (oldWorkflows.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("复制失败，当前流程不存在。","ActivityPerfWorkFlowEdit_14","opmc-epa-formplugin",new Object[0]));
            return;
        }
        // 获取流程相关数据
        List<Long> procIds = Arrays
                .stream(oldWorkflows).map(p -> p.getDynamicObjectCollection("entryentity").stream()
                        .map(q -> q.getLong("flowdefproc")).collect(Collectors.toList()))
                .reduce((a, b) -> {
                    a.addAll(b);
                    return a;
                }).get();

        // 流程定义服务
        FlowDefProcDomainService flowDefProcDomainService = new FlowDefProcDomainService();
        DynamicObject[] oldFlowDefs = flowDefProcDomainService.getFlowDefProc(procIds);

        // 生成新的ID
        long[] newDefIds = ORM.create().genLongIds("pbs_flowdefproc", oldFlowDefs.length);
        FlowDefProcEntityService flowDefProcEntityService = new FlowDefProcEntityService();
        // The definition copies are saved first; the workflow copies are then built with
        // oldNewDefIdMap so that they point at the new definitions.
        flowDefProcEntityService.save(copyFlowDefs(oldFlowDefs, newDefIds));

        // 原流程定义id和新的流程定义id映射
        Map<Long, Long> oldNewDefIdMap = new HashMap<>(oldFlowDefs.length);
        int k = 0;
        for (DynamicObject oldFlowDef : oldFlowDefs) {
            // 旧的id
            oldNewDefIdMap.put(oldFlowDef.getLong("id"),
                    newDefIds[k++]);
        }

        long[] newFlowIds = ORM.create().genLongIds("pbs_workflow", oldWorkflows.length);
        workFlowEntityService.save(copyWorkFlows(oldWorkflows, newFlowIds, oldNewDefIdMap));
        // 原流程和新的流程id映射
        Map<Long, Long> oldNewFlowIdMap = new HashMap<>(oldWorkflows.length);
        int i = 0;
        for (DynamicObject oldWorkFlow : oldWorkflows) {
            oldNewFlowIdMap.put(oldWorkFlow.getLong("id"),
                    newFlowIds[i++]);
        }

        // 进入新的流程页面
        Long newFlowId = oldNewFlowIdMap.get(workflow.getLong("id"));
        // The first generated definition id is taken as the process id of the copy opened for
        // editing.
        Long newProcId = newDefIds[0];
        // The copy is saved but not added to flowentry here; it is only opened in an edit tab.
        this.editFlow(newFlowId, newProcId);


    }

    /**
     * Appends a flowentry row for a copied flow, using a new row id generated for
     * "t_epa_perfworklowentry". A row whose flowid equals oldFlowId must exist, or
     * findFirst().get() throws NoSuchElementException.
     */
    protected void updateNewWorkFlowEntryCache(DynamicObjectCollection flowEntrys,Long oldFlowId,String workflowType
    ,Map<Long, Long> oldNewFlowIdMap){
        long[] newPerfFlowEntryIds = DBServiceHelper.genLongIds("t_epa_perfworklowentry",1);
        Long newFlowId = oldNewFlowIdMap.get(oldFlowId);
        DynamicObject newEntry = flowEntrys.addNew();
        newEntry.set("flowid",newFlowId);
        // This passnode derived from the workflow type is provisional; it is overwritten below by
        // the old row's passnode.
        newEntry.set("passnode",AssessNodeWorkFlowTypeEnum.getNodeIdByWorkFlowType(workflowType));
        newEntry.set("id",newPerfFlowEntryIds[0]);


        //再设置一下新的流程和旧的流程一致
        DynamicObject oldFlowEntry = flowEntrys.stream().filter(flowEntry -> flowEntry.getLong("flowid")==oldFlowId).findFirst().get();
        newEntry.set("passnode",oldFlowEntry.get("passnode"));
        // updateEntryCache writes the changed collection back to the model so the new row is kept.
        this.getModel().updateEntryCache(flowEntrys);
    }

    /**
     * Opens the permission-setting page for the given workflow in the "children" container, and
     * passes it the activity, the permission id and a snapshot of every flow's state.
     */
    protected void permConfigFlow(DynamicObject workflow) {
        // 获取权限配置页面动态权限设置Id
        Long permissId = (Long) this.getView().getFormShowParameter().getCustomParam("dynamicpermission.id");
        // 未传入时，从父页面获取动态权限的ID
        if (null == permissId || permissId.longValue() == 0) {
            // Falls back to the parent page's dynamicpermission.id when no usable id was passed
            // in, so the parent page must carry one.
            permissId = this.getView().getParentView().getModel().getDataEntity(true).getLong("dynamicpermission.id");
        }

        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity.id");

        DynamicObjectCollection flowentryColls = this.getView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("flowentry");

        // Both maps are keyed by flowid, so when several rows share a flow, the last row's values
        // win.
        Map<Long, Boolean> flowDeleteMap = new HashMap<>(16);
        Map<Long, Long> flowIdMap = new HashMap<>(16);
        for (DynamicObject flowEntry : flowentryColls) {
            flowDeleteMap.put(flowEntry.getLong("flowid"), flowEntry.getBoolean("isdelete"));
            flowIdMap.put(flowEntry.getLong("flowid"), flowEntry.getLong("flowid"));
        }

        /**
         * 设置配置页面选择的流程是当前操作的流程，首先赋值操作的流程值
         */
        DynamicObject flowEntryObj = flowentryColls.stream()
                .filter(flowentryObj -> flowentryObj.getLong("flowid") == workflow.getLong("id")).findFirst().orElse(null);
        // workflowId stays 0 when the workflow has no flowentry row; selectAct is then looked up
        // under key 0.
        Long workflowId = 0L;
        if (flowEntryObj != null) {
            workflowId = flowEntryObj.getLong("flowid");
        }
        // 获取该节点工作流程数据
        Map<Long, String> flowvidMap = flowentryColls.stream().collect(Collectors.toMap(data -> data.getLong("flowid"),
                data -> data.getString("passnode"), (key1, key2) -> key2));
        String selectAct = flowvidMap.get(workflowId);

        Map<Long, String> flowidMap = flowentryColls.stream().collect(Collectors.toMap(data -> data.getLong("flowid"),
                data -> data.getString("passnode"), (key1, key2) -> key2));
        if (workflowId == 0L) {
            if (flowEntryObj != null) {
                workflowId = flowEntryObj.getLong("flowid");
            }
            selectAct = flowidMap.get(workflowId);
        }

        // The container is made visible before the form is shown into it as InContainer with
        // target key "children".
        this.getView().setVisible(Boolean.TRUE, new String[] { "children" });
        // 权限设置界面的初始化信息配置
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_act_permissionsetting");
        baseShowParameter.setCustomParam("BATCH_SETTING", false);
        baseShowParameter.setCustomParam("processpermsetting", permissId);
        baseShowParameter.setCustomParam("activityId", activityId);
        baseShowParameter.setCustomParam("FromWhere", "WorkFlow");
        baseShowParameter.setCustomParam("operateType", "cardPage");
        baseShowParameter.setCustomParam("selectAct", selectAct);
        baseShowParameter.setCustomParam("WorkFlow", workflowId);
        // The same cache key that validate checks is handed over, so the child page works on the
        // same cached permission configuration.
        baseShowParameter.setCustomParam("permissCacheKey", getPageCache().get("dynamic_permission_cache_key"));
        // 当前工作流程作废标志Map
        baseShowParameter.setCustomParam("flowDeleteMap", flowDeleteMap);
        // 所有分录中的工作流程Ids
        baseShowParameter.setCustomParam("flowIdMap", flowIdMap);
        // The close callback is tagged "epa_act_permissionsetting" so that its return can be told
        // apart from other child pages.
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_act_permissionsetting"));
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey("children");
        baseShowParameter.setHasRight(true);
        baseShowParameter.setShowTitle(false);
        baseShowParameter.setShowClose(true);
        // The page opens in this area's status, but it is forced to view-only below when the tab's
        // flow is marked isused.
        baseShowParameter.setStatus(this.getAreaStatus());
        // 流程已被使用时，设置为查看状态
        String cardIndex = getView().getPageCache().get("cardIndex");
        if (HRStringUtils.isNotEmpty(cardIndex)) {
            DynamicObjectCollection evalEntityList = getModel().getEntryEntity("evalentryentity");
            DynamicObject dynamicObject = evalEntityList.get(Integer.parseInt(cardIndex));
            boolean isUsed = dynamicObject.getBoolean("isused");
            if (isUsed) {
                baseShowParameter.setStatus(OperationStatus.VIEW);
            }
        }

        // 打开权限设置页面
        this.getView().showForm(baseShowParameter);

        // "currentap" is hidden after the child form is shown, and the permission page is then
        // registered as a tab titled with the workflow name.
        this.getView().setVisible(Boolean.FALSE, new String[] { "currentap" });
        ActivityTabsUtils.addEntryEntityItem(this.getView(), this.getView().getPageId(), baseShowParameter.getPageId(),
                ResManager.loadKDString("{0}权限设置","ActivityPerfWorkFlowEdit_15","opmc-epa-formplugin",new Object[] { workflow.getString("name") }));
    }



    /**
     * Collects the flowid of every row and asks the service for those workflows. It then refreshes
     * the grid and removes the "permconfigchange" page-cache flag.
     */
    private void saveFlowEntry() {
        DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
        List<Long> flowIds = new ArrayList<>(10);
        for (DynamicObject entry : flowentry) {
            flowIds.add(entry.getLong("flowid"));
        }
        // 流程服务
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
        WORK_FLOW_APPLICATION_SERVICE.getWorkflows(flowIds);

        this.getView().updateView("flowentry");
        this.getView().getPageCache().remove("permconfigchange");
    }


    /**
     * Cancels the operation with a wait notice while the dynamic-permission configuration is
     * missing from the shared "commonRegion" cache.
     */
    protected void validate(BeforeDoOperationEventArgs args) {
        DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
        String dynamicPermissionCacheKey = getPageCache().get("dynamic_permission_cache_key");
        try {
            String dynamicPermissionConfigVOJsonString = commonRegionCache.get(dynamicPermissionCacheKey);
            // The cache is read before the key is checked, so a missing key still reaches get.
            // Either an empty key or an empty cached JSON string cancels the operation.
            if (HRStringUtils.isEmpty(dynamicPermissionCacheKey)
                    || HRStringUtils.isEmpty(dynamicPermissionConfigVOJsonString)) {
                this.getView().showTipNotification(ResManager.loadKDString("数据处理中，请稍后。","ActivityPerfWorkFlowEdit_16","opmc-epa-formplugin",new Object[0]));
                args.setCancel(true);
            }
        } catch (Exception e) {
            LOG.error(e);
            this.getView().showTipNotification(ResManager.loadKDString("数据处理中，请稍后。","ActivityPerfWorkFlowEdit_16","opmc-epa-formplugin",new Object[0]));
            args.setCancel(true);
            // After logging, notifying and cancelling, the exception is rethrown as a system-error
            // KDBizException, so a cache failure also aborts the operation with an error.
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

	/*
	 * Handles the enable, disable, set-default and delete actions for the workflows listed in the
	 * form's flowentry grid, and copies node names and setting modes from the entryentity grid into
	 * per-tab header fields. Each action first reads the flags on the matching flowentry row. It then
	 * rejects any flow whose name appears in the list returned by isWorkFlowEntriesEdit. Otherwise it
	 * either calls WorkFlowApplicationService at once or shows a confirmation. A confirmed action
	 * passes the flow id across requests through the page cache key flowid, which confirmCallBack
	 * reads back to reload the workflow. Successful changes end with saveFlowEntry and
	 * buildEvalEntryEntity calls for that flow's id and type.
	 *
	 * Implementing the three constants interfaces lets this class use their constants unqualified. The
	 * listener interfaces let it register for F7 selection, tab selection and row clicks.
	 */

	protected void startFlow(DynamicObject workflow) {
		DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
		// Reads isenable from the first flowentry row whose flowid equals the workflow id, and
		// defaults to FALSE when no row matches. For example, if no row has flowid 100, a flow
		// with id 100 counts as disabled and enabling goes ahead. The same lookup is repeated in
		// banFlow, setFlowDefault and deleteFlow.
		Boolean enable = flowentry.stream().filter((entry) -> {
			return entry.getLong("flowid") == workflow.getLong("id");
		}).map((obj) -> {
			return obj.getBoolean("isenable");
		}).findFirst().orElse(Boolean.FALSE);
		if (enable) {
			String msg = ResManager.loadKDString("该流程已是启用状态。", "ActivityPerfWorkFlowEdit_17", "opmc-epa-formplugin", new Object[0]);
			this.getView().showTipNotification(msg);
		} else {
			List<String> workFlowNames = this.isWorkFlowEntriesEdit();
			// A flow whose name is in this list is refused with an error asking the user to close
			// the edit page, so nothing is changed for it.
			if (workFlowNames.contains(workflow.getString("name"))) {
				String opText = ResManager.loadKDString("启用", "ActivityPerfWorkFlowEdit_18", "opmc-epa-formplugin", new Object[0]);
				String msg = ResManager.loadKDString("检测到正在更改子流程“{0}”，不支持“{1}”，如需“{2}”请关闭编辑页面。", "ActivityPerfWorkFlowEdit_12", "opmc-epa-formplugin", new Object[]{workflow.getString("name"), opText, opText});
				this.getView().showErrorNotification(msg);
			} else {
				// The enable flag is written to the passed object before the service call, because
				// disableOrEnableFlow receives this object and "1" marks it as enabled; banFlow
				// writes "0" on the same path.
				workflow.set("enable", "1");
				WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
				WORK_FLOW_APPLICATION_SERVICE.disableOrEnableFlow(workflow);
				String msg = ResManager.loadKDString("启用成功", "ActivityPerfWorkFlowEdit_19", "opmc-epa-formplugin", new Object[0]);
				this.getView().showSuccessNotification(msg);
				// After the service call, the grid row for this flow is updated with the flags
				// null, TRUE, TRUE, and the evaluation entries are rebuilt for this flow's
				// workflowtype.
				this.saveFlowEntry(workflow.getLong("id"), null, Boolean.TRUE, Boolean.TRUE);
				this.buildEvalEntryEntity(workflow.getString("workflowtype"));
			}
		}
	}

	protected void banFlow(DynamicObject workflow) {
		DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
		Boolean enable = flowentry.stream().filter((entry) -> {
			return entry.getLong("flowid") == workflow.getLong("id");
		}).map((obj) -> {
			return obj.getBoolean("isenable");
		}).findFirst().orElse(Boolean.FALSE);
		// Checks run in a fixed order: an already disabled flow only gets a tip, a
		// pending-publication flow gets an error, and only then is the edit-page name check
		// applied.
		if (!enable) {
			String msg = ResManager.loadKDString("当前流程已是禁用状态，无需操作。", "ActivityPerfWorkFlowEdit_20", "opmc-epa-formplugin", new Object[0]);
			this.getView().showTipNotification(msg);
		} else if (HRStringUtils.equals("10", workflow.getString("publishstatus"))) {
			// "10" is the pending-publication status
			String msg = ResManager.loadKDString("“待发布”数据无法禁用。", "ActivityPerfWorkFlowEdit_21", "opmc-epa-formplugin", new Object[0]);
			this.getView().showErrorNotification(msg);
		} else {
			List<String> workFlowNames = this.isWorkFlowEntriesEdit();
			if (workFlowNames.contains(workflow.getString("name"))) {
				String opText = ResManager.loadKDString("禁用", "ActivityPerfWorkFlowEdit_22", "opmc-epa-formplugin", new Object[0]);
				String msg = ResManager.loadKDString("检测到正在更改子流程“{0}”，不支持“{1}”，如需“{2}”请关闭编辑页面。", "ActivityPerfWorkFlowEdit_12", "opmc-epa-formplugin", new Object[]{workflow.getString("name"), opText, opText});
				this.getView().showErrorNotification(msg);
			} else {
				workflow.set("enable", "0");
				WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
				WORK_FLOW_APPLICATION_SERVICE.disableOrEnableFlow(workflow);
				String msg = ResManager.loadKDString("禁用成功", "ActivityPerfWorkFlowEdit_23", "opmc-epa-formplugin", new Object[0]);
				this.getView().showSuccessNotification(msg);
				// Unlike enabling, this passes FALSE, FALSE, null to saveFlowEntry.
				this.saveFlowEntry(workflow.getLong("id"), Boolean.FALSE, Boolean.FALSE, null);
				this.buildEvalEntryEntity(workflow.getString("workflowtype"));
			}
		}
	}

	protected void setFlowDefault(DynamicObject workflow) {
		DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
		// Two separate lookups on the same row fetch isdefaultflow and isenable; either falls back
		// to FALSE when no row matches the id.
		Boolean isDefault = flowentry.stream().filter((entry) -> {
			return entry.getLong("flowid") == workflow.getLong("id");
		}).map((obj) -> {
			return obj.getBoolean("isdefaultflow");
		}).findFirst().orElse(Boolean.FALSE);
		Boolean isEnable = flowentry.stream().filter((entry) -> {
			return entry.getLong("flowid") == workflow.getLong("id");
		}).map((obj) -> {
			return obj.getBoolean("isenable");
		}).findFirst().orElse(Boolean.FALSE);
		// A flow that is not enabled is rejected first, so an unmatched flow is always refused
		// here before the default check runs.
		if (!isEnable) {
			String msg = ResManager.loadKDString("当前流程为默认流程，不支持禁用。", "ActivityPerfWorkFlowEdit_24", "opmc-epa-formplugin", new Object[0]);
			this.getView().showErrorNotification(msg);
		} else if (isDefault) {
			String msg = ResManager.loadKDString("当前流程已默认流程。", "ActivityPerfWorkFlowEdit_25", "opmc-epa-formplugin", new Object[0]);
			this.getView().showTipNotification(msg);
		} else {
			// The id is cached as a string because the answer arrives in a later confirmCallBack
			// call, which parses it with Long.parseLong.
			this.getView().getPageCache().put("flowid", workflow.getString("id"));
			// The callback id "setFlowDefault" must match the case label in confirmCallBack, or
			// the answer is silently ignored.
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("setFlowDefault", this);
			this.getView().showConfirm(ResManager.loadKDString("要把当前流程设置为默认流程吗？", "ActivityPerfWorkFlowEdit_26", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
		}
	}

	protected void deleteFlow(DynamicObject workflow) {
		DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
		Boolean enable = flowentry.stream().filter((entry) -> {
			return entry.getLong("flowid") == workflow.getLong("id");
		}).map((obj) -> {
			return obj.getBoolean("isenable");
		}).findFirst().orElse(Boolean.FALSE);
		// Only enabled flows can be deleted; a disabled or unmatched flow is refused before any
		// confirmation is shown.
		if (!enable) {
			String msg = ResManager.loadKDString("该数据已被禁用，不支持删除。", "ActivityPerfWorkFlowEdit_27", "opmc-epa-formplugin", new Object[]{workflow.getString("name")});
			this.getView().showErrorNotification(msg);
		} else {
			this.getView().getPageCache().put("flowid", workflow.getString("id"));
			// Uses OKCancel with the callback id "deleteFlow". The handler for that id acts only
			// when the result is MessageBoxResult.Yes.
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("deleteFlow", this);
			this.getView().showConfirm(ResManager.loadKDString("要删除当前流程吗？", "ActivityPerfWorkFlowEdit_28", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBackListener);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
		DynamicObject workflow;
		List<String> workFlowNames;
		switch(callBackId) {
		case "breadclose":
			if (MessageBoxResult.Yes == event.getResult()) {
				// Sets the parent page's clickCardEntry flag to true only while selecting entry
				// row 0, then sets it back to false, so the flag is true just for the duration of
				// that call.
				this.getView().getParentView().getPageCache().put("clickCardEntry", "true");
				ActivityTabsUtils.selectEntryEntityItem(this.getView(), this.getView().getPageId(), 0, this, true);
				this.getView().getParentView().getPageCache().put("clickCardEntry", "false");
			}
			break;
		case "setFlowDefault":
			if (MessageBoxResult.Yes == event.getResult()) {
				// Reloads the workflow from the service by the cached id rather than reusing the
				// object passed to setFlowDefault, because that object is no longer in scope in
				// this later call.
				workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(Long.parseLong(this.getView().getPageCache().get("flowid")));
				// The edit-page name check is repeated at confirm time, since the flow may have
				// been opened for editing while the dialog was shown.
				workFlowNames = this.isWorkFlowEntriesEdit();
				if (workFlowNames.contains(workflow.getString("name"))) {
					String opText = ResManager.loadKDString("设为默认", "ActivityPerfWorkFlowEdit_29", "opmc-epa-formplugin", new Object[0]);
					String msg = ResManager.loadKDString("检测到正在更改子流程“{0}”，不支持“{1}”，如需“{2}”请关闭编辑页面。", "ActivityPerfWorkFlowEdit_12", "opmc-epa-formplugin", new Object[]{workflow.getString("name"), opText, opText});
					this.getView().showErrorNotification(msg);
				} else {
					this.saveFlowEntry(workflow.getLong("id"), Boolean.TRUE, null, null);
					String msg = ResManager.loadKDString("设置成功。", "ActivityPerfWorkFlowEdit_30", "opmc-epa-formplugin", new Object[0]);
					this.getView().showSuccessNotification(msg);
					this.buildEvalEntryEntity(workflow.getString("workflowtype"));
				}
			}
			break;
		case "deleteFlow":
			if (MessageBoxResult.Yes == event.getResult()) {
				workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(Long.parseLong(this.getView().getPageCache().get("flowid")));
				workFlowNames = this.isWorkFlowEntriesEdit();
				if (workFlowNames.contains(workflow.getString("name"))) {
					String opText = ResManager.loadKDString("删除", "ActivityPerfWorkFlowEdit_31", "opmc-epa-formplugin", new Object[0]);
					String msg = ResManager.loadKDString("检测到正在更改子流程“{0}”，不支持“{1}”，如需“{2}”请关闭编辑页面。", "ActivityPerfWorkFlowEdit_12", "opmc-epa-formplugin", new Object[]{workflow.getString("name"), opText, opText});
					this.getView().showErrorNotification(msg);
				} else {
					DynamicObjectCollection flowEntry = this.getModel().getEntryEntity("flowentry");
					// A flow reported as still in use by assessment objects is not deleted, and
					// none of its rows are touched.
					if (this.isFlowHaveInHandCompleteProc(workflow.getLong("id"))) {
						String msg = ResManager.loadKDString("流程已被评估对象使用，不支持删除操作。", "ActivityPerfWorkFlowEdit_32", "opmc-epa-formplugin", new Object[0]);
						this.getView().showErrorNotification(msg);
					} else {
						Iterator<DynamicObject> iterator = flowEntry.iterator();

						// Every row with a matching flowid is flagged isdelete rather than removed
						// from the collection; updateEntryCache then writes the changed collection
						// back to the model.
						while(iterator.hasNext()) {
							DynamicObject flow = iterator.next();
							if (flow.getLong("flowid") == workflow.getLong("id")) {
								flow.set("isdelete", Boolean.TRUE);
							}
						}

						this.getView().getModel().updateEntryCache(flowEntry);
						// When the flowentry grid reads back empty, all evalentryentity rows are
						// deleted. Otherwise the evaluation entries are rebuilt for the type from
						// getWorkflowType("").
						if (0 == this.getModel().getEntryEntity("flowentry").size()) {
							this.getModel().deleteEntryData("evalentryentity");
						} else {
							this.buildEvalEntryEntity(this.getWorkflowType(""));
						}

						// Passes an empty list for the deleted flow id to the permission config
						// cache handler.
						DynamicPermissionConfigCacheUtils.dynamicPermissionConfigCacheHandle(workflow.getLong("id"), Collections.EMPTY_LIST, this.getView());
						String msg = ResManager.loadKDString("删除成功", "ActivityPerfWorkFlowEdit_33", "opmc-epa-formplugin", new Object[0]);
						this.getView().showSuccessNotification(msg);
					}
				}
			}
			break;
		case "change_back_confirm":
			if (MessageBoxResult.Yes == event.getResult()) {
				this.getPageCache().put("change_back_confirm_result", "yes");
			} else {
				this.getPageCache().put("change_back_confirm_result", "no");
			}

			// The answer is stored in the page cache as yes or no before the view is closed, so
			// closing happens on either answer.
			this.getView().close();
		}

	}

	/**
	 * Takes the first entryentity row whose node number matches the PERF_SUM node number and
	 * copies that node's name into sumcustomname.
	 */
	protected void setPerfSumDefault() {
		IDataModel iDataModel = this.getView().getModel();
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
		dynamicObjectCollection.stream().filter((dyc) -> {
			return HRStringUtils.equals(dyc.getDynamicObject("node").getString("number"), NodeTabMapEnum.PERF_SUM.getNodeNumber());
		}).findFirst().ifPresent((dynamicObject) -> {
			iDataModel.setValue("sumcustomname", dynamicObject.getDynamicObject("node").getString("name"));
		});
		// The tab is refreshed even when no row matched, in which case sumcustomname keeps its
		// previous value.
		this.getView().updateView(NodeTabMapEnum.PERF_SUM.getTabName());
	}

	/**
	 * Matches the EVAL_PROCESS node by number, then copies both the node name and the row's
	 * settingmode into evalcustomname and evalsetmode.
	 */
	private void setEvalProcessDefault() {
		IDataModel iDataModel = this.getView().getModel();
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
		dynamicObjectCollection.stream().filter((dyc) -> {
			return HRStringUtils.equals(dyc.getDynamicObject("node").getString("number"), NodeTabMapEnum.EVAL_PROCESS.getNodeNumber());
		}).findFirst().ifPresent((dynamicObject) -> {
			iDataModel.setValue("evalcustomname", dynamicObject.getDynamicObject("node").getString("name"));
			iDataModel.setValue("evalsetmode", dynamicObject.get("settingmode"));
		});
		this.getView().updateView(NodeTabMapEnum.EVAL_PROCESS.getTabName());
	}

	/**
	 * Unlike the two methods above, this matches by node id, comparing the row's node id with
	 * TARGET_FORMU_LATE's node id through HRObjectUtils.equals. It fills targetcustomname and
	 * targetsetmode.
	 */
	private void setTargetFormulateDefault() {
		IDataModel iDataModel = this.getView().getModel();
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
		dynamicObjectCollection.stream().filter((dyc) -> {
			return HRObjectUtils.equals(dyc.getDynamicObject("node").getLong("id"), NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId());
		}).findFirst().ifPresent((dynamicObject) -> {
			iDataModel.setValue("targetcustomname", dynamicObject.getDynamicObject("node").getString("name"));
			iDataModel.setValue("targetsetmode", dynamicObject.get("settingmode"));
		});
		this.getView().updateView(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName());
	}

	/**
	 * Matches the PERF_CALIBRATION node by id and copies only the node name into perfcustomname;
	 * no setting mode is copied for this tab.
	 */
	private void setPerfCalibrationDefault() {
		IDataModel iDataModel = this.getView().getModel();
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
		dynamicObjectCollection.stream().filter((dyc) -> {
			return HRObjectUtils.equals(dyc.getDynamicObject("node").getLong("id"), NodeTabMapEnum.PERF_CALIBRATION.getNodeId());
		}).findFirst().ifPresent((dynamicObject) -> {
			iDataModel.setValue("perfcustomname", dynamicObject.getDynamicObject("node").getString("name"));
		});
		this.getView().updateView(NodeTabMapEnum.PERF_CALIBRATION.getTabName());
	}

	/**
	 * Matches the RESULT_CONFIRM node by id, copies its name into resultcustomname, and refreshes
	 * the result-confirm tab whether or not a row matched.
	 */
	private void setResultConfirmDefault() {
		IDataModel iDataModel = this.getView().getModel();
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
		dynamicObjectCollection.stream().filter((dyc) -> {
			return HRObjectUtils.equals(dyc.getDynamicObject("node").getLong("id"), NodeTabMapEnum.RESULT_CONFIRM.getNodeId());
		}).findFirst().ifPresent((dynamicObject) -> {
			iDataModel.setValue("resultcustomname", dynamicObject.getDynamicObject("node").getString("name"));
		});
		this.getView().updateView(NodeTabMapEnum.RESULT_CONFIRM.getTabName());
	}

	/**
	 * Matches the PERF_INTERVIEW node by id, then copies both the node name and the row's
	 * settingmode into interviewcustomname and interviewsetmode.
	 */
	private void setPerfInterviewDefault() {
		IDataModel iDataModel = this.getView().getModel();
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
		dynamicObjectCollection.stream().filter((dyc) -> {
			return HRObjectUtils.equals(dyc.getDynamicObject("node").getLong("id"), NodeTabMapEnum.PERF_INTERVIEW.getNodeId());
		}).findFirst().ifPresent((dynamicObject) -> {
			iDataModel.setValue("interviewcustomname", dynamicObject.getDynamicObject("node").getString("name"));
			iDataModel.setValue("interviewsetmode", dynamicObject.get("settingmode"));
		});
		this.getView().updateView(NodeTabMapEnum.PERF_INTERVIEW.getTabName());
	}

    /*
     * Handles the performance-workflow settings of an assessment activity edit page by reacting to
     * form operations and to page closing. beforeDoOperation copies page-cache values into the
     * operation options and then branches on the operation key. Save runs field checks, copies tab
     * settings into node rows and clears dependent summary fields, then falls through into the same
     * flow validation that submit and publish use. After a successful operation, afterDoOperation
     * refreshes this view and its parent view and rebuilds the flow cards. beforeClosed can block
     * closing, resets row change flags, and removes a distributed cache entry. The methods share state
     * through page-cache keys such as cardIndex, cardprocindex, startValue and change_entity_flag.
     *
     * Because the class implements the constants interfaces, their constants can be used here without
     * qualification; it also registers as an F7, tab-select and row-click listener.
     */

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        OperateOption option = source.getOption();
        // Passes the operation key, the permission cache key and the optional cached values to the
        // server side through the option. The permission key is the same one that beforeClosed
        // later removes from the distributed cache.
        option.setVariableValue("operateType", source.getOperateKey());
        option.setVariableValue("dynamic_permission_cache_key", getPageCache().get("dynamic_permission_cache_key"));

        // assessFormId and the old entry map are forwarded only when the page cache holds a
        // non-empty value, so the option never carries an empty variable.
        String assessFormId = getView().getPageCache().get("assessFormId");
        if (HRStringUtils.isNotEmpty(assessFormId)) {
            option.setVariableValue("assessFormId", assessFormId);
        }


        String oldPerfWorkflowEntryMapStr = getPageCache().get("oldPerfWorkflowEntryMapStr");
        if (HRStringUtils.isNotEmpty(oldPerfWorkflowEntryMapStr)) {
            option.setVariableValue("oldPerfWorkflowEntryMapStr", oldPerfWorkflowEntryMapStr);
        }
        // A new service instance is created for each operation; only the submit and publish
        // validation below uses it.
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
        switch (source.getOperateKey()) {
            // Save has no break, so after its own steps it falls into the submit/publish case and
            // also runs the flow validation. A cancel set by checkFieldMustInput does not stop
            // this method: validate, the tab copy and the clearing still run against the model.
            case "save":
                //绩效汇总设置的必填校验
                checkFieldMustInput(args);
                this.validate(args);
                // Tab names and setting modes are written into the node rows before the operation,
                // so the save persists them.
                this.saveTabCustome();
                // Clearing runs before the change check, so the fingerprint is built from the
                // values that will actually be saved.
                this.clearPerfSumTempVal();

                //校验绩效汇总设置是否存在变化
                boolean haveChange = checkSumValueChange();
                // Stored as the string "true" or "false", because option variables here are passed
                // as strings.
                option.setVariableValue("haveChange", String.valueOf(haveChange));
                //保存后继续执行流程校验
            case "submit":
            case "publish": {
                List<CheckFlowBo> checkFlowBos = new ArrayList<>();
                // cardIndex holds the row index of the selected card in evalentryentity.
                // Integer.parseInt throws if the cached text is not numeric.
                String cardIndex = this.getView().getPageCache().get("cardIndex");
                if(HRStringUtils.isNotEmpty(cardIndex) ){
                    DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
                    int cardIndexInt = Integer.parseInt(cardIndex);
                    // If the index is at or beyond the number of cards, validation is skipped and
                    // the operation goes ahead.
                    if(cardIndexInt < evalEntityList.size()){
                        DynamicObject dynamicObject = evalEntityList.get(cardIndexInt);
                        // getDataEntity(true) gives the full entity, so the flow entry rows are
                        // all present when they are validated.
                        DynamicObjectCollection flowEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("flowentry");
                        // The checkFlowBos list passed to the validator is the same list shown in
                        // the epa_checkflow dialog when the check fails.
                        if(dynamicObject != null && !WORK_FLOW_APPLICATION_SERVICE.validatorFlowData(flowEntry, dynamicObject.getLong("id"),checkFlowBos)){
                            String msg = ResManager.loadKDString("校验未通过，无法发布流程。","ActivityPerfWorkFlowEdit_13",
                                    "opmc-epa-formplugin", new Object[0]);
                            this.getView().showTipNotification(msg);
                            showCheckFlow(checkFlowBos,this.getView(),"epa_checkflow");
                            // Cancelling stops save, submit or publish whenever the selected
                            // card's flow fails validation.
                            args.setCancel(true);
                        }

                    }
                }
                break;
            }
            case "viewflowchart": {
                // cardprocindex is a row index into resultconfirmentry. That row's model id opens
                // the workflow designer, and the operation is cancelled because nothing is left
                // for the server to do.
                String procIndex = this.getView().getPageCache().get("cardprocindex");
                if(HRStringUtils.isNotEmpty(procIndex)){
                    DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("resultconfirmentry");
                    DynamicObject dynamicObject = evalEntityList.get(Integer.parseInt(procIndex));
                    showResultFlow(dynamicObject.getString("entryboidmodelid"));
                    args.setCancel(true);
                }

                break;
            }
            case "insertdata_his":
                // Once history data is inserted, the workflow type field is locked, and updateView
                // sends the locked state to the client.
                this.getView().setEnable(Boolean.FALSE,new String[]{"epaworkflowtype"});
                this.getView().updateView("epaworkflowtype");
                break;
            case "closenodetpl":
                closeNodeTpl();
                break;
            case "addnewflow":
                // New-flow handling runs only when the activity workflow permission check passes.
                // If the select form is shown instead, the method returns early and that form
                // takes over.
                if (AssActivityPermissionUtils.checkActivityPerfWorkflowPermission(getView())) {
                    boolean selectFormShown = showSelectForm();
                    if (selectFormShown) {
                        args.setCancel(true);
                        return;
                    }
                    // Opens an empty flow item, using id 0 and ADDNEW status, and registers it as
                    // a child tab under this page.
                    String childrenPageId = showFlowItem(0L, OperationStatus.ADDNEW, EvalProcessOperationEnum.DEFAULT);
                    ActivityTabsUtils.addEntryEntityItem(getView(), this.getView().getPageId(), childrenPageId, ResManager.loadKDString("新增流程信息", "ActivityPerfWorkFlowEdit_10",
                            "opmc-epa-formplugin", new Object[0]));


                }
                // addnewflow is always cancelled, so only the page handling above takes place and
                // the operation itself never runs.
                args.setCancel(true);
                break;
            case "refreshcard":
                //刷新卡片
                buildEvalEntryEntity(getWorkflowType(""));
                // Setting change_entity_flag to "yes" means the reset of row change flags in
                // beforeClosed, which runs only for "no", is skipped after a card refresh.
                getPageCache().put("change_entity_flag","yes");
                args.setCancel(true);
                break;
            default:break;
        }
    }




    /**
     * Applies only when checkOnlyAggregation and perfsumSelected are both true. An exchange flag
     * counts as on unless its text is exactly "false", so a null value, which becomes "null", also
     * requires both scoresystem and sumperflevel to be filled.
     */
    private void checkFieldMustInput(BeforeDoOperationEventArgs args) {
        if(checkOnlyAggregation() && perfsumSelected()){
            if(!HRStringUtils.equals("false", String.valueOf(this.getModel().getValue("ismpsopexchange"))) || !HRStringUtils.equals("false", String.valueOf(this.getModel().getValue("ismplevelexchange")))){
                if(ObjectUtils.isEmpty(this.getModel().getValue("scoresystem")) || ObjectUtils.isEmpty(this.getModel().getValue("sumperflevel"))){
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“评分分制”、“绩效等级”。","PerfWorkFlowEdit_34",
                            "opmc-epa-formplugin", new Object[0]));
                    args.setCancel(Boolean.TRUE);
                }
            }
        }
    }

    /**
     * Builds a string from the summary settings and compares it with the startValue held in the
     * page cache. For example, with sop exchange true, level exchange false and score system key
     * 100, nowValue is "truefalse100". mplevelset is added only when level exchange is
     * Boolean.TRUE, and null references are left out.
     */
    private boolean checkSumValueChange() {
        String startValue = this.getView().getPageCache().get("startValue");
        Object ismpsopexchange = this.getModel().getValue("ismpsopexchange");
        Object ismplevelexchange = this.getModel().getValue("ismplevelexchange");
        Object mplevelset = this.getModel().getValue("mplevelset");
        DynamicObject sumperflevel = (DynamicObject)this.getModel().getValue("sumperflevel");
        DynamicObject scoresystem = (DynamicObject)this.getModel().getValue("scoresystem");
        String nowValue = String.valueOf(ismpsopexchange) + ismplevelexchange;
        if(Boolean.TRUE.equals(ismplevelexchange)){
            nowValue += mplevelset;
        }
        if(sumperflevel != null ){
            nowValue += sumperflevel.getPkValue();
        }
        if(scoresystem != null){
            nowValue += scoresystem.getPkValue();
        }
        return !HRStringUtils.equals(nowValue, startValue);
    }

    /**
     * Clears the summary fields that the current flags make meaningless. On the aggregation path,
     * a level exchange of "true" forces mplevelset to SETTINGSELF, and scoresystem is cleared only
     * when both flags are "false". On the other path, scoresystem is always cleared, and
     * sumperflevel is kept only while level exchange is on and mplevelset equals SETTINGSELF.
     */
    private void clearPerfSumTempVal(){
        if(checkOnlyAggregation() && perfsumSelected()){
            if(HRStringUtils.equals("true",String.valueOf(this.getModel().getValue("ismplevelexchange")))){
                this.getModel().setValue("mplevelset",GradeRuleSrcEnum.SETTINGSELF.getValue());
            }else{
                this.getModel().setValue("mplevelset",null);
            }
            if(HRStringUtils.equals("false",String.valueOf(this.getModel().getValue("ismpsopexchange"))) && HRStringUtils.equals("false",String.valueOf(this.getModel().getValue("ismplevelexchange")))){
                this.getModel().setValue("scoresystem",null);
            }
            if(HRStringUtils.equals("false",String.valueOf(this.getModel().getValue("ismplevelexchange")))){
                this.getModel().setValue("sumperflevel",null);
            }

        }else{
            this.getModel().setValue("scoresystem",null);
            if(HRStringUtils.equals("false",String.valueOf(this.getModel().getValue("ismplevelexchange")))){
                this.getModel().setValue("mplevelset",null);
                this.getModel().setValue("sumperflevel",null);
            }else{
                if(!HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(),String.valueOf(this.getModel().getValue("mplevelset")))){
                    this.getModel().setValue("sumperflevel",null);
                }
            }
        }
    }

    /**
     * Opens the given form as a modal in view status and hands it the check results as a custom
     * parameter. The close callback is keyed by the form number so the result can be told apart
     * when the dialog closes.
     */
    public void showCheckFlow(List<CheckFlowBo> checkFlowBos, IFormView view,String entityNumber ) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(entityNumber);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this,entityNumber));
        showParameter.setCustomParam("checkFlowBos",checkFlowBos);
        view.showForm(showParameter);
    }

    /**
     * Passes the model id twice, once as the custom parameter id and once as the client parameter
     * modelId, and opens the designer in a new main tab.
     */
    public void showResultFlow(String modelId){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ide_workflowdesigner");
        formShowParameter.setCustomParam("id", modelId);//模型id
        formShowParameter.setCustomParam("model_type", "WorkflowModel");
        formShowParameter.setClientParam("modelId", modelId);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // All follow-up work runs only when an operation result exists and reports success, so
        // failed or cancelled operations leave the page unchanged.
        if (!ObjectUtils.isEmpty(afterDoOperationEventArgs.getOperationResult()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            String isChangeActNode = getPageCache().get("activityNodeHaveChange");
            switch (operateKey) {
                case "save":
                    // setPageCache runs before the refresh. sendFormAction pushes each queued
                    // refresh to its view, first this one and then the parent.
                    setPageCache();
                    //刷新页面
                    this.getView().invokeOperation("refresh");
                    this.getView().sendFormAction(this.getView());
                    //加载默认流程卡
                    buildEvalEntryEntity(getWorkflowType(""));
                    //刷新绩效结果确认
                    buildResultConfirmEntity();
                    // When the activity node set changed, the parent's cached selected row is
                    // cleared before the parent refreshes.
                    if(HRStringUtils.equals(isChangeActNode,"true")){
                        this.getView().getParentView().getPageCache().put("lastSelectRow", null);
                    }
                    this.getView().getParentView().invokeOperation("refresh");
                    this.getView().sendFormAction(this.getView().getParentView());

                    // The permconfigchange marker lasts only until the next successful save.
                    if (getPageCache().get("permconfigchange") != null) {
                        getPageCache().remove("permconfigchange");
                    }


                    break;
                case "submit":
                // Submit, unsubmit and audit refresh both views and rebuild the cards, but unlike
                // save they neither rebuild the result confirmation rows nor call setPageCache.
                case "unsubmit":
                case "audit":
                    this.getView().invokeOperation("refresh");
                    this.getView().sendFormAction(this.getView());
                    //加载默认流程卡
                    buildEvalEntryEntity(getWorkflowType(""));
                    this.getView().getParentView().invokeOperation("refresh");
                    this.getView().sendFormAction(this.getView().getParentView());
                    break;
                case "publish":
                    //发布流程确认
                    confirmPublish();
                    break;

                case "modify":
                    Tab tab = this.getView().getControl("activitycontenttabap");
                    //设置默认选中的页签为目标制定阶段页面
                    tab.selectTab(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName());
                    break;

                default:
                    break;
            }


            // Tab buttons are redrawn after every successful operation except refreshcard, publish
            // and addnewflow.
            if (!"refreshcard".equals(operateKey) && !"publish".equals(operateKey) && !"addnewflow".equals(operateKey)) {
                showTabButton();
            }

        }
    }



    /**
     * Gathers the flowid of every flow entry row and deletes their backups in one service call. It
     * then drops the matching copyTempFlowId page-cache entries. Nothing is done when there are no
     * rows.
     */
    private void  deleteBackupFlows(){
        //删除备份流程
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("flowentry");
        List<Long> flowIds = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("flowid")).collect(Collectors.toList());
        if(!flowIds.isEmpty()){
            WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
            WORK_FLOW_APPLICATION_SERVICE.deleteBackupFlows(flowIds);
            for(long flowId : flowIds){
                this.getView().getPageCache().remove("copyTempFlowId" + flowId);
            }
        }
    }

    /**
     * Opens the publish confirmation modal for the card at cardIndex. It passes that card's
     * flowname, the card row id as flowid, and the primary key of the rule entity as assessruleid.
     * Nothing happens when cardIndex is empty.
     */
    protected void confirmPublish() {
        String cardIndex = this.getView().getPageCache().get("cardIndex");
        if(HRStringUtils.isNotEmpty(cardIndex) ){
            DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
            DynamicObject dynamicObject = evalEntityList.get(Integer.parseInt(cardIndex));

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_publishconfirm");
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this,"epa_publishconfirm"));
            showParameter.setCustomParam("flowname",dynamicObject.getString("flowname"));
            showParameter.setCustomParam("assessruleid",this.getModel().getDataEntity(false).getPkValue());
            showParameter.setCustomParam("flowid",dynamicObject.getLong("id"));
            showParameter.setHasRight(Boolean.TRUE);
            this.getView().showForm(showParameter);
        }

    }

    /**
     * Maps each node row to the header fields of its tab by node id. Target formulation,
     * evaluation and interview also copy a setting mode, and any unknown node falls back to the
     * node's own name. Every row must reference a node, otherwise getLong is called on null and
     * throws.
     */
    protected void saveTabCustome() {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        for(DynamicObject dyc : dynamicObjects){
            Long nodeId = dyc.getDynamicObject("node").getLong("id");
            if(nodeId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())){
                dyc.set("customname",this.getModel().getValue("targetcustomname"));
                dyc.set("settingmode",this.getModel().getValue("targetsetmode"));
            }else if(nodeId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())){
                dyc.set("customname",this.getModel().getValue("perfcustomname"));
            }else if(nodeId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())){
                dyc.set("customname",this.getModel().getValue("resultcustomname"));
            }else if(nodeId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())){
                dyc.set("customname",this.getModel().getValue("evalcustomname"));
                dyc.set("settingmode",this.getModel().getValue("evalsetmode"));
            }else if(nodeId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())){
                dyc.set("customname",this.getModel().getValue("sumcustomname"));
            }else if(nodeId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())){
                dyc.set("customname",this.getModel().getValue("interviewcustomname"));
                dyc.set("settingmode",this.getModel().getValue("interviewsetmode"));
            } else {
                dyc.set("customname", dyc.getDynamicObject("node").getString("name"));
            }
        }
    }

    /**
     * @Description 获取流程类型
     */
    private String getWorkflowType(String tabName) {
        // A blank tabName falls back to the tab currently selected.
        Tab tab = getControl("activitycontenttabap");
        if(HRStringUtils.isEmpty(tabName)){
            tabName = tab.getCurrentTab();
        }
        // "1" is the default, so the target formulation tab and any unmatched tab both give "1".
        // The evaluation tab gives "2" and the interview tab gives "3".
        String workflowtype = "1";
        if(HRStringUtils.equals(NodeTabMapEnum.EVAL_PROCESS.getTabName(),tabName)){
            workflowtype = "2";
        }else if(HRStringUtils.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName(),tabName)){
            workflowtype = "1";
        }else if(HRStringUtils.equals(NodeTabMapEnum.PERF_INTERVIEW.getTabName(),tabName)){
            workflowtype = "3";
        }
        return workflowtype;
    }

    /**
     * 编辑页，若点击取消，重置状态为暂存
     */
    private void restoreEditStatusOnCancel() {
        // Runs only when the entity has a status field. Marking the data unchanged afterwards
        // keeps this reset from counting as an unsaved edit.
        if (this.getModel().getDataEntityType().getAllFields().containsKey("status")) {
            this.getModel().setValue("status", "A");
            this.getModel().setDataChanged(false);
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // If any child workflow is still being edited, closing is refused and the names are listed
        // one per line. get() on the reduce cannot fail here because the list is not empty.
        List<String> workFlowNames = this.isWorkFlowEntriesEdit();

        if (workFlowNames.size() > 0) {
            String msg = ResManager.loadKDString("检测到子流程正在编辑，请先保存子流程再进行更改。", "ActivityPerfWorkFlowEdit_34", "opmc-epa-formplugin", new Object[]{workFlowNames});
            this.getView().showMessage(msg, workFlowNames.stream().reduce((k, v) -> k + System.lineSeparator() + v)
                    .get(), MessageTypes.Default);
            restoreEditStatusOnCancel();
            e.setCancel(true);
            return;
        }
        DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
        // A changed flow blocks closing only if its flowid is among the ids referenced by
        // evaluation objects. Changed flows that nothing references let the close continue.
        List<DynamicObject> changedFlowEntrys = flowentry.stream().filter(flowEntry -> flowEntry.getBoolean("ischange")).collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(changedFlowEntrys)){
            Set<Long> referencedFlowIds = queryActevalObjReferencedFlowIds();
            boolean hasEvalObj = changedFlowEntrys.stream().anyMatch(flowEntry -> referencedFlowIds.contains(flowEntry.getLong("flowid")));
            if(hasEvalObj){
                String msg = ResManager.loadKDString("检测到被使用的子流程已发生变更，请保存。", "ActivityPerfWorkFlowEdit_34", "opmc-epa-formplugin", new Object[]{workFlowNames});
                this.getView().showTipNotification(msg);
                restoreEditStatusOnCancel();
                e.setCancel(true);
                return;
            }
        }

        //关闭页面，不再检查数据变化
        e.setCheckDataChange(false);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // When the flag is "no", the business-changed state of every property in every row of the
        // five entries is cleared. For example, an edited flowentry row is no longer reported as
        // changed.
        String flag = getPageCache().get("change_entity_flag");
        if(HRStringUtils.equals("no",flag)){
            //重置各分录的变更状态
            for (String aEntryKey : Arrays.asList("entryentity", "flowentry", "resultconfirmentry", "evalentryentity", "itementryentity")) {
                for (DynamicObject dyc : dataEntity.getDynamicObjectCollection(aEntryKey)) {
                    DataEntityState dycState = dyc.getDataEntityState();
                    for (IDataEntityProperty prop : dyc.getDataEntityType().getProperties()) {
                        dycState.setBizChanged(prop.getOrdinal(), false);
                    }
                }
            }
        }

        // flowChangeConfirm may cancel the close. The cleanup below runs only when it does not.
        flowChangeConfirm(e,dataEntity);
        if (!e.isCancel()) {
            //通知父页面的自定义控件隐藏
            CustomControl customcontrol = this.getView().getParentView().getControl("customcontrolap");
            if (customcontrol != null) {
                // The current date goes into the map, so each hide request sent to the parent
                // control carries a new value.
                Map<String, Object> map = new HashMap<>();
                map.put("show", "false");
                map.put("date", new Date());
                customcontrol.setData(map);
            }
            String dynamicPermissionCacheKey = this.getPageCache().get("dynamic_permission_cache_key");
            if (HRStringUtils.isNotEmpty(dynamicPermissionCacheKey)) {
                // Removes the permission entry from the shared commonRegion cache; the same key
                // was forwarded to every operation's options while the page was open.
                DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
                commonRegionCache.remove(dynamicPermissionCacheKey);
            }
        }
    }

    /*
     * Decides, when an activity's performance work-flow edit page is closed, whether to warn about
     * unsaved changes, and shows, hides, requires or locks the aggregation and level-exchange fields
     * to match the node checkboxes. flowChangeConfirm combines four signals: the platform's
     * data-change check (checkDataChanged), a diff of the "flowentry" rows against a JSON snapshot
     * held in the page cache (getChangeMap), a "permconfigchange" flag in the page cache, and
     * checkSumValueChange. fieldLinkage reads the checkboxes in "flexpanelap_config", each mapped to a
     * node id through the page cache. It then calls setMustFieldAndVisible and disables fields once
     * checkSumRecord reports summary records. The page cache is the shared state, holding the original
     * snapshot, the custom names and the answer to the confirm dialog.
     *
     * Final form plugin that also implements the F7, tab and row listener interfaces and pulls in the
     * rule, process and work-flow constant interfaces.
     */

    protected void flowChangeConfirm(final BeforeClosedEvent e,
            DynamicObject dataEntity) {
        // A missing "change_back_confirm_result" means the user has not answered the prompt yet,
        // so the change checks run only in that case.
        if (null == this.getPageCache().get("change_back_confirm_result")) {
            try {
                boolean haveChange = checkSumValueChange();
                Map<Long,String> changeMap = getChangeMap(dataEntity);
                // Any one signal is enough to prompt: a platform-detected change (only when the
                // event asks for the check), a flow row or custom name that differs, the
                // permission-config flag, or a summary value change.
                if ((e.isCheckDataChange() && this.checkDataChanged(e))
                        || !changeMap.isEmpty() || HRStringUtils.equals("true", this.getView().getPageCache().get("permconfigchange"))
                        || haveChange){
                    final Map<Integer, String> btnNameMaps = new HashMap<>();
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                            ResManager.loadKDString("返回编辑", "ActivityPerfWorkFlowEdit_35", "opmc-epa-formplugin", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "ActivityPerfWorkFlowEdit_36", "opmc-epa-formplugin", new Object[0]));
                    String msg = ResManager.loadKDString("检测到您有更改内容，确定不保存直接退出？\r\n如果不保存，将丢失这些更改。", "ActivityPerfWorkFlowEdit_38", "opmc-epa-formplugin", new Object[0]);
                    // The regex matches the literal text backslash-r-backslash-n, not a line
                    // break, so escaped sequences in the loaded text become a real CRLF; blank
                    // text is left as is.
                    msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("change_back_confirm", this);
                    this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
                    // Cancelling the close keeps the page open while the "change_back_confirm"
                    // dialog waits for an answer.
                    e.setCancel(Boolean.TRUE);
                }
            } catch (final KDException error) {
                // Only a page-cache-invalid error is swallowed, so the close goes ahead without a
                // prompt; any other KDException still propagates.
                if (!"bos.pageCacheInvalid".equals(error.getErrorCode().getCode())) {
                    throw error;
                }
            }
        }

        // A "no" answer cancels this close and clears the key, so the next close attempt runs the
        // full check again.
        if ("no".equals(this.getPageCache().get("change_back_confirm_result"))) {
            this.getPageCache().put("change_back_confirm_result", null);
            e.setCancel(Boolean.TRUE);
        }
        // Turns off the event's own data-change check, since this method has already decided
        // whether to prompt.
        e.setCheckDataChange(false);
    }
    /**
     * Returns true only outside view mode, and only when the model is flagged dirty and also has a
     * non-blank change description.
     */
    private boolean checkDataChanged(final BeforeClosedEvent e) {
        final BillShowParameter showParameter = (BillShowParameter)this.getView().getFormShowParameter();
        if (showParameter.getStatus() != OperationStatus.VIEW && showParameter.getBillStatus() != BillOperationStatus.VIEW) {
            // In edit status, or in submit or audit bill status, the form metadata may list the
            // controls enabled for that status.
            if (showParameter.getStatus() == OperationStatus.EDIT || showParameter.getBillStatus() == BillOperationStatus.SUBMIT || showParameter.getBillStatus() == BillOperationStatus.AUDIT) {
                final Map<String, List<String>> enabledControlsMap = EntityMetadataCache.getEnabledControlsMap(showParameter.getFormId());
                if (showParameter.getBillStatus() == BillOperationStatus.SUBMIT) {
                    final List<String> submitEnabledFields = enabledControlsMap.get("submit");
                    // With no fields enabled for submit, nothing on the page could have been
                    // edited, so the change check is skipped and false is returned; the audit
                    // branch below applies the same rule.
                    if (submitEnabledFields == null || submitEnabledFields.size() < 1) {
                        return false;
                    }
                }
                else if (showParameter.getBillStatus() == BillOperationStatus.AUDIT) {
                    final List<String> auditEnabledFields = enabledControlsMap.get("audit");
                    if (auditEnabledFields == null || auditEnabledFields.size() < 1) {
                        return false;
                    }
                }
            }
            // Passes the event's skip-no-field choice to the model as a context variable, or
            // removes it, before the change flags are read.
            if (e.isSkipNoField()) {
                this.getModel().putContextVariable("bos_datachanged_skipnofield", true);
            }
            else {
                this.getModel().removeContextVariable("bos_datachanged_skipnofield");
            }
            return this.getModel().getDataChanged() && StringUtils.isNotBlank(this.getModel().getChangeDesc());
        }
        return false;
    }
    /**
     * Walks the saved and current flow rows like a sorted merge, so both lists must be ordered
     * ascending by flowid. Example: saved [1,3] and current [1,2] compare 1 with 1, then 2 is
     * below 3 and gives 2 "add", then the current list is used up and 3 gives "delete". The result
     * is {2:add, 3:delete}, plus 1:change if its flags differ.
     */
    protected Map<Long, String> getChangeMap(DynamicObject dataEntity){
        Map<Long, String> changeMap = new HashMap<>();
        DynamicObjectCollection nowFlow = dataEntity.getDynamicObjectCollection("flowentry");
        // The snapshot is a JSON list of maps, so its values are compared through toString or
        // Long.parseLong rather than typed getters.
        List<Map> originFlow = SerializationUtils.fromJsonString(this.getPageCache().getBigObject("originFlowEntry"), List.class);
        int i = 0;
        int j = 0;
        // The loop keeps going until both lists are used up, and once one side runs out the rest
        // of the other side is all adds or all deletes.
        while (i < originFlow.size() || j < nowFlow.size()) {
            String add = ResManager.loadKDString("新增", "ActivityPerfWorkFlowEdit_39", "opmc-epa-formplugin", new Object[0]);
            String delete = ResManager.loadKDString("删除", "ActivityPerfWorkFlowEdit_31", "opmc-epa-formplugin", new Object[0]);
            String change = ResManager.loadKDString("修改", "ActivityPerfWorkFlowEdit_40", "opmc-epa-formplugin", new Object[0]);
            if (i == originFlow.size()) {
                DynamicObject newEntry = nowFlow.get(j);
                changeMap.put(newEntry.getLong("flowid"), add);
                j++;
            } else if (j == nowFlow.size()) {
                Map saveEntry = originFlow.get(i);
                changeMap.put(Long.parseLong(saveEntry.get("flowid").toString()), delete);
                i++;
            } else {
                Map saveEntry = originFlow.get(i);
                DynamicObject newEntry = nowFlow.get(j);
                if (Objects.equals(saveEntry.get("flowid"), newEntry.getLong("flowid"))) {
                    for (String aProperKey : Arrays.asList("isdefaultflow", "isenable", "isdelete")) {
                        // Each flag is compared as text, the saved value's toString against the
                        // current getString, and any mismatch marks the row as changed.
                        if (!HRObjectUtils.equals(saveEntry.get(aProperKey).toString(), newEntry.getString(aProperKey))) {
                            changeMap.put(newEntry.getLong("flowid"), change);
                        }
                    }
                    // Rows for which isCopyFlow returns true are always marked as changed, even if
                    // their flags match.
                    if (isCopyFlow(newEntry.getLong("flowid"))) {
                        changeMap.put(newEntry.getLong("flowid"), change);
                    }
                    i++;
                    j++;
                } else if (Long.parseLong(saveEntry.get("flowid").toString()) > newEntry.getLong("flowid")) {
                    changeMap.put(newEntry.getLong("flowid"), add);
                    j++;
                } else {
                    changeMap.put(Long.parseLong(saveEntry.get("flowid").toString()), delete);
                    i++;
                }
            }
        }
        // Each custom name is compared with the value cached for it, and all six checks share the
        // entity id as key. When several differ, only the last marker survives, but the map is
        // still non-empty, which is all flowChangeConfirm tests.
        if (!HRStringUtils.equals(dataEntity.getString("targetcustomname")
                , this.getPageCache().get("formulateTargetcustomname"))){
            changeMap.put(dataEntity.getLong("id"), "formulateTargetcustomname");
        }
        if (!HRStringUtils.equals(dataEntity.getString("evalcustomname")
                , this.getPageCache().get("evaluateTargetcustomname"))){
            changeMap.put(dataEntity.getLong("id"), "evaluateTargetcustomname");
        }
        if (!HRStringUtils.equals(dataEntity.getString("sumcustomname")
                , this.getPageCache().get("sumTargetcustomname"))){
            changeMap.put(dataEntity.getLong("id"), "sumTargetcustomname");
        }
        if (!HRStringUtils.equals(dataEntity.getString("perfcustomname")
                , this.getPageCache().get("perfTargetcustomname"))){
            changeMap.put(dataEntity.getLong("id"), "perfTargetcustomname");
        }
        if (!HRStringUtils.equals(dataEntity.getString("interviewcustomname")
                , this.getPageCache().get("interviewTargetcustomname"))){
            changeMap.put(dataEntity.getLong("id"), "interviewTargetcustomname");
        }
        if (!HRStringUtils.equals(dataEntity.getString("resultcustomname")
                , this.getPageCache().get("resultTargetcustomname"))){
            changeMap.put(dataEntity.getLong("id"), "resultTargetcustomname");
        }
        return changeMap;
    }
    /**
     * Returns false as soon as any checked box maps, through the page cache, to the
     * evaluation-process or target-formulation node; otherwise true, including when nothing is
     * checked.
     */
    private boolean checkOnlyAggregation(){
        boolean ret = true;
        List<Control> checkBoxs = ((Container)getControl("flexpanelap_config")).getItems();
        for (Control box : checkBoxs){
            FieldEdit checkbox = (FieldEdit)box;
            String tabId = getPageCache().get(checkbox.getKey());
            Boolean isCheck = (Boolean)getModel().getValue(checkbox.getKey());
            if (isCheck && (NodeTabMapEnum.EVAL_PROCESS.getNodeId().toString().equals(tabId)
            || NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId().toString().equals(tabId))){
                ret = false;
            }
        }
        return ret;
    }
    /**
     * Returns true when any checked box in the panel maps to the performance-summary node.
     */
    private boolean perfsumSelected(){
        boolean ret = false;
        List<Control> checkBoxs = ((Container)getControl("flexpanelap_config")).getItems();
        for (Control box : checkBoxs){
            FieldEdit checkbox = (FieldEdit)box;
            String tabId = getPageCache().get(checkbox.getKey());
            Boolean isCheck = (Boolean)getModel().getValue(checkbox.getKey());
            if (isCheck && NodeTabMapEnum.PERF_SUM.getNodeId().toString().equals(tabId)){
                ret = true;
            }
        }
        return ret;
    }
    /**
     * Example: only the summary node checked makes both flags true, so aggregation becomes "A" and
     * seven fields stay editable only while no summary record exists. Adding an evaluation node
     * locks just four of them. With summary unchecked, only the visibility rules run.
     */
    private void fieldLinkage(){
        boolean onlyAggregation = checkOnlyAggregation();
        boolean perfsumSelected = perfsumSelected();
        boolean haveSumRecord = checkSumRecord();
        setMustFieldAndVisible(onlyAggregation && perfsumSelected);
        if (onlyAggregation && perfsumSelected){
            getModel().setValue("aggregation","A");
            this.getView().setEnable(!haveSumRecord,"mpnumaccuracy");
            this.getView().setEnable(!haveSumRecord,"mpscaletype");
            this.getView().setEnable(!haveSumRecord,"ismpsopexchange");
            this.getView().setEnable(!haveSumRecord,"ismplevelexchange");
            this.getView().setEnable(!haveSumRecord,"mplevelset");
            this.getView().setEnable(!haveSumRecord,"sumperflevel");
            this.getView().setEnable(!haveSumRecord,"scoresystem");
        }else {
            if (!onlyAggregation && perfsumSelected){
                this.getView().setEnable(!haveSumRecord,"ismpsopexchange");
                this.getView().setEnable(!haveSumRecord,"ismplevelexchange");
                this.getView().setEnable(!haveSumRecord,"mplevelset");
                this.getView().setEnable(!haveSumRecord,"sumperflevel");
            }
        }
    }

    private boolean checkSumRecord(){
        // The activity id comes from the "activity.id" custom parameter, and a new service
        // instance is created on every call.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity.id");
        AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
        return ASSESS_ACTIVITY_APPLICATION_SERVICE.checkSumRecord(activityId);
    }
    protected OperationStatus getPermOpStatus() {
        boolean isaudit = this.isAudit();
        // An id of 0 means the record has not been saved, so ADDNEW is returned only for an
        // unsaved record that is not in audit.
        boolean isStash = 0L != (Long)this.getModel().getValue("id");
        return !isaudit && !isStash ? OperationStatus.ADDNEW : OperationStatus.EDIT;
    }
    /**
     * True selects the summary-only layout and false the mixed layout. In ADDNEW status the method
     * also resets the exchange flags and the level source to fixed defaults.
     */
    private void setMustFieldAndVisible(boolean isOnlyAggregation){
        if (isOnlyAggregation){
            this.getView().setVisible(Boolean.TRUE, "mpnumaccuracy");//可见
            final ComboEdit sumkeepdeplace = (ComboEdit)this.getControl("mpnumaccuracy");
            sumkeepdeplace.setMustInput(Boolean.TRUE);

            this.getView().setVisible(Boolean.TRUE, "mpscaletype");
            final ComboEdit  mpscaletype = (ComboEdit)this.getControl("mpscaletype");
            mpscaletype.setMustInput(Boolean.TRUE);

            // In ADDNEW both exchange flags are reset to false, so the score system below is
            // hidden for new records.
            if ( (OperationStatus.ADDNEW.equals(getPermOpStatus())) ){
                this.getModel().setValue("ismpsopexchange", Boolean.FALSE);
            }
            if ( (OperationStatus.ADDNEW.equals(getPermOpStatus())) ){
                this.getModel().setValue("ismplevelexchange", Boolean.FALSE);
            }

            final BasedataEdit scoreSystem = (BasedataEdit)this.getControl("scoresystem");
            // The score system is shown and required only when at least one exchange flag is true.
            if (!HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismpsopexchange"))) && !HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                this.getView().setVisible(Boolean.FALSE, new String[] { "scoresystem" });
            }
            else {
                this.getView().setVisible(Boolean.TRUE, new String[] { "scoresystem" });
                scoreSystem.setMustInput(Boolean.TRUE);
            }
            // In this layout the level-source field is always hidden and optional, and its value
            // is derived from the level-exchange flag below.
            this.getView().setVisible(Boolean.FALSE, "mplevelset");
            final ComboEdit mplevelset = (ComboEdit)this.getControl("mplevelset");
            mplevelset.setMustInput(false);
            if ( (OperationStatus.ADDNEW.equals(getPermOpStatus())) ){
                this.getModel().setValue("ismplevelexchange", Boolean.FALSE);
            }
            if (HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {//不同绩效等级时,设置绩效等级为自行设置
                this.getModel().setValue("mplevelset", GradeRuleSrcEnum.SETTINGSELF.getValue());
            }else {
                this.getModel().setValue("mplevelset", null);
            }
            // The summary level field is shown and required only when the level source ended up as
            // self-set.
            if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(), String.valueOf(getModel().getValue("mplevelset")))) {

                this.getView().setVisible(Boolean.TRUE, "sumperflevel");
                final BasedataEdit sumperlevel = (BasedataEdit)this.getControl("sumperflevel");
                sumperlevel.setMustInput(Boolean.TRUE);
                final DynamicObject scoreSysDym = (DynamicObject)this.getModel().getValue("scoresystem");
                if (HRObjectUtils.isEmpty(scoreSysDym)) {

                }
            }else {
                this.getView().setVisible(Boolean.FALSE, "sumperflevel");
            }
        }else {
            // In ADDNEW this layout defaults to no score exchange and to level exchange switched
            // on.
            this.getView().setVisible(Boolean.FALSE, "mpnumaccuracy");
            this.getView().setVisible(Boolean.FALSE, "mpscaletype");
            if ( (OperationStatus.ADDNEW.equals(getPermOpStatus())) ){
                this.getModel().setValue("ismpsopexchange",Boolean.FALSE);
            }
            if ( (OperationStatus.ADDNEW.equals(getPermOpStatus())) ){
                this.getModel().setValue("ismplevelexchange",Boolean.TRUE);
            }
            this.getView().setVisible(Boolean.FALSE, "scoresystem");
            // With level exchange on, the level source is shown and required; otherwise it is
            // hidden and forced to keep-same.
            if (HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                this.getView().setVisible(Boolean.TRUE, "mplevelset");
                final ComboEdit mplevelset = (ComboEdit)this.getControl("mplevelset");
                mplevelset.setMustInput(true);
            }else {
                this.getView().setVisible(Boolean.FALSE, "mplevelset");
                final ComboEdit mplevelset = (ComboEdit)this.getControl("mplevelset");
                mplevelset.setMustInput(false);
                this.getModel().setValue("mplevelset",GradeRuleSrcEnum.KEEPSAME.getValue());
            }
            // ADDNEW forces keep-same even after the branch above, so the checks below then hide
            // the summary level field for new records.
            if ((OperationStatus.ADDNEW.equals(getPermOpStatus()))){
                this.getModel().setValue("mplevelset",GradeRuleSrcEnum.KEEPSAME.getValue());
            }
            // The summary level field first follows the level-exchange flag, and the keep-same
            // check below can hide it again. Example: in ADDNEW the flag is true, so the field is
            // shown here, then hidden because the level source is keep-same.
            if (HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                this.getView().setVisible(Boolean.TRUE, "sumperflevel");
            }else {
                this.getView().setVisible(Boolean.FALSE, "sumperflevel");
            }

            // A self-set level source also re-enables the summary level field, which may undo an
            // earlier lock from fieldLinkage.
            if ( HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(),String.valueOf( getModel().getValue("mplevelset")))){
                this.getView().setEnable(Boolean.TRUE,"sumperflevel");
            }

            if ( HRStringUtils.equals(GradeRuleSrcEnum.KEEPSAME.getValue(),String.valueOf( getModel().getValue("mplevelset")))){
                this.getView().setVisible(Boolean.FALSE,"sumperflevel");
            }


        }
    }

}
