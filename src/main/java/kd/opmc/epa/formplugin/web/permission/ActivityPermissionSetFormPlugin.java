/*
 * Drives a form for setting dynamic permissions per activity and workflow node for one or several
 * execution schemes. beforeBindData reads the custom show parameters and builds labels for batch
 * schemes. afterBindData fills the cards and selects the first activity. Clicks on the activity
 * and node cards are made mutually exclusive through the isactselected and isnodeselected flags.
 * Each such click then selects the first content-area row, whose click handler shows or hides the
 * area-modify, field-modify and must-input checkboxes from the selected activity, the flow node
 * type and the area page id. Selection state is kept in the page cache between requests.
 */
package kd.opmc.epa.formplugin.web.permission;
import com.google.common.collect.Lists;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * 活动权限配置表单插件
 *
 */
public final class ActivityPermissionSetFormPlugin extends HRDataBaseEdit implements RowClickEventListener,BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(PermissionDynamicSettingPlugin.class);
    //业务实体API
    private static final HRBaseServiceHelper dynPermitService = new HRBaseServiceHelper("epa_dynamicpermission");
    //缓存上次选择的活动、节点行
    private static final String LAST_SELECT_ACT_ROW="lastSelectActRow";
    /**
     * The node key caches a row index, which entryRowClick parses as an int. The activity key
     * caches an activity primary key, which is parsed as a long and compared with the clicked
     * row's activitynode pk.
     */
    private static final String LAST_SELECT_NODE_ROW="lastSelectNodeRow";
    //缓存内容区域行
    private static final String CONTENTAREAPAGECACHE = "contentAreaPageCache";
    //缓存内容区域行页面ID
    private static final String INITAREAFIELDPAGECACHE = "InitAreaFieldPageCache";
    //缓存流程节点ID
    private static final String WORKFLOWNODEMAPCACHE = "workFlowNodeMapPageCache";
    //记录是否点击过活动或节点
    private static final String ISCLICKACTORNODE ="isClickActOrNode";
    //记录是否点击了修改权限
    private static final String IS_MODIFY ="isModify";
    //范围区域
    private static final String SCOPEAREA = "scopearea";
    //内容分组
    private static final String CONTENTAREA = "contentarea";
    //流程
    private static final String WORKFLOW = "workflow";
    //批量设置
    private static final String ISBATCH = "isbatch";
    //是否包含活动节点
    private static final String ISCONTAINACT = "isContainAct";
    //自定义属性
    private static final String CUSTOMCONTROLAP = "customcontrolap";
    //取消编辑
    private static final String CANCEL_CHANGE = "cancelchange";
    //标识动态权限配置
    private static final String DYNPERMISSKEY = "dynpermiss";
    private static final String DYNPERMISSID = "dynpermissId";
    //关闭操作
    private static final String OP_BTNQUIT = "btnquit";
    //保存权限配置
    private static final String OP_SAVEPERM = "donothing_savepermission";
    //从评估卡片录入页面打开本页面
    private static final String FROM_CARDPAGE = "cardPage";
    //从工作流界面打开本页面
    private static final String FROM_WORKFLOW = "workFlow";
    //指标评价表单
    private static final String ASSESSFORM = "assessform";
    //汇总是否可见
    private static final String ISSUMMARY = "isSummary";
    private static final long FIELD_ID_1 = 1539763738477875200L;
    private static final long FIELD_ID_2 = 1539870165678709760L;
    private static final long FIELD_ID_3 = 1539882436073115648L;
    /**
     * Splits into batch mode (BATCH_SETTING is Boolean true) and single-scheme mode. In batch mode
     * the currentSelectMap JSON must hold parallel lists exeIds and exeNames, with at least one
     * id. The first id becomes the bound excutescheme value. In single mode the optional
     * executeschemeId string is parsed as a long.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object isBatch = this.getView().getFormShowParameter().getCustomParam("BATCH_SETTING");
        String exeSchemeId = (String) this.getView().getFormShowParameter().getCustomParam("executeschemeId");
        // equals(true) autoboxes to Boolean.TRUE, so only a Boolean true parameter selects batch
        // mode; a string "true" falls through to single mode.
        if (!HRObjectUtils.isEmpty(isBatch) && isBatch.equals(true)){
            String currentSelectMap = (String) this.getView().getFormShowParameter().getCustomParam("currentSelectMap");
            Map idNameMap = SerializationUtils.fromJsonString(currentSelectMap, Map.class);
            // exeNames is read by the same index as exeIds, so it needs at least as many entries
            // or get(i) throws.
            List<Long> exeSchemeList = (List<Long>) idNameMap.get("exeIds");
            List<String> exeSchemeName = (List<String>) idNameMap.get("exeNames");
            // The first six scheme names go into baseexcuteschem and the rest into excuteschemext.
            // With 9 schemes, labels excuteschemext0 to excuteschemext5 land in baseexcuteschem
            // and excuteschemext6 to excuteschemext8 in excuteschemext. Keys are built from the
            // running index, so they stay unique across both containers.
            int num = 6;
            // Exactly six schemes take the else branch: all six go into excuteschemext and both
            // expand/collapse panels are hidden.
            if(exeSchemeList.size() > num){
                Container fiveNum = this.getView().getControl("baseexcuteschem");
                List<java.util.Map<String, Object>> fiveControls = Lists.newArrayListWithCapacity(10);
                for (int i=0;i<num;i++){
                    LabelAp orgFieldAp = this.createColorLabelField("excuteschemext" + i, exeSchemeName.get(i),
                            "100%", 12, "#666666", "400");
                    fiveControls.add(orgFieldAp.createControl());
                }
                fiveNum.addControls(fiveControls);


                Container contentAp = this.getView().getControl("excuteschemext");
                List<java.util.Map<String, Object>> controls = Lists.newArrayListWithCapacity(10);
                for (int i=num;i<exeSchemeList.size();i++){
                    LabelAp orgFieldAp = this.createColorLabelField("excuteschemext" + i, exeSchemeName.get(i),
                            "100%", 12, "#666666", "400");
                    controls.add(orgFieldAp.createControl());
                }
                contentAp.addControls(controls);
                // The overflow container starts hidden together with packuppanel. Click listeners
                // for explanitem and packupitem are registered in registerListener.
                this.getView().setVisible(false,"packuppanel","excuteschemext");
            }else {
                Container contentAp = this.getView().getControl("excuteschemext");
                List<java.util.Map<String, Object>> controls = Lists.newArrayListWithCapacity(10);
                for (int i=0;i<exeSchemeList.size();i++){
                    LabelAp orgFieldAp = this.createColorLabelField("excuteschemext" + i, exeSchemeName.get(i),
                            "100%", 12, "#666666", "400");
                    controls.add(orgFieldAp.createControl());
                }
                contentAp.addControls(controls);
                this.getView().setVisible(false,"explanpanel","packuppanel");
            }
            // Batch mode hides the single-scheme name, time flag and scheme field, but still binds
            // the first scheme so the model has a value.
            this.getView().setVisible(false,"timeflagpanel","name","excutescheme");
            // Throws IndexOutOfBoundsException when exeIds is empty.
            this.getModel().setValue("excutescheme",exeSchemeList.get(0));
        }else {
            //单方案设置
            this.getView().setVisible(false,"explanpanel","packuppanel",
                    "excuteschemepanel","batchsetting");
            // A non-numeric executeschemeId makes Long.valueOf throw NumberFormatException; an
            // empty one leaves excutescheme unset.
            if(HRStringUtils.isNotEmpty(exeSchemeId)){
                this.getModel().setValue("excutescheme",Long.valueOf(exeSchemeId));
            }
        }
    }

    /**
     * 自定义属性label
     * @param id
     * @param name
     * @param width
     * @param fontSize
     * @param color
     * @param fontWeight
     * @return
     */
    public LabelAp createColorLabelField(String id, String name, String width, int fontSize, String color, String fontWeight) {
        // Builds label metadata only. The caller turns it into a control map with createControl
        // before adding it to a container. Id and key share the same value, so ids must be unique
        // within the form. The label has a fixed top padding of 5px, no wrapping and shrink 0, so
        // long names keep the given width rather than wrapping.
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
        // The steps run in a fixed order. The config VO is loaded before showRightConfList needs
        // it. Cards are added before chooseFirstActCard can select one. Editing is disabled and
        // IS_MODIFY reset to "false" only after the first selection has refreshed the page.
        super.afterBindData(e);
        //1.初始化动态权限配置对象，没有则生成一个新实例
        DynamicPermissionConfigVO dynamicPermissionConfigVO = queryInitDynPermissionConfig();
        //2.加载卡片列表到界面
        addAllCard();
        //3.渲染右侧列表
        showRightConfList(dynamicPermissionConfigVO);
        //4.选择第一个卡片
        chooseFirstActCard();
        //设置编辑权限
        setEditPermissionConfig(false);
        //5.隐藏右侧配置界面
        hidePermissionPageInfo();
        //设置列宽度适应
        setColumnFit();
        //记录是否点击了编辑权限
        this.getView().getPageCache().put(IS_MODIFY, "false");
    }

    @Override
    public void registerListener(EventObject e) {
        // The plugin itself is the listener for both card entries and the contentareaentry grid;
        // entryRowClick tells them apart by source type and control key.
        super.registerListener(e);
        //监听活动页签行点击
        CardEntry actEntry = this.getView().getControl("actentryentity");
        actEntry.addRowClickListener(this);
        //监听节点页签行点击
        CardEntry nodeEntry = this.getView().getControl("nodeentryentity");
        nodeEntry.addRowClickListener(this);
        //监听右侧touch标签栏的点击按钮
        this.addClickListeners("finishassessflex","finishassess","scopearea","contentarea");
        Label explanItem = this.getView().getControl("explanitem");
        //控制显示选中执行方案的执行项
        explanItem.addClickListener(this);
        Label packupItem = this.getView().getControl("packupitem");
        packupItem.addClickListener(this);
        //监听内容分录行点击
        EntryGrid areaEntry = this.getView().getControl("contentareaentry");
        areaEntry.addRowClickListener(this);
        //监听评分显示区域F7选择
        BasedataEdit scoreshowarea = this.getView().getControl("scoreshowarea");
        // Registers this plugin for F7 selection on scoreshowarea.
        scoreshowarea.addBeforeF7SelectListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        Object source = evt.getSource();
        if(source instanceof CardEntry){
            if(HRStringUtils.equals("actentryentity",((CardEntry)source).getKey())){
                // Read before dealEntryRowClickByAct, because that call works on the previously
                // selected activity and the cache still holds it at this point.
                String lastSelectActStr = this.getView().getPageCache().get(LAST_SELECT_ACT_ROW);
                //当前选中的行
                int row = evt.getRow();
                DynamicObjectCollection actEntry = this.getModel().getEntryEntity("actentryentity");
                // get(row) assumes the clicked row index is within the activity entry.
                if(actEntry != null && actEntry.get(row).getDynamicObject("activitynode") != null){
                    //多个gird控件监听，勾选时做互斥处理
                    Object pkValue = actEntry.get(row).getDynamicObject("activitynode").getPkValue();
                    // A click on the activity already cached returns early with no refresh and no
                    // content-area reselection. For example, cached "3" and a clicked row whose
                    // activity pk is 3 stop here.
                    if (!ObjectUtils.isEmpty(lastSelectActStr)){
                        long lastSelectRow = Long.parseLong(lastSelectActStr);
                        long rowId = Long.parseLong(String.valueOf(pkValue));
                        if (lastSelectRow == rowId){
                            return;
                        }
                    }
                    // Sets isactselected true only on the clicked row, so exactly one activity is
                    // flagged. dealEntryRowClickByContentArea later finds the current activity by
                    // scanning this flag.
                    for(int i = 0;i < actEntry.size();i++){
                        this.getView().getModel().setValue("isactselected", (row == i ? true : false), i);
                    }
                }
                DynamicObject activitynode = (DynamicObject) this.getModel().getValue("activitynode",row);
                //先处理上次选中的活动，注意lastSelectActRow此时还没刷新
                this.dealEntryRowClickByAct(lastSelectActStr, activitynode);
                //如果从工作流打开本页面，默认选中该节点
                String selectAct =(String)this.getView().getFormShowParameter().getCustomParam("selectAct");
                // When the page was opened with selectAct, the refresh always uses that activity
                // id, whichever card was clicked.
                if (HRObjectUtils.isEmpty(selectAct)){
                    //按当前选中的活动刷新页面
                    this.refreshPageByActNode(Long.valueOf(activitynode.getLong("id")));
                }else {
                    this.refreshPageByActNode(Long.valueOf(selectAct));
                }

                // Every activity switch returns the right panel to read-only.
                this.setEditPermissionConfig(false);
            }else if(HRStringUtils.equals("nodeentryentity",((CardEntry)source).getKey())){
                String lastSelectRowStr = this.getView().getPageCache().get(LAST_SELECT_NODE_ROW);
                //当前选中的节点行
                int row = evt.getRow();
                DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("nodeentryentity");
                // Here the comparison is by row index, not by primary key; clicking the cached row
                // again returns early.
                if (!ObjectUtils.isEmpty(lastSelectRowStr)){
                    int lastSelectRow = Integer.parseInt(lastSelectRowStr);
                    if(lastSelectRow == row){
                        return;
                    }
                }
                // Makes isnodeselected exclusive. The visibility helpers for the formulate and
                // other activities read it to find the current flow node.
                for(int i = 0;i < nodeEntry.size();i++){
                    this.getView().getModel().setValue("isnodeselected", (row == i ? true : false), i);
                }
                //先处理上次选中的节点，注意lastSelectNodeRow此时还没刷新
                this.dealEntryRowClickByNode(lastSelectRowStr, row, nodeEntry);

            }
            // 默认定位第一行
            this.getView().getPageCache().put(ISCLICKACTORNODE,"false");
            // After any card click, row 0 of the content area is selected and its click is fired.
            // This re-enters entryRowClick with the EntryGrid as source, so the checkbox
            // visibility is recomputed for the new activity or node.
            EntryGrid entryGrid = (EntryGrid)this.getControl("contentareaentry");
            entryGrid.selectRows(0);
            entryGrid.entryRowClick(0);

        }else if(source instanceof EntryGrid){
            //点击了内容区域分组分录行
            if(HRStringUtils.equals("contentareaentry",((EntryGrid)source).getKey())){
                // Only the contentareaentry grid is handled; other grids that route here are
                // ignored.
                this.dealEntryRowClickByContentArea();
            }

        }
    }


    /**
     * 行点击点击了内容区域分组行
     */
    private void dealEntryRowClickByContentArea(){
        // Works from the grid's current selection rather than from the event row, so it also runs
        // correctly when triggered by the programmatic entryRowClick(0) above.
        EntryGrid entryGrid = (EntryGrid)this.getControl("contentareaentry");
        int [] selectRows = entryGrid.getSelectRows();
        // With nothing selected it selects row 0 and fires its click, which re-enters this method.
        // The return keeps selectRows[0] from being read on an empty array.
        if (selectRows.length == 0){
            entryGrid.selectRows(0);
            entryGrid.entryRowClick(0);
            return;
        }
        DynamicObjectCollection contentareaEntrys = entryGrid.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry");
        if(contentareaEntrys != null && !contentareaEntrys.isEmpty()){

            // Only the first selected row is used; an index outside the entry collection skips all
            // processing.
            if(selectRows[0] >= 0 && selectRows[0] < contentareaEntrys.size()){
                DynamicObject areaContent = contentareaEntrys.get(selectRows[0]);
                // Field handling for the area runs for every activity, before any visibility rule
                // below.
                this.dealContentFieldByAreaId(areaContent,selectRows[0]);
                String lastSelectActStr = this.getView().getPageCache().get(LAST_SELECT_ACT_ROW);
                // Falls back to the selectAct parameter when no activity was cached. One of the
                // two must hold a numeric id, or Long.parseLong throws.
                if(HRStringUtils.isEmpty(lastSelectActStr)){
                    lastSelectActStr = (String)this.getView().getFormShowParameter().getCustomParam("selectAct");
                }
                long lastSelectRow = Long.parseLong(lastSelectActStr);
                //评估结束当前无交互
                if(lastSelectRow == PassNodeConstants.EVALUATION_COMPLETED){
                    //不可编辑勾选项
                    this.getView().setVisible(Boolean.FALSE, new String[] {"fieldmodifyitem"});
                    this.getView().setVisible(Boolean.FALSE, new String[] {"fieldmustinputitem"});
                }else {
                    DynamicObject actNode = null;
                    DynamicObjectCollection actentryentity = this.getModel().getEntryEntity("actentryentity");


                    // Finds the current activity from the isactselected flag set in entryRowClick.
                    // With no flagged row, actId stays 0 and none of the branches below apply.
                    if(actentryentity != null){
                        for(DynamicObject act : actentryentity){
                            if(act.getBoolean("isactselected")){
                                actNode = act.getDynamicObject("activitynode");
                                break;
                            }
                        }
                    }

                    long actId = actNode != null?actNode.getLong("id"):0l;
                    String selectAct = (String) this.getView().getFormShowParameter().getCustomParam("selectAct");
                    // As in entryRowClick, the selectAct parameter overrides the flagged activity.
                    if (!HRObjectUtils.isEmpty(selectAct)){
                        actId = Long.parseLong(selectAct);
                    }
                    //指定业务的字段有默认配置 (目标设置，考核评估，绩效结果确认)
                    if(actId == PassNodeConstants.SET_INDICATOR ||actId == PassNodeConstants.EVALUATE_PERF||
                            actId == PassNodeConstants.CONFIRM_PERFRESULT){
                        if(contentareaEntrys.size()>0){
                            DynamicObjectCollection fieldEntry =
                                    contentareaEntrys.get(selectRows[0]).getDynamicObjectCollection("contentfieldentry");
                            // Areas without content fields get no visibility change and no view
                            // refresh.
                            if(fieldEntry != null && fieldEntry.size() > 0){
                                // The area page id, not the row index, decides which checkboxes
                                // appear.
                                long areaId = areaContent.getLong("areapageid");
                                // Routing by actId: CONFIRM_PERFRESULT hides both field
                                // checkboxes, actId 1 goes to the formulate rules, and any other
                                // of the three listed activities goes to
                                // dealContentAreaFieldForOtherAct.
                                if(actId == PassNodeConstants.CONFIRM_PERFRESULT){
                                    //不可编辑勾选项
                                    this.getView().setVisible(Boolean.FALSE, new String[] {"fieldmodifyitem"});
                                    this.getView().setVisible(Boolean.FALSE, new String[] {"fieldmustinputitem"});
                                } else if (actId == 1){
                                    this.dealContentAreaFieldFormulateAct(areaId);
                                }
                                else {
                                    this.dealContentAreaFieldForOtherAct(areaId);
                                }
                                // Runs after visibility is set, and uses the row index to sync
                                // field editability with the area's modify flag. Both entry grids
                                // are then refreshed so the client shows the changed values.
                                this.syncFieldEditEnableByAreaModify(selectRows[0]);
                                this.getView().updateView("contentfieldentry");
                                this.getView().updateView("scopeareaentry");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 制定绩效业务绩效设置
     * @param areaId
     */
    private void dealContentAreaFieldFormulateAct(long areaId) {
        // Finds the flow node from the isnodeselected flag set in entryRowClick. With no flagged
        // node the id is 0, and the lookup result then decides the branch.
        DynamicObject flowNode = null;
        DynamicObjectCollection nodeentryentity = this.getModel().getEntryEntity("nodeentryentity");
        if(nodeentryentity != null){
            for(DynamicObject node : nodeentryentity){
                if(node.getBoolean("isnodeselected")){
                    flowNode = node.getDynamicObject("flownode");
                    break;
                }
            }
        }
        //流程节点id
        long flowNodeId = flowNode != null?flowNode.getLong("id"):0l;
        // A new service instance is created on every call; no state is kept between clicks.
        FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = new FlowDefNodeEntityService();
        DynamicObject flowDefNode = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(Long.valueOf(flowNodeId));
        long nodeTypeId = 0L;
        if(flowDefNode!=null){
            // Assumes a found node definition always has a nodetype, since getLong is called on it
            // without a null check.
            DynamicObject nodetype = flowDefNode.getDynamicObject("nodetype");
             nodeTypeId = nodetype.getLong("id");
        }
        //如果节点类型为指标确认 不可编辑勾选项
        if (nodeTypeId == NodeTypeConstants.INDICATOR_CONFIRM){
            // For an indicator-confirm node all three checkboxes are hidden, including the
            // area-level one.
            this.getView().setVisible(Boolean.FALSE, new String[] {"areamodifyitem"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"fieldmodifyitem"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"fieldmustinputitem"});
        }
        else if (nodeTypeId == NodeTypeConstants.INDICATOR_AUDIT){
            // For an indicator-audit node the role setting of that node decides; see
            // dealContentAreaFieldForIndicatorAudit.
            this.dealContentAreaFieldForIndicatorAudit(areaId, flowNodeId);
        }else {
            //分组1只显示分组修改项，其他分组同时显示字段勾选项
            if (areaId == 1){
                // Area 1 offers only the area-level modify option. For example, areaId 1 shows
                // areamodifyitem and hides both field items, while areaId 2 shows all three.
                this.getView().setVisible(Boolean.TRUE, new String[] {"areamodifyitem"});
                this.getView().setVisible(Boolean.FALSE, new String[] {"fieldmodifyitem"});
                this.getView().setVisible(Boolean.FALSE, new String[] {"fieldmustinputitem"});
            }else{
                this.getView().setVisible(Boolean.TRUE, new String[] {"areamodifyitem"});
                this.getView().setVisible(Boolean.TRUE, new String[] {"fieldmodifyitem"});
                this.getView().setVisible(Boolean.TRUE, new String[] {"fieldmustinputitem"});
            }
        }
    }

    private void dealContentAreaFieldForIndicatorAudit(long areaId,long flowNodeId) {
        // Only the first role returned for the node is consulted. If the node has no roles, no
        // visibility is changed, and the checkboxes keep whatever state the previous click left.
        FlowDefRoleEntityService FLOWDEFROLE_ENTITY_SERVICE = new FlowDefRoleEntityService();
        DynamicObject[] defRoleByDefNode = FLOWDEFROLE_ENTITY_SERVICE.getDefRoleByDefNodeId(flowNodeId);
        //默认不可修改
        boolean reviewercanedit = false;
        if(defRoleByDefNode != null && defRoleByDefNode.length > 0){
            // reviewercanedit true follows the same area rules as the default formulate branch:
            // area 1 shows only areamodifyitem. False hides all three checkboxes.
            reviewercanedit = defRoleByDefNode[0].getBoolean("reviewercanedit");
            //可编辑
            if(reviewercanedit){
                this.getView().setVisible(Boolean.TRUE, new String[] {"areamodifyitem"});
                if (areaId == 1){
                    this.getView().setVisible(Boolean.FALSE, new String[] {"fieldmodifyitem"});
                    this.getView().setVisible(Boolean.FALSE, new String[] {"fieldmustinputitem"});
                }else{
                    this.getView().setVisible(Boolean.TRUE, new String[] {"fieldmodifyitem"});
                    this.getView().setVisible(Boolean.TRUE, new String[] {"fieldmustinputitem"});
                }

            }
            //不可编辑
            else {
                this.getView().setVisible(Boolean.FALSE, new String[] {"areamodifyitem"});
                this.getView().setVisible(Boolean.FALSE, new String[] {"fieldmodifyitem"});
                this.getView().setVisible(Boolean.FALSE, new String[] {"fieldmustinputitem"});
            }
        }


    }

    /**
     * 当前流程节点非绩效设置
     * @param areaId
     */
    private void dealContentAreaFieldForOtherAct(long areaId) {
        // Same node lookup as the formulate case, but these rules never touch areamodifyitem, so
        // that checkbox keeps its previous visibility.
        DynamicObject flowNode = null;
        DynamicObjectCollection nodeentryentity = this.getModel().getEntryEntity("nodeentryentity");
        if(nodeentryentity != null){
            for(DynamicObject node : nodeentryentity){
                if(node.getBoolean("isnodeselected")){
                    flowNode = node.getDynamicObject("flownode");
                    break;
                }
            }
        }
        //流程节点id
        long flowNodeId = flowNode != null?flowNode.getLong("id"):0l;
        FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = new FlowDefNodeEntityService();
        // flowNodeId 0 is passed through when no node row is flagged; with no definition returned,
        // nodeTypeId stays 0 and the default branch applies.
        DynamicObject flowDefNode = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(Long.valueOf(flowNodeId));
        long nodeTypeId = 0L;
        if(flowDefNode!=null){
            DynamicObject nodetype = flowDefNode.getDynamicObject("nodetype");
            nodeTypeId = nodetype.getLong("id");
        }
        //批量调整总分、批量评估总分节点仅分组5显示字段勾选项
        if(nodeTypeId == NodeTypeConstants.BATCH_ADJUSTSUMSCORE ||nodeTypeId == NodeTypeConstants.BATCH_EVALUSUMSCORE ){
            // On the batch adjust-total and batch evaluate-total nodes only area 5 shows the field
            // checkboxes. For example, areaId 5 shows both, while areaId 3 hides both.
            if(areaId == 5){
                this.getView().setVisible(Boolean.TRUE, new String[] {"fieldmodifyitem"});
                this.getView().setVisible(Boolean.TRUE, new String[] {"fieldmustinputitem"});
            }else {
                this.getView().setVisible(Boolean.FALSE, new String[] {"fieldmodifyitem"});
                this.getView().setVisible(Boolean.FALSE, new String[] {"fieldmustinputitem"});
            }
        }
        else {
            // On other nodes every area except area 1 shows the field checkboxes, matching the
            // formulate rule for area 1.
            if (areaId == 1){
                this.getView().setVisible(Boolean.FALSE, new String[] {"fieldmodifyitem"});
                this.getView().setVisible(Boolean.FALSE, new String[] {"fieldmustinputitem"});
            }else{
                this.getView().setVisible(Boolean.TRUE, new String[] {"fieldmodifyitem"});
                this.getView().setVisible(Boolean.TRUE, new String[] {"fieldmustinputitem"});
            }
        }
    }

}
