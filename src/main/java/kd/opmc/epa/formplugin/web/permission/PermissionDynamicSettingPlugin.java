/*
 * Backs a form for setting per-activity and per-node dynamic permissions on performance workflows,
 * in single or batch mode. beforeBindData reads the show parameters and builds labels for the
 * selected execution schemes. afterBindData loads the configuration and prepares the cards,
 * selection, title and edit state. Clicks on activity or node cards flag the chosen card, cache
 * the choice and re-click the first content-area row. That row click decides which area-modify,
 * field-modify and must-input items are visible, based on the flagged activity, the flow node
 * type, the area id and the reviewer-edit role flag.
 */
package kd.opmc.epa.formplugin.web.permission;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.ContentAreaUtils;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetUtils;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.per.AllFieldEnum;
import kd.opmc.epa.common.enums.per.AreaEnum;
import kd.opmc.epa.common.enums.per.FieldDisplayEnum;
import kd.opmc.epa.common.enums.per.FieldEnum;
import kd.opmc.epa.common.enums.per.FieldRequiredEnum;
import kd.opmc.epa.common.enums.per.FieldUpdateEnum;
import kd.opmc.epa.common.vo.AreaCollBO;
import kd.opmc.epa.common.vo.EmpSumBO;
import kd.opmc.epa.common.vo.dynpermission.BatchPermissionProperInfo;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionBatchVo;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * @description: 绩效条线动态权限设置
 */
public final class PermissionDynamicSettingPlugin extends HRDataBaseEdit implements RowClickEventListener, BeforeF7SelectListener {

    /**
     * Page-cache key. The shown code parses its value as a long and compares it both with an
     * activity node primary key and with PassNodeConstants.EVALUATION_COMPLETED, so it holds an
     * activity id, not a row index.
     */
    private static final String LAST_SELECT_ACT_ROW = "lastSelectActRow";

    /**
     * Page-cache key whose value is parsed as an int and compared with the clicked node card's row
     * index.
     */
    private static final String LAST_SELECT_NODE_ROW = "lastSelectNodeRow";
    private static final String CONTENTAREAPAGECACHE = "contentAreaPageCache";
    private static final String WORKFLOWNODEMAPCACHE = "workFlowNodeMapPageCache";
    /**
     * Page-cache key set to "false" after every activity or node card click that reaches the
     * content-area reset.
     */
    private static final String ISCLICKACTORNODE = "isClickActOrNode";
    /**
     * Page-cache key written as "false" at the end of afterBindData, after all initial model
     * writes.
     */
    private static final String IS_MODIFY = "isModify";

    private static final String SCOPEAREA = "scopearea";

    private static final String CONTENTAREA = "contentarea";


    private static final String WORKFLOW="workflow";
    private static final String ISBATCH="isbatch";
    private static final String ISCONTAINACT="isContainAct";
    private static final String ASSESSFORM="assessform";
    private static final String ISSUMMARY="isSummary";
    private static final long FIELD_ID_1=1539763738477875200L;
    private static final long FIELD_ID_2=1539870165678709760L;
    private static final long FIELD_ID_3=1539882436073115648L;


    /**
     * Batch mode applies only when the BATCH_SETTING parameter equals Boolean true. A null or any
     * other value takes the single-scheme branch.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object isBatch = this.getView().getFormShowParameter().getCustomParam("BATCH_SETTING");
        String exeSchemeId=(String)this.getView().getFormShowParameter().getCustomParam("executeschemeId");
        if (!HRObjectUtils.isEmpty(isBatch)&&isBatch.equals(true)){
            String currentSelectMap = (String) this.getView().getFormShowParameter().getCustomParam("currentSelectMap");
            // currentSelectMap is JSON with parallel lists: exeIds and exeNames. Name i labels id
            // i, so exeNames must be at least as long as exeIds.
            Map<String, Object> idNameMap = (Map<String, Object>) SerializationUtils.fromJsonString(currentSelectMap, Map.class);
            List<Long> exeSchemeList = (List<Long>)idNameMap.get("exeIds");
            List<String> exeSchemeName = (List<String>)idNameMap.get("exeNames");
            // Splits the scheme labels at six. With 8 schemes, labels 0 to 5 go into
            // baseexcuteschem and labels 6 and 7 go into excuteschemext, which starts hidden along
            // with packuppanel. With exactly 6 schemes, size > num is false, so all six go into
            // excuteschemext and the expand and collapse panels are hidden.
            int num=6;
            if (exeSchemeList.size()>num){
                Container fiveNum = this.getView().getControl("baseexcuteschem");
                List<Map<String, Object>> fiveControls = Lists.newArrayListWithCapacity(10);
                for(int i=0;i<num;i++){
                    // Label keys get the loop index as a suffix, for example excuteschemext0, so
                    // each added control has its own key across both containers.
                    LabelAp orgFieldAp = createColorLabelField("excuteschemext"+i, exeSchemeName.get(i), "100%", 12, "#666666", "400");
                    fiveControls.add(orgFieldAp.createControl());
                }
                fiveNum.addControls(fiveControls);

                Container contentAp = this.getView().getControl("excuteschemext");
                List<Map<String, Object>> controls = Lists.newArrayListWithCapacity(10);
                for(int i=num;i<exeSchemeList.size();i++){
                    LabelAp orgFieldAp = createColorLabelField("excuteschemext"+i, exeSchemeName.get(i), "100%", 12, "#666666", "400");
                    controls.add(orgFieldAp.createControl());
                }
                contentAp.addControls(controls);
                this.getView().setVisible(false,new String[]{"packuppanel","excuteschemext"});
            }else{
                Container contentAp = this.getView().getControl("excuteschemext");
                List<Map<String, Object>> controls = Lists.newArrayListWithCapacity(10);
                for(int i=0;i<exeSchemeList.size();i++){
                    LabelAp orgFieldAp = createColorLabelField("excuteschemext"+i, exeSchemeName.get(i), "100%", 12, "#666666", "400");
                    controls.add(orgFieldAp.createControl());
                }
                contentAp.addControls(controls);
                this.getView().setVisible(false,new String[]{"explanpanel","packuppanel"});
            }

            // In batch mode the single-scheme field is hidden, and the model still gets the first
            // selected id. This needs exeIds to be non-empty, or get(0) throws.
            this.getView().setVisible(false,new String[]{"timeflagpanel","name","excutescheme"});
            this.getModel().setValue("excutescheme",exeSchemeList.get(0));
        }else{
            // Single mode hides every batch-only panel. The scheme field is set only when
            // executeschemeId is a non-empty string, which Long.valueOf must be able to parse.
            this.getView().setVisible(false,new String[]{"explanpanel","packuppanel","excuteschemepanel","batchsetting"});
            if (HRStringUtils.isNotEmpty(exeSchemeId)){
                this.getModel().setValue("excutescheme",Long.valueOf(exeSchemeId));
            }
        }
    }

    /**
     * Builds label metadata whose id and key are the same. It is left aligned, does not wrap, does
     * not shrink, and has 5px top padding. Callers turn it into a control map with createControl()
     * before passing it to Container.addControls.
     */
    public LabelAp createColorLabelField(String id, String name, String width, int fontSize, String color, String fontWeight) {
        LabelAp labelAp = new LabelAp();
        labelAp.setId(id);
        labelAp.setKey(id);
        labelAp.setName(new LocaleString(name));
        labelAp.setTextAlign("left");
        labelAp.setFontSize(fontSize);
        labelAp.setForeColor(color);
        labelAp.setWidth(new LocaleString(width));
        labelAp.setAutoTextWrap(false);
        Style style = new Style();
        Padding padding = new Padding();
        padding.setTop("5px");
        style.setPadding(padding);
        labelAp.setStyle(style);
        labelAp.setFontWeight(fontWeight);
        labelAp.setShrink(0);
        return labelAp;
    }
    @Override
    public void afterBindData(EventObject e) {
        // The steps below run in a fixed order: configuration is queried, all cards are added, the
        // configuration is shown on them, the first activity card is chosen, the batch title is
        // set, and editing is enabled.
        super.afterBindData(e);
        // the loading below fills fields by code, so propertyChanged is muted as on a card click
        this.getView().getPageCache().put(ISCLICKACTORNODE, "true");
        //查询动态权限配置的信息
        DynamicPermissionConfigVO dynamicPermissionConfigVO = queryInitDynPermissionConfig();
        //默认添加所有卡片
        addAllCard();
        //初始化页面信息
        showRightConfList(dynamicPermissionConfigVO);
        //初始化选中第一个活动卡片
        chooseFirstActCard();
        //显示动态权限设置名称
        setBatchSettingName();
        //设置开启编辑
        setEditPermissionConfig();
        // Written last, so the modify flag reads "false" after every initialising step, whatever
        // values those steps wrote.
        this.getView().getPageCache().put(IS_MODIFY, "false");
        this.getView().getPageCache().put(ISCLICKACTORNODE, "false");
    }


    /**
     * 显示动态权限设置的名称
     *
     */
    private void setBatchSettingName() {
        // Only batch mode sets the batchsetting label. In single mode the label keeps its design
        // text, and beforeBindData has already hidden it.
        Object isBatch = this.getView().getFormShowParameter().getCustomParam("BATCH_SETTING");
        String title="";
        if (!HRObjectUtils.isEmpty(isBatch)&&isBatch.equals(true)){
            String schemeCardName = (String) this.getView().getFormShowParameter().getCustomParam("schemeCardName");
             // schemeCardName is wrapped in a LocaleString to take its value for the current
             // locale, then wrapped again for the label text.
             title = new LocaleString(schemeCardName).getLocaleValue();
            Label batchLabel = (Label)getControl("batchsetting");
            batchLabel.setText(new LocaleString(title).getLocaleValue());
        }


    }

    @Override
    public void registerListener(EventObject e) {
        // The plugin registers itself as the row-click listener for both card entries and the
        // content-area grid, so all three reach entryRowClick. It also registers as the F7
        // listener for the scoreshowarea base-data field.
        super.registerListener(e);
        CardEntry actEntry = this.getView().getControl("actentryentity");
        actEntry.addRowClickListener(this);
        CardEntry nodeEntry = this.getView().getControl("nodeentryentity");
        nodeEntry.addRowClickListener(this);
        //注册点击事件
        this.addClickListeners(new String[]{"finishassessflex","finishassess","scopearea","contentarea"});
        Label explanItem = (Label) this.getView().getControl("explanitem");
        explanItem.addClickListener(this);
        Label packupItem = (Label) this.getView().getControl("packupitem");
        packupItem.addClickListener(this);
        EntryGrid areaEntry = this.getView().getControl("contentareaentry");
        areaEntry.addRowClickListener(this);

        BasedataEdit scoreshowarea = (BasedataEdit) this.getView().getControl("scoreshowarea");
        scoreshowarea.addBeforeF7SelectListener(this);
    }


    @Override
    public void entryRowClick(RowClickEvent evt){
        RowClickEventListener.super.entryRowClick(evt);
        Object source = evt.getSource();
        if(source instanceof CardEntry){
            //点击活动卡片
            if(HRStringUtils.equals("actentryentity",((CardEntry)source).getKey())){
                String lastSelectActStr= getView().getPageCache().get(LAST_SELECT_ACT_ROW);
                int row = evt.getRow();
                DynamicObjectCollection actEntry = this.getModel().getEntryEntity("actentryentity");

                // Only an activity card that has its activitynode set can return early. If its
                // primary key equals the cached last activity id, the method returns before any
                // refresh and before the content-area reset.
                if ((actEntry != null) && (actEntry.get(row).getDynamicObject("activitynode")!=null) ){
                    Object pkValue = actEntry.get(row).getDynamicObject("activitynode").getPkValue();
                    if (!ObjectUtils.isEmpty(lastSelectActStr)) {
                        long lastSelectRow = Long.parseLong(lastSelectActStr);
                        long rowId= Long.parseLong(String.valueOf(pkValue));
                        if(lastSelectRow==rowId){
                            return;
                        }
                    }
                    //设置卡片选中 样式
                    for (int i = 0; i < actEntry.size(); i++) {
                        // Sets isactselected to true on the clicked row and false on every other
                        // row. dealEntryRowClickByContentArea later finds the current activity by
                        // scanning for this single flag.
                        this.getView().getModel().setValue("isactselected", row == i, i);
                    }
                }
                // The previous cached value is passed in before refreshPageByActNode runs.
                // activitynode may be null here when the clicked card has none, because the guard
                // above only skips the flagging.
                DynamicObject activitynode = (DynamicObject)getModel().getValue("activitynode",row);
                dealEntryRowClickByAct(lastSelectActStr,activitynode);
                refreshPageByActNode(activitynode);
            }
            else if(HRStringUtils.equals("nodeentryentity",((CardEntry)source).getKey())){
                String lastSelectRowStr = getView().getPageCache().get(LAST_SELECT_NODE_ROW);
                int row = evt.getRow();
                DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("nodeentryentity");
                //与上次选中的行相同时不处理
                if (!ObjectUtils.isEmpty(lastSelectRowStr)) {
                    int  lastSelectRow = Integer.parseInt(lastSelectRowStr);
                    if(lastSelectRow==row){
                        return;
                    }
                }
                //设置卡片选中 样式
                if(CollectionUtils.isNotEmpty(nodeEntry)){
                    for (int i = 0; i < nodeEntry.size(); i++) {
                        // isnodeselected is flagged on exactly one row. The node-type checks in
                        // dealContentAreaFieldFormulateAct and dealContentAreaFieldForOtherAct
                        // find the current node by scanning for this flag.
                        this.getView().getModel().setValue("isnodeselected", row == i, i);
                    }
                    dealEntryRowClickByNode(lastSelectRowStr,row,nodeEntry);
                }
            }
            //重置活动/节点点击标识，并选中板块第一行
            this.getView().getPageCache().put(ISCLICKACTORNODE, "false");
            EntryGrid entryGrid = this.getControl("contentareaentry");
            entryGrid.selectRows(0);
            entryGrid.entryRowClick(0);
        }
        else if(source instanceof EntryGrid){
            if(HRStringUtils.equals("contentareaentry",((EntryGrid)source).getKey())){
                dealEntryRowClickByContentArea();

            }
        }
    }
    /**
     * Shows or hides the area-modify, field-modify and must-input items for the selected content
     * area, according to the current activity and node.
     */
    private void dealEntryRowClickByContentArea() {
        EntryGrid entryGrid = this.getControl("contentareaentry");
        //1 获取选中的行
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection contentareaentry = entryGrid.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry");
        // An empty content-area entry leaves every item as it was.
        if(CollectionUtils.isEmpty(contentareaentry)){
            return;
        }
        //2 如果行数为空，选中第一行
        if(selectRows.length==0){
            // With no selected row, this selects row 0 and fires its click, which comes back
            // through entryRowClick with a selection. The return stops the same work from running
            // twice.
            entryGrid.selectRows(0);
            entryGrid.entryRowClick(0);
            return;
        }
        else if(selectRows[0]<0||selectRows[0]>=contentareaentry.size()){
            return;
        }
        DynamicObject areaContent = contentareaentry.get(selectRows[0]);

        //设定板块里面字段相关信息
        dealContentFieldByAreaId(areaContent,selectRows[0]);
        String lastSelectActStr= getView().getPageCache().get(LAST_SELECT_ACT_ROW);
        //已完成绩效评价时，隐藏修改和必录
        long lastSelectRow = Long.parseLong(lastSelectActStr);
        if (lastSelectRow == PassNodeConstants.EVALUATION_COMPLETED) {
            getView().setVisible(Boolean.FALSE, "fieldmodifyitem");
            getView().setVisible(Boolean.FALSE, "fieldmustinputitem");
        }
        else{
            //获取当前绩效阶段（活动处理节点）
            DynamicObject actNode = null;
            DynamicObjectCollection actentryentity = getModel().getEntryEntity("actentryentity");
            if (actentryentity != null) {
                for (DynamicObject act : actentryentity) {
                    if (act.getBoolean("isactselected")) {
                        actNode = act.getDynamicObject("activitynode");
                        break;
                    }
                }
            }
            // actId defaults to 0 when no activity card is flagged. Only the three activities
            // checked below change visibility; any other activity leaves the items as they were.
            long actId = actNode != null ? actNode.getLong("id") : 0;
            //仅设定指标、评估绩效、确认绩效结果阶段控制字段修改和必录的显示
            if (actId == PassNodeConstants.SET_INDICATOR||
                    actId == PassNodeConstants.EVALUATE_PERF ||
                    actId == PassNodeConstants.CONFIRM_PERFRESULT) {
                //获取选中行的字段列表
                DynamicObjectCollection contentareaEntrys = entryGrid.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry");
                if (contentareaEntrys != null && contentareaEntrys.size() > 0) {
                    DynamicObject dynamicObject = contentareaEntrys.get(selectRows[0]);
                    DynamicObjectCollection fieldEntry = dynamicObject.getDynamicObjectCollection("contentfieldentry");
                    if (fieldEntry != null && fieldEntry.size() > 0) {
                        //获取板块主键
                        long areaId = areaContent.getLong("areapageid");
                        if (actId == PassNodeConstants.CONFIRM_PERFRESULT) {
                            //确认绩效结果阶段，字段修改、必录 不可见
                            getView().setVisible(Boolean.FALSE, "fieldmodifyitem");
                            getView().setVisible(Boolean.FALSE, "fieldmustinputitem");

                        } else if (actId == 1L) {
                            //活动为1时按节点类型处理
                            dealContentAreaFieldFormulateAct(areaId);
                        } else {
                            dealContentAreaFieldForOtherAct(areaId);
                        }
                        // Edit enablement is synced after visibility is decided, and both entries
                        // are then refreshed so the client sees the changes.
                        syncFieldEditEnableByAreaModify(selectRows[0]);
                        getView().updateView("contentfieldentry");
                        getView().updateView("scopeareaentry");
                    }
                }

            }
        }
    }

    /**
     * Visibility rules keyed by node type. INDICATOR_CONFIRM hides all three items, and
     * INDICATOR_AUDIT defers to the reviewer role. For any other node type, area 1 shows only
     * areamodifyitem, while area 3, for example, shows all three items.
     */
    private void dealContentAreaFieldFormulateAct(long areaId) {
        //获取当前选中的节点:
        DynamicObject flowNode = null;
        DynamicObjectCollection nodeentryentity = getModel().getEntryEntity("nodeentryentity");
        if (nodeentryentity != null) {
            for (DynamicObject node : nodeentryentity) {
                if (node.getBoolean("isnodeselected")) {
                    flowNode = node.getDynamicObject("flownode");
                    break;
                }
            }
        }
        // With no flagged node, id 0 is looked up. If no definition is found, nodeTypeId stays 0
        // and the default branch applies.
        long flowNodeId = flowNode != null ? flowNode.getLong("id") : 0;
        FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = new FlowDefNodeEntityService();
        DynamicObject flowDefNode = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(flowNodeId);
        long nodeTypeId = 0;
        if (flowDefNode != null) {
            // Assumes every found flow definition node has its nodetype set.
            DynamicObject nodetype = flowDefNode.getDynamicObject("nodetype");
            nodeTypeId = nodetype.getLong("id");
        }
        if (nodeTypeId == NodeTypeConstants.INDICATOR_CONFIRM) {
            getView().setVisible(Boolean.FALSE, "areamodifyitem");
            getView().setVisible(Boolean.FALSE, "fieldmodifyitem");
            getView().setVisible(Boolean.FALSE, "fieldmustinputitem");
        }else if(nodeTypeId == NodeTypeConstants.INDICATOR_AUDIT){
            dealContentAreaFieldForIndicatorAudit( areaId, flowNodeId);
        }else {
            if (areaId == 1) {
                getView().setVisible(Boolean.TRUE, "areamodifyitem");
                getView().setVisible(Boolean.FALSE, "fieldmodifyitem");
                getView().setVisible(Boolean.FALSE, "fieldmustinputitem");
            } else {
                getView().setVisible(Boolean.TRUE, "areamodifyitem");
                getView().setVisible(Boolean.TRUE, "fieldmodifyitem");
                getView().setVisible(Boolean.TRUE, "fieldmustinputitem");
            }
        }
    }

    /**
     * Leaves areamodifyitem untouched. For batch adjust or batch evaluate summary-score nodes,
     * field items show only in area 5, so area 3 hides them. For other node types, area 1 hides
     * the field items and every other area shows them.
     */
    private void dealContentAreaFieldForOtherAct(long areaId) {
        //获取当前选中的节点:
        DynamicObject flowNode = null;
        DynamicObjectCollection nodeentryentity = getModel().getEntryEntity("nodeentryentity");
        if (nodeentryentity != null) {
            for (DynamicObject node : nodeentryentity) {
                if (node.getBoolean("isnodeselected")) {
                    flowNode = node.getDynamicObject("flownode");
                    break;
                }
            }
        }
        long flowNodeId = flowNode != null ? flowNode.getLong("id") : 0;
        // A service instance is created on each call. A flowNodeId of 0 or an unknown id leaves
        // nodeTypeId at 0, which selects the area-1 rule.
        FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = new FlowDefNodeEntityService();
        DynamicObject flowDefNode = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(flowNodeId);
        long nodeTypeId = 0;
        if (flowDefNode != null) {
            DynamicObject nodetype = flowDefNode.getDynamicObject("nodetype");
            nodeTypeId = nodetype.getLong("id");
        }
        //批量调整汇总分、批量评估汇总分节点：仅板块5显示字段修改和必录
        if(nodeTypeId==NodeTypeConstants.BATCH_ADJUSTSUMSCORE||nodeTypeId==NodeTypeConstants.BATCH_EVALUSUMSCORE){
            if(areaId==5) {
                getView().setVisible(Boolean.TRUE, "fieldmodifyitem");
                getView().setVisible(Boolean.TRUE, "fieldmustinputitem");
            }else{
                getView().setVisible(Boolean.FALSE, "fieldmodifyitem");
                getView().setVisible(Boolean.FALSE, "fieldmustinputitem");

            }
        }
        else {
            if (areaId == 1) {
                getView().setVisible(Boolean.FALSE, "fieldmodifyitem");
                getView().setVisible(Boolean.FALSE, "fieldmustinputitem");
            } else {
                getView().setVisible(Boolean.TRUE, "fieldmodifyitem");
                getView().setVisible(Boolean.TRUE, "fieldmustinputitem");
            }
        }
    }


    //指标审核节点：按审核人是否可编辑控制显示
    private void dealContentAreaFieldForIndicatorAudit( long areaId,long flowNodeId) {
        // Only the first role record's reviewercanedit flag is read. When there are no role
        // records, all three items keep their current visibility.
        FlowDefRoleEntityService FLOWDEFROLE_ENTITY_SERVICE = new FlowDefRoleEntityService();
        DynamicObject[] defRoleByDefNode = FLOWDEFROLE_ENTITY_SERVICE.getDefRoleByDefNodeId(flowNodeId);
        boolean reviewercanedit = false;
        if(defRoleByDefNode!=null&&defRoleByDefNode.length>0){
            reviewercanedit = defRoleByDefNode[0].getBoolean("reviewercanedit");
            // When the reviewer can edit, areamodifyitem is shown and the field items follow the
            // area: area 2 shows both, area 1 hides both. When the reviewer cannot edit, all three
            // are hidden.
            if(reviewercanedit){
                getView().setVisible(Boolean.TRUE,"areamodifyitem");
                if(areaId==1){
                    getView().setVisible(Boolean.FALSE,"fieldmodifyitem");
                    getView().setVisible(Boolean.FALSE,"fieldmustinputitem");
                }else{
                    getView().setVisible(Boolean.TRUE,"fieldmodifyitem");
                    getView().setVisible(Boolean.TRUE,"fieldmustinputitem");
                }
            }else{
                getView().setVisible(Boolean.FALSE,"areamodifyitem");
                getView().setVisible(Boolean.FALSE,"fieldmodifyitem");
                getView().setVisible(Boolean.FALSE,"fieldmustinputitem");
            }
        }

    }

  /*
   * Drives an edit form that sets, per activity and per flow node, which assessment-form areas and
   * fields are shown, editable or required, and which score scope rows apply. Row clicks on the
   * activity list or the node grid first save the settings of the previous selection, then reload
   * the areas, fields and scope rows of the new one. The shared state lives in the page cache: the
   * selected activity id, the selected node row index, a JSON map from activity id to the "workflow"
   * control value, a JSON map from node id to serialized scope rows, and the "isSummary" and
   * "isClickActOrNode" flags. The scope map must be seeded by the isFirst call of
   * evalulateScopePermissionsSet before later node switches can restore rows from it. Separate
   * refresh methods show or hide controls and set tips according to the kind of activity selected.
   *
   * Edit-form plugin that also registers as a row-click and F7-selection listener; the helpers shown
   * here are private and are reached from those event handlers.
   */

  /**
   *  区域显示或修改关闭时，字段-显示、字段-修改、字段-必填 框架控制
   */
  private void syncFieldEditEnableByAreaModify(int areaRow) {
    // Both flags are read as Boolean objects, so an unset value comes back null; the next lines
    // treat null the same as false, so an area with no value counts as closed.
    Boolean areaDisplay = (Boolean) this.getModel().getValue("areadisplayitem", areaRow);
    Boolean areaModify = (Boolean)this.getModel().getValue("areamodifyitem", areaRow);
    boolean displayClosed = areaDisplay == null || !areaDisplay;
    boolean modifyClosed = areaModify == null || !areaModify;
    ((IEntryOperate)this.getModel()).setEntryCurrentRowIndex("contentareaentry", areaRow);
    DynamicObjectCollection fieldEntries = this.getModel().getEntryEntity("contentfieldentry");
    if (fieldEntries != null) {
      // Only settings of the switchable kinds (open-can-close, close-can-open) are rewritten to
      // AREA_ABOUT; any other value is left alone, so fixed settings survive an area being closed.
      for(int i = 0; i < fieldEntries.size(); ++i) {
        if (displayClosed) {
          String disSetting = (String) fieldEntries.get(i).get("fielddissettings");
          if (FieldDisplayEnum.OPEN_CAN_CLOSE.getValue().equals(disSetting) ||
              FieldDisplayEnum.CLOSE_CAN_OPEN.getValue().equals(disSetting)) {
            // The two-index setValue writes field row i under parent area row areaRow, which keeps
            // the change inside the area being processed.
            this.getModel().setValue("fielddissettings", FieldDisplayEnum.AREA_ABOUT.getValue(), i,
                areaRow);
          }
        }
        // A closed area modify flag rewrites both the update and the required settings, because a
        // field that cannot be edited cannot be made mandatory either; required is never tied to
        // the display flag.
        if (modifyClosed) {
          String fieldUpSetting = (String) fieldEntries.get(i).get("fieldupsettings");
          if (FieldUpdateEnum.OPEN_CAN_CLOSE.getValue().equals(fieldUpSetting) ||
              FieldUpdateEnum.CLOSE_CAN_OPEN.getValue().equals(fieldUpSetting)) {
            this.getModel().setValue("fieldupsettings", FieldUpdateEnum.AREA_ABOUT.getValue(), i,
                areaRow);
          }
          String requiredSetting = (String) fieldEntries.get(i).get("requiredsettings");
          if (FieldRequiredEnum.OPEN_CAN_CLOSE.getValue().equals(requiredSetting) ||
              FieldRequiredEnum.CLOSE_CAN_OPEN.getValue().equals(requiredSetting)) {
            this.getModel().setValue("requiredsettings",
                FieldRequiredEnum.AREA_ABOUT.getValue(), i, areaRow);
          }
        }
      }
    }
    // The field-level checkboxes are disabled while the matching area flag is closed and enabled
    // again when this runs with it open, so this must be called after every area flag change.
    this.getView().setEnable(!displayClosed, new String[] {"fielddisplayitem"});
    this.getView().setEnable(!modifyClosed, new String[] {"fieldmodifyitem", "fieldmustinputitem"});
  }

  /**
   * 点击节点
   */
  private void dealEntryRowClickByNode(String lastSelectRowStr, int row,
      DynamicObjectCollection nodeEntry) {
    // Marks that the current change came from clicking an activity or a node; other handlers
    // presumably read this flag from the cache.
    this.getView().getPageCache().put("isClickActOrNode", "true");
    // On the first node click no previous row is cached, so nothing is saved or reloaded and only
    // the row index is recorded below. lastSelectRowStr holds a row index into nodeEntry, not a
    // node id.
    if (CollectionUtils.isNotEmpty(nodeEntry) && HRStringUtils.isNotEmpty(lastSelectRowStr)) {
      // 上一个选中的节点
      String lastNodeId =
          nodeEntry.get(Integer.parseInt(lastSelectRowStr)).getString("flownode.id");
      // 保存上个选中节点信息
      this.saveLastPermissSetting(null, lastNodeId);
      //重新加载将要选中的节点区域和字段权限
      long newNodeId =
          Long.parseLong(nodeEntry.get(row).getString("flownode.id"));
      // The previous node is saved before the new one is loaded; swapping the order would
      // overwrite unsaved edits with the new node's data.
      dealContentAreaAndFieldSetter(null, false, newNodeId);
      //计分、继承、跨活动继承 都是false
      if (!"1".equals(this.getPageCache().get("lastSelectActRow"))) {
        // The cached activity id is compared with "1"; for that activity the scope tabs are hidden
        // (see refreshPageByActNodeFormulate), so scope rows are not loaded.
        evalulateScopePermissionsSet(null, newNodeId, false);
      }

    }
    // 记录本次选中的行
    this.getView().getPageCache().put("lastSelectNodeRow", String.valueOf(row));
  }


  /**
   * 点击活动
   */
  private void dealEntryRowClickByAct(String lastSelectActStr, DynamicObject activitynode) {
    // The first activity click only records the selection, with node row 0 as the default; nothing
    // is saved because nothing was selected before.
    if (ObjectUtils.isEmpty(lastSelectActStr)) {
      this.getView().getPageCache().put("lastSelectActRow", activitynode.getString("id"));
      this.getView().getPageCache().put("lastSelectNodeRow", "0");
    } else {
      // 保存上个活动
      // 保存上个选中节点信息
      String lastNodeKey = "";
      // The previous activity is saved with an empty node key, meaning no node id is passed for
      // it.
      this.saveLastPermissSetting(lastSelectActStr, lastNodeKey);
      this.getView().getPageCache().put("isClickActOrNode", "true");
      // For activities other than CONFIRM_PERFRESULT the workflow control is swapped: the current
      // value is stored under the previous activity id, then the new activity's workflow and node
      // cards are rebuilt.
      if (activitynode.getLong("id") != PassNodeConstants.CONFIRM_PERFRESULT) {
        String workflowMapString = this.getView().getPageCache().get("workFlowNodeMapPageCache");
        // Parsed into a raw Map whose keys are activity id strings and whose values are workflow
        // control values, serialized back to JSON at once.
        Map workflowMap = JSON.parseObject(workflowMapString, Map.class);
        // 暂存上个活动对应的流程图控件信息
        workflowMap.put(lastSelectActStr, this.getModel().getValue("workflow"));
        String newworkflowMapString = JSON.toJSONString(workflowMap);
        this.getView().getPageCache().put("workFlowNodeMapPageCache", newworkflowMapString);
        // 重新加载将要选中的活动流程图控件配置暂存信息
        buildWorkFlow(activitynode.getLong("id"));
        addNodeCard();
      }

      // The cache is updated before the loading below, so the "1" check on the scope rows compares
      // against the newly clicked activity, not the previous one.
      this.getView().getPageCache().put("lastSelectActRow", activitynode.getString("id"));
      this.getView().getPageCache().put("lastSelectNodeRow", "0");
      String selectedNodeKey = "";
      // 结果确认的活动
      if (activitynode.getLong("id") == PassNodeConstants.CONFIRM_PERFRESULT) {
        // The confirmation activity has no node grid, so a fixed node key is used to load its
        // settings.
        selectedNodeKey = "8";
      } else {
        //需要节点
        DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("nodeentryentity");
        // 存在节点
        if (CollectionUtils.isNotEmpty(nodeEntry)) {
          //默认选中第一个节点
          int nodeIndex = 0;
          // Otherwise the first row of the node grid, as it stands after the rebuild above,
          // becomes the selected node, matching the cached row index "0".
          String newNodeId = nodeEntry.get(nodeIndex).getString("flownode.id");
          selectedNodeKey = newNodeId;
        }
      }

      // The key stays empty when a non-confirmation activity has no nodes, in which case nothing
      // is loaded.
      if (HRStringUtils.isNotEmpty(selectedNodeKey)) {
        //加载选中节点的区域和字段权限
        dealContentAreaAndFieldSetter(null, false, Long.valueOf(selectedNodeKey));
        //计分、继承、跨活动继承
        if (!"1".equals(this.getPageCache().get("lastSelectActRow"))) {
          evalulateScopePermissionsSet(null, Long.valueOf(selectedNodeKey), false);
        }
      }

    }

    // Runs after both branches: for the SET_INDICATOR and EVALUATE_PERF activities with no nodes,
    // the area and scope grids are cleared so no rows from the previous activity stay on screen.
    DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("nodeentryentity");
    if (CollectionUtils.isEmpty(nodeEntry) && (activitynode.getLong("id") == PassNodeConstants.SET_INDICATOR
                                         || activitynode.getLong("id") == PassNodeConstants.EVALUATE_PERF)) {
      this.getModel().deleteEntryData("contentareaentry");
      this.getModel().deleteEntryData("scopeareaentry");
    }
  }


  /**
   * 处理计分权限界面
   */
  private void evalulateScopePermissionsSet(DynamicPermissionConfigVO dynamicPermissionConfigVO,
      Long nodeId, Boolean isFirst) {
    // The model is cast once, so rows can be created and deleted through the entry-operation
    // interface.
    IEntryOperate entryOperate = (IEntryOperate)this.getModel();
    this.getModel().getEntryEntity("scopeareaentry");
    //删除计分分录信息
    entryOperate.deleteEntryData("scopeareaentry");
    // The isFirst path builds the cache for every node from the config object and then fills the
    // grid for nodeId; the other path rebuilds the grid from that cache only.
    if (isFirst) {
      HashMap<String, String> permissMap = new HashMap<>(16);
      this.getView().getModel().getDataEntity(true)
          .getDynamicObjectCollection("scopeareaentry");
      // This new object is a scratch holder whose "scopeareaentry" collection is used only to
      // create rows of the right type for serializing; those rows never appear on the form.
      DynamicObject permobj = BusinessDataServiceHelper.newDynamicObject("epa_permissionsetting");
      DynamicObjectCollection contentareaColl =
          permobj.getDynamicObjectCollection("scopeareaentry");
      for (Map.Entry<Long, List<ScopeAreaEntry>> entry :
          dynamicPermissionConfigVO.getScopeAreaEntriesMap().entrySet()) {
        List<DynamicObject> scopeList = new ArrayList<>(10);

        // Sorting is decided by the first entry alone, so it assumes either all entries of a node
        // carry a seq or none do; sort reorders the config object's own lists in place.
        if (entry.getValue().get(0).getSeq() != null) {
          entry.getValue().sort(Comparator.comparingInt(ScopeAreaEntry::getSeq));
        }

        for (int i = 0; i < entry.getValue().size(); i++) {
          DynamicObject dynamicObject = contentareaColl.addNew();
          ScopeAreaEntry scopeAreaEntry = entry.getValue().get(i);

          dynamicObject.set("score", scopeAreaEntry.getScoreContentId());
          dynamicObject.set("scope", scopeAreaEntry.getScoreShowAreaId());
          // After sorting, scopeseq is renumbered from 0; for example seqs 3, 1, 2 sort to 1, 2, 3
          // and are stored as 0, 1, 2.
          dynamicObject.set("scopeseq", i);

          scopeList.add(dynamicObject);
        }

        // The rows are serialized with the dynamic type of the form's own scope entry, so the
        // deserialize call in the else branch can rebuild them with the same type.
        String areaListStr =
            DynamicObjectSerializeUtil.serialize(scopeList.toArray(), getView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("scopeareaentry").getDynamicObjectType());

        // Keyed by the node id as a string, the same form the else branch uses to look it up.
        permissMap.put(String.valueOf(entry.getKey()), areaListStr);
      }
      String selectActMap = JSON.toJSONString(permissMap);
      // The whole cache entry is replaced, so any scope rows cached for earlier nodes are dropped
      // on a first load.
      this.getView().getPageCache().put("evalulatescope", selectActMap);
      //取节点对应的分录信息
      List<ScopeAreaEntry> scopeAreaEntryS = dynamicPermissionConfigVO.getScopeAreaEntriesMap().get(nodeId);
      // A node with no scope entries returns before updateView; the grid stays empty from the
      // delete above.
      if (null == scopeAreaEntryS) {
        return;
      }

      if (scopeAreaEntryS.get(0).getSeq() != null) {
        scopeAreaEntryS.sort(Comparator.comparingInt(ScopeAreaEntry::getSeq));
      }

      for (int i = 0; i < scopeAreaEntryS.size(); i++) {
        int row = entryOperate.createNewEntryRow("scopeareaentry");
        // Each row gets the same ids twice, once in the shown scorecontent/scoreshowarea fields
        // and once in the stored score/scope fields that are serialized into the cache.
        this.getModel().setValue("scorecontent", scopeAreaEntryS.get(i).getScoreContentId(), row);
        this.getModel().setValue("scoreshowarea", scopeAreaEntryS.get(i).getScoreShowAreaId(), row);
        this.getModel().setValue("score", scopeAreaEntryS.get(i).getScoreContentId(), row);
        this.getModel().setValue("scope", scopeAreaEntryS.get(i).getScoreShowAreaId(), row);
        this.getModel().setValue("scopeseq", i, row);
      }
      // Needed because rows were added through the model; the grid is not refreshed on the return
      // paths.
      this.getView().updateView("scopeareaentry");
    } else {
      //最终放入节点的配置信息
      String selectMapString = this.getView().getPageCache().get("evalulatescope");
      Map<String, String> permissMap = JSON.parseObject(selectMapString, Map.class);

      // A node id with no cached string (for example a node never configured) leaves the grid
      // empty.
      if (StringUtils.isEmpty(permissMap.get(nodeId.toString()))) {
        return;
      }
      //反序列化
      Object[] cacheScopeEntry =
          DynamicObjectSerializeUtil.deserialize(permissMap.get(nodeId.toString()),
              this.getView().getModel().getDataEntity(true)
                  .getDynamicObjectCollection("scopeareaentry").getDynamicObjectType());
      if (null == cacheScopeEntry) {
        return;
      }
      for (int i = 0; i < cacheScopeEntry.length; i++) {
        int row = entryOperate.createNewEntryRow("scopeareaentry");
        this.getModel().setValue("scorecontent", ((DynamicObject)cacheScopeEntry[i]).get("score"), row);
        this.getModel().setValue("scoreshowarea", ((DynamicObject)cacheScopeEntry[i]).get("scope"), row);
        this.getModel().setValue("score", ((DynamicObject)cacheScopeEntry[i]).get("score"), row);
        this.getModel().setValue("scope", ((DynamicObject)cacheScopeEntry[i]).get("scope"), row);
        // The sequence is copied as cached rather than renumbered, since it was already normalized
        // to 0..n-1 when the cache was built.
        this.getModel().setValue("scopeseq", ((DynamicObject)cacheScopeEntry[i]).get("scopeseq"), row);
      }
    }
  }

    /**
     * 刷新界面
     */
    private void refreshPageByActNode(DynamicObject activitynode) {

        // 过分
        if (activitynode.getLong("id") == 1L) {
            // Activity id 1 gets the layout with area modify visible and the scoring tabs hidden;
            // CONFIRM_PERFRESULT and all other ids get their own layouts.
            refreshPageByActNodeFormulate();
            // 结果确认
        } else if (activitynode.getLong("id") == PassNodeConstants.CONFIRM_PERFRESULT) {
            refreshPageByActNodeConfirm();
            // 其他活动
        } else {
            this.refreshPageByActNodeOther();
        }
        //更新参评说明的颜色
        Map<String, Object> bcstyle = new HashMap<String, Object>(16);
        bcstyle.put("bc", "#ffffff");
        Map<String, Object> fcstyle = new HashMap<String, Object>(16);
        fcstyle.put("fc", "#212121");
        // Applied after every layout, so the description block has the same colours whichever
        // activity is selected.
        this.getView().updateControlMetadata("finishassessflex", bcstyle);
        this.getView().updateControlMetadata("finishassess", fcstyle);
    }


  /**
   * 设指标，绩效评估，计分，跨活动继承刷新界面
   */
  private void refreshPageByActNodeOther() {
      //显示 操作 节点多维表
      this.getView().setVisible(true, new String[] {"workflow"});
      this.getView().setVisible(true, new String[] {"nodeentryentity"});
      // Area-level modify stays hidden for these activities, though field-level modify and
      // required stay visible.
      this.getView().setVisible(false, new String[] {"areamodifyitem"});
      // 显示 字段控制区 的 修改 必填
      this.getView().setVisible(true, new String[] {"fieldmodifyitem"});
      this.getView().setVisible(true, new String[] {"fieldmustinputitem"});
      // 隐藏 查看结果权限
      this.getView().setVisible(false, new String[] {"flexpanelap11"});
      // 显示 区域控制 、 计分权限 控件 标题 扩展区域
      this.getView().setVisible(true, new String[] {"contentarea"});
      this.getView().setVisible(true, new String[] {"scopearea"});
      this.getView().setVisible(true, new String[] {"flexpanelap21"});
      // 显示 计分权限、继承 页签
      this.getView().setVisible(true, new String[] {"tabpageap"});

      // Clicking the label selects the scope area so the scoring section is shown first.
      Label label =  this.getView().getControl("scopearea");
      label.click();

      // The scoring tab is made active as well so the visible content matches the selected label.
      Tab tabap = (Tab)this.getView().getControl("tabap");
      tabap.activeTab("tabpageap");

    // 区域控件参评说明
    AdvContainer areaContainer = (AdvContainer)this.getControl("advconap");
    Tips areaTips = new Tips();
    areaTips.setContent(new LocaleString(
        ResManager.loadKDString("可控制评估表单区域在当前节点的显示权限", "PermissionDynamicSettingPlugin_0",
            "opmc-epa-formplugin", new Object[0])));
    areaTips.setType("text");
    // The area container's tip is set for every activity layout, each with text that matches what
    // that layout allows.
    areaContainer.addTips(areaTips);
    // 字段控件参评说明
    AdvContainer contentContainer = (AdvContainer)this.getControl("advconap1");
    Tips contentTips = new Tips();
    contentTips.setContent(new LocaleString(
        ResManager.loadKDString("可控制评估表单区域内字段在当前节点的显示、编辑、必填权限",
            "PermissionDynamicSettingPlugin_1", "opmc-epa-formplugin", new Object[0])));
    contentTips.setType("text");
    contentContainer.addTips(contentTips);

    // 其他活动操作说明
    Map<String, Object> otherbcstyle = new HashMap<String, Object>(16);
    otherbcstyle.put("bc", "#f3f5f8");
    // The background of the description block marks the layout as a non-confirmation activity; the
    // confirmation layout uses a different colour.
    getView().updateControlMetadata("flexpanelap8", otherbcstyle);
  }

  /**
   * 结果确认节点刷新界面
   */
  private void refreshPageByActNodeConfirm() {
      // 隐藏 操作、节点多维表、区域修改
    this.getView().setVisible(false, new String[] {"workflow"});
    this.getView().setVisible(false, new String[] {"nodeentryentity"});
    // Confirmation shows no workflow, node grid or modify settings; only the display permission
    // and the result-viewing panel apply.
    this.getView().setVisible(false, new String[] {"areamodifyitem"});
    // 隐藏 字段修改 、 必填
    this.getView().setVisible(false, new String[] {"fieldmodifyitem"});
    this.getView().setVisible(false, new String[] {"fieldmustinputitem"});
    // 显示 查看结果权限
    this.getView().setVisible(true, new String[] {"flexpanelap11"});
    // 结果确认的查看结果权限说明文字
    Label resultLab = (Label)this.getControl("labelap6");
    // The label explains the fixed viewing scope of the confirmation activity.
    resultLab.setText(ResManager.loadKDString(
        "结果确认的查看范围为被考核人本人的评估记录、评估表单内容、汇总信息区内容",
        "PermissionDynamicSettingPlugin_2", "opmc-epa-formplugin", new Object[0]));

    // 区域控件参评说明
    AdvContainer areaContainer = (AdvContainer)this.getControl("advconap");
    Tips areaTips = new Tips();
    areaTips.setContent(new LocaleString(
        ResManager.loadKDString("可控制评估表单区域在当前节点的显示权限", "PermissionDynamicSettingPlugin_0",
            "opmc-epa-formplugin", new Object[0])));
    areaTips.setType("text");
    areaContainer.addTips(areaTips);
    // 字段控件参评说明
    AdvContainer contentContainer = (AdvContainer)this.getControl("advconap1");
    Tips contentTips = new Tips();
      // This tip mentions display only, unlike the other layouts, because the modify and required
      // columns are hidden here.
      contentTips.setContent(new LocaleString(ResManager
              .loadKDString("可控制评估表单区域内字段在当前节点的显示权限", "PermissionDynamicSettingPlugin_3", "opmc-epa-formplugin", new Object[0])));
    contentTips.setType("text");
    contentContainer.addTips(contentTips);

    // 汇总时不配置计分
    String isSummary = this.getView().getPageCache().get("isSummary");
    // The summary flag is read from the page cache as the string "true"; any other value,
    // including none, shows the scoring tabs.
    if ("true".equals(isSummary)) {
      // 隐藏 计分权限、继承 tab
      this.getView().setVisible(false, new String[] {"tabpageap"});
      //隐藏 扩展tab
      this.getView().setVisible(false, new String[] {"scopearea"});
      this.getView().setVisible(false, new String[] {"contentarea"});
      this.getView().setVisible(false, new String[] {"flexpanelap21"});
    } else {
      //显示 扩展tab
      this.getView().setVisible(true, new String[] {"contentarea"});
      this.getView().setVisible(true, new String[] {"scopearea"});
      this.getView().setVisible(true, new String[] {"flexpanelap21"});
      // 显示 计分权限、继承 tab
      this.getView().setVisible(true, new String[] {"tabpageap"});

      Label label =  this.getView().getControl("scopearea");
      // As in the other layout, clicking the scope label and activating the tab bring the scoring
      // section forward.
      label.click();

      Tab tabap = (Tab)this.getView().getControl("tabap");
      tabap.activeTab("tabpageap");
    }

    // 结果确认操作说明
    Map<String, Object> bcstyle = new HashMap<String, Object>(16);
    bcstyle.put("bc", "#E1EFFF");
    // A distinct background colour sets the confirmation description apart from the other
    // activities.
    getView().updateControlMetadata("flexpanelap8", bcstyle);
  }

  /**
   * Layout for activity id 1: the workflow, node grid and all modify and required columns are
   * shown, while the scoring section and result panel are hidden.
   */
  private void refreshPageByActNodeFormulate() {
    // 显示 操作 节点多维表
    this.getView().setVisible(true, new String[] {"workflow"});
    this.getView().setVisible(true, new String[] {"nodeentryentity"});
    // 显示字段修改
    this.getView().setVisible(true, new String[] {"areamodifyitem"});
    this.getView().setVisible(true, new String[] {"fieldmodifyitem"});
    this.getView().setVisible(true, new String[] {"fieldmustinputitem"});
    // 隐藏字段控制
    this.getView().setVisible(false, new String[] {"tabpageap"});
    this.getView().setVisible(false, new String[] {"scopearea"});
    this.getView().setVisible(false, new String[] {"contentarea"});
    this.getView().setVisible(false, new String[] {"flexpanelap21"});

    this.getView().setVisible(false, new String[] {"flexpanelap11"});

    // The content area label is clicked instead of the scope label, since the scope section is
    // hidden in this layout.
    Label label =  (Label)this.getView().getControl ("contentarea");
    label.click();

    // 区域控件参评说明
    AdvContainer areaContainer = (AdvContainer)this.getControl("advconap");
    Tips areaTips = new Tips();
    areaTips.setContent(new LocaleString(
        ResManager.loadKDString("控制当前节点区域字段的显示、修改权限。", "PermissionDynamicSettingPlugin_4",
            "opmc-epa-formplugin", new Object[0])));
    areaTips.setType("text");
    // This tip text differs from the other layouts and describes display and modify at the area
    // level.
    areaContainer.addTips(areaTips);
    // 字段控件参评说明
    AdvContainer contentContainer = (AdvContainer)this.getControl("advconap1");
    Tips contentTips = new Tips();
    contentTips.setContent(new LocaleString(
        ResManager.loadKDString("可控制评估表单区域内字段在当前节点的显示、编辑、必填权限",
            "PermissionDynamicSettingPlugin_1", "opmc-epa-formplugin", new Object[0])));
    contentTips.setType("text");
    contentContainer.addTips(contentTips);

    // 其他活动操作说明
    Map<String, Object> otherbcstyle = new HashMap<String, Object>(16);
    otherbcstyle.put("bc", "#f3f5f8");
    // The same background as refreshPageByActNodeOther, so only the confirmation layout stands
    // out.
    getView().updateControlMetadata("flexpanelap8", otherbcstyle);
  }

	/*
	 * Builds a permission setting form around a performance workflow. It fills activity cards from the
	 * workflow whose id is cached under "workflow", loads the "workflow" combo with published, enabled
	 * workflows for one pass node, then lists that workflow's node definitions as node cards with the
	 * first one selected. The page cache holds the state shared between steps: "isContainAct" decides
	 * how chooseFirstActCard starts, "workFlowNodeMapPageCache" remembers a workflow choice per pass
	 * node, "isClickActOrNode" turns off change handling, and "isModify" records edits.
	 * propertyChanged keeps the area and field display, modify and must-input checkboxes consistent
	 * with each other.
	 *
	 * 权限动态设置
	 */

	/**
	 * 选择第一个有环节的卡片
	 */
	private void chooseFirstActCard() {
		// dealWithActivitySetter writes "true" here only when it added at least one activity row,
		// so this method gives a meaningful result only after addActivityCard has run.
		String isContainAct = this.getView().getPageCache().get("isContainAct");
		if ("true".equals(isContainAct)) {
			CardEntry nodeCard = this.getControl("actentryentity");
			nodeCard.selectCard(0);
		} else {
			// With no activity card to select, this plugin is registered as a click listener on
			// the "finishassess" label, and a click is then fired on it, so the form starts on
			// that label instead.
			Label finishassessflex = (Label) this.getView().getControl("finishassess");
			if (finishassessflex instanceof ISuportClick) {
				((ISuportClick) finishassessflex).addClickListener(this);
			}
			finishassessflex.click();
		}
	}

	/**
	 * 增加卡片
	 */
	private void addAllCard() {
		// 增加环节卡片
		addActivityCard();
		AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
		// The scheme id arrives as a String custom parameter; Long.parseLong throws
		// NumberFormatException if it is null or not numeric.
		long executeschemeId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("executeschemeId"));

		ExecuteSchemeEntityService executeSchemeEntityService = new ExecuteSchemeEntityService();
		// The id is first treated as an execute scheme id; if nothing is found, it is reused as a
		// scheme id and the first execute scheme returned is taken.
		DynamicObject executeSchemeDyn = executeSchemeEntityService.queryExecuteSchemeById(executeschemeId);
		if(null == executeSchemeDyn){
			DynamicObject[] executeSchemeDyns = executeSchemeEntityService.queryListBySchemeId(executeschemeId);
			if(null != executeSchemeDyns && executeSchemeDyns.length > 0){
				 executeSchemeDyn= executeSchemeDyns[0];
			}
		}
		
		// Stays 0 when no execute scheme was found, and the node lookup below then runs with
		// workflow id 0.
		Long perfWorkflowId = 0l;
		if(null != executeSchemeDyn) {
			 perfWorkflowId = executeSchemeDyn.getLong("perfworkflow.id");
		}
		PerfWorkFlowEntityService perfWorkFlowEntityService = new PerfWorkFlowEntityService();
		// The if chain below picks the first pass node reported as present, in the order set
		// indicator, evaluate performance, summary performance; that node's workflows fill the
		// combo.
		Map<Long,Boolean> isExistNodeMap = perfWorkFlowEntityService.judeWorkflowExistSpecifiedNode(perfWorkflowId,
				Arrays.asList(PassNodeConstants.SET_INDICATOR,PassNodeConstants.EVALUATE_PERF,PassNodeConstants.SUMMARY_PERFORMANCE));
		
		// 设置指标
		if (null != isExistNodeMap.get(PassNodeConstants.SET_INDICATOR) && isExistNodeMap.get(PassNodeConstants.SET_INDICATOR).booleanValue()) {
			// buildWorkFlow reads the workflow id from the page cache "workflow", not the
			// perfWorkflowId computed above.
			buildWorkFlow(PassNodeConstants.SET_INDICATOR);
			// 评估绩效
		} else if (null != isExistNodeMap.get(PassNodeConstants.EVALUATE_PERF) && isExistNodeMap.get(PassNodeConstants.EVALUATE_PERF).booleanValue()) {
			buildWorkFlow(PassNodeConstants.EVALUATE_PERF);
			// 绩效汇总
		} else if (null != isExistNodeMap.get(PassNodeConstants.SUMMARY_PERFORMANCE) && isExistNodeMap.get(PassNodeConstants.SUMMARY_PERFORMANCE)
				.booleanValue()) {
			buildWorkFlow(PassNodeConstants.SUMMARY_PERFORMANCE);
		}

		// 增加环节的默认第一条记录
		addNodeCard();
	}

	/**
	 * 增加节点卡片
	 */
	private void addNodeCard() {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// The old rows are cleared and the new batch is created between beginInit and endInit, so
		// the grid is loaded as initial data; updateView then redraws it.
		model.beginInit();
		TableValueSetter setter = new TableValueSetter();
		dealWithNodeSetter(setter);
		// Existing rows are deleted first, so a repeated call replaces the node cards instead of
		// appending to them.
		model.deleteEntryData("nodeentryentity");
		model.batchCreateNewEntryRow("nodeentryentity", setter);
		model.endInit();
		this.getView().updateView("nodeentryentity");
	}

	/**
	 * 处理环节数据内容
	 * 
	 * @param setter
	 */
	private void dealWithNodeSetter(TableValueSetter setter) {
		setter.addField("flownode");
		setter.addField("isnodeselected");
		setter.addField("nodeseq");
		// 默认选中第一条
		int seq = 0;
		Object workflow = this.getModel().getValue("workflow");
		if(!ObjectUtils.isEmpty(workflow)) {
			long workflowId = Long.parseLong((String) this.getModel().getValue("workflow"));
			FlowDefProcDomainService flowDefProcDomainService = new FlowDefProcDomainService();
			DynamicObjectCollection allNodeDefs = flowDefProcDomainService.getAllNodeDefByWorkflowId(workflowId);
			for (int i = 0; i < allNodeDefs.size(); i++) {
				setter.addRow(new Object[] { allNodeDefs.get(i).getPkValue(), seq == i, i + 1 });
			}
		}
		
	}

	/**
	 * 构建流程
	 *
	 * @param actId
	 */
	private void buildWorkFlow(Long actId) {
		// 查询出流程
		String workflowCache = this.getView().getPageCache().get("workflow");
		// The page cache "workflow" must hold a numeric id; a missing value makes parseLong throw
		// NumberFormatException.
		long perfWorkFlowId = Long.parseLong(workflowCache);
		PerfWorkFlowDomainService perfWorkFlowDomainService = new PerfWorkFlowDomainService();
		DynamicObject workFlowDynObj = perfWorkFlowDomainService.loadSingleWorkFlow(perfWorkFlowId);
		DynamicObjectCollection flowEntryEntity = workFlowDynObj.getDynamicObjectCollection("flowentry");
		DynamicObjectCollection entries = workFlowDynObj.getDynamicObjectCollection("entryentity");
		// 查询流程下的是否显示的环节
		Map<Long, Boolean> showMap = new HashMap<>(16);
		for (DynamicObject entry : entries) {
			showMap.put(entry.getLong("node.id"), entry.getBoolean("isshow"));
		}
		List<ComboItem> combos = new ArrayList<>(10);
		WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
		for (DynamicObject flowEntry : flowEntryEntity) {
			// The first two tests depend only on actId, so if that pass node is missing or hidden,
			// no flow entry passes. Otherwise only entries whose passnode equals actId are taken,
			// compared as long values.
			if (showMap.containsKey(actId) && showMap.get(actId).booleanValue() && flowEntry.getLong("passnode")==(Long) (actId)) {
				DynamicObject workflow = workFlowApplicationService.getWorkflowById(flowEntry.getLong("flowid"));
				// Skips entries whose workflow cannot be loaded, whose publishstatus is not 20, or
				// whose flow entry is disabled.
				if (ObjectUtils.isEmpty(workflow) || workflow.getInt("publishstatus") != 20 || !flowEntry.getBoolean("isenable")) {
					continue;
				}
				String name = workflow.getString("name");
				ComboItem item = new ComboItem();
				item.setId(String.valueOf(workflow.getPkValue()));
				item.setCaption(new LocaleString(name));
				item.setValue(String.valueOf(workflow.getPkValue()));
				combos.add(item);
			}
		}
		// The combo items are replaced on every call, so the list always matches the current actId
		// only.
		ComboEdit comboEdit = this.getControl("workflow");
		comboEdit.setComboItems(combos);

		String workflowMapString = this.getView().getPageCache().get("workFlowNodeMapPageCache");
		Map workflowMap = JSON.parseObject(workflowMapString, Map.class);
		// The value is cleared first, so a selection from an earlier call does not remain when no
		// default is found below.
		this.getModel().setValue("workflow", null);
		if (workflowMap != null) {
			// Order of preference: the workflow remembered for this actId in the cached map, then
			// the first combo item, and otherwise the value stays null.
			if (workflowMap.get(String.valueOf(actId)) != null) {
				this.getModel().setValue("workflow", Long.parseLong((String) workflowMap.get(String.valueOf(actId))));
			} else {
				if (combos != null && combos.size() > 0) {
					this.getModel().setValue("workflow", combos.get(0).getId());
				}
			}
		} else {
			if (combos != null && combos.size() > 0) {
				this.getModel().setValue("workflow", combos.get(0).getId());
			}
			// When no map is cached yet, an empty map is stored, so later calls take the branch
			// above and look up a remembered choice.
			Map<String, String> flowNodeMap = Maps.newHashMapWithExpectedSize(2);
			String flowNodeMapString = JSON.toJSONString(flowNodeMap);
			this.getView().getPageCache().put("workFlowNodeMapPageCache", flowNodeMapString);
		}
		this.getView().updateView("workflow");
	}

	/**
	 * 增加环节的卡片
	 */
	private void addActivityCard() {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		TableValueSetter setter = new TableValueSetter();
		dealWithActivitySetter(setter);
		model.deleteEntryData("actentryentity");
		model.batchCreateNewEntryRow("actentryentity", setter);
		model.endInit();
		this.getView().updateView("actentryentity");
	}

	/**
	 * 处理环节数据内容
	 * 
	 * @param setter
	 */
	private void dealWithActivitySetter(TableValueSetter setter) {
		setter.addField("activitynode");
		setter.addField("isactselected");
		setter.addField("activityname");
		// 查询出流程
		String workflowCache = this.getView().getPageCache().get("workflow");
		long perfWorkFlowId = Long.parseLong(workflowCache);
		PerfWorkFlowDomainService perfWorkFlowDomainService = new PerfWorkFlowDomainService();
		DynamicObject workFlowDynObj = perfWorkFlowDomainService.loadSingleWorkFlow(perfWorkFlowId);
		// The name map keys each entry by its node id and keeps the later entry on duplicates; a
		// null customname becomes an empty string.
		DynamicObjectCollection workEntryEntity = workFlowDynObj.getDynamicObjectCollection("entryentity");
		//先把加载出来的节点名称放入Map
		Map<Long, String> nodeNameMap = workEntryEntity.stream()
				.collect(Collectors.toMap(data -> data.getDynamicObject("node").getLong("id"), data -> data.getString("customname") == null ? "" : data.getString("customname"), (earlier, later) -> later));
		// Reset before the scan, and set to "true" as soon as one row is added.
		this.getView().getPageCache().put("isContainAct", "false");
		// Only these three pass nodes become activity cards, and only when isshow is set; rows
		// follow the order of the workflow entries, not the order of this array.
		long[] ids = { PassNodeConstants.SET_INDICATOR, PassNodeConstants.EVALUATE_PERF, PassNodeConstants.CONFIRM_PERFRESULT};
		// seq stays 0 while actseq counts added rows, so only the first added row is selected.
		// With set indicator hidden and the other two shown, two rows are added and evaluate
		// performance is selected.
		int seq = 0; // 默认选中第一条
		int actseq = 0; // 默认选中第一条
		for (int i=0;i<workEntryEntity.size();i++) {
			// The loop index is copied into an effectively final local so the lambda below can use
			// it.
			int index = i;
			if (Arrays.stream(ids).anyMatch(actId -> actId == workEntryEntity.get(index).getLong("node.id")) && workEntryEntity.get(index).getBoolean("isshow")) {
				this.getView().getPageCache().put("isContainAct", "true");
				long id = workEntryEntity.get(i).getLong("node.id");
				setter.addRow(new Object[] { id, seq == actseq, nodeNameMap.get(id) });
				actseq++;
			}
		}
	}

	/**
	 * Reacts to checkbox and field changes on the permission grids by setting dependent flags and
	 * marking the page modified. Each setValue made here fires this handler again for the field it
	 * changes, so the rules chain together.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String name = args.getProperty().getName();
		// When this cache flag is "true", all handling below is skipped after the superclass call.
		String isClickActOrNode = this.getView().getPageCache().get("isClickActOrNode");
		// 如果是环节或者流程节点的选择触发的下面的事件，直接返回
		if ("true".equals(isClickActOrNode)) {
			return;
		}
		// 流程选择变化
		if (HRStringUtils.equals(name, "workflow")) {
			dealPropertyChangeByWorkFlow();
		} else {
			// Only the first change set entry is used, so each branch assumes one row changed.
			int row = args.getChangeSet()[0].getRowIndex();
			// 区域显示
			if ("areadisplayitem".equals(name)) {
				this.getView().getPageCache().put("isModify", "true");
				Boolean isSelect = (Boolean) this.getModel().getValue("areadisplayitem", args.getChangeSet()[0].getRowIndex());
				DynamicObjectCollection subentry = this.getModel().getEntryEntity("contentfieldentry");
				// Counts field rows whose display box is checked; when the area is checked and at
				// least one field is already shown, the fields are left unchanged.
				long count = subentry.stream().filter(sub -> {
					Boolean issubSelect = (Boolean) sub.get("fielddisplayitem");
					return issubSelect;
				}).count();
				// 如果区域显示打勾，并且字段显示至少有一个，不需要自动选择字段
				if (isSelect && count > 0) {
					return;
				}
				if (isSelect) {
					dealAreaDisplayItemOpen(row);
				} else {
					dealAreaDisplayItemClose(subentry);
				}

			} else if ("areamodifyitem".equals(name)) {
				this.getView().getPageCache().put("isModify", "true");
				Boolean isSelect = (Boolean) this.getModel().getValue("areamodifyitem", args.getChangeSet()[0].getRowIndex());
				if (isSelect) {
					// Checking area modify enables the field modify and must-input columns and
					// forces area display on. Unchecking it runs the close handling first, then
					// disables those columns.
					this.getView().setEnable(true, new String[] { "fieldmodifyitem", "fieldmustinputitem" });
					this.getModel().setValue("areadisplayitem", true);
					dealAreaModifyItemOpen(row);
				} else {
					dealAreaModifyItemClose(row);
					this.getView().setEnable(false, new String[] { "fieldmodifyitem", "fieldmustinputitem" });
				}
			} else if ("fielddisplayitem".equals(name)) {// 字段显示
				this.getView().getPageCache().put("isModify", "true");
				Boolean isSelect = (Boolean) this.getModel().getValue("fielddisplayitem", args.getChangeSet()[0].getRowIndex());
				if (!isSelect) {// 字段显示不勾选时，字段修改、字段必须输入不勾选
					dealFieldDisplayItemClose(row);
				} else {// 字段显示勾选时显示区域勾选，是否选择字段修改或者必填，根据流程中的审定人是否可以编辑
					dealFieldDisplayItemOpen(args, row);
				}
			} else if ("fieldmodifyitem".equals(name)) {// 字段修改
				this.getView().getPageCache().put("isModify", "true");
				Boolean isSelect = (Boolean) this.getModel().getValue("fieldmodifyitem", args.getChangeSet()[0].getRowIndex());
				if (isSelect) {// 字段修改勾选
					dealFieldModifyItemOpen(args, row);
				} else {// 字段修改不勾选时，字段必填不勾选
					// A field that cannot be modified cannot be must-input, so must-input is
					// cleared together with modify.
					this.getModel().setValue("fieldmustinputitem", false, row);
				}
			} else if ("fieldmustinputitem".equals(name)) { // 字段必填
				this.getView().getPageCache().put("isModify", "true");
				Boolean isSelect = (Boolean) this.getModel().getValue("fieldmustinputitem", args.getChangeSet()[0].getRowIndex());
				if (isSelect) {
					// Must-input implies display and modify; setting modify to true here runs
					// dealFieldModifyItemOpen through the re-entered handler.
					this.getModel().setValue("fielddisplayitem", true, row);
					this.getModel().setValue("fieldmodifyitem", true, row);
				}
			} else if("scoreshowarea".equals(name)) {
				ChangeData changeData = args.getChangeSet()[0];
				DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
				DynamicObject newValue = (DynamicObject) changeData.getNewValue();
				// Copies the new value's primary key, or null, into "scope" on the same row of
				// scopeareaentry. isModify is set only when both old and new values exist and
				// their ids differ, so setting or clearing an empty value does not mark the page
				// modified.
				this.getModel().getEntryEntity("scopeareaentry").get(args.getChangeSet()[0].getRowIndex()).set("scope", newValue != null ? newValue.getPkValue() : null);
				if (oldValue != null && newValue != null && oldValue.getLong("id") != newValue.getLong("id")) {
					this.getView().getPageCache().put("isModify", "true");
				}
			}
			// 刷新
			this.getView().updateView("contentfieldentry");
			// 修改字段的编辑状态
			EntryGrid areaGrid = this.getControl("contentareaentry");
			// After any change other than a workflow change, the field grid is refreshed and its
			// edit state is synced to the first selected area row; with no selected row, nothing
			// is synced.
			int[] currentSelectRows = areaGrid != null ? areaGrid.getSelectRows() : null;
			if (currentSelectRows != null && currentSelectRows.length > 0) {
				syncFieldEditEnableByAreaModify(currentSelectRows[0]);
			}
		}
	}

	/**
	 * Turning a field's display on also turns its area display on. When the first selected node
	 * card's first flow role lets the reviewer edit, the evaluation mode field also gets modify
	 * and must-input checked.
	 */
	private void dealFieldDisplayItemOpen(PropertyChangedArgs args, int row) {
		this.getModel().setValue("areadisplayitem", true);// 区域显示勾选
		DynamicObject flowNode = null;
		DynamicObjectCollection nodeentryentity = this.getModel().getEntryEntity("nodeentryentity");
		if (nodeentryentity != null) {
			for (DynamicObject node : nodeentryentity) {
				boolean isnodeselected = node.getBoolean("isnodeselected");
				if (isnodeselected) {
					flowNode = node.getDynamicObject("flownode");
					break;
				}
			}
		}
		// 0 stands for no selected node card, and then the role check below is skipped.
		long flowNodeId = flowNode != null ? flowNode.getLong("id") : 0L;
		if (flowNodeId > 0) {
			FlowDefRoleEntityService flowDefRoleEntityService = new FlowDefRoleEntityService();
			DynamicObject[] defRoleByDefNode = flowDefRoleEntityService.getDefRoleByDefNodeId(flowNodeId);
			boolean reviewercanedit = false;
			if (defRoleByDefNode != null && defRoleByDefNode.length > 0) {
				reviewercanedit = defRoleByDefNode[0].getBoolean("reviewercanedit");
				if (reviewercanedit) {
					// The field id comes from the changed row's "areafieldid".
					long fieldId = args.getChangeSet()[0].getDataEntity().getLong("areafieldid");
					if (fieldId == AllFieldEnum.NORAML_EVALMODE.getValue()) {// 如果是评价方式字段，字段修改和字段必填自动勾选
						this.getModel().setValue("fieldmodifyitem", true, row);
						this.getModel().setValue("fieldmustinputitem", true, row);// 字段必输自动勾选
					}
				}
			}
		}

	}

	/**
	 * A hidden field cannot be modified or required, so both flags on the same row are cleared.
	 */
	private void dealFieldDisplayItemClose(int row) {
		this.getModel().setValue("fieldmodifyitem", false, row);
		this.getModel().setValue("fieldmustinputitem", false, row);
	}

	/**
	 * Modify implies display, so display is always checked first. Must-input is then added for
	 * certain fields, depending on the reviewer edit flag of the selected node's first flow role.
	 */
	private void dealFieldModifyItemOpen(PropertyChangedArgs args, int row) {
		this.getModel().setValue("fielddisplayitem", true, row);// 字段显示自动勾选
		DynamicObject flowNode = null;
		// 查询流程中环节对应的审定人是否可以编辑
		DynamicObjectCollection nodeentryentity = this.getModel().getEntryEntity("nodeentryentity");
		if (nodeentryentity != null) {
			for (DynamicObject node : nodeentryentity) {
				boolean isnodeselected = node.getBoolean("isnodeselected");
				if (isnodeselected) {
					flowNode = node.getDynamicObject("flownode");
					break;
				}
			}
		}
		long flowNodeId = flowNode != null ? flowNode.getLong("id") : 0L;
		// Read before the node check, so the total performance rule at the end applies even when
		// no node is selected or the reviewer cannot edit.
		long fieldId = args.getChangeSet()[0].getDataEntity().getLong("areafieldid");
		if (flowNodeId > 0) {
			FlowDefRoleEntityService flowDefRoleEntityService = new FlowDefRoleEntityService();
			DynamicObject[] defRoleByDefNode = flowDefRoleEntityService.getDefRoleByDefNodeId(flowNodeId);
			boolean reviewercanedit = false;
			if (defRoleByDefNode != null && defRoleByDefNode.length > 0) {
				reviewercanedit = defRoleByDefNode[0].getBoolean("reviewercanedit");
				// When the reviewer can edit, weight, indicator score, name, evaluation type and
				// plus/minus evaluation type fields are made must-input.
				if (reviewercanedit) {
					// 当字段修改设置为勾选状态时，字段必填要自动勾选
					if (fieldId == AllFieldEnum.NORAML_WEIGHT.getValue()
							|| fieldId == AllFieldEnum.NORAML_INDICATOR_SCORE.getValue()
							|| fieldId == AllFieldEnum.NORAML_NAME.getValue()
							|| fieldId == AllFieldEnum.NORAML_EVALUATION_TYPE.getValue()) {
						this.getModel().setValue("fieldmustinputitem", true, row);// 字段必输自动勾选
					}
					// 增加扣分项/加分项评价方式自动打勾
					if (fieldId == AllFieldEnum.PLUS_MINUS_EVALUATION_TYPE.getValue()) {
						this.getModel().setValue("fieldmustinputitem", true, row);// 字段必输自动勾选
					}
				}
			}
		}
		// 总绩效字段，字段必输自动勾选
		if (fieldId == AllFieldEnum.SUM_OSE.getValue()) {
			this.getModel().setValue("fieldmustinputitem", true, row);// 字段必输自动勾选
		}
	}

	/*
	 * Fills the field-permission sub-rows of one content-area row with preset permissions. The presets
	 * come from the scoring system of the assessment form whose id is held in the page cache. Both
	 * open methods first read the cache keys "assessform", "lastSelectActRow" and "lastSelectNodeRow",
	 * so those must already be set. They then pick the matching area configuration and build preset
	 * entries for either an activity or a flow node. When no other-area preset exists, they fall back
	 * to the employee-info and summary areas, and finally write the seq-sorted fields of the first
	 * entry into the row's sub-entry. The cache key "isClickActOrNode" holds "true" only while those
	 * writes run. Closing an area's display changes nothing directly: it only raises an OK/Cancel box
	 * whose answer returns under the callback id "closeAreadisplay".
	 *
	 * Form plugin that registers as a row-click and F7-select listener; the shown helpers all work on
	 * a content-area row index.
	 */

	/**
	 * Runs when area display is switched on for content-area row `row`. It sets the row's area
	 * modify flag from the first preset entry, then rewrites every sub-row in full: field id,
	 * instance id, display, modify, must-input, the three settings and seq. It returns with no
	 * change when no form id is cached or no preset entry results.
	 */
	private void dealAreaDisplayItemOpen(int row) {
		// 如果为勾选则打开
		// 根据评估表单查询考核系统模型

		String assessFormId = getView().getPageCache().get("assessform");
		// Without a chosen assessment form there is no scoring system to read presets from.
		if (assessFormId == null) {
			return;
		}
		AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = new AssessFormDomainService();
		// The scoring system's areaconfentry rows are the configured areas that the grid row is
		// matched against.
		DynamicObject areaForm = ASSESS_FORM_DOMAIN_SERVICE.queryScoreSystemByAssessForm(Long.parseLong(assessFormId));

		EntryGrid entryGrid = this.getControl("contentareaentry");
		// `row` must be a valid index into contentareaentry; the collection's get throws
		// otherwise.
		DynamicObject selectArea = (DynamicObject) entryGrid.getModel().getDataEntity(true)
				.getDynamicObjectCollection("contentareaentry").get(row);
		DynamicObjectCollection areaColls = areaForm.getDynamicObjectCollection("areaconfentry");
		DynamicObjectCollection selectAreaColls = new DynamicObjectCollection();
		for (DynamicObject area : areaColls) {
			// Matches on the area instance id stored in the grid row and stops at the first hit,
			// so selectAreaColls holds zero or one area.
			if (area.getLong("areaconf") == selectArea.getLong("areapageinsid")) {
				selectAreaColls.add(area);
				break;
			}
		}
		AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(selectAreaColls);
		List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>();
		// 判断最后一次勾选的是个活动还是节点
		// 如果为活动获取该活动下对应的所有节点
		// 如果为节点获取该节点下拥有的所有人员和考核次数

		// 选中为活动, 查询所有可修改的活动列表
		String laseSelectActRow = getView().getPageCache().get("lastSelectActRow");
		// This is the activity branch, taken when the cached activity id is the literal "8" or the
		// evaluation-completed constant. Node id and node type go in as 0 because no node applies
		// here; any other cached value is treated as a node selection.
		if ("8".equals(laseSelectActRow)
				|| String.valueOf(PassNodeConstants.EVALUATION_COMPLETED).equals(laseSelectActRow)) {
			// processOthersArea appends entries to contentAreaEntryList in place rather than
			// returning a new list.
			ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls,
					Long.valueOf(Long.parseLong(laseSelectActRow)), areaCollBO, Long.valueOf(0L), Long.valueOf(0L),
					Maps.newHashMap(),Maps.newHashMap());
			// An empty result sends employee-info and summary areas to a separate builder that
			// works from the assessment form itself rather than from the area configuration.
			if (contentAreaEntryList.isEmpty()) {
				long selectedAreaPageId = selectArea.getLong("areapageid");
				if (selectedAreaPageId == AreaEnum.EMPINFO.getValue()
						|| selectedAreaPageId == AreaEnum.SUM.getValue()) {
					DynamicObject empAndSumForm = ASSESS_FORM_DOMAIN_SERVICE
							.queryAssessForm(Long.parseLong(assessFormId));
					EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
					ContentAreaUtils.processEmpAndSumArea(contentAreaEntryList, empSumBO,
							Long.parseLong(laseSelectActRow), 0L, 0L,
							Maps.newHashMap(),
							Maps.newHashMap());

					// The builder may add entries for both areas, so only entries whose page id
					// equals the selected row's areapageid are kept, and null page ids are
					// dropped. For example, if the summary row was opened, only the summary entry
					// survives and becomes entry 0.
					contentAreaEntryList = contentAreaEntryList.stream()
							.filter(e -> e.getAreapageId() != null && e.getAreapageId() == selectedAreaPageId)
							.collect(Collectors.toList());
				}
			}
		} else {
			// 选中为节点，查询所选活动下所有节点列表
			DynamicObjectCollection nodeEntry = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("nodeentryentity");
			// The node branch needs both a non-empty node entry and a cached node row index;
			// without them the list stays empty and nothing is written.
			String laseSelectNodeRow = getView().getPageCache().get("lastSelectNodeRow");
			if (CollectionUtils.isNotEmpty(nodeEntry) && HRStringUtils.isNotEmpty(laseSelectNodeRow)) {
				// The cached value is a row index into nodeentryentity, and that row's flownode_id
				// is the flow definition node id.
				String lastNodeId = nodeEntry.get(Integer.parseInt(laseSelectNodeRow)).getString("flownode_id");
				FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = new FlowDefNodeEntityService();
				DynamicObject flowDefNodeObj = FLOW_DEF_NODE_ENTITY_SERVICE
						.getFlowDefNode(Long.valueOf(Long.parseLong(lastNodeId)));
				// The node type and node id are passed so that presets are built for this node;
				// this processOthersArea call takes no role or node maps.
				Long nodeTypeId = flowDefNodeObj.getLong("nodetype.id");
				ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls,
						Long.valueOf(Long.parseLong(laseSelectActRow)), areaCollBO,
						Long.valueOf(flowDefNodeObj.getLong("id")), nodeTypeId);

				if (contentAreaEntryList.isEmpty()) {
					long selectedAreaPageId = selectArea.getLong("areapageid");
					if (selectedAreaPageId == AreaEnum.EMPINFO.getValue()
							|| selectedAreaPageId == AreaEnum.SUM.getValue()) {
						DynamicObject empAndSumForm = ASSESS_FORM_DOMAIN_SERVICE
								.queryAssessForm(Long.parseLong(assessFormId));
						EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
						// Roles defined on the node are passed keyed by the node's id; a null
						// array leaves the role map empty.
						DynamicObject[] defRole = new FlowDefRoleEntityService()
								.getDefRoleByDefNodeId(flowDefNodeObj.getLong("id"));


						Map<Long, List<DynamicObject>> roleMap = Maps.newHashMap();
						if (defRole != null) {
							roleMap.put(flowDefNodeObj.getLong("id"), Arrays.asList(defRole));
						}
						Map<Long,DynamicObject> nodeMap = Maps.newHashMap();
						// The node map holds only the single selected node, under the same key as
						// the roles.
						nodeMap.put(flowDefNodeObj.getLong("id"),flowDefNodeObj);

						ContentAreaUtils.processEmpAndSumArea(contentAreaEntryList, empSumBO,
								Long.parseLong(laseSelectActRow), nodeTypeId, flowDefNodeObj.getLong("id"),
								roleMap,nodeMap
						);

						contentAreaEntryList = contentAreaEntryList.stream()
								.filter(e -> e.getAreapageId() != null && e.getAreapageId() == selectedAreaPageId)
								.collect(Collectors.toList());
					}
				}
			}
		}
		// Only the first entry is applied to the row, and it also sets the area-level modify flag.
		if (contentAreaEntryList != null && contentAreaEntryList.size() > 0) {
			this.getModel().setValue("areamodifyitem", contentAreaEntryList.get(0).getAreaModify(), row);
			List<ContentFieldEntry> contentfieldEntrys = contentAreaEntryList.get(0).getFieldEntries();
			// 字段列表按seq排序
			HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowdefnode");
			String laseSelectNodeRow = getView().getPageCache().get("lastSelectNodeRow");
			List<ContentFieldEntry> fieldList = contentfieldEntrys.stream()
					.sorted(Comparator.comparing(obj -> obj.getSeq())).collect(Collectors.toList());
			DynamicObjectCollection nodeEntry = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("nodeentryentity");
			boolean isScoreNode = false;
			// The node row is resolved again from the cache because the branch above kept its
			// lookup local.
			if (CollectionUtils.isNotEmpty(nodeEntry) && HRStringUtils.isNotEmpty(laseSelectNodeRow)) {
				String lastNodeId = nodeEntry.get(Integer.parseInt(laseSelectNodeRow)).getString("flownode_id");
				// The node record is queried only when the node id equals the result-confirmation
				// constant; otherwise isScoreNode stays false.
				if (Long.parseLong(lastNodeId) != (PassNodeConstants.EVALUATION_COMPLETED)
						&& Long.parseLong(lastNodeId) == (PassNodeConstants.CONFIRM_PERFRESULT)) {
					DynamicObject nodeDyn = nodeHelper.queryOne(lastNodeId);
					isScoreNode = 1732060830863766528L == (nodeDyn.getLong("nodetype.id"));
				}
			}
			// The score calculation way is read from the assessment form. Under average weighting
			// the weight field is forced hidden, read-only and optional, whatever its preset says.
			String scoreCalcWay = ASSESS_FORM_DOMAIN_SERVICE.queryAssessForm(Long.parseLong(assessFormId))
					.getString("scorecalcway");
			boolean isAvgWeight = ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay);
			// The flag is set to "true" just before the sub-row writes and back to "false" right
			// after them.
			getView().getPageCache().put("isClickActOrNode", "true");
			// Sub-row i receives the i-th field in seq order. For example, presets with seq 3, 1
			// and 2 land in sub-rows 0, 1 and 2 as seq 1, 2 and 3.
			for (int i = 0; i < fieldList.size(); i++) {
				this.getModel().setValue("areafieldid", fieldList.get(i).getAreaFieldId(), i, row);
				this.getModel().setValue("areafieldinsid", fieldList.get(i).getAreaFieldInsId(), i, row);
				// For the weight field under average weighting, all three flags become false and
				// the settings are pinned to closed-can-open, no update and not required.
				if (isAvgWeight && FieldEnum.WEIGHT.getValue().equals(fieldList.get(i).getAreaFieldId())) {
					this.getModel().setValue("fielddisplayitem", false, i, row);
					this.getModel().setValue("fieldmodifyitem", false, i, row);
					this.getModel().setValue("fieldmustinputitem", false, i, row);
					this.getModel().setValue("fielddissettings", FieldDisplayEnum.CLOSE_CAN_OPEN.getValue(), i, row);
					this.getModel().setValue("fieldupsettings", FieldUpdateEnum.NONE.getValue(), i, row);
					this.getModel().setValue("requiredsettings", FieldRequiredEnum.NONE.getValue(), i, row);
				} else {
					this.getModel().setValue("fielddisplayitem", fieldList.get(i).getFieldDisplay(), i, row);
					this.getModel().setValue("fieldmodifyitem", fieldList.get(i).getFieldModify(), i, row);
					this.getModel().setValue("fieldmustinputitem", fieldList.get(i).getFieldMustInput(), i, row);
					this.getModel().setValue("fielddissettings", fieldList.get(i).getFieldDisplaySetting(), i, row);
					this.getModel().setValue("fieldupsettings", fieldList.get(i).getFieldUpdateSetting(), i, row);
					this.getModel().setValue("requiredsettings", fieldList.get(i).getFieldRequiredSetting(), i, row);
				}
				// Seq is stored on each sub-row, so the same order can be recovered when the
				// modify flag is reopened.
				this.getModel().setValue("fieldseq", fieldList.get(i).getSeq(), i, row);
			}
			getView().getPageCache().put("isClickActOrNode", "false");
		}
	}

	/**
	 * Runs when area modify is switched on. It uses the same preset lookup as the display case but
	 * rewrites only modify, must-input, update setting and required setting in each sub-row. Field
	 * ids, display values, seq and the area-level modify flag are left as they are.
	 */
	private void dealAreaModifyItemOpen(int row) {
		// 根据评估表单查询考核系统模型
		String assessFormId = getView().getPageCache().get("assessform");
		if (assessFormId == null) {
			return;
		}
		AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = new AssessFormDomainService();
		DynamicObject areaForm = ASSESS_FORM_DOMAIN_SERVICE.queryScoreSystemByAssessForm(Long.parseLong(assessFormId));

		EntryGrid entryGrid = this.getControl("contentareaentry");
		DynamicObject selectArea = (DynamicObject) entryGrid.getModel().getDataEntity(true)
				.getDynamicObjectCollection("contentareaentry").get(row);
		DynamicObjectCollection areaColls = areaForm.getDynamicObjectCollection("areaconfentry");
		DynamicObjectCollection selectAreaColls = new DynamicObjectCollection();
		for (DynamicObject area : areaColls) {
			// Same instance-id match as in the display case; only the first matching area is used.
			if (area.getLong("areaconf") == selectArea.getLong("areapageinsid")) {
				selectAreaColls.add(area);
				break;
			}
		}

		AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(selectAreaColls);
		List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>();

		// 判断最后一次勾选的是个活动还是节点
		// 如果为活动获取该活动下对应的所有节点
		// 如果为节点获取该节点下拥有的所有人员和考核次数

		// 选中为活动, 查询所有可修改的活动列表
		String laseSelectActRow = getView().getPageCache().get("lastSelectActRow");
		// The activity-or-node decision and both fallbacks mirror the display case, so both
		// methods resolve the same preset entry for the same cache state.
		if ("8".equals(laseSelectActRow)
				|| String.valueOf(PassNodeConstants.EVALUATION_COMPLETED).equals(laseSelectActRow)) {
			ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls,
					Long.valueOf(Long.parseLong(laseSelectActRow)), areaCollBO, Long.valueOf(0L), Long.valueOf(0L),
					Maps.newHashMap(),Maps.newHashMap());
			if (contentAreaEntryList.isEmpty()) {
				long selectedAreaPageId = selectArea.getLong("areapageid");
				if (selectedAreaPageId == AreaEnum.EMPINFO.getValue()
						|| selectedAreaPageId == AreaEnum.SUM.getValue()) {
					DynamicObject empAndSumForm = ASSESS_FORM_DOMAIN_SERVICE
							.queryAssessForm(Long.parseLong(assessFormId));
					EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
					ContentAreaUtils.processEmpAndSumArea(contentAreaEntryList, empSumBO,
							Long.parseLong(laseSelectActRow), 0L, 0L,
							Maps.newHashMap(),Maps.newHashMap());

					contentAreaEntryList = contentAreaEntryList.stream()
							.filter(e -> e.getAreapageId() != null && e.getAreapageId() == selectedAreaPageId)
							.collect(Collectors.toList());
				}
			}
		} else {
			// 选中为节点，查询所选活动下所有节点列表
			DynamicObjectCollection nodeEntry = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("nodeentryentity");
			String laseSelectNodeRow = getView().getPageCache().get("lastSelectNodeRow");
			if (CollectionUtils.isNotEmpty(nodeEntry) && HRStringUtils.isNotEmpty(laseSelectNodeRow)) {
				String lastNodeId = nodeEntry.get(Integer.parseInt(laseSelectNodeRow)).getString("flownode_id");
				FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = new FlowDefNodeEntityService();
				DynamicObject flowDefNodeObj = FLOW_DEF_NODE_ENTITY_SERVICE
						.getFlowDefNode(Long.valueOf(Long.parseLong(lastNodeId)));
				Long nodeTypeId = flowDefNodeObj.getLong("nodetype.id");
				// Node-level presets are built for the node resolved from the cached node row.
				ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls,
						Long.valueOf(Long.parseLong(laseSelectActRow)), areaCollBO,
						Long.valueOf(flowDefNodeObj.getLong("id")), nodeTypeId);

				if (contentAreaEntryList.isEmpty()) {
					long selectedAreaPageId = selectArea.getLong("areapageid");
					if (selectedAreaPageId == AreaEnum.EMPINFO.getValue()
							|| selectedAreaPageId == AreaEnum.SUM.getValue()) {

						DynamicObject empAndSumForm = ASSESS_FORM_DOMAIN_SERVICE
								.queryAssessForm(Long.parseLong(assessFormId));
						EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
						DynamicObject[] defRole = new FlowDefRoleEntityService()
								.getDefRoleByDefNodeId(flowDefNodeObj.getLong("id"));
						Map<Long, List<DynamicObject>> roleMap = Maps.newHashMap();
						if (defRole != null) {
							roleMap.put(flowDefNodeObj.getLong("id"), Arrays.asList(defRole));
						}
						Map<Long,DynamicObject> nodeMap = Maps.newHashMap();
						nodeMap.put(flowDefNodeObj.getLong("id"),flowDefNodeObj);
						ContentAreaUtils.processEmpAndSumArea(contentAreaEntryList, empSumBO,
								Long.parseLong(laseSelectActRow), nodeTypeId, flowDefNodeObj.getLong("id"), roleMap,nodeMap);

						// Only the entry for the selected employee-info or summary page survives,
						// as in the display case.
						contentAreaEntryList = contentAreaEntryList.stream()
								.filter(e -> e.getAreapageId() != null && e.getAreapageId() == selectedAreaPageId)
								.collect(Collectors.toList());
					}
				}
			}
		}
		// Sub-row i is paired with the i-th preset in seq order. This relies on the sub-rows
		// having been filled in that same order, as the display case does.
		if (contentAreaEntryList != null && contentAreaEntryList.size() > 0) {
			List<ContentFieldEntry> contentfieldEntrys = contentAreaEntryList.get(0).getFieldEntries();
			// 字段列表按seq排序
			List<ContentFieldEntry> fieldList = contentfieldEntrys.stream()
					.sorted(Comparator.comparing(obj -> obj.getSeq())).collect(Collectors.toList());
			String scoreCalcWay = ASSESS_FORM_DOMAIN_SERVICE.queryAssessForm(Long.parseLong(assessFormId))
					.getString("scorecalcway");
			boolean isAvgWeight = ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay);
			getView().getPageCache().put("isClickActOrNode", "true");
			for (int i = 0; i < fieldList.size(); i++) {
				// The average-weighting override matches the display case but touches only the
				// modify-related columns.
				if (isAvgWeight && FieldEnum.WEIGHT.getValue().equals(fieldList.get(i).getAreaFieldId())) {
					this.getModel().setValue("fieldmodifyitem", false, i, row);
					this.getModel().setValue("fieldmustinputitem", false, i, row);
					this.getModel().setValue("fieldupsettings", FieldUpdateEnum.NONE.getValue(), i, row);
					this.getModel().setValue("requiredsettings", FieldRequiredEnum.NONE.getValue(), i, row);
				} else {
					this.getModel().setValue("fieldmodifyitem", fieldList.get(i).getFieldModify(), i, row);
					this.getModel().setValue("fieldmustinputitem", fieldList.get(i).getFieldMustInput(), i, row);
					this.getModel().setValue("fieldupsettings", fieldList.get(i).getFieldUpdateSetting(), i, row);
					this.getModel().setValue("requiredsettings", fieldList.get(i).getFieldRequiredSetting(), i, row);
				}
			}
			// The flag drops back to "false" once the modify columns are written.
			getView().getPageCache().put("isClickActOrNode", "false");
		}
	}

	/**
	 * Asks for confirmation before area display is switched off; no row is changed here.
	 */
	private void dealAreaDisplayItemClose(DynamicObjectCollection subentry) {
		ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("closeAreadisplay", this);
		// The message is loaded by resource key from the opmc-epa-formplugin project, so it can be
		// localised, and the Chinese text serves as the default.
		this.getView().showConfirm(ResManager.loadKDString("关闭区域显示，该区域及区域的指标均不再显示，确定关闭？",
				"PermissionDynamicSettingPlugin_5", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
				confirmCallBackListener);
	}

	//动态权限控制界面插件
	/*
	 * Drives a form for setting dynamic permissions on an assessment process, one activity or workflow
	 * node at a time. For each selection it fills the content-area grid, its field sub-grid and the
	 * scope grid. It also swaps the scope and content tabs and restyles the finish-assessment button.
	 * State shared across calls lives in page-cache strings: lastSelectActRow, lastSelectNodeRow,
	 * isContainAct, isSummary, assessform and a JSON workflow map. The isClickActOrNode flag is set to
	 * "true" around bulk programmatic writes and reset to "false" afterwards, so every path that sets
	 * it must also clear it.
	 */

	/**
	 * Rebuilds the field sub-entry of content-area row `row` from preset defaults. Both the modify
	 * and must-input flags are reset to false, and the cached update and required settings are
	 * applied. Nothing happens when no assessform id is cached.
	 */
	private void dealAreaModifyItemClose(int row) {
		String assessFormId = getView().getPageCache().get("assessform");
		if (HRStringUtils.isEmpty(assessFormId)) {
			return;
		}
		// Loads the score system tied to the assessment form. Its areaconfentry rows are the
		// candidate area configurations matched below.
		AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = new AssessFormDomainService();
		DynamicObject areaForm = ASSESS_FORM_DOMAIN_SERVICE.queryScoreSystemByAssessForm(Long.parseLong(assessFormId));
		EntryGrid entryGrid = this.getControl("contentareaentry");
		// The clicked content-area row. Its areapageinsid is compared with each area config's
		// areaconf id.
		DynamicObject selectArea = (DynamicObject) entryGrid.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry").get(row);
		//过滤当前行的区域
		DynamicObjectCollection areaColls = areaForm.getDynamicObjectCollection("areaconfentry");
		DynamicObjectCollection selectAreaColls = new DynamicObjectCollection();
		// The loop stops at the first match, so selectAreaColls holds at most one area config. If
		// nothing matches it is empty and the presets are built from nothing.
		for(DynamicObject area : areaColls) {
			if(area.getLong("areaconf")==selectArea.getLong("areapageinsid")) {
				selectAreaColls.add(area);
				break;
			}
		}
		AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(selectAreaColls);
		List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>();
		// The activity normally comes from the cache. When the form was opened with FromWhere
		// "WorkFlow" and a non-empty selectAct, that parameter replaces it.
		String laseSelectActRow = getView().getPageCache().get("lastSelectActRow");
		Object fromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
		if(!HRObjectUtils.isEmpty(fromWhere)){
			if(fromWhere.equals("WorkFlow")){
				String selectAct = (String) getView().getFormShowParameter().getCustomParam("selectAct");
				if (!HRObjectUtils.isEmpty(selectAct)){
					laseSelectActRow = selectAct;
				}
			}
		}

		// Activity "8" or EVALUATION_COMPLETED is handled without a node: zero node id, zero node
		// type and empty maps. For example, a cached "8" becomes Long 8 here. Any other activity
		// needs a selected node row.
		if("8".equals(laseSelectActRow)
				|| String.valueOf(PassNodeConstants.EVALUATION_COMPLETED).equals(laseSelectActRow)){
			//处理评估完成后的的权限数据
			ContentAreaUtils.processOthersArea(contentAreaEntryList,selectAreaColls,Long.valueOf(Long.parseLong(laseSelectActRow)),areaCollBO,Long.valueOf(0L),Long.valueOf(0L),Maps.newHashMap(),Maps.newHashMap());
		} else {
			DynamicObjectCollection nodeEntry = getModel().getDataEntity(true).getDynamicObjectCollection("nodeentryentity");
			String laseSelectNodeRow = getView().getPageCache().get("lastSelectNodeRow");
			// With no node rows or no cached node row, contentAreaEntryList stays empty and the
			// write-back below is skipped.
			if (CollectionUtils.isNotEmpty(nodeEntry) && HRStringUtils.isNotEmpty(laseSelectNodeRow)) {
				// The cached row index picks the node; a cache value of "0" selects the first node
				// entry. Its flownode_id is parsed to look up the node definition and its type.
				String lastNodeId = nodeEntry.get(Integer.parseInt(laseSelectNodeRow)).getString("flownode_id");
				//获取节点类型
				FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = new FlowDefNodeEntityService();
				DynamicObject flowDefNodeObj = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(Long.valueOf(Long.parseLong(lastNodeId)));
				Long nodeTypeId = flowDefNodeObj.getLong("nodetype.id");
				//处理节点的权限数据
				ContentAreaUtils.processOthersArea(contentAreaEntryList,selectAreaColls,Long.valueOf(Long.parseLong(laseSelectActRow)),areaCollBO,Long.valueOf(flowDefNodeObj.getLong("id")),nodeTypeId);
			}
		}
		// Only the first ContentAreaEntry is used, since a single area was selected. Its fields
		// are sorted by seq before being written to sub-rows 0..n-1. For example, seqs 3, 1, 2
		// land in rows 0, 1, 2 as 1, 2, 3.
		if (contentAreaEntryList != null && contentAreaEntryList.size() > 0) {
			HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowdefnode");
			String laseSelectNodeRow = getView().getPageCache().get("lastSelectNodeRow");
			DynamicObjectCollection nodeEntry = getModel().getDataEntity(true).getDynamicObjectCollection("nodeentryentity");
			if(CollectionUtils.isNotEmpty(nodeEntry) && HRStringUtils.isNotEmpty(laseSelectNodeRow)) {
				String lastNodeId = nodeEntry.get(Integer.parseInt(laseSelectNodeRow)).getString("flownode_id");
				boolean isScoreNode = false;
				if (Long.parseLong(lastNodeId) != PassNodeConstants.EVALUATION_COMPLETED.longValue()) {
					if (Long
							.parseLong(lastNodeId) == PassNodeConstants.CONFIRM_PERFRESULT.longValue()) {
						DynamicObject nodeDyn = nodeHelper.queryOne(lastNodeId);
						isScoreNode = 1732060830863766528L == nodeDyn.getLong("nodetype.id");
					}
				}

				List<ContentFieldEntry> contentfieldEntrys = contentAreaEntryList.get(0).getFieldEntries();
				List<ContentFieldEntry> fieldList = contentfieldEntrys.stream().sorted(Comparator.comparing(ContentFieldEntry ::getSeq)).collect(Collectors.toList());
				// Marks the writes below as programmatic. The flag is reset after the block even
				// when no node row is selected.
				getView().getPageCache().put("isClickActOrNode","true");
				for(int i=0;i<fieldList.size();i++) {
					// The four-argument setValue addresses sub-row i under parent content-area row
					// `row`.
					getModel().setValue("areafieldid",fieldList.get(i).getAreaFieldId(),i,row);
					getModel().setValue("areafieldinsid",fieldList.get(i).getAreaFieldInsId(),i,row);
					getModel().setValue("fieldmodifyitem",false,i,row);
					getModel().setValue("fieldmustinputitem",false,i,row);
					getModel().setValue("fieldupsettings",fieldList.get(i).getFieldUpdateSetting(),i,row);
					getModel().setValue("requiredsettings",fieldList.get(i).getFieldRequiredSetting(),i,row);
					getModel().setValue("fieldseq",fieldList.get(i).getSeq(),i,row);
				}
			}
			getView().getPageCache().put("isClickActOrNode","false");
		}
	}

	/**
	 * Reacts to a change of the workflow field. It records the new workflow for the current
	 * activity, saves and caches the previous node's settings, and adds node cards. It then loads
	 * the first node's permissions and clicks the first content-area row.
	 */
	private void dealPropertyChangeByWorkFlow(){
		String workflowMapString = getView().getPageCache().get("workFlowNodeMapPageCache");
		Map workflowMap = (Map) JSON.parseObject(workflowMapString,Map.class);
		String actId = getView().getPageCache().get("lastSelectActRow");
		// The map is keyed by the activity string from the cache. It is serialized back to JSON
		// because the page cache stores only strings.
		workflowMap.put(actId,getModel().getValue("workflow"));
		String newworkflowMapString = JSON.toJSONString(workflowMap);
		getView().getPageCache().put("workFlowNodeMapPageCache",newworkflowMapString);

		DynamicObjectCollection nodeEntry = getModel().getEntryEntity("nodeentryentity");
		String laseSelectNodeRow = getView().getPageCache().get("lastSelectNodeRow");
		if (CollectionUtils.isNotEmpty(nodeEntry) && HRStringUtils.isNotEmpty(laseSelectNodeRow)) {
			// The previous node's permissions, scope and content areas are saved before
			// addNodeCard runs. They are therefore read from the node entries as they stood when
			// the workflow changed.
			String lastNodeKey = nodeEntry.get(Integer.parseInt(laseSelectNodeRow)).getString("flownode.id");
			//保存上一节点的权限设置、范围及内容区域信息
			saveLastPermissSetting(null, lastNodeKey);
			cacheLastNodeScopePermissionsInfo(lastNodeKey);
		}
		// 为下一个节点增加权限卡片
		addNodeCard();
		getView().getPageCache().put("isClickActOrNode","true");
		// The selection resets to node row "0", which matches the node whose settings are loaded
		// just below.
		getView().getPageCache().put("lastSelectNodeRow","0");
		DynamicObjectCollection newNodeEntry = getModel().getEntryEntity("nodeentryentity");
		if (CollectionUtils.isNotEmpty(newNodeEntry)) {
			dealContentAreaAndFieldSetter(null, false,newNodeEntry.get(0).getLong("flownode.id"));
		}
		getView().getPageCache().put("isClickActOrNode","false");
		EntryGrid entryGrid =  this.getControl("contentareaentry");
		// The listener is added before the simulated click so that entryRowClick(0) reaches this
		// plugin.
		entryGrid.addRowClickListener(this);
		entryGrid.selectRows(0);
		entryGrid.entryRowClick(0);
	}


	@Override
	public void click(EventObject evt) {
		// Dispatches on the clicked control's key. Any key that merely contains "finishassess" is
		// treated as the finish button. The two tab labels restyle each other and return, while
		// explanitem and packupitem only toggle panels.
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if (key.contains("finishassess")) {

			// 完成评估点击事件
			dealClickFinishAct();
			return;
		}
		if (HRStringUtils.equals(key, "scopearea")) {
			// 权限范围
			getView().updateControlMetadata("scopearea", getStyleMap("scopearea", true));
			getView().updateControlMetadata("contentarea", getStyleMap("contentarea", false));
			Tab tab = this.getControl("tabap");
			tab.activeTab("tabpageap");
			return;
		}
		if (HRStringUtils.equals(key, "contentarea")) {
			// 内容区域样式
			getView().updateControlMetadata("contentarea", getStyleMap("contentarea", true));
			getView().updateControlMetadata("scopearea", getStyleMap("scopearea", false));
			Tab tab = this.getControl("tabap");
			tab.activeTab("tabpageap1");
			return;
		}
		if (HRStringUtils.equals(key, "explanitem")) {
			// 展开
			showMoreExecuteSchemeLabel();
		}
		if (HRStringUtils.equals(key, "packupitem")) {
			// 收起
			pickUpExecuteSchemeLabel();
		}

	}

	// 点击完成评估处理
	private void dealClickFinishAct() {

		// A repeat click while evaluation-completed is already the selection returns at once, so
		// earlier settings are not saved again.
		String lastSelectActStr = getView().getPageCache().get("lastSelectActRow");
		if (!ObjectUtils.isEmpty(lastSelectActStr)) {
			long lastSelectRow = Long.parseLong(lastSelectActStr);
			if (lastSelectRow == PassNodeConstants.EVALUATION_COMPLETED.longValue()) {
				return;
			}

		}
		getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap9"});

		// The previous activity was read into lastSelectActStr before this overwrite. It is passed
		// to saveLastPermissSetting below, so these two steps must stay in this order.
		getView().getPageCache().put("lastSelectActRow", String.valueOf(PassNodeConstants.EVALUATION_COMPLETED));
		String isContainAct = getView().getPageCache().get("isContainAct");
		// When the process has no activities, only the first content-area row is clicked.
		// Otherwise the previous activity's settings are saved with an empty node key. Content
		// areas and scope are then reloaded for EVALUATION_COMPLETED inside the isClickActOrNode
		// bracket.
		if ("false".equals(isContainAct)) {
			EntryGrid areaEntry = getView().getControl("contentareaentry");
			areaEntry.addRowClickListener(this);

			EntryGrid entryGrid = this.getControl("contentareaentry");
			entryGrid.selectRows(0);
			entryGrid.entryRowClick(0);
		} else {
			getView().getPageCache().put("isClickActOrNode","true");
			String lastNodeKey = "";
			saveLastPermissSetting(lastSelectActStr, lastNodeKey);
			getView().getPageCache().put("lastSelectNodeRow","0");
			dealContentAreaAndFieldSetter(null, false,PassNodeConstants.EVALUATION_COMPLETED);
			//权限范围
			this.evalulateScopePermissionsSet(null, PassNodeConstants.EVALUATION_COMPLETED, false);
			getView().getPageCache().put("isClickActOrNode","false");
			EntryGrid entryGrid = this.getControl("contentareaentry");
			entryGrid.selectRows(0);
			entryGrid.entryRowClick(0);
		}


		getView().setVisible(true, new String[]{"flexpanelap11"});

		Label resultLab = this.getControl("labelap6");
		resultLab.setText(ResManager.loadKDString("控制完成考核被考核人的评估记录、评估表单内容、汇总信息区内容。",
				"PermissionDynamicSettingPlugin_6", "opmc-epa-formplugin", new Object[0]));
		//汇总时不显示权限范围和内容区域
		String isSummary = getView().getPageCache().get("isSummary");
		// In summary mode the scope tab, both labels and their panel are hidden. Otherwise they
		// are shown, and the scope label is clicked and its tab activated so scope is the initial
		// view.
		if ("true".equals(isSummary)) {
			getView().setVisible(false, new String[]{"tabpageap"});
			getView().setVisible(false, new String[]{"scopearea"});
			getView().setVisible(false, new String[]{"contentarea"});
			getView().setVisible(false, new String[]{"flexpanelap21"});
		} else {
			getView().setVisible(true, new String[]{"contentarea"});
			getView().setVisible(true, new String[]{"scopearea"});
			getView().setVisible(true, new String[]{"flexpanelap21"});
			getView().setVisible(true, new String[]{"tabpageap"});

			Label label = getView().getControl("scopearea");
			label.click();

			Tab tabap = getView().getControl("tabap");
			tabap.activeTab("tabpageap");

		}

		AdvContainer areaContainer = this.getControl("advconap");
		Tips areaTips = new Tips();
		areaTips.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域在当前节点的显示权限",
				"PermissionDynamicSettingPlugin_0", "opmc-epa-formplugin", new Object[0])));
		areaTips.setType("text");
		areaContainer.addTips(areaTips);

		AdvContainer contentContainer = this.getControl("advconap1");
		Tips contentTips = new Tips();
		contentTips.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域内字段在当前节点的显示权限",
				"PermissionDynamicSettingPlugin_3", "opmc-epa-formplugin", new Object[0])));
		contentTips.setType("text");
		contentContainer.addTips(contentTips);

		// Highlights the finish button: a light background on flexpanelap8, themed background on
		// finishassessflex and themed text on finishassess.
		Map<String, Object> bcstyle = new HashMap<String, Object>(16);
		bcstyle.put("bc", "themeColor|12");
		Map<String, Object> fcstyle = new HashMap<String, Object>(16);
		fcstyle.put("fc", "themeColor");
		Map<String, Object> finshbcstyle = new HashMap<String, Object>(16);
		finshbcstyle.put("bc", "#E1EFFF");
		getView().updateControlMetadata("flexpanelap8", finshbcstyle);
		getView().updateControlMetadata("finishassessflex", bcstyle);
		getView().updateControlMetadata("finishassess", fcstyle);

		// 点击左边按钮后清空活动和节点选中状态
		if (getModel().getValue("isactselected") != null) {
			getModel().setValue("isactselected", false);
			getView().updateView("actentryentity");
		} else {
			getView().setVisible(false, new String[]{"actentryentity"});
		}

		// Node selection is cleared the same way. The workflow field, node grid and per-area and
		// per-field edit columns are then hidden, because this state has no node.
		if (getModel().getValue("isnodeselected") != null) {
			getModel().setValue("isnodeselected", false);
			getView().updateView("nodeentryentity");
		}
		getView().setVisible(false, new String[]{"workflow"});
		getView().setVisible(false, new String[]{"nodeentryentity"});
		getView().setVisible(false, new String[]{"areamodifyitem"});
		getView().setVisible(false, new String[]{"fieldmodifyitem"});
		getView().setVisible(false, new String[]{"fieldmustinputitem"});
		this.getView().updateView("contentfieldentry");

	}

	// 收起更多内容
	private void pickUpExecuteSchemeLabel() {
		// Shows only the expand panel, hiding the collapse panel and the scheme text;
		// showMoreExecuteSchemeLabel does the reverse.
		getView().setVisible(true, new String[]{"explanpanel"});
		getView().setVisible(false, new String[]{"packuppanel", "excuteschemext"});
	}

	// 展开更多内容
	private void showMoreExecuteSchemeLabel() {
		getView().setVisible(false, new String[]{"explanpanel"});
		getView().setVisible(true, new String[]{"packuppanel", "excuteschemext"});
	}


	/**
	 * Builds control metadata with font colour under "fc" and borders under "s"."b", keyed
	 * r/l/t/b. Selected means theme colour on all four sides. When unselected, scopearea drops its
	 * right border and contentarea drops its left, so their shared edge is drawn once. For
	 * example, ("contentarea", false) gives fc "", r grey, l "", and grey t and b.
	 */
	private Map<String, Object> getStyleMap(String lab, boolean isSelect) {
		Map<String, Object> personStyleMap = new HashMap<String, Object>(16);
		personStyleMap.put("fc", isSelect ? "themeColor" : "");
		Map<String, Object> personStyle = new HashMap<String, Object>(16);
		Map<String, Object> personBorder = new HashMap<String, Object>(16);
		personBorder.put("r", isSelect ? "1px_solid_themeColor" : (lab.equals("scopearea") ? "" : "1px_solid_#D9D9D9"));
		personBorder.put("l", isSelect ? "1px_solid_themeColor" : (lab.equals("scopearea") ? "1px_solid_#D9D9D9" : ""));
		personBorder.put("t", isSelect ? "1px_solid_themeColor" : "1px_solid_#D9D9D9");
		personBorder.put("b", isSelect ? "1px_solid_themeColor" : "1px_solid_#D9D9D9");
		personStyle.put("b", personBorder);
		personStyleMap.put("s", personStyle);
		return personStyleMap;
	}


	// 根据选中节点设置右侧内容区域及权限范围
	private void showRightConfList(DynamicPermissionConfigVO dynamicPermissionConfigVO) {
		// Chooses the node whose permissions are shown. Without activities it is always
		// EVALUATION_COMPLETED. With activities it is the first node row flagged isnodeselected,
		// falling back to CONFIRM_PERFRESULT when none is flagged.
		String isContainAct = getView().getPageCache().get("isContainAct");
		Long selectNodeId = PassNodeConstants.EVALUATION_COMPLETED;
		if ("true".equals(isContainAct)) {
			// 查询选中节点数据
			DynamicObjectCollection entryEntity = getModel().getEntryEntity("nodeentryentity");
			List<DynamicObject> selectednode = new ArrayList<DynamicObject>(10);
			if (CollectionUtils.isNotEmpty(entryEntity)) {
				selectednode = entryEntity.stream().filter(data -> data.getBoolean("isnodeselected"))
						.collect(Collectors.toList());
			}
			if (!ObjectUtils.isEmpty(selectednode) && selectednode.size() > 0) {
				selectNodeId = (Long) selectednode.get(0)
						.getLong("flownode.id");
			} else {
				selectNodeId = PassNodeConstants.CONFIRM_PERFRESULT;
			}

		}

		dealContentAreaAndFieldSetter(dynamicPermissionConfigVO, true, selectNodeId);

	}

	/**
	 * On first load the config VO builds the first node's permissions and is cached before scope
	 * is evaluated. On a node switch the permissions are built from nodeId alone with a null VO.
	 * Either way, field editability is then synced for content-area row 0 and all three grids are
	 * refreshed.
	 */
	private void dealContentAreaAndFieldSetter(DynamicPermissionConfigVO dynamicPermissionConfigVO, Boolean isFirst,Long nodeId) {

		if (isFirst) {
			// 页面初始化
			// 节点权限处理
			dealFirstNodePermissionSet(dynamicPermissionConfigVO, nodeId);
			savePermissionSettingCache(dynamicPermissionConfigVO);
			// 权限范围处理
			this.evalulateScopePermissionsSet(dynamicPermissionConfigVO, nodeId, isFirst);
		} else {
			// 节点切换
			// 节点权限处理
			dealOtherNodePermissionSet(nodeId);
			// 权限范围处理
			this.evalulateScopePermissionsSet(null, nodeId, false);

		}
		DynamicObjectCollection areaEntrys = getModel().getEntryEntity("contentareaentry");
		// Only row 0 is synced, matching the callers that select and click row 0 afterwards. An
		// empty area grid skips the sync.
		if(areaEntrys!=null && areaEntrys.size()>0) {
			this.syncFieldEditEnableByAreaModify(0);
		}
		getView().updateView("contentareaentry");
		getView().updateView("contentfieldentry");
		getView().updateView("scopeareaentry");
	}

    /*
     * Drives a form that edits per-node content permissions: for each node key it keeps a list of area
     * rows (contentareaentry), each with nested field rows (contentfieldentry), that say what is
     * displayed, modifiable or required. savePermissionSettingCache turns the configuration VO into a
     * JSON map in the page cache under "contentAreaPageCache", keyed by node id as a string, each
     * value a serialized area list. dealFirstNodePermissionSet fills the grid straight from the VO and
     * dealOtherNodePermissionSet fills it from that cache. saveLastPermissSetting writes the grid back
     * under the node just left, and may also save the scope grid under "evalulatescope". The close
     * hooks ask before unsaved changes are discarded in add-new status.
     *
     * Form plugin that also implements row-click and F7-select listener interfaces; this class works
     * mostly through page-cache strings, so every cache key read here must first be written by one of
     * these methods or by other code of the form.
     */

    /**
     * Rebuilds both grids for a node from the cached JSON map, so the node's edits survive
     * switching away and back; nothing changes if the map has no entry for that node.
     */
    private void dealOtherNodePermissionSet(Long nodeId) {
        // The cache value is a JSON object whose values are serialized strings, so it is parsed
        // into a plain String-to-String map before lookup.
        String selectMapString = this.getView().getPageCache().get("contentAreaPageCache");
        Map<String, String> permissMap = (Map) JSON.parseObject(selectMapString, Map.class);
        if (permissMap.get(String.valueOf(nodeId)) != null) {
            // Deserializing needs the area entry's own DynamicObjectType so the nested
            // contentfieldentry rows are rebuilt with the right properties.
            Object[] areaColl = DynamicObjectSerializeUtil.deserialize(permissMap.get(String.valueOf(nodeId)), this.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry").getDynamicObjectType());
            // Rows are sorted by areaseq before insertion, e.g. cached seqs 3,1,2 become grid rows
            // 0,1,2 holding seqs 1,2,3, whatever order they were serialized in.
            List<Object> areaList = (List) Arrays.stream(areaColl).sorted(Comparator.comparing((obj) -> {
                return ((DynamicObject) obj).getInt("areaseq");
            })).collect(Collectors.toList());
            if (areaColl != null && areaList.size() > 0) {
                // Existing area rows (and their field rows) are removed first so the grid holds
                // only this node's areas.
                this.getModel().deleteEntryData("contentareaentry");

                for (int i = 0; i < areaList.size(); ++i) {
                    // Because the grid was emptied, the new row index equals the loop index, so i
                    // doubles as the parent row for the sub-entry calls.
                    int parentRow = i;
                    DynamicObject area = (DynamicObject) areaList.get(i);
                    int row = this.getModel().createNewEntryRow("contentareaentry");
                    this.getModel().setValue("areapageid", area.getLong("areapageid"), row);
                    this.getModel().setValue("areapageinsid", area.getLong("areapageinsid"), row);
                    this.getModel().setValue("areapageinsname", area.getString("areapageinsname"), row);
                    this.getModel().setValue("areadisplayitem", area.getBoolean("areadisplayitem"), row);
                    this.getModel().setValue("areamodifyitem", area.getBoolean("areamodifyitem"), row);
                    this.getModel().setValue("displaysettings", area.getString("displaysettings"), row);
                    this.getModel().setValue("updatesettings", area.getString("updatesettings"), row);
                    this.getModel().setValue("areaseq", area.getInt("areaseq"), row);
                    IEntryOperate entryOperate = this.getModel();
                    // Making the new area row current is required: deleteEntryData and
                    // createNewEntryRow on "contentfieldentry" act on the sub-entry of the current
                    // parent row.
                    entryOperate.setEntryCurrentRowIndex("contentareaentry", parentRow);
                    DynamicObjectCollection fieldColls = area.getDynamicObjectCollection("contentfieldentry");
                    List<DynamicObject> fieldList = (List) fieldColls.stream().sorted(Comparator.comparing((obj) -> {
                        return obj.getInt("fieldseq");
                    })).collect(Collectors.toList());
                    // Clears any field rows the new parent row may already have before the sorted
                    // field list is copied in.
                    entryOperate.deleteEntryData("contentfieldentry");

                    for (int sub = 0; sub < fieldList.size(); ++sub) {
                        int subRow = entryOperate.createNewEntryRow("contentfieldentry");
                        // The four-argument setValue names both the field row and the parent area
                        // row, so each value lands under the right area whichever row is current.
                        this.getModel().setValue("areafieldid", fieldList.get(sub).getLong("areafieldid"), subRow, parentRow);
                        this.getModel().setValue("areafieldinsid", fieldList.get(sub).getLong("areafieldinsid"), subRow, parentRow);
                        this.getModel().setValue("areafieldname", fieldList.get(sub).getString("areafieldname"), subRow, parentRow);
                        this.getModel().setValue("fielddisplayitem", fieldList.get(sub).getBoolean("fielddisplayitem"), subRow, parentRow);
                        this.getModel().setValue("fieldmodifyitem", fieldList.get(sub).getBoolean("fieldmodifyitem"), subRow, parentRow);
                        this.getModel().setValue("fieldmustinputitem", fieldList.get(sub).getBoolean("fieldmustinputitem"), subRow, parentRow);
                        this.getModel().setValue("fielddissettings", fieldList.get(sub).getString("fielddissettings"), subRow, parentRow);
                        this.getModel().setValue("fieldupsettings", fieldList.get(sub).getString("fieldupsettings"), subRow, parentRow);
                        this.getModel().setValue("requiredsettings", fieldList.get(sub).getString("requiredsettings"), subRow, parentRow);
                        this.getModel().setValue("fieldseq", fieldList.get(sub).getInt("fieldseq"), subRow, parentRow);
                    }
                }
            }

        }
    }

    /**
     * Fills the grids from the VO for the given node, sorting areas and their fields by seq as
     * dealOtherNodePermissionSet does; with no areas for the node it returns and leaves the grid
     * as it was.
     */
    private void dealFirstNodePermissionSet(DynamicPermissionConfigVO dynamicPermissionConfigVO, Long nodeId) {
        List<ContentAreaEntry> firstContenAreaEntrys = dynamicPermissionConfigVO.getContentAreaEntriesMap().get(nodeId);
        if (CollectionUtils.isEmpty(firstContenAreaEntrys)) {
            return;
        }
        // Sorts the VO's own list in place, so the stored order changes too.
        firstContenAreaEntrys.sort(Comparator.comparingInt(ContentAreaEntry::getSeq));
        // Clearing the entry collection directly resets the area rows before new ones are created
        // from index 0.
        this.getModel().getEntryEntity("contentareaentry").clear();

        for (int parentRow = 0; parentRow < firstContenAreaEntrys.size(); ++parentRow) {
            int row = this.getModel().createNewEntryRow("contentareaentry");
            this.getModel().setValue("areapageid", firstContenAreaEntrys.get(parentRow).getAreapageId(), row);
            this.getModel().setValue("areapageinsid", firstContenAreaEntrys.get(parentRow).getAreapageInsId(), row);
            this.getModel().setValue("areapageinsname", firstContenAreaEntrys.get(parentRow).getAreapageInsname(), row);
            this.getModel().setValue("areadisplayitem", firstContenAreaEntrys.get(parentRow).getAreaDisplay(), row);
            this.getModel().setValue("areamodifyitem", firstContenAreaEntrys.get(parentRow).getAreaModify(), row);
            this.getModel().setValue("displaysettings", firstContenAreaEntrys.get(parentRow).getAreaDisplaySetting(), row);
            this.getModel().setValue("updatesettings", firstContenAreaEntrys.get(parentRow).getAreaUpdateSetting(), row);
            this.getModel().setValue("areaseq", firstContenAreaEntrys.get(parentRow).getSeq(), row);
            IEntryOperate entryOperate = this.getModel();
            // Same ordering rule as in dealOtherNodePermissionSet: the area row must be current
            // before its field sub-entry is cleared and refilled.
            entryOperate.setEntryCurrentRowIndex("contentareaentry", parentRow);
            entryOperate.deleteEntryData("contentfieldentry");
            List<ContentFieldEntry> contentFieldEntries = firstContenAreaEntrys.get(parentRow).getFieldEntries();
            contentFieldEntries.sort(Comparator.comparingInt(ContentFieldEntry::getSeq));
            if (contentFieldEntries != null && contentFieldEntries.size() > 0) {
                for (int sub = 0; sub < contentFieldEntries.size(); ++sub) {
                    int subRow = entryOperate.createNewEntryRow("contentfieldentry");
                    this.getModel().setValue("areafieldid", contentFieldEntries.get(sub).getAreaFieldId(), subRow, parentRow);
                    this.getModel().setValue("areafieldinsid", contentFieldEntries.get(sub).getAreaFieldInsId(), subRow, parentRow);
                    this.getModel().setValue("areafieldname", contentFieldEntries.get(sub).getAreaFieldName(), subRow, parentRow);
                    this.getModel().setValue("fielddisplayitem", contentFieldEntries.get(sub).getFieldDisplay(), subRow, parentRow);
                    this.getModel().setValue("fieldmodifyitem", contentFieldEntries.get(sub).getFieldModify(), subRow, parentRow);
                    this.getModel().setValue("fieldmustinputitem", contentFieldEntries.get(sub).getFieldMustInput(), subRow, parentRow);
                    this.getModel().setValue("fielddissettings", contentFieldEntries.get(sub).getFieldDisplaySetting(), subRow, parentRow);
                    this.getModel().setValue("fieldupsettings", contentFieldEntries.get(sub).getFieldUpdateSetting(), subRow, parentRow);
                    this.getModel().setValue("requiredsettings", contentFieldEntries.get(sub).getFieldRequiredSetting(), subRow, parentRow);
                    this.getModel().setValue("fieldseq", contentFieldEntries.get(sub).getSeq(), subRow, parentRow);
                }
            }
        }
    }

    /**
     * Builds the starting cache from the VO: one entry per node id, each value the node's area
     * rows (with nested field rows) serialized against the form's area entry type.
     */
    private void savePermissionSettingCache(DynamicPermissionConfigVO dynamicPermissionConfigVO) {
        Map<String, String> permissMap = Maps.newHashMapWithExpectedSize(16);
        // permobj is only a factory for area objects of the right type; it is never saved here.
        DynamicObject permobj = BusinessDataServiceHelper.newDynamicObject("epa_permissionsetting");

        for (Map.Entry<Long, List<ContentAreaEntry>> entry : dynamicPermissionConfigVO.getContentAreaEntriesMap().entrySet()) {
            List<DynamicObject> areaList = new ArrayList(10);
            DynamicObjectCollection contentareaColl = permobj.getDynamicObjectCollection("contentareaentry");
            List<ContentAreaEntry> contentAreaEntry = entry.getValue();

            for (ContentAreaEntry contentArea : contentAreaEntry) {
                // The collection is cleared before each addNew, so it holds at most one row at a
                // time; areaList keeps every area object for serialization.
                contentareaColl.clear();
                DynamicObject area = contentareaColl.addNew();
                area.set("areapageid", contentArea.getAreapageId());
                area.set("areapageinsid", contentArea.getAreapageInsId());
                area.set("areapageinsname", contentArea.getAreapageInsname());
                area.set("areadisplayitem", contentArea.getAreaDisplay());
                area.set("areamodifyitem", contentArea.getAreaModify());
                area.set("displaysettings", contentArea.getAreaDisplaySetting());
                area.set("updatesettings", contentArea.getAreaUpdateSetting());
                area.set("areaseq", contentArea.getSeq());
                List<ContentFieldEntry> fieldEntries = contentArea.getFieldEntries();
                // Each new area has its own field collection, cleared so only this VO entry's
                // fields are copied.
                DynamicObjectCollection contentfieldColl = area.getDynamicObjectCollection("contentfieldentry");
                contentfieldColl.clear();

                for (ContentFieldEntry fieldEntry : fieldEntries) {
                    DynamicObject field = contentfieldColl.addNew();
                    field.set("areafieldid", fieldEntry.getAreaFieldId());
                    field.set("areafieldinsid", fieldEntry.getAreaFieldInsId());
                    field.set("areafieldname", fieldEntry.getAreaFieldName());
                    field.set("fielddisplayitem", fieldEntry.getFieldDisplay());
                    field.set("fieldmodifyitem", fieldEntry.getFieldModify());
                    field.set("fieldmustinputitem", fieldEntry.getFieldMustInput());
                    field.set("fielddissettings", fieldEntry.getFieldDisplaySetting());
                    field.set("fieldupsettings", fieldEntry.getFieldUpdateSetting());
                    field.set("requiredsettings", fieldEntry.getFieldRequiredSetting());
                    field.set("fieldseq", fieldEntry.getSeq());
                }

                areaList.add(area);
            }

            // Serializing against the view's contentareaentry type keeps the string readable by
            // the deserialize call in dealOtherNodePermissionSet.
            String areaListStr = DynamicObjectSerializeUtil.serialize(areaList.toArray(), this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry").getDynamicObjectType());
            permissMap.put(String.valueOf(entry.getKey()), areaListStr);
        }

        // The whole map replaces the cache value, dropping any earlier per-node entries.
        String selectActMap = JSON.toJSONString(permissMap);
        this.getView().getPageCache().put("contentAreaPageCache", selectActMap);
    }

    /**
     * Saves the grid being left under the node key it belongs to, before another node is shown;
     * lastSelectActStr, when not null, decides that key and overrides the lastNodeKey argument.
     */
    private void saveLastPermissSetting(String lastSelectActStr, String lastNodeKey) {
        if (lastSelectActStr != null) {
            // Two fixed keys are used as they stand; any other non-null value takes the key from
            // the node grid.
            if ("8".equals(lastSelectActStr)) {
                lastNodeKey = "8";
            } else if (String.valueOf(PassNodeConstants.EVALUATION_COMPLETED).equals(lastSelectActStr)) {
                lastNodeKey = String.valueOf(PassNodeConstants.EVALUATION_COMPLETED);
            } else {
                DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("nodeentryentity");
                // The row index of the previously selected node comes from the page cache and
                // defaults to "0", i.e. the first node row.
                String laseSelectNodeRow = this.getView().getPageCache().get("lastSelectNodeRow");
                if (ObjectUtils.isEmpty(laseSelectNodeRow)) {
                    laseSelectNodeRow = "0";
                }

                if (CollectionUtils.isNotEmpty(nodeEntry)) {
                    // The key is the node row's flownode id as a string, matching the map keys
                    // written by savePermissionSettingCache.
                    String lastNodeId = nodeEntry.get(Integer.parseInt(laseSelectNodeRow)).getString("flownode.id");
                    lastNodeKey = lastNodeId;
                }
            }
        }

        // Without a key there is nowhere to store the rows, so nothing is cached.
        if (!HRStringUtils.isNotEmpty(lastNodeKey)) {
            return;
        }
        DynamicObjectCollection lastSelectColls = this.getModel().getEntryEntity("contentareaentry");
        String selectMapString = this.getView().getPageCache().get("contentAreaPageCache");
        Map newmap = (Map) JSON.parseObject(selectMapString, Map.class);
        // Only this node's entry is replaced; other nodes' cached rows stay in the map.
        newmap.put(lastNodeKey, DynamicObjectSerializeUtil.serialize(lastSelectColls.toArray(), lastSelectColls.getDynamicObjectType()));
        String selectActMap = JSON.toJSONString(newmap);
        this.getView().getPageCache().put("contentAreaPageCache", selectActMap);
        // The scope grid is cached too unless the cached "lastSelectActRow" is exactly "1".
        if (!"1".equals(getPageCache().get("lastSelectActRow"))) {
            this.cacheLastNodeScopePermissionsInfo(lastNodeKey);
        }

    }

    /**
     * Does for scopeareaentry what saveLastPermissSetting does for areas: puts the current rows,
     * serialized, under the node key in the "evalulatescope" JSON map and writes the map back.
     */
    private void cacheLastNodeScopePermissionsInfo(String lastNodeKey) {
        DynamicObjectCollection lastSelectColls = this.getModel().getEntryEntity("scopeareaentry");
        String selectMapString = this.getView().getPageCache().get("evalulatescope");
        Map newmap = (Map) JSON.parseObject(selectMapString, Map.class);
        newmap.put(lastNodeKey, DynamicObjectSerializeUtil.serialize(lastSelectColls.toArray(), this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry").getDynamicObjectType()));
        String selectActMap = JSON.toJSONString(newmap);
        this.getView().getPageCache().put("evalulatescope", selectActMap);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Reply to the prompt shown when an area's display flag is turned off: Yes clears all
        // rights below it, No turns display back on.
        if ("closeAreadisplay".equals(evt.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                DynamicObjectCollection subentry = this.getModel().getEntryEntity("contentfieldentry");
                // Without a row index this targets the current area row.
                this.getModel().setValue("areamodifyitem", false);
                EntryGrid areaGridCb = (EntryGrid) this.getControl("contentareaentry");
                int[] selectRowsCb = areaGridCb != null ? areaGridCb.getSelectRows() : null;
                // The field rows are written under the first selected area row, or row 0 when the
                // grid is missing or nothing is selected.
                int areaRowCb = selectRowsCb != null && selectRowsCb.length > 0 ? selectRowsCb[0] : 0;
                // "isClickActOrNode" is "true" only while the loop below resets the field flags,
                // then goes back to "false".
                this.getView().getPageCache().put("isClickActOrNode", "true");

                for (int i = 0; i < subentry.size(); ++i) {
                    this.getModel().setValue("fielddisplayitem", false, i, areaRowCb);
                    this.getModel().setValue("fieldmodifyitem", false, i, areaRowCb);
                    this.getModel().setValue("fieldmustinputitem", false, i, areaRowCb);
                }

                // One refresh of the field grid after all rows are reset.
                this.getView().getPageCache().put("isClickActOrNode", "false");
                this.getView().updateView("contentfieldentry");
            } else {
                // Choosing No undoes the uncheck that raised the prompt.
                this.getModel().setValue("areadisplayitem", true);
            }

        } else if ("changeConfirm".equals(evt.getCallBackId()) && MessageBoxResult.Yes == evt.getResult()) {
            // Clearing "isModify" and setting "changeConfirm" to "1" makes beforeClosed skip its
            // prompt, so the close below goes through.
            this.getView().getPageCache().remove("isModify");
            this.getView().getPageCache().put("changeConfirm", "1");
            this.getView().getPageCache().saveChanges();
            this.getView().close();
        }

    }

    /**
     * Sets the caption before the form opens: in batch mode the scheme card name, otherwise
     * "{scheme name}-权限设置" read from the execute scheme; with neither the caption is empty.
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        String executeschemeId = (String) formShowParameter.getCustomParam("executeschemeId");
        Object isBatch = formShowParameter.getCustomParam("BATCH_SETTING");
        String title = "";
        // The BATCH_SETTING parameter must equal Boolean true; any other value falls through to
        // the scheme-id branch.
        if (!HRObjectUtils.isEmpty(isBatch) && isBatch.equals(true)) {
            String schemeCardName = (String) formShowParameter.getCustomParam("schemeCardName");
            title = (new LocaleString(schemeCardName)).getLocaleValue();
        } else if (StringUtils.isNotBlank(executeschemeId)) {
            ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
            // Only the name of the queried scheme is used here.
            DynamicObject executescheme = EXECUTE_SCHEME_APPLICATION_SERVICE.queryOne("id,name,timetag,assessform,perfworkflow,perfworkflow.flowentry", Long.valueOf(executeschemeId));
            title = ResManager.loadKDString("{0}-权限设置", "PermissionDynamicSettingPlugin_7", "opmc-epa-formplugin", new Object[]{executescheme.getString("name")});
        }

        formShowParameter.setCaption(title);
    }

    /**
     * Stops a close in add-new status while the cache says there are changes, unless the user
     * already confirmed leaving.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String close = this.getView().getPageCache().get("changeConfirm");
        String isModify = this.getView().getPageCache().get("isModify");
        // isModify must parse as "true"; an absent or other value lets the form close at once.
        if (isModify != null && Boolean.parseBoolean(isModify) && !"1".equals(close) && OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
            // Custom button labels: Cancel returns to editing, Yes exits; only Yes is acted on in
            // confirmCallBack.
            Map<Integer, String> btnNameMaps = new HashMap(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "PermissionDynamicSettingPlugin_8", "opmc-epa-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "PermissionDynamicSettingPlugin_9", "opmc-epa-formplugin", new Object[0]));
            String msg = ResManager.loadKDString("检测到您有更改内容，确定不保存直接退出？\r\n如果不保存，将丢失这些更改。", "PermissionDynamicSettingPlugin_11", "opmc-epa-formplugin", new Object[0]);
            // translated resources may carry the line break as literal "\r\n" text
            msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
            // The "changeConfirm" callback id routes the answer to the matching branch of
            // confirmCallBack, which closes the view again.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("changeConfirm", this);
            this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            // This close is always cancelled; a Yes answer triggers a new close that passes the
            // check.
            e.setCancel(Boolean.TRUE);
        }

    }

    /*
     * Loads a dynamic permission configuration and, on save, writes the edited field and scope
     * permissions back through DynPermissionConfigService. On load, batch mode builds a preset from
     * the first selected execution scheme; otherwise one stored permission is loaded by id. Either
     * way, the batch flag, workflow id, assessment form id and summary flag are stored in the page
     * cache. On save, each node's permissions are rebuilt: the node currently shown comes from the
     * live entry grids, and every other node comes from serialized rows kept under the page-cache keys
     * "contentAreaPageCache" and "evalulatescope". Save assumes both of those cache entries and
     * "isbatch" are present.
     *
     * 动态权限设置 - 表单插件
     * 处理对已有动态权限进行设置
     */

    /**
     * In batch mode, only the first scheme id in the "exeIds" list of the JSON custom param
     * "currentSelectMap" is used; it supplies the template for all schemes. In single mode, the
     * permission id from "processpermsetting" is loaded and its id, number and name are copied
     * into the header fields. After either branch, "isSummary" is cached as "false" only when the
     * workflow's target-formulation node entry has isshow true. Otherwise it is "true", including
     * when the configuration has no assessment form.
     */
    private DynamicPermissionConfigVO queryInitDynPermissionConfig(){
        // 根据权限配置id，查询其详细的动态权限设置
        Object isBatch = this.getView().getFormShowParameter().getCustomParam("BATCH_SETTING");
        Long permissId = (Long)this.getView().getFormShowParameter().getCustomParam("processpermsetting");
        DynamicPermissionConfigVO dynamicPermissionConfigVO = null;
        // The argument true is boxed to Boolean.TRUE, so only a Boolean true param enables batch
        // mode; a String "true" falls to the single branch.
        if (!HRObjectUtils.isEmpty(isBatch) && isBatch.equals(true)) {
            String currentSelectMap = (String) this.getView().getFormShowParameter().getCustomParam("currentSelectMap");
            Map<String, Object> idNameMap = SerializationUtils.fromJsonString(currentSelectMap, Map.class);
            // An empty id list makes get(0) throw IndexOutOfBoundsException.
            List<Long> exeSchemeList = (List<Long>) idNameMap.get("exeIds");
            ExecuteSchemeApplicationService executeSchemeApplicationService = new ExecuteSchemeApplicationService();
            DynamicObject executescheme = executeSchemeApplicationService.queryOne("id,name,timetag,assessform,perfworkflow", exeSchemeList.get(0));
            dynamicPermissionConfigVO = PresetPermissionUtils.setDynamicPermissionConfigVO(executescheme);
            // 如果考核形式为加权平均法，则隐藏权重字段
            DynamicObject assessForm = dynamicPermissionConfigVO.getAssessForm();
            // Under average-weight scoring, the weight field is hidden and locked in the template
            // before it is shown.
            String scoreCalcWay = assessForm.getString("scorecalcway");
            if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
                modifyWeightFieldPermission(dynamicPermissionConfigVO);
            }
            // beforeDoOperation reads this flag to choose between batchSave and
            // updateDynamicPermission.
            this.getView().getPageCache().put("isbatch", "true");
        } else {
            DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
            dynamicPermissionConfigVO = dynPermissionConfigService.getDynamicPermissions(permissId, null);
            this.getView().getPageCache().put("isbatch", "false");
            this.getView().getModel().setValue("permissid",dynamicPermissionConfigVO.getPermissionId());
            this.getView().getModel().setValue("permissnumber",dynamicPermissionConfigVO.getPermissionNumber());
            this.getView().getModel().setValue("permissname",dynamicPermissionConfigVO.getPermissionName());
        }
        // getPerfWorkflow() must be non-null here, in both modes.
        this.getView().getPageCache().put("workflow", dynamicPermissionConfigVO.getPerfWorkflow().getString("id"));
        // 初始化考核形式
        if (dynamicPermissionConfigVO.getAssessForm() != null) {
            PerfWorkFlowDomainService perfWorkFlowDomainService = new PerfWorkFlowDomainService();
            DynamicObject perfWorkFlow = perfWorkFlowDomainService.loadSingleWorkFlow(dynamicPermissionConfigVO.getPerfWorkflow().getLong("id"));
            DynamicObjectCollection nodeCols = perfWorkFlow.getDynamicObjectCollection("entryentity");
            //是否有目标或评价
            Boolean haveTarOrEval = nodeCols.stream()
                    .filter(dy -> dy.getDynamicObject("node").getLong("id") == NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId().longValue())
                    .map(dy -> dy.getBoolean("isshow")).findFirst().orElse(Boolean.FALSE);
            if (haveTarOrEval) {
                this.getView().getPageCache().put("isSummary", "false");
            } else {
                this.getView().getPageCache().put("isSummary", "true");
            }
            // The assessment form id is cached only when an assessment form exists; in that case
            // the key is left unset.
            this.getView().getPageCache().put("assessform", dynamicPermissionConfigVO.getAssessForm().getString("id"));
        }
        else {
            this.getView().getPageCache().put("isSummary", "true");
        }
        return dynamicPermissionConfigVO;
    }

    /**
     * Mutates the configuration in place. It visits every field of every area under every node,
     * and changes only fields whose area field id equals the weight field's value: display, modify
     * and required are switched off, display becomes CLOSE_CAN_OPEN, and update and required
     * settings become NONE.
     */
    private void modifyWeightFieldPermission(DynamicPermissionConfigVO dynamicPermissionConfigVO){
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissionConfigVO.getContentAreaEntriesMap();
        // 遍历所有节点下的所有权限信息
        for (Map.Entry<Long, List<ContentAreaEntry>> areaEntry : contentAreaEntriesMap.entrySet()) {
            List<ContentAreaEntry> areaEntryList = areaEntry.getValue();
            for (ContentAreaEntry contentAreaEntry : areaEntryList) {
                List<ContentFieldEntry> fieldEntryList = contentAreaEntry.getFieldEntries();
                for (ContentFieldEntry contentFieldEntry :fieldEntryList){
                    Long fieldId = contentFieldEntry.getAreaFieldId();
                    // The enum value is on the left, so a null area field id simply fails to match
                    // instead of throwing.
                    if (FieldEnum.WEIGHT.getValue().equals(fieldId)) {
                        contentFieldEntry.setFieldDisplay(false);
                        contentFieldEntry.setFieldDisplaySetting(FieldDisplayEnum.CLOSE_CAN_OPEN.getValue());
                        contentFieldEntry.setFieldModify(false);
                        contentFieldEntry.setFieldUpdateSetting(FieldUpdateEnum.NONE.getValue());
                        contentFieldEntry.setFieldMustInput(false);
                        contentFieldEntry.setFieldRequiredSetting(FieldRequiredEnum.NONE.getValue());
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if("donothing_savepermission".equals(operateKey)){
            // 信息校验
            // 无“修改”权限
            long currUserId = RequestContext.get().getCurrUserId();
            String appId = DataValidateServiceHelper.getBizAppId("epa_scheme");
            // Without the right, an error notice is shown and the method returns before anything
            // is built or saved.
            boolean hasModfyPermission = PermissionServiceHelper.checkPermission(currUserId, appId, "epa_scheme", "4715a0df000000ac");
            if (!hasModfyPermission) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“考核计划”的“修改”权限，请联系管理员。","PermissionDynamicSettingPlugin_12","opmc-epa-formplugin",new Object[0]));
                return ;
            }
            // 根据选择的节点,在缓存中提取权限信息
            String selectNodeId = "";
            DynamicObjectCollection nodeentryentity = this.getModel().getEntryEntity("nodeentryentity");
            if (nodeentryentity != null) {
                for (DynamicObject node : nodeentryentity) {
                    if (node.getBoolean("isnodeselected")) {
                        selectNodeId = node.getString("flownode.id");
                        break;
                    }
                }
            }
            String lastSelectActStr = this.getView().getPageCache().get("lastSelectActRow");
            // These two keys are the same ones setContentAreaEntriesMap excludes from the
            // flow-node lookup. The selected key must equal them exactly for their live grid rows
            // to be used instead of cached rows.
            if (String.valueOf(PassNodeConstants.EVALUATION_COMPLETED).equals(lastSelectActStr)) {
                selectNodeId = String.valueOf(PassNodeConstants.EVALUATION_COMPLETED);
            }else if ("8".equals(lastSelectActStr)){
                selectNodeId = "8";
            }

            // Both helpers fill this same fresh configuration and neither depends on the other's
            // output.
            DynamicPermissionConfigVO permissionConfigVO = new DynamicPermissionConfigVO();
            // 获取每个节点的字段权限信息
            setContentAreaEntriesMap(selectNodeId, permissionConfigVO);
            // 获取每个节点的范围控制信息
            setScopeAreaEntriesMap(selectNodeId, permissionConfigVO);
            DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
            // 保存修改信息
            String isBatch = this.getView().getPageCache().get("isbatch");
            // Boolean.parseBoolean(null) is false, so a missing "isbatch" entry takes the
            // single-update path.
            if (Boolean.parseBoolean(isBatch)) {
                //批量保存
                DynamicPermissionBatchVo dynamicPermissionBatchVo = new DynamicPermissionBatchVo();
                // In batch mode the assessment form and workflow come from this form's scheme
                // reference and are shared by every selected scheme.
                DynamicObject assessForm = this.getModel().getDataEntity(true).getDynamicObject("excutescheme.assessform");
                permissionConfigVO.setAssessForm(assessForm);
                DynamicObject perfWorkflow = this.getModel().getDataEntity(true).getDynamicObject("excutescheme.perfworkflow");
                permissionConfigVO.setPerfWorkflow(perfWorkflow);
                dynamicPermissionBatchVo.setPermissionConfigVO(permissionConfigVO);
                List<BatchPermissionProperInfo> properInfos = new ArrayList<>(10);
                String currentSelectMap = (String) this.getView().getFormShowParameter().getCustomParam("currentSelectMap");
                Map<String, Object> idNameMap = SerializationUtils.fromJsonString(currentSelectMap, Map.class);
                List<Long> exeSchemeList = (List<Long>) idNameMap.get("exeIds");
                // Each selected scheme is loaded and turned into one entry. The name is the scheme
                // name and the number is the scheme id plus "-1"; for example, id 1001 gives
                // "1001-1".
                for (int i = 0; i < exeSchemeList.size(); i++) {
                    DynamicObject executeScheme = BusinessDataServiceHelper.loadSingle(exeSchemeList.get(i), "epa_executescheme");
                    String permissionName = executeScheme.getString("name");
                    String timeTag = "1";
                    String permissionNumber = executeScheme.getString("id") + "-" + timeTag;
                    BatchPermissionProperInfo batchPermissionProperInfo = new BatchPermissionProperInfo(executeScheme, permissionName, permissionNumber);
                    properInfos.add(batchPermissionProperInfo);
                }
                dynamicPermissionBatchVo.setProperInfos(properInfos);
                dynPermissionConfigService.batchSave(dynamicPermissionBatchVo);
            }
            //单独保存
            else {
                // permissid was written into the model by queryInitDynPermissionConfig in single
                // mode.
                permissionConfigVO.setPermissionId(this.getView().getModel().getDataEntity(true).getLong("permissid"));
                permissionConfigVO.setPerfWorkflow(this.getModel().getDataEntity(true).getDynamicObject("excutescheme.perfworkflow"));
                permissionConfigVO.setAssessForm(this.getModel().getDataEntity(true).getDynamicObject("excutescheme.assessform"));
                permissionConfigVO.setExcuteScheme(this.getModel().getDataEntity(true).getDynamicObject("excutescheme"));
                dynPermissionConfigService.updateDynamicPermission(permissionConfigVO);
            }
            // These steps are reached only if the service call returns normally; if it throws,
            // "isModify" stays cached and no success notice appears.
            this.getView().getPageCache().remove("isModify");
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功","PermissionDynamicSettingPlugin_13","opmc-epa-formplugin",new Object[0]));
        }
    }

    /**
     * Each key of the "evalulatescope" cache map is a node id and each value holds that node's
     * serialized rows. The selected node's rows come from the live "scopeareaentry" grid instead
     * of the cache. Every key gets a list, even an empty one. Keys must be numeric, otherwise
     * Long.valueOf throws NumberFormatException. A selected node that is absent from the cache
     * keys is not saved.
     */
    private void setScopeAreaEntriesMap(String selectNodeId, DynamicPermissionConfigVO permissionConfigVO) {
        String scopeAreaString = this.getView().getPageCache().get("evalulatescope");
        Map<String, String> scopeAreaMap = JSON.parseObject(scopeAreaString, Map.class);
        Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = new HashMap<>(16);
        for (Map.Entry<String, String> scopeAreaMapEntry : scopeAreaMap.entrySet()) {
            ArrayList<ScopeAreaEntry> scopeAreaEntries = new ArrayList<>(16);
            if (StringUtils.equals(selectNodeId, scopeAreaMapEntry.getKey())) {
                DynamicObjectCollection scopeAreaColls = this.getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry");
                for (DynamicObject scopeArea : scopeAreaColls) {
                    assemblescopeAreaEntries(scopeAreaEntries, scopeArea);
                }
                scopeAreaEntriesMap.put(Long.valueOf(scopeAreaMapEntry.getKey()), scopeAreaEntries);
            } else {
                // The grid's own row type is used for deserializing, so cached rows expose the
                // same properties as live ones.
                Object[] scopeAreaArr = DynamicObjectSerializeUtil.deserialize(scopeAreaMapEntry.getValue(), this.getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry").getDynamicObjectType());
                for (Object scopeAreaObj : scopeAreaArr) {
                    DynamicObject scopeArea = (DynamicObject) scopeAreaObj;
                    assemblescopeAreaEntries(scopeAreaEntries, scopeArea);
                }
                scopeAreaEntriesMap.put(Long.valueOf(scopeAreaMapEntry.getKey()), scopeAreaEntries);
            }
        }
        permissionConfigVO.setScopeAreaEntriesMap(scopeAreaEntriesMap);
    }

    /**
     * Mirrors setScopeAreaEntriesMap for field permissions read from "contentAreaPageCache", with
     * one addition. The keys "8" and EVALUATION_COMPLETED are not flow nodes, so they are left out
     * of the lookup that loads each node's type in one batch call. Rows are passed to
     * assembleContentAreaEntries together with a flag that is true only when the node's type is
     * BATCH_ADJUSTSUMSCORE and the row's areapageid is 5.
     */
    private void setContentAreaEntriesMap(String selectNodeId, DynamicPermissionConfigVO permissionConfigVO) {
        String selectMapString = this.getView().getPageCache().get("contentAreaPageCache");
        Map<String, String> permissMap = JSON.parseObject(selectMapString, Map.class);
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = new HashMap<>(16);
        // 获取选中节点的类型
        List<Long> nodeIds = new ArrayList<>(permissMap.size());
        for (Map.Entry<String, String> contentMap : permissMap.entrySet()){
            if (!StringUtils.equals("8", contentMap.getKey()) && !StringUtils.equals(String.valueOf(PassNodeConstants.EVALUATION_COMPLETED), contentMap.getKey())){
                nodeIds.add(Long.valueOf(contentMap.getKey()));
            }
        }
        FlowDefNodeEntityService flowDefNodeEntityService = new FlowDefNodeEntityService();
        DynamicObject[] nodes = flowDefNodeEntityService.batchGetFlowDefNode(nodeIds);
        Map<String, Long> nodeTypeMap = new HashMap<>(16);
        for (DynamicObject node : nodes){
            // Keys are id strings so they match the cache map's keys. Excluded keys have no entry,
            // so their lookup returns null and isBatchAdjust stays false.
            nodeTypeMap.put(node.getString("id"), node.getLong("nodetype.id"));
        }
        for (Map.Entry<String, String> contentMap : permissMap.entrySet()) {
            List<ContentAreaEntry> contentAreaEntries = new ArrayList<>(16);
            Boolean isBatchAdjust = false;
            // 选中节点的权限数据即当前界面所展示的数据
            if (StringUtils.equals(selectNodeId, contentMap.getKey())) {
                // The constant is on the left, so a node with no type entry just gives false.
                if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeTypeMap.get(selectNodeId))) {
                    isBatchAdjust = true;
                }
                DynamicObjectCollection selectContentAreaColls = this.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry");
                for (DynamicObject area : selectContentAreaColls) {
                    Boolean isSetFiledName = false;
                    // Example: on a batch-adjust node, rows with areapageid 5 and 3 get the flag
                    // true and false respectively; on any other node both get false.
                    if (isBatchAdjust && area.getLong("areapageid") == 5L) {
                        isSetFiledName = true;
                    }
                    assembleContentAreaEntries(area, contentAreaEntries, isSetFiledName);
                }
                contentAreaEntriesMap.put(Long.valueOf(contentMap.getKey()), contentAreaEntries);
            }
            // 否则，读取缓存里的界面数据
            else {
                if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeTypeMap.get(contentMap.getKey()))) {
                    isBatchAdjust = true;
                }

                //读取非选中节点缓存到pagecache里多行基本数据，反序列化成list
                Object[] areaColl = DynamicObjectSerializeUtil.deserialize(contentMap.getValue(), this.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry").getDynamicObjectType());
                List<Object> areaList = Arrays.stream(areaColl).collect(Collectors.toList());
                // A cached node with no rows gets no map entry at all, while the selected node
                // always gets one, even if its grid is empty.
                if (areaList.size() > 0) {
                    for (int i = 0; i < areaList.size(); i++) {
                        DynamicObject area = (DynamicObject) areaList.get(i);
                        Boolean isSetFiledName = false;
                        if (isBatchAdjust && area.getLong("areapageid") == 5L) {
                            isSetFiledName = true;
                        }
                        assembleContentAreaEntries(area, contentAreaEntries, isSetFiledName);
                    }
                    contentAreaEntriesMap.put(Long.valueOf(contentMap.getKey()), contentAreaEntries);
                }
            }
        }
        permissionConfigVO.setContentAreaEntriesMap(contentAreaEntriesMap);
    }

    /**
     * Copies score, scope and scopeseq by plain casts, so a null value passes through as null and
     * a value of another type throws ClassCastException. Entries are appended in row order.
     */
    private void assemblescopeAreaEntries(ArrayList<ScopeAreaEntry> scopeAreaEntries, DynamicObject scopeArea) {
        ScopeAreaEntry scopeAreaEntry = new ScopeAreaEntry();
        scopeAreaEntry.setScoreContentId((Long) scopeArea.get("score"));
        scopeAreaEntry.setScoreShowAreaId((Long) scopeArea.get("scope"));
        scopeAreaEntry.setSeq((Integer) scopeArea.get("scopeseq"));
        scopeAreaEntries.add(scopeAreaEntry);
    }

	/*
	 * Turns permission-setting area rows into ContentAreaEntry and ContentFieldEntry value objects,
	 * and fills each area's field names in the current language from locale tables on the "hr" route,
	 * choosing the table by area page id. It narrows the score-area F7 list by the row's score content
	 * and by an assess node picked from the page-cache value "lastSelectActRow". Data mutex locks on
	 * "epa_permissionsetting"/"modify" are taken per execution plan id through addMutex and released
	 * when the page closes, with batch mode reading several ids from a JSON custom parameter. In VIEW
	 * status the entries are disabled and the save button is hidden.
	 *
	 * Form plugin for dynamic permission settings: builds content area entries,
	 * resolves localized field names for each area type, filters score areas in F7,
	 * adds and releases data mutex locks for permission settings, and disables
	 * editing in view mode.
	 */

	/**
	 * Copies one area row's flags, settings and sequence into a new ContentAreaEntry, builds one
	 * ContentFieldEntry per row of its contentfieldentry subentry in the same order, and appends
	 * the area to the caller's list. When isSetFiledName is false the field name stays unset;
	 * because it is a Boolean unboxed in the loop, passing null throws NullPointerException on the
	 * first field.
	 */
	private void assembleContentAreaEntries(DynamicObject area, List<ContentAreaEntry> contentAreaEntries, Boolean isSetFiledName) {
		ContentAreaEntry contentAreaEntry = new ContentAreaEntry();
		contentAreaEntry.setAreapageId(area.getLong("areapageid"));
		contentAreaEntry.setAreapageInsId(area.getLong("areapageinsid"));
		contentAreaEntry.setAreapageInsname(area.getString("areapageinsname"));
		contentAreaEntry.setAreaDisplay(area.getBoolean("areadisplayitem"));
		contentAreaEntry.setAreaModify(area.getBoolean("areamodifyitem"));
		contentAreaEntry.setAreaDisplaySetting(area.getString("displaysettings"));
		contentAreaEntry.setAreaUpdateSetting(area.getString("updatesettings"));
		contentAreaEntry.setSeq(area.getInt("areaseq"));
		DynamicObjectCollection fieldColls = area.getDynamicObjectCollection("contentfieldentry");
		// Capacity 10 is only a sizing hint; areas with more fields simply grow the list.
		List<ContentFieldEntry> contentFieldEntries = new ArrayList<>(10);
		for (int sub = 0; sub < fieldColls.size(); sub++) {
			ContentFieldEntry contentFieldEntry = new ContentFieldEntry();
			contentFieldEntry.setAreaFieldId(fieldColls.get(sub).getLong("areafieldid"));
			contentFieldEntry.setAreaFieldInsId(fieldColls.get(sub).getLong("areafieldinsid"));
			if (isSetFiledName) {
				contentFieldEntry.setAreaFieldName(fieldColls.get(sub).getString("areafieldname"));
			}

			contentFieldEntry.setFieldDisplay(fieldColls.get(sub).getBoolean("fielddisplayitem"));
			contentFieldEntry.setFieldModify(fieldColls.get(sub).getBoolean("fieldmodifyitem"));
			contentFieldEntry.setFieldMustInput(fieldColls.get(sub).getBoolean("fieldmustinputitem"));
			contentFieldEntry.setFieldDisplaySetting(fieldColls.get(sub).getString("fielddissettings"));
			contentFieldEntry.setFieldUpdateSetting(fieldColls.get(sub).getString("fieldupsettings"));
			contentFieldEntry.setFieldRequiredSetting(fieldColls.get(sub).getString("requiredsettings"));
			contentFieldEntry.setSeq(fieldColls.get(sub).getInt("fieldseq"));
			contentFieldEntries.add(contentFieldEntry);
		}

		contentAreaEntry.setFieldEntries(contentFieldEntries);
		contentAreaEntries.add(contentAreaEntry);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fileKey = e.getProperty().getName();
		if (HRStringUtils.isNotEmpty(fileKey)) {
			if ("scoreshowarea".equals(fileKey)) {
				int row = e.getRow();
				// May be null when nothing was cached; "4".equals(null) is false, so that case
				// takes the 0L branch.
				String lastSelectActStr = this.getView().getPageCache().get("lastSelectActRow");
				ListShowParameter showParameter = ((ListShowParameter) e.getFormShowParameter());
				// Filters are appended to the show parameter's existing list, so filters already
				// set there still apply together with these.
				showParameter.getListFilterParameter().getQFilters().add(new QFilter("scorecontent.id", "=", ((DynamicObject) this.getModel().getValue("scorecontent", row)).getPkValue()));
				if ("4".equals(lastSelectActStr)) {
					showParameter.getListFilterParameter().getQFilters().add(new QFilter("assessnode.id", "=", PassNodeConstants.EVALUATE_PERF));
				} else {
					// Any cached value other than "4", including none, limits the list to areas
					// whose assess node id is 0.
					showParameter.getListFilterParameter().getQFilters().add(new QFilter("assessnode.id", "=", 0L));
				}
			}

		}
	}

	/**
	 * Dispatches on areapageid 1 to 6 to the matching name loader; any other id leaves the field
	 * names as they are. row is the contentareaentry row index, passed on so each setValue writes
	 * into that row's contentfieldentry subentry.
	 */
	private void dealContentFieldByAreaId(DynamicObject areaContent, int row) {
		long areaId = areaContent.getLong("areapageid");
		// The enum constant name of the current language is used directly as the flocaleid query
		// parameter.
		String localeName = Lang.get().name();
		DynamicObjectCollection fieldColls = areaContent.getDynamicObjectCollection("contentfieldentry");
		//员工信息
		if(areaId == 1L) {
			dealEmpInfoAreaField(row, localeName, fieldColls);
			//普通信息
		}else if(areaId == 2L){
			dealNormalAreaField(row, localeName, fieldColls);
			//加减分项说明
		}else if(areaId ==3L) {
			dealPlusMinusAreaField(row, localeName, fieldColls);
			//附件信息
		}else if(areaId == 4L) {
			dealAttachAreaField(row, localeName, fieldColls);
			//加减总分调整
		}else if(areaId == 5L) {
			dealSumAreaField(row, localeName, fieldColls);
			//自定义项
		}else if(areaId == 6L) {
			dealCustomAreaField(row, localeName, fieldColls);
		}
	}

	/**
	 * Runs one query per field keyed by its areafieldinsid. Each returned row overwrites
	 * areafieldname at (index, row), so several rows leave the last one and no row leaves the
	 * existing name untouched.
	 */
	private void dealCustomAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
		String sql = "select fentryid,ffieldcustname from t_epa_customconfentry_l where flocaleid=? and fentryid=?";
		for (int index = 0; index < fieldColls.size(); index++) {
			List<Object> paramList = new ArrayList<>(2);
			paramList.add(localeName);
			paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
			// try-with-resources closes the DataSet even if setValue throws while rows are read.
			try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql, paramList.toArray(new Object[paramList.size()]))) {
				for (Row data : dataSet) {
					getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")), index, row);
				}
			}
		}
	}

	/**
	 * Unlike the other loaders, always writes a name. A name such as "x:PermissionSettings_2"
	 * becomes the fixed localized label, a name already containing one of the three labels is
	 * kept, and anything else, including a blank name, is read from t_epa_sumconfentry_l.
	 */
	private void dealSumAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
		String sql = "select fentryid,ffieldcustname from t_epa_sumconfentry_l where flocaleid=? and fentryid=?";
		for (int index = 0; index < fieldColls.size(); index++) {
			// 加减总分调整-可修改列名特殊处理 PermissionSettings_1:调整分  PermissionSettings_2:调整说明 PermissionSettings_3:总等级
			DynamicObject field = fieldColls.get(index);
			String areafieldname = field.getString("areafieldname");
			String newAreaFieldName = "";
			if (StringUtils.isNotBlank(areafieldname)) {
				if (areafieldname.contains(":")){
					// Example: "abc:PermissionSettings_1" splits into ["abc",
					// "PermissionSettings_1"] and gets the adjusted-score label. A name ending in
					// ":" splits into one element, so split[1] throws
					// ArrayIndexOutOfBoundsException; an unknown suffix leaves the name empty.
					String[] split = areafieldname.split(":");
					switch (split[1]) {
						case "PermissionSettings_1":
							newAreaFieldName = ResManager.loadKDString("调整分", "PermissionDynamicSettingPlugin_14", "opmc-epa-formplugin");
							break;
						case "PermissionSettings_2":
							newAreaFieldName = ResManager.loadKDString("调整说明", "PermissionDynamicSettingPlugin_15", "opmc-epa-formplugin");
							break;
						case "PermissionSettings_3":
							newAreaFieldName = ResManager.loadKDString("总等级", "PermissionDynamicSettingPlugin_16", "opmc-epa-formplugin");
							break;
						default:
							break;
					}
				}
				else if (areafieldname.contains(ResManager.loadKDString("调整分", "PermissionDynamicSettingPlugin_14", "opmc-epa-formplugin"))
					|| areafieldname.contains(ResManager.loadKDString("调整说明", "PermissionDynamicSettingPlugin_15", "opmc-epa-formplugin"))
					|| areafieldname.contains(ResManager.loadKDString("总等级", "PermissionDynamicSettingPlugin_16", "opmc-epa-formplugin"))){
					// The labels are loaded in the current language, so a name stored in another
					// language does not match and goes to the query branch.
					newAreaFieldName = areafieldname;
				}else {
					List<Object> paramList = new ArrayList<>(2);
					paramList.add(localeName);
					paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
					try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql, paramList.toArray(new Object[paramList.size()]))) {
						for (Row data : dataSet) {
							newAreaFieldName = data.getString("ffieldcustname");
						}
					}
				}
			} else {
				List<Object> paramList = new ArrayList<>(2);
				paramList.add(localeName);
				paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
				try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql, paramList.toArray(new Object[paramList.size()]))) {
					for (Row data : dataSet) {
						newAreaFieldName = data.getString("ffieldcustname");
					}
				}
			}
			// Written even when newAreaFieldName is still "", which clears any earlier name at
			// that position.
			getModel().setValue("areafieldname", new LocaleString(newAreaFieldName), index, row);
		}
	}

	/**
	 * Same per-field lookup as the custom area, keyed by areafieldinsid against
	 * t_epa_attachconfentry_l.
	 */
	private void dealAttachAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
		String sql = "select fentryid,ffieldcustname from t_epa_attachconfentry_l where flocaleid=? and fentryid=?";
		for (int index = 0; index < fieldColls.size(); index++) {
			List<Object> paramList = new ArrayList<>(2);
			paramList.add(localeName);
			paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
			try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql, paramList.toArray(new Object[paramList.size()]))) {
				for (Row data : dataSet) {
					getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")), index, row);
				}
			}
		}
	}

	/**
	 * Same per-field lookup as the custom area, keyed by areafieldinsid against
	 * t_epa_plusmnsconfentry_l.
	 */
	private void dealPlusMinusAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
		String sql = "select fentryid,ffieldcustname from t_epa_plusmnsconfentry_l where flocaleid=? and fentryid=?";
		for (int index = 0; index < fieldColls.size(); index++) {
			List<Object> paramList = new ArrayList<>(2);
			paramList.add(localeName);
			paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
			try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql, paramList.toArray(new Object[paramList.size()]))) {
				for (Row data : dataSet) {
					getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")), index, row);
				}
			}
		}
	}

	/**
	 * Same per-field lookup as the custom area, keyed by areafieldinsid against
	 * t_epa_norconfentry_l.
	 */
	private void dealNormalAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
		String sql = "select fentryid,ffieldcustname from t_epa_norconfentry_l where flocaleid=? and fentryid=?";
		for (int index = 0; index < fieldColls.size(); index++) {
			List<Object> paramList = new ArrayList<>(2);
			paramList.add(localeName);
			paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
			try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql, paramList.toArray(new Object[paramList.size()]))) {
				for (Row data : dataSet) {
					getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")), index, row);
				}
			}
		}
	}

	/**
	 * Unlike the other loaders, keys the query by areafieldid rather than the instance id and
	 * reads fname from t_epa_areafieldreg_l.
	 */
	private void dealEmpInfoAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
		String sql = "select fid,fname from t_epa_areafieldreg_l where flocaleid=? and fid=?";
		for (int index = 0; index < fieldColls.size(); index++) {
			List<Object> paramList = new ArrayList<>(2);
			paramList.add(localeName);
			paramList.add(fieldColls.get(index).getLong("areafieldid"));
			try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql, paramList.toArray(new Object[paramList.size()]))) {
				for (Row data : dataSet) {
					getModel().setValue("areafieldname", new LocaleString(data.getString("fname")), index, row);
				}
			}
		}
	}

	@Override
	public void pageRelease(EventObject e) {
		// The parent release runs first, then the locks held for this page are released.
		super.pageRelease(e);
		releaseMutex();
	}
	private void releaseMutex() {
		String isLocked = getView().getPageCache().get("isLocked");
		// Only the exact value "false" skips the release; a missing isLocked entry (null) still
		// releases.
		if (!"false".equals(isLocked)) {
			String permissionLockId = getPermissionLockId();
			// Expects a non-null id string: in single mode a missing executeschemeId makes split
			// throw. Batch ids such as "101,102" are released one by one.
			for (String lockId : permissionLockId.split(",")) {
				this.releaseMutex(lockId);
			}
		}
	}

	private void releaseMutex(String lockId) {
		// Entity and operation match those in addMutex's lock info, so this frees exactly the
		// locks that method took.
		MutexHelper.release("epa_permissionsetting", "modify", lockId);
	}

	/**
	 * Batch mode applies only when BATCH_SETTING equals Boolean true; the string "true" does not
	 * match. It then reads exeIds and exeNames from the currentSelectMap JSON and returns the ids
	 * joined, e.g. [101, 102] gives "101,102".
	 */
	private String getPermissionLockId() {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Object isBatch = formShowParameter.getCustomParam("BATCH_SETTING");
		// 获取考核执行计划id
		String lockId = (String)formShowParameter.getCustomParam("executeschemeId");
		if (!HRObjectUtils.isEmpty(isBatch) && (isBatch).equals(true)) {
			String currentSelectMap = (String)formShowParameter.getCustomParam("currentSelectMap");
			if (HRStringUtils.isNotEmpty(currentSelectMap)) {
				Map<String, Object> idNameMap = (Map)SerializationUtils.fromJsonString(currentSelectMap, Map.class);
				List<Long> exeSchemeList = (List)idNameMap.get("exeIds");
				List<String> exeSchemeStrList = new ArrayList<>(10);

				for (Long exeSchemeId : exeSchemeList) {
					exeSchemeStrList.add(String.valueOf(exeSchemeId));
				}
				List<String> exeSchemeName = (List) idNameMap.get("exeNames");
				// Side effect: caches the plan names joined by commas for later use, overwritten
				// on every call.
				getPageCache().put("exeSchemeNameStr", String.join(",", exeSchemeName));
				return String.join(",", exeSchemeStrList);
			}
			// A batch call without a selection map falls back to the single executeschemeId.
			return lockId;
		}
		return lockId;
	}
	/**
	 * Tries to take the "modify" lock on "epa_permissionsetting" for lockId, with lockNumber as
	 * the shown number. The map always holds "result"; when require returns false it becomes
	 * "false" and "errmsg" carries the message with lockNumber in place of {0}.
	 */
	public Map<String, String> addMutex(String lockId, String lockNumber) {
		Map<String, String> result = new HashMap<>(16);
		result.put("result", "true");
		MutexLockInfo lockInfo = new MutexLockInfo(lockId, lockNumber, "permission_netctrl", "epa_permissionsetting", "modify", true, "default");
		DataMutex dataMutex = DataMutex.create();
		boolean require = dataMutex.require(lockInfo);
		if (!require) {
			result.put("result", "false");
			result.put("errmsg", ResManager.loadKDString("考核执行计划“{0}”正在设置权限，不支持重复设置。", "PermissionDynamicSettingPlugin_17", "opmc-epa-formplugin", new Object[]{lockNumber}));
		}

		return result;
	}

	//查看时只能看到信息，不能看到按钮等其他操作
	private void setEditPermissionConfig() {
		//获取参数信息
		String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
		if (!HRObjectUtils.isEmpty(status) && OperationStatus.VIEW.toString().equals(status)) {
			getView().setEnable(false,new String[]{"contentareaentry"});
			getView().setEnable(false,new String[]{"contentfieldentry"});
			getView().setEnable(false,new String[]{"scopeareaentry"});
			getView().setVisible(Boolean.FALSE, new String[]{"savepermission"});
		}
	}

}
