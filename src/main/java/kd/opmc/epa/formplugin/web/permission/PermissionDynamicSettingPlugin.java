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
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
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
                if ((actEntry != null) && (((DynamicObject)actEntry.get(row)).getDynamicObject("activitynode")!=null) ){
                    Object pkValue = ((DynamicObject)actEntry.get(row)).getDynamicObject("activitynode").getPkValue();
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

}
