/*
 * Drives the detail page where a flow task's handler evaluates one evaluated object.
 * beforeBindData builds the object's area instances and appends a synthetic summary area. It
 * filters them by the node's process permissions and by whether they hold indicators, then embeds
 * each as a child page, collecting the page ids and configuration in the page cache. Clicks toggle
 * panels or open the flow diagram and the node-history view, which setDetailField and
 * assembleSumEvalData build with anonymity and field-visibility rules. For submit and rollback,
 * beforeDoOperation copies the child pages' data into operation variables, opens a confirm dialog
 * and cancels; closedCallBack re-invokes the operation with systeminvoke set to "true" so it can
 * run, and afterDoOperation then refreshes the evaluation list view above this page.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.EvalSubmitShowInfoDto;
import kd.opmc.epa.business.utils.ActivityNoEvalCalUtils;
import kd.opmc.epa.business.utils.ObjEvaluationUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessStatusEnum;
import kd.opmc.epa.common.enums.assessrule.AreaConfEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.evaloverall.ProcPermAnonymityEnum;
import kd.opmc.epa.formplugin.web.utils.IndicatorDetailUtils;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.external.hrpi.impl.OPMCEmployeeServiceImpl;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;

/**
 * @Description 评估对象编辑插件
 */
public final class ActEvalObjDetailEdit extends HRDataBaseEdit {

    private static final Log LOG = LogFactory.getLog(ActEvalObjDetailEdit.class);

    /**
     * 设置为最大等待时长，单位：毫秒
     */
    public static final long MAX_WAIT_MILLIS = 2 * 60 * 1000L;

    /**
     * The icon and the text label are toggled as one pair. A click on either opens the summary
     * record panel, and openSumAreaRecord/closeSumAreaRecord keep this pair and CLOSE_LAB mutually
     * exclusive.
     */
    private static final String[] OPEN_LAB = {"openvector", "openlab"};
    /**
     * The mirror of OPEN_LAB: shown only while the summary record panel is open, and a click on
     * either key closes the panel again.
     */
    private static final String[] CLOSE_LAB = {"closevector", "closelab"};
    private static final String ATTACHMENT_AP = "attachmentap";
    private static final String PROCESS_AP = "processap";
    /**
     * Page-cache key that executeSubmitTask sets to "true" just before it builds the submit
     * summary dialog; nothing in this class reads it back.
     */
    public static final String NOT_REFRESH_FROM_SUBMIT = "NOT_REFRESH_FROM_SUBMIT";
    /**
     * 最大等待时长
     */
    private static final long MAX_WAIT_SENCONDS = 10 * 1000L;
    /**
     * Poll step in milliseconds, shared by two waits. beforeDoOperation checks the calculating
     * flag every 200 ms for up to MAX_WAIT_SENCONDS (10 000 ms, so about 50 polls).
     * openSubmitConfirmForm checks whether the summary page's model has loaded for up to 60 000
     * ms, about 300 polls.
     */
    private static final int EVERY_WAIT_SENCONDS = 200;
    /**
     * 流程时间线配置上限
     */
    private static final int MAX_ROLE_COUNT = Integer.MAX_VALUE;
    /**
     * 【汇总区域】页签显示区域记录的标注
     */
    private static final String SUM_AREA_CLICKED = "1";
    /**
     * 【指标评分】页签记录的标注
     */
    private static final String COMMON_AREA_CLICKED = "2";
    /**
     * 匿名时的字符串描述
     */
    private static final String ANONYMOUS_STR = "***";

    /**
     * 评估表流式布局根组件标识
     */
    private static final String ASSTABLEAP = "asstableap";
    /**
     * 汇总区域对应的流式布局容器根组件标识
     */
    private static final String SUMAREAAP = "sumareaap";
    /**
     * 底部按钮组组件标识
     */
    private static final String BUTTONAP = "buttonap";

    /**
     * Every key the click switch handles must be registered here, or its clicks never arrive.
     * Registered keys with no case in click (validation summary, attachment and policy keys) are
     * handled only by super.click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 展开汇总区域记录
        addClickListeners(OPEN_LAB);
        // 收起汇总区域记录
        addClickListeners(CLOSE_LAB);
        // 点击校验汇总
        addClickListeners("validateinfoap", "validateinfovector");
        // 点击附件图标
        addClickListeners(ATTACHMENT_AP);
        // 点击流程按钮打开流程图
        addClickListeners(PROCESS_AP);
        //打开右侧的页面
        addClickListeners("openrightvectorap", "openrightvector", "closerightvectorap", "closerightvector");
        // 点击校验通过-》点击打开区域记录
        addClickListeners("sumarearecordaction");
        // 点击查看明细
        addClickListeners("viewdetail");
        addClickListeners("policyguideap","policycloseap");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // A new service object is created for each click; nothing from it is kept between events.
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();

        switch (key) {
            case "openvector":
            case "openlab":
                openSumAreaRecord();
                break;
            case "closevector":
            case "closelab":
                closeSumAreaRecord();
                break;
            // The flow diagram opens only for a task that still exists and is not EXPIRED.
            // Otherwise the error goes to the parent view and the click ends without opening
            // anything.
            case ("processap"):
                FormShowParameter formShowParameter = new FormShowParameter();
                //打开流程的页面
                Long evalflowinsId = this.getModel().getDataEntity().getLong("evalflowins.id");
                Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("taskId");
                DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
                if (taskObj == null) {
                    IFormView parentView = this.getView().getParentView();
                    parentView.showErrorNotification(ResManager.loadKDString("任务已失效。", "ActEvalObjDetailEdit_0",
                        "opmc-epa-formplugin", new Object[0]));
                    parentView.updateView();
                    // The notification and refresh were queued on the parent view, so its actions
                    // are sent with this request's response; otherwise the client would not show
                    // them.
                    this.getView().sendFormAction(parentView);
                    return;
                }
                String taskStatus = taskObj.getString("taskstatus");
                // An expired task gets the same message and parent refresh as a missing one, so
                // the handler cannot open the flow of a task that is no longer actionable.
                if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                    IFormView parentView = this.getView().getParentView();
                    parentView.showErrorNotification(ResManager.loadKDString("任务已失效。", "ActEvalObjDetailEdit_0",
                        "opmc-epa-formplugin", new Object[0]));
                    parentView.updateView();
                    this.getView().sendFormAction(parentView);
                    return;
                }
                // The diagram form gets both the task id and the flow instance id read from this
                // object's evalflowins. It opens as a 600 by 600 modal with rights checking turned
                // off through setHasRight(true).
                formShowParameter.setCustomParam("taskId", taskId);
                formShowParameter.setCustomParam("evalflowinsId", evalflowinsId);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setFormId("epa_workflow_proc");
                StyleCss styleCss = new StyleCss();
                styleCss.setWidth("600");
                styleCss.setHeight("600");
                // 设置弹出页面的css
                formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
                formShowParameter.setHasRight(true);
                this.getView().showForm(formShowParameter);
                break;
            // Showing the right panel records isCloseRight "false" in the page cache. The
            // sumarearecordaction branch reads this to decide whether to reopen the panel.
            case "openrightvectorap":
            case "openrightvector":
                this.getView().setVisible(Boolean.TRUE, "actevaldetial");
                showCloseVector();
                /** 标记当前右侧面板是否展开 */
                this.getPageCache().put("isCloseRight", "false");
                break;
            // Hiding the right panel records isCloseRight "true", so a later sumarearecordaction
            // click leaves the panel hidden and keeps the user's choice.
            case "closerightvectorap":
            case "closerightvector":
                this.getView().setVisible(Boolean.FALSE, "actevaldetial");
                showOpentVector();
                /** 标记当前右侧面板是否展开 */
                this.getPageCache().put("isCloseRight", "true");
                break;
            // Does nothing in a cross evaluation. Otherwise it shows the other-evaluation area,
            // reopens the right panel unless the cache says the user closed it (a missing key
            // counts as open), hides the indicator panel and loads the flow-node history.
            case "sumarearecordaction":
                // 汇总区域分支
                if (!this.isCrossEval()) {
                    // 展示除左侧信息以外的面板
                    this.getView().setVisible(Boolean.TRUE, "otherevalap");
                    // 展示右侧面板
                    String isCloseRight = this.getPageCache().get("isCloseRight");
                    // The check uses equals against "true" rather than "false", so a first click
                    // before any toggle (cache value null) still opens the panel.
                    if (!HRStringUtils.equals(isCloseRight, "true")) {
                        this.getView().setVisible(Boolean.TRUE, "actevaldetial");
                        this.showCloseVector();
                    }
                    // 隐藏其他指标评分面板
                    this.getView().setVisible(Boolean.FALSE, "indicatorpanelap");
                    // 加载其他评价区域（包含累计填报评估）
                    this.setDetailField(SUM_AREA_CLICKED);
                }
                break;
            case "viewdetail":
                this.showViewdetail();
                break;
            default:
                break;
        }
    }

    /**
     * The modal gets areaMarker COMMON_AREA_CLICKED ("2"), which marks the indicator-scoring tab.
     * It is the only custom parameter passed, so the detail form must find everything else itself.
     */
    private void showViewdetail() {
        //需要弹出单据
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_actevalobj_viewdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("areaMarker",COMMON_AREA_CLICKED);
        formShowParameter.setHasRight(true);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Hides the open pair, shows the close pair and reveals the record panel; always called
     * together with closeSumAreaRecord's inverse so exactly one pair is visible.
     */
    private void openSumAreaRecord() {
        this.getView().setVisible(Boolean.FALSE, OPEN_LAB);
        this.getView().setVisible(Boolean.TRUE, CLOSE_LAB);
        this.getView().setVisible(Boolean.TRUE, "sumarearecordap");
    }

    /**
     * Called from afterBindData and showSumAreaEvalRecordView, so the record panel always starts
     * collapsed with only the open pair visible.
     */
    private void closeSumAreaRecord() {
        this.getView().setVisible(Boolean.FALSE, CLOSE_LAB);
        this.getView().setVisible(Boolean.TRUE, OPEN_LAB);
        this.getView().setVisible(Boolean.FALSE, "sumarearecordap");
    }

    /**
     * Runs before the form exists. The view status (edit or view) comes from the task, and only
     * then is processTask called, so the status reflects the task as it was when the page was
     * requested.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter parameter = e.getFormShowParameter();
        Long taskId = (Long)parameter.getCustomParam("taskId");
        parameter.setHasRight(true);
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        parameter.setStatus(APP_SERVICE.getViewStatusOfTask(taskId));
        APP_SERVICE.processTask(taskId);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IPageCache pageCache = this.getPageCache();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The overall score and level labels and their divider start hidden.
        this.getView().setVisible(false, "oselabel", "olelabel", "oseline");

        Long flowRuTaskId = (Long)formShowParameter.getCustomParam("taskId");
        // getDataEntity(true) loads the full entity, so the areaentry collection and reference
        // fields such as activity.assessform are available for the queries below.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Long assessFormId = dataEntity.getLong("activity.assessform.id");
        ActEvalObjDetailApplicationService actEvalObjDetailApplicationService =
            new ActEvalObjDetailApplicationService();
        DynamicObject assessForm = actEvalObjDetailApplicationService.queryExecuteAssessForm(assessFormId);
        DynamicObject flowRuTask = actEvalObjDetailApplicationService.queryTaskInfo(flowRuTaskId);
        NodeRoleConfigBo roleConfig = actEvalObjDetailApplicationService.queryNodeRoleConfigByTask(flowRuTaskId);

        // 设置按钮显示
        setButtonVisibility(flowRuTaskId);

        // Left is the process-permission scope map of the current flow node, middle is the
        // per-area permission dto map, right is the anonymity map. All three are passed on to
        // every child area page through setBaseShowPerm.
        Triple<Map<String, Object>, Map<Long, ContentAreaEntryEvaDto>, Map<Long, String>> permTriple =
            this.getContentAreaEntryPerm(actEvalObjDetailApplicationService, flowRuTask);
        Map<String, Object> permScopeMap = permTriple.getLeft();
        Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap = permTriple.getMiddle();
        // Stored as JSON so configureOpVariableValues can later parse it back with a TypeReference
        // and pass it to the submit operation.
        pageCache.put("areaEntryPermContent", JSON.toJSONString(areaEntryEvaDtoMap));
        Map<Long, String> anonymityMap = permTriple.getRight();
        pageCache.put("anonymity", JSON.toJSONString(anonymityMap));

        // 实例根指标组信息
        DynamicObjectCollection areaEntry = dataEntity.getDynamicObjectCollection("areaentry");

        // 实例方案区域信息
        List<DynamicObject> areaInsList = new ArrayList<>(areaEntry);
        // 方案区域配置键值对
        Map<Long, DynamicObject> areaConfMap = actEvalObjDetailApplicationService.getAreaConfMap(assessFormId);
        // Base64 serialisation keeps the full DynamicObject values; configureOpVariableValues
        // forwards this string unchanged as the areaConfMap variable.
        pageCache.put("areaConfMap", SerializationUtils.serializeToBase64(areaConfMap));
        // addSumArea appends an in-memory summary area row (areareg SUM_AREA_PK, seq 100) when the
        // assessment form has a summary configuration, so the loop below can handle it like any
        // other area.
        areaInsList = this.addSumArea(assessForm, areaInsList, actEvalObjDetailApplicationService);

        // The area registration ids, including the summary area's, select which task area records
        // are fetched. Those records are keyed by task id followed by area instance id, or by task
        // id alone for the summary area.
        List<Long> areaRegIds = areaInsList.stream().map(obj -> obj.getLong("areareg.id")).collect(Collectors.toList());
        // 任务区域记录、key为：flowRuTaskId + areaInsId/sumconfId
        Map<String, DynamicObject> evalRecordMap =
            actEvalObjDetailApplicationService.getEvalRecordMap(flowRuTaskId, areaRegIds);

        // 实例区域指标信息，key对应area的InsId，val对应area的信息
        Map<Long, DynamicObject> indAreaInsMap = actEvalObjDetailApplicationService.getIndAreaInsMap(areaInsList);
        // Indicator area instances keyed by area instance id; the summary area's entry is looked
        // up by the task id instead.
        pageCache.put("areaInsMap", SerializationUtils.serializeToBase64(indAreaInsMap));

        // After this line only visible areas with indicators remain, sorted by seq ascending. This
        // filtered list is cached and later sent to the operation.
        areaInsList = this.getPermVisibleAndHasIndicatorsAreas(areaInsList, areaEntryEvaDtoMap, indAreaInsMap);
        pageCache.put("areaInstances", SerializationUtils.serializeToBase64(areaInsList));

        // 可显示的区域配置ID与其区域实例的键值对
        Map<Long, DynamicObject> areaInsMap = areaInsList.stream()
            .collect(Collectors.toMap(x -> x.getLong("areaconf"), Function.identity(), (v1, v2) -> v2));
        // 参与评估相关配置
        List<String> allAreaPageIds = new ArrayList<>(10);
        // Page ids of areas whose scores count toward the total. calculateOse and
        // showAreaSubTotalAndTotal read this list back from the cache.
        List<String> isPartInPageIds = new ArrayList<>(10);
        // Custom area page ids keyed by the area configuration id as a string, forwarded to the
        // operation as custom_page_id_map.
        Map<String, String> customAreaPageIdMap = new HashMap<>(16);
        // 根据任务获取任务权重
        BigDecimal taskWeight = actEvalObjDetailApplicationService.queryTaskWeight(flowRuTaskId);

        // Ap-评估表格
        FlexPanelAp assTableFlex =
            new HRFlexPanelAp.Builder(ASSTABLEAP).setDirection("column").setAlignItems("stretch")
                .setJustifyContent("flex-start").setMarginLeft("10px").setMarginLeft("10px").setWrap(false)
                .setGrow(1).setShrink(0).build();
        // A base64 map describing merged tasks. When the parameter is absent, selectedTaskMap
        // stays an empty map.
        String selectedTaskStr = (String)formShowParameter.getCustomParam("selectedTask");
        Map<String, Object> selectedTaskMap = new HashMap<>(16);
        if (HRStringUtils.isNotEmpty(selectedTaskStr)) {
            // 多任务合并信息
            selectedTaskMap = (Map<String, Object>)SerializationUtils.deSerializeFromBase64(selectedTaskStr);
        }
        // The index i names each area's container (asstableap0, asstableap1, ...). Because i
        // counts every list entry, container names follow list positions.
        for (int i = 0; i < areaInsList.size(); i++) {
            DynamicObject areaObj = areaInsList.get(i);
            Long areaConfId = areaObj.getLong("areaconf");
            DynamicObject areaConf = areaConfMap.get(areaConfId);
            // isShowArea is checked again here even though the list was already filtered by it, so
            // a missing or false display flag always skips the area.
            boolean isShowArea = this.isShowArea(areaEntryEvaDtoMap, areaConfId);
            if (isShowArea) {
                DynamicObject areaInsObj = areaInsMap.get(areaConfId);
                Long areaRegId = areaObj.getLong("areareg.id");
                AreaConfEnum areaConfEnum = AreaConfEnum.get(areaRegId);
                // Default record key: the task id and the configuration id joined as text, e.g.
                // task 101 and conf 7 give "1017". Indicator areas replace it with the instance
                // id, and the summary area with the task id alone.
                String areaRecordKey = flowRuTaskId + "" + areaConfId;
                String areaFormId = areaConfEnum.getAreaRecordEntity();
                // The BaseShowParameter already carries its page id when constructed. The id is
                // recorded in the lists before showForm, so later code can find the child view
                // with getView(pageId).
                BaseShowParameter baseShowParameter = new BaseShowParameter();
                baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                String pageId = baseShowParameter.getPageId();
                baseShowParameter.setCustomParam("areaconf", areaConfId);
                // Every non-summary area gets its own white flex item inside asstableap, and the
                // child form renders into that item.
                if (!AssessRuleConstants.SUM_AREA_PK.equals(areaRegId)) {
                    String assTableItem = ASSTABLEAP + i;
                    FlexPanelAp tableItemAp =
                        new HRFlexPanelAp.Builder(assTableItem).setMarginBottom("10px").setShrink(0)
                            .setBackColor("#ffffff").build();
                    assTableFlex.getItems().add(tableItemAp);
                    baseShowParameter.setFormId(areaFormId);
                    baseShowParameter.getOpenStyle().setTargetKey(assTableItem);
                    Long areaInsId = areaInsObj.getLong("areains");
                    // 任务指标区域
                    if (!AssessRuleConstants.CUSTOM_AREA_PK.equals(areaRegId)) {
                        // 是否多任务
                        Map<Long, Map<Long, Long>> mergedTaskIndsMap =
                            (Map<Long, Map<Long, Long>>)selectedTaskMap.get("mergedTaskInds");
                        // With merged tasks, the child gets only the indicator-to-task map for its
                        // own area instance, serialised under selectedTaskInds.
                        if (mergedTaskIndsMap != null && !mergedTaskIndsMap.isEmpty()) {
                            Map<Long, Long> areaIndTaskMap = mergedTaskIndsMap.get(areaInsId);
                            if (areaIndTaskMap != null && !areaIndTaskMap.isEmpty()) {
                                baseShowParameter.setCustomParam("selectedTaskInds",
                                    SerializationUtils.serializeToBase64(areaIndTaskMap));
                            }
                        }
                        // These values are cast straight to boolean, so selectedTaskMap must
                        // contain iscrossevaluate and isrollbacked whenever a task indicator area
                        // is shown.
                        boolean isCrossEvaluate = (boolean)selectedTaskMap.get("iscrossevaluate");
                        baseShowParameter.setCustomParam("iscrossevaluate", isCrossEvaluate);
                        boolean isRollBacked = (boolean)selectedTaskMap.get("isrollbacked");
                        baseShowParameter.setCustomParam("isrollbacked", isRollBacked);
                        // Indicator area records are keyed by area instance id, e.g. task 101 with
                        // instance 55 gives "10155".
                        areaRecordKey = flowRuTaskId + "" + areaInsId;
                        // 参与评分的指标区域和加减分区域纳入参评区域
                        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                            // A normal indicator area counts toward the total only if its
                            // configuration both allows evaluation and takes part. A plus/minus
                            // area, in the branch below, needs only ispartin.
                            boolean isAllowEval = areaConf.getBoolean("isalloweval");
                            boolean isPartIn = areaConf.getBoolean("ispartin");
                            if (isAllowEval && isPartIn) {
                                // 指标区域参与评分处理【Start】
                                isPartInPageIds.add(pageId);
                                // 指标区域参与评分处理【End】
                            }
                        } else if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
                            boolean isPartIn = areaConf.getBoolean("ispartin");
                            if (isPartIn) {
                                // 指标区域参与评分处理【Start】
                                isPartInPageIds.add(pageId);
                                // 指标区域参与评分处理【End】
                            }
                        }
                    }
                    // 自定义区域
                    else {
                        // Custom areas never count toward the total; they are only remembered so
                        // the operation can reach their pages.
                        customAreaPageIdMap.put(areaConfId + "", pageId);
                    }
                    // The area instance id and its serialised instance travel to the child page,
                    // so the child does not query the instance again.
                    baseShowParameter.setCustomParam("area", areaInsId);
                    // 新增IndArea To组件
                    DynamicObject areaIns = indAreaInsMap.get(areaInsId);
                    baseShowParameter.setCustomParam("areains", SerializationUtils.serializeToBase64(areaIns));
                }
                // 汇总区域
                else {
                    // The summary area renders into the fixed sumareaap container, and its record
                    // key is the task id alone.
                    baseShowParameter.setFormId("epa_evalsumareains");
                    baseShowParameter.getOpenStyle().setTargetKey(SUMAREAAP);
                    areaRecordKey = flowRuTaskId + "";
                    pageCache.put("sumareapageid", pageId);
                    // The page id is written both to the page cache and to the model field
                    // sumareapageid. calculateOse and openSubmitConfirmForm read the model field
                    // to find the summary view.
                    this.getView().getModel().setValue("sumareapageid", pageId);
                    // 新增SumArea To组件
                    DynamicObject areaIns = indAreaInsMap.get(flowRuTaskId);
                    baseShowParameter.setCustomParam("areains", SerializationUtils.serializeToBase64(areaIns));
                }
                // allAreaPageIds includes the summary page, so configureOpVariableValues collects
                // its data entity together with those of the indicator areas.
                allAreaPageIds.add(pageId);
                DynamicObject areaRecord = evalRecordMap.get(areaRecordKey);
                // The area record decides whether the child opens in edit, view or add-new mode;
                // see setBaseShowStatus.
                setBaseShowStatus(baseShowParameter, areaRecord, flowRuTask);
                baseShowParameter.setCustomParam("areareg", areaRegId);
                baseShowParameter.setCustomParam("taskWeight", taskWeight);
                baseShowParameter.setCustomParam("roleConfig", SerializationUtils.serializeToBase64(roleConfig));
                // Permission parameters must be set before showForm, because the child reads them
                // from its show parameter when it opens.
                setBaseShowPerm(baseShowParameter, areaConf, permScopeMap, areaEntryEvaDtoMap, anonymityMap);
                setBaseShowCustomParameter(baseShowParameter, assessForm, flowRuTask);
                baseShowParameter.setHasRight(true);
                // Each child page opens in its container during this bind, so all area pages exist
                // once beforeBindData returns.
                this.getView().showForm(baseShowParameter);
            }
        }
        // The flex items added above exist only in the local FlexPanelAp model until the metadata
        // is pushed to the client here.
        this.getView().updateControlMetadata(assTableFlex.getKey(), assTableFlex.createControl());
        // 指标区域参与评分处理【Start】
        pageCache.put("isPartInPageIds", JSON.toJSONString(isPartInPageIds));
        // 指标区域参与评分处理【End】

        pageCache.put("allAreaPageIds", JSON.toJSONString(allAreaPageIds));
        // All three page-id collections are cached as JSON because the operation handlers run in
        // later requests and have no other way to find the child pages.
        pageCache.put("custom_page_id_map", JSON.toJSONString(customAreaPageIdMap));
    }

    @Override
    public void afterBindData(EventObject e) {
        // Sets the initial display state once data is bound: tips hidden, header info embedded,
        // status badge painted, record panel collapsed, validation and blank panels hidden, right
        // panel hidden.
        super.afterBindData(e);
        // 隐藏评分小贴士
        this.getView().setVisible(Boolean.FALSE, "tipsflex");
        // 处理评估任务信息、指标浮动组件的显隐和颜色
        this.showHeadInfo();
        // 处理计划任务状态
        this.setAssessStatus();
        // 区域记录关闭状态
        this.closeSumAreaRecord();
        // 默认隐藏校验汇总和空白面板
        this.getView().setVisible(false, "validateinfoap", "emptyap");
        // 默认隐藏右侧面板
        this.hidePanelap();
        // The next line also hides openrightvectorap, so after both steps neither the open nor the
        // close icon of the right panel is visible.
        this.showOpentVector();
        //默认隐藏展开按钮
        this.getView().setVisible(false,"openrightvectorap");

        /* 是否是跨界评估 */
        if (this.isCrossEval()) {
            // 转入评估，隐藏左侧【评估任务信息】浮动面板、汇总区域
            this.getView().setVisible(Boolean.FALSE, "oselabelap", "sumareainfoap");
        }

        // The page id of this view is stored on the nearest evaluation-message view, either the
        // parent or the grandparent, so that view can find this page later.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String entityId = parentView.getEntityId();
            if ("epa_actevalobj_evalmsg".equals(entityId)) {
                parentView.getPageCache().put("epa_actevalobj_eval_page_id", this.getView().getPageId());
            } else {
                IFormView grandView = parentView.getParentView();
                if (grandView != null && "epa_actevalobj_evalmsg".equals(grandView.getEntityId())) {
                    grandView.getPageCache().put("epa_actevalobj_eval_page_id", this.getView().getPageId());
                }
            }
        }
        // Must run after binding because it reads employee.id from the loaded entity; isBeforeRole
        // later reads the cached user id.
        this.setActEvalObjUserIdCache();
    }

    /**
     * Maps the evaluated employee to an enabled user id and caches it as actEvalObjUserId. A null
     * map, an empty map or a null first value leaves the key unset.
     */
    private void setActEvalObjUserIdCache() {
        Long employeeId = this.getModel().getDataEntity().getLong("employee.id");
        Map<Long, Long> userIdsByEmployeeIds = this.getUserIdsByEmployeeIds(Collections.singletonList(employeeId));
        if (userIdsByEmployeeIds != null) {
            Collection<Long> values = userIdsByEmployeeIds.values();
            if (values.size() > 0) {
                // A singleton input list means the map holds at most one entry, so taking the
                // first value is enough.
                Object userId = userIdsByEmployeeIds.values().toArray()[0];
                if (userId != null) {
                    this.getView().getPageCache().put("actEvalObjUserId", userId.toString());
                }
            }
        }
    }

    private Map<Long, Long> getUserIdsByEmployeeIds(List<Long> employeeIds) {
        return OPMCEmployeeServiceImpl.getInstance().queryEnableUserIdsByEmployeeIds(employeeIds);
    }

    private void hidePanelap() {
        this.getView().setVisible(Boolean.FALSE, "actevaldetial");
    }

    private void showOpentVector() {
        this.getView().setVisible(Boolean.TRUE, "openrightvectorap");
        this.getView().setVisible(Boolean.FALSE, "closerightvectorap");
    }

    private void showCloseVector() {
        this.getView().setVisible(Boolean.FALSE, "openrightvectorap");
        this.getView().setVisible(Boolean.TRUE, "closerightvectorap");
    }

    /**
     * Paints the status badge from the task's current status. Any status other than WAITING or
     * PROCESSING hides the bottom buttons, including codes that match no case.
     */
    @SuppressWarnings("unchecked")
    private void setAssessStatus() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long taskId = (Long)formShowParameter.getCustomParam("taskId");
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject taskInfo = APP_SERVICE.queryTaskInfo(taskId);
        String taskstatus = taskInfo.getString("taskstatus");
        FlowRuTaskStatusEnum statusEnum = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskstatus);
        switch (statusEnum) {
            case WAITING:
                this.setLabelText("assessstatus", ResManager.loadKDString("待评估", "ActEvalObjDetailEdit_2",
                    "opmc-epa-formplugin", new Object[0]));
                setAssessStatusStyles(AssessStatusEnum.ASSESS_WAITING.getForeColor(),
                    AssessStatusEnum.ASSESS_WAITING.getBgColor(), AssessStatusEnum.ASSESS_WAITING.getBorderColor());
                break;
            case PROCESSING:
                this.setLabelText("assessstatus", ResManager.loadKDString("评估中", "ActEvalObjDetailEdit_3",
                    "opmc-epa-formplugin", new Object[0]));
                setAssessStatusStyles(AssessStatusEnum.ASSESSING.getForeColor(), AssessStatusEnum.ASSESSING.getBgColor(),
                    AssessStatusEnum.ASSESSING.getBorderColor());
                break;
            case PROCESSED:
                this.setLabelText("assessstatus", ResManager.loadKDString("已评估", "ActEvalObjDetailEdit_4",
                    "opmc-epa-formplugin", new Object[0]));
                setAssessStatusStyles(AssessStatusEnum.ASSESSED.getForeColor(), AssessStatusEnum.ASSESSED.getBgColor(),
                    AssessStatusEnum.ASSESSED.getBorderColor());
                break;
            case EXPIRED:
                this.setLabelText("assessstatus", ResManager.loadKDString("已失效", "ActEvalObjDetailEdit_5",
                    "opmc-epa-formplugin", new Object[0]));
                setAssessStatusStyles(AssessStatusEnum.EXPIRED.getForeColor(), AssessStatusEnum.EXPIRED.getBgColor(),
                    AssessStatusEnum.EXPIRED.getBorderColor());
                break;
            case RETURNED:
                this.setLabelText("assessstatus", ResManager.loadKDString("已退回", "ActEvalObjDetailEdit_6",
                    "opmc-epa-formplugin", new Object[0]));
                setAssessStatusStyles(AssessStatusEnum.RETURNED.getForeColor(), AssessStatusEnum.RETURNED.getBgColor(),
                    AssessStatusEnum.RETURNED.getBorderColor());
                break;
            case PENDING:
                this.setLabelText("assessstatus", ResManager.loadKDString("已挂起", "ActEvalObjDetailEdit_7",
                    "opmc-epa-formplugin", new Object[0]));
                setAssessStatusStyles(AssessStatusEnum.PENDING.getForeColor(), AssessStatusEnum.PENDING.getBgColor(),
                    AssessStatusEnum.PENDING.getBorderColor());
                break;
            default:
                break;
        }
        //控制底部按钮的隐藏
        if (statusEnum != FlowRuTaskStatusEnum.WAITING && statusEnum != FlowRuTaskStatusEnum.PROCESSING) {
            this.getView().setVisible(Boolean.FALSE, "buttonap");
        }
    }

    /**
     * Sends three metadata updates: key fc on the text label and key bc on its container, under
     * the map names foreColorMap and bgColorMap, then four identical border strings. For example,
     * a borderColor of "#d9d9d9" gives "1px_solid_#d9d9d9" on r, l, t and b, nested as s -> b.
     */
    private void setAssessStatusStyles(String foreColor, String bgColor, String borderColor) {
        HashMap<String, Object> foreColorMap = new HashMap<>(16);
        foreColorMap.put("fc", foreColor);
        this.getView().updateControlMetadata("assessstatus", foreColorMap);
        HashMap<String, Object> bgColorMap = new HashMap<>(16);
        bgColorMap.put("bc", bgColor);
        this.getView().updateControlMetadata("assessstatusap", bgColorMap);
        HashMap<String, Object> borderMap = new HashMap<>(16);
        borderMap.put("r", "1px_solid_" + borderColor);
        borderMap.put("l", "1px_solid_" + borderColor);
        borderMap.put("t", "1px_solid_" + borderColor);
        borderMap.put("b", "1px_solid_" + borderColor);
        HashMap<String, Object> statusapMap = new HashMap<>(16);
        statusapMap.put("b", borderMap);
        HashMap<String, Object> styleMap = new HashMap<>(16);
        styleMap.put("s", statusapMap);
        this.getView().updateControlMetadata("assessstatusap", styleMap);
    }

    /**
     * 获取多任务合并后的指标Id列表
     */
    public Map<Long, List<Long>> getTaskIndsOfMerge(List<Long> taskIds) {
        // Null or empty input returns an empty map without calling the service.
        Map<Long, List<Long>> map = new HashMap<>(16);
        if (taskIds == null || taskIds.isEmpty()) {
            return map;
        }
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        map = APP_SERVICE.queryTaskIndicators(taskIds);
        return map;
    }

    /**
     * Counts each task/indicator pair under the key "taskId#indicatorId". For example {5: [11, 11,
     * 12]} gives {"5#11": 2, "5#12": 1}. Null entries, null keys, empty lists and null indicator
     * ids are skipped.
     */
    public Map<String, Integer> change2TaskIndCountMap(Map<Long, List<Long>> indsMap) {
        Map<String, Integer> taskIndCountMap = new HashMap<>(16);
        if (indsMap == null) {
            return taskIndCountMap;
        }
        for (Map.Entry<Long, List<Long>> entry : indsMap.entrySet()) {
            if (entry == null) {
                continue;
            }
            Long taskIdTmp = entry.getKey();
            List<Long> indList = entry.getValue();
            if (taskIdTmp == null || indList == null || indList.isEmpty()) {
                continue;
            }
            for (Long indicatorId : indList) {
                if (indicatorId == null) {
                    continue;
                }
                String key = taskIdTmp + "#" + indicatorId;
                // 判断是否存在
                Integer count = taskIndCountMap.get(key) == null ? 0 : taskIndCountMap.get(key);
                // 累加
                taskIndCountMap.put(key, ++count);
            }
        }
        return taskIndCountMap;
    }

    /**
     * 是否是跨界评估
     *
     * @return true：是跨界评估、false：不是跨界评估
     */
    public boolean isCrossEval() {
        // The parameter is deserialised again on every call, and the submit path calls this
        // several times. A missing, empty or null-result map means not a cross evaluation.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String selectedTaskStr = (String)formShowParameter.getCustomParam("selectedTask");
        if (HRStringUtils.isNotEmpty(selectedTaskStr)) {
            // 多任务合并信息
            Map<String, Object> selectedTaskMap =
                (Map<String, Object>)SerializationUtils.deSerializeFromBase64(selectedTaskStr);
            if (selectedTaskMap == null || selectedTaskMap.isEmpty()) {
                return false;
            }
            // 该字段不为空说明为跨界转入评估
            return (boolean)selectedTaskMap.get("iscrossevaluate");
        }

        return false;
    }

    /**
     * 指定区域是否显示
     *
     * @param areaEntryEvaDtoMap 权限配置
     * @param areaConfId 方案配置ID
     */
    private boolean isShowArea(Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap, Long areaConfId) {
        // Hidden by default: an area shows only when its dto exists and its display flag is
        // exactly true, so a missing dto or a null flag hides the area.
        boolean isShowArea = false;
        ContentAreaEntryEvaDto areaEntryEvaDto = areaEntryEvaDtoMap.get(areaConfId);
        if (areaEntryEvaDto != null) {
            Boolean areaDisplayItem = areaEntryEvaDto.getAreaDisplayItem();
            if (areaDisplayItem != null) {
                isShowArea = areaDisplayItem;
            }
        }
        return isShowArea;
    }

    /**
     * 将集合转换成键值对（键：方案配置ID区域，值：区域配置模型）
     *
     * @param contentAreaEntryEvaDtos 内容区域键值对
     * @return key : 方案配置ID <br/>
     *         value : ContentAreaEntryEvaDto模型
     */
    private Map<Long, ContentAreaEntryEvaDto> convert2MapByAreaConf(
        List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtos) {
        // Keys come from getAreaPageInsId, and areaconf ids are looked up in the result. A later
        // dto with the same key replaces the earlier one, and a null list gives an empty map.
        Map<Long, ContentAreaEntryEvaDto> returnMap = new HashMap<>(16);
        if (contentAreaEntryEvaDtos == null) {
            return returnMap;
        }
        for (ContentAreaEntryEvaDto areaEntryEvaDto : contentAreaEntryEvaDtos) {
            if (areaEntryEvaDto == null) {
                continue;
            }
            Long areaPageInsId = areaEntryEvaDto.getAreaPageInsId();
            returnMap.put(areaPageInsId, areaEntryEvaDto);
        }
        return returnMap;
    }

    /**
     * Takes a flow node definition id directly, whereas getSumProcessPermSetting first resolves it
     * from a run-node id.
     */
    private List<ContentAreaEntryEvaDto> getProcessPermSetting(long flowNodeDefId) {
        Long processPermSetting = getProcessPermSettingId();
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtoList =
                APP_SERVICE.queryProcessPermSettingByKeyFieldNew(processPermSetting, flowNodeDefId);
        return contentAreaEntryEvaDtoList;
    }

    /**
     * 0 stands for "no permission setting" when the object has no activity, and is passed on to
     * the service as is.
     */
    private Long getProcessPermSettingId() {
        DynamicObject activityDy = this.getModel().getDataEntity().getDynamicObject("activity");
        Long processpermsetting = 0L;
        if (activityDy != null) {
            processpermsetting = (Long)activityDy.get("dynamicpermission.id");
        }
        return processpermsetting;
    }

    /**
     * The key must name a Label control; any other control type fails the cast.
     */
    private void setLabelText(String label, String text) {
        Label activityNameLab = (Label)this.getControl(label);
        activityNameLab.setText(text);
    }

    /**
     * The run node on the task is resolved to its definition node first, because permission
     * settings are stored per definition node.
     */
    private List<ContentAreaEntryEvaDto> getSumProcessPermSetting(DynamicObject taskInfo, Long areaConfigId) {
        Long processpermsetting = getProcessPermSettingId();
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // 获得FlowNodeDefId
        DynamicObject ruNodeDy = APP_SERVICE.queryFlowDefNodeIdByruNodeId(taskInfo.getLong("flowrunode.id"));
        return APP_SERVICE.queryProcessPermSettingByKeyFieldNew(processpermsetting, ruNodeDy.getLong("flownodedef.id"));
    }

    /**
     * 设置按钮
     *
     */
    private void setButtonVisibility(final Long taskId) {
        // On the first node and role there is nowhere to send the task back, so the back button is
        // hidden here and reject is hidden on a batch parent. Otherwise preRoleIsCrossNode is
        // always written: "false" first, then overwritten with "true" when the previous role is on
        // a cross node.
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        boolean firstNodeAndRole = APP_SERVICE.isFirstNodeAndRole(taskId);
        if (firstNodeAndRole) {
            this.getView().setVisible(false, "bar_back");
            isShowBatchReject(false);
        } else {
            boolean crossNodeOfPreRule = APP_SERVICE.isCrossNodeOfPreRole(taskId);
            this.getView().getPageCache().put("preRoleIsCrossNode", "false");
            if (crossNodeOfPreRule) {
                this.getView().getPageCache().put("preRoleIsCrossNode", "true");
            }
        }
    }

    /**
     * 是否显示批量评估/评估的退回按钮
     *
     * @param isShow boolean
     */
    private void isShowBatchReject(boolean isShow) {
        // Acts only when the direct parent is the batch evaluation form, and sends the parent's
        // action so the change reaches the client in this request.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String parentViewEntityId = parentView.getEntityId();
            if ("epa_actevalobj_eval_multi".equals(parentViewEntityId)) {
                parentView.setVisible(isShow, "reject");
                this.getView().sendFormAction(parentView);
            }
        }
    }

    private void showSumAreaEvalRecordView(DynamicObject ruleDy, DynamicObject[] sumAreaEvalRecords,
                                           DynamicObject sumConf) {
        // Only records whose task is PROCESSED are shown; when none remain, both panels are hidden
        // and nothing else changes.
        List<DynamicObject> recordList = Arrays.stream(sumAreaEvalRecords).filter(record -> StringUtils
            .equals(record.getString("flowrutask.taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode()))
            .collect(Collectors.toList());
        this.getView().setVisible(!ObjectUtils.isEmpty(recordList), "recordopap", "sumarearecordap");
        if (ObjectUtils.isEmpty(recordList)) {
            return;
        }
        this.closeSumAreaRecord();
        // 如果有审批记录，就添加如下流程节点
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // beginInit/endInit around the rebuild stop change events from firing while rows are
        // deleted and created in bulk.
        model.beginInit();
        model.deleteEntryData("sumrecordentry");
        // Field order in the setter must match the value order in each row below: handler, record
        // pk, node, role.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("handler");
        vs.addField("sumrecord");
        vs.addField("flowrunode");
        vs.addField("flowrurole");
        for (DynamicObject recordDy : recordList) {
            vs.addRow(new Object[] {recordDy.get("flowrutask.handler.id"), recordDy.getPkValue(),
                recordDy.get("flowrutask.flowrunode.id"), recordDy.get("flowrutask.flowrurole.id")});
        }
        model.batchCreateNewEntryRow("sumrecordentry", vs);
        DynamicObjectCollection sumRecordEntry = this.getModel().getEntryEntity("sumrecordentry");
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        List<ComboItem> perfLevelItems =
                APP_SERVICE.queryPerfLevelItemByRule(ruleDy.getLong("id"));
        // Weight, avatar and score are copied from the referenced node, role, handler and record
        // onto display fields of the card row.
        for (DynamicObject sumRecord : sumRecordEntry) {
            sumRecord.set("nodeweight", sumRecord.get("flowrunode.nodeweight"));
            sumRecord.set("roleweight", sumRecord.get("flowrurole.roleweight"));
            sumRecord.set("handlerhead", sumRecord.get("handler.picturefield"));
            sumRecord.set("ose", sumRecord.get("sumrecord.ose"));
            // The stored level code is replaced by its caption from the rule's level list. A code
            // with no matching item leaves ole unset.
            perfLevelItems.stream()
                .filter(
                    perfLevelItem -> HRStringUtils.equals(perfLevelItem.getValue(), sumRecord.getString("sumrecord.ole")))
                .findFirst()
                .ifPresent(comboItem -> sumRecord.set("ole", comboItem.getCaption().getLocaleValue()));
        }
        model.endInit();
        this.getView().updateView("sumrecordentry");
        // The rows were filled by code, not by the user, so the model is marked unchanged and no
        // unsaved-data prompt appears.
        this.getModel().setDataChanged(false);
        // 根据配置显示字段
        CardEntry sumRecordCard = this.getControl("sumrecordentry");
        // All three optional field blocks start hidden; only fields listed in the summary
        // configuration are shown again row by row.
        this.getView().setVisible(Boolean.FALSE, "oseap", "oleap", "evalap");
        DynamicObjectCollection filedEntry = sumConf.getDynamicObjectCollection("entryentity");
        for (DynamicObject filedInfo : filedEntry) {
            DynamicObject filed = filedInfo.getDynamicObject("areafield");
            String filedKey = filed.getString("number");
            int size = sumRecordEntry.size();
            // 逐行显示配置的字段
            for (int i = 0; i < size; i++) {
                // A configured field number maps to controls by suffix, e.g. number "ose" gives
                // the row block "oseap" and the caption label "oselab".
                sumRecordCard.setChildVisible(true, i, new String[] {filedKey + "ap"});
            }
            Label filedNameLab = this.getView().getControl(filedKey + "lab");
            if (filedNameLab != null) {
                // 获取自定义名称
                String fieldCustName = filedInfo.getString("fieldcustname");
                // A custom field name wins over the field's own name, and a full-width colon is
                // appended to the label text.
                String fieldName = StringUtils.isEmpty(fieldCustName) ? filed.getString("name") : fieldCustName;
                filedNameLab.setText(fieldName + "：");
            }
        }
    }

    private void setDetailField(String SUM_AREA_CLICKED) {
        // 任务Id
        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("taskId");
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // 获取考核表
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
        // 获取指标设置精度
        final int numAccuracy = assessForm.getInt("numaccuracy");
        // 舍入类型
        String scaleType = assessForm.getString("scaletype");
        // clickedId set to "sumrecordentry" means the flow history is already embedded; returning
        // here keeps the child form from opening a second time.
        String clickedId = this.getPageCache().get("clickedId");
        // 如果当前已经显示的数据是评估流程相关信息，就不需要重新加载
        if (HRStringUtils.equals("sumrecordentry", clickedId)) {
            return;
        }
        // Resets the flag to "false" and switches the panel title to the overall-evaluation
        // caption before loading.
        this.getPageCache().put("isHideSoePanel","false");
        this.setLabelText("indicatorlabel", ResManager.loadKDString("总评", "ActEvalObjDetailEdit_8",
            "opmc-epa-formplugin", new Object[0]));
        // 隐藏查看明细
        this.getView().setVisible(false, "viewdetail", "emptyap");
        this.getView().setVisible(Boolean.TRUE, "otherevaltitle", "evaluationlist");
        // 流水布局容器，是否扩展
        this.setGrow(1, this.getView());
        // The object id scopes the summary, adjustment and node-weight queries that follow.
        Long actEvalObjId = (Long)this.getModel().getValue("id");
        // 查询累计填报评估
        DynamicObject[] sumRecord = APP_SERVICE.querySumRecordByActEvalObjId(actEvalObjId, taskId);
        // 查询调整项评估
        DynamicObject[] adjRecord = APP_SERVICE.queryAdjRecordByActEvalObjId(actEvalObjId, taskId);
        // 查询任务结点节点权重
        DynamicObject[] ndrRecord = APP_SERVICE.queryNdrRecordByActEvalObjId(actEvalObjId);
        // 跨界分支任务Id
        List<Long> evalTaskIdList = APP_SERVICE.queryEvalTaskIdsByTaskId(taskId);
        // Maps each node to its score as text. A null value gives "". For example, with accuracy
        // 2, 12.500 scales to 12.50 and stripTrailingZeros gives "12.5". A duplicate node keeps
        // the last record.
        Map<Long, String> ndrMap = Arrays.asList(ndrRecord).stream()
            .collect(Collectors.toMap(x -> x.getLong("flowrunode"),
                y -> y.getBigDecimal("sont") == null ? "" : y.getBigDecimal("sont")
                    .setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString(),
                (v1, v2) -> v2));
        // 累计填报评估任务
        List<Long> sumTaskIdList =
            Arrays.asList(sumRecord).stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
        // Summary-record tasks and cross-branch tasks are merged with duplicates removed, so each
        // task is queried once.
        List<Long> mergedList =
            Stream.concat(sumTaskIdList.stream(), evalTaskIdList.stream()).distinct().collect(Collectors.toList());
        // 根据累计评估的任务ID,查询任务明细
        DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(mergedList);
        Map<Long, DynamicObject> taskNodeMap = Arrays.asList(taskObjs).stream()
            .collect(Collectors.toMap(x -> x.getLong("flowrunode.id"), Function.identity(), (v1, v2) -> v2));
        LinkedHashMap<String, Object> nodeMap =
            assembleSumEvalData(taskObjs, adjRecord, sumRecord, assessForm);
        Map<String, Object> permissionConfig = APP_SERVICE.queryPermissionConfig(taskId);
        int currentNodeIndex = (int)permissionConfig.get("flowrunodeIndex");

        // Nodes after the current node get a null value, so their scores are not shown. For
        // example, with current index 2, a node at index 3 becomes null. Replacing the value of an
        // existing key is not a structural change, so iterating keySet stays valid.
        for (Long flowrunodeKey : ndrMap.keySet()) {
            DynamicObject taskObj = taskNodeMap.get(flowrunodeKey);
            if (HRObjectUtils.isEmpty(taskObj)) {
                continue;
            }
            final int nodeIndex = taskObj.getInt("flowrunode.index");
            if (currentNodeIndex < nodeIndex) {
                // 结点权重调整为null
                ndrMap.put(flowrunodeKey, null);
            }
        }
        // 展示流程结点明细分录
        // 新增流程信息
        FormShowParameter formShowParameter = new FormShowParameter();
        // The node map and the weight map go to the child as JSON strings. maxRoleCount is
        // Integer.MAX_VALUE, so the timeline limits no role count.
        formShowParameter.setFormId("epa_actevalind_flownode");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("evaluationlist");
        formShowParameter.setCustomParam("flowNodeMap", JSON.toJSONString(nodeMap));
        formShowParameter.setCustomParam("ndrMap", JSON.toJSONString(ndrMap));
        formShowParameter.setCustomParam("maxRoleCount", MAX_ROLE_COUNT);
        formShowParameter.setHasRight(Boolean.TRUE);
        this.getView().showForm(formShowParameter);
        // 标记已加载评估流程信息
        this.getPageCache().put("clickedId", "sumrecordentry");
    }

    /**
     * Sets the gr metadata of otherevalap, read together with flex grow, so the panel fills the
     * free space.
     */
    private void setGrow(int growVal, IFormView view) {
        Map<String, Object> propsMap = new HashMap<>(16);
        propsMap.put("gr", growVal);
        view.updateControlMetadata("otherevalap", propsMap);
    }

    @SuppressWarnings("unchecked")
    private LinkedHashMap<String, Object> assembleSumEvalData(final DynamicObject[] tasks,
        final DynamicObject[] actEvalObjAdjRecord, final DynamicObject[] actEvalObjSumRecord,
        final DynamicObject assessForm) {
        // Insertion order matters: adjustment entries go in first, then processed tasks newest
        // first. A key put again keeps its first position.
        LinkedHashMap<String, Object> evalRecordMap = new LinkedHashMap<>(16);
        // 得分等级Id
        Long sumperflevelId = assessForm.getLong("sumperflevel.id");
        // 获取指标设置精度
        final int numAccuracy = assessForm.getInt("numaccuracy");
        // 舍入类型
        String scaleType = assessForm.getString("scaletype");
        // 调整项任务
        List<Long> adjTaskIdList =
            Arrays.asList(actEvalObjAdjRecord).stream().map(obj -> obj.getLong("flowrutask.id"))
                .collect(Collectors.toList());
        // 累计填报的任务Id
        List<Long> sumTaskIdList =
            Arrays.asList(actEvalObjSumRecord).stream().map(obj -> obj.getLong("flowrutask.id"))
                .collect(Collectors.toList());
        // The ids of all tasks passed in (summary, adjustment and cross branches) are merged and
        // deduplicated, then queried again in full below.
        List<Long> containCrossTaskIdList =
            Arrays.asList(tasks).stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // 任务Id列表
        List<Long> taskIdList = Stream.of(adjTaskIdList, sumTaskIdList).flatMap(Collection::stream)
            .collect(Collectors.toList());
        // 合并
        List<Long> mergedList = Stream.concat(taskIdList.stream(), containCrossTaskIdList.stream()).distinct()
            .collect(Collectors.toList());
        // 根据累计评估的任务ID
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(mergedList);
        // 已处理的非调整项任务
        List<DynamicObject> processedTasks =
            Arrays.stream(taskObjs)
                .filter(obj -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(obj.getString("taskstatus"))
                    && !adjTaskIdList.contains(obj.getLong("id")))
                .sorted(Comparator.comparing(x -> ((DynamicObject)x).getInt("flowrunode.index"))
                    .thenComparing(y -> ((DynamicObject)y).getInt("flowrurole.turnoversort"))
                    .thenComparing(y -> ((DynamicObject)y).getDate("modifytime")))
                .collect(Collectors.toList());
        // 倒序
        Collections.reverse(processedTasks);

        // Only PROCESSED tasks are looked up, so records of unfinished tasks are skipped by both
        // loops.
        Map<Long, DynamicObject> taskMap = Arrays.asList(taskObjs).stream()
            .filter(obj -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(obj.getString("taskstatus")))
            .collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
        // Permission and anonymity settings for all merged tasks, keyed by flow definition node
        // id.
        Map<Long, Object> permCfgMap = APP_SERVICE.queryBatchProcessPermSettingScope(mergedList);

        Long currentTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("taskId");
        Map<String, Object> permissionConfig = APP_SERVICE.queryPermissionConfig(currentTaskId);
        Long currUserId = RequestContext.get().getCurrUserId();
        // The role order of the current task; isBeforeRole compares it with the role order of each
        // historical task.
        int currentTurnoversort = (int)permissionConfig.get("turnoversort");
        // 将调整项结果插入结果集中
        if (actEvalObjAdjRecord != null && actEvalObjAdjRecord.length > 0) {
            // Adjustment entries are inserted first, so their keys come before the summary-record
            // keys in the map.
            this.assembleAdjEvalData(taskMap, permCfgMap, actEvalObjAdjRecord, evalRecordMap, currentTurnoversort,
                sumperflevelId, permissionConfig, numAccuracy, scaleType);
        }
        DynamicObject taskInfo;
        // Runs over processed non-adjustment tasks from the highest node index down, because the
        // list was sorted by node, role order and time and then reversed.
        for (DynamicObject task : processedTasks) {
            Long taskId = task.getLong("id");
            taskInfo = taskMap.get(taskId);
            if (HRObjectUtils.isEmpty(taskInfo)) {
                continue;
            }
            // 流程结点是否为跨界结点
            Boolean iscrossnode = taskInfo.getBoolean("flowrunode.iscrossnode");
            // 名称
            String flowrunodeName = taskInfo.getString("flowrunode.name");
            // 流程结点顺序
            int flowrunodeIndex = taskInfo.getInt("flowrunode.index");
            // 操作人
            Long modifierId = taskInfo.getLong("handler.id");
            // 权重
            BigDecimal flowrunodeWeight = taskInfo.getBigDecimal("flowrunode.nodeweight");
            String flowruroleName = taskInfo.getString("flowrurole.name");
            // 流程角色Id
            Long flowruroleId = taskInfo.getLong("flowrurole.id");
            String flowrunodeId = taskInfo.getString("flowrunode.id");
            String modifierPicturefield = taskInfo.getString("handler.picturefield");
            String modifierName = taskInfo.getString("handler.name");
            Long flowDefNodeId = taskInfo.getLong("flowrunode.flownodedef.id");
            Map<String, Object> anonymousConfig = (Map<String, Object>)permCfgMap.get(flowDefNodeId);
            // Anonymity is off unless the node's configuration has an anonymous value.
            String anonymous = "not_anonymous";
            if (anonymousConfig != null && anonymousConfig.get("anonymous") != null) {
                anonymous = anonymousConfig.get("anonymous").toString();
            }
            int currentNodeIndex = 0;
            if (anonymousConfig != null && anonymousConfig.get("flowrunodeIndex") != null) {
                currentNodeIndex = (int)permissionConfig.get("flowrunodeIndex");
            }
            // These two keys are written into the shared permissionConfig on every pass, so
            // isShowFieldByPermission and IndicatorDetailUtils see the role of the record being
            // processed.
            permissionConfig.put("histurnoversort", taskInfo.getInt("flowrurole.turnoversort"));
            // 历史任务的角色ID
            permissionConfig.put("hisflowrurole", taskInfo.getLong("flowrurole.id"));
            // 匿名规则
            if (HRStringUtils.equals(anonymous, ProcPermAnonymityEnum.ANONYMOUS.getCode())
                && isBeforeRole(flowrunodeIndex, currentNodeIndex, flowruroleId, currentTurnoversort)) {
                // The handler always sees their own entries with real name, role and avatar, even
                // when the node is anonymous.
                if (!modifierId.equals(currUserId)) {
                    flowruroleName = ANONYMOUS_STR;
                    modifierName = ANONYMOUS_STR;
                    modifierPicturefield = "";
                }
            }
            List<Map<String, Object>> hisItemList = new ArrayList<>(10);
            // Cross-node tasks add no item, but the put below still creates their key with an
            // empty list, so the node still appears in the timeline.
            if (!iscrossnode) {
                DynamicObject evalRecord = Arrays.stream(actEvalObjSumRecord)
                    .filter(obj -> taskId.equals(obj.getLong("flowrutask.id"))).findFirst().orElse(null);
                if (evalRecord != null) {
                    BigDecimal soe = evalRecord.getBigDecimal("ose");
                    String evaldesc = evalRecord.getString("eval");
                    String ole = evalRecord.getString("ole");
                    String oleShowText = this.getOleShowText(sumperflevelId, ole);
                    // Tasks on the same node share one list. For example, node 88 named "Review"
                    // with weight 30.00 gives "88__SEPARATOR__Review__SEPARATOR__30", because
                    // 30.00 strips to 3E+1 and prints plainly as "30".
                    hisItemList =
                        (List<Map<String, Object>>)evalRecordMap.get(flowrunodeId + "__SEPARATOR__" + flowrunodeName
                            + "__SEPARATOR__" + flowrunodeWeight.stripTrailingZeros().toPlainString());
                    if (hisItemList == null) {
                        hisItemList = new ArrayList<>(10);
                    }
                    Map<String, Object> flowrunodeMap = new HashMap<>(16);
                    flowrunodeMap.put("flowruroleName", flowruroleName);
                    flowrunodeMap.put("modifierPicturefield", modifierPicturefield);
                    flowrunodeMap.put("modifierName", modifierName);
                    // Score, level and comment each have their own visibility scope (sum, level,
                    // comment). A hidden field leaves its key out of the item map rather than
                    // setting it to null.
                    boolean isShowSoe = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "sum");
                    if (isShowSoe && soe != null) {
                        flowrunodeMap.put("soe", soe.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType())
                            .stripTrailingZeros().toPlainString());
                    }
                    boolean isShowOle = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "level");
                    if (isShowOle) {
                        flowrunodeMap.put("ole", oleShowText);
                    }
                    boolean isShowEvaldesc =
                        isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "comment");
                    if (isShowEvaldesc) {
                        flowrunodeMap.put("evaldesc", evaldesc);
                    }
                    hisItemList.add(flowrunodeMap);
                }
            }
            evalRecordMap.put(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__"
                + flowrunodeWeight.stripTrailingZeros().toPlainString(), hisItemList);
        }
        return evalRecordMap;
    }

    /**
     * Fills the same result map from adjustment records, which use the atcs/ins/atcl fields. The
     * key has the node id and name followed by a trailing separator and no weight.
     */
    @SuppressWarnings("unchecked")
    private void assembleAdjEvalData(Map<Long, DynamicObject> taskMap, Map<Long, Object> permCfgMap,
        DynamicObject[] actEvalObjAdjRecord, LinkedHashMap<String, Object> evalRecordMap, int currentTurnoversort,
        Long sumperflevelId, Map<String, Object> permissionConfig, int numAccuracy, String scaleType) {
        DynamicObject taskInfo;
        for (DynamicObject evalRecord : actEvalObjAdjRecord) {
            Long taskId = evalRecord.getLong("flowrutask.id");
            taskInfo = taskMap.get(taskId);
            if (HRObjectUtils.isEmpty(taskInfo)) {
                continue;
            }
            // 流程结点是否为跨界结点
            Boolean iscrossnode = taskInfo.getBoolean("flowrunode.iscrossnode");
            // 名称
            String flowrunodeName = taskInfo.getString("flowrunode.name");
            // 流程结点顺序
            int flowrunodeIndex = taskInfo.getInt("flowrunode.index");
            // 操作人
            Long modifierId = taskInfo.getLong("handler.id");
            String flowruroleName = taskInfo.getString("flowrurole.name");
            String flowrunodeId = taskInfo.getString("flowrunode.id");
            // 流程角色Id
            Long flowruroleId = taskInfo.getLong("flowrurole.id");
            String modifierPicturefield = taskInfo.getString("handler.picturefield");
            String modifierName = taskInfo.getString("handler.name");
            Long flowDefNodeId = taskInfo.getLong("flowrunode.flownodedef.id");
            Map<String, Object> anonymousConfig = (Map<String, Object>)permCfgMap.get(flowDefNodeId);
            String anonymous = "not_anonymous";
            if (anonymousConfig != null && anonymousConfig.get("anonymous") != null) {
                anonymous = anonymousConfig.get("anonymous").toString();
            }
            int currentNodeIndex = 0;
            if (anonymousConfig != null && anonymousConfig.get("flowrunodeIndex") != null) {
                currentNodeIndex = (int)permissionConfig.get("flowrunodeIndex");
            }
            // The current user is read on every pass; the self check below keeps the handler's own
            // entries named.
            Long currUserId = RequestContext.get().getCurrUserId();
            // 匿名规则
            if (HRStringUtils.equals(anonymous, ProcPermAnonymityEnum.ANONYMOUS.getCode())
                && isBeforeRole(flowrunodeIndex, currentNodeIndex, flowruroleId, currentTurnoversort)) {
                if (!modifierId.equals(currUserId)) {
                    flowruroleName = ANONYMOUS_STR;
                    modifierName = ANONYMOUS_STR;
                    modifierPicturefield = "";
                }
            }
            BigDecimal soe = evalRecord.getBigDecimal("atcs", true);
            String evaldesc = evalRecord.getString("ins");
            String ole = evalRecord.getString("atcl");
            String oleShowText = this.getOleShowText(sumperflevelId, ole);
            permissionConfig.put("histurnoversort", taskInfo.getInt("flowrurole.turnoversort"));
            // 历史任务的角色ID
            permissionConfig.put("hisflowrurole", taskInfo.getLong("flowrurole.id"));
            // Several adjustment records on the same node add to one list under the same key.
            List<Map<String, Object>> hisItemList = (List<Map<String, Object>>)evalRecordMap
                .get(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__");
            if (hisItemList == null) {
                hisItemList = new ArrayList<>(10);
            }
            Map<String, Object> flowrunodeMap;
            // Cross-node adjustment records add no item but still create their key through the put
            // below.
            if (!iscrossnode) {
                flowrunodeMap = new HashMap<>(16);
                flowrunodeMap.put("flowruroleName", flowruroleName);
                flowrunodeMap.put("modifierPicturefield", modifierPicturefield);
                flowrunodeMap.put("modifierName", modifierName);
                boolean isShowSoe = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "sum");
                if (isShowSoe && soe != null) {
                    flowrunodeMap.put("soe", soe.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType())
                        .stripTrailingZeros().toPlainString());
                }
                boolean isShowOle = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "level");
                if (isShowOle) {
                    flowrunodeMap.put("ole", oleShowText);
                }
                boolean isShowEvaldesc =
                    isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "comment");
                if (isShowEvaldesc) {
                    flowrunodeMap.put("evaldesc", evaldesc);
                }
                hisItemList.add(flowrunodeMap);
            }
            evalRecordMap.put(
                flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__", hisItemList);
        }
    }

    /**
     * Returns true when an entry must be anonymised: the viewer is the evaluated person, the
     * entry's node comes after the current node, or on the same node its role's order is at least
     * the current role's order.
     */
    private boolean isBeforeRole(int flowrunodeIndex, int currentNodeIndex, Long flowruroleId,
        int currentTurnoversort) {
        //当前用户为被评估人本人时，需要匿名
        String actEvalObjUserId = this.getView().getPageCache().get("actEvalObjUserId");
        long currUserId = RequestContext.get().getCurrUserId();
        // The evaluated person is anonymised from everyone. The value comes from actEvalObjUserId,
        // which afterBindData caches.
        if (HRStringUtils.equals(String.valueOf(currUserId), actEvalObjUserId)) {
            return true;
        }
        //下一个节点，需要匿名
        if (flowrunodeIndex > currentNodeIndex) {
            // Entries from later nodes are always anonymised, whatever their role.
            return true;
        }
        //同一节点时，按角色顺序判断
        if (flowrunodeIndex == currentNodeIndex && currentNodeIndex > 0) {
            // The same-node case needs the live flow instance, because role order is read from the
            // run-time role list and not from the task.
            Long evalflowinsId = this.getModel().getDataEntity().getLong("evalflowins.id");
            FlowRunSupDomainService FLOW_RUN_SUP_DOMAIN_SERVICE = new FlowRunSupDomainService();
            // 查询流程实例Bo
            WorkflowRuProcBo flowRuProcBo = FLOW_RUN_SUP_DOMAIN_SERVICE.getRuProcInstance(evalflowinsId);
            List<FlowRuNodeBo> flowRuNodeBoList = flowRuProcBo.getFlowRuNodeBoList();
            // Node indexes are 1-based, so index n needs at least n nodes. The currentNodeIndex >
            // 0 guard above keeps get(-1) from happening.
            if (flowRuNodeBoList == null || flowRuNodeBoList.size() < currentNodeIndex) {
                return false;
            }
            // For example, a current index of 2 reads the second node of the flow, at list
            // position 1.
            FlowRuNodeBo flowRuNodeBo = flowRuNodeBoList.get(currentNodeIndex - 1);
            if (flowRuNodeBo == null) {
                return false;
            }
            List<FlowRuRoleBo> flowRuRoleBoList = flowRuNodeBo.getFlowRuRoleBoList();
            if (flowRuRoleBoList == null) {
                return false;
            }
            // A role not found on the node keeps order 0, so with a current order of 0 the entry
            // is still anonymised.
            int turnoversort = 0;
            for (FlowRuRoleBo flowRuRoleBo : flowRuRoleBoList) {
                Long pkValue = (Long)flowRuRoleBo.getFlowRuRole().getPkValue();
                if (HRObjectUtils.equals(pkValue, flowruroleId)) {
                    turnoversort = (int)flowRuRoleBo.getFlowRuRole().get("turnoversort");
                }
            }
            // Equal order counts as "before", so other handlers of the same role on the same node
            // are anonymised too.
            if (turnoversort >= currentTurnoversort) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the localised caption of the matching level item, or null when the list is null, ole
     * is null or nothing matches. The level list is queried again on every call.
     */
    private String getOleShowText(Long sumperflevelId, String ole) {
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        List<ComboItem> perfLevelItems =
            APP_SERVICE.queryPerfLevelItemByLevel(sumperflevelId);
        if (perfLevelItems == null) {
            return null;
        }
        for (ComboItem perfLevelItem : perfLevelItems) {
            if (perfLevelItem == null) {
                continue;
            }
            String perfLevelItemValue = perfLevelItem.getValue();
            if (ole == null || !ole.equals(perfLevelItemValue)) {
                continue;
            }
            LocaleString caption = perfLevelItem.getCaption();
            if (caption != null) {
                return caption.getLocaleValue();
            }
        }
        return null;
    }

    /**
     * The permission scope stored under field (sum, level or comment) decides visibility. A null
     * or unknown scope hides the field. For example, with show_pre and a current index of 2, nodes
     * 1 and 2 are shown and node 3 is hidden.
     */
    private static boolean isShowFieldByPermission(Map<String, Object> permissionConfig, int flowrunodeIndex,
        long modifierId, String field) {
        boolean isShow = false;
        String scope = (String)permissionConfig.get(field);
        if (scope != null) {
            // permissionConfig must contain flowrunodeIndex whenever a scope is set, because the
            // unboxing cast fails on null.
            int currentNodeIndex = (int)permissionConfig.get("flowrunodeIndex");
            switch (scope) {
                case "show_self":
                    long currUserId = RequestContext.get().getCurrUserId();
                    isShow = modifierId == currUserId;
                    break;
                case "show_selfnode":
                    isShow = flowrunodeIndex == currentNodeIndex;
                    break;
                case "show_pre":
                    isShow = flowrunodeIndex <= currentNodeIndex;
                    break;
                case "show_all":
                    isShow = true;
                    break;
                case "show_selfandpre":
                    currUserId = RequestContext.get().getCurrUserId();
                    // The handler's own entry is always visible under show_selfandpre. Earlier
                    // nodes are shown, and on the same node IndicatorDetailUtils decides using the
                    // history keys set by the caller.
                    if (modifierId == currUserId) {
                        return true;
                    }
                    if (flowrunodeIndex < currentNodeIndex) {
                        isShow = true;
                    } else if (flowrunodeIndex == currentNodeIndex) {
                        isShow = IndicatorDetailUtils.isShowBySelfAndPre(permissionConfig, modifierId, currUserId);
                    } else {
                        isShow = false;
                    }
                    break;
                default:
                    break;
            }
        }
        return isShow;
    }

    /**
     * 设置【评估任务区域】初始化的field
     */
    private void setAreaEvalRecordInitField(DynamicObject taskInfo, BaseShowParameter showParameter) {
        // 获取上层ActEvalObj模型
        DynamicObject evalObjDy = this.getModel().getDataEntity();
        // Copies the object's period, activity and organisation, together with the task's node,
        // role, task and procedure ids, onto the child so it can create its area record with these
        // fields.
        showParameter.setCustomParam("actevalobj", evalObjDy.getLong("id"));
        showParameter.setCustomParam("assessyear", evalObjDy.getInt("assessyear"));
        showParameter.setCustomParam("assessperiod", evalObjDy.getString("assessperiod"));
        showParameter.setCustomParam("activity", evalObjDy.getLong("activity.id"));
        showParameter.setCustomParam("perforg", evalObjDy.getLong("perforg.id"));
        showParameter.setCustomParam("flowrunode", taskInfo.getLong("flowrunode.id"));
        showParameter.setCustomParam("flowrurole", taskInfo.getLong("flowrurole.id"));
        showParameter.setCustomParam("flowrutask", taskInfo.getLong("id"));
        showParameter.setCustomParam("flowruproc", taskInfo.getLong("flowruproc.id"));
    }

    /**
     * Only RETURNED, EXPIRED and PROCESSED count as invalid. Any other status, or a null status,
     * counts as valid.
     */
    public boolean isTaskStatusValid() {
        // 根据指定的 taskId从 taskStatus 中获取其状态
        String taskId = Objects.toString(this.getView().getFormShowParameter().getCustomParam("taskId"), null);
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        FlowRuTaskStatusEnum taskStatus = APP_SERVICE.getTaskStatus(taskId);
        // 如果任务状态为 退回、过期或已处理，则返回 false
        if (taskStatus != null) {
            String statusCode = taskStatus.getCode();
            if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(statusCode)
                || FlowRuTaskStatusEnum.EXPIRED.getCode().equals(statusCode)
                || FlowRuTaskStatusEnum.PROCESSED.getCode().equals(statusCode)) {
                return false;
            }
        }
        // 否则，如果任务状态不属于上述三种状态之一，则返回 true
        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        // The application cache is shared across requests. The calculating flag is stored under a
        // key built from this page id, so each open page has its own flag.
        IHRAppCache epaCache = HRAppCache.get("epa");
        // Submit, save and rollback all get the area data and context variables before any other
        // decision, including the re-invoked submit that runs with systeminvoke "true".
        if (StringUtils.equals(operateKey, "submiteval") || StringUtils.equals(operateKey, "save") || StringUtils
            .equals(operateKey, "rollbacktask")) {
            // 为参评的操作设置了变量值
            configureOpVariableValues(args);
        }
        // The default is "false". closedCallBack re-invokes submiteval and rollbacktask with
        // "true", so the dialog branches below are skipped and the operation runs.
        String systemInvoke = op.getOption().getVariableValue("systeminvoke", "false");
        // 如果当前操作是 【评估提交】
        if (StringUtils.equals(operateKey, "submiteval")) {
            // 休眠600毫秒，等待页面数据加载
            try {
                // This 600 ms sleep runs on every submiteval, the re-invoked one included, before
                // the calculating flag is read.
                Thread.sleep(600L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // 获取当前视图的 pageId
            String currentViewPageId = this.getView().getPageId();
            // 从缓存中获取指定key的值
            String calculating = epaCache.get(ObjEvaluationUtils.getCalculateKey(currentViewPageId), String.class);
            // 如果 systemInvoke 不为 true
            if (!HRStringUtils.equals("true", systemInvoke)) {
                // 如果当前的值为true时，表示正在计算
                if ("true".equals(calculating)) {
                    // 记录当前时间
                    long startTime = System.currentTimeMillis();
                    // Polls the flag every 200 ms for at most MAX_WAIT_SENCONDS (10 000 ms). After
                    // a timeout the dialog opens anyway with whatever values are present.
                    long endTime = System.currentTimeMillis();
                    // 获取缓存中的提示key
                    String calculateKey = ObjEvaluationUtils.getCalculateKey(currentViewPageId);
                    // 在最大等待时间内不断检查是否完成计算
                    while (endTime - startTime < MAX_WAIT_SENCONDS) {
                        // 从缓存在循环中读取值
                        calculating = epaCache.get(calculateKey, String.class);
                        // 如果不再计算，则退出循环
                        if (!"true".equals(calculating)) {
                            break;
                        }
                        // 休眠200毫秒
                        try {
                            Thread.sleep(EVERY_WAIT_SENCONDS);
                            endTime = System.currentTimeMillis();
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    // 是否是跨界评估
                    if (isCrossEval()) {
                        // 展示跨界提交
                        showCrossConfirm(args);
                    }
                    // 非跨界评估则执行提交任务
                    else {
                        // The direct call shows the subtotal confirm dialog, and afterwards the
                        // flag key is removed. The setCancel below stops this first submit; the
                        // real submit runs only after the user confirms.
                        executeSubmitTask(args);
                    }
                    // 结束计算后，从缓存中删除该提示key逻辑
                    epaCache.remove(calculateKey);
                } else {
                    // 是否是跨界评估
                    if (isCrossEval()) {
                        showCrossConfirm(args);
                    } else {
                        executeSubmitTask(args);
                    }
                    // 从缓存中删除该提示 key
                    epaCache.remove(ObjEvaluationUtils.getCalculateKey(currentViewPageId));
                }
                // 操作已完成，取消本次操作
                args.setCancel(true);
            }
        }
        // 【重新计算】
        else if (StringUtils.equals(operateKey, "calculateose")) {
            // 将一个新的 key 放入缓存，并把它的值标记为 "true"
            final String currentViewPageId = this.getView().getPageId();
            // The flag is "true" while calculateOse runs, so a concurrent submit on this page
            // waits in the polling loop above. calculateOse runs synchronously here.
            epaCache.put(ObjEvaluationUtils.getCalculateKey(currentViewPageId), "true");
            // 调用内部方法，计算某个对象的评分
            this.calculateOse();
            // 计算结束，标记为未在计算
            epaCache.put(ObjEvaluationUtils.getCalculateKey(currentViewPageId), "false");
        }
        // 【退回】
        else if (StringUtils.equals(operateKey, "rollbacktask") && !HRStringUtils.equals("true", systemInvoke)) {
            // 调用内部方法，显示退回确认框
            this.showRollBackConfirm();
            // 取消本次操作
            args.setCancel(true);
        }
    }

    /**
     * Packs everything the backend operation needs into variables, because it cannot see this
     * page's child views. Most values are copied only when allAreaPageIds exists in the cache.
     */
    public void configureOpVariableValues(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate)args.getSource();
        String key = source.getOperateKey();
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        FormShowParameter formShowParameter = view.getFormShowParameter();
        FormOperate formOperate = (FormOperate)args.getSource();
        Long flowRuTaskId = (Long)formShowParameter.getCustomParam("taskId");
        // The task id is sent as text, e.g. 101 becomes "101".
        formOperate.getOption().setVariableValue("flowrutask", String.valueOf(flowRuTaskId));
        // 多任务合并信息
        String selectedTaskStr = (String)formShowParameter.getCustomParam("selectedTask");
        formOperate.getOption().setVariableValue("selectedTask", selectedTaskStr);
        IPageCache pageCache = view.getPageCache();
        String allAreaPageIdsStr = pageCache.get("allAreaPageIds");
        OperateOption operateOption = formOperate.getOption();
        if (HRStringUtils.isNotEmpty(allAreaPageIdsStr)) {
            List<String> allAreaPageIds = JSON.parseArray(allAreaPageIdsStr, String.class);
            // 将区域配置 Id 和评估区 DyObject 的map 传入 后台
            Map<Long, DynamicObject> areaEntityMap = new HashMap<>(10);
            // Pages that no longer exist, or whose model has not loaded, are skipped silently.
            // Their areas are then missing from areaEntities.
            for (String pageId : allAreaPageIds) {
                IFormView areaView = this.getView().getView(pageId);
                if (areaView == null) {
                    continue;
                }
                IDataModel areaModel = areaView.getModel();
                if (areaModel == null || !areaModel.isDataLoaded()) {
                    continue;
                }
                FormShowParameter areaParameter = areaView.getFormShowParameter();
                DynamicObject areaDataEntity = areaModel.getDataEntity(true);
                DynamicObject conf =
                    (DynamicObject)SerializationUtils.deSerializeFromBase64((String)areaParameter.getCustomParam("conf"));
                // Each loaded child's entity is keyed by the id of its configuration, deserialised
                // from the conf parameter that setBaseShowPerm gave the child.
                areaEntityMap.put(conf.getLong("id"), areaDataEntity);
            }
            // Map of configuration id to live area entity, so the backend works on the unsaved
            // values from the screen.
            operateOption.setVariableValue("areaEntities", SerializationUtils.serializeToBase64(areaEntityMap));

            String areaInsStr = pageCache.get("areaInstances");
            if (HRStringUtils.isNotEmpty(areaInsStr)) {
                operateOption.setVariableValue("areaInstances", areaInsStr);
            }
            String customPageIdMapStr = pageCache.get("custom_page_id_map");
            if (HRStringUtils.isNotEmpty(customPageIdMapStr)) {
                // The cached JSON is parsed and serialised again to base64, so the backend gets
                // every map variable in the same encoding.
                Map<String, String> customPageIdMap =
                    (Map<String, String>)JSON.parseObject(customPageIdMapStr, Map.class);
                operateOption.setVariableValue("custom_page_id_map", SerializationUtils.serializeToBase64(customPageIdMap));
            }
            String areaEntryPermContent = pageCache.get("areaEntryPermContent");
            if (HRStringUtils.isNotEmpty(areaEntryPermContent)) {
                // The TypeReference restores Long keys and the dto type; a plain Map parse would
                // give String keys and JSON objects.
                Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap =
                    JSON.parseObject(areaEntryPermContent, new TypeReference<Map<Long, ContentAreaEntryEvaDto>>() {},
                        new Feature[0]);
                operateOption.setVariableValue("areaEntryPermContent",
                    SerializationUtils.serializeToBase64(areaEntryEvaDtoMap));
            }
            String areaConfMapStr = pageCache.get("areaConfMap");
            if (HRStringUtils.isNotEmpty(areaConfMapStr)) {
                operateOption.setVariableValue("areaConfMap", areaConfMapStr);
            }
            // These scoring settings were cached by setBaseShowCustomParameter while the areas
            // were opened. A missing or empty value is simply not sent.
            String consistentWithArea = pageCache.get("consistentwitharea");
            if (HRStringUtils.isNotEmpty(consistentWithArea)) {
                operateOption.setVariableValue("consistentwitharea", consistentWithArea);
            }
            String scoreCalcWay = pageCache.get("scorecalcway");
            if (HRStringUtils.isNotEmpty(scoreCalcWay)) {
                operateOption.setVariableValue("scorecalcway", scoreCalcWay);
            }
            String scaleType = pageCache.get("scaletype");
            if (HRStringUtils.isNotEmpty(scaleType)) {
                operateOption.setVariableValue("scaletype", scaleType);
            }
            String scoreSystem = pageCache.get("scoresystem");
            if (HRStringUtils.isNotEmpty(scoreSystem)) {
                operateOption.setVariableValue("scoresystem", scoreSystem);
            }
            String maxScore = pageCache.get("maxscore");
            if (HRStringUtils.isNotEmpty(maxScore)) {
                operateOption.setVariableValue("maxscore", maxScore);
            }
            String minScore = pageCache.get("minscore");
            if (HRStringUtils.isNotEmpty(minScore)) {
                operateOption.setVariableValue("minscore", minScore);
            }
        }
        // 设置 退回原因
        if ("rollbacktask".equals(key)) {
            String reason = operateOption.getVariableValue("reason", "");
            if (HRStringUtils.isNotEmpty(reason)) {
                operateOption.setVariableValue("reason", reason);
            }
        }
        // 活动参评对象主键
        operateOption.setVariableValue("actevalobj", String.valueOf(dataEntity.getLong("id")));
        // 设置操作状态
        operateOption.setVariableValue("operateStatus", this.getView().getFormShowParameter().getStatus().name());
    }

    /**
     * Opens the rollback reason dialog. When it closes with confirm "true", closedCallBack runs
     * rollbacktask again with systeminvoke "true" and the reason.
     */
    public void showRollBackConfirm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_evalback_confirm");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_evalback_confirm"));
        // 提交任务ID
        IFormView view = this.getView();
        String taskId = view.getFormShowParameter().getCustomParam("taskId").toString();
        showParameter.setCustomParam("taskId", taskId);
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // 多任务合并列表
        String mergeTaskIdJson = (String)view.getFormShowParameter().getCustomParam("mergeTaskId");
        showParameter.setCustomParam("BACK_MERGE_TASK_ID", mergeTaskIdJson);
        // 多任务合并信息
        String taskIndCountMapStr = view.getPageCache().get("CURRENT_PAGE_MERGE_INDS");
        String mergeTaskIdsStr = (String)view.getFormShowParameter().getCustomParam("mergedTaskIds");
        // The merged task id JSON is wrapped as one batch, e.g. "[1,2]" is sent as "[[1,2]]".
        List<Long> taskList = JSON.parseObject(mergeTaskIdsStr, List.class);
        List<List<Long>> batchTaskList = Collections.singletonList(taskList);
        // 多任务合并信息，用于批量处理
        DynamicObject taskInfo = APP_SERVICE.queryTaskInfo(Long.parseLong(taskId));
        showParameter.setCustomParam("taskIndCountMapStr", taskIndCountMapStr);
        showParameter.setCustomParam("mergeTaskIdsStr", JSON.toJSONString(batchTaskList));
        showParameter.setCustomParam("ruProcId", taskInfo.getLong("flowruproc.id"));
        showParameter.setCustomParam("ruNodeId", taskInfo.getLong("flowrunode.id"));
        showParameter.setHasRight(true);
        view.showForm(showParameter);
    }

    /**
     * The participating page ids are passed as the cached JSON text. Closing with confirm "true"
     * re-invokes submiteval through closedCallBack.
     */
    public void showCrossConfirm(BeforeDoOperationEventArgs args) {
        String isPartInPageIds = this.getView().getPageCache().get("isPartInPageIds");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_crosssubmit");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 提交任务ID
        String taskId = this.getView().getFormShowParameter().getCustomParam("taskId").toString();
        showParameter.setCustomParam("taskId", taskId);
        // 参评区域页面
        showParameter.setCustomParam("subEvalRecordPageList", isPartInPageIds);
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_crosssubmit"));
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    private void executeSubmitTask(BeforeDoOperationEventArgs args) {
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // The activity is reloaded to find its assessment form, and the execution copy of that
        // form then supplies the precision and scoring settings for the summary.
        Long activityId = this.getModel().getDataEntity().getLong("activity.id");
        // 根据活动ID查询考核活动
        DynamicObject activityObj = APP_SERVICE.queryActivityById(activityId);
        Long assessFormId = activityObj.getLong("assessform.id");
        // 执行考核表
        DynamicObject assessFormDy = APP_SERVICE.queryExecuteAssessForm(assessFormId);
        // The flag is set before the dialog opens.
        this.getView().getPageCache().put(NOT_REFRESH_FROM_SUBMIT, "true");
        this.showAreaSubTotalAndTotal(assessFormDy);
    }

    public void showAreaSubTotalAndTotal(DynamicObject assessFormDy) {
        final IFormView view = this.getView();
        String isPartInPageIdsStr = view.getPageCache().get("isPartInPageIds");
        // The participating page ids are parsed from the JSON that beforeBindData cached; the list
        // decides which areas get a subtotal line.
        List<String> isPartInPageIds = (List<String>)SerializationUtils.fromJsonString(isPartInPageIdsStr, List.class);
        // 评分计算方式
        final String scoreCalWay = assessFormDy.getString("scorecalcway");
        List<EvalSubmitShowInfoDto> submitShowInfoDtoList = new ArrayList<>(10);
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // 初始化区域权重展示配置的缓存
        String areaWeigthDisplay = view.getPageCache().get("areaWeigthDisplay");
        // The weight display scope is looked up once per page and cached. If the scope map is null
        // the cache stays empty, and the lookup runs again on the next submit.
        if (HRStringUtils.isBlank(areaWeigthDisplay)) {
            Long taskId = (Long)view.getFormShowParameter().getCustomParam("taskId");
            DynamicObject taskInfo = APP_SERVICE.queryTaskInfo(taskId);
            DynamicObject ruNodeDy = APP_SERVICE.queryFlowDefNodeIdByruNodeId(taskInfo.getLong("flowrunode.id"));
            long flowNodeDefId = 0;
            if (ruNodeDy != null) {
                flowNodeDefId = ruNodeDy.getLong("flownodedef.id");
            }
            final Long processPermSettingId = getProcessPermSettingId();
            Map<String, Object> permScopeMap = APP_SERVICE.queryProcessPermSettingScopeNew(processPermSettingId, flowNodeDefId);
            if (permScopeMap != null) {
                String weightDisplay = (String)permScopeMap.get("weight");
                areaWeigthDisplay = weightDisplay;
                view.getPageCache().put("areaWeigthDisplay", areaWeigthDisplay);
            }
        }
        for (String subEvalRecordPage : isPartInPageIds) {
            // 精度
            String numAccuracy =
                assessFormDy.getString("numaccuracy") == null ? "2" : assessFormDy.getString("numaccuracy");
            // Precision falls back to "2" when the form has none; the rounding mode comes from the
            // form's scale type.
            String scaleTypeStr = assessFormDy.getString("scaletype");
            int scaleType = ScalaTypeEnum.get(scaleTypeStr).getType();
            IFormView subAreaPage = view.getView(subEvalRecordPage);
            String formId = subAreaPage.getFormShowParameter().getFormId();
            // 附件区域不参与小计展示
            if (StringUtils.equals(formId, AreaRegEnum.ATTACH_AREA.getEvalObjAreaPageIdOfEval())) {
                // The attachment area never gets a subtotal line, even when it is marked as
                // participating.
                continue;
            }
            // 获取参评标识
            String isPartInStr = subAreaPage.getPageCache().get("isPartInStr");
            // 获取允许评估标识
            String isAllowEval = subAreaPage.getPageCache().get("IS_ALLOW_EVAL_AREA");
            // Both flags come from the child's own page cache, so an area appears only if its page
            // has marked itself as allowed and participating.
            if ("true".equals(isAllowEval) && "true".equals(isPartInStr)) {
                IDataModel model = subAreaPage.getModel();
                // 获取ssr
                BigDecimal ssr = model.getDataEntity().getBigDecimal("ssr");
                EvalSubmitShowInfoDto infoDto = new EvalSubmitShowInfoDto();
                // A non-blank cached subtotal overrides the model's ssr, so a value still being
                // edited is used.
                String ssrCacheValue = subAreaPage.getPageCache().get("ssrCacheValue");
                if (!HRStringUtils.isBlank(ssrCacheValue)) {
                    ssr = new BigDecimal(ssrCacheValue);
                }
                // 设置精度
                ssr = ssr == null ? null : ssr.setScale(Integer.parseInt(numAccuracy), scaleType);
                infoDto.setScore(ssr);
                String weight = subAreaPage.getPageCache().get("areaWeightCache");
                // 权重是否有值
                boolean hasWeight = false;
                // Any non-null cached value counts as present, and a blank value is then shown as
                // 0.
                if (weight != null) {
                    hasWeight = true;
                }
                // 区域分值是否有值
                boolean hasScore = false;
                String areaScore = subAreaPage.getPageCache().get("areaScoreCache");
                if (areaScore != null) {
                    hasScore = true;
                }
                String areaName = subAreaPage.getPageCache().get("areaCustomerName");
                // Cross evaluations show the bare area name. Otherwise the weight is appended only
                // for weighted scoring when the weight display scope is "display"; for summed
                // scoring the area score is appended instead.
                if (!isCrossEval()) {
                    if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalWay) && hasWeight
                        && "display".equals(areaWeigthDisplay)) {
                        // For example, "Performance" with weight "40.000" and precision 2 becomes
                        // 40.00, then 4E+1, printed as "40", giving "Performance(40%)".
                        BigDecimal weightDecimal = BigDecimal.ZERO;
                        if (!HRStringUtils.isBlank(weight)) {
                            weightDecimal = new BigDecimal(weight);
                        }
                        StringBuilder builder = new StringBuilder();
                        // 去掉多余的小数点权重
                        String plainString = weightDecimal.setScale(Integer.parseInt(numAccuracy), scaleType)
                            .stripTrailingZeros().toPlainString();
                        builder.append(areaName).append('(').append(plainString).append("%)");
                        areaName = builder.toString();
                    } else if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalWay) && hasScore) {
                        // For example, area score "15.50" with precision 2 gives "15.5", so the
                        // line reads "Performance(15.5)".
                        BigDecimal areaScoreDecimal = BigDecimal.ZERO;
                        if (!HRStringUtils.isBlank(areaScore)) {
                            areaScoreDecimal = new BigDecimal(areaScore);
                        }
                        String plainString = areaScoreDecimal.setScale(Integer.parseInt(numAccuracy), scaleType)
                            .stripTrailingZeros().toPlainString();
                        StringBuilder builder = new StringBuilder();
                        builder.append(areaName).append('(').append(plainString).append(")");
                        areaName = builder.toString();
                    }
                }
                infoDto.setName(areaName);
                submitShowInfoDtoList.add(infoDto);
            }
        }
        this.openSubmitConfirmForm(assessFormDy, submitShowInfoDtoList);
    }

    private void openSubmitConfirmForm(DynamicObject assessFormDy, List<EvalSubmitShowInfoDto> submitShowInfoDtoList) {
        // 精度
        String numAccuracy =
            assessFormDy.getString("numaccuracy") == null ? "2" : assessFormDy.getString("numaccuracy");
        // Both null and blank precision fall back to "2" here, before parseInt is used on it.
        if (HRStringUtils.isBlank(numAccuracy)) {
            numAccuracy = "2";
        }
        String scaleTypeStr = assessFormDy.getString("scaletype");
        IFormView view = this.getView();
        String taskId = view.getFormShowParameter().getCustomParam("taskId").toString();
        int scaleType = ScalaTypeEnum.get(scaleTypeStr).getType();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_evalsubittips");
        String jsonString = SerializationUtils.toJsonString(submitShowInfoDtoList);
        showParameter.setCustomParam("areaSubTotalList", jsonString);
        showParameter.setCustomParam("taskId", taskId);
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(assessFormDy.getLong("sumconf"));
        // Tells the dialog whether the summary configuration is shown in the flow.
        boolean isShowInFlow = sumConf.getBoolean("isshowinflow");
        showParameter.setCustomParam("isShowInFlow", isShowInFlow);
        showParameter.setCustomParam("isCrossEvaluate", isCrossEval());
        // The summary page is found through the model field that beforeBindData filled. Without a
        // summary area the total score and level are not sent.
        String sumAreaPageId = (String)view.getModel().getValue("sumareapageid");
        IFormView sumAreaPage = view.getView(sumAreaPageId);
        if (sumAreaPage != null) {
            IDataModel model = sumAreaPage.getModel();
            // Waits for the summary page to load, checking every 200 ms for at most 60 000 ms.
            // After the limit the current data is read anyway.
            long startMillis = System.currentTimeMillis();
            long maxWaitMillis = 60 * 1000L;
            while (!model.isDataLoaded()) {
                try {
                    Thread.sleep(EVERY_WAIT_SENCONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                long endMillis = System.currentTimeMillis();
                if (endMillis - startMillis > maxWaitMillis) {
                    break;
                }
            }
            DynamicObject dataEntity = model.getDataEntity();
            BigDecimal ose = dataEntity.getBigDecimal("ose");
            if (ose != null) {
                // The total is rounded like the subtotals, e.g. 87.456 with precision 2 becomes
                // 87.46 under a half-up scale type.
                ose = ose.setScale(Integer.parseInt(numAccuracy), scaleType);
            }
            String level = dataEntity.getString("ole");
            long id = assessFormDy.getLong("id");
            List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(id);
            if (perfLevelItems != null) {
                for (ComboItem perfLevelItem : perfLevelItems) {
                    if (perfLevelItem == null) {
                        continue;
                    }
                    String value = perfLevelItem.getValue();
                    if (HRStringUtils.isBlank(value)) {
                        continue;
                    }
                    // A matching level code is replaced by its caption, and an unmatched code is
                    // sent unchanged.
                    if (value.equals(level)) {
                        level = perfLevelItem.getCaption().toString();
                    }
                }
            }
            showParameter.setCustomParam("totalScore", ose);
            showParameter.setCustomParam("totalLevel", level);
        }
        String subEvalRecordPageListStr = view.getPageCache().get("subEvalRecordPageList");
        showParameter.setCustomParam("subEvalRecordPageList", subEvalRecordPageListStr);
        showParameter.setCustomParam("numAccuracy", Integer.parseInt(numAccuracy));
        showParameter.setCustomParam("scaleType", scaleType);
        // The dialog's close brings the user back through closedCallBack under the action id
        // epa_evalsubittips.
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_evalsubittips"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setHasRight(true);
        view.showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // Both submit dialogs lead to the same result: on confirm "true", submiteval runs again
        // with systeminvoke "true", so beforeDoOperation lets it through instead of cancelling.
        if (StringUtils.equals(actionId, "epa_evalsubittips") || StringUtils.equals(actionId, "epa_crosssubmit")) {
            if (returnData instanceof Map) {
                Map<String, String> returnDataMap = (Map<String, String>)returnData;
                String confirm = returnDataMap.get("confirm");
                if (HRStringUtils.equals("true", confirm)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("systeminvoke", "true");
                    this.getView().invokeOperation("submiteval", operateOption);
                }
            }
        } else if (StringUtils.equals(actionId, "epa_evalback_confirm") && returnData instanceof Map) {
            Map<String, String> returnDataMap = (Map<String, String>)returnData;
            String confirm = returnDataMap.get("confirm");
            if (HRStringUtils.equals("true", confirm)) {
                // The reason from the dialog is put on the new operation's option, where
                // configureOpVariableValues finds it.
                String reason = (String)returnDataMap.get("reason");
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("systeminvoke", "true");
                operateOption.setVariableValue("reason", reason);
                this.getView().invokeOperation("rollbacktask", operateOption);
            }
        }
    }

    /**
     * 汇总参评区域得分并更新汇总区域总分
     */
    private void calculateOse() {
        String subEvalRecordPageListStr = this.getView().getPageCache().get("isPartInPageIds");
        @SuppressWarnings("unchecked")
        List<String> subEvalRecordPageList = (List<String>)SerializationUtils.fromJsonString(subEvalRecordPageListStr,
            List.class);
        BigDecimal ose = null;
        try {
            // Waits 20 ms before reading the child models. An interrupt is logged and rethrown as
            // a system-error KDBizException.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            LOG.error(e.getMessage());
            throw new KDBizException(e, BosErrorCode.systemError);
        }
        // Adds up ssr over every participating area page, starting from null; the sum is done by
        // ActivityNoEvalCalUtils.add.
        for (String subEvalRecordPage : subEvalRecordPageList) {
            IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
            DynamicObject dataEntity = subAreaPage.getModel().getDataEntity(true);
            BigDecimal ssr = dataEntity.getBigDecimal("ssr");
            ose = ActivityNoEvalCalUtils.add(ose, ssr);
        }
        String sumAreaPageId = this.getView().getModel().getDataEntity().getString("sumareapageid");
        LOG.info("sumAreaPageId:{}", sumAreaPageId);
        if (!HRStringUtils.isBlank(sumAreaPageId)) {
            IFormView sumAreaView = this.getView().getView(sumAreaPageId);
            if (sumAreaView != null) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                // A null total is passed as null; otherwise it is sent as plain text, e.g. 92.50
                // stays "92.50".
                option.setVariableValue("totalScore", ose == null ? null : ose.toPlainString());
                option.setVariableValue("firstInit", "false");
                sumAreaView.invokeOperation("updatetotalscore", option);
                // The summary view runs updatetotalscore in this request, so its actions are sent
                // and its container refreshed to show the new total.
                this.getView().sendFormAction(sumAreaView);
                this.getView().updateView("sumareaap");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Runs only after a successful submit or rollback: this view is refreshed, and then the
        // evaluation list view.
        if ((StringUtils.equals(operateKey, "submiteval") || StringUtils.equals(operateKey, "rollbacktask"))
            && args.getOperationResult().isSuccess()) {
            this.getView().updateView();
            // 获取父View
            IFormView parentView = this.getView().getParentView();
            // 获取父View的 EntityId
            String parentViewEntityId = parentView.getEntityId();
            if (!StringUtils.equals("epa_actevalobj_evalmsg", parentViewEntityId)) {
                // If the direct parent is not the evaluation-message form, the grandparent is
                // refreshed instead; its type is not checked.
                parentView = parentView.getParentView();
            }
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * 处理评估任务信息、指标浮动组件的显隐和颜色
     */
    private void showHeadInfo() {
        // Embeds the header form in headinfoflex with the same status and primary key as this
        // page, and passes it the task id as a Long.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("epa_headinfo_ly");
        showParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        showParameter.setPkId(this.getModel().getDataEntity().getPkValue());
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("headinfoflex");
        showParameter.setCustomParam("taskId", getTaskId());
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    private Long getTaskId() {
        if (ObjectUtils.isEmpty(this.getView().getFormShowParameter())) {
            return null;
        }
        Object taskId = this.getView().getFormShowParameter().getCustomParam("taskId");
        if (ObjectUtils.isEmpty(taskId)) {
            return null;
        }
        // The task id may arrive as a String or a Long, and both become a Long; a missing
        // parameter gives null.
        return taskId instanceof String ? Long.parseLong((String)taskId) : (Long)taskId;
    }

    /**
     * 获得评估模板中各评估区域的权限配置列表
     * 
     * @param service service模型业务处理类
     * @param flowRuTask 流程结点模型实例
     * @return 左：过程权限范围；中：方案配置ID与ContentAreaEntryEvaDto模型的键值对；右：匿名配置
     */
    public Triple<Map<String, Object>, Map<Long, ContentAreaEntryEvaDto>, Map<Long, String>> getContentAreaEntryPerm(
        ActEvalObjDetailApplicationService service, DynamicObject flowRuTask) {
        Long flowRuProcId = flowRuTask.getLong("flowruproc.id");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Long flowRuNodeId = flowRuTask.getLong("flowrunode.id");
        // 获取流程结点定义
        DynamicObject flowRuNode = service.queryFlowDefNodeIdByruNodeId(flowRuNodeId);
        // 0 means no definition node was found, and it is still passed on to the permission
        // queries.
        Long flowNodeDefId = 0L;
        if (flowRuNode != null) {
            flowNodeDefId = flowRuNode.getLong("flownodedef.id");
        }
        // 批量根据方案评估字段获取过程权限设置
        Long permId = dataEntity.getLong("activity.dynamicpermission.id");
        // Area permissions and scope are read from the activity's dynamic permission setting for
        // the definition node of the current run node.
        List<ContentAreaEntryEvaDto> areaEntryEvaDtos =
            service.queryProcessPermSettingByKeyFieldNew(permId, flowNodeDefId);
        Map<String, Object> permScopeMap = service.queryProcessPermSettingScopeNew(permId, flowNodeDefId);
        // Anonymity is looked up per flow procedure, not per node.
        Map<Long, String> anonymityMap =
            service.queryAnonymous(permId, flowRuProcId);
        // The dto list is keyed with convert2MapByAreaConf before it goes into the triple.
        Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap = convert2MapByAreaConf(areaEntryEvaDtos);
        Triple<Map<String, Object>, Map<Long, ContentAreaEntryEvaDto>, Map<Long, String>> permTriple =
            new ImmutableTriple<>(permScopeMap, areaEntryEvaDtoMap, anonymityMap);
        return permTriple;
    }

    public List<DynamicObject> addSumArea(DynamicObject assessForm, List<DynamicObject> areaInsList,
        ActEvalObjDetailApplicationService actEvalObjDetailApplicationService) {
        // 获取汇总区域的方案配置ID
        Long sumConfId = assessForm.getLong("sumconf");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection areaEntry = dataEntity.getDynamicObjectCollection("areaentry");
        // A sumconf of 0 means the form has no summary area and the list is returned unchanged.
        if (sumConfId != 0L) {
            // The row only uses areaentry's type, so it fits beside the real area rows. It goes
            // only into the given list, which is changed in place and returned, never into the
            // entity.
            DynamicObject sumAreaIns = new DynamicObject(areaEntry.getDynamicObjectType());
            sumAreaIns.set("areaconf", sumConfId);
            DynamicObject sumAreaReg =
                actEvalObjDetailApplicationService.queryAreaRegById(AssessRuleConstants.SUM_AREA_PK);
            // Only areaconf, areareg and seq are set; no areains is set for the summary area.
            sumAreaIns.set("areareg", sumAreaReg);
            // 汇总区域排在最后
            sumAreaIns.set("seq", 100);
            areaInsList.add(sumAreaIns);
        }
        return areaInsList;
    }

    public List<DynamicObject> getPermVisibleAndHasIndicatorsAreas(List<DynamicObject> areaInsList,
        Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap, Map<Long, DynamicObject> indAreaInsMap) {
        // 是否多任务
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String selectedTaskStr = (String)formShowParameter.getCustomParam("selectedTask");
        Map<String, Object> selectedTaskMap = new HashMap<>(16);
        if (HRStringUtils.isNotEmpty(selectedTaskStr)) {
            // 多任务合并信息
            selectedTaskMap = (Map<String, Object>)SerializationUtils.deSerializeFromBase64(selectedTaskStr);
        }

        // Merged-task indicators keyed by area instance id, then indicator id, with the task id as
        // value. It is null when there is no merged-task info.
        final Map<Long, Map<Long, Long>> mergedTaskIndsMap = (Map<Long, Map<Long, Long>>)selectedTaskMap.get("mergedTaskInds");
        return areaInsList.stream().filter(area -> {
            // 因为方案区域的配置是根据权限初步获取的，最终显示需要根据任务的过程权限
            Long areaConfId = area.getLong("areaconf");
            Long areaRegId = area.getLong("areareg.id");
            // 自定义区域早已经确保有权，汇总区域无实例
            if (!AssessRuleConstants.SUM_AREA_PK.equals(areaRegId)
                && !AssessRuleConstants.CUSTOM_AREA_PK.equals(areaRegId)) {
                Long areaInsId = area.getLong("areains");
                DynamicObject areaIns = indAreaInsMap.get(areaInsId);
                // 判断是否有配置具体的指标
                DynamicObjectCollection areaInds = new DynamicObjectCollection();
                // An area whose instance is missing from the map skips the indicator checks and
                // falls through to the permission check.
                if (areaIns != null) {
                    areaInds = areaIns.getDynamicObjectCollection("entryentity");
                    // An indicator area with no indicators is always hidden, whatever its
                    // permission.
                    if (areaInds.isEmpty()) {
                        return false;
                    } else if (isCrossEval()) {
                        // 过滤掉系统录入的指标
                        List<DynamicObject> inds = areaInds.stream().filter(ind -> !EvalModeEnum.SYS_INPUT.getCode().equals(ind.getString("evalmode"))).collect(Collectors.toList());
                        // In a cross evaluation an area is kept only if it has an indicator that
                        // is not system input. It also needs merged-task info for this area
                        // instance and at least one of its indicators in that map.
                        if (inds.isEmpty()) {
                            return Boolean.FALSE;
                        }
                        // 是否多任务
                        Map<Long, List<Long>> taskIndsMap = new HashMap<>(16);
                        List<DynamicObject> indicators = new ArrayList<>(0);

                        if (mergedTaskIndsMap == null || mergedTaskIndsMap.isEmpty()) {
                            return Boolean.FALSE;
                        } else {
                            // 当前任务包含指标
                            Map<Long, Long> indTaskMap = mergedTaskIndsMap.get(areaInsId);
                            if (indTaskMap == null || indTaskMap.isEmpty()) {
                                return Boolean.FALSE;
                            }
                            // Inverts this area's indicator-to-task map into task-to-indicator
                            // lists, e.g. {11:5, 12:5} gives {5: [11, 12]}.
                            for (Map.Entry<Long, Long> entry : indTaskMap.entrySet()) {
                                Long indicatorId = entry.getKey();
                                Long taskId = entry.getValue();
                                taskIndsMap.computeIfAbsent(taskId, k -> new ArrayList<>()).add(indicatorId);
                            }
                            indicators = areaInds.stream()
                                    .filter(obj -> indTaskMap.containsKey(obj.getLong("id")))
                                    .collect(Collectors.toList());
                            if (indicators.isEmpty()) {
                                return Boolean.FALSE;
                            }
                        }
                    }
                }
            }

            // An area that passes the indicator checks still needs its display flag; the result is
            // sorted by seq ascending.
            return isShowArea(areaEntryEvaDtoMap, areaConfId);
            // 排序
        }).sorted(Comparator.comparing(obj -> obj.getInt("seq"))).collect(Collectors.toList());
    }

    /**
     * Record present with a WAITING or PROCESSING task: EDIT on the record. Record present, other
     * status: VIEW on the record. No record with an active task: ADDNEW. No record otherwise: VIEW
     * with no primary key.
     */
    public void setBaseShowStatus(BaseShowParameter baseShowParameter, DynamicObject areaRecord,
        DynamicObject flowRuTask) {
        String taskStatus = flowRuTask.getString("taskstatus");
        if (areaRecord != null) {
            long id = areaRecord.getLong("id");
            baseShowParameter.setPkId(id);
            if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.WAITING.getCode())
                || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSING.getCode())) {
                baseShowParameter.setStatus(OperationStatus.EDIT);
            } else {
                baseShowParameter.setStatus(OperationStatus.VIEW);
            }
            // Passing the serialised record lets the child show it without querying it again.
            baseShowParameter.setCustomParam("arearecord", SerializationUtils.serializeToBase64(areaRecord));
        } else {
            if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.WAITING.getCode())
                || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSING.getCode())) {
                baseShowParameter.setStatus(OperationStatus.ADDNEW);
            } else {
                baseShowParameter.setStatus(OperationStatus.VIEW);
            }
        }
    }

    /**
     * The child gets its configuration, the node's scope map, its own area dto and the anonymity
     * map. A missing dto is sent as the JSON text "null".
     */
    private void setBaseShowPerm(BaseShowParameter baseShowParameter, DynamicObject areaConf,
        Map<String, Object> permScopeMap, Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap,
        Map<Long, String> anonymityMap) {
        Long areaConfId = areaConf.getLong("id");
        baseShowParameter.setCustomParam("confid", areaConfId);
        baseShowParameter.setCustomParam("conf", SerializationUtils.serializeToBase64(areaConf));
        baseShowParameter.setCustomParam("permscope", JSON.toJSONString(permScopeMap));
        ContentAreaEntryEvaDto areaEntryEvaDto = areaEntryEvaDtoMap.get(areaConfId);
        baseShowParameter.setCustomParam("permcontent", JSON.toJSONString(areaEntryEvaDto));
        // 匿名传递
        baseShowParameter.setCustomParam("anonymity", JSON.toJSONString(anonymityMap));
        // 传递累积填报评估区域权限
        ContentAreaEntryEvaDto contentAreaEntryEvaDto =
            areaEntryEvaDtoMap.entrySet().stream().filter(entry -> entry.getValue().getAreaPageId().longValue() == 5L).map(Map.Entry::getValue).findFirst()
                .orElse(null);
        // The first dto in the map's iteration order whose getAreaPageId is 5 is sent to every
        // child as permcontentsum, or "null" when none matches.
        baseShowParameter.setCustomParam("permcontentsum", JSON.toJSONString(contentAreaEntryEvaDto));
    }

    /**
     * Besides the child's parameters, this writes the scoring settings to this page's cache for
     * configureOpVariableValues. It runs once per area, overwriting the cache with the same
     * values.
     */
    public void setBaseShowCustomParameter(BaseShowParameter baseShowParameter, DynamicObject assessForm,
        DynamicObject flowRuTask) {

        // 获取上层ActEvalObj模型
        DynamicObject dataEntity = this.getModel().getDataEntity();
        IPageCache pageCache = this.getView().getPageCache();
        baseShowParameter.setCustomParam("actevalobj", dataEntity.getLong("id"));
        // 传递绩效档案
        baseShowParameter.setCustomParam("perffile", dataEntity.getLong("perffile.id"));
        baseShowParameter.setCustomParam("assessyear", dataEntity.getInt("assessyear"));
        baseShowParameter.setCustomParam("assessperiod", dataEntity.getString("assessperiod"));
        baseShowParameter.setCustomParam("activity", dataEntity.getLong("activity.id"));
        baseShowParameter.setCustomParam("perforg", dataEntity.getLong("perforg.id"));

        baseShowParameter.setCustomParam("assessform", assessForm.getLong("id"));
        baseShowParameter.setCustomParam("consistentwitharea", assessForm.getString("consistentwitharea"));
        pageCache.put("consistentwitharea", assessForm.getString("consistentwitharea"));
        baseShowParameter.setCustomParam("scorecalcway", assessForm.getString("scorecalcway"));
        pageCache.put("scorecalcway", assessForm.getString("scorecalcway"));
        // 指标权重控制
        baseShowParameter.setCustomParam("indweightctrl", assessForm.getString("indweightctrl"));
        baseShowParameter.setCustomParam("evalway", assessForm.getString("evalway"));
        baseShowParameter.setCustomParam("evasumlimit", assessForm.getString("evasumlimit"));
        // 精确度设置
        baseShowParameter.setCustomParam("numaccuracy", assessForm.getString("numaccuracy"));
        baseShowParameter.setCustomParam("scoresystem", assessForm.getLong("scoresystem.id"));
        pageCache.put("scoresystem", assessForm.getString("scoresystem.id"));
        baseShowParameter.setCustomParam("scaletype", assessForm.getString("scaletype"));
        pageCache.put("scaletype", assessForm.getString("scaletype"));
        // 是否支持指标自动汇总
        baseShowParameter.setCustomParam("issupcalcsum", assessForm.getBoolean("issupcalcsum"));
        baseShowParameter.setCustomParam("allowexceedupper", assessForm.getBoolean("allowexceedupper"));
        // A missing upper or lower summary limit is sent as ZERO, not null.
        BigDecimal limitMaxScore =
            assessForm.getBigDecimal("limitmaxscore") == null ? BigDecimal.ZERO : assessForm.getBigDecimal("limitmaxscore");
        // 汇总最高值
        baseShowParameter.setCustomParam("limitmaxscore", limitMaxScore);
        baseShowParameter.setCustomParam("allowexceedlower", assessForm.getBoolean("allowexceedlower"));
        BigDecimal limitMinScore =
            assessForm.getBigDecimal("limitminscore") == null ? BigDecimal.ZERO : assessForm.getBigDecimal("limitminscore");
        // 汇总最低值
        baseShowParameter.setCustomParam("limitminscore", limitMinScore);
        baseShowParameter.setCustomParam("evasumlimit", assessForm.getString("evasumlimit"));
        // 评分系统最大值
        DynamicObject scoreSystem = assessForm.getDynamicObject("scoresystem");
        // The assessment form's scoresystem must be set, because its maximum and minimum are read
        // without a null check.
        baseShowParameter.setCustomParam("maxscore", scoreSystem.getBigDecimal("maxscore"));
        pageCache.put("maxscore", String.valueOf(scoreSystem.getBigDecimal("maxscore")));
        baseShowParameter.setCustomParam("minscore", scoreSystem.getBigDecimal("minscore"));
        pageCache.put("minscore", String.valueOf(scoreSystem.getBigDecimal("minscore")));

        // The serialised task and its procedure, node and role ids are passed so the child does
        // not query the task again.
        baseShowParameter.setCustomParam("task", SerializationUtils.serializeToBase64(flowRuTask));
        baseShowParameter.setCustomParam("flowrutask", flowRuTask.getLong("id"));
        baseShowParameter.setCustomParam("flowruproc", flowRuTask.getLong("flowruproc.id"));
        baseShowParameter.setCustomParam("flowrunode", flowRuTask.getLong("flowrunode.id"));
        baseShowParameter.setCustomParam("flowrurole", flowRuTask.getLong("flowrurole.id"));
        baseShowParameter.setCustomParam("taskstatus", flowRuTask.getString("taskstatus"));
    }
}
