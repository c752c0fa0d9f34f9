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
import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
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
import kd.bos.form.events.AfterDoOperationEventArgs;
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
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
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
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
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
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

/**
 * 活动权限配置表单插件
 *
 */
public final class ActivityPermissionSetFormPlugin extends HRDataBaseEdit implements RowClickEventListener,BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(PermissionDynamicSettingPlugin.class);
    /**
     * Static helper shared by all instances, bound to epa_dynamicpermission; used only on the
     * workflow path to reload the assess form, workflow and execute scheme of a permission.
     *
     * Shared static helper over "epa_dynamicpermission". It is only used on the single-save path
     * when the form was opened from "Process" or "WorkFlow", to reload the assess form, execution
     * scheme and perf workflow of the stored record.
     */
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
        // the loading below fills fields by code, so propertyChanged is muted as on a card click
        this.getView().getPageCache().put(ISCLICKACTORNODE, "true");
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
        this.getView().getPageCache().put(ISCLICKACTORNODE, "false");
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

    /*
     * Drives a settings form that configures, for each evaluation activity and each workflow node,
     * which evaluation-form content areas and fields are shown, editable or required, and which scope
     * rows apply. The two row-click handlers, dealEntryRowClickByAct and dealEntryRowClickByNode,
     * first save the outgoing selection and then reload the content settings and scope rows for the
     * new one. State is carried between clicks in the page cache as strings: the selected activity and
     * node rows, a click flag, a JSON map of workflow values per activity, and a JSON map of
     * serialized scope rows per node. The refreshPageByActNode methods only change visibility, tips
     * and styles to suit the activity type.
     *
     * Implements the platform's row-click and F7-selection listener interfaces. The private methods
     * below keep the page-cache keys lastSelectActRow, lastSelectNodeRow, isClickActOrNode,
     * workFlowNodeMapPageCache and evalulatescope consistent from one click to the next.
     */

    /**
     * 当评估表单内容区域的显示或修改被关闭时，将相关字段设置为跟随区域，并同步字段设置列的可编辑状态
     */
    private void syncFieldEditEnableByAreaModify(int areaRow) {
        // Both flags are read from the given area row. A null value counts as closed, so a row
        // that has no value yet still forces its switchable fields to area-about.
        Boolean areaDisplay = (Boolean) this.getModel().getValue("areadisplayitem", areaRow);
        Boolean areaModify = (Boolean) this.getModel().getValue("areamodifyitem", areaRow);
        boolean displayClosed = areaDisplay == null || !areaDisplay;
        boolean modifyClosed = areaModify == null || !areaModify;
        ((IEntryOperate) this.getModel()).setEntryCurrentRowIndex("contentareaentry", areaRow);
        DynamicObjectCollection fieldEntries = this.getModel().getEntryEntity("contentfieldentry");
        if (fieldEntries != null) {
            for (int i = 0; i < fieldEntries.size(); i++) {
                // Only the two switchable display choices are rewritten to area-about. For
                // example, with area display off, a field set to open-can-close becomes
                // area-about, while any other display setting is left as it is.
                if (displayClosed) {
                    String disSetting = (String) fieldEntries.get(i).get("fielddissettings");
                    if (FieldDisplayEnum.OPEN_CAN_CLOSE.getValue().equals(disSetting)
                            || FieldDisplayEnum.CLOSE_CAN_OPEN.getValue().equals(disSetting))
                        this.getModel().setValue("fielddissettings", FieldDisplayEnum.AREA_ABOUT.getValue(), i, areaRow);
                }
                // Closing modification rewrites both the update setting and the required setting,
                // because the required column is disabled together with the modify column below.
                if (modifyClosed) {
                    String fieldUpSetting = (String) fieldEntries.get(i).get("fieldupsettings");
                    if (FieldUpdateEnum.OPEN_CAN_CLOSE.getValue().equals(fieldUpSetting)
                            || FieldUpdateEnum.CLOSE_CAN_OPEN.getValue().equals(fieldUpSetting))
                        this.getModel().setValue("fieldupsettings", FieldUpdateEnum.AREA_ABOUT.getValue(), i, areaRow);
                    String requiredSetting = (String) fieldEntries.get(i).get("requiredsettings");
                    if (FieldRequiredEnum.OPEN_CAN_CLOSE.getValue().equals(requiredSetting)
                            || FieldRequiredEnum.CLOSE_CAN_OPEN.getValue().equals(requiredSetting))
                        this.getModel().setValue("requiredsettings", FieldRequiredEnum.AREA_ABOUT.getValue(), i, areaRow);
                }
            }
        }
        // The columns are enabled again when the area is reopened, but values already switched to
        // area-about are not restored to their earlier choice.
        this.getView().setEnable(Boolean.valueOf((!displayClosed)), new String[] { "fielddisplayitem" });
        // The required column follows the modify flag, not the display flag.
        this.getView().setEnable(Boolean.valueOf((!modifyClosed)), new String[] { "fieldmodifyitem", "fieldmustinputitem" });
    }

    /**
     * 节点切换操作
     * 
     * @param lastSelectRowStr 上一次选择的节点
     * @param row              现在选择的节点行号
     * @param nodeEntry        节点分录实体
     */
    private void dealEntryRowClickByNode(String lastSelectRowStr, int row, DynamicObjectCollection nodeEntry) {
        // Marks in the page cache that a node switch has happened. The flag is set to "true" and
        // nothing in this method resets it.
        this.getView().getPageCache().put("isClickActOrNode", "true");
        // Nothing is saved or loaded when the node list is empty or no node was selected before;
        // in that case only the new row index is recorded at the end.
        if (CollectionUtils.isNotEmpty(nodeEntry) && HRStringUtils.isNotEmpty(lastSelectRowStr)) {
            // lastSelectRowStr is a row index into nodeEntry, not a node id. The outgoing node's
            // settings must be saved under its flownode id before the form rows are replaced with
            // the new node's data.
            String lastNodeId = nodeEntry.get(Integer.parseInt(lastSelectRowStr)).getString("flownode.id");
            saveLastPermissSetting(null,lastNodeId);
            long newNodeId = Long.parseLong(nodeEntry.get(row).getString("flownode.id"));
            dealContentAreaAndFieldSetter(null, false, newNodeId);
            // Scope rows are restored from the evalulatescope cache unless the current activity
            // key is "1". When it is "1", they are restored only if the form was opened with a
            // selectAct parameter that is present and not "1".
            if (!"1".equals(this.getPageCache().get("lastSelectActRow"))) {
                evalulateScopePermissionsSet(null, newNodeId, false);
            } else {
                String selectAct = (String) this.getView().getFormShowParameter().getCustomParam("selectAct");
                if (!(HRObjectUtils.isEmpty(selectAct) || "1".equals(selectAct))){
                    evalulateScopePermissionsSet(null, newNodeId, false);
                }
            }
        }
        // Recorded even when nothing was saved, so that the next click saves the settings under
        // this row.
        this.getView().getPageCache().put("lastSelectNodeRow", String.valueOf(row));
    }

    /**
     * 评估活动切换操作
     * 
     * @param lastSelectActStr 上一次选择的评估活动
     * @param activitynode     评估活动行实体
     */
    private void dealEntryRowClickByAct(String lastSelectActStr, DynamicObject activitynode) {
        // An empty previous activity means this is the first selection, so only the cache keys are
        // initialized and nothing is saved or rebuilt.
        if (ObjectUtils.isEmpty(lastSelectActStr)) {
            Object fromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
            // When the form is opened from the workflow, the activity key comes from the selectAct
            // show parameter instead of the clicked row's id.
            if (!HRObjectUtils.isEmpty(fromWhere) && fromWhere.equals("WorkFlow")) {
                String selectAct = (String) this.getView().getFormShowParameter().getCustomParam("selectAct");
                this.getView().getPageCache().put("lastSelectActRow", selectAct);
            } else {
                this.getView().getPageCache().put("lastSelectActRow", activitynode.getString("id"));
            }
            this.getView().getPageCache().put("lastSelectNodeRow", "0");
        } else {
            String lastNodeKey = "";
            // Saves the outgoing activity's settings, passing an empty node key, before anything
            // on the form is rebuilt.
            saveLastPermissSetting(lastSelectActStr, lastNodeKey);
            this.getView().getPageCache().put("isClickActOrNode", "true");
            // For every activity except CONFIRM_PERFRESULT, the current workflow value is stored
            // under the outgoing activity's key, and then the workflow and node cards are rebuilt
            // for the new activity. The confirm activity skips this step entirely.
            if (activitynode.getLong("id") != PassNodeConstants.CONFIRM_PERFRESULT) {
                String workflowMapString = this.getView().getPageCache().get("workFlowNodeMapPageCache");
                // The map is rewritten as a whole: it is parsed, updated for lastSelectActStr and
                // stored back, so entries saved earlier for other activities are kept.
                Map<String, Object> workflowMap = JSON.parseObject(workflowMapString, Map.class);
                workflowMap.put(lastSelectActStr, this.getModel().getValue("workflow"));
                String newworkflowMapString = JSON.toJSONString(workflowMap);
                this.getView().getPageCache().put("workFlowNodeMapPageCache", newworkflowMapString);
                buildWorkFlow(activitynode.getLong("id"));
                addNodeCard();
            }
            // Updated before the scope check below, so that check compares the new activity's id
            // against "1".
            this.getView().getPageCache().put("lastSelectActRow", activitynode.getString("id"));
            this.getView().getPageCache().put("lastSelectNodeRow", "0");
            String selectedNodeKey = "";
            // The confirm activity uses the fixed key "8" instead of a node list. Other activities
            // use the first node's flownode id, which matches lastSelectNodeRow being reset to row
            // 0. With an empty node list the key stays empty and no settings are loaded.
            if (activitynode.getLong("id") == PassNodeConstants.CONFIRM_PERFRESULT) {
                selectedNodeKey = "8";
            } else {
                DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("nodeentryentity");
                if (CollectionUtils.isNotEmpty(nodeEntry)) {
                    int nodeIndex = 0;
                    String newNodeId = nodeEntry.get(nodeIndex).getString("flownode.id");
                    selectedNodeKey = newNodeId;
                }
            }
            if (HRStringUtils.isNotEmpty(selectedNodeKey)) {
                dealContentAreaAndFieldSetter(null, false, Long.valueOf(selectedNodeKey));
                if (!"1".equals(this.getPageCache().get("lastSelectActRow"))) {
                    evalulateScopePermissionsSet(null, Long.valueOf(selectedNodeKey), false);
                }
            }
        }

        // Runs on both first and later selections. When SET_INDICATOR or EVALUATE_PERF has no
        // nodes, the content and scope rows are cleared so that rows from the previous selection
        // do not stay on screen.
        DynamicObjectCollection nodeEntryForVisible = this.getModel().getEntryEntity("nodeentryentity");
        if (CollectionUtils.isEmpty(nodeEntryForVisible) && (activitynode.getLong("id") == PassNodeConstants.SET_INDICATOR
                || activitynode.getLong("id") == PassNodeConstants.EVALUATE_PERF)) {
            this.getModel().deleteEntryData("contentareaentry");
            this.getModel().deleteEntryData("scopeareaentry");
        }
    }

    /**
     * 评估范围权限设置：首次加载时缓存各节点的范围区域并填充当前节点，否则从缓存恢复当前节点的范围区域
     */
    private void evalulateScopePermissionsSet(DynamicPermissionConfigVO dynamicPermissionConfigVO, Long nodeId,
            Boolean isFirst) {
        IEntryOperate entryOperate = (IEntryOperate) this.getModel();
        this.getModel().getEntryEntity("scopeareaentry");
        // Rows are always cleared first, so every early return below leaves the scope entry empty
        // rather than showing another node's rows.
        entryOperate.deleteEntryData("scopeareaentry");
        if (isFirst) {
            // On first load, each node in the VO has its scope rows serialized into one JSON map
            // keyed by the node id string. Later switches then restore rows from the page cache
            // without going back to the VO.
            HashMap<String, String> permissMap = new HashMap<String, String>(16);
            this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry");
            // The new epa_act_permissionsetting object only supplies row objects of the
            // scopeareaentry type; it is not saved here.
            DynamicObject permobj = BusinessDataServiceHelper.newDynamicObject("epa_act_permissionsetting");
            DynamicObjectCollection contentareaColl = permobj.getDynamicObjectCollection("scopeareaentry");
            for (Map.Entry<Long, List<ScopeAreaEntry>> entry : dynamicPermissionConfigVO.getScopeAreaEntriesMap()
                    .entrySet()) {
                List<DynamicObject> scopeList = new ArrayList<DynamicObject>(10);
                // Sorting is done in place, and only when the first entry has a seq.
                if (!HRObjectUtils.isEmpty(entry.getValue()) && entry.getValue().size() > 0
                        && entry.getValue().get(0).getSeq() != null) {
                    entry.getValue().sort(Comparator.comparingInt(ScopeAreaEntry::getSeq));
                }
                for (int i = 0; i < entry.getValue().size(); i++) {
                    DynamicObject dynamicObject = contentareaColl.addNew();
                    ScopeAreaEntry scopeAreaEntry = entry.getValue().get(i);
                    dynamicObject.set("score", scopeAreaEntry.getScoreContentId());
                    dynamicObject.set("scope", scopeAreaEntry.getScoreShowAreaId());
                    // scopeseq is the position after sorting, not the original seq. For example,
                    // seqs 5, 2, 9 sort to 2, 5, 9 and are stored as 0, 1, 2.
                    dynamicObject.set("scopeseq", i);
                    scopeList.add(dynamicObject);
                }
                // Serialized with the form's own scopeareaentry type so that the deserialize call
                // in the else branch can read it back with the same type.
                String areaListStr = DynamicObjectSerializeUtil.serialize(scopeList.toArray(),
                        this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry")
                                .getDynamicObjectType());
                permissMap.put(String.valueOf(entry.getKey()), areaListStr);
            }
            String selectActMap = JSON.toJSONString(permissMap);
            this.getView().getPageCache().put("evalulatescope", selectActMap);
            // The current node's rows are then written directly to the form. A node with no
            // entries leaves the entry empty.
            List<ScopeAreaEntry> scopeAreaEntryS = dynamicPermissionConfigVO.getScopeAreaEntriesMap().get(nodeId);
            if (null == scopeAreaEntryS || HRObjectUtils.isEmpty(scopeAreaEntryS) || scopeAreaEntryS.size() == 0) {
                return;
            }
            if (scopeAreaEntryS.get(0).getSeq() != null) {
                scopeAreaEntryS.sort(Comparator.comparingInt(ScopeAreaEntry::getSeq));
            }
            for (int i = 0; i < scopeAreaEntryS.size(); i++) {
                int row = entryOperate.createNewEntryRow("scopeareaentry");
                // scorecontent and score receive the same content id, and scoreshowarea and scope
                // receive the same area id.
                this.getModel().setValue("scorecontent", scopeAreaEntryS.get(i).getScoreContentId(), row);
                this.getModel().setValue("scoreshowarea", scopeAreaEntryS.get(i).getScoreShowAreaId(), row);
                this.getModel().setValue("score", scopeAreaEntryS.get(i).getScoreContentId(), row);
                this.getModel().setValue("scope", scopeAreaEntryS.get(i).getScoreShowAreaId(), row);
                this.getModel().setValue("scopeseq", i, row);
            }
            this.getView().updateView("scopeareaentry");
        } else {
            // On later calls, the node's serialized rows are looked up by nodeId.toString(), which
            // matches the String.valueOf keys written on first load. A missing or empty value
            // returns with no rows.
            String selectMapString = this.getView().getPageCache().get("evalulatescope");
            Map<String, String> permissMap = JSON.parseObject(selectMapString, Map.class);
            if (StringUtils.isEmpty(permissMap.get(nodeId.toString()))) {
                return;
            }
            Object[] cacheScopeEntry = DynamicObjectSerializeUtil.deserialize(permissMap.get(nodeId.toString()),
                    this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry")
                            .getDynamicObjectType());
            if (null == cacheScopeEntry) {
                return;
            }
            for (int i = 0; i < cacheScopeEntry.length; i++) {
                int row = entryOperate.createNewEntryRow("scopeareaentry");
                this.getModel().setValue("scorecontent", ((DynamicObject) cacheScopeEntry[i]).get("score"), row);
                this.getModel().setValue("scoreshowarea", ((DynamicObject) cacheScopeEntry[i]).get("scope"), row);
                this.getModel().setValue("score", ((DynamicObject) cacheScopeEntry[i]).get("score"), row);
                this.getModel().setValue("scope", ((DynamicObject) cacheScopeEntry[i]).get("scope"), row);
                // The cached scopeseq is copied exactly as stored, so the order fixed on first
                // load is kept.
                this.getModel().setValue("scopeseq", ((DynamicObject) cacheScopeEntry[i]).get("scopeseq"), row);
            }
        }
    }

    /**
     * 按评估活动刷新页面布局
     */
    private void refreshPageByActNode(Long actId) {
        // actId is compared as a number: 1 selects the formulate layout, CONFIRM_PERFRESULT
        // selects the confirm layout, and any other id selects the general layout.
        if (actId == 1L) {
            refreshPageByActNodeFormulate();
        } else if (actId.equals(PassNodeConstants.CONFIRM_PERFRESULT)) {
            refreshPageByActNodeConfirm();
        } else {
            refreshPageByActNodeOther();
        }

        // Applied after every layout: a background color on finishassessflex and a font color on
        // finishassess.
        Map<String, Object> bcstyle = new HashMap<String, Object>(16);
        bcstyle.put("bc", "#ffffff");
        Map<String, Object> fcstyle = new HashMap<String, Object>(16);
        fcstyle.put("fc", "#212121");
        this.getView().updateControlMetadata("finishassessflex", bcstyle);
        this.getView().updateControlMetadata("finishassess", fcstyle);
    }

    private void refreshPageByActNodeOther() {
        // The workflow, the node list and the field modify and required columns are shown, while
        // the area modify column is hidden.
        this.getView().setVisible(true, new String[] { "workflow" });
        this.getView().setVisible(true, new String[] { "nodeentryentity" });
        this.getView().setVisible(false, new String[] { "areamodifyitem" });
        this.getView().setVisible(true, new String[] { "fieldmodifyitem" });
        this.getView().setVisible(true, new String[] { "fieldmustinputitem" });
        this.getView().setVisible(false, new String[] { "flexpanelap11" });
        this.getView().setVisible(true, new String[] { "contentarea" });
        this.getView().setVisible(true, new String[] { "scopearea" });
        this.getView().setVisible(true, new String[] { "flexpanelap21" });
        this.getView().setVisible(true, new String[] { "tabpageap" });
        // Clicking the scope label and activating tabpageap opens the scope tab by default.
        Label label = (Label) this.getView().getControl("scopearea");
        label.click();
        Tab tabap = (Tab) this.getView().getControl("tabap");
        tabap.activeTab("tabpageap");
        // Tips are added to both containers on every call.
        AdvContainer advcon = (AdvContainer) this.getControl("advconap");
        Tips tipsall = new Tips();
        tipsall.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域在当前节点的显示权限", "ActivityPermissionSetFormPlugin_0", "opmc-epa-formplugin")));
        tipsall.setType("text");
        advcon.addTips(tipsall);
        AdvContainer advcon1 = (AdvContainer) this.getControl("advconap1");
        Tips tipsall1 = new Tips();
        tipsall1.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域内字段在当前节点的显示、编辑、必填权限", "ActivityPermissionSetFormPlugin_1", "opmc-epa-formplugin")));
        tipsall1.setType("text");
        advcon1.addTips(tipsall1);

        Map<String, Object> otherbcstyle = new HashMap<String, Object>(16);
        otherbcstyle.put("bc", "#f3f5f8");
        this.getView().updateControlMetadata("flexpanelap8", otherbcstyle);
    }

    /**
     * In the confirm layout there is no workflow or node list, and the modify and required columns
     * are hidden, so only the display columns remain.
     */
    private void refreshPageByActNodeConfirm() {
        this.getView().setVisible(false, new String[] { "workflow" });
        this.getView().setVisible(false, new String[] { "nodeentryentity" });
        this.getView().setVisible(false, new String[] { "areamodifyitem" });
        this.getView().setVisible(false, new String[] { "fieldmodifyitem" });
        this.getView().setVisible(false, new String[] { "fieldmustinputitem" });
        this.getView().setVisible(true, new String[] { "flexpanelap11" });
        Label resultLab = (Label) this.getControl("labelap6");
        resultLab.setText(ResManager.loadKDString("控制结果确认被考核人的评估记录、评估表单内容、汇总信息区内容。",
                "ActivityPermissionSetFormPlugin_2", "opmc-epa-formplugin"));
        AdvContainer advcon = (AdvContainer) this.getControl("advconap");
        Tips tipsall = new Tips();
        tipsall.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域在当前节点的显示权限", "ActivityPermissionSetFormPlugin_0", "opmc-epa-formplugin")));
        tipsall.setType("text");
        advcon.addTips(tipsall);
        AdvContainer advcon1 = (AdvContainer) this.getControl("advconap1");
        Tips tipsall1 = new Tips();
        tipsall1.setContent(new LocaleString(ResManager.loadKDString("控制当前节点区域字段显隐。", "ActivityPermissionSetFormPlugin_3", "opmc-epa-formplugin")));
        tipsall1.setType("text");
        advcon1.addTips(tipsall1);

        // isSummary is read from the page cache as a string. Only the exact value "true" hides the
        // tab and both area labels; any other value, including an absent one, shows them with the
        // scope tab active.
        String isSummary = this.getView().getPageCache().get("isSummary");
        if ("true".equals(isSummary)) {
            this.getView().setVisible(false, new String[] { "tabpageap" });
            this.getView().setVisible(false, new String[] { "scopearea" });
            this.getView().setVisible(false, new String[] { "contentarea" });
            this.getView().setVisible(false, new String[] { "flexpanelap21" });
        } else {
            this.getView().setVisible(true, new String[] { "contentarea" });
            this.getView().setVisible(true, new String[] { "scopearea" });
            this.getView().setVisible(true, new String[] { "flexpanelap21" });
            this.getView().setVisible(true, new String[] { "tabpageap" });
            Label label = (Label) this.getView().getControl("scopearea");
            label.click();
            Tab tabap = (Tab) this.getView().getControl("tabap");
            tabap.activeTab("tabpageap");
        }
        // This layout sets a different panel background from the other two layouts.
        Map<String, Object> bcstyle = new HashMap<String, Object>(16);
        bcstyle.put("bc", "#E1EFFF");
        this.getView().updateControlMetadata("flexpanelap8", bcstyle);
    }

    /**
     * The formulate layout shows every column, including area modify. It hides the scope tab and
     * both area labels, and clicks the content label instead of the scope label.
     */
    private void refreshPageByActNodeFormulate() {
        this.getView().setVisible(true, new String[] { "workflow" });
        this.getView().setVisible(true, new String[] { "nodeentryentity" });
        this.getView().setVisible(true, new String[] { "areamodifyitem" });
        this.getView().setVisible(true, new String[] { "fieldmodifyitem" });
        this.getView().setVisible(true, new String[] { "fieldmustinputitem" });
        this.getView().setVisible(false, new String[] { "tabpageap" });
        this.getView().setVisible(false, new String[] { "scopearea" });
        this.getView().setVisible(false, new String[] { "contentarea" });
        this.getView().setVisible(false, new String[] { "flexpanelap21" });
        this.getView().setVisible(false, new String[] { "flexpanelap11" });
        Label label = (Label) this.getView().getControl("contentarea");
        label.click();
        AdvContainer advcon = (AdvContainer) this.getControl("advconap");
        Tips tipsall = new Tips();
        tipsall.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域在当前节点的显示、修改权限。",
                "ActivityPermissionSetFormPlugin_4", "opmc-epa-formplugin")));
        tipsall.setType("text");
        advcon.addTips(tipsall);
        AdvContainer advcon1 = (AdvContainer) this.getControl("advconap1");
        Tips tipsall1 = new Tips();
        tipsall1.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域内字段在当前节点的显示、编辑、必填权限",
                "ActivityPermissionSetFormPlugin_1", "opmc-epa-formplugin")));
        tipsall1.setType("text");
        advcon1.addTips(tipsall1);

        // Uses the same panel background as the general layout.
        Map<String, Object> otherbcstyle = new HashMap<String, Object>(16);
        otherbcstyle.put("bc", "#f3f5f8");
        this.getView().updateControlMetadata("flexpanelap8", otherbcstyle);
    }

    /*
     * Rebuilds a permission-setting form in three linked layers: activity cards taken from a
     * performance workflow's entries, a "workflow" combo listing the business flows for one activity,
     * and node cards for the flow chosen in that combo. addAllCard drives the order: activity cards
     * first, then the combo for the first activity that exists (node 1, then EVALUATE_PERF, then
     * SUMMARY_PERFORMANCE), then node cards read from the combo's value. State passes through the page
     * cache ("workflow", "isContainAct", "workFlowNodeMapPageCache") and through custom show
     * parameters. When "FromWhere" is "WorkFlow", flows and node ids come from the caller's parameters
     * and a distributed cache instead of the stored workflow data.
     *
     * Acts as both the form plugin and the listener for row clicks and F7 selection; every helper
     * shown here is private and works on this form's model, view and page cache.
     */

    /**
     * 选中第一个环节卡片
     */
    private void chooseFirstActCard(){

        //存在环节卡片时选中第一张，否则手动触发一次完成考核的点击事件
        String isContainAct = getView().getPageCache().get("isContainAct");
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
                        setter.addRow(new Object[]{allNodeDefs.get(i).getPkValue(), seq == i, i + 1});
                    }
                }
            }else{
                DynamicObjectCollection allNodeDefs = flowDefProcDomainService.getAllNodeDefByWorkflowId(workflowId);
                for (int i = 0; i < allNodeDefs.size(); i++) {
                    setter.addRow(new Object[]{allNodeDefs.get(i).getPkValue(), seq == i, i + 1});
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
        String workflowCache = this.getView().getPageCache().get("workflow");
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
        String workflowMapString = this.getView().getPageCache().get("workFlowNodeMapPageCache");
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
        String workflowCache = this.getView().getPageCache().get("workflow");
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
                (earlier, later) -> later));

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
            if (Arrays.stream(ids).anyMatch(actId -> actId == workEntryEntity.get(index)
                .getLong("node.id"))) {
                // Hidden entries add no card and do not set "isContainAct".
                if (workEntryEntity.get(index).getBoolean("isshow")){
                    getView().getPageCache().put("isContainAct","true");
                    long id = workEntryEntity.get(i).getLong("node.id");
                    // Each row is (node id, selected flag, display name); the name comes from
                    // nodeNameMap, so a duplicated node shows the last entry's custom name.
                    setter.addRow(new Object[]{id, seq == actseq, nodeNameMap.get(id)});
                    actseq++;
                }
            }
        }
    }

    /*
     * Edits which content areas and which of their fields are shown, editable and required for a
     * chosen workflow activity or node. propertyChanged sends each checkbox change on the area entry
     * ("contentareaentry") or the field subentry ("contentfieldentry") to a helper. The helpers keep
     * the flags consistent: turning on a stricter flag forces the looser ones on, and turning off a
     * looser flag clears the stricter ones. State is shared through the page cache: "isClickActOrNode"
     * mutes the handler while fields are filled in by code, "isModify" records user edits, and
     * "assessform", "lastSelectActRow" and "lastSelectNodeRow" hold the current selection.
     * dealAreaDisplayItemOpen rebuilds one area's field rows from the assessment form's score system
     * through ContentAreaUtils.
     *
     * Every setValue made by the helpers below fires propertyChanged again, so the cascades chain
     * through this handler until a change sets nothing new.
     */

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        // dealAreaDisplayItemOpen sets this to "true" while it bulk-writes field rows, and
        // returning here stops those writes from cascading or setting "isModify".
        String isClickActOrNode = getView().getPageCache().get("isClickActOrNode");
        if ("true".equals(isClickActOrNode)) {
            return;
        }
        // A workflow change has no entry row, so it is handled before the row index is read, then
        // editing is switched off and the per-row logic is skipped.
        if (HRStringUtils.equals(name, "workflow")) {
            ActivityPermissionSetFormPlugin.this.dealPropertyChangeByWorkFlow();
            this.setEditPermissionConfig(false);
            return;
        }
        // Only the first change-set entry is used. The index refers to the area entry for area
        // flags and to the field subentry for field flags.
        int row = args.getChangeSet()[0].getRowIndex();


        if ("areadisplayitem".equals(name)) {
            getView().getPageCache().put("isModify", "true");
            Boolean isSelect = (Boolean) this.getModel().getValue("areadisplayitem", args.getChangeSet()[0].getRowIndex());
            DynamicObjectCollection subentry = (DynamicObjectCollection) this.getModel().getEntryEntity("contentfieldentry");
            // Counts field rows whose display flag is on; a nonzero count means the subentry
            // already holds this area's fields. A row with a null flag would fail on unboxing.
            long subCount =
                    subentry.stream().filter(sub -> {
                        Boolean issubSelect = (Boolean) sub.get("fielddisplayitem");
                        return issubSelect;
                    }).count();
            if (isSelect) {
                //已有指标开启显示时不再重新加载区域
                if (subCount > 0) {
                    return;
                } else {
                    ActivityPermissionSetFormPlugin.this.dealAreaDisplayItemOpen(row);
                }
            } else {
                // Closing area display only asks for confirmation; the dialog's answer comes back
                // under the callback id "closeAreadisplay".
                ActivityPermissionSetFormPlugin.this.dealAreaDisplayItemClose(subentry);
            }
        } else if ("areamodifyitem".equals(name)) {
            getView().getPageCache().put("isModify", "true");
            Boolean isSelect = (Boolean) this.getModel().getValue("areamodifyitem", args.getChangeSet()[0].getRowIndex());
            if (isSelect) {
                // Area modify on enables the field modify and required columns and forces area
                // display on through the two-argument setValue, which carries no row index.
                this.getView().setEnable(true, new String[]{"fieldmodifyitem", "fieldmustinputitem"});
                this.getModel().setValue("areadisplayitem", true);
                ActivityPermissionSetFormPlugin.this.dealAreaModifyItemOpen(row);
            } else {
                // The close helper runs first, and only then are the field modify and required
                // columns disabled.
                ActivityPermissionSetFormPlugin.this.dealAreaModifyItemClose(row);
                this.getView().setEnable(false, new String[]{"fieldmodifyitem", "fieldmustinputitem"});
            }
        } else if ("fielddisplayitem".equals(name)) {
            getView().getPageCache().put("isModify", "true");
            Boolean isSelect = (Boolean) this.getModel().getValue("fielddisplayitem", args.getChangeSet()[0].getRowIndex());

            // Display off clears modify and required on the same field row; display on may force
            // them on, depending on the node's role.
            if (!isSelect) {
                ActivityPermissionSetFormPlugin.this.dealFieldDisplayItemClose(row);
            } else {
                ActivityPermissionSetFormPlugin.this.dealFieldDisplayItemOpen(args, row);
            }
        } else if ("fieldmodifyitem".equals(name)) {
            getView().getPageCache().put("isModify", "true");
            Boolean isSelect = (Boolean) this.getModel().getValue("fieldmodifyitem", args.getChangeSet()[0].getRowIndex());
            if (isSelect) {
                ActivityPermissionSetFormPlugin.this.dealFieldModifyItemOpen(args, row);
            } else {
                // Modify off clears only the required flag. Display is left as it is, because a
                // read-only field can still be shown.
                this.getModel().setValue("fieldmustinputitem", false, row);
            }
        } else if ("fieldmustinputitem".equals(name)) {
            getView().getPageCache().put("isModify", "true");
            Boolean isSelect = (Boolean) this.getModel().getValue("fieldmustinputitem", args.getChangeSet()[0].getRowIndex());
            // Required implies shown and editable, so both are forced on. Unchecking required
            // changes nothing else.
            if (isSelect) {
                this.getModel().setValue("fielddisplayitem", true, row);
                this.getModel().setValue("fieldmodifyitem", true, row);
            }
        } else if ("scoreshowarea".equals(name)) {
            // The chosen score area's primary key is copied into "scope" on the same
            // scopeareaentry row. "isModify" is set only when an old and a new value both exist
            // with different ids: a change from id 5 to 7 sets it, while a first pick over an
            // empty value does not.
            ChangeData changeData = args.getChangeSet()[0];
            DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            DynamicObjectCollection scopeentry = this.getModel().getEntryEntity("scopeareaentry");
            DynamicObject scopeDy = scopeentry.get(args.getChangeSet()[0].getRowIndex());
            scopeDy.set("scope", newValue != null ? newValue.getPkValue() : null);
            if (oldValue != null && newValue != null && oldValue.getLong("id") != newValue.getLong("id")) {
                getView().getPageCache().put("isModify", "true");
            }

        }
        // After any handled change the field grid is redrawn. If an area row is selected, its
        // first selected index goes to syncFieldEditEnableByAreaModify.
        getView().updateView("contentfieldentry");
        EntryGrid areaGrid = this.getControl("contentareaentry");
        int[] currentSelectRows = areaGrid != null ? areaGrid.getSelectRows() : null;
        if (currentSelectRows != null && currentSelectRows.length > 0) {
            this.syncFieldEditEnableByAreaModify(currentSelectRows[0]);
        }
    }

    /**
     * Showing a field forces its area to show too. The node used is the first row of
     * "nodeentryentity" whose isnodeselected flag is set; with no such row the id stays 0 and no
     * role lookup is made.
     */
    private void dealFieldDisplayItemOpen(PropertyChangedArgs args, int row) {

        this.getModel().setValue("areadisplayitem", true);
        DynamicObjectCollection nodeentryentity = (DynamicObjectCollection) this.getModel().getEntryEntity("nodeentryentity");
        DynamicObject flowNode = null;
        if (nodeentryentity != null) {
            for (DynamicObject node : nodeentryentity) {
                if (node.getBoolean("isnodeselected")) {
                    flowNode = node.getDynamicObject("flownode");
                    break;
                }
            }
        }
        long flowNodeId = flowNode != null
                ? flowNode.getLong("id") : 0L;
        FlowDefRoleEntityService FLOWDEFROLE_ENTITY_SERVICE = new FlowDefRoleEntityService();
        DynamicObject[] defRoleByDefNode = flowNodeId > 0L ? FLOWDEFROLE_ENTITY_SERVICE.getDefRoleByDefNodeId(Long.valueOf(flowNodeId)) : null;
        if (defRoleByDefNode != null && defRoleByDefNode.length > 0) {
            boolean reviewercanedit = false;
            // Only the first role returned for the node is consulted. If that role lets the
            // reviewer edit and the field is NORAML_EVALMODE, the field becomes editable and
            // required.
            reviewercanedit = defRoleByDefNode[0].getBoolean("reviewercanedit");
            if (reviewercanedit) {
                // The data entity of the changed row is the field subentry row, so "areafieldid"
                // identifies the field just toggled.
                long fieldId = args.getChangeSet()[0].getDataEntity().getLong("areafieldid");
                if (fieldId == AllFieldEnum.NORAML_EVALMODE.getValue()) {
                    this.getModel().setValue("fieldmodifyitem", true, row);
                    this.getModel().setValue("fieldmustinputitem", true, row);
                }
            }
        }

    }

    /**
     * Each setValue fires propertyChanged again, but false values of modify and required trigger
     * no further cascade, so the chain ends here.
     */
    private void dealFieldDisplayItemClose(int row) {
        this.getModel().setValue("fieldmodifyitem", false, row);
        this.getModel().setValue("fieldmustinputitem", false, row);
    }

    /**
     * Editing implies showing. That setValue fires the display-open path above before the rules
     * below run.
     */
    private void dealFieldModifyItemOpen(PropertyChangedArgs args, int row) {
        this.getModel().setValue("fielddisplayitem", true, row);
        DynamicObjectCollection nodeentryentity = (DynamicObjectCollection) this.getModel().getEntryEntity("nodeentryentity");
        DynamicObject flowNode = null;
        if (nodeentryentity != null) {
            for (DynamicObject node : nodeentryentity) {
                if (node.getBoolean("isnodeselected")) {
                    flowNode = node.getDynamicObject("flownode");
                    break;
                }
            }
        }
        long flowNodeId = flowNode != null
                ? flowNode.getLong("id") : 0L;
        FlowDefRoleEntityService FLOWDEFROLE_ENTITY_SERVICE = new FlowDefRoleEntityService();
        DynamicObject[] defRoleByDefNode = flowNodeId > 0L ? FLOWDEFROLE_ENTITY_SERVICE.getDefRoleByDefNodeId(Long.valueOf(flowNodeId)) : null;
        // The role lookup matches dealFieldDisplayItemOpen: first selected node row, then the
        // first role, skipped when the node id is 0.
        boolean reviewercanedit = false;
        long fieldId = args.getChangeSet()[0].getDataEntity().getLong("areafieldid");
        if (defRoleByDefNode != null && defRoleByDefNode.length > 0) {
            reviewercanedit = defRoleByDefNode[0].getBoolean("reviewercanedit");

            if (reviewercanedit) {

                // When the reviewer can edit, weight, indicator score, name, evaluation type and
                // plus/minus evaluation type all become required once they are editable.
                if (fieldId == AllFieldEnum.NORAML_WEIGHT.getValue() || fieldId == AllFieldEnum.NORAML_INDICATOR_SCORE.getValue() || fieldId == AllFieldEnum.NORAML_NAME.getValue() || fieldId == AllFieldEnum.NORAML_EVALUATION_TYPE.getValue()) {
                    this.getModel().setValue("fieldmustinputitem", true, row);
                }
                if (fieldId == AllFieldEnum.PLUS_MINUS_EVALUATION_TYPE.getValue()) {
                    this.getModel().setValue("fieldmustinputitem", true, row);
                }

            }
        }
        // SUM_OSE becomes required whenever it is made editable, whatever the node's role is.
        if (fieldId == AllFieldEnum.SUM_OSE.getValue()) {
            this.getModel().setValue("fieldmustinputitem", true, row);

        }
    }

    private void dealAreaDisplayItemClose(DynamicObjectCollection subentry) {
        // Nothing is cleared here. The OK/Cancel answer is delivered to this plugin under the id
        // "closeAreadisplay".
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("closeAreadisplay", this);

        this.getView().showConfirm(ResManager.loadKDString("关闭区域显示，该区域及区域的指标均不再显示，确定关闭？", "ActivityPermissionSetFormPlugin_5", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
    }

    /**
     * Reloads the default field settings of area row `row` for the current activity or node. It
     * does this only when the area has just been shown and none of its fields are visible.
     */
    private void dealAreaDisplayItemOpen(int row) {
        String assessFormId = this.getView().getPageCache().get("assessform");
        // Without an assessment form id in the page cache there is no score system to read, so
        // nothing is loaded.
        if (HRStringUtils.isEmpty(assessFormId)) {
            return;
        }
        AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = new AssessFormDomainService();
        DynamicObject areaForm = ASSESS_FORM_DOMAIN_SERVICE.queryScoreSystemByAssessForm(Long.parseLong(assessFormId));
        EntryGrid entryGrid = this.getControl("contentareaentry");
        // The area row's "areapageinsid" is matched against "areaconf" in the score system's
        // "areaconfentry". The loop stops at the first match, so selectAreaColls holds zero or one
        // area.
        DynamicObject selectArea = (DynamicObject) entryGrid.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry").get(row);
        DynamicObjectCollection areaColls = areaForm.getDynamicObjectCollection("areaconfentry");
        DynamicObjectCollection selectAreaColls = new DynamicObjectCollection();
        for (DynamicObject area : areaColls) {
            if (area.getLong("areaconf") == selectArea.getLong("areapageinsid")) {
                selectAreaColls.add(area);
                break;
            }
        }
        AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(selectAreaColls);
        List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>();
        // The activity normally comes from the cached last-selected activity row. When the form is
        // opened with FromWhere "WorkFlow", a non-empty "selectAct" parameter takes its place.
        String laseSelectActRow = this.getView().getPageCache().get("lastSelectActRow");
        Object fromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
        if (!HRObjectUtils.isEmpty(fromWhere)) {
            if (fromWhere.equals("WorkFlow")) {
                String selectAct = (String) this.getView().getFormShowParameter().getCustomParam("selectAct");
                if (!HRObjectUtils.isEmpty(selectAct)) {
                    laseSelectActRow = selectAct;
                }
            }
        }
        // For activity "8" or the evaluation-completed activity, areas are built without a node:
        // ids of 0 and empty role and node maps.
        if ("8".equals(laseSelectActRow) || String.valueOf(PassNodeConstants.EVALUATION_COMPLETED).equals(laseSelectActRow)) {
            ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls, Long.valueOf(Long.parseLong(laseSelectActRow)),
                    areaCollBO, 0L, 0L, Maps.newHashMap(), Maps.newHashMap());
            // When the score system gives nothing and the area is employee info or summary, those
            // areas are built from the assessment form instead. Only entries whose areapageid
            // equals the selected area's are kept.
            if (contentAreaEntryList.isEmpty()) {
                long selectedAreaPageId = selectArea.getLong("areapageid");
                if (selectedAreaPageId == AreaEnum.EMPINFO.getValue() || selectedAreaPageId == AreaEnum.SUM.getValue()) {
                    DynamicObject empAndSumForm = ASSESS_FORM_DOMAIN_SERVICE.queryAssessForm(Long.parseLong(assessFormId));
                    EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
                    ContentAreaUtils.processEmpAndSumArea(contentAreaEntryList, empSumBO,
                            Long.parseLong(laseSelectActRow), 0L, 0L, Maps.newHashMap(), Maps.newHashMap());
                    long areaPageId = selectedAreaPageId;
                    contentAreaEntryList = contentAreaEntryList.stream().filter(e -> e.getAreapageId() !=null && e.getAreapageId() == areaPageId)
                            .collect(Collectors.toList());
                }
            }
        } else {
            // Any other activity needs the node entry and a cached node row; without both, the
            // list stays empty and the area's fields are left unchanged.
            DynamicObjectCollection nodeEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection
                    ("nodeentryentity");
            String laseSelectNodeRow = this.getView().getPageCache().get("lastSelectNodeRow");
            if (CollectionUtils.isNotEmpty(nodeEntry) && HRStringUtils.isNotEmpty(laseSelectNodeRow)) {
                // The cached node row index picks the row whose "flownode_id" is loaded through
                // FlowDefNodeEntityService. This gives the node type and id passed to
                // ContentAreaUtils.
                String lastNodeId = nodeEntry.get(Integer.parseInt(laseSelectNodeRow)).getString("flownode_id");
                FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = new FlowDefNodeEntityService();
                DynamicObject flowDefNodeObj = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(Long.valueOf(Long.parseLong(lastNodeId)));
                Long nodeTypeId = flowDefNodeObj.getLong("nodetype.id");
                ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls, Long.valueOf(Long.parseLong(laseSelectActRow)),
                        areaCollBO, Long.valueOf(flowDefNodeObj.getLong("id")), nodeTypeId);
                if (contentAreaEntryList.isEmpty()) {
                    long selectedAreaPageId = selectArea.getLong("areapageid");
                    if (selectedAreaPageId == AreaEnum.EMPINFO.getValue() || selectedAreaPageId == AreaEnum.SUM.getValue()) {
                        DynamicObject empAndSumForm = ASSESS_FORM_DOMAIN_SERVICE.queryAssessForm(Long.parseLong(assessFormId));
                        EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
                        DynamicObject[] defRole = new FlowDefRoleEntityService().getDefRoleByDefNodeId(flowDefNodeObj.getLong("id"));
                        // The role and node maps are keyed by this node's id. The role map stays
                        // empty when the node has no roles.
                        Map<Long, List<DynamicObject>> roleMap = Maps.newHashMap();
                        if (defRole != null) {
                            roleMap.put(flowDefNodeObj.getLong("id"), Arrays.asList(defRole));
                        }
                        Map<Long, DynamicObject> nodeMap = Maps.newHashMap();
                        nodeMap.put(flowDefNodeObj.getLong("id"), flowDefNodeObj);
                        ContentAreaUtils.processEmpAndSumArea(contentAreaEntryList, empSumBO,
                                Long.parseLong(laseSelectActRow), nodeTypeId, flowDefNodeObj.getLong("id"), roleMap, nodeMap);
                        long areaPageId = selectedAreaPageId;
                        contentAreaEntryList = contentAreaEntryList.stream().filter(e -> e.getAreapageId() !=null && e.getAreapageId() == areaPageId)
                                .collect(Collectors.toList());
                    }
                }
            }
        }

        // Only the first entry is used. Its area modify value is written to areamodifyitem before
        // "isClickActOrNode" is set, so that write goes through the normal areamodifyitem
        // handling.
        if (contentAreaEntryList != null && contentAreaEntryList.size() > 0) {
            this.getModel().setValue("areamodifyitem", contentAreaEntryList.get(0).getAreaModify(), row);
            List<ContentFieldEntry> contentfieldEntrys = contentAreaEntryList.get(0).getFieldEntries();

            HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowdefnode");
            String laseSelectNodeRow = this.getView().getPageCache().get("lastSelectNodeRow");
            // Fields are sorted by seq before being written, so presets with seq 3, 1, 2 fill
            // subentry rows 0, 1, 2 with seq 1, 2, 3.
            List<ContentFieldEntry> fieldList = contentfieldEntrys.stream().sorted(Comparator.comparing(obj -> obj.getSeq()))
                    .collect(Collectors.toList());
            DynamicObjectCollection nodeEntry = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("nodeentryentity");
            if (CollectionUtils.isNotEmpty(nodeEntry)
                    && HRStringUtils.isNotEmpty(laseSelectNodeRow)) {
                String lastNodeId = nodeEntry.get(Integer.parseInt(laseSelectNodeRow)).getString
                        ("flownode_id");
                boolean isScoreNode = false;
                if (Long.parseLong(lastNodeId) != PassNodeConstants.EVALUATION_COMPLETED
                        && Long.parseLong(lastNodeId) == PassNodeConstants.CONFIRM_PERFRESULT) {
                    DynamicObject nodeDyn = nodeHelper.queryOne(lastNodeId);
                    isScoreNode = 1732060830863766528L == nodeDyn.getLong("nodetype.id");
                }
            }
            // Under the average-weight calculation the weight field is forced hidden, read-only
            // and optional, with display setting CLOSE_CAN_OPEN. This replaces whatever the preset
            // holds.
            String scoreCalcWay = ASSESS_FORM_DOMAIN_SERVICE.queryAssessForm(Long.parseLong(assessFormId)).getString("scorecalcway");
            boolean isAvgWeight = ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay);
            // The flag is on only for the loop, so these writes do not re-enter the cascades. It
            // is reset to "false" afterwards so that user edits are handled again.
            getView().getPageCache().put("isClickActOrNode", "true");
            for (int i = 0; i < fieldList.size(); i++) {
                // The four-argument setValue writes field row i under area row `row`, so field i
                // of the sorted list lands in subentry row i.
                this.getModel().setValue("areafieldid", fieldList.get(i).getAreaFieldId(), i, row);
                this.getModel().setValue("areafieldinsid", fieldList.get(i).getAreaFieldInsId(), i, row);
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
                /*设置指标顺序*/
                this.getModel().setValue("fieldseq",fieldList.get(i).getSeq(), i, row);

            }
            getView().getPageCache().put("isClickActOrNode", "false");
        }
    }

	/*
	 * Builds the permission settings of an assessment activity's content areas, where each area row
	 * holds sub-rows of fields with modify, must-input, update and required settings. The two area
	 * handlers match the clicked content-area row to an area of the score system of the assessment
	 * form whose id is cached in the page. They build ContentAreaEntry presets through
	 * ContentAreaUtils and write the first entry's fields, sorted by seq, into that row's sub-rows.
	 * State passes between events only through page-cache keys (assessform, lastSelectActRow,
	 * lastSelectNodeRow, workFlowNodeMapPageCache), and "isClickActOrNode" is set to "true" around the
	 * programmatic setValue writes and back to "false" after them.
	 *
	 * Holds no fields of its own, so every handler rereads the page cache and model each time it runs.
	 */

	/**
	 * Fills the sub-rows of content-area row `row` with the preset flags for the current activity
	 * and flow node, and falls back to employee-info and summary presets when the area yields
	 * none. Sub-row i receives the i-th field after sorting by seq.
	 */
	private void dealAreaModifyItemOpen(int row) {

		// 获取考核表
		String assessFormId = this.getView().getPageCache().get("assessform");

		// With no assessment form id there is nothing to look up, and the entry is left as it is.
		if (HRStringUtils.isEmpty(assessFormId)) {
			return;
		}

		AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = new AssessFormDomainService();
		// 获取考核表的评分表
		DynamicObject areaForm = ASSESS_FORM_DOMAIN_SERVICE
				.queryScoreSystemByAssessForm(Long.parseLong(assessFormId));

		EntryGrid entryGrid = this.getControl("contentareaentry");
		// `row` indexes the form's contentareaentry collection, so a row outside that collection
		// throws.
		DynamicObject selectArea = (DynamicObject) ((DynamicObjectCollection) entryGrid.getModel().getDataEntity(true)
				.getDynamicObjectCollection("contentareaentry")).get(row);

		// 评分表下的区域集合
		DynamicObjectCollection areaColls = (DynamicObjectCollection) areaForm
				.getDynamicObjectCollection("areaconfentry");
		// 选中的区域
		DynamicObjectCollection selectAreaColls = new DynamicObjectCollection();
		// Only the first area whose areaconf equals the row's areapageinsid is kept, so
		// selectAreaColls holds zero or one area; with zero, processOthersArea gets no areas to
		// build from.
		for (DynamicObject area : areaColls) {
			if (area.getLong("areaconf") == selectArea.getLong("areapageinsid")) {
				selectAreaColls.add(area);
				break;
			}
		}

		AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(selectAreaColls);
		List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>();

		String laseSelectActRow = this.getView().getPageCache().get("lastSelectActRow");

		Object fromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
		// When the form is shown with FromWhere "WorkFlow", a non-empty selectAct custom parameter
		// replaces the cached activity key.
		if (!HRObjectUtils.isEmpty(fromWhere) && fromWhere.equals("WorkFlow")) {
			String selectAct = (String) this.getView().getFormShowParameter().getCustomParam("selectAct");
			if (!HRObjectUtils.isEmpty(selectAct))
				laseSelectActRow = selectAct;
		}

		// Activities other than "8" and EVALUATION_COMPLETED take their presets from the selected
		// flow node. The others are built with node id and node type 0 and empty role and node
		// maps.
		if (!"8".equals(laseSelectActRow)
				&& !String.valueOf(PassNodeConstants.EVALUATION_COMPLETED).equals(laseSelectActRow)) {
			DynamicObjectCollection nodeEntry = (DynamicObjectCollection) this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("nodeentryentity");
			String laseSelectNodeRow = this.getView().getPageCache().get("lastSelectNodeRow");
			// With no node rows or no remembered node row, no presets are built, the list stays
			// empty and nothing is written.
			if (CollectionUtils.isNotEmpty(nodeEntry) && HRStringUtils.isNotEmpty(laseSelectNodeRow)) {
				// lastSelectNodeRow is a row index into nodeentryentity, and its flownode_id is
				// parsed as a long node id.
				String lastNodeId = nodeEntry.get(Integer.parseInt(laseSelectNodeRow))
						.getString("flownode_id");

				FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = new FlowDefNodeEntityService();
				DynamicObject flowDefNodeObj = FLOW_DEF_NODE_ENTITY_SERVICE
						.getFlowDefNode(Long.valueOf(Long.parseLong(lastNodeId)));

				Long nodeTypeId = Long.valueOf(flowDefNodeObj.getLong("nodetype.id"));
				ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls,
						Long.valueOf(Long.parseLong(laseSelectActRow)), areaCollBO,
						Long.valueOf(flowDefNodeObj.getLong("id")), nodeTypeId);

				// An empty result means the matched area produced no entry. Only the employee-info
				// and summary pages get a second attempt, built from the assessment form itself.
				if (contentAreaEntryList.isEmpty()) {
					// 工号和汇总表单独处理

					Long areaPageId;
					long selectedAreaPageId = selectArea.getLong("areapageid");
					if (selectedAreaPageId == AreaEnum.EMPINFO.getValue().longValue()
							|| selectedAreaPageId == AreaEnum.SUM.getValue().longValue()) {
						DynamicObject empAndSumForm = ASSESS_FORM_DOMAIN_SERVICE
								.queryAssessForm(Long.parseLong(assessFormId));
						EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
						DynamicObject[] defRole = (new FlowDefRoleEntityService())
								.getDefRoleByDefNodeId(flowDefNodeObj.getLong("id"));
						// Keyed by the node id, and left empty when the node has no roles.
						Map<Long, List<DynamicObject>> roleMap = Maps.newHashMap();
						if (defRole != null)
							roleMap.put(Long.valueOf(flowDefNodeObj.getLong("id")), Arrays.asList(defRole));
						Map<Long, DynamicObject> nodeMap = Maps.newHashMap();
						nodeMap.put(Long.valueOf(flowDefNodeObj.getLong("id")), flowDefNodeObj);
						ContentAreaUtils.processEmpAndSumArea(contentAreaEntryList, empSumBO,
								Long.parseLong(laseSelectActRow), nodeTypeId,
								flowDefNodeObj.getLong("id"), roleMap, nodeMap);
						areaPageId = Long.valueOf(selectedAreaPageId);
						// processEmpAndSumArea can return entries for more than one page, so only
						// those whose page id equals the selected row's are kept; for example,
						// selecting the SUM row drops any EMPINFO entry.
						contentAreaEntryList = (List<ContentAreaEntry>) contentAreaEntryList.stream().filter(
								e -> (e.getAreapageId() != null && e.getAreapageId().longValue() == areaPageId.longValue()))
								.collect(Collectors.toList());
					}
				}
			}
		} else {
			ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls,
					Long.valueOf(Long.parseLong(laseSelectActRow)), areaCollBO, Long.valueOf(0L), Long.valueOf(0L),
					Maps.newHashMap(), Maps.newHashMap());

			if (contentAreaEntryList.isEmpty()) {
				// 工号和汇总表单独处理
				Long areaPageId;
				long selectedAreaPageId = selectArea.getLong("areapageid");
				if (selectedAreaPageId == AreaEnum.EMPINFO.getValue().longValue()
						|| selectedAreaPageId == AreaEnum.SUM.getValue().longValue()) {
					DynamicObject empAndSumForm = ASSESS_FORM_DOMAIN_SERVICE
							.queryAssessForm(Long.parseLong(assessFormId));
					EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
					ContentAreaUtils.processEmpAndSumArea(contentAreaEntryList, empSumBO,
							Long.parseLong(laseSelectActRow), 0L, 0L,
							Maps.newHashMap(), Maps.newHashMap());
					areaPageId = Long.valueOf(selectedAreaPageId);
					contentAreaEntryList = (List<ContentAreaEntry>) contentAreaEntryList.stream().filter(
							e -> (e.getAreapageId() != null && e.getAreapageId().longValue() == areaPageId.longValue()))
							.collect(Collectors.toList());
				}
			}
		}

		// Only the first entry's fields are applied, even when several entries remain.
		if (contentAreaEntryList != null && contentAreaEntryList.size() > 0) {
			List<ContentFieldEntry> contentfieldEntrys = ((ContentAreaEntry) contentAreaEntryList.get(0))
					.getFieldEntries();
			// Sorting by seq ascending makes field i line up with sub-row i.
			List<ContentFieldEntry> fieldList = (List<ContentFieldEntry>) contentfieldEntrys.stream()
					.sorted(Comparator.comparing(obj -> obj.getSeq())).collect(Collectors.toList());

			String scoreCalcWay = ASSESS_FORM_DOMAIN_SERVICE.queryAssessForm(Long.parseLong(assessFormId))
					.getString("scorecalcway");
			// Checks whether the form's score calculation way equals the AVG_WEIGHT value.
			boolean isAvgWeight = ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay);

			this.getView().getPageCache().put("isClickActOrNode", "true");

			for (int i = 0; i < fieldList.size(); i++) {
				// Under average weighting, the weight field is always forced to non-modifiable,
				// not required, with NONE update and required settings, whatever the preset says.
				if (isAvgWeight && FieldEnum.WEIGHT.getValue().equals(((ContentFieldEntry) fieldList.get(i)).getAreaFieldId())) {

					this.getModel().setValue("fieldmodifyitem", Boolean.valueOf(false), i, row);
					this.getModel().setValue("fieldmustinputitem", Boolean.valueOf(false), i, row);
					this.getModel().setValue("fieldupsettings", FieldUpdateEnum.NONE.getValue(), i, row);
					this.getModel().setValue("requiredsettings", FieldRequiredEnum.NONE.getValue(), i, row);

				} else {

					// Other fields copy the preset's modify, must-input, update and required
					// values.
					this.getModel().setValue("fieldmodifyitem", fieldList.get(i).getFieldModify(), i, row);
					this.getModel().setValue("fieldmustinputitem", fieldList.get(i).getFieldMustInput(), i, row);
					this.getModel().setValue("fieldupsettings", fieldList.get(i).getFieldUpdateSetting(), i, row);
					this.getModel().setValue("requiredsettings", fieldList.get(i).getFieldRequiredSetting(), i, row);

				}
			}

			this.getView().getPageCache().put("isClickActOrNode", "false");
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if (key.contains("finishassess")) {
			//处理点击考核结束时的逻辑

			this.dealClickFinishAct();
			// Runs after the finish handling, always with true.
			setEditPermissionConfig(true);
		} else if (HRStringUtils.equals(key, "scopearea")) {
			// The scope and content buttons are styled as a pair, one active and one inactive, and
			// each opens its own tab: scopearea opens tabpageap and contentarea opens tabpageap1.
			this.getView().updateControlMetadata("scopearea", this.getStyleMap("scopearea", true));
			this.getView().updateControlMetadata("contentarea", this.getStyleMap("contentarea", false));
			Tab tab = this.getControl("tabap");
			tab.activeTab("tabpageap");
		} else if (HRStringUtils.equals(key, "contentarea")) {
			this.getView().updateControlMetadata("contentarea", this.getStyleMap("contentarea", true));
			this.getView().updateControlMetadata("scopearea", this.getStyleMap("scopearea", false));
			Tab tab = this.getControl("tabap");
			tab.activeTab("tabpageap1");
		} else if (HRStringUtils.equals(key, "explanitem")) {
			// explanitem expands the execute-scheme labels and packupitem collapses them.
			this.showMoreExecuteSchemeLabel();
		} else if (HRStringUtils.equals(key, "packupitem")) {
			this.pickUpExecuteSchemeLabel();
		}
	}

	/**
	 * Rebuilds the sub-rows of area row `row` from the preset field list, with modify and
	 * must-input switched off. Unlike the open handler, it has no employee-info or summary
	 * fallback, and it also writes field ids and seq.
	 */
	private void dealAreaModifyItemClose(int row) {
		// 获取考核表
		String assessFormId = this.getView().getPageCache().get("assessform");

		if (HRStringUtils.isEmpty(assessFormId)) {
			return;
		}

		AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = new AssessFormDomainService();
		// 获取考核表的评分表
		DynamicObject areaForm = ASSESS_FORM_DOMAIN_SERVICE
				.queryScoreSystemByAssessForm(Long.parseLong(assessFormId));

		EntryGrid entryGrid = this.getControl("contentareaentry");
		DynamicObject selectArea = (DynamicObject) ((DynamicObjectCollection) entryGrid.getModel().getDataEntity(true)
				.getDynamicObjectCollection("contentareaentry")).get(row);

		// 评分表下的区域集合
		DynamicObjectCollection areaColls = (DynamicObjectCollection) areaForm
				.getDynamicObjectCollection("areaconfentry");
		// 选中的区域
		DynamicObjectCollection selectAreaColls = new DynamicObjectCollection();
		for (DynamicObject area : areaColls) {
			if (area.getLong("areaconf") == selectArea.getLong("areapageinsid")) {
				selectAreaColls.add(area);
				break;
			}
		}

		AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(selectAreaColls);
		List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>();
		String laseSelectActRow = this.getView().getPageCache().get("lastSelectActRow");

		Object fromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
		if (!HRObjectUtils.isEmpty(fromWhere) && fromWhere.equals("WorkFlow")) {
			String selectAct = (String) this.getView().getFormShowParameter().getCustomParam("selectAct");
			// Same workflow override as the open handler: a non-empty selectAct replaces the
			// cached activity.
			if (!HRObjectUtils.isEmpty(selectAct))
				laseSelectActRow = selectAct;
		}

		// Presets come from the selected node here too, except for activity "8" and
		// EVALUATION_COMPLETED, which use zero ids and empty maps.
		if (!"8".equals(laseSelectActRow)
				&& !String.valueOf(PassNodeConstants.EVALUATION_COMPLETED).equals(laseSelectActRow)) {
			DynamicObjectCollection nodeEntry = (DynamicObjectCollection) this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("nodeentryentity");
			String laseSelectNodeRow = this.getView().getPageCache().get("lastSelectNodeRow");
			if (CollectionUtils.isNotEmpty(nodeEntry) && HRStringUtils.isNotEmpty(laseSelectNodeRow)) {
				String lastNodeId = nodeEntry.get(Integer.parseInt(laseSelectNodeRow))
						.getString("flownode_id");

				FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = new FlowDefNodeEntityService();
				DynamicObject flowDefNodeObj = FLOW_DEF_NODE_ENTITY_SERVICE
						.getFlowDefNode(Long.valueOf(Long.parseLong(lastNodeId)));
				Long nodeTypeId = Long.valueOf(flowDefNodeObj.getLong("nodetype.id"));
				ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls,
						Long.valueOf(Long.parseLong(laseSelectActRow)), areaCollBO,
						Long.valueOf(flowDefNodeObj.getLong("id")), nodeTypeId);
			}
		} else {
			ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls,
					Long.valueOf(Long.parseLong(laseSelectActRow)), areaCollBO, Long.valueOf(0L), Long.valueOf(0L),
					Maps.newHashMap(), Maps.newHashMap());

		}

		if (contentAreaEntryList != null && contentAreaEntryList.size() > 0) {
			// Reads pbs_flowdefnode records, but it is queried only when the remembered node is
			// the CONFIRM_PERFRESULT node.
			HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowdefnode");
			String laseSelectNodeRow = this.getView().getPageCache().get("lastSelectNodeRow");
			DynamicObjectCollection nodeEntry = (DynamicObjectCollection) this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("nodeentryentity");

			// Sub-rows are written only when a node row is remembered, even when the presets came
			// from the branch that needs no node.
			if (CollectionUtils.isNotEmpty(nodeEntry) && HRStringUtils.isNotEmpty(laseSelectNodeRow)) {
				String lastNodeId = nodeEntry.get(Integer.parseInt(laseSelectNodeRow))
						.getString("flownode_id");

				boolean isScoreNode = false;
				if (Long.parseLong(lastNodeId) != PassNodeConstants.EVALUATION_COMPLETED.longValue()) {
					if (Long.parseLong(lastNodeId) == PassNodeConstants.CONFIRM_PERFRESULT.longValue()) {
						DynamicObject nodeDyn = nodeHelper.queryOne(lastNodeId);
						isScoreNode = (1732060830863766528L == nodeDyn.getLong("nodetype.id"));
					}
				}

				List<ContentFieldEntry> contentfieldEntrys = ((ContentAreaEntry) contentAreaEntryList.get(0))
						.getFieldEntries();
				List<ContentFieldEntry> fieldList = (List<ContentFieldEntry>) contentfieldEntrys.stream()
						.sorted(Comparator.comparing(obj -> obj.getSeq())).collect(Collectors.toList());

				// The flag is set to "true" only inside this branch, but it is reset to "false"
				// whenever presets exist.
				this.getView().getPageCache().put("isClickActOrNode", "true");

				for (int i = 0; i < fieldList.size(); i++) {
					// Writing areafieldid, areafieldinsid and fieldseq rebuilds each sub-row's
					// identity from the sorted presets, not just its flags.
					this.getModel().setValue("areafieldid", fieldList.get(i).getAreaFieldId(), i, row);
					this.getModel().setValue("areafieldinsid", fieldList.get(i).getAreaFieldInsId(), i, row);
					// Modify and must-input are always forced off, while the update and required
					// settings still copy the preset.
					this.getModel().setValue("fieldmodifyitem", Boolean.valueOf(false), i, row);
					this.getModel().setValue("fieldmustinputitem", Boolean.valueOf(false), i, row);
					this.getModel().setValue("fieldupsettings", fieldList.get(i).getFieldUpdateSetting(), i, row);
					this.getModel().setValue("requiredsettings", fieldList.get(i).getFieldRequiredSetting(), i, row);
					this.getModel().setValue("fieldseq", fieldList.get(i).getSeq(), i, row);
				}

			}
			this.getView().getPageCache().put("isClickActOrNode", "false");
		}
	}
	
/**
 * Handles a change of the workflow field. It stores the new workflow for the current activity,
 * saves the settings of the node that was selected, and rebuilds the node cards. It then applies
 * field settings for the new first node and replays a click on the first content-area row.
 */
private void dealPropertyChangeByWorkFlow() {
		
		String workflowMapString = this.getView().getPageCache().get("workFlowNodeMapPageCache");
		// The cache holds a JSON map from activity key to workflow value. The current activity's
		// entry is overwritten and the map is stored back as JSON.
		Map workflowMap = (Map) JSON.parseObject(workflowMapString, Map.class);
		String actId = this.getView().getPageCache().get("lastSelectActRow");
		workflowMap.put(actId, this.getModel().getValue("workflow"));
		String newworkflowMapString = JSON.toJSONString(workflowMap);
		this.getView().getPageCache().put("workFlowNodeMapPageCache", newworkflowMapString);
		
		DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("nodeentryentity");
		String lastSelectNodeRow = this.getView().getPageCache().get("lastSelectNodeRow");
		// With no remembered node row, row 0 is taken as the previous node.
		if (HRStringUtils.isEmpty(lastSelectNodeRow))
			lastSelectNodeRow = "0";
		if (CollectionUtils.isNotEmpty(nodeEntry)) {
			String lastNodeKey = nodeEntry.get(Integer.parseInt(lastSelectNodeRow))
					.getString("flownode.id");
			// The previous node's permissions and scope cache are saved before addNodeCard. The
			// order matters: the saves must read the old rows before addNodeCard changes them.
			this.saveLastPermissSetting(null,lastNodeKey);
			this.cacheLastNodeScopePermissionsInfo(lastNodeKey);
		}
		this.addNodeCard();

		this.getView().getPageCache().put("isClickActOrNode", "true");
		// After the rebuild the selection points at the first node row, so later saves and area
		// handlers use row 0.
		this.getView().getPageCache().put("lastSelectNodeRow", "0");
		DynamicObjectCollection newNodeEntry = this.getModel().getEntryEntity("nodeentryentity");
		if (CollectionUtils.isNotEmpty(newNodeEntry)) {
			// 根据环节设置字段权限
			Long nextNodeId = newNodeEntry.get(0).getLong("flownode.id");
			// Applies content-area and field settings for the new first node while the flag is
			// "true".
			this.dealContentAreaAndFieldSetter(null, Boolean.valueOf(false), nextNodeId);
		}

		this.getView().getPageCache().put("isClickActOrNode", "false");
		EntryGrid entryGrid = this.getControl("contentareaentry");
		// The listener is registered, then row 0 is selected and its row click is fired, so the
		// first content area's sub-rows are loaded as if a user had clicked it.
		entryGrid.addRowClickListener(this);
		entryGrid.selectRows(0);
		entryGrid.entryRowClick(0);
	}

	/*
	 * Loads and shows the permission settings for one assessment activity step or workflow node on a
	 * form. When the user picks the "evaluation completed" step or a node, the code refills the
	 * content-area grid and the field sub-grid under each area row, then toggles panels, tips and
	 * highlight styles. State between clicks lives in the page cache as strings: the last selected
	 * activity and node rows, whether the workflow contains the activity, the summary flag, the assess
	 * form id and a JSON map from node id to serialized area rows. On the first node the rows come
	 * from a DynamicPermissionConfigVO; on other nodes they are deserialized from that cached map.
	 *
	 * 活动权限设置表单插件
	 */

	/**
	 * Switches the form to the evaluation-completed step: saves or reloads settings, then resets
	 * tips, styles and visibility for that step.
	 */
	private void dealClickFinishAct() {
		// The cache holds text; an empty value means no earlier selection, so the parse below is
		// skipped.
		String lastSelectActStr = (this.getView().getPageCache().get("lastSelectActRow"));
		if (!ObjectUtils.isEmpty(lastSelectActStr)) {
			long lastSelectRow = Long.parseLong(lastSelectActStr);
			// Clicking the step that is already selected returns at once, so the grids are not
			// reloaded over the current values.
			if (lastSelectRow == PassNodeConstants.EVALUATION_COMPLETED) {
				return;
			}
		}
		// 添加评估完成左边对应样式
		this.getView().setVisible(Boolean.TRUE, "flexpanelap9");
		// 记录上一次选中的行
		this.getView().getPageCache().put("lastSelectActRow", String.valueOf(PassNodeConstants.EVALUATION_COMPLETED));
		// 参数区域设置
		// 如果评估对象所选方案的工作流不包含评估关闭流程的情况
		String isContainAct = this.getView().getPageCache().get("isContainAct");
		// Only the exact string "false" takes this branch; a missing cache value goes to the else
		// branch.
		if ("false".equals(isContainAct)) {
			// 内容区域参数
			EntryGrid areaEntry = this.getView().getControl("contentareaentry");
			// Registers this plugin as the grid's row-click listener before row 0 is clicked.
			areaEntry.addRowClickListener(this);
			EntryGrid entryGrid = (EntryGrid) this.getControl("contentareaentry");
			// selectRows(0) only highlights the row; entryRowClick(0) raises the row-click event,
			// so both are needed for the selection and the event to agree.
			entryGrid.selectRows(0);
			entryGrid.entryRowClick(0);

		} else {
			// The flag is "true" only while the settings are saved and reloaded below, and is
			// reset to "false" once the reload ends.
			this.getView().getPageCache().put("isClickActOrNode", "true");
			// 上一次保存参数到界面
			String lastNodeKey = "";
			this.saveLastPermissSetting(lastSelectActStr, lastNodeKey);
			// 记录上一次选中的行
			this.getView().getPageCache().put("lastSelectNodeRow", "0");
			// With isFirst false the area rows come from the cached JSON under the completed-step
			// id, not from a config object.
			this.dealContentAreaAndFieldSetter(null, false, PassNodeConstants.EVALUATION_COMPLETED);
			this.evalulateScopePermissionsSet(null, PassNodeConstants.EVALUATION_COMPLETED, false);
			this.getView().getPageCache().put("isClickActOrNode", "false");
			EntryGrid entryGrid = (EntryGrid) this.getControl("contentareaentry");
			entryGrid.selectRows(0);
			entryGrid.entryRowClick(0);
		}
		// 点完成评估,评估关闭流程的提示
		this.getView().setVisible(true, "flexpanelap11");
		Label resultLab = this.getControl("labelap6");
		resultLab.setText(ResManager.loadKDString("控制完成考核被考核人的评估记录、评估表单内容、汇总信息区内容。",
				"ActivityPermissionSetFormPlugin_6", "opmc-epa-formplugin",
				new Object[0]));
		// A summary value of "true" hides the scope and content areas; any other value shows them
		// and opens the scope tab.
		String isSummary = this.getView().getPageCache().get("isSummary");
		if ("true".equals(isSummary)) {
			this.getView().setVisible(false, new String[]{"tabpageap"});
			this.getView().setVisible(false, new String[]{"scopearea"});
			this.getView().setVisible(false, new String[]{"contentarea"});
			this.getView().setVisible(false, new String[]{"flexpanelap21"});
		} else {
			this.getView().setVisible(true, new String[]{"contentarea"});
			this.getView().setVisible(true, new String[]{"scopearea"});
			this.getView().setVisible(true, new String[]{"flexpanelap21"});
			this.getView().setVisible(true, new String[]{"tabpageap"});
			Label label = this.getView().getControl("scopearea");
			// Clicks the scope label in code so that its click handling runs as if the user had
			// clicked it.
			label.click();
			Tab tabap = this.getView().getControl("tabap");
			tabap.activeTab("tabpageap");
		}
		// 内容区域提示
		AdvContainer areaContainer = this.getControl("advconap");
		// A new tip is added to each container every time this step is selected.
		Tips areaTips = new Tips();
		areaTips.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域在当前节点的显示权限",
				"ActivityPermissionSetFormPlugin_0", "opmc-epa-formplugin",
				new Object[0])));
		areaTips.setType("text");
		areaContainer.addTips(areaTips);
		// 内容区域提示
		AdvContainer contentContainer = this.getControl("advconap1");
		Tips contentTips = new Tips();
		contentTips.setContent(new LocaleString(ResManager.loadKDString("控制当前节点区域字段显隐。",
				"ActivityPermissionSetFormPlugin_3", "opmc-epa-formplugin",
				new Object[0])));
		contentTips.setType("text");
		contentContainer.addTips(contentTips);
		// Three style maps: a themed background for the completed-step container, a theme text
		// color for its caption and a fixed background for flexpanelap8.
		Map<String, Object> bcstyle = new HashMap<>(16);
		bcstyle.put("bc", "themeColor|12");
		Map<String, Object> fcstyle = new HashMap<>(16);
		fcstyle.put("fc", "themeColor");
		Map<String, Object> finshbcstyle = new HashMap<>(16);
		finshbcstyle.put("bc", "#E1EFFF");
		this.getView().updateControlMetadata("flexpanelap8", finshbcstyle);
		this.getView().updateControlMetadata("finishassessflex", bcstyle);
		this.getView().updateControlMetadata("finishassess", fcstyle);
		// A non-null value is cleared to false and the activity grid redrawn; when it is null the
		// activity grid is hidden.
		if (this.getModel().getValue("isactselected") != null) {
			this.getModel().setValue("isactselected", false);
			this.getView().updateView("actentryentity");
		} else {
			this.getView().setVisible(false, new String[]{"actentryentity"});
		}
		if (this.getModel().getValue("isnodeselected") != null) {
			this.getModel().setValue("isnodeselected", false);
			this.getView().updateView("nodeentryentity");
		}
		// On this step the workflow list, the node list and the modify and must-input columns are
		// hidden, leaving only display settings.
		this.getView().setVisible(false, new String[]{"workflow"});
		this.getView().setVisible(false, new String[]{"nodeentryentity"});
		this.getView().setVisible(false, new String[]{"areamodifyitem"});
		this.getView().setVisible(false, new String[]{"fieldmodifyitem"});
		this.getView().setVisible(false, new String[]{"fieldmustinputitem"});
		this.getView().updateView("contentfieldentry");
	}

	/**
	 * 收起执行方案说明
	 */
	private void pickUpExecuteSchemeLabel() {
		// Collapses the scheme notes: shows the short panel and hides the expanded panel and full
		// text.
		this.getView().setVisible(true, new String[]{"explanpanel"});
		this.getView().setVisible(false, new String[]{"packuppanel", "excuteschemext"});
	}

	/**
	 * 展开显示更多执行方案说明
	 */
	private void showMoreExecuteSchemeLabel() {
		// The opposite of pickUpExecuteSchemeLabel: hides the short panel and shows the expanded
		// panel and full text.
		this.getView().setVisible(false, new String[]{"explanpanel"});
		this.getView().setVisible(true, new String[]{"packuppanel", "excuteschemext"});
	}

	/**
	 * Builds a style map with text color "fc" and borders under "s"/"b". When selected, all four
	 * sides get a theme-colored border. When not selected, top and bottom are grey, and only one
	 * side is grey: left for "scopearea", right for any other label. Example: ("scopearea", false)
	 * gives r "", l grey, t grey, b grey.
	 */
	private Map<String, Object> getStyleMap(String lab, boolean isSelect) {
		// 设置个人样式
		Map<String, Object> personStyleMap = new HashMap<>(16);
		personStyleMap.put("fc", isSelect ? "themeColor" : "");
		Map<String, Object> personStyle = new HashMap<>(16);
		Map<String, Object> personBorder = new HashMap<>(16);
		personBorder.put("r", isSelect ? "1px_solid_themeColor" : (lab.equals("scopearea") ? "" : "1px_solid_#D9D9D9"));
		personBorder.put("l", isSelect ? "1px_solid_themeColor" : (lab.equals("scopearea") ? "1px_solid_#D9D9D9" : ""));
		personBorder.put("t", isSelect ? "1px_solid_themeColor" : "1px_solid_#D9D9D9");
		personBorder.put("b", isSelect ? "1px_solid_themeColor" : "1px_solid_#D9D9D9");
		personStyle.put("b", personBorder);
		personStyleMap.put("s", personStyle);
		return personStyleMap;
	}

	/**
	 * show 活动 节点权限设置下面列表内容
	 */
	private void showRightConfList(DynamicPermissionConfigVO dynamicPermissionConfigVO) {
		// The node id defaults to the completed step; it is replaced only when the workflow
		// contains the activity.
		String isContainAct = this.getView().getPageCache().get("isContainAct");
		Long selectNodeId = PassNodeConstants.EVALUATION_COMPLETED;
		if ("true".equals(isContainAct)) {
			// 如果选中的是节点信息
			List<DynamicObject> selectednode = this.getModel().getEntryEntity("nodeentryentity").stream()
					.filter(data -> data.getBoolean("isnodeselected"))
					.collect(Collectors.toList());
			// 如果是工作流节点
			if (!ObjectUtils.isEmpty(selectednode) && selectednode.size() > 0) {
				// If several node rows are flagged, only the first one is used; if none is
				// flagged, the confirm-result id is used.
				selectNodeId = selectednode.get(0).getLong("flownode.id");
			} else {
				selectNodeId = PassNodeConstants.CONFIRM_PERFRESULT;
			}
		}
		// isFirst true makes the config VO, not the page cache, the source of the rows.
		this.dealContentAreaAndFieldSetter(dynamicPermissionConfigVO, true, selectNodeId);
	}

	/**
	 * 内容区域分录赋值
	 *
	 * @param dynamicPermissionConfigVO 权限设置对象
	 * @param isFirst                   是不是初始化第一个节点流程
	 * @param nodeId                    节点id
	 */
	private void dealContentAreaAndFieldSetter(DynamicPermissionConfigVO dynamicPermissionConfigVO, Boolean isFirst, Long nodeId) {
		// The first node takes its rows and scope settings from the VO and then passes the VO to
		// savePermissionSettingCache; other nodes read the cache and pass a null VO.
		if (isFirst) {
			// 先赋值内容区域entry
			this.dealFirstNodePermissionSet(dynamicPermissionConfigVO, nodeId);
			this.evalulateScopePermissionsSet(dynamicPermissionConfigVO, nodeId, isFirst);
			// 保存到缓存
			this.savePermissionSettingCache(dynamicPermissionConfigVO);
		} else {
			// 先赋值内容区域entry
			this.dealOtherNodePermissionSet(nodeId);
			this.evalulateScopePermissionsSet((DynamicPermissionConfigVO) null, nodeId, false);
		}
		// 按内容区域第一行同步字段可编辑状态
		DynamicObjectCollection areaEntrys = (DynamicObjectCollection) this.getModel().getEntryEntity("contentareaentry");
		// The field edit state is synced from area row 0 only; an empty area grid skips the sync.
		if (areaEntrys != null && areaEntrys.size() > 0) {
			this.syncFieldEditEnableByAreaModify(0);
		}
		// Sends the refreshed area, field and scope grids to the client.
		this.getView().updateView("contentareaentry");
		this.getView().updateView("contentfieldentry");
		this.getView().updateView("scopeareaentry");
	}

	/**
	 * 处理其他节点权限赋值
	 */
	@SuppressWarnings("unchecked")
	private void dealOtherNodePermissionSet(Long nodeId) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_assessform");
		HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowdefnode");
		// 判断选中节点是否为评分节点
		boolean isScoreNode = false;
		// The two fixed ids are not flow nodes, so the node-type lookup runs only for real node
		// ids.
		if (!Objects.equals(nodeId, PassNodeConstants.EVALUATION_COMPLETED) && !Objects.equals(nodeId, PassNodeConstants.CONFIRM_PERFRESULT)) {
			DynamicObject nodeDyn = nodeHelper.queryOne(nodeId);
			isScoreNode = 1732060830863766528L == nodeDyn.getLong("nodetype.id");
		}
		String assessFormId = this.getView().getPageCache().get("assessform");
		DynamicObject areaForm = HRStringUtils.isEmpty(assessFormId) ? null : helper.queryOne(Long.parseLong(assessFormId));
		// 处理内容区域的参数
		String selectMapString = this.getView().getPageCache().get("contentAreaPageCache");
		// The cache JSON maps a node id string to the serialized area rows; node 123 is looked up
		// under "123".
		Map<String, String> permissMap = JSON.parseObject(selectMapString, Map.class);
		// With no cached entry for the node, the grids are left as they were.
		if (permissMap.get(String.valueOf(nodeId)) != null) {
			// Deserializing with the area entry's row type brings back each area's nested
			// contentfieldentry collection.
			Object[] areaColl = DynamicObjectSerializeUtil.deserialize(permissMap.get(String.valueOf(nodeId)),
					this.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry")
							.getDynamicObjectType());
			// Sorts by areaseq so the grid follows sequence order: seq 3,1,2 becomes 1,2,3.
			List<Object> areaList = Arrays.asList(areaColl).stream()
					.sorted(Comparator.comparing(obj -> ((DynamicObject) obj).getInt("areaseq")))
					.collect(Collectors.toList());
			if (areaColl != null && areaList.size() > 0) {
				// Existing area rows are dropped only when the cache has rows to replace them.
				this.getModel().deleteEntryData("contentareaentry");
				for (int i = 0; i < areaList.size(); i++) {
					// The grid has just been emptied, so rows are added in loop order and index i
					// serves as the parent row for the field rows.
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
					// Makes this area row current so that the field sub-entry operations below act
					// on its children.
					entryOperate.setEntryCurrentRowIndex("contentareaentry", parentRow);
					DynamicObjectCollection fieldColls = (DynamicObjectCollection) area
							.getDynamicObjectCollection("contentfieldentry");
					List<DynamicObject> fieldList = fieldColls.stream()
							.sorted(Comparator.comparing(obj -> obj.getInt("fieldseq"))).collect(Collectors.toList());
					// Clears the current area's field rows before adding them again, so no stale
					// fields remain.
					entryOperate.deleteEntryData("contentfieldentry");
					for (int sub = 0; sub < fieldList.size(); ++sub) {
						int subRow = entryOperate.createNewEntryRow("contentfieldentry");
						// The (subRow, parentRow) pair puts the value into field row subRow under
						// area row parentRow.
						this.getModel().setValue("areafieldid", fieldList.get(sub).getLong("areafieldid"), subRow,
								parentRow);
						this.getModel().setValue("areafieldinsid", fieldList.get(sub).getLong("areafieldinsid"), subRow,
								parentRow);
						this.getModel().setValue("areafieldname", fieldList.get(sub).getString("areafieldname"), subRow,
								parentRow);
						this.getModel().setValue("fielddisplayitem",
								fieldList.get(sub).getBoolean("fielddisplayitem"), subRow,
								parentRow);
						this.getModel().setValue("fieldmodifyitem",
								fieldList.get(sub).getBoolean("fieldmodifyitem"), subRow,
								parentRow);
						this.getModel().setValue("fieldmustinputitem",
								fieldList.get(sub).getBoolean("fieldmustinputitem"), subRow,
								parentRow);
						this.getModel().setValue("fielddissettings",
								fieldList.get(sub).getString("fielddissettings"), subRow,
								parentRow);
						this.getModel().setValue("fieldupsettings",
								fieldList.get(sub).getString("fieldupsettings"), subRow,
								parentRow);
						this.getModel().setValue("requiredsettings",
								fieldList.get(sub).getString("requiredsettings"), subRow,
								parentRow);
						this.getModel().setValue("fieldseq", fieldList.get(sub).getInt("fieldseq"), subRow,
								parentRow);
					}
				}
			}
		}
	}

	/**
	 * 初始化第一个节点权限赋值
	 *
	 * @param dynamicPermissionConfigVO 权限设置对象
	 * @param nodeId                    节点id
	 */
	private void dealFirstNodePermissionSet(DynamicPermissionConfigVO dynamicPermissionConfigVO, Long nodeId) {
		// The form lookup matches the one in dealOtherNodePermissionSet.
		HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_assessform");
		String assessFormId = this.getView().getPageCache().get("assessform");
		DynamicObject areaForm = HRStringUtils.isEmpty(assessFormId) ? null : helper.queryOne(Long.parseLong(assessFormId));
		// 判断选中节点是否为评分节点
		HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowdefnode");
		boolean isScoreNode = false;
		// The same node-type check as for other nodes; the two fixed ids skip the query.
		if (!Objects.equals(nodeId, PassNodeConstants.EVALUATION_COMPLETED) && !Objects.equals(nodeId, PassNodeConstants.CONFIRM_PERFRESULT)) {
			DynamicObject nodeDyn = nodeHelper.queryOne(nodeId);
			isScoreNode = 1732060830863766528L == nodeDyn.getLong("nodetype.id");
		}
		// 处理内容区域的参数
		String selectMapString = this.getView().getPageCache().get("contentAreaPageCache");
		// 在第一节点的时候直接获取实体中的参数
		List<ContentAreaEntry> firstContenAreaEntrys = dynamicPermissionConfigVO.getContentAreaEntriesMap().get(nodeId);
		// With no VO rows for the node, the grids are left as they were.
		if (!HRObjectUtils.isEmpty(firstContenAreaEntrys) && firstContenAreaEntrys.size() > 0) {
			// Sorts the VO's own list in place, so the VO keeps the seq order afterwards.
			firstContenAreaEntrys.sort(Comparator.comparingInt(ContentAreaEntry::getSeq));
			// Clears the area collection directly, and its field rows with it, before rebuilding.
			this.getModel().getEntryEntity("contentareaentry").clear();
			for (int parentRow = 0; parentRow < firstContenAreaEntrys.size(); parentRow++) {
				int row = this.getModel().createNewEntryRow("contentareaentry");
				this.getModel().setValue("areapageid", firstContenAreaEntrys.get(parentRow).getAreapageId(), row);
				this.getModel().setValue("areapageinsid", firstContenAreaEntrys.get(parentRow).getAreapageInsId(), row);
				this.getModel().setValue("areapageinsname", firstContenAreaEntrys.get(parentRow).getAreapageInsname(), row);
				this.getModel().setValue("areadisplayitem", firstContenAreaEntrys.get(parentRow).getAreaDisplay(), row);
				this.getModel().setValue("areamodifyitem", firstContenAreaEntrys.get(parentRow).getAreaModify(), row);
				this.getModel().setValue("displaysettings", (Object) firstContenAreaEntrys.get(parentRow).getAreaDisplaySetting(), row);
				this.getModel().setValue("updatesettings", (Object) firstContenAreaEntrys.get(parentRow).getAreaUpdateSetting(), row);
				this.getModel().setValue("areaseq", firstContenAreaEntrys.get(parentRow).getSeq(), row);
				IEntryOperate entryOperate = this.getModel();
				// Each new area row must be current before its field rows are created, or the
				// fields would attach to another area.
				entryOperate.setEntryCurrentRowIndex("contentareaentry", parentRow);
				entryOperate.deleteEntryData("contentfieldentry");
				List<ContentFieldEntry> contentFieldEntries = firstContenAreaEntrys.get(parentRow).getFieldEntries();
				// Field rows are sorted by seq in place, as the area rows were.
				contentFieldEntries.sort(Comparator.comparingInt(ContentFieldEntry::getSeq));
				if (contentFieldEntries != null && contentFieldEntries.size() > 0) {
					for (int sub = 0; sub < contentFieldEntries.size(); sub++) {
						int subRow = entryOperate.createNewEntryRow("contentfieldentry");
						this.getModel().setValue("areafieldid", contentFieldEntries.get(sub).getAreaFieldId(), subRow,
								parentRow);
						this.getModel().setValue("areafieldinsid", contentFieldEntries.get(sub).getAreaFieldInsId(), subRow,
								parentRow);
						this.getModel().setValue("areafieldname", contentFieldEntries.get(sub).getAreaFieldName(), subRow,
								parentRow);
						this.getModel().setValue("fielddisplayitem", contentFieldEntries.get(sub).getFieldDisplay(), subRow,
								parentRow);
						this.getModel().setValue("fieldmodifyitem", contentFieldEntries.get(sub).getFieldModify(), subRow,
								parentRow);
						this.getModel().setValue("fieldmustinputitem", contentFieldEntries.get(sub).getFieldMustInput(),
								subRow,
								parentRow);
						this.getModel().setValue("fielddissettings",
								contentFieldEntries.get(sub).getFieldDisplaySetting(), subRow,
								parentRow);
						this.getModel().setValue("fieldupsettings",
								contentFieldEntries.get(sub).getFieldUpdateSetting(), subRow,
								parentRow);
						this.getModel().setValue("requiredsettings",
								contentFieldEntries.get(sub).getFieldRequiredSetting(), subRow,
								parentRow);
						this.getModel().setValue("fieldseq", contentFieldEntries.get(sub).getSeq(), subRow,
								parentRow);
					}
				}
			}
		}
	}

	/*
	 * Edits per-node dynamic permission settings for an activity and keeps them in the page cache
	 * between node switches. The permission config comes from one of three places: the first execute
	 * scheme in a batch, a shared distributed cache when opened from a workflow, or the permission id
	 * passed in. savePermissionSettingCache writes a JSON map from node key to serialized content-area
	 * rows. When the user switches node, saveLastPermissSetting writes the grid's current rows back
	 * into that map and into the evaluation-scope map. Closing with unsaved changes is held back by a
	 * confirm dialog; answering Yes marks the close as confirmed and closes again.
	 */

	/**
	 * description:存储行选中到页面缓存变量
	 */
	private void savePermissionSettingCache(DynamicPermissionConfigVO dynamicPermissionConfigVO) {
		// 创建一个map，key实行id，value内容域设置
		Map<String, String> permissMap = Maps.newHashMapWithExpectedSize(16);
		// Blank object used only as a factory for content-area rows; its contentareaentry
		// collection is reused for every node key.
		DynamicObject permobj = BusinessDataServiceHelper.newDynamicObject("epa_act_permissionsetting");
		for (Map.Entry<Long, List<ContentAreaEntry>> entry : dynamicPermissionConfigVO.getContentAreaEntriesMap()
				.entrySet()) {
			List<DynamicObject> areaList = new ArrayList<>(10);
			DynamicObjectCollection contentareaColl = permobj.getDynamicObjectCollection("contentareaentry");
			List<ContentAreaEntry> contentAreaEntry = entry.getValue();
			for (ContentAreaEntry contentArea : contentAreaEntry) {
				// The collection is cleared before each addNew, so it holds only the current area;
				// areaList is what keeps every area built for this key.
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
				DynamicObjectCollection contentfieldColl = area.getDynamicObjectCollection("contentfieldentry");
				contentfieldColl.clear();
				// Each area's field rows are copied in list order; an area with no field entries
				// gets an empty contentfieldentry collection.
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
			// Serialized with the row type of the form model's own contentareaentry, not the row
			// type of permobj.
			String areaListStr = DynamicObjectSerializeUtil.serialize(areaList.toArray(),
					this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry")
							.getDynamicObjectType());
			// Keys are the string form of the Long map key, so 123L becomes "123";
			// saveLastPermissSetting writes keys in the same string form, such as "8".
			permissMap.put(String.valueOf(entry.getKey()), areaListStr);
		}
		String selectActMap = JSON.toJSONString(permissMap);// map转字符串
		// Replaces the whole cached map, so entries cached earlier under contentAreaPageCache are
		// dropped.
		this.getView().getPageCache().put("contentAreaPageCache", selectActMap);
	}

	/**
	 * 切换动作时，若上次操作了界面表格，则存储上次表格修改的内容
	 * @param lastSelectActStr 上次操动作id
	 * @param lastNodeKey 上次选择的节点key
	 */
	private void saveLastPermissSetting(String lastSelectActStr, String lastNodeKey) {
		// A non-null action decides the key: "8" and EVALUATION_COMPLETED use themselves, and any
		// other action uses the flownode id of the cached node row. A null action keeps the
		// lastNodeKey passed in.
		if (null != lastSelectActStr) {
			if ("8".equals(lastSelectActStr)) {
				lastNodeKey = "8";
			} else if (String.valueOf(PassNodeConstants.EVALUATION_COMPLETED).equals(lastSelectActStr)) {
				lastNodeKey = String.valueOf(PassNodeConstants.EVALUATION_COMPLETED);
			} else {
				DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("nodeentryentity");
				String laseSelectNodeRow = this.getView().getPageCache().get("lastSelectNodeRow");
				// No cached row index means the first node row, index 0.
				if (ObjectUtils.isEmpty(laseSelectNodeRow)) {
					laseSelectNodeRow = "0";
				}
				if (CollectionUtils.isNotEmpty(nodeEntry)) {
					// The cached index must lie within nodeEntry. For example, action "5" with
					// lastSelectNodeRow "2" gives the flownode.id of row 2. If nodeEntry is empty,
					// the passed lastNodeKey stays.
					String lastNodeId = nodeEntry.get(Integer.parseInt(laseSelectNodeRow)).getString("flownode.id");
					lastNodeKey = lastNodeId;
				}
			}
		}
		// With an empty key nothing is stored in either cache.
		if (HRStringUtils.isNotEmpty(lastNodeKey)) {
			// 存储上次表格修改的内容
			DynamicObjectCollection lastSelectColls = this.getModel().getEntryEntity("contentareaentry");
			String selectMapString = this.getView().getPageCache().get("contentAreaPageCache");
			// Relies on contentAreaPageCache already holding a map, as savePermissionSettingCache
			// writes it.
			Map newmap = JSON.parseObject(selectMapString, Map.class);
			// Overwrites this node's entry with the rows now shown in the grid, so edits made
			// before the switch are kept.
			newmap.put(lastNodeKey, DynamicObjectSerializeUtil.serialize(lastSelectColls.toArray(),
					lastSelectColls.getDynamicObjectType()));
			String selectActMap = JSON.toJSONString(newmap);// map转字符串
			this.getView().getPageCache().put("contentAreaPageCache", selectActMap);
			// Scope rows are cached whenever lastSelectActRow is not "1". When it is "1", they are
			// cached only if the custom param selectAct is present and not "1".
			if (!"1".equals(this.getPageCache().get("lastSelectActRow"))) {
				// 存储上次选中的节点评估范围
				cacheLastNodeScopePermissionsInfo(lastNodeKey);
			} else {
				// 切换动作或者节点时存上一次修改的内容
				String selectAct = (String) this.getView().getFormShowParameter().getCustomParam("selectAct");
				if (!HRObjectUtils.isEmpty(selectAct) && !"1".equals(selectAct)) {
					// 存储上次选中的节点评估范围
					cacheLastNodeScopePermissionsInfo(lastNodeKey);
				}
			}
		}
	}

	/**
	 * description:存储上次选中的节点评估范围
	 */
	private void cacheLastNodeScopePermissionsInfo(String lastNodeKey) {
		// Same read, replace and write pattern as the content-area map, but for scopeareaentry
		// under the evalulatescope key, which must already hold a map.
		DynamicObjectCollection lastSelectColls = this.getModel().getEntryEntity("scopeareaentry");
		String selectMapString = this.getView().getPageCache().get("evalulatescope");
		Map newmap = JSON.parseObject(selectMapString, Map.class);
		newmap.put(lastNodeKey, DynamicObjectSerializeUtil.serialize(lastSelectColls.toArray(),
				this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry")
						.getDynamicObjectType()));
		String selectActMap = JSON.toJSONString(newmap);// map转字符串
		this.getView().getPageCache().put("evalulatescope", selectActMap);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// closeAreadisplay: Yes clears the area's modify flag and every field flag of the selected
		// area; No ticks areadisplayitem again.
		if ("closeAreadisplay".equals(evt.getCallBackId())) {
			if (MessageBoxResult.Yes.equals(evt.getResult())) {
				DynamicObjectCollection subentry = this.getModel().getEntryEntity("contentfieldentry");
				this.getModel().setValue("areamodifyitem", false);
				// 获取内容域表格contentareaentry的选中行索引areaRowCb
				EntryGrid areaGridCb = this.getControl("contentareaentry");
				int[] selectRowsCb = areaGridCb != null ? areaGridCb.getSelectRows() : null;
				// Falls back to area row 0 when the grid control is missing or has no selection.
				int areaRowCb = (selectRowsCb != null && selectRowsCb.length > 0) ? selectRowsCb[0] : 0;
				// isClickActOrNode is "true" only while this loop changes values and is reset to
				// "false" right after it.
				this.getView().getPageCache().put("isClickActOrNode", "true");
				// The loop bound is the size of the model's current contentfieldentry collection;
				// each row is addressed under parent row areaRowCb.
				for (int i = 0; i < subentry.size(); i++) {
					this.getModel().setValue("fielddisplayitem", false, i, areaRowCb);
					this.getModel().setValue("fieldmodifyitem", false, i, areaRowCb);
					this.getModel().setValue("fieldmustinputitem", false, i, areaRowCb);
				}
				this.getView().getPageCache().put("isClickActOrNode", "false");
				this.getView().updateView("contentfieldentry");
			} else {
				this.getModel().setValue("areadisplayitem", true);
			}
		} else if ("changeConfirm".equals(evt.getCallBackId())) {
			// Yes removes isModify and sets changeConfirm to "1" before closing, so beforeClosed
			// lets this second close through. Any other answer leaves the form open.
			if (MessageBoxResult.Yes == evt.getResult()) {
				// 确认关闭
				this.getView().getPageCache().remove("isModify");
				this.getView().getPageCache().put("changeConfirm", "1");
				this.getView().getPageCache().saveChanges();
				this.getView().close();
			}
		}

	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		FormShowParameter formShowParameter = e.getFormShowParameter();
		String executeschemeId = (String) formShowParameter.getCustomParam("executeschemeId");
		Object isBatch = formShowParameter.getCustomParam("BATCH_SETTING");
		String title = "";
		// The batch caption is used only when BATCH_SETTING equals Boolean true. Otherwise a
		// non-blank executeschemeId gives a caption with the scheme name, and with neither the
		// caption is empty.
		if (!HRObjectUtils.isEmpty(isBatch) && isBatch.equals(true)) {
			title = ResManager.loadKDString("批量权限设置", "ActivityPermissionSetFormPlugin_7", "opmc-epa-formplugin", new Object[0]);
		} else if (StringUtils.isNotBlank(executeschemeId)) {
			ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
			DynamicObject executescheme = EXECUTE_SCHEME_APPLICATION_SERVICE.queryOne(
					"id,name,timetag,assessform,perfworkflow,perfworkflow.flowentry", Long.valueOf(executeschemeId));
			title = ResManager.loadKDString("{0}-权限设置", "ActivityPermissionSetFormPlugin_8", "opmc-epa-formplugin", new Object[]{executescheme.getString("name")});
		}
		formShowParameter.setCaption(title);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String close = this.getView().getPageCache().get("changeConfirm");
		String isModify = this.getView().getPageCache().get("isModify");
		// Closing is stopped only when isModify parses as true and the changeConfirm answer has
		// not yet been stored as "1".
		if (isModify != null && Boolean.parseBoolean(isModify)) {
			if (!"1".equals(close)) {
				// 定义按钮名称
				Map<Integer, String> btnNameMaps = new HashMap<>(16);
				// Cancel gets the return-to-edit label and Yes the exit-directly label, under the
				// ids MessageBoxResult expects.
				btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "ActivityPermissionSetFormPlugin_9", "opmc-epa-formplugin", new Object[0]));
				btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "ActivityPermissionSetFormPlugin_10", "opmc-epa-formplugin", new Object[0]));
				String msg = ResManager.loadKDString("检测到您有更改内容，确定不保存直接退出？\r\n如果不保存，将丢失这些更改。", "ActivityPermissionSetFormPlugin_12",
						"opmc-epa-formplugin", new Object[0]);
				// Turns literal backslash-r backslash-n text in the loaded resource into a real
				// line break; a blank message is left unchanged.
				msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("changeConfirm", this);
				this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
				// Cancels this close; a second close happens only from the changeConfirm Yes
				// branch.
				e.setCancel(Boolean.TRUE);
			}
		}

	}

	private DynamicPermissionConfigVO queryInitDynPermissionConfig() {
		Object isBatch = getView().getFormShowParameter().getCustomParam("BATCH_SETTING");
		Long permissId = (Long) this.getView().getFormShowParameter().getCustomParam("processpermsetting");
		DynamicPermissionConfigVO dynamicPermissionConfigVO = null;
		// Batch mode has no single permission, so isbatch is "true" and the permission id, number
		// and name fields on the model stay unset.
		if (!HRObjectUtils.isEmpty(isBatch) && isBatch.equals(true)) {
			String currentSelectMap = (String) this.getView().getFormShowParameter().getCustomParam("currentSelectMap");
			Map<String, Object> idNameMap = SerializationUtils.fromJsonString(currentSelectMap, Map.class);
			// exeIds must hold at least one id, and only the first scheme's settings seed the
			// form.
			List<Long> exeSchemeList = (List<Long>) idNameMap.get("exeIds");
			ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
			DynamicObject executescheme = EXECUTE_SCHEME_APPLICATION_SERVICE.queryOne(
					"id,name,timetag,assessform,perfworkflow", exeSchemeList.get(0));
			dynamicPermissionConfigVO = PresetPermissionUtils.setDynamicPermissionConfigVO(executescheme);
			this.getView().getPageCache().put("isbatch", "true");
		} else {
			Object fromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
			// From a workflow the config is read as JSON from the shared cache under
			// permissCacheKey, and its assessform, perfworkflow and excutescheme are then set from
			// the stored permission record with the same id.
			if (!HRObjectUtils.isEmpty(fromWhere) && fromWhere.equals("WorkFlow")) {
				// 从缓存取流程传入的动态权限数据
				DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
				String permissCacheKey = (String) getView().getFormShowParameter().getCustomParam("permissCacheKey");
				String dynamicPermissionString = (String) commonRegionCache.get(permissCacheKey);
				dynamicPermissionConfigVO = JSON.parseObject(dynamicPermissionString, DynamicPermissionConfigVO.class);
				DynamicObject dynPermitObj = dynPermitService.queryOne("id,assessform,excutescheme,perfworkflow",
						new QFilter("id", "=", dynamicPermissionConfigVO.getPermissionId()));
				dynamicPermissionConfigVO.setAssessForm(dynPermitObj.getDynamicObject("assessform"));
				dynamicPermissionConfigVO.setPerfWorkflow(dynPermitObj.getDynamicObject("perfworkflow"));
				dynamicPermissionConfigVO.setExcuteScheme(dynPermitObj.getDynamicObject("excutescheme"));
			} else {
				DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
				dynamicPermissionConfigVO = dynPermissionConfigService.getDynamicPermissions(permissId, null);
			}
			// 批量设置区别于非批量，判断标识
			this.getView().getPageCache().put("isbatch", "false");
			this.getView().getModel().setValue("permissid", dynamicPermissionConfigVO.getPermissionId());
			this.getView().getModel().setValue("permissnumber", dynamicPermissionConfigVO.getPermissionNumber());
			this.getView().getModel().setValue("permissname", dynamicPermissionConfigVO.getPermissionName());
		}
		// Every path needs a config with a perfworkflow; its id is cached as workflow.
		this.getView().getPageCache().put("workflow", dynamicPermissionConfigVO.getPerfWorkflow().getString("id"));
		// assessform可能为空
		if (dynamicPermissionConfigVO.getAssessForm() != null) {
			PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = new PerfWorkFlowDomainService();
			DynamicObject perfWorkFlow = PERF_WORK_FLOW_DOMAIN_SERVICE
					.loadSingleWorkFlow(dynamicPermissionConfigVO.getPerfWorkflow().getLong("id"));
			DynamicObjectCollection nodeCols = perfWorkFlow.getDynamicObjectCollection("entryentity");
			// 取目标制定节点在流程中的显示标识isshow
			Boolean haveTarOrEval = nodeCols.stream()
					.filter(dy -> dy.getDynamicObject("node").getLong("id") == NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())
					.map(dy -> dy.getBoolean("isshow")).findFirst().orElse(false);
			if (haveTarOrEval) {
				this.getView().getPageCache().put("isSummary", "false");
			} else {
				this.getView().getPageCache().put("isSummary", "true");
			}

			// The assessform id is cached only when an assess form exists; without one only
			// isSummary "true" is cached.
			this.getView().getPageCache().put("assessform", dynamicPermissionConfigVO.getAssessForm().getString("id"));
		} else {
			this.getView().getPageCache().put("isSummary", "true");
		}
		return dynamicPermissionConfigVO;
	}

  /*
   * Saves the per-flow-node activity permission setup edited on this form, and narrows the lookup
   * list for the scoring display area. On the save-permission operation, the user's right is checked
   * first, based on where the form was opened from. Then content-area and scoring-area rows are
   * gathered per node: the node selected on the page is taken from the live model, and every other
   * node from JSON kept in the page cache. The result is batch-saved across several execution
   * schemes, written back to a shared distributed cache, or written straight to the dynamic
   * permission record, depending on page-cache and show-parameter flags.
   *
   * Activity permission setting form plugin: saves the permission configuration of the
   * content and scoring areas per flow node.
   */

  /**
   * 保存权限操作
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    // The parent handler runs first for every operation; everything after it only reacts to the
    // "donothing_savepermission" key.
    super.beforeDoOperation(args);
    AbstractOperate op = (AbstractOperate) args.getSource();
    String operateKey = op.getOperateKey();
    if ("donothing_savepermission".equals(operateKey)) {
      // Rights are only checked when the "FromWhere" custom parameter is set. "WorkFlow" and
      // "Process" each check a different permission item on "epa_activity" under the app the view
      // was opened for, and any other non-empty value skips the check. A failed check shows an
      // error and returns before anything is saved.
      Object from = getView().getFormShowParameter().getCustomParam("FromWhere");
      long currUserId = RequestContext.get().getCurrUserId();
      if (!HRObjectUtils.isEmpty(from)) {
        String appId = getView().getFormShowParameter().getCheckRightAppId();
        // 从考核流程按钮跳转进来时
        if ("WorkFlow".equals(from)) {
          boolean hasModfyPermission = PermissionServiceHelper
              .checkPermission(currUserId, appId, "epa_activity", "41QGVNN=M9PQ");
          if (!hasModfyPermission) {
            getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“修改绩效流程”权限，请联系管理员。","ActivityPermissionSetFormPlugin_13","opmc-epa-formplugin",new Object[0]));
            return;
          }
        } else if ("Process".equals(from)) {
          // 从“考核流程管理（新）”——>活动权限按钮下跳转
          boolean hasModfyPermission = PermissionServiceHelper
              .checkPermission(currUserId, appId, "epa_activity", "41QGUMQT=JKC");
          if (!hasModfyPermission) {
            getView().showErrorNotification(ResManager.loadKDString("无“权限修改”权限，请联系管理员。","ActivityPermissionSetFormPlugin_14","opmc-epa-formplugin",new Object[0]));
            return;
          }
        }
      }
      // Starts empty and takes the flownode.id of the first node row flagged isnodeselected. If no
      // row is flagged it stays "", so no cached node key will match it and every node's areas
      // come from the page cache.
      String selectNodeId = "";
      Object fromWhere = getView().getFormShowParameter().getCustomParam("FromWhere");

      DynamicObjectCollection nodeentryentity = this.getModel().getEntryEntity("nodeentryentity");
      if (nodeentryentity != null) {
        for (DynamicObject node : nodeentryentity) {
          if (node.getBoolean("isnodeselected")) {
            selectNodeId = node.getString("flownode.id");
            break;
          }
        }
      }
      // A "lastSelectActRow" value equal to EVALUATION_COMPLETED or "8" replaces any node chosen
      // from the entry rows. These are the same two fixed keys that setContentAreaEntriesMap
      // leaves out of the node-type lookup.
      String lastSelectActStr = getView().getPageCache().get("lastSelectActRow");
      if (String.valueOf(PassNodeConstants.EVALUATION_COMPLETED).equals(lastSelectActStr)) {
        selectNodeId = String.valueOf(PassNodeConstants.EVALUATION_COMPLETED);
      } else if ("8".equals(lastSelectActStr)) {
        selectNodeId = "8";
      }
      // Both area maps are built before the save path is chosen, so every branch below sends the
      // same content and scoring configuration.
      DynamicPermissionConfigVO permissionConfigVO = new DynamicPermissionConfigVO();
      setContentAreaEntriesMap(selectNodeId, permissionConfigVO);
      setScopeAreaEntriesMap(selectNodeId, permissionConfigVO);
      DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
      // The flag is kept as a string. Boolean.parseBoolean gives false for null or any text other
      // than "true", so a missing flag leads to a single save.
      String isBatch = this.getView().getPageCache().get("isbatch");
      if (Boolean.parseBoolean(isBatch)) {
        // >>>>>>>>>>>>>>>>>>>>>>>>>>>>需要构建批量调用>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
        DynamicPermissionBatchVo dynamicPermissionBatchVo = new DynamicPermissionBatchVo();
        // In batch mode the assess form and perf workflow of the currently loaded execution scheme
        // are put on the one shared config, which batchSave then applies to each scheme listed
        // below.
        DynamicObject assessForm = this.getModel().getDataEntity(true).getDynamicObject("excutescheme.assessform");
        permissionConfigVO.setAssessForm(assessForm);
        DynamicObject perfWorkflow = this.getModel().getDataEntity(true).getDynamicObject("excutescheme.perfworkflow");
        permissionConfigVO.setPerfWorkflow(perfWorkflow);
        dynamicPermissionBatchVo.setPermissionConfigVO(permissionConfigVO);
        List<BatchPermissionProperInfo> properInfos = new ArrayList<>(10);
        // "currentSelectMap" is JSON whose "exeIds" entry lists the target execution schemes. If
        // the JSON or that entry is missing, the list is empty and batchSave gets no property
        // infos.
        String currentSelectMap = (String) getView().getFormShowParameter().getCustomParam("currentSelectMap");
        @SuppressWarnings("unchecked")
        Map<String, Object> idNameMap = SerializationUtils.fromJsonString(currentSelectMap, Map.class);
        List<Long> exeSchemeList = idNameMap != null ? (List<Long>) idNameMap.get("exeIds") : null;
        if (exeSchemeList == null) {
          exeSchemeList = new ArrayList<>(10);
        }
        // 执行方案id+“-”+“1”
        for (int i = 0; i < exeSchemeList.size(); i++) {
          DynamicObject executeScheme = BusinessDataServiceHelper.loadSingle(exeSchemeList.get(i), "epa_executescheme");
          if (executeScheme != null) {
            String permissionName = executeScheme.getString("name");
            String permissionNumber = executeScheme.getString("id") + "-" + "1";
            BatchPermissionProperInfo batchPermissionProperInfo = new BatchPermissionProperInfo(executeScheme,
                permissionName, permissionNumber);
            properInfos.add(batchPermissionProperInfo);
          }
        }
        dynamicPermissionBatchVo.setProperInfos(properInfos);
        dynPermissionConfigService.batchSave(dynamicPermissionBatchVo);
      } else {
        // A single save targets the permission record whose id is in the "permissid" field of the
        // page data.
        permissionConfigVO.setPermissionId(this.getView().getModel().getDataEntity(true).getLong("permissid"));
        // When the form was opened directly (no "FromWhere", or a value other than the two entry
        // points), the workflow, form and scheme come from the page's "excutescheme". Otherwise
        // they are read from the stored permission record with that id.
        if (HRObjectUtils.isEmpty(fromWhere) || (!"Process".equals(fromWhere) && !"WorkFlow".equals(fromWhere))) {
          // 单人编辑
          permissionConfigVO
              .setPerfWorkflow(this.getModel().getDataEntity(true).getDynamicObject("excutescheme.perfworkflow"));
          permissionConfigVO
              .setAssessForm(this.getModel().getDataEntity(true).getDynamicObject("excutescheme.assessform"));
          permissionConfigVO.setExcuteScheme(this.getModel().getDataEntity(true).getDynamicObject("excutescheme"));
        } else {
          DynamicObject dynPermitObj = dynPermitService.queryOne("id,assessform,excutescheme,perfworkflow",
              new QFilter("id", "=", permissionConfigVO.getPermissionId()));
          permissionConfigVO.setAssessForm(dynPermitObj.getDynamicObject("assessform"));
          permissionConfigVO.setPerfWorkflow(dynPermitObj.getDynamicObject("perfworkflow"));
          permissionConfigVO.setExcuteScheme(dynPermitObj.getDynamicObject("excutescheme"));
        }
        // 从考核流程跳转时只写回缓存，否则直接更新权限
        if (!HRObjectUtils.isEmpty(fromWhere) && "WorkFlow".equals(fromWhere)) {
          permissionConfigVO.setAssessForm(null);
          permissionConfigVO.setPerfWorkflow(null);
          permissionConfigVO.setExcuteScheme(null);
          DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory()
              .getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
          String permissCacheKey = (String) getView().getFormShowParameter().getCustomParam("permissCacheKey");
          // The config already cached under "permissCacheKey" is read back so its
          // flow-node-to-assess-node map and workflow-to-def-node map carry over into the new
          // value. The overwrite below would otherwise drop them. The new value is kept for one
          // day.
          String dynamicPermissionString = (String) commonRegionCache.get(permissCacheKey);
          // 流程Map<Long, List<Long>>转换
          DynamicPermissionConfigVO dynamicPermissionConfigVO = JSON.parseObject(dynamicPermissionString, DynamicPermissionConfigVO.class);
          permissionConfigVO.setFlowNodeWithAssnodeMap(dynamicPermissionConfigVO.getFlowNodeWithAssnodeMap());
          permissionConfigVO.setWorkflowIdDefNodeIdsMap(dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap());
          commonRegionCache.put(permissCacheKey, JSON.toJSONString(permissionConfigVO), 1, TimeUnit.DAYS);
        } else {
          // For the direct and "Process" entry points, the config built above is written straight
          // to the dynamic permission record.
          dynPermissionConfigService.updateDynamicPermission(permissionConfigVO);
        }
      }
      // Clears the page's "isModify" marker only after one of the save paths has finished without
      // throwing, and then reports success.
      getView().getPageCache().remove("isModify");
      getView().showSuccessNotification(ResManager.loadKDString("保存成功","ActivityPermissionSetFormPlugin_15","opmc-epa-formplugin",new Object[0]));
    }
  }

  /**
   * 设置评分区配置，当前选中节点取页面数据，其他节点取缓存数据
   */
  private void setScopeAreaEntriesMap(String selectNodeId, DynamicPermissionConfigVO permissionConfigVO) {
    // "evalulatescope" holds a JSON map from node id string to the serialized scoring-area rows of
    // that node. Every key is parsed with Long.valueOf, so it must be numeric.
    String scopeAreaString = getView().getPageCache().get("evalulatescope");

    Map<String, String> scopeAreaMap = JSON.parseObject(scopeAreaString, Map.class);
    Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = new HashMap<>(16);
    // The selected node uses the live "scopeareaentry" rows so that unsaved edits are included.
    // Every other node is deserialized against the same entry type. Unlike the content map, a
    // cached node with no rows still gets an empty list here.
    for (Map.Entry<String, String> scopeAreaMapEntry : scopeAreaMap.entrySet()) {
      ArrayList<ScopeAreaEntry> scopeAreaEntries = new ArrayList<>(16);
      if (StringUtils.equals(selectNodeId, scopeAreaMapEntry.getKey())) {
        DynamicObjectCollection scopeAreaColls = this.getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry");
        for (DynamicObject scopeArea : scopeAreaColls) {
          assemblescopeAreaEntries(scopeAreaEntries, scopeArea);
        }
        scopeAreaEntriesMap.put(Long.valueOf(scopeAreaMapEntry.getKey()), scopeAreaEntries);
        continue;
      }
      Object[] scopeAreaArr = DynamicObjectSerializeUtil.deserialize(scopeAreaMapEntry.getValue(),
          this.getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry").getDynamicObjectType());
      for (Object scopeAreaObj : scopeAreaArr) {
        DynamicObject scopeArea = (DynamicObject) scopeAreaObj;
        assemblescopeAreaEntries(scopeAreaEntries, scopeArea);
      }
      scopeAreaEntriesMap.put(Long.valueOf(scopeAreaMapEntry.getKey()), scopeAreaEntries);
    }
    permissionConfigVO.setScopeAreaEntriesMap(scopeAreaEntriesMap);
  }

  /**
   * 设置内容区配置，当前选中节点取页面数据，其他节点取缓存数据
   */
  private void setContentAreaEntriesMap(String selectNodeId, DynamicPermissionConfigVO permissionConfigVO) {
    // "contentAreaPageCache" maps node id strings to serialized content-area rows, in the same way
    // as the scoring cache.
    String selectMapString = getView().getPageCache().get("contentAreaPageCache");
    Map<String, String> permissMap = JSON.parseObject(selectMapString, Map.class);
    Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = new HashMap<>(16);
    // 收集流程节点id，用于查询节点类型
    List<Long> nodeIds = new ArrayList<>(permissMap.size());
    for (Map.Entry<String, String> contentMap : permissMap.entrySet()) {
      // 跳过固定节点“8”和评估完成节点
      if (StringUtils.equals("8", contentMap.getKey())
          || StringUtils.equals(String.valueOf(PassNodeConstants.EVALUATION_COMPLETED), contentMap.getKey())) {
        continue;
      }
      nodeIds.add(Long.valueOf(contentMap.getKey()));
    }
    FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = new FlowDefNodeEntityService();
    // 查询节点信息
    DynamicObject[] nodes = FLOW_DEF_NODE_ENTITY_SERVICE.batchGetFlowDefNode(nodeIds);
    Map<String, Long> nodeTypeMap = new HashMap<>(16);
    for (DynamicObject node : nodes) {
      nodeTypeMap.put(node.getString("id"), node.getLong("nodetype.id"));
    }
    // The second pass covers every key, including the fixed ones. Because their type lookup
    // returns null, they never count as batch-adjust nodes.
    for (Map.Entry<String, String> contentMap : permissMap.entrySet()) {
      List<ContentAreaEntry> contentAreaEntries = new ArrayList<>(16);
      Boolean isBatchAdjust = false;
      if (StringUtils.equals(selectNodeId, contentMap.getKey())) {
        // The node-type check uses the flow-def node id. Only on a node of type
        // BATCH_ADJUSTSUMSCORE do rows whose areapageid is 5 also record their field names.
        if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeTypeMap.get(selectNodeId))) {
          isBatchAdjust = true;
        }
        DynamicObjectCollection selectContentAreaColls = this.getModel().getDataEntity(true)
            .getDynamicObjectCollection("contentareaentry");
        for (DynamicObject area : selectContentAreaColls) {
          // 批量调整汇总分环节的汇总打分区，需要记录区域对应的字段名
          Boolean isSetFiledName = false;
          if (isBatchAdjust && area.getLong("areapageid") == 5L) {
            isSetFiledName = true;
          }
          assembleContentAreaEntries(area, contentAreaEntries, isSetFiledName);
        }
        contentAreaEntriesMap.put(Long.valueOf(contentMap.getKey()), contentAreaEntries);
        continue;
      }
      if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeTypeMap.get(contentMap.getKey()))) {
        isBatchAdjust = true;
      }
      // Non-selected nodes are deserialized using the row type of "contentareaentry", so the
      // cached JSON must match the current entry layout.
      Object[] areaColl = DynamicObjectSerializeUtil.deserialize(contentMap.getValue(),
          this.getModel().getDataEntity(true)
              .getDynamicObjectCollection("contentareaentry")
              .getDynamicObjectType());
      List<Object> areaList = Arrays.stream(areaColl).collect(Collectors.toList());
      // A cached node that deserializes to no rows is left out of the map. The selected node is
      // always put, even when its live collection is empty.
      if (areaList.size() > 0) {
        for (int i = 0; i < areaList.size(); i++) {
          DynamicObject area = (DynamicObject) areaList.get(i);
          // 批量调整汇总分环节的汇总打分区，需要记录区域对应的字段名
          Boolean isSetFiledName = false;
          if (isBatchAdjust && area.getLong("areapageid") == 5L) {
            isSetFiledName = true;
          }
          assembleContentAreaEntries(area, contentAreaEntries, isSetFiledName);
        }
        contentAreaEntriesMap.put(Long.valueOf(contentMap.getKey()), contentAreaEntries);
      }
    }
    permissionConfigVO.setContentAreaEntriesMap(contentAreaEntriesMap);
  }

  /**
   * 组装评分区对象集合
   */
  private void assemblescopeAreaEntries(ArrayList<ScopeAreaEntry> scopeAreaEntries, DynamicObject scopeArea) {
    // The raw get values are cast to Long and Integer, so "score", "scope" and "scopeseq" must
    // hold those boxed types. The "scopeseq" value keeps the row order.
    ScopeAreaEntry scopeAreaEntry = new ScopeAreaEntry();
    scopeAreaEntry.setScoreContentId((Long) scopeArea.get("score"));
    scopeAreaEntry.setScoreShowAreaId((Long) scopeArea.get("scope"));
    scopeAreaEntry.setSeq((Integer) scopeArea.get("scopeseq"));
    scopeAreaEntries.add(scopeAreaEntry);
  }

  /**
   * 组装内容区对象集合
   */
  private void assembleContentAreaEntries(DynamicObject area, List<ContentAreaEntry> contentAreaEntries, Boolean isSetFiledName) {
    // Copies one content-area row and each of its "contentfieldentry" sub-rows into value objects,
    // keeping their display, modify and required flags, their setting strings and their seq order.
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
    ArrayList<ContentFieldEntry> contentFieldEntries = new ArrayList<>(10);
    for (int sub = 0; sub < fieldColls.size(); sub++) {
      ContentFieldEntry contentFieldEntry = new ContentFieldEntry();
      contentFieldEntry.setAreaFieldId(fieldColls.get(sub).getLong("areafieldid"));
      contentFieldEntry.setAreaFieldInsId(fieldColls.get(sub).getLong("areafieldinsid"));
      // 当是调整汇总分才处理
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
    // Only the lookup of the "scoreshowarea" field is narrowed. Lookups on any other field open
    // unfiltered.
    String fileKey = e.getProperty().getName();
    if (HRStringUtils.isNotEmpty(fileKey)) {
      if ("scoreshowarea".equals(fileKey)) {
        int row = e.getRow();
        String lastSelectActStr = getView().getPageCache().get("lastSelectActRow");
        // The "selectAct" show parameter, when present, takes precedence over the node cached in
        // "lastSelectActRow".
        String selectAct = (String) getView().getFormShowParameter().getCustomParam("selectAct");
        if (!HRObjectUtils.isEmpty(selectAct)) {
          lastSelectActStr = selectAct;
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // When the same row already has a "scorecontent", the list is limited to display areas of
        // that content.
        if (this.getModel().getValue("scorecontent", row) != null) {
          showParameter.getListFilterParameter().getQFilters().add(new QFilter("scorecontent.id", "=",
              ((DynamicObject) this.getModel().getValue("scorecontent", row)).getPkValue()));
        }
        // 按当前活动节点过滤评分展示区：节点“4”取4，其他取0
        if ("4".equals(lastSelectActStr)) {
          showParameter.getListFilterParameter().getQFilters().add(new QFilter("assessnode.id", "=", Long.valueOf(4L)));
        } else {
          showParameter.getListFilterParameter().getQFilters().add(new QFilter("assessnode.id", "=", Long.valueOf(0L)));
        }
      }
    }
  }

  /**
   * 根据内容区ID，处理显示、编辑、必录和顺序
   */
  private void dealContentFieldByAreaId(DynamicObject areaContent, int row) {
    // Picks a field handler by areapageid, 1 through 6, passing the row and the current language
    // name. Any other id leaves the fields untouched.
    long areaId = areaContent.getLong("areapageid");
    String localeName = Lang.get().name();
    DynamicObjectCollection fieldColls = areaContent.getDynamicObjectCollection("contentfieldentry");
    if (areaId == 1) {
      dealEmpInfoAreaField(row, localeName, fieldColls);
    } else if (areaId == 2) {
      dealNormalAreaField(row, localeName, fieldColls);
    } else if (areaId == 3) {
      dealPlusMinusAreaField(row, localeName, fieldColls);
    } else if (areaId == 4) {
      dealAttachAreaField(row, localeName, fieldColls);
    } else if (areaId == 5) {
      dealSumAreaField(row, localeName, fieldColls);
    } else if (areaId == 6) {
      dealCustomAreaField(row, localeName, fieldColls);
    }
  }

	/*
	 * Drives the activity permission settings form: it fills localized area-field names into nested
	 * entry rows, shows, hides and locks controls based on how the page was opened, and reacts to the
	 * quit and save operations. Each deal*AreaField method loops over a field collection and looks up
	 * a name in a per-area language table by locale and id. It then writes the name into the
	 * "areafieldname" cell of the field row at that index under the given parent row.
	 * hidePermissionPageInfo and setEditPermissionConfig read the custom show parameters "FromWhere"
	 * and "status" and the page-cache keys "workflow" and "lastSelectActRow". setEditPermissionConfig
	 * enables or disables three entries depending on whether matching evaluation objects exist.
	 *
	 * Form plugin for activity permission settings.
	 */

	/**
	 * 自定义区域字段名称获取
	 *
	 * @param row        行号
	 * @param localeName 语种
	 * @param fieldColls 区域字段集合
	 */
	private void dealCustomAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
		// The placeholders are bound positionally, so the parameter list must hold the locale
		// first and the entry id second.
		String sql = "select fentryid,ffieldcustname from t_epa_customconfentry_l where flocaleid=? and fentryid=?";
		for (int index = 0; index < fieldColls.size(); index++) {
			// A fresh two-element parameter list is built for every field row, so each query sees
			// only that row's locale and id.
			List<Object> paramList = new ArrayList(2);
			paramList.add(localeName);
			// The row's "areafieldinsid" is matched against the language table's entry id, not its
			// "areafieldid".
			paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
			try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql,
					paramList.toArray(new Object[paramList.size()]))) {
				// If the locale has no row, the cell keeps whatever value it already had; if
				// several rows match, the last one written wins.
				for (Row data : dataSet) {
					getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")),
							index, row);
				}
			}
		}
	}

	/**
	 * 汇总区域字段名称获取
	 *
	 * @param row        行号
	 * @param localeName 语种
	 * @param fieldColls 区域字段集合
	 */
	private void dealSumAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
		// The summary-area lookup first tries to resolve built-in labels from resource strings and
		// queries the language table only as a fallback.
		String sql = "select fentryid,ffieldcustname from t_epa_sumconfentry_l where flocaleid=? and fentryid=?";
		for (int index = 0; index < fieldColls.size(); index++) {
			DynamicObject field = fieldColls.get(index);
			String areafieldname = field.getString("areafieldname");
			String newAreaFieldName = "";
			// A blank stored name skips the label checks and goes straight to the table lookup in
			// the else branch below.
			if (StringUtils.isNotBlank(areafieldname)) {
				// A stored name with a colon is read as "prefix:key"; the second segment picks a
				// built-in label in the current language. For example, "x:PermissionSettings_3"
				// becomes the loaded text for ActivityPermissionSetFormPlugin_18, and an unknown
				// key leaves the name empty.
				if (areafieldname.contains(":")) {
					String[] split = areafieldname.split(":");
					switch (split[1]) {
						case "PermissionSettings_1":
							newAreaFieldName = ResManager.loadKDString("调整分", "ActivityPermissionSetFormPlugin_16", "opmc-epa-formplugin", new Object[0]);
							break;
						case "PermissionSettings_2":
							newAreaFieldName = ResManager.loadKDString("调整说明", "ActivityPermissionSetFormPlugin_17", "opmc-epa-formplugin", new Object[0]);
							break;
						case "PermissionSettings_3":
							newAreaFieldName = ResManager.loadKDString("总等级", "ActivityPermissionSetFormPlugin_18", "opmc-epa-formplugin", new Object[0]);
							break;
						default:
							break;
					}
				} else if (areafieldname.contains(ResManager.loadKDString("调整分", "ActivityPermissionSetFormPlugin_16", "opmc-epa-formplugin", new Object[0]))
						|| areafieldname.contains(ResManager.loadKDString("调整说明", "ActivityPermissionSetFormPlugin_17", "opmc-epa-formplugin", new Object[0]))
						|| areafieldname.contains(ResManager.loadKDString("总等级", "ActivityPermissionSetFormPlugin_18", "opmc-epa-formplugin", new Object[0]))) {
					newAreaFieldName = areafieldname;
				} else {
					// Any other non-blank name is looked up by locale and "areafieldinsid" in the
					// summary language table.
					List<Object> paramList = new ArrayList(2);
					paramList.add(localeName);
					paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
					try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql,
							paramList.toArray(new Object[paramList.size()]))) {
						for (Row data : dataSet) {
							newAreaFieldName = data.getString("ffieldcustname");
						}
					}
				}
			} else {
				// Same lookup as above, used when the stored name is blank.
				List<Object> paramList = new ArrayList(2);
				paramList.add(localeName);
				paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
				try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql,
						paramList.toArray(new Object[paramList.size()]))) {
					for (Row data : dataSet) {
						newAreaFieldName = data.getString("ffieldcustname");
					}
				}
			}
			// Unlike the sibling methods, this always writes the cell, so a failed lookup or an
			// unknown key sets it to an empty string.
			getModel().setValue("areafieldname", new LocaleString(newAreaFieldName), index, row);
		}
	}

	/**
	 * 附加区域字段名称获取
	 *
	 * @param row        行号
	 * @param localeName 语种
	 * @param fieldColls 区域字段集合
	 */
	private void dealAttachAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
		// Same per-row lookup pattern, against the attached-area language table.
		String sql = "select fentryid,ffieldcustname from t_epa_attachconfentry_l where flocaleid=? and fentryid=?";
		for (int index = 0; index < fieldColls.size(); index++) {
			List<Object> paramList = new ArrayList(2);
			paramList.add(localeName);
			paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
			try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql,
					paramList.toArray(new Object[paramList.size()]))) {
				for (Row data : dataSet) {
					getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")),
							index, row);
				}
			}
		}
	}

	/**
	 * 加减分区域字段名称获取
	 *
	 * @param row        行号
	 * @param localeName 语种
	 * @param fieldColls 区域字段集合
	 */
	private void dealPlusMinusAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
		// Same per-row lookup pattern, against the plus/minus-area language table.
		String sql = "select fentryid,ffieldcustname from t_epa_plusmnsconfentry_l where flocaleid=? and fentryid=?";
		for (int index = 0; index < fieldColls.size(); index++) {
			List<Object> paramList = new ArrayList(2);
			paramList.add(localeName);
			paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
			try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql,
					paramList.toArray(new Object[paramList.size()]))) {
				for (Row data : dataSet) {
					getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")),
							index, row);
				}
			}
		}
	}

	/**
	 * 普通区域字段名称获取
	 *
	 * @param row        行号
	 * @param localeName 语种
	 * @param fieldColls 区域字段集合
	 */
	private void dealNormalAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
		// Same per-row lookup pattern, against the normal-area language table.
		String sql = "select fentryid,ffieldcustname from t_epa_norconfentry_l where flocaleid=? and fentryid=?";
		for (int index = 0; index < fieldColls.size(); index++) {
			List<Object> paramList = new ArrayList(2);
			paramList.add(localeName);
			paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
			try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql,
					paramList.toArray(new Object[paramList.size()]))) {
				for (Row data : dataSet) {
					getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")),
							index, row);
				}
			}
		}
	}

	/**
	 * 员工信息区域字段名称获取
	 *
	 * @param row        行号
	 * @param localeName 语种
	 * @param fieldColls 区域字段集合
	 */
	private void dealEmpInfoAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
		// Employee-info fields resolve through the area-field registration table, keyed by "fid"
		// and the row's "areafieldid", and read "fname".
		String sql = "select fid,fname from t_epa_areafieldreg_l where flocaleid=? and fid=?";
		for (int index = 0; index < fieldColls.size(); index++) {
			List<Object> paramList = new ArrayList(2);
			paramList.add(localeName);
			paramList.add(fieldColls.get(index).getLong("areafieldid"));
			try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql,
					paramList.toArray(new Object[paramList.size()]))) {
				for (Row data : dataSet) {
					getModel().setValue("areafieldname", new LocaleString(data.getString("fname")), index, row);
				}
			}
		}
	}


	/**
	 * 根据显示情况隐藏页面信息
	 */
	private void hidePermissionPageInfo() {
		// "FromWhere" comes from the form's show parameters; when it is absent, only the status
		// check further down runs.
		Object fromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
		if (!HRObjectUtils.isEmpty(fromWhere)) {
			// Opened from a process: the panel and the two labels are hidden, but the workflow
			// field stays editable.
			if (fromWhere.equals("Process")) {
				this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap2", "labelap4", "labelap5"});
			} else if (fromWhere.equals("WorkFlow")) {
				this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap2", "labelap4", "labelap5",
						"flexpanelap"});
				// "WorkFlow" must be passed as a Long and "selectAct" as a numeric string, or the
				// cast or Long.valueOf throws.
				Long WorkFlowId = (Long) this.getView().getFormShowParameter().getCustomParam("WorkFlow");
				String selectAct = (String) this.getView().getFormShowParameter().getCustomParam("selectAct");
				//根据所选活动构建工作流
				buildWorkFlow(Long.valueOf(selectAct));
				// The workflow is built for the selected activity before its id is set into the
				// field and the field is locked. The property-change handling and the node refresh
				// then run on that set value.
				this.getModel().setValue("workflow", WorkFlowId);
				this.getView().setEnable(Boolean.FALSE, new String[]{"workflow"});
				this.getView().updateView("workflow");
				dealPropertyChangeByWorkFlow();
				//根据当前节点刷新页面
				refreshPageByActNode(Long.valueOf(selectAct));
			}
		}

		// The status check runs whatever "FromWhere" is, so view mode hides the save button in
		// every entry path.
		String status = (String) getView().getFormShowParameter().getCustomParam("status");

		if (!HRObjectUtils.isEmpty(status)) {
			if (OperationStatus.VIEW.toString().equals(status)) {
				this.getView().setVisible(Boolean.FALSE, new String[]{"savepermission"});
			}
		}
	}

	/**
	 * 设置编辑权限配置
	 */
	private void setEditPermissionConfig(Boolean isFinishAct) {
		// The permission logic applies only when the page is opened from "Process"; every other
		// source leaves enablement untouched.
		Object fromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
		if (!HRObjectUtils.isEmpty(fromWhere)) {
			if (fromWhere.equals("Process")) {
				// A zero here means no workflow is selected on the model, and in that case no flow
				// filters are built below.
				long workflowvId = getModel().getDataEntity().getLong("workflow");
				String workflowCache = this.getView().getPageCache().get("workflow");
				// The page cache must hold the performance workflow id as a numeric string, or
				// parseLong throws.
				long perfWorkFlowId = Long.parseLong(workflowCache);
				PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = new PerfWorkFlowDomainService();
				DynamicObject workFlowDynObj = PERF_WORK_FLOW_DOMAIN_SERVICE.loadSingleWorkFlow(perfWorkFlowId);
				DynamicObjectCollection workEntryEntity = workFlowDynObj.getDynamicObjectCollection("flowentry");
				// When found, workflowId ends up equal to workflowvId, because the flowentry row
				// is matched on that same flowid. It stays 0 when no workflow is selected.
				long workflowId = 0L;
				if (workflowvId != 0L)
					workflowId = ((DynamicObject) workEntryEntity.stream().filter(flow -> flow.getLong("flowid") == workflowvId)
							.findFirst().orElse(null)).getLong("flowid");
				// "activityId" must be passed as a Long custom parameter.
				long activityId = ((Long) this.getView().getFormShowParameter().getCustomParam("activityId")).longValue();
				HRBaseServiceHelper HrBaseServiceHelper = new HRBaseServiceHelper("epa_actevalobj");
				QFilter targetworkFlowQFilter = null;
				QFilter evalworkFlowQFilter = null;
				// The flow filters are built only when a workflow is selected; both match either
				// of the two ids.
				if (workflowvId != 0L && workflowId != 0L) {
					targetworkFlowQFilter = new QFilter("formulateflow", "in", new long[]{workflowId, workflowvId});
					evalworkFlowQFilter = new QFilter("evalflow", "in", new long[]{workflowId, workflowvId});
				}
				// Base filters shared by the checks: this activity, assess status "20" or "30",
				// and a finish type other than "30" or "40".
				QFilter activityQFilter = new QFilter("activity", "=", Long.valueOf(activityId));
				QFilter assessstausQFilter = new QFilter("assessstaus", "in", new String[]{"20", "30"});
				QFilter finishtypeQFilter = new QFilter("evalfinishtype", "not in", new String[]{"30", "40"});
				// Editing starts allowed, and any non-empty query result below turns it off; no
				// branch turns it back on.
				Boolean isEditPermiss = Boolean.TRUE;
				QFilter assessnodeQFilter = new QFilter("assessnode", "=", Integer.valueOf(0));
				DynamicObject[] finishObj = HrBaseServiceHelper.query(new QFilter[]{activityQFilter, targetworkFlowQFilter,
						assessstausQFilter, finishtypeQFilter, assessnodeQFilter});
				// The first check always runs: objects on the target flow at assess node 0.
				if (!HRObjectUtils.isEmpty(finishObj) && finishObj.length > 0)
					isEditPermiss = Boolean.FALSE;
				// "lastSelectActRow" selects extra checks. "4" adds the eval-flow check at node 0
				// and then at nodes 4 or 8.
				if ("4".equals(this.getView().getPageCache().get("lastSelectActRow"))) {
					finishObj = HrBaseServiceHelper.query(new QFilter[]{activityQFilter, evalworkFlowQFilter,
							assessstausQFilter, finishtypeQFilter, assessnodeQFilter});
					if (!HRObjectUtils.isEmpty(finishObj) && finishObj.length > 0)
						isEditPermiss = Boolean.FALSE;
					assessnodeQFilter = new QFilter("assessnode", "in", new int[]{4, 8});
					DynamicObject[] evalObj = HrBaseServiceHelper.query(new QFilter[]{activityQFilter, evalworkFlowQFilter,
							assessnodeQFilter, finishtypeQFilter, assessstausQFilter});
					if (!HRObjectUtils.isEmpty(evalObj) && evalObj.length > 0)
						isEditPermiss = Boolean.FALSE;
				} else if ("8"
						.equals(this.getView().getPageCache().get("lastSelectActRow"))) {
					// For "8" the query filters only on activity, status and nodes 0 or 8, with no
					// flow or finish-type filter. For example, one object at node 8 with status
					// "20" disables editing.
					assessnodeQFilter = new QFilter("assessnode", "in", new int[]{0, 8});
					DynamicObject[] confirmObj = HrBaseServiceHelper.query(new QFilter[]{activityQFilter,
							assessstausQFilter, assessnodeQFilter});
					if (!HRObjectUtils.isEmpty(confirmObj) && confirmObj.length > 0)
						isEditPermiss = Boolean.FALSE;
				} else if ("1"
						.equals(this.getView().getPageCache().get("lastSelectActRow"))) {
					// For "1" the target-flow objects at nodes 1, 4 or 8 are checked, without the
					// finish-type filter.
					assessnodeQFilter = new QFilter("assessnode", "in", new int[]{1, 4, 8});
					DynamicObject[] formulateObjObj = HrBaseServiceHelper.query(new QFilter[]{activityQFilter,
							targetworkFlowQFilter, assessnodeQFilter, assessstausQFilter});
					if (!HRObjectUtils.isEmpty(formulateObjObj) && formulateObjObj.length > 0)
						isEditPermiss = Boolean.FALSE;
				}
				// A finished activity enables all three entries whatever the checks found. The
				// Boolean is unboxed here, so it must not be null.
				if (isFinishAct) {
					this.getView().setEnable(Boolean.valueOf(true), new String[]{"contentareaentry"});
					this.getView().setEnable(Boolean.valueOf(true), new String[]{"contentfieldentry"});
					this.getView().setEnable(Boolean.valueOf(true), new String[]{"scopeareaentry"});
				} else {
					if (!isEditPermiss) {
						this.getView().setEnable(Boolean.valueOf(false), new String[]{"contentareaentry"});
						this.getView().setEnable(Boolean.valueOf(false), new String[]{"contentfieldentry"});
						this.getView().setEnable(Boolean.valueOf(false), new String[]{"scopeareaentry"});
					} else {
						this.getView().setEnable(Boolean.valueOf(true), new String[]{"contentareaentry"});
						this.getView().setEnable(Boolean.valueOf(true), new String[]{"contentfieldentry"});
						this.getView().setEnable(Boolean.valueOf(true), new String[]{"scopeareaentry"});
					}
				}
				// The view-mode check comes last, so it disables the entries even when the steps
				// above enabled them.
				String status = (String) getView().getFormShowParameter().getCustomParam("status");

				if (!HRObjectUtils.isEmpty(status)) {
					if (OperationStatus.VIEW.toString().equals(status)) {
						this.getView().setEnable(Boolean.valueOf(false), new String[]{"contentareaentry"});
						this.getView().setEnable(Boolean.valueOf(false), new String[]{"contentfieldentry"});
						this.getView().setEnable(Boolean.valueOf(false), new String[]{"scopeareaentry"});
					}
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// The base handler runs first, before this form closes or touches any parent view.
		super.afterDoOperation(args);
		String key = args.getOperateKey();

		// "operateType" tells which host opened the form, and so which parent cache gets notified.
		String operateType = (String) this.getView().getFormShowParameter().getCustomParam("operateType");

		switch (key) {
			// From the workflow configuration page, a quit flag is stored in the grandparent's
			// cache under the grandparent's own page id. Because it is stored before
			// "cancelchange" is invoked on the great-grandparent, the flag is already there when
			// that operation runs.
			case "btnquit":
				if (HRStringUtils.equals("workFlow", operateType)) {
					//在流程配置页面缓存中标记主动点击了退出按钮
					this.getView().getParentView().getParentView().getPageCache()
							.put(this.getView().getParentView().getParentView().getPageId(), "btnquit");
					//触发流程配置实体的撤销操作
					this.getView().getParentView().getParentView().getParentView().invokeOperation("cancelchange");

				}
				// The form closes on quit whatever the operate type is.
				this.getView().close();
				break;
			// When hosted in a card page, saving marks "permconfigchange" in the direct parent's
			// cache; other hosts are not notified.
			case "donothing_savepermission":
				if (HRStringUtils.equals("cardPage", operateType)) {
					this.getView().getParentView().getPageCache().put("permconfigchange", "true");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 设置字段分录的列宽模式
	 */
	private void setColumnFit() {
		// 设置列表的列宽模式
		Map<String, Object> map = new HashMap<>(16);
		// The same map with both width keys set to "preset" is applied to the two field entries.
		map.put("columnWidthStyle", "preset");
		map.put("columnResizeMode", "preset");
		this.getView().updateControlMetadata("contentareaentry", map);
		this.getView().updateControlMetadata("contentfieldentry", map);
	}

}
