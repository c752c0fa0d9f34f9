/*
 * Runs the process-execution edit page of an assessment activity. A card entry of workflow nodes
 * sits on the left, a tab control with embedded list views sits on the right, and summary panels
 * show counts. A drawer control hosts the workflow, permission and activity forms. After data
 * binding it rebuilds the time plan from the performance workflow, asks the ActAddPageTabExtPlugin
 * extension point for a count map, and selects an initial node or panel. Clicks, row clicks, tab
 * switches and drawer closes all recompute that map and go through showTabAndRefresh or
 * refreshTab. The page cache keys "lastSelectRow", "tabkey", the embedded list page ids and
 * "epa_actevalobjjoined" carry state between events.
 */
package kd.opmc.epa.formplugin.web.activitymanage.process;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.process.ProcessExecuteApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.outservice.impl.ActAddPageTabExtImpl;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.per.PassessNodeEnum;
import kd.opmc.epa.formplugin.web.utils.permission.ProcessExecutePermissionUtils;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowCooperateDomainService;
import kd.opmc.pbs.business.domain.workflow.service.ProcessInfoDomainService;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;
import kd.sdk.opmc.epa.business.extpoint.ActAddPageTabExtPlugin;
import kd.sdk.opmc.epa.business.extpoint.args.AssemblePageTabCountEventArgs;
import kd.sdk.opmc.epa.business.extpoint.args.CommonRefreshPageTabEventArgs;
import kd.sdk.opmc.epa.business.extpoint.args.GetTabsByLabIdEventArgs;
import kd.sdk.opmc.epa.business.extpoint.args.ProcessManageApBo;
import kd.sdk.opmc.epa.business.extpoint.args.RefreshAddTabEventArgs;
import kd.sdk.opmc.epa.business.extpoint.args.ReqProcessManageABoByTabEventArgs;
import kd.sdk.opmc.pbs.business.workflow.model.FlowCommonResultBo;

/**
 * @description: 流程列表过程执行编辑页插件
 */
public final class ProcessExecuteEditPlugin extends HRDataBaseEdit implements RowClickEventListener,
    TabSelectListener, AfterF7SelectListener, BeforeF7SelectListener {

	private static final Log LOG = LogFactory.getLog(ProcessExecuteEditPlugin.class);
	/**
	 * Line terminator that initTips searches for to find where a tip section ends.
	 */
	private static final String NULL_LINE_STR = "\n";
	private static final String ISFORBIDDEN = "isforbidden";
	/**
	 * Key of the custom control used as a drawer. Every drawer form targets it, and its elementId
	 * is this key followed by the page id.
	 */
	private static final String CUSTOMCONTROLAP = "customcontrolap";
	/**
	 * Custom parameter passed only when the workflow form is opened in edit mode.
	 */
	private static final String SKIP_HIS_VERSION_CHANGE_TIPS = "skipHisVersionChangeTips";
    /**
     * Name of the configuration parameter read by setActivityCountShow. A value of "0" hides the
     * count panels and the per-card count.
     */
    private static final String EPA_ISSHOWACTIVITY_COUNT = "EPA_ISSHOWACTIVITY_COUNT";
    /**
     * The four panel keys below are always shown or hidden together by setActivityCountShow.
     */
    private static final String COUNTPANEL = "countpanel";
    private static final String COUNTACTIVEPANEL = "countactivepanel";
    private static final String COUNTCARD= "countcard";
    private static final String FINISHPANEL = "finishpanel";
    private static final String FINISHACTIVEPANEL = "finishactivepanel";
    /**
	 * 注册表单标签监听
	 *
	 * @param e
	 */
	@Override
    public void registerListener(EventObject e) {
		// The parent registration runs first so its own listeners stay active.
		super.registerListener(e);

		// The right tab control reports tab switches to tabSelected, toolbar items to
		// beforeItemClick and clicks to beforeClick/click.
		Tab tab = this.getView().getControl("righttabap");
		tab.addTabSelectListener(this);
		tab.addItemClickListener(this);
		tab.addClickListener(this);

		// Row clicks on the node card entry go to entryRowClick, which switches the right side to
		// that node's tabs.
		CardEntry nodeEntry = this.getView().getControl("activityentry");
		nodeEntry.addRowClickListener(this);

		// beforeClick routes these panel keys by substring: keys containing "add" open the "-6"
		// panel, "coo" opens "-7" and "finish" opens "-1". Adding a key that contains one of these
		// substrings changes its routing.
		this.addClickListeners("addtext", "addseq", "addcount", "addflex", "addflexleft",
				"addflexright", "addlabright");
		this.addClickListeners("cootext", "cooflexright", "coocount", "coolabright", "cooflex");
		this.addClickListeners("finishtext", "finishseq", "finishcount", "finishflex",
				"finishflexleft", "finishflexright", "finishlabright","activitydetailflex");
		// Keys with "notjoinflex", "joinflex" and "missflex" map to panels "-5", "-2" and "-3" in
		// beforeClick.
		this.addClickListeners("joinflex", "joinflexflex", "joinflextext", "joinflexparticipated",
				"joinflexrightlab");
		this.addClickListeners("missflex", "missflexflex", "missflextext");
		this.addClickListeners("notjoinflex", "notjoinflexflex", "notjoinflextext");
		// Changing the group here applies it to the rows selected in the embedded joined list (see
		// afterF7Select).
		BasedataEdit groupF7 = this.getView().getControl("objassessgroup");
		groupF7.addAfterF7SelectListener(this);

		// The responsible-person field needs both listeners. The after-select handler writes the
		// chosen people to the selected evaluation objects.
		BasedataEdit resPersonF7 = this.getView().getControl("respersonf7");
		resPersonF7.addAfterF7SelectListener(this);
		resPersonF7.addBeforeF7SelectListener(this);

        // These edit buttons and info labels open forms in the drawer; click tells them apart by
        // key.
        this.addClickListeners("workflowedit");
        this.addClickListeners("dynpermissionedit");
        this.addClickListeners("activityedit");
        this.addClickListeners("dynperminfolabel");
        this.addClickListeners("activityinfolabel");
        this.addClickListeners("workflowinfolabel");
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Clears the changed flag before the page closes, so values that the page itself set (such
		// as selectlab and isselected) are not treated as unsaved edits.
		this.getModel().setDataChanged(false);
	}


	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
        // Order matters: initTimePlanEntry must fill timeplanentry first, because initData and
        // every count lookup read that entry.
        this.initTimePlanEntry();
        this.initData();
        this.initTips();
        this.initBaseInfo();
        this.dealCoopInfo();
	}
    private void initTimePlanEntry(){
        // Rebuilds timeplanentry from the activity's performance workflow, keeping only entries
        // flagged isshow. If the workflow is not found, the entry is left as loaded.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long perfWorkflowId = dataEntity.getLong("perfworkflow.id");
        PerfWorkFlowEntityService entityService = new PerfWorkFlowEntityService();
        DynamicObject perfWorkFlowDyn = entityService.queryOne("entryentity,entryentity.node,entryentity.isshow", perfWorkflowId);
        if(perfWorkFlowDyn!=null) {
            DynamicObjectCollection entryEntity = perfWorkFlowDyn.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection timePlanEntry = this.getModel().getEntryEntity("timeplanentry");
            timePlanEntry.clear();
            for (int index = 0; index < entryEntity.size(); index++) {
                DynamicObject entry = entryEntity.get(index);
                if (entry.getBoolean("isshow")) {
                    DynamicObject addNew = timePlanEntry.addNew();
                    addNew.set("activity", entry.get("node"));
                    // seq is the 1-based position among the shown rows, as an object's nodeindex.
                    addNew.set("seq", timePlanEntry.size());
                }
            }
            // Both the entry cache and the client view must be refreshed, or the rebuilt rows stay
            // invisible.
            this.getModel().updateEntryCache(timePlanEntry);
            this.getView().updateView("timeplanentry");
        }
    }
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
	}

    private void initData() {
		// 获取表单模型
		DynamicObject dataEntity = this.getModel().getDataEntity();
		String status = dataEntity.getString("activitystatus");
        String lastSelectRowStr = this.getView().getPageCache().get("lastSelectRow");
        CardEntry assGroupCard = this.getControl("activityentry");
        // The custom parameter key is spelled "assessstaus" and must match the caller exactly.
        String assesstatus = (String) this.getView().getFormShowParameter().getCustomParam("assessstaus");
        ProcessExecuteApplicationService processExecuteApplicationService =new ProcessExecuteApplicationService();
        Long activityId =(Long)this.getModel().getDataEntity().getPkValue();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
        // The count map is computed once here and handed to every method below. Keys such as
        // "all", "joined", "completed", "exited" and "coorCount" are read with auto-unboxing, so
        // the map must contain them.
        Map<String, Integer> joinInCountMap = this.assemblePageTabCount(activityId, entryEntity);
        DynamicObjectCollection activityEntry = this.getModel().getEntryEntity("activityentry");
        if(StringUtils.isNotBlank(lastSelectRowStr)) {
            // Node cards are rebuilt before selecting one, so the card indexes match the current
            // timeplanentry.
            this.addNodeCard(joinInCountMap);
            int lastSelect = Integer.parseInt(lastSelectRowStr);
            // Negative values in "lastSelectRow" are summary panel ids ("-1" finished, "-6" add,
            // and so on). Non-negative values are node primary keys.
            if (lastSelect < 0) {
                // isInit false reactivates the tab stored under "tabkey" instead of the panel's
                // first tab.
                showTabAndRefresh(lastSelectRowStr, false,joinInCountMap);
            } else {
                // Finds the card whose node primary key, as a string, equals the cached value, and
                // selects that card by its position.
                DynamicObject object = activityEntry.stream().
                    filter(obj -> lastSelectRowStr.equals(obj.getDynamicObject("activitynode").getPkValue().toString())).findFirst().orElse(null);
                int index = activityEntry.indexOf(object);
                assGroupCard.selectCard(index);
            }
        }else if(HRStringUtils.isNotEmpty((String) this.getView().getFormShowParameter().getCustomParam("tabkey")) && !HRStringUtils.equalsIgnoreCase(assesstatus, "20")){
            if(HRStringUtils.equalsIgnoreCase(assesstatus, "10")){
                String tabkey = (String) this.getView().getFormShowParameter().getCustomParam("tabkey");
                String labid =(String)this.getView().getFormShowParameter().getCustomParam("labid");
                // Status "10" opens the tab and lab named by the caller through the overload that
                // takes an explicit tab key.
                showTabAndRefresh(tabkey,labid,joinInCountMap);
            }else if(HRStringUtils.equalsIgnoreCase(assesstatus, "30")){
                showTabAndRefresh("-1",true,joinInCountMap);
            }
        }else{
           // Current node position of the activity, used to choose a card when the activity is
           // executing.
           int  index = processExecuteApplicationService.getNowNodeIndex(activityId);
            if(ActivityStatusEnum.TO_BE_EXECUTE.getValue().equals(status)){
                showTabAndRefresh("-6",true,joinInCountMap);
            }else if(ActivityStatusEnum.COMPLETED.getValue().equals(status)){
                showTabAndRefresh("-1",true,joinInCountMap);
            }else if(ActivityStatusEnum.EXECUTING.getValue().equals(status)){
                this.addNodeCard(joinInCountMap);
                // Needs a "completed" entry in the count map; an absent key fails when unboxed to
                // int.
                int completeCount = joinInCountMap.get("completed");
                // Index 0 with nothing completed opens the joined tab of the add panel. Index 0
                // with completions opens the finished panel.
                if(index==0&&completeCount==0){
                    showTabAndRefresh("joinedap","-6",joinInCountMap);
                }else {
                    if(index==0&&completeCount!=0){
                        showTabAndRefresh("-1",true,joinInCountMap);
                    }else{
                        // Walks back from position index+1 to 1 and selects the first node whose
                        // count (keyed by position string) is positive. Example: index 2 with
                        // counts {"3":0,"2":5} picks position 2, so card index 1. If no count is
                        // positive, card 0 is selected.
                        int selectIndex = 0;
                        for(int nodeIndex=index+1;nodeIndex>0;nodeIndex--){
                            Integer nodeCount = joinInCountMap.get(String.valueOf(nodeIndex));
                            if(nodeCount!=null&&nodeCount>0){
                                selectIndex = nodeIndex - 1;
                                break;
                            }
                        }
                        assGroupCard.selectCard(selectIndex);
                    }
                }
            }
        }
        setStatusColor(ActivityStatusEnum.getActivityStatusEnum(status));
	}

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Cancels clicks on the tab toolbar items when the permission check on the view fails.
        Boolean permission = ProcessExecutePermissionUtils.checkPermission(this.getView());
        if(!permission){
            evt.setCancel(true);
        }
    }

    @Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
        // The activity must still exist. isExistsWithCurrentAct shows its own error, so the click
        // is only cancelled here.
        if(!this.isExistsWithCurrentAct()){
            evt.setCancel(true);
            return ;
        }
        Boolean permission = ProcessExecutePermissionUtils.checkPermission(this.getView());
        Long activityId =(Long)this.getModel().getDataEntity().getPkValue();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
        // Counts are fetched before the permission check, so a denied click still queries them.
        Map<String, Integer> joinInCountMap = this.assemblePageTabCount(activityId, entryEntity);
        if(!permission){
            evt.setCancel(true);
            return ;
        }
        // Only the first substring match applies. "finish" is tested first, and "notjoinflex" must
        // come before "joinflex" because it contains it. "activitydetailflex" matches no branch
        // and is handled in click.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
		if (key.contains("finish")) {
            showTabAndRefresh("-1", true,joinInCountMap);
        }else if (key.contains("notjoinflex")) {
            showTabAndRefresh("-5",true,joinInCountMap);
        }else if (key.contains("joinflex")) {
            showTabAndRefresh("-2",true,joinInCountMap);
        }else if (key.contains("missflex")) {
            showTabAndRefresh("-3",true,joinInCountMap);
        }else if (key.contains("add")) {
            showTabAndRefresh("-6",true,joinInCountMap);
            // The add panel counts are refreshed explicitly after switching to panel "-6".
            this.refreshAddTab(joinInCountMap);
        }else if (key.contains("coo")) {
            showTabAndRefresh("-7",true,joinInCountMap);
            // The coorganizer panel gets its count from the service each time it is opened.
            this.refreshCooTab();
        }
	}
	@Override
    public void click(EventObject evt) {
	    super.click(evt);
        // Clicking the activity detail container opens the activity form in a new main tab. The
        // page id joins view page id, app id and activity primary key, so repeated clicks reuse
        // the same page id.
        Object source = evt.getSource();
        if (source instanceof Container) {
            Container fieldEdit = (Container) source;
            String fieldKey = fieldEdit.getKey();
            if ("activitydetailflex".equals(fieldKey)) {
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setFormId("epa_activity");
                showParameter.setPkId(this.getModel().getDataEntity().getPkValue());
                showParameter.setBillStatus(BillOperationStatus.EDIT);
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setPageId(this.getView().getPageId() + this.getView().getFormShowParameter().getAppId() + this.getModel().getDataEntity().getPkValue());
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
        }

        // Every click source is cast to Control. Edit keys check permission first; info labels and
        // activityedit open without a check here.
        Control con = (Control) source;
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        if("workflowedit".equals(con.getKey())){
            // Workflow editing needs this permission item on the activity form for the app being
            // checked. Without it the click does nothing.
            if (OpmcPermissionUtils.checkPermission(appId, "epa_activity",
                "41QGVNN=M9PQ")){
                this.showWorkFlowDrow(OperationStatus.EDIT);
                // Loads the form into the drawer first, then tells the drawer control to show
                // itself.
                this.openWorkFlowDraw();
            }
        }else if("dynpermissionedit".equals(con.getKey())){
            // The dynamic permission edit is checked against the current user with
            // PermissionServiceHelper, unlike the workflow edit above.
            if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId,
                "epa_activity", "41QGUMQT=JKC")){
                this.showDynPermissionSettingPage(OperationStatus.EDIT);
                this.openDynPermissionSettingDraw();
            }
        }else if("activityedit".equals(con.getKey())){
            this.showActivityDrow(OperationStatus.EDIT,BillOperationStatus.EDIT);
        }
        else if("workflowinfolabel".equals(con.getKey())){
            this.showWorkFlowDrow(OperationStatus.VIEW);
            this.openWorkFlowDraw();
        }
        else if("dynperminfolabel".equals(con.getKey())){
            this.showDynPermissionSettingPage(OperationStatus.VIEW);
            this.openDynPermissionSettingDraw();
        } else if("activityinfolabel".equals(con.getKey())){
            this.showActivityDrow(OperationStatus.VIEW,BillOperationStatus.VIEW);
        }
    }

    private void showDynPermissionSettingPage(OperationStatus operationStatus) {
        // Opens the permission-setting form inside the drawer. permissId stays 0 when the activity
        // has no dynamic permission, and the page id is the cache page id followed by that id.
        DynamicObject dynamicpermission =
            (DynamicObject)this.getModel().getValue("dynamicpermission");
        Long permissId = 0L;
        if(!ObjectUtils.isEmpty(dynamicpermission)){
            permissId = dynamicpermission.getLong("id");
        }
        Long activityId = this.getModel().getDataEntity().getLong("id");
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_act_permissionsetting");
        baseShowParameter.setPageId(this.getPageCache().getPageId() + String.valueOf(permissId));
        baseShowParameter.setCustomParam("status", operationStatus.toString());
        baseShowParameter.setCustomParam("BATCH_SETTING", false);
        baseShowParameter.setCustomParam("processpermsetting", permissId);
        baseShowParameter.setCustomParam("activityId", activityId);
        // "FromWhere"="Process" and BATCH_SETTING=false tell the opened form it is editing one
        // activity from this page.
        baseShowParameter.setCustomParam("FromWhere", "Process");
        baseShowParameter
            .setCloseCallBack(new CloseCallBack(this, "epa_act_permissionsetting"));
        baseShowParameter.setShowTitle(false);
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey(CUSTOMCONTROLAP);
        Map <String, String> customParams = new HashMap <String, String>();
        customParams
            .put("elementId",CUSTOMCONTROLAP + this.getView().getPageId());
        baseShowParameter.getOpenStyle().setCustParam(customParams);
        baseShowParameter.setHasRight(true);
        this.getView().showForm(baseShowParameter);
    }
    private void openDynPermissionSettingDraw(){
        // The new Date gives each payload a distinct value, and "show"="true" opens the drawer;
        // closeCustomDraw sends "false".
        Map <String, Object> map = new HashMap <>();
        CustomControl customcontrol =
            (CustomControl)this.getView().getControl(CUSTOMCONTROLAP);
        map.put("show", "true");
        map.put("date", new Date());
        customcontrol.setData(map);
    }

    private void showWorkFlowDrow(OperationStatus operationStatus) {
        // Needs a performance workflow on the activity, since its id is read without a null check.
        long pkId = this.getModel().getDataEntity().getDynamicObject("perfworkflow").getLong("id");
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("epa_activity_perfworkflow");
        showParameter.setPkId(pkId);
        showParameter.setStatus(operationStatus);
        showParameter.setPageId(this.getView().getPageId() + "epa_activity_perfworkflow" + pkId);
        // Edit mode opens the workflow as a revision page: the version flags, "currentDataId" and
        // "boid" all carry the workflow id, and the version-change tip is skipped.
        if(OperationStatus.EDIT == operationStatus){
            showParameter.setCustomParam("isVersionDataPage","1");
            showParameter.setCustomParam("fromPage","revise");
            showParameter.setCustomParam("his_action","open_revise_page");
            showParameter.setCustomParam("currentDataId", pkId);
            showParameter.setCustomParam("boid", pkId);
            showParameter.setCustomParam(SKIP_HIS_VERSION_CHANGE_TIPS, Boolean.TRUE);
        }
        showParameter.setCustomParam("activity.id",this.getModel().getValue("id"));
        // The dynamic permission id is forwarded only when one is set.
        if(this.getModel().getDataEntity().getDynamicObject("dynamicpermission")!=null) {
            showParameter.setCustomParam("dynamicpermission.id",this.getModel().getDataEntity().getDynamicObject("dynamicpermission").getLong("id"));
        }
        // On close, the "flow_revise" action makes closedCallBack refresh the current tab.
        showParameter.setCloseCallBack(new CloseCallBack(this, "flow_revise"));
        showParameter.setShowTitle(false);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(CUSTOMCONTROLAP);
        Map <String, String> customParams = new HashMap <String, String>();
        customParams
            .put("elementId", CUSTOMCONTROLAP + this.getView().getPageId());
        showParameter.getOpenStyle().setCustParam(customParams);
        showParameter.setHasRight(true);
        StyleCss styleCss = new StyleCss();
        // Full viewport height lets the workflow form fill the drawer.
        styleCss.setHeight("100vh");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        this.getView().showForm(showParameter);
    }

    private void openWorkFlowDraw() {
        // Same drawer-opening payload as openDynPermissionSettingDraw.
        Map<String, Object> map = new HashMap<>();
        CustomControl customcontrol = this.getView().getControl(CUSTOMCONTROLAP);
        map.put("show", "true");
        map.put("date", new Date());
        customcontrol.setData(map);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Without permission the click is ignored silently; no message is shown.
        Boolean permission = ProcessExecutePermissionUtils.checkPermission(this.getView());
        if(!permission){
            return ;
        }
        Long activityId =(Long)this.getModel().getDataEntity().getPkValue();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
        Map<String, Integer> joinInCountMap = this.assemblePageTabCount(activityId, entryEntity);
        Object source = evt.getSource();
        // Only rows of the node card entry are handled. The row's node primary key becomes the new
        // lab id.
        if(source instanceof CardEntry&&"activityentry".equals(((CardEntry)source).getKey())){
            int row = evt.getRow();
            DynamicObjectCollection activityEntry = this.getModel().getEntryEntity("activityentry");
            DynamicObject activityNode =  activityEntry.get(row);
            Object pkValue = activityNode.getDynamicObject("activitynode").getPkValue();
            String lastSelectRowStr = this.getView().getPageCache().get("lastSelectRow");
            // Clicking the node that is already selected does nothing. Both values are parsed as
            // int, e.g. cached "4" versus primary key 4 returns early, and a panel id "-1" never
            // equals a node key. The primary key must fit in an int.
            if(!ObjectUtils.isEmpty(lastSelectRowStr)) {
                int lastSelectRow = Integer.parseInt(lastSelectRowStr);
                int rowId = Integer.parseInt(String.valueOf(pkValue));
                if (lastSelectRow == rowId) {
                    return ;
                }
            }
            // Clears every row's selected flag before marking the clicked row, so only one card is
            // highlighted.
            for(int i = 0;i < activityEntry.size(); i++) {
                this.getView().getModel().setValue("isselected", false, i);
            }
            this.getView().getModel().setValue("isselected",true,row);
            // isInit true opens the first tab configured for the node.
            showTabAndRefresh(String.valueOf(pkValue),true,joinInCountMap);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // "donothing_refreshtab" comes from the embedded sub-page and switches the right tab to
        // "evaluatingap". Other operations pass through untouched.
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch(operateKey){
            case "donothing_refreshtab":
                this.refreshTabBySubPage();
                break;
            default:
                break;
        }
    }
    private void refreshTabBySubPage(){
        Tab tab = this.getView().getControl("righttabap");
        tab.activeTab("evaluatingap");
    }


    private boolean isExistsWithCurrentAct(){
        // Checks the activity record still exists. If it is gone, it shows an error asking the
        // user to close the page and returns false, so callers can stop.
        Long activityId =(Long)this.getModel().getDataEntity().getPkValue();
        boolean isExistsWithAct = new AssessActivityEntityService().isExists(activityId);
        if(!isExistsWithAct){
            String message = ResManager.loadKDString("考核活动已不存在，请关闭页面。",
                "ProcessExecuteEditPlugin_33", "opmc-epa-formplugin", new Object[] {});
            this.getView().showErrorNotification(message);
        }
        return isExistsWithAct;
    }

	/**
	 * 页面标签切换
	 */
    @Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Permission and existence are checked before anything changes. The chosen tab key is
        // cached so a later re-bind or close callback can return to it.
        Boolean permission = ProcessExecutePermissionUtils.checkPermission(this.getView());
        if(!permission){
            return ;
        }
        if (!this.isExistsWithCurrentAct()) {
            return;
        }

        String tabKey = tabSelectEvent.getTabKey();
        this.getView().getPageCache().put("tabkey",tabKey);
        ProcessManageApBo processManageApBo = this.reqProcessManageABoByTab(tabKey);
        String curLabId = this.getView().getPageCache().get("lastSelectRow");

        // When the add panel ("-6") is showing, its "joinedap" tab is refreshed as the ADD page
        // rather than the tab's own mapping.
        if (HRStringUtils.equals("-6", curLabId) &&
            HRStringUtils.equals(tabKey, "joinedap")) {
            ProcessManageApEnum addApEnum = ProcessManageApEnum.ADD;
            processManageApBo = new ProcessManageApBo(addApEnum.getTab(), addApEnum.getLabId(), addApEnum.getFormId());
        }
        Long activityId =(Long)this.getModel().getDataEntity().getPkValue();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
        Map<String, Integer> joinInCountMap = this.assemblePageTabCount(activityId, entryEntity);
		this.refreshTab(processManageApBo,joinInCountMap);
	}

    public ProcessManageApBo reqProcessManageABoByTab(String tab) {
        // The extension decides which page belongs to the tab. If nothing is set, the JOINED enum
        // entry is used, so unknown tabs fall back to the joined list.
        HRPluginProxy<ActAddPageTabExtPlugin> pluginProxy = getiActAddPageTabPluginProxy();
        ReqProcessManageABoByTabEventArgs args = new ReqProcessManageABoByTabEventArgs();
        args.setTab(tab);
        pluginProxy.callReplaceIfPresent(p -> {
            p.onReqProcessManageABoByTab(args);
            return null;
        });
        ProcessManageApEnum apEnum = ProcessManageApEnum.JOINED;
        return args.getProcessManageApBo() != null ? args.getProcessManageApBo() : new ProcessManageApBo(apEnum.getTab(), apEnum.getLabId(), apEnum.getFormId());
    }
    public List<String> getTabsByLabId(String tabId) {
        // An empty result hides every tab in showTabAndRefresh, because no tab key is contained in
        // the fallback list.
        HRPluginProxy<ActAddPageTabExtPlugin> pluginProxy = getiActAddPageTabPluginProxy();
        GetTabsByLabIdEventArgs args = new GetTabsByLabIdEventArgs();
        args.setLabId(tabId);
        pluginProxy.callReplaceIfPresent(p -> {
            p.onGetTabsByLabId(args);
            return null;
        });
        return CollectionUtils.isNotEmpty(args.getTabNames()) ? args.getTabNames() : Lists.newArrayListWithExpectedSize(10);
    }
    public Map<String, Integer>assemblePageTabCount(Long activityId, DynamicObjectCollection entryEntity) {
        // Falls back to an empty map when the extension sets none. Most readers unbox entries from
        // it, so the extension must supply the keys they read.
        HRPluginProxy<ActAddPageTabExtPlugin> pluginProxy = getiActAddPageTabPluginProxy();
        AssemblePageTabCountEventArgs args = new AssemblePageTabCountEventArgs();
        args.setActivityId(activityId);
        args.setEntryEntity(entryEntity);
        pluginProxy.callReplaceIfPresent(p -> {
            p.onAssemblePageTabCount(args);
            return null;
        });
        return args.getJoinInCountMap() != null ? args.getJoinInCountMap() : Maps.newHashMapWithExpectedSize(16);
    }

    private HRPluginProxy<ActAddPageTabExtPlugin> getiActAddPageTabPluginProxy() {
        // A new proxy is created for every call, with ActAddPageTabExtImpl as the default
        // implementation of the extension interface.
        return HRPlugInProxyFactory.create(new ActAddPageTabExtImpl(), ActAddPageTabExtPlugin.class,"kd.sdk.opmc.epa.business.extpoint.ActAddPageTabExtPlugin", null);
    }


    public void refreshAddTab(IFormView view,Map<String, Integer> joinInCountMap) {
        // Each public wrapper below fills an argument object, lets the proxy call the matching
        // extension method, and returns nothing. They are the last step of the private refresh
        // methods with the same names.
        HRPluginProxy<ActAddPageTabExtPlugin> pluginProxy = getiActAddPageTabPluginProxy();
        RefreshAddTabEventArgs args = new RefreshAddTabEventArgs();
        args.setView(view);
        args.setJoinInCountMap(joinInCountMap);
        pluginProxy.callReplaceIfPresent(p -> {
            p.onRefreshAddTab(args);
            return null;
        });
    }

    public void refreshTargetFormulateTab(IFormView view,Integer nodeIndex,String labId) {
        HRPluginProxy<ActAddPageTabExtPlugin> pluginProxy = getiActAddPageTabPluginProxy();
        CommonRefreshPageTabEventArgs args = new CommonRefreshPageTabEventArgs();
        args.setView(view);
        args.setNodeIndex(nodeIndex);
        args.setNodeLabId(labId);
        pluginProxy.callReplaceIfPresent(p -> {
            p.onRefreshTargetFormulateTab(args);
            return null;
        });
    }

    public void refreshTobeEvaluatedTab(IFormView view,Integer nodeIndex,String labId) {
        HRPluginProxy<ActAddPageTabExtPlugin> pluginProxy = getiActAddPageTabPluginProxy();
        CommonRefreshPageTabEventArgs args = new CommonRefreshPageTabEventArgs();
        args.setView(view);
        args.setNodeIndex(nodeIndex);
        args.setNodeLabId(labId);
        pluginProxy.callReplaceIfPresent(p -> {
            p.onRefreshTobeEvaluatedTab(args);
            return null;
        });
    }

    /**
     * Summary and calibration pass the previous and current node ids, while the other node tabs
     * pass a position and a lab id.
     */
    public void refreshPerformSummaryTab(IFormView view,Long preNode,Long currNodeId) {
        HRPluginProxy<ActAddPageTabExtPlugin> pluginProxy = getiActAddPageTabPluginProxy();
        CommonRefreshPageTabEventArgs args = new CommonRefreshPageTabEventArgs();
        args.setView(view);
        args.setPreNodeId(preNode);
        args.setCurrNodeId(currNodeId);
        pluginProxy.callReplaceIfPresent(p -> {
            p.onRefreshPerformSummaryTab(args);
            return null;
        });
    }

    public void refreshPerfCalibrationTab(IFormView view,Long preNode,Long currNodeId) {
        HRPluginProxy<ActAddPageTabExtPlugin> pluginProxy = getiActAddPageTabPluginProxy();
        CommonRefreshPageTabEventArgs args = new CommonRefreshPageTabEventArgs();
        args.setView(view);
        args.setPreNodeId(preNode);
        args.setCurrNodeId(currNodeId);
        pluginProxy.callReplaceIfPresent(p -> {
            p.onRefreshPerfCalibrationTab(args);
            return null;
        });
    }

    public void refreshConfirmTab(IFormView view,Integer nodeIndex,String labId) {
        HRPluginProxy<ActAddPageTabExtPlugin> pluginProxy = getiActAddPageTabPluginProxy();
        CommonRefreshPageTabEventArgs args = new CommonRefreshPageTabEventArgs();
        args.setView(view);
        args.setNodeIndex(nodeIndex);
        args.setNodeLabId(labId);
        pluginProxy.callReplaceIfPresent(p -> {
            p.onRefreshConfirmTab(args);
            return null;
        });
    }


    public void showOrRefreshRightList(IFormView view) {
        // Called just before a new embedded list is shown, with only the view set.
        HRPluginProxy<ActAddPageTabExtPlugin> pluginProxy = getiActAddPageTabPluginProxy();
        CommonRefreshPageTabEventArgs args = new CommonRefreshPageTabEventArgs();
        args.setView(view);
        pluginProxy.callReplaceIfPresent(p -> {
            p.onShowOrRefreshRightList(args);
            return null;
        });
    }

    private void showTabAndRefresh(String labId,boolean isInit,Map<String, Integer> joinInCountMap) {
        // Writes the lab id to the model and to "lastSelectRow". Later row clicks, tab switches
        // and node card selection all compare against that cached value.
        this.getModel().setValue("selectlab", labId);
        this.getView().getPageCache().put("lastSelectRow",labId);
        Tab tab = this.getView().getControl("righttabap");
        List<String> tabs = this.getTabsByLabId(labId);

        // Every tab page not listed for this lab id is hidden and every listed one shown, so
        // switching panels never leaves tabs of the old panel visible.
        for (Control control : tab.getItems()) {
            if (!tabs.contains(control.getKey())) {
                this.getView().setVisible(Boolean.FALSE, new String[] {control.getKey()});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[] {control.getKey()});
            }
        }
        if(!ObjectUtils.isEmpty(tabs)) {
            // isInit picks the first listed tab. Otherwise the tab cached under "tabkey" is
            // reactivated, which may be a tab not in the list.
            String key = isInit?tabs.get(0):this.getView().getPageCache().get("tabkey");
            // Tab labels are relabelled with counts before the tab is activated.
            if(labId.equals("-6")){
                this.refreshAddTab(joinInCountMap);
            }
            else if(ProcessManageApEnum.COOPERATOR.getLabId().equals(labId)){
                this.refreshCooTab();
            }
            tab.activeTab(key);
        }
    }

    private void refreshTab(ProcessManageApBo processManageApBo,Map<String, Integer> joinInCountMap) {
        // "-1" is tested separately and matches none of the branches below, so it shows its list
        // and then falls through to the card rebuild.
        if("-1".equals(processManageApBo.getLabId())) {
            this.showOrRefreshRightList(processManageApBo, 0);
        }
        if("-6".equals(processManageApBo.getLabId())) {
            this.refreshAddTab(joinInCountMap);
            this.showOrRefreshRightList(processManageApBo, 0);
        }else if("-5".equals(processManageApBo.getLabId())) {
            this.showOrRefreshRightList(processManageApBo, 0);
        }else if("-3".equals(processManageApBo.getLabId())) {
            this.showOrRefreshRightList(processManageApBo, 0);
        }else if(String.valueOf(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()).equals(processManageApBo.getLabId())) {
            // nodeIndex is the timeplanentry seq of the row whose node id equals the lab id, or 0
            // when no row matches. The same lookup is repeated in each node branch below.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
            Integer nodeIndex = entryEntity.stream().filter(row->row.getDynamicObject("activity").getString("id").equals(processManageApBo.getLabId())).
                map(row->row.getInt("seq")).findFirst().orElse(0);
            this.refreshTargetFormulateTab(nodeIndex, processManageApBo.getLabId());
            this.showOrRefreshRightList(processManageApBo, nodeIndex);
        }else if(String.valueOf(NodeTabMapEnum.EVAL_PROCESS.getNodeId()).equals(processManageApBo.getLabId())) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
            Integer nodeIndex = entryEntity.stream().filter(row->row.getDynamicObject("activity").getString("id").equals(processManageApBo.getLabId())).
                map(row->row.getInt("seq")).findFirst().orElse(0);
            this.refreshTobeEvaluatedTab(nodeIndex, processManageApBo.getLabId());
            this.showOrRefreshRightList(processManageApBo, nodeIndex);
        }else if(String.valueOf(NodeTabMapEnum.PERF_CALIBRATION.getNodeId()).equals(processManageApBo.getLabId())) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
            Integer nodeIndex = entryEntity.stream().filter(row->row.getDynamicObject("activity").getString("id").equals(processManageApBo.getLabId())).
                map(row->row.getInt("seq")).findFirst().orElse(0);
            // For calibration the previous node is the row whose seq is nodeIndex-1. With
            // nodeIndex 1 or less the loop is skipped and preNode stays 0L.
            Long preNode = 0L;
            if(nodeIndex>1) {
                for (DynamicObject dynamicObject : entryEntity) {
                    if (dynamicObject.getInt("seq") == nodeIndex - 1) {
                        preNode = dynamicObject.getLong("activity.id");
                        break;
                    }
                }
            }
            this.refreshPerfCalibrationTab(preNode, NodeTabMapEnum.PERF_CALIBRATION.getNodeId());
             this.showOrRefreshRightList(processManageApBo, nodeIndex);
        }else if(String.valueOf(NodeTabMapEnum.PERF_INTERVIEW.getNodeId()).equals(processManageApBo.getLabId())) {
            // 绩效面谈节点不刷新页签
        }else if(String.valueOf(NodeTabMapEnum.RESULT_CONFIRM.getNodeId()).equals(processManageApBo.getLabId())) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
            Integer nodeIndex = entryEntity.stream().filter(row->row.getDynamicObject("activity").getString("id").equals(processManageApBo.getLabId())).
                map(row->row.getInt("seq")).findFirst().orElse(0);
            this.refreshConfirmTab(nodeIndex, processManageApBo.getLabId());
            this.showOrRefreshRightList(processManageApBo, nodeIndex);
        }else if(String.valueOf(NodeTabMapEnum.PERF_SUM.getNodeId()).equals(processManageApBo.getLabId())) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
            Integer nodeIndex = entryEntity.stream().filter(row->row.getDynamicObject("activity").getString("id").equals(processManageApBo.getLabId())).
                map(row->row.getInt("seq")).findFirst().orElse(0);
            Long preNode =0L;
            // Same previous-node lookup as calibration. With nodeIndex 3 it takes the activity id
            // of the row with seq 2.
            if(nodeIndex>1) {
                for(DynamicObject dynamicObject:entryEntity){
                    if(dynamicObject.getInt("seq")==nodeIndex-1){
                        preNode = dynamicObject.getLong("activity.id");
                        break;
                    }
                }
            }
            this.refreshPerformSummaryTab(preNode, 5L);
            this.showOrRefreshRightList(processManageApBo, nodeIndex);
        }else if("-7".equals(processManageApBo.getLabId())){
            this.refreshCooTab();
            this.showOrRefreshRightList(processManageApBo, 0);
        }
        // Cards are always rebuilt last with fresh counts. Because "lastSelectRow" is already
        // updated, the current selection is marked on the new rows.
        this.addNodeCard(joinInCountMap);
    }

    private void refreshAddTab(Map<String, Integer> joinInCountMap){
        // The add panel number and its hover copy both show "all". The "exited" count labels the
        // plan tab, and "joinedap" is labelled with "all" too.
        Label addCountLab = this.getControl("addcount");
        Label addCountHoverLab = this.getControl("addcounthover");
        int all = joinInCountMap.get("all");
        addCountLab.setText(String.valueOf(all));
        addCountHoverLab.setText(String.valueOf(all));
        TabPage planpartAp = this.getControl("planpartap");
        planpartAp.setText(new LocaleString(ResManager.loadKDString("已退出（%s）", "ProcessExecuteEditPlugin_1", "opmc-epa-formplugin", new Object[] {
            joinInCountMap.get("exited")})));
        int joined = all;
        TabPage joinedAp = this.getControl("joinedap");
        joinedAp.setText(new LocaleString(ResManager.loadKDString("已参与考核（%s）", "ProcessExecuteEditPlugin_2", "opmc-epa-formplugin", new Object[] {
            joined})));
        // After relabelling, the extension gets the view and the count map for its own add-tab
        // changes.
        this.refreshAddTab(this.getView(),joinInCountMap);
    }

    private void refreshCooTab(){
        // Counts coorganizers through the service rather than from the map's "coorCount", then
        // writes the count to both panel labels and sets the tab caption.
        Long activityId =(Long)this.getModel().getDataEntity().getPkValue();
        ProcessExecuteApplicationService processExecuteApplicationService =new ProcessExecuteApplicationService();
        int count = processExecuteApplicationService.countCoorganizerByActivityId(activityId);
        Label cooCountLab = this.getControl("coocount");
        Label cooCountHoverLab = this.getControl("coocounthover");
        cooCountLab.setText(String.valueOf(count));
        cooCountHoverLab.setText(String.valueOf(count));
        TabPage coorganizerAp = this.getControl("coorganizerap");
        coorganizerAp.setText(new LocaleString(ResManager.loadKDString("协办人", "ProcessExecuteEditPlugin_32", "opmc-epa-formplugin", new Object[] { })));
    }
    private void refreshTobeEvaluatedTab(Integer nodeIndex,String labId) {
        // Counts are read by status label name from the service result. Each label must be
        // present, since the values are unboxed to int.
        Long activityId =(Long)this.getModel().getDataEntity().getPkValue();
        ProcessExecuteApplicationService processExecuteApplicationService =new ProcessExecuteApplicationService();
        Map<String, Integer> map = processExecuteApplicationService.queryNodeCountByActId(activityId,nodeIndex,Long.parseLong(labId));
        int tobeevaluatedCount = map.get(AssessNodeStatusEnum.TO_BE_EVALUATED.getLabelName());
        int evaluatingCount = map.get(AssessNodeStatusEnum.EVALUATING.getLabelName());
        int completedCount = map.get(AssessNodeStatusEnum.EVALUATED.getLabelName());
        TabPage evaluatedAp = this.getControl("evaluatedap");
        TabPage tobeEvaluatedAp = this.getControl("tobeevaluatedap");
        TabPage evaluatingAp = this.getControl("evaluatingap");
        tobeEvaluatedAp.setText(new LocaleString(ResManager.loadKDString("待评估（%s）", "ProcessExecuteEditPlugin_7", "opmc-epa-formplugin", new Object[] {
            tobeevaluatedCount})));
        evaluatingAp.setText(new LocaleString(ResManager.loadKDString("评估中（%s）", "ProcessExecuteEditPlugin_8", "opmc-epa-formplugin", new Object[] {
            evaluatingCount})));
        evaluatedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）", "ProcessExecuteEditPlugin_6", "opmc-epa-formplugin", new Object[] {
            completedCount})));
        evaluatedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）", "ProcessExecuteEditPlugin_6", "opmc-epa-formplugin", new Object[] {
            completedCount})));
        this.refreshTobeEvaluatedTab(this.getView(),nodeIndex,labId);
    }

    private void refreshPerfCalibrationTab(Long preNode,Long currNodeId){
        // The calibration result must contain "notcompletedCount" and "completedCount"; they feed
        // the in-progress and done tabs.
        Long activityId =(Long)this.getModel().getDataEntity().getPkValue();
        ProcessExecuteApplicationService processExecuteApplicationService =new ProcessExecuteApplicationService();
        Map <String, Integer> result = processExecuteApplicationService
            .queryPerfCalibrationCountByActId(activityId, preNode, currNodeId);
        int perfCalibratingCount = result.get("notcompletedCount");
        int perfCalibratedCount = result.get("completedCount");
        TabPage perfCalibratingAp = this.getControl("perfcalibrating");
        TabPage perfCalibratedAp = this.getControl("perfcalibrated");
        perfCalibratingAp.setText(new LocaleString(ResManager.loadKDString("校准中（%s）", "ProcessExecuteEditPlugin_27", "opmc-epa-formplugin", new Object[] {
            perfCalibratingCount})));
        perfCalibratedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）", "ProcessExecuteEditPlugin_28", "opmc-epa-formplugin", new Object[] {
            perfCalibratedCount})));
        this.refreshPerfCalibrationTab(this.getView(),preNode,currNodeId);
    }

    private void refreshPerformSummaryTab(Long preNode,Long currNodeId) {
        // Same result keys as calibration, written to the to-summarize and completed tabs.
        Long activityId =(Long)this.getModel().getDataEntity().getPkValue();
        ProcessExecuteApplicationService processExecuteApplicationService =new ProcessExecuteApplicationService();
        Map<String, Integer> result = processExecuteApplicationService
            .queryPerformSummaryCountByActId(activityId,preNode,currNodeId);
        int toBePerformSummaryCount = result.get("notcompletedCount");
        int performSummaryedCount = result.get("completedCount");
        TabPage toperformsumAp = this.getControl("toperformsum");
        TabPage performsumedAp = this.getControl("performsumed");
        toperformsumAp.setText(new LocaleString(ResManager.loadKDString("待汇总（%s）", "ProcessExecuteEditPlugin_9", "opmc-epa-formplugin", new Object[] {
            toBePerformSummaryCount})));
        performsumedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）", "ProcessExecuteEditPlugin_6", "opmc-epa-formplugin", new Object[] {
            performSummaryedCount})));
        this.refreshPerformSummaryTab(this.getView(),preNode,currNodeId);
    }
    private void refreshTargetFormulateTab(Integer nodeIndex,String labId) {
        // Shows the three formulation tabs first, whatever showTabAndRefresh decided.
        this.getView().setVisible(Boolean.TRUE, new String[] {"formulatingap", "formulatedap", "tobeformulatedap"});
        Long activityId =(Long)this.getModel().getDataEntity().getPkValue();
        ProcessExecuteApplicationService processExecuteApplicationService =new ProcessExecuteApplicationService();
        Map<String, Integer> map = processExecuteApplicationService.queryNodeCountByActId(activityId,nodeIndex,Long.parseLong(labId));
        Map<String, Integer> joinInCountMap = processExecuteApplicationService.queryJoinInCountByActId(activityId);
        // The to-be-formulated count comes from "joined" in a separate join-in query. Only the
        // in-progress and done counts come from the node counts.
        int tobeFormulatedCount = joinInCountMap.get("joined");
        int formulatingCount = map.get(AssessNodeStatusEnum.TARGET_FORMULATING.getLabelName());
        int formulatedCount = map.get(AssessNodeStatusEnum.TARGET_FORMULATED.getLabelName());
        TabPage tobeFormulatedAp = this.getControl("tobeformulatedap");
        TabPage formulatingAp = this.getControl("formulatingap");
        TabPage formulatedAp = this.getControl("formulatedap");
        tobeFormulatedAp.setText(new LocaleString(ResManager.loadKDString("待制定（%s）", "ProcessExecuteEditPlugin_11", "opmc-epa-formplugin", new Object[] {
            tobeFormulatedCount})));
        formulatingAp.setText(new LocaleString(ResManager.loadKDString("制定中（%s）", "ProcessExecuteEditPlugin_30", "opmc-epa-formplugin", new Object[] {
            formulatingCount})));
        formulatedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）", "ProcessExecuteEditPlugin_6", "opmc-epa-formplugin", new Object[] {
            formulatedCount})));
        this.refreshTargetFormulateTab(this.getView(), nodeIndex, labId);
    }
    private void refreshConfirmTab(Integer nodeIndex,String labId) {
        // The three confirmation tabs are forced visible, as in refreshTargetFormulateTab.
        this.getView().setVisible(Boolean.TRUE, new String[] {"tobeconfirmedap", "confirmingap", "confirmedap"});
        Long activityId =(Long)this.getModel().getDataEntity().getPkValue();
        ProcessExecuteApplicationService processExecuteApplicationService =new ProcessExecuteApplicationService();
        Map<String, Integer> map = processExecuteApplicationService.queryNodeCountByActId(activityId,nodeIndex,Long.parseLong(labId));
        int tobeConfirmedCount = map.get(AssessNodeStatusEnum.TO_BE_CONFIRMED.getLabelName());
        int confirmingCount = map.get(AssessNodeStatusEnum.CONFIRMING.getLabelName());
        int tobeAppealCount = map.get(AssessNodeStatusEnum.TO_BE_APPEAL.getLabelName());
        int appealingCount = map.get(AssessNodeStatusEnum.APPEALING.getLabelName());
        int terminateCount = map.get(AssessNodeStatusEnum.TERMINATE.getLabelName());
        int confirmedCount = map.get(AssessNodeStatusEnum.CONFIRMED.getLabelName());
        TabPage toConfirmedAp = this.getControl("tobeconfirmedap");
        TabPage confirmingAp = this.getControl("confirmingap");
        TabPage confirmedAp = this.getControl("confirmedap");
        toConfirmedAp.setText(new LocaleString(ResManager.loadKDString("待确认（%s）", "ProcessExecuteEditPlugin_12", "opmc-epa-formplugin", new Object[] {
            tobeConfirmedCount})));
        // The "confirming" tab adds up four states, e.g. 2 confirming + 1 to be appealed + 0
        // appealing + 3 terminated shows 6.
        confirmingAp.setText(new LocaleString(ResManager.loadKDString("确认中（%s）", "ProcessExecuteEditPlugin_13", "opmc-epa-formplugin", new Object[] {
            confirmingCount +tobeAppealCount+appealingCount+terminateCount})));
        confirmedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）", "ProcessExecuteEditPlugin_6", "opmc-epa-formplugin", new Object[] {
            confirmedCount})));
        this.refreshConfirmTab(this.getView(), nodeIndex, labId);
    }
    /**
     * 显示或刷新右侧列表
     *
     * @param processManageApBo
     */
	private void showOrRefreshRightList(ProcessManageApBo processManageApBo,Integer nodeIndex) {
		// The page cache keeps, per tab name, the page id of the list shown in that tab. If that
		// view is still alive it is refreshed and its actions are pushed to the client, and
		// nothing new is opened.
		String rightListViewPageId = (String)this.getView().getPageCache().get(processManageApBo.getTabName());
		IFormView rightListView = this.getView().getView(rightListViewPageId);
		if (rightListView != null) {
			rightListView.invokeOperation("refresh");
			this.getView().sendFormAction(rightListView);
			return;
		}
		ListShowParameter parameter = new ListShowParameter();

		// Defaults to the generic list form. The four ifs below each swap in a dedicated template
		// for one known bill form id.
		parameter.setFormId("bos_list");
		if(HRStringUtils.equals(processManageApBo.getFormId(),ProcessManageApEnum.EVALUATING.getFormId())){
			parameter.setFormId("epa_evallisttemplate");
		}
        if(ProcessManageApEnum.TO_BE_EVALUATED.getFormId().equals(processManageApBo.getFormId())) {
            parameter.setFormId("epa_tobeevaltemplate");
        }
		if(ProcessManageApEnum.TO_BE_FORMULATED.getFormId().equals(processManageApBo.getFormId())) {
			parameter.setFormId("epa_tobeformaletemplate");
		}
		if(ProcessManageApEnum.TARGET_FORMULATING.getFormId().equals(processManageApBo.getFormId())) {
			parameter.setFormId("epa_formalingtemplate");
		}
		// The list shows the bill form of the mapping and is placed inside the tab page named by
		// it.
		parameter.setBillFormId(processManageApBo.getFormId());
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		parameter.getOpenStyle().setTargetKey(processManageApBo.getTabName());

		Long activityId =(Long)this.getModel().getDataEntity().getPkValue();
		parameter.setCustomParam("activity",activityId);
		parameter.setCustomParam("nodeindex",nodeIndex);
		parameter.setCustomParam("billFormId",processManageApBo.getFormId());
		// The list receives the activity, node position, assessment scope and activity status as
		// custom parameters.
		Long scopeId = this.getModel().getDataEntity().getLong("executescheme.assessscope.id");
		parameter.setCustomParam("objectscope",scopeId);
        String status = this.getModel().getDataEntity().getString("activitystatus");
        parameter.setCustomParam("activitystatus", status);
        String caption = ResManager.loadKDString("评估对象管理", "ProcessExecuteEditPlugin_29", "opmc-epa-formplugin", new Object[] {});
        // The joined list's page id is cached under "epa_actevalobjjoined". afterF7Select and
        // setResponsePerson find the list through this key, so they need it to have been shown
        // once.
        if("epa_actevalobjjoined".equals(processManageApBo.getFormId())){
            this.getPageCache().put("epa_actevalobjjoined", parameter.getPageId());
            parameter.setCaption(caption);
		}

        if("epa_actevalobjexited".equals(processManageApBo.getFormId())){
            parameter.setCaption(caption);
		}
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
		// "prenode" defaults to 0L and is replaced by the id of the row with seq nodeIndex-1 when
		// nodeIndex is above 1, as in refreshTab.
		parameter.setCustomParam("prenode", 0L);
        if(nodeIndex>1) {
            for(DynamicObject dynamicObject:entryEntity){
                if(dynamicObject.getInt("seq")==nodeIndex-1){
                    parameter.setCustomParam("prenode", dynamicObject.getLong("activity.id"));
                    break;
                }
            }
        }
        // The extension hook runs before showForm, and the page id is cached after it, so the next
        // call for this tab refreshes instead of reopening.
        this.showOrRefreshRightList(this.getView());
		this.getView().showForm(parameter);
		this.getView().setVisible(Boolean.TRUE, new String[]{"righttabap"});


		this.getView().getPageCache().put(processManageApBo.getTabName(), parameter.getPageId());

    }
    private void addNodeCard(Map<String, Integer> joinInCountMap) {
        // Replaces all node cards in one batch. The delete and create run between beginInit and
        // endInit, and updateView sends the new rows to the client.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        this.dealWithSetter(setter,joinInCountMap);
        model.deleteEntryData("activityentry");
        model.batchCreateNewEntryRow("activityentry", setter);
        model.endInit();
        this.getView().updateView("activityentry");
    }
    private void dealWithSetter(TableValueSetter setter,Map<String, Integer> joinInCountMap) {
        // Fields are added in this order, and every addRow array below must follow it: node, name,
        // seq, selected seq, count, top flag, selected flag.
        int seq = 1;
        setter.addField("activitynode", new Object[0]);
        setter.addField("nodename", new Object[0]);
        setter.addField("nodeseq", new Object[0]);
        setter.addField("nodeseqselected", new Object[0]);
        setter.addField("nodecount", new Object[0]);
        setter.addField("istop", new Object[0]);
        setter.addField("isselected", new Object[0]);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
        List<Long> nodeIds = new ArrayList<>(10);
        List<Long> nodeIndexes = new ArrayList<>(10);
        // nodeIndexMap starts with 0 for every node id. nodeIndexes holds 1-based positions, e.g.
        // three rows give [1, 2, 3].
        Map<String, Object> nodeIndexMap = new HashMap<>();
        Long index = 1L;
        for(DynamicObject obj:entryEntity){
            nodeIndexMap.put(obj.getDynamicObject("activity").getString("id"), 0);
            nodeIds.add(obj.getDynamicObject("activity").getLong("id"));
            nodeIndexes.add(index);
            index++;
        }
        Long activityId =(Long)this.getModel().getDataEntity().getPkValue();
        ActEvalObjManageDomainService actEvalObjManageDomainService =new ActEvalObjManageDomainService();
        // The batch result is a map from a Long key to that key's status counts. Entries under 1L
        // and 4L are read directly below.
        Map<Long, Map<String, Integer>> allNodeCountMap = actEvalObjManageDomainService.batchQueryNodeCountByActId(activityId,nodeIndexes,nodeIds);
        Map<String, Integer> formulatingMap = allNodeCountMap.get(1L);
        int tobeFormulatedCount = joinInCountMap.get("joined");
        int formulatingCount = 0;
        if(formulatingMap!=null){
            formulatingCount = ((formulatingMap.get(AssessNodeStatusEnum.TARGET_FORMULATING.getLabelName())==null)?0:formulatingMap.get(AssessNodeStatusEnum.TARGET_FORMULATING.getLabelName()));
        }
        // The count stored under "1" is joined plus target-formulating, e.g. 10 joined and 3
        // formulating give 13. A missing entry or label counts as 0.
        nodeIndexMap.put("1",tobeFormulatedCount+formulatingCount);
        //待评估&评估中
        Map<String, Integer> nodeCountMap = allNodeCountMap.get(4L);
        int  tobeEvaluatedCount =0;
        int evaluatingCount =0;
        if(nodeCountMap!=null){
            tobeEvaluatedCount = (nodeCountMap.get(AssessNodeStatusEnum.TO_BE_EVALUATED.getLabelName())==null)?0:nodeCountMap.get(AssessNodeStatusEnum.TO_BE_EVALUATED.getLabelName());
            evaluatingCount = (nodeCountMap.get(AssessNodeStatusEnum.EVALUATING.getLabelName())==null)?0:nodeCountMap.get(AssessNodeStatusEnum.EVALUATING.getLabelName());
        }
        // Under "4" goes to-be-evaluated plus evaluating, with missing values counted as 0.
        nodeIndexMap.put("4", tobeEvaluatedCount+ evaluatingCount);
        for(int nodexIndex=1;nodexIndex<entryEntity.size()+1;nodexIndex++){
            DynamicObject nodeDyn =entryEntity.get(nodexIndex-1);
            Long nodeId = nodeDyn.getDynamicObject("activity").getLong("id");
            // For the result confirmation node, the batch entry keyed by its id must exist with
            // every label present. The five states are summed into nodeIndexMap under the node id.
            if((PassessNodeEnum.RESULT_CONFIRMATION.getValue()).equals(nodeId)) {
                Map<String, Integer> tabCountMap = allNodeCountMap.get(nodeId);
                int tobeConfirmedCount = tabCountMap.get(AssessNodeStatusEnum.TO_BE_CONFIRMED.getLabelName());
                int confirmingCount = tabCountMap.get(AssessNodeStatusEnum.CONFIRMING.getLabelName());
                int tobeAppealCount = tabCountMap.get(AssessNodeStatusEnum.TO_BE_APPEAL.getLabelName());
                int terminateCount = tabCountMap.get(AssessNodeStatusEnum.TERMINATE.getLabelName());
                int appealingCount = tabCountMap.get(AssessNodeStatusEnum.APPEALING.getLabelName());
                nodeIndexMap.put(nodeId.toString(), tobeConfirmedCount+confirmingCount+tobeAppealCount+appealingCount+terminateCount);
            }
        }
        String lastSelectRowStr = this.getView().getPageCache().get("lastSelectRow");
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject activityDynObj = assessActivityApplicationService.queryOne( (Long)this.getModel().getDataEntity().getPkValue());
        long perfWorkFlowId = activityDynObj.getLong("perfworkflow.id");
        PerfWorkFlowDomainService perfWorkFlowDomainService=new PerfWorkFlowDomainService();
        DynamicObject workFlowDynObj = perfWorkFlowDomainService.loadSingleWorkFlow(perfWorkFlowId);
        DynamicObjectCollection workEntryEntity = workFlowDynObj.getDynamicObjectCollection("entryentity");
        Map <Long, String> nodeNameMap = workEntryEntity.stream().filter(data -> data.getBoolean("isshow"))
            .collect(Collectors.toMap(data -> data.getDynamicObject("node").getLong("id"),
                data -> data.getString("customname"), (key1, key2) -> key2));
        for(DynamicObject obj:entryEntity){
            // The default count is the count map entry for the 1-based card position, which must
            // exist for every position. The node ids below then override it.
            int count  = joinInCountMap.get(String.valueOf(seq));
            long id = obj.getDynamicObject("activity").getLong("id");
            // For these three nodes the count is looked up by node id in nodeIndexMap, so it is
            // one of the sums above or the seeded 0.
            if(id==PassNodeConstants.SET_INDICATOR || id==PassNodeConstants.EVALUATE_PERF||id==PassNodeConstants.CONFIRM_PERFRESULT) {
                count = (Integer) nodeIndexMap.get(String.valueOf(id));
            }
            // A summary node in first position adds "joined" to the count. In a later position the
            // count is re-queried against the previous row's node, e.g. position 3 uses row index
            // 1.
            if(seq==1 && id==PassNodeConstants.SUMMARY_PERFORMANCE) {
                count = joinInCountMap.get("joined")+count;
            }else if(id==PassNodeConstants.SUMMARY_PERFORMANCE) {
                if(seq-2>=0) {
                        Map <String, Integer> perfSummaryMap = actEvalObjManageDomainService
                            .queryPerformSummaryLabCount(activityId,
                                entryEntity.get(seq - 2).getLong("activity.id"), id);
                        count = perfSummaryMap.get("notcompletedCount");
                }
                count = count<0?0:count;
            }else if(id==PassNodeConstants.CARLIBRATE_PERFORMANCE) {
                // Calibration counts are re-queried only when the previous row is the summary or
                // evaluation node. Otherwise the earlier count stands. Negative values are clamped
                // to 0.
                if(seq-2>=0  && entryEntity.get(seq - 2).get("activity.id").equals(PassNodeConstants.SUMMARY_PERFORMANCE) ) {
                    Map<String, Integer> result = (new ProcessExecuteApplicationService())
                        .queryPerfCalibrationCountByActId(activityId, PassNodeConstants.SUMMARY_PERFORMANCE, NodeTabMapEnum.PERF_CALIBRATION.getNodeId());
                    count = result.get("notcompletedCount");
                }else {
                    if(seq-2>=0  && entryEntity.get(seq - 2).get("activity.id").equals(PassNodeConstants.EVALUATE_PERF) ) {
                        Map<String, Integer> result = (new ProcessExecuteApplicationService())
                            .queryPerfCalibrationCountByActId(activityId,PassNodeConstants.EVALUATE_PERF,NodeTabMapEnum.PERF_CALIBRATION.getNodeId());
                        count = result.get("notcompletedCount");
                    }
                }
                count = count<0?0:count;
            }else if(id==PassNodeConstants.CONFIRM_PERFRESULT) {
                // The confirmation count is replaced by to-be-confirmed plus confirming from a
                // fresh query, so the five-state sum above is overwritten for this card.
                Map<String, Integer> result = (new ActEvalObjManageDomainService())
                    .queryNodeCountByActId(activityId, seq, PassNodeConstants.CONFIRM_PERFRESULT);
                count = result.get("tobeconfirmed")+ result.get("confirming");
                count = count<0?0:count;
            }
            // A card is selected when its node id as a string equals the cached "lastSelectRow".
            // Panel ids never match.
            boolean isSelected = StringUtils.equals(String.valueOf(id),lastSelectRowStr);
            setter.addRow(new Object[]{
                    id,
                nodeNameMap.get(id),
                    seq,
                    seq,
                    count,
                    seq==1,
                    isSelected
            });
            seq++;
        }
        // After the loop seq is one past the last card, e.g. four nodes give 5. drawPanel numbers
        // the finished panel with it.
        this.drawPanel(seq,joinInCountMap);
        this.setActivityCountShow();
    }

    private void setActivityCountShow(){
        PerfParamConfigApplicationService  perfParamConfAppService = new PerfParamConfigApplicationService();
        // A value of "0" hides the count panels and every card's count, and any other value,
        // including none, shows them.
        String isShowActCount = perfParamConfAppService.getPerfCustomerParamConfig(EPA_ISSHOWACTIVITY_COUNT);
        if("0".equals(isShowActCount)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {COUNTPANEL,COUNTACTIVEPANEL,FINISHPANEL,FINISHACTIVEPANEL});
        }else{
            this.getView().setVisible(Boolean.TRUE, new String[] {COUNTPANEL,COUNTACTIVEPANEL,FINISHPANEL,FINISHACTIVEPANEL});
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("activityentry");
        CardEntry cardEntry = (CardEntry) this.getView().getControl("activityentry");
        // Visibility is set per row on the card control, for every row currently in activityentry.
        for (int i = 0; i < entryEntity.size(); i++) {
            if("0".equals(isShowActCount)) {
                cardEntry.setChildVisible(Boolean.FALSE, i, new String[] {COUNTCARD});
            }else{
                cardEntry.setChildVisible(Boolean.TRUE, i, new String[] {COUNTCARD});
            }
         }
    }
    private void drawPanel(int seq,Map<String, Integer> map){
        // Writes each count to both the label and its hover twin so the two stay equal. Needs
        // "completed", "all" and "coorCount" in the map.
        Label finishLab = this.getControl("finishseq");
        Label finishHoverLab = this.getControl("finishseqhover");
        finishLab.setText(String.valueOf(seq));
        finishHoverLab.setText(String.valueOf(seq));
        int completed = map.get("completed");
        Label finishCountLab = this.getControl("finishcount");
        Label finishCountHoverLab = this.getControl("finishcounthover");
        finishCountLab.setText(String.valueOf(completed));
        finishCountHoverLab.setText(String.valueOf(completed));

        int participated = map.get("all");
        Label partLab = this.getControl("joinflexparticipated");
        Label partHoverLab = this.getControl("participatedhover");
        partLab.setText(String.valueOf(participated));
        partHoverLab.setText(String.valueOf(participated));
        Label addCountLab = this.getControl("addcount");
        Label addCountHoverLab = this.getControl("addcounthover");
        // The add panel shows the same "all" value as the participated label.
        addCountLab.setText(String.valueOf(participated));
        addCountHoverLab.setText(String.valueOf(participated));

        int count = map.get("coorCount");
        Label cooCountLab = this.getControl("coocount");
        Label cooCountHoverLab = this.getControl("coocounthover");
        cooCountLab.setText(String.valueOf(count));
        cooCountHoverLab.setText(String.valueOf(count));

    }

    private void initTips(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
	    ProcessExecuteApplicationService processExecuteApplicationService =new ProcessExecuteApplicationService();
	    // The tip text comes from the service. Literal "false" and "true" in it are replaced by
	    // the localized no and yes.
	    String tipContent = processExecuteApplicationService.getTips("vectorap", dataEntity);
        if(StringUtils.isNotBlank(tipContent)) {
            String no = ResManager
                .loadKDString("否", "ProcessExecuteEditPlugin_14", "opmc-epa-formplugin",
                    new Object[] {});
            String yes = ResManager
                .loadKDString("是", "ProcessExecuteEditPlugin_15", "opmc-epa-formplugin",
                    new Object[] {});
            String title = ResManager
                .loadKDString("考核活动信息", "ProcessExecuteEditPlugin_16", "opmc-epa-formplugin",
                    new Object[] {});
            tipContent = tipContent.replace("false",no);
            tipContent = tipContent.replace("true",yes);
            // For the summary assessment type, the form and score-method sections are cut out of
            // the tip. Each cut runs from the section label through the next newline, e.g.
            // "A\nLabel: x\nB" becomes "A\nB".
            if(ResManager
                .loadKDString("汇总", "ProcessExecuteEditPlugin_26", "opmc-epa-formplugin",
                    new Object[] {}).equals(dataEntity.getString("executescheme.assesssumtype")))
            {
                int formFirstInd = tipContent.indexOf(ResManager
                    .loadKDString("评估表单", "ProcessExecuteEditPlugin_27", "opmc-epa-formplugin",
                        new Object[] {}));
                int formLastInd = tipContent.indexOf(NULL_LINE_STR, formFirstInd);
                // replace removes every occurrence of the cut text, not only the first.
                tipContent = tipContent.replace(tipContent.substring(formFirstInd, formLastInd + 1), "");

                int wayFirstInd = tipContent.indexOf(ResManager
                    .loadKDString("得分计算方式", "ProcessExecuteEditPlugin_28", "opmc-epa-formplugin",
                        new Object[] {}));
                int wayLastInd = tipContent.indexOf(NULL_LINE_STR, wayFirstInd);
                tipContent = tipContent.replace(tipContent.substring(wayFirstInd, wayLastInd + 1), "");
            }
            // The tip is shown to the right of "moreinfo" as plain text without an icon, by
            // updating the control's metadata.
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setPlace("right");
            tips.setType("text");
            tips.setShowIcon(false);
            tips.setTitle(new LocaleString(title));
            tips.setContent(new LocaleString(tipContent));
            props.put("tips", tips);
            this.getView().updateControlMetadata("moreinfo", props);
        }
    }

    private void setStatusColor(ActivityStatusEnum statusEnum) {
    }

    /**
     * F7选择事件
     *
     * @param evt
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // Both branches work on the embedded joined list found through the cached
        // "epa_actevalobjjoined" page id, so that list must have been opened.
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        //改考核对象的考核组
        if ("objassessgroup".equals(fieldKey)) {
			DynamicObject group = this.getModel().getDataEntity().getDynamicObject("objassessgroup");
            // Clearing the group field does nothing.
            if(group==null){
                return;
            }

			String childPageId = this.getPageCache().get("epa_actevalobjjoined");
			IListView childView =(IListView)this.getView().getView(childPageId);
            childView.refresh();
			// "systeminvoke" marks the list operation as started by this page. Groups are written
			// only when "changegroup" succeeds, and only for the rows selected in the list.
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("systeminvoke", "true");
			OperationResult result = childView.invokeOperation("changegroup", operateOption);
			if(result.isSuccess()) {
                ListSelectedRowCollection selectedRows = childView.getSelectedRows();
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
				Long pkValue =(Long)this.getModel().getDataEntity().getPkValue();
				actEvalObjManageApplicationService.updateAssessObjGroup(pkValue,group.getLong("id"),primaryKeyValues);
				childView.showSuccessNotification(ResManager.loadKDString("变更考核组成功", "ProcessExecuteEditPlugin_20", "opmc-epa-formplugin", new Object[] {}));
			}
            // Pushes the child list's pending actions, including the notification, to the client.
            this.getView().sendFormAction(childView);
		}else if (HRStringUtils.equals("respersonf7", fieldKey)) {
		    // Responsible persons are saved first; the list's "setresperson" operation and refresh
		    // then run on the child list.
		    this.setResponsePerson();
            String childPageId = this.getPageCache().get("epa_actevalobjjoined");
            IListView childView =(IListView)this.getView().getView(childPageId);
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("systeminvoke", "true");
            childView.invokeOperation("setresperson", operateOption);
            childView.invokeOperation("refresh");
            this.getView().sendFormAction(childView);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
    }

    private void showTabAndRefresh(String tabkey,String labId,Map<String, Integer> joinInCountMap) {
        // Explicit-tab variant of showTabAndRefresh. A blank tab key returns before any state
        // changes.
        if(StringUtils.isBlank(tabkey)){
            return ;
        }
        this.getModel().setValue("selectlab", labId);
        this.getView().getPageCache().put("lastSelectRow",labId);
        Tab tab = this.getView().getControl("righttabap");
        List<String> tabs = this.getTabsByLabId(labId);

        for (Control control : tab.getItems()) {
            if (!tabs.contains(control.getKey())) {
                this.getView().setVisible(Boolean.FALSE, new String[] {control.getKey()});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[] {control.getKey()});
            }
        }
        // Unlike the other variant, this one does not refresh the coorganizer panel.
        if(!ObjectUtils.isEmpty(tabs)) {
            if(labId.equals("-6")){
                this.refreshAddTab(joinInCountMap);
            }
            tab.activeTab(tabkey);
        }
    }

    private void setResponsePerson() {
        // Applies the chosen people to the evaluation objects selected in the joined list. The
        // primary keys are cast to Long.
        String childPageId = this.getPageCache().get("epa_actevalobjjoined");
        IListView childView =(IListView)this.getView().getView(childPageId);
        IFormView parentView = this.getView();
        ListSelectedRowCollection selectedRows = childView.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        List<Long> idList = new ArrayList<>(10);
        for(Object primaryKeyValue:primaryKeyValues){
            idList.add((Long)primaryKeyValue);
        }
        DynamicObjectCollection personF7 = (DynamicObjectCollection)parentView.getModel().getValue("respersonf7");
        // More than 100 people clears the field and stops with a tip; exactly 100 passes.
        if (personF7.size() > 100) {
            this.getView().showTipNotification(ResManager.loadKDString("考核责任人个数最多为100，请重新选择。", "ProcessExecuteEditPlugin_34", "opmc-epa-formplugin", new Object[] {}));
            parentView.getModel().setValue("respersonf7", null);
            return;
        }
        ActivityEvaluationObjectEntityService activityEvaluationObjectEntity = new ActivityEvaluationObjectEntityService();
        DynamicObject[] evaluationObjects =activityEvaluationObjectEntity.queryActivityEvaluationObjectById("id,perffile.id, resperson,assessstaus, nodeindex, assessnode, nodestatus, formulateflowins, evalflowins", idList);
        // If any object ends up with no responsible person, the method returns before saving
        // anything.
        for(DynamicObject evaluationObject:evaluationObjects){
            DynamicObjectCollection personColl = getResPersonColl(personF7, evaluationObject);
            if (CollectionUtils.isEmpty(personColl)) {
                return;
            }
            evaluationObject.set("resperson", personColl);
        }
        // Saving the objects and updating their process info share one transaction. Any failure is
        // logged, rolled back and rethrown as a business exception, and the handle is closed in
        // every case.
        TXHandle required = TX.required();
        try {
            activityEvaluationObjectEntity.save(evaluationObjects);
            new ProcessInfoDomainService().updateEvalObjProcInfo(evaluationObjects);
            parentView.showSuccessNotification(ResManager.loadKDString("设置考核责任人成功", "ProcessExecuteEditPlugin_21", "opmc-epa-formplugin", new Object[] {}));
        }catch (Exception e){
            LOG.error("resperson save fail:", e);
            required.markRollback();
            throw new KDBizException(e, BosErrorCode.systemError);
        } finally{
            required.close();
        }
    }

    private DynamicObjectCollection getResPersonColl(DynamicObjectCollection personF7, DynamicObject evaluationObject) {
        // Clears the object's existing responsible persons first. Any early return therefore hands
        // back an empty collection, which makes setResponsePerson stop without saving.
        DynamicObjectCollection personColl = evaluationObject.getDynamicObjectCollection("resperson");
        personColl.clear();
        // Person ids from the field map to user ids, and those users are validated. Any result
        // with code "-1" shows its message and stops.
        List<Long> employeeIds = personF7.stream().map(person -> person.getLong("fbasedataid_id")).collect(Collectors.toList());
        Map<Long, Long> userIdsByPersonIdMap = new ActivityEvaluationObjectDomainService().getUserIdsByPersonIds(employeeIds);
        List<Long> userIds = new ArrayList<>(userIdsByPersonIdMap.values());
        List<FlowCommonResultBo> flowCommonResultBos = new ActEvalObjManageApplicationService().verifyUserIsValid(userIds);
        for(FlowCommonResultBo flowCommonResultBo : flowCommonResultBos){
            if("-1".equals(flowCommonResultBo.getCode())){
                this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                return personColl;
            }
        }
        // New rows are built only when every user id got a result. Each row holds the user id
        // mapped from the person, not the person id; otherwise an error is shown and the
        // collection stays empty.
        if(CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()){
            for (DynamicObject employee : personF7) {
                DynamicObject newCurrency = new DynamicObject(personColl.getDynamicObjectType());
                Long userId = userIdsByPersonIdMap.get(employee.getLong("fbasedataid_id"));
                newCurrency.set("fbasedataid", userId);
                personColl.add(newCurrency);
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("所选处理人的系统账号已禁用或已失效，请重新选择。", "SetEvaluatorEditPlugin_1", "opmc-epa-formplugin", new Object[0]));
        }
        return personColl;
    }

    /**
     * 跟抽屉绑定回调返回的处理
     *
     * @param closedCallBackEvent
     */
    @Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Before acting on the closed drawer, it re-reads the current tab and caches it. It
        // resolves the page mapping the same way tabSelected does, including the add-panel
        // override.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Tab tab = this.getView().getControl("righttabap");
        String tabKey = tab.getCurrentTab();
        this.getView().getPageCache().put("tabkey",tabKey);
        ProcessManageApBo processManageApBo = this.reqProcessManageABoByTab(tabKey);
        String curLabId = this.getView().getPageCache().get("lastSelectRow");
        Long activityId =(Long)this.getModel().getDataEntity().getPkValue();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
        Map<String, Integer> joinInCountMap = this.assemblePageTabCount(activityId, entryEntity);
        if (HRStringUtils.equals("-6", curLabId) &&
            HRStringUtils.equals(tabKey, "joinedap")) {
            ProcessManageApEnum addApEnum = ProcessManageApEnum.ADD;
            processManageApBo = new ProcessManageApBo(addApEnum.getTab(), addApEnum.getLabId(), addApEnum.getFormId());
        }
        // Workflow revision refreshes the tab and leaves the drawer to the closed form. The
        // activity form closes the drawer and refreshes. Permission setting only closes the
        // drawer.
        switch(actionId) {
            case "flow_revise":
                this.refreshTab(processManageApBo, joinInCountMap);
                break;
            case "epa_activity":
                this.closeCustomDraw();
                this.refreshTab(processManageApBo, joinInCountMap);
                break;
            case "epa_act_permissionsetting":
                this.closeCustomDraw();
                break;
            default:
                break;
        }
	}

    private void closeCustomDraw(){
        // Sends "show"="false" with a fresh date; nothing is sent when the drawer control is not
        // found.
        CustomControl customcontrol =
            this.getView().getControl(CUSTOMCONTROLAP);
        if (customcontrol != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("show", "false");
            map.put("date", new Date());
            customcontrol.setData(map);
        }
    }
    private void initBaseInfo(){
        // Each item has an edit label and an info label holding the same text. The panel
        // visibility below decides which one the user sees.
        Label activityeditlabel = this.getView().getControl("activityeditlabel");
        Label activityinfolabel = this.getView().getControl("activityinfolabel");
        Label workfloweditlabel = this.getView().getControl("workfloweditlabel");
        Label workflowinfolabel = this.getView().getControl("workflowinfolabel");
        Label dynpermeditlabel = this.getView().getControl("dynpermeditlabel");
        Label dynperminfolabel = this.getView().getControl("dynperminfolabel");
        activityeditlabel.setText(this.getModel().getDataEntity().getString("name"));
        activityinfolabel.setText(this.getModel().getDataEntity().getString("name"));
        workfloweditlabel.setText(this.getModel().getDataEntity().getString("perfworkflow.name"));
        workflowinfolabel.setText(this.getModel().getDataEntity().getString("perfworkflow.name"));
        String permName = ResManager.loadKDString("权限方案", "ProcessExecuteEditPlugin_22", "opmc-epa-formplugin", new Object[]{});
        dynpermeditlabel.setText(permName);
        dynperminfolabel.setText(permName);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String status = dataEntity.getString("activitystatus");
        // A completed activity shows only the info panels. Otherwise the edit panels show, then
        // each permission check below switches its item back to the info panel.
        if(ActivityStatusEnum.COMPLETED.getValue().equals(status)){
            this.getView().setVisible(Boolean.FALSE,new String[]{"floweditpanel","permissioneditpanel","activityeditpanel"});
            this.getView().setVisible(Boolean.TRUE,new String[]{"flowinfopanel","permissioninfopanel","activityinfopanel"});
        }else{
            this.getView().setVisible(Boolean.TRUE,new String[]{"floweditpanel","permissioneditpanel","activityeditpanel"});
            this.getView().setVisible(Boolean.FALSE,new String[]{"flowinfopanel","permissioninfopanel","activityinfopanel"});
        }
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        // These are the same permission items checked in click. Without them the edit panel is
        // hidden here, though click keeps its own check.
        boolean hasWorkflowPermission = PermissionServiceHelper.checkPermission(currUserId, appId,
            "epa_activity", "41QGVNN=M9PQ");
        boolean hasDynPermPermission =  PermissionServiceHelper.checkPermission(currUserId, appId,
            "epa_activity", "41QGUMQT=JKC");
        if(!hasWorkflowPermission){
            this.getView().setVisible(Boolean.FALSE,new String[]{"floweditpanel"});
            this.getView().setVisible(Boolean.TRUE,new String[]{"flowinfopanel"});
        }
        if(!hasDynPermPermission){
            this.getView().setVisible(Boolean.FALSE,new String[]{"permissioneditpanel"});
            this.getView().setVisible(Boolean.TRUE,new String[]{"permissioninfopanel"});
        }
	}

    /**
     * 处理协办人面板显示
     */
    private void dealCoopInfo(){
	    // 是否开启了协办人
        boolean isEnableCoop = new FlowCooperateDomainService().isEnableCoop();
        // The coorganizer panel is shown only when coorganizers are enabled.
        this.getView().setVisible(isEnableCoop, new String[]{"cooflexpanelap270528"});
    }
    private void showActivityDrow(OperationStatus operationStatus,BillOperationStatus billOperationStatus) {
        // Opens the activity form inside the drawer in the given status. It uses the same page id
        // as the detail tab opened from click.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("epa_activity");
        showParameter.setPkId(this.getModel().getDataEntity().getPkValue());
        showParameter.setBillStatus(billOperationStatus);
        showParameter.setStatus(operationStatus);
        showParameter.setPageId(this.getView().getPageId() + this.getView().getFormShowParameter().getAppId() + this.getModel().getDataEntity().getPkValue());
        // "epa_activity" makes closedCallBack close the drawer and refresh the current tab.
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_activity"));
        showParameter.getShowParameter().setCustomParam("source", "epa_processmanage");
        StyleCss styleCss = new StyleCss();
        // A fixed width of 1100 sizes the activity form inside the drawer.
        styleCss.setWidth("1100");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setShowTitle(false);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(CUSTOMCONTROLAP);
        Map <String, String> customParams = new HashMap <String, String>();
        customParams
            .put("elementId",CUSTOMCONTROLAP + this.getView().getPageId());
        showParameter.getOpenStyle().setCustParam(customParams);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);

        // Shows the drawer itself, with the same payload as the other drawer openers.
        Map <String, Object> map = new HashMap <String, Object>();
        CustomControl customcontrol =
            (CustomControl)this.getView().getControl(CUSTOMCONTROLAP);
        map.put("show", "true");
        map.put("date", new Date());
        customcontrol.setData(map);

    }
}
