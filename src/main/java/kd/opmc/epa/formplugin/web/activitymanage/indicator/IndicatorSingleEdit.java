/*
 * Drives the personal indicator-formulation form for one evaluation object inside an assessment
 * workflow task. preOpenForm checks the taskId custom parameter and picks edit or view status from
 * the task's state. beforeBindData then takes a node-level data lock, and afterBindData builds the
 * header, the status badge and one embedded sub-page per area of the assessment form. The page
 * cache is the shared state: node type, lock holder, the area permission map and the list of
 * embedded area page ids are written during binding and read later by the click, import, export
 * and submit handlers. On submit every embedded area page is validated and an extension point
 * runs; after a successful operation the workflow task is submitted and the parent view is
 * refreshed.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.common.util.Pair;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.assessrule.entityservice.EmpInfoConfigEntityService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.service.ActEvalObjDetailDomainService;
import kd.opmc.epa.business.domain.indicator.enums.AuditStatusEnum;
import kd.opmc.epa.business.domain.indicator.enums.ConfStatusEnum;
import kd.opmc.epa.business.domain.indicator.enums.InDStatusEnum;
import kd.opmc.epa.business.domain.indicator.imp.IndicatorImportService;
import kd.opmc.epa.business.domain.indicator.imp.entity.Result;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.EvalProcStepEnum;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.impl.IndicatorSingleSubmitExtPluginImpl;
import kd.opmc.epa.formplugin.web.utils.permission.ProcessExecutePermissionUtils;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;
import kd.sdk.opmc.epa.business.extpoint.IndicatorSingleSubmitExtPlugin;
import kd.sdk.opmc.epa.business.extpoint.args.IndicatorSingleSubmitEventArgs;

/**
 * description: 个人指标制定
 */
public final class IndicatorSingleEdit extends HRDataBaseEdit implements RowClickEventListener {

    private static final Log LOG = LogFactory.getLog(IndicatorSingleEdit.class);
    private static final String MODIFY = "modify";
    /**
     * Key of the control that opens the workflow process dialog. It matches the literal
     * "processap" registered in registerListener, so the click switch can route it through this
     * constant.
     */
    private static final String PROCESS_AP = "processap";
    /**
     * Callback id shared by every expired-task message box. confirmCallBack uses it either to
     * refresh the workbench parent or to switch this form to read-only.
     */
    private static final String CHECK_EXPIRED = "checkExpired";
    // 导出指标按钮
    private static final String EXPORTLAP = "exportlap";
    // 自定义项区域字段
    private static final String[] CUSTOM_AREA_FIELDS = {"customfield1", "customfield2", "customfield3", "customfield5", "customfield6", "customfield7", "customfield8"};
    // 自定义项区域附件字段
    private static final String[] CUSTOM_AREA_ATTACHMENT_FIELDS = {"customfield4", "customfield9", "customfield10"};

    /**
     * Acts only when a taskId custom parameter is present, and the value is normalized to a long.
     * An invalid task cancels opening with the checker's message. Otherwise the task is processed,
     * its run node id is kept as flowrunodeId for getFlowRuNodeId, and the form status is derived
     * from the submit status. For example PROCESSING gives EDIT, and any other code, including a
     * missing one, gives VIEW.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        FormShowParameter parameter = e.getFormShowParameter();
        // 1.2任务id获取
        Object taskIdObj = parameter.getCustomParam("taskId");
        LOG.info("taskId: {}", taskIdObj);
        long taskId = 0L;
        if (!ObjectUtils.isEmpty(taskIdObj)) {
            if (taskIdObj instanceof String) {
                taskId = Long.parseLong((String) taskIdObj);
            } else {
                // Non-string values are unboxed straight to long, so the caller must pass either a
                // numeric string or a Long.
                taskId = (long) taskIdObj;
            }
            ActEvalObjDetailApplicationService actEvalObjDetailService = new ActEvalObjDetailApplicationService();
            // 1.3 校验任务是否可以打开
            Pair<Boolean, String> checkResult = actEvalObjDetailService.checkTaskInfo(taskId, ResManager.loadKDString("制定", "IndicatorSingleEdit_0", "opmc-epa-formplugin"));
            if (!checkResult.getKey()) {
                e.setCancel(true);
                e.setCancelMessage(checkResult.getValue());
                return;
            }

            // 处理当前任务
            DynamicObject task = actEvalObjDetailService.processTaskAndGetTask(taskId);
            // Stored on the show parameter so getFlowRuNodeId can skip a second task lookup after
            // the form is open.
            parameter.setCustomParam("flowrunodeId", task.getLong("flowrunode.id"));

            // 1.4 获取查看状态
            FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();
            Map<Long, String> taskStatusMap = flowRuProcService.getSubmitTaskStatus(Collections.singletonList(taskId));
            LOG.info("taskStatusMap:{}； taskId：{}； taskstatus：{}", taskStatusMap.toString(), taskId, taskStatusMap.get(taskId));
            parameter.setCustomParam("taskstatus", taskStatusMap.get(taskId));
            // The status chosen here is the one that showHeadInfo and showAssTableView copy into
            // every embedded page through getStatus().
            parameter.setStatus(getViewStatusOfTask(taskStatusMap.get(taskId)));
        }
    }

    /**
     * Maps a workflow task status code to a form status. Only PROCESSING opens editable; WAITING,
     * PROCESSED, EXPIRED or an unrecognized code all give VIEW.
     */
    public OperationStatus getViewStatusOfTask(String taskStatus) {
        FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus);
        if (status == FlowRuTaskStatusEnum.PROCESSING) {
            return OperationStatus.EDIT;
        } else {

            return OperationStatus.VIEW;
        }
    }

    /**
     * Hooks row clicks of the period card entry to this plugin and registers click handling for
     * the import, export, guide, process and policy controls. The keys registered here must match
     * the cases in click, or clicks on those controls never reach it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 注册指标期间条目单击事件
        CardEntry indPeriodEntry = (CardEntry) this.getView().getControl("indperiodentry");
        indPeriodEntry.addRowClickListener(this);

        addClickListeners(new String[]{"imptlap1"});
        // 注册导出指标按钮
        addClickListeners(new String[]{EXPORTLAP});
        // 注册指标制定指引响应事件
        addClickListeners(new String[]{"indguideap"});

        // 注册流程按钮
        addClickListeners(new String[]{"processap"});
        //注册制定要求点击事件
        addClickListeners(new String[]{"policyguideap", "vectorap4"});
    }

    /**
     * description:显示指标导入视图
     */
    private void showIndicatorImportStartView() {
        // Opens the modal import start form built by getImportFormParamter. Nothing opens when
        // that method returns null because the assessment form could not be loaded.
        FormShowParameter showParameter = getImportFormParamter();
        if (showParameter == null) {
            return;
        }
        this.getView().showForm(showParameter);
    }

    /**
     * description: 导出指标
     */
    private void exportIndicators() {
        // Builds one parameter map per area instance whose register is the normal indicator,
        // plus-minus or attachment area, and asks IndicatorImportService.genTemplate for a file;
        // on success the result data is the download URL. It reuses the import parameters, so
        // numeric accuracy, score calculation way and the permission cache match what the import
        // form receives.
        FormShowParameter showParameter = getImportFormParamter();
        if (showParameter == null) {
            return;
        }
        Object actevalObjId = showParameter.getCustomParam("actevalObjid");
        // numaccuracy was stored with getString, so it is parsed back here and must hold a numeric
        // text.
        Integer numAccuracy = Integer.parseInt((String) showParameter.getCustomParam("numaccuracy"));
        String scoreCalcWay = (String) showParameter.getCustomParam("scorecalcway");
        ActivityEvaluationObjectApplicationService appService = new ActivityEvaluationObjectApplicationService();
        // The evaluation object is loaded again to read its area entries with their config id,
        // instance id and register.
        DynamicObject dynamicObject = appService.queryActevalObj(actevalObjId);

        // 添加区域权限管控
        String indPermission = (String) showParameter.getCustomParam("indPermissionCache");
        Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(indPermission)) {
            // The permission cache is the JSON that showAssTableView writes, a map from Long key
            // to ContentAreaEntryEvaDto. The anonymous TypeReference keeps both generic types for
            // fastjson.
            areaEntryEvaDtoMap = JSON.parseObject(indPermission, new TypeReference<Map<Long, ContentAreaEntryEvaDto>>() {
            });
        }

        DynamicObjectCollection areaConfEntry = dynamicObject.getDynamicObjectCollection("areaentry");

        List<Map<String, Object>> param = new ArrayList<>(10);
        for (int i = 0; i < areaConfEntry.size(); i++) {
            Long confId = areaConfEntry.get(i).getLong("areaconf");
            long areaInstanceId = areaConfEntry.get(i).getLong("areains");
            DynamicObject areaReg = areaConfEntry.get(i).getDynamicObject("areareg");
            Long areaRegId = areaReg.getLong("id");
            // Areas of any other register are skipped, so they never appear in the exported
            // template.
            if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)
                    || areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)
                    || areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
                IndAreaRegEnum indAreaRegEnum = IndAreaRegEnum.get(areaRegId);
                Map<String, Object> map = new HashMap<>(16);
                map.put("confid", confId);

                // 添加区域权限管控
                if (!areaEntryEvaDtoMap.isEmpty()) {
                    ContentAreaEntryEvaDto areaEntryEvaDto = areaEntryEvaDtoMap.get(confId);
                    if (areaEntryEvaDto != null) {
                        map.put("areaperm", JSON.toJSONString(areaEntryEvaDto.getContentfieldentry()));
                    }
                }

                map.put("areareg.id", areaRegId);
                map.put("entityName", indAreaRegEnum.getObjAreaIndEntity());
                map.put("entityConf", indAreaRegEnum.getAreaConfEntity());
                map.put("areaInsId", areaInstanceId);
                map.put("numaccuracy", numAccuracy);
                map.put("scorecalcway", scoreCalcWay);

                // Setting processtype inside the loop repeats the same write. It marks the shared
                // page parameters, which are then attached to each area map, as an export request.
                showParameter.setCustomParam("processtype", "exporttype");

                map.put("pageCustomParams", new JSONObject(showParameter.getCustomParams()));
                param.add(map);
            }
        }

        Result result = IndicatorImportService.genTemplate(param);
        if (result.isSuccess()) {
            String url = (String) result.getData();
            this.getView().download(url);
        } else {
            this.getView().showErrorNotification(result.getMsg());
        }
    }

    /**
     * Assembles the show parameter for the epa_objindimportstart modal from the activity's
     * assessment form: score system id, minimum and maximum score, calculation way and numeric
     * accuracy, together with the object primary key, task id, origin and the area permission JSON
     * cached during binding. Returns null when the assessment form is null or empty, and both the
     * import and the export path treat that as do nothing.
     */
    private FormShowParameter getImportFormParamter() {
        FormShowParameter showParameter = new FormShowParameter();
        DynamicObject billObj = this.getModel().getDataEntity(true);
        AssessActivityApplicationService assessActivityService = new AssessActivityApplicationService();
        DynamicObject dynamicObject = assessActivityService.queryOne(billObj.getLong("activity.id"));
        ActivityEvaluationObjectApplicationService appService = new ActivityEvaluationObjectApplicationService();
        DynamicObject assessForm = appService.loadAssessForm(dynamicObject.getLong("assessform.id"));
        if (assessForm == null || HRObjectUtils.isEmpty(assessForm)) {
            return null;
        }

        DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
        Long scoresystemId = scoresystem.getLong("id");
        String scoreCalcway = assessForm.getString("scorecalcway");
        BigDecimal maxScore = scoresystem.getBigDecimal("maxscore");
        BigDecimal minScore = scoresystem.getBigDecimal("minscore");

        showParameter.setFormId("epa_objindimportstart");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("actevalObjid", this.getModel().getDataEntity().getPkValue());
        showParameter.setCustomParam("numaccuracy", assessForm.getString("numaccuracy"));
        showParameter.setCustomParam("scorecalcway", assessForm.getString("scorecalcway"));
        showParameter.setCustomParam("scoresystemid", scoresystemId);
        showParameter.setCustomParam("scorecalcway", scoreCalcway);
        showParameter.setCustomParam("maxscore", maxScore);
        showParameter.setCustomParam("minscore", minScore);
        showParameter.setCustomParam("isgroup", false);
        String from = (String) this.getView().getFormShowParameter().getCustomParam("from");

        // 添加区域权限管控
        IPageCache pageCache = this.getView().getPageCache();
        // Reads the JSON that showAssTableView stored under indPermissionCache; when that cache is
        // absent, null is passed on.
        String processPermSetting = pageCache.get("indPermissionCache");
        showParameter.setCustomParam("indPermissionCache", processPermSetting);

        showParameter.setCustomParam("taskId", this.getTaskId());
        showParameter.setCustomParam("from", from);
        // A child opened from a to-do item is marked as already authorized, and the check below
        // does the same when isFromPlatformTask is "1".
        this.fromPssTodoHasRight(showParameter);

        String isFromPlatformTask = (String) this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
        if ("1".equals(isFromPlatformTask)) {
            showParameter.setHasRight(true);
        }

        // 参数传递是否只读态
        Object filterIsEditable = this.getView().getFormShowParameter().getCustomParam("filterIsEditable");
        // Forwarded only when present, so the child sees the same absent-or-set state as this
        // form.
        if (filterIsEditable != null) {
            showParameter.setCustomParam("filterIsEditable", filterIsEditable);
        }
        return showParameter;
    }


    /**
     * Runs after the model is bound and does the visible setup in a fixed order. First come the
     * bottom buttons and the task-state checks, then the header sub-form and the area tables,
     * which also fill the permission cache and the sub-page list used on submit. After that come
     * period selection, the title, the period entry rows and the status badge. showBottomType
     * caches the node index that showAssTableView later reads, so the two must keep this order.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();

        Image image = (Image) this.getView().getControl("headsculpture");
        // String.valueOf turns a missing head-sculpture path into the text "null" before it is
        // resolved to a full URL.
        image.setUrl(HRImageUrlUtil.getImageFullUrl(String.valueOf(dataEntity.getString("employee.headsculpture"))));

        // The position label is hidden when there is no performance file or when that file has no
        // position.
        if (HRObjectUtils.isEmpty(dataEntity.getDynamicObject("perffilev")) || HRObjectUtils.isEmpty(dataEntity.getDynamicObject("perffilev.position"))) {
            // 隐藏岗位字段
            this.getView().setVisible(Boolean.FALSE, "positionname");
        }

        Label nameLabel = (Label) this.getControl("name");
        Label numberLabel = (Label) this.getControl("number");
        nameLabel.setText(dataEntity.getString("employee.name"));
        numberLabel.setText(dataEntity.getString("employee.empnumber"));

        this.showBottomType();

        // 加载指标表格信息
        this.showHeadInfo();
        this.showAssTableView();
        // Selects the first period card in the entry as it stands now. addIndicatorPeriod then
        // rebuilds the entry with a single row for the current activity.
        this.selectIndPeriodOfFirst();
        setTabTitle();
        addIndicatorPeriod(Collections.singletonList(model.getDataEntity().getLong("activity.id")));
        setBottomCenter();
        // 显示任务状态
        this.setTaskStatus();
        this.showPolicyGuide();
        //当前制定对象-指标全部为自定义项时，不显示导入、导出指标按钮
        if (this.isAllCustomArea()) {
            // isAllCustomArea also returns true for an object with no areas at all, so an empty
            // area list hides both buttons too.
            this.getView().setVisible(Boolean.FALSE, new String[]{"imptlap1", EXPORTLAP});
        }
        // In view status only import is hidden; export stays available for reading.
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"imptlap1"});
        }
        Long taskId = this.getTaskId();
        // Mirrors the task id into the page cache as text, for handlers that read the cache
        // instead of the show parameter.
        if (taskId != null) {
            this.getPageCache().put("taskId", String.valueOf(this.getTaskId()));
        }
    }

    /*
     * @description: 加载头部信息
     */
    private void showHeadInfo() {
        // Embeds epa_headinfo_ly into the headinfoflex container for the same primary key. It
        // takes this form's status, so the header is read-only whenever this form is.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("epa_headinfo_ly");
        showParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        showParameter.setPkId(this.getModel().getDataEntity().getPkValue());
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("headinfoflex");
        showParameter.setCustomParam("taskId", this.getTaskId());
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    /*
     * description: 显示制定要求
     */
    private void showPolicyGuide() {
        // Loads the rich-text policy guide whose locale number equals the current language name;
        // when several entries match, the last one wins. With no guide, both the guide button and
        // its panel are hidden. Otherwise the panel stays open unless the current user id is
        // already in the distributed set for this activity, which showPolicyGuideApView(false)
        // fills when the user closes the panel.
        RichTextEditor policyEditorAp = (RichTextEditor) this.getView().getControl("policyeditorap");
        DynamicObjectCollection perfPolicyEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("activity.perfpolicyentry");
        String policyStr = null;
        for (DynamicObject policy : perfPolicyEntry) {
            if (Lang.get().name().equals(policy.getString("locale.number"))) {
                policyEditorAp.setText(policy.getString("policyguide"));
                policyStr = policy.getString("policyguide");
            }
        }
        if (HRStringUtils.isEmpty(policyStr)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"policyguideap", "flexpanelap19"});
        } else {
            // The set lives in a distributed sessionless cache, so a close recorded on one server
            // is seen on every server.
            DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
            String cacheKey = this.getPolicyGuideCacheKey();
            String userId = String.valueOf(UserServiceHelper.getCurrentUserId());
            String[] userIds = commonRegionCache.getSetValues(cacheKey);
            Set<String> userIdSet = Arrays.stream(userIds).collect(Collectors.toSet());
            if (userIdSet.contains(userId)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap19"});
            }
        }
    }

    /**
     * Tries to take the node lock first and then applies it. If another user holds the lock,
     * showLocked switches the form to VIEW before any data is bound. It also hides the process
     * button when the form is opened from the formulated or to-be-formulated lists, and hides the
     * indicator guide when the object has no indicator group, because showIndicatorGuideView reads
     * that group's id.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 设置锁信息
        setMutex(this.getTaskId());
        this.showLocked();

        // 如果是目标制定列表点击进入，隐藏流程按钮
        IFormView parentView = this.getView().getParentView();
        if (parentView instanceof ListView) {
            String billFormId = ((ListView) parentView).getBillFormId();
            if (HRStringUtils.equals(billFormId, "epa_targetformulated") || HRStringUtils.equals(billFormId, "epa_tobetargetformulate")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"processflexpanelap"});
            }
        }

        Object indGroup = this.getModel().getDataEntity().get("indigroup");
        if (HRObjectUtils.isEmpty(indGroup)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"indguideap"});
        }
    }

    /**
     * Fills the taskstatus label with a text and colours chosen by two keys: node type (formulate,
     * audit or confirm) and workflow task status. WAITING and PROCESSING share the to-do style,
     * and RETURNED, PROCESSED and EXPIRED each get their own. Any other status or node type leaves
     * the label unchanged. Without a task id the status badge and its caption are hidden.
     */
    private void setTaskStatus() {
        Long taskId = this.getTaskId();
        if (!HRObjectUtils.isEmpty(taskId)) {
            WorkFlowApplicationService workFlowService = new WorkFlowApplicationService();
            Map<Long, String> taskStatusMap = workFlowService.queryTasksStatusByIds(Collections.singletonList(taskId));
            LOG.info("setTaskStatus taskStatusMap:{}； taskId：{}； taskstatus：{}", taskStatusMap.toString(), taskId, taskStatusMap.get(taskId));
            String taskStatus = taskStatusMap.get(taskId);
            // getNodeType reads the nodeTypeId that initNodeType or showBottomType cached, and
            // queries the workflow only when the cache is empty.
            Long typeId = getNodeType(taskId);
            Label status = (Label) this.getControl("taskstatus");
            if (status == null) {
                return;
            }
            if (typeId.equals(NodeTypeConstants.INDICATOR_FORMULATE)) {
                if (HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), taskStatus) ||
                        HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(), taskStatus)) {
                    status.setText(InDStatusEnum.TO_INDICATOR.getName());
                    setTaskStatusStyles(InDStatusEnum.TO_INDICATOR.getColor(), InDStatusEnum.TO_INDICATOR.getBgColor(), InDStatusEnum.TO_INDICATOR.getBorderColor());
                } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), taskStatus)) {
                    status.setText(InDStatusEnum.BACK_INDICATOR.getName());
                    setTaskStatusStyles(InDStatusEnum.BACK_INDICATOR.getColor(), InDStatusEnum.BACK_INDICATOR.getBgColor(), InDStatusEnum.BACK_INDICATOR.getBorderColor());
                } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(), taskStatus)) {
                    status.setText(InDStatusEnum.DONE_INDICATOR.getName());
                    setTaskStatusStyles(InDStatusEnum.DONE_INDICATOR.getColor(), InDStatusEnum.DONE_INDICATOR.getBgColor(), InDStatusEnum.DONE_INDICATOR.getBorderColor());
                } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), taskStatus)) {
                    status.setText(InDStatusEnum.LOSE_INDICATOR.getName());
                    setTaskStatusStyles(InDStatusEnum.LOSE_INDICATOR.getColor(), InDStatusEnum.LOSE_INDICATOR.getBgColor(), InDStatusEnum.LOSE_INDICATOR.getBorderColor());
                }
            } else if (typeId.equals(NodeTypeConstants.INDICATOR_AUDIT)) {
                if (HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), taskStatus) ||
                        HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(), taskStatus)) {
                    status.setText(AuditStatusEnum.TO_AUDIT.getName());
                    setTaskStatusStyles(AuditStatusEnum.TO_AUDIT.getColor(), AuditStatusEnum.TO_AUDIT.getBgColor(), AuditStatusEnum.TO_AUDIT.getBorderColor());
                } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), taskStatus)) {
                    status.setText(AuditStatusEnum.BACK_AUDIT.getName());
                    setTaskStatusStyles(AuditStatusEnum.BACK_AUDIT.getColor(), AuditStatusEnum.BACK_AUDIT.getBgColor(), AuditStatusEnum.BACK_AUDIT.getBorderColor());
                } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(), taskStatus)) {
                    status.setText(AuditStatusEnum.DONE_AUDIT.getName());
                    setTaskStatusStyles(AuditStatusEnum.DONE_AUDIT.getColor(), AuditStatusEnum.DONE_AUDIT.getBgColor(), AuditStatusEnum.DONE_AUDIT.getBorderColor());
                } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), taskStatus)) {
                    status.setText(AuditStatusEnum.LOSE_AUDIT.getName());
                    setTaskStatusStyles(AuditStatusEnum.LOSE_AUDIT.getColor(), AuditStatusEnum.LOSE_AUDIT.getBgColor(), AuditStatusEnum.LOSE_AUDIT.getBorderColor());
                }
            } else if (typeId.equals(NodeTypeConstants.INDICATOR_CONFIRM)) {
                if (HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), taskStatus) ||
                        HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(), taskStatus)) {
                    status.setText(ConfStatusEnum.TO_CONFIRM.getName());
                    setTaskStatusStyles(ConfStatusEnum.TO_CONFIRM.getColor(), ConfStatusEnum.TO_CONFIRM.getBgColor(), ConfStatusEnum.TO_CONFIRM.getBorderColor());
                } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(), taskStatus)) {
                    status.setText(ConfStatusEnum.DONE_CONFIRM.getName());
                    setTaskStatusStyles(ConfStatusEnum.DONE_CONFIRM.getColor(), ConfStatusEnum.DONE_CONFIRM.getBgColor(), ConfStatusEnum.DONE_CONFIRM.getBorderColor());
                } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), taskStatus)) {
                    status.setText(ConfStatusEnum.LOSE_CONFIRM.getName());
                    setTaskStatusStyles(ConfStatusEnum.LOSE_CONFIRM.getColor(), ConfStatusEnum.LOSE_CONFIRM.getBgColor(), ConfStatusEnum.LOSE_CONFIRM.getBorderColor());
                } else if (HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), taskStatus)) {
                    status.setText(ConfStatusEnum.BACK_AUDIT.getName());
                    setTaskStatusStyles(ConfStatusEnum.BACK_AUDIT.getColor(), ConfStatusEnum.BACK_AUDIT.getBgColor(), ConfStatusEnum.BACK_AUDIT.getBorderColor());
                }
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"assessstatusap", "labelap22"});
        }
    }

    /**
     * Sends style metadata straight to the client: fc is the label's font colour, bc is the badge
     * background, and s.b holds the four borders. For a borderColor of "#ccc", each side becomes
     * "1px_solid_#ccc". Background and border reach assessstatusap as two separate updates.
     */
    private void setTaskStatusStyles(String foreColor, String bgColor, String borderColor) {
        HashMap<String, Object> foreColorMap = new HashMap<>(16);
        foreColorMap.put("fc", foreColor);
        this.getView().updateControlMetadata("taskstatus", foreColorMap);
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
     * Hides the bottom centre area when the parent form is epa_indicatormsg. showBottomType calls
     * it as well, right after it shows the bottom bar again, so the hide survives that re-show.
     */
    private void setBottomCenter() {
        IFormView parentView = this.getView().getParentView();
        if (!HRObjectUtils.isEmpty(parentView)) {
            String formId = parentView.getFormShowParameter().getFormId();
            if (HRStringUtils.equals(formId, "epa_indicatormsg")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"buttomcenter"});
            }
        }
    }

    /**
     * Only when the form is opened from one of the three target-formulation lists is the tab title
     * replaced, using a localized "indicator formulation - %s" pattern filled with the employee
     * name.
     */
    private void setTabTitle() {
        String name = this.getModel().getDataEntity().getString("employee.name");
        IFormView parentView = this.getView().getParentView();
        if (parentView instanceof ListView) {
            String billFormId = ((ListView) parentView).getBillFormId();
            if (HRStringUtils.equals(billFormId, "epa_targetformulated") || HRStringUtils.equals(billFormId, "epa_tobetargetformulate")
                    || HRStringUtils.equals(billFormId, "epa_targetformulating")) {
                String title = ResManager.loadKDString("指标制定-%s", "IndicatorSingleEdit_1", "opmc-epa-formplugin", new Object[]{name});
                this.getView().setFormTitle(new LocaleString(title));
            }
        }
    }

    /**
     * description: 校验任务状态
     */
    private void checkTaskStatus() {
        // Forces read-only mode for any task that is not WAITING or PROCESSING, for example a
        // PROCESSED, EXPIRED or unknown task, and hides the operation bar and the bottom area. It
        // runs at the end of showBottomType, so it overrides the visibility set just before it.
        // With no task id the form is left untouched.
        Long taskIdValue = this.getTaskId();
        if (taskIdValue == null) {
            return;
        }
        List<Long> taskIds = new ArrayList<>(16);
        taskIds.add(taskIdValue);
        WorkFlowApplicationService workFlowService = new WorkFlowApplicationService();
        Map<Long, String> statusByIds = workFlowService.queryTasksStatusByIds(taskIds);
        String taskStatus = statusByIds.get(taskIdValue);
        if (!HRObjectUtils.equals(taskStatus, FlowRuTaskStatusEnum.WAITING.getCode())
                && !HRObjectUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSING.getCode())) {
            LOG.info("########################taskStatus: {} ########################", taskStatus);
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(Boolean.FALSE, new String[]{"opreationap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"buttommarget"});
        } else {
            LOG.info("*********************taskStatus: {} *****************", taskStatus);
        }
    }

    /**
     * Single source of the task id for the whole plugin: it reads the taskId custom parameter and
     * turns a String or Long into a Long. It returns null when the show parameter or the value is
     * empty, which most callers read as not opened from a task. A value of "0" gives 0, which some
     * callers check for separately.
     */
    private Long getTaskId() {
        if (ObjectUtils.isEmpty(this.getView().getFormShowParameter())) {
            return null;
        }
        Object taskId = this.getView().getFormShowParameter().getCustomParam("taskId");
        LOG.info("taskId: {}", taskId);
        if (ObjectUtils.isEmpty(taskId)) {
            return null;
        }

        long taskIdValue;
        if (taskId instanceof String) {
            taskIdValue = Long.parseLong((String) taskId);
        } else {
            taskIdValue = (long) taskId;
        }

        return taskIdValue;
    }

    /**
     * Returns 0 when there is no task or the task id is 0. It prefers the flowrunodeId stored by
     * preOpenForm and loads the task from the workflow service only when that parameter is absent.
     */
    private Long getFlowRuNodeId() {
        Long taskId = getTaskId();
        long flowRuNodeId = 0L;
        if (taskId == null || taskId == 0L) {
            return flowRuNodeId;
        }
        Object flowruNodeObjId = this.getView().getFormShowParameter().getCustomParam("flowrunodeId");
        if (flowruNodeObjId != null) {
            // preOpenForm stored this value with getLong, so it unboxes as a Long.
            flowRuNodeId = (long) flowruNodeObjId;
        } else {
            FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();
            DynamicObject taskDy = flowRuProcService.getTaskById(taskId);
            flowRuNodeId = taskDy.getLong("flowrunode.id");
        }
        return flowRuNodeId;
    }

    /**
     * Rebuilds the indperiodentry card entry with one row per activity id, each row filling the
     * activitycart field. beginInit and endInit wrap the delete and the batch create, and the
     * entry is redrawn on the client before endInit.
     */
    private void addIndicatorPeriod(List<Long> activityIds) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        model.deleteEntryData("indperiodentry");
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("activitycart", new Object[0]);

        for (Long activityId : activityIds) {
            vs.addRow(new Object[]{activityId});
        }

        model.batchCreateNewEntryRow("indperiodentry", vs);
        this.getView().updateView("indperiodentry");
        model.endInit();
    }

    /**
     * Selects the first period card when rows exist. With an empty entry it clears lastSelectRow
     * from the page cache, so no stale selection index is reused.
     */
    private void selectIndPeriodOfFirst() {
        DynamicObjectCollection indPeriodEntry = this.getModel().getEntryEntity("indperiodentry");
        if (!ObjectUtils.isEmpty(indPeriodEntry)) {
            CardEntry assGroupCard = (CardEntry) this.getControl("indperiodentry");
            assGroupCard.selectCard(0);
        } else {
            this.getView().getPageCache().remove("lastSelectRow");
        }

    }


    /**
     * description: 设置当前用户待办的步骤节点类型
     */
    private Long initNodeType() {
        // Queries the definition node type of the current task and caches it as nodeTypeId.
        // getNodeType and both success notifications read that cache. setMutex calls this during
        // beforeBindData, so whenever a task exists the type is cached before afterBindData runs.
        Long taskId = getTaskId();
        FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();
        Long typeId = flowRuProcService.queryDefNodeByTaskId(taskId);
        if (!ObjectUtils.isEmpty(typeId)) {
            this.getPageCache().put("nodeTypeId", String.valueOf(typeId));
        }
        return typeId;
    }

    /*
     * @description: 获取当前任务步骤节点类型
     * @param taskId
     */
    private Long getNodeType(Long taskId) {
        // Looks in the cache first: a cached nodeTypeId string is parsed, and on a miss the
        // workflow is queried and the result cached. The query result is unboxed into a primitive
        // long, so it must not be null.
        String typeIdStr = this.getPageCache().get("nodeTypeId");
        long typeId;
        if (HRStringUtils.isEmpty(typeIdStr)) {
            FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();
            typeId = flowRuProcService.queryDefNodeByTaskId(taskId);
            if (!ObjectUtils.isEmpty(typeId)) {
                this.getPageCache().put("nodeTypeId", String.valueOf(typeId));
            }
        } else {
            typeId = Long.parseLong(typeIdStr);
        }
        return typeId;
    }

    private void showBottomType() {
        // Chooses which bottom action group is shown and whether the form stays editable. All
        // three groups start hidden, so a form with no task or an unknown node type shows none. A
        // formulate node shows formulateap. An audit node shows auditap and drops to VIEW unless
        // the reviewer may edit. A confirm node always shows confirmap in VIEW.
        this.getView().setVisible(Boolean.FALSE, new String[]{"formulateap", "auditap", "confirmap"});
        Long taskId = this.getTaskId();
        LOG.info("IndicatorSingleEdit.showBottomType===========taskId {}=============", taskId);
        if (taskId != null && taskId != 0L) {
            FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();
            DynamicObject taskDy = flowRuProcService.getTaskById(taskId);
            long currentNode = taskDy.getLong("flowrunode.id");
            LOG.info("===========currentnode.id {}=============", currentNode);
            if (currentNode != 0L) {
                // currentNodeId and the definition node's entryseq are cached for other handlers
                // on this page.
                this.getPageCache().put("currentNodeId", String.valueOf(currentNode));
                FlowRuNodeBo ruNodeInstance = flowRuProcService.getRuNodeInstance(currentNode);
                DynamicObject flowDefNode = ruNodeInstance.getFlowDefNode();
                String entrySeq = flowDefNode.getString("entryseq");
                LOG.info("=============entrySeq {}=============", entrySeq);
                this.getPageCache().put("entryseq", entrySeq);
                LOG.info("=============current taskId {}=========", taskId);
                if (!HRObjectUtils.isEmpty(taskId)) {
                    Long typeId = getNodeType(taskId);
                    LOG.info("=============currentnode typeId {}==========", typeId);
                    if (!ObjectUtils.isEmpty(typeId)) {
                        this.getPageCache().put("nodeTypeId", String.valueOf(typeId));
                        if (typeId.equals(NodeTypeConstants.INDICATOR_FORMULATE)) {
                            this.getView().setVisible(Boolean.TRUE, new String[]{"formulateap"});
                        } else if (typeId.equals(NodeTypeConstants.INDICATOR_AUDIT)) {
                            if (!this.isReviewerCanEdit()) {
                                this.getView().setStatus(OperationStatus.VIEW);
                            }
                            this.getView().setVisible(Boolean.TRUE, new String[]{"auditap"});
                        } else if (typeId.equals(NodeTypeConstants.INDICATOR_CONFIRM)) {
                            this.getView().setStatus(OperationStatus.VIEW);
                            this.getView().setVisible(Boolean.TRUE, new String[]{"confirmap"});
                        }
                    }
                }
                // When the node index is 1 the rollback button is hidden. This call caches the
                // index, and showAssTableView reads it next and removes it.
                int currentIndex = this.getIndexByNodeId(currentNode);
                if (currentIndex == 1) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"rollback"});
                }
            }
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Any non-empty is_batch value hides the operation bar and the bottom area. Without it
        // both are shown, and setBottomCenter may hide the centre part again.
        String customParam = (String) formShowParameter.getCustomParam("is_batch");
        if (HRStringUtils.isNotEmpty(customParam)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"opreationap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"buttommarget"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"opreationap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"buttommarget"});
            setBottomCenter();
        }
        checkTaskStatus();
    }

    /**
     * description: 通过步骤id获取步骤的index
     *
     * @param currentNode
     * @return
     */
    private int getIndexByNodeId(Long currentNode) {
        // Keeps the node index in the page cache under getIndexByNodeId for one reuse only. The
        // first call queries the domain service and stores the index, the next call returns the
        // stored value and removes it, and a third call queries again. The key does not include
        // the node id, so a stored index is returned for whichever node is passed next.
        String nodeIndex = this.getPageCache().get("getIndexByNodeId");
        if (HRStringUtils.isEmpty(nodeIndex)) {
            ActEvalObjManageDomainService actEvalObjManageDomainService = new ActEvalObjManageDomainService();
            Integer indexByNodeId = actEvalObjManageDomainService.getIndexByNodeId(currentNode);
            this.getPageCache().put("getIndexByNodeId", String.valueOf(indexByNodeId));
            return indexByNodeId;
        } else {
            this.getPageCache().remove("getIndexByNodeId");
            return Integer.parseInt(nodeIndex);
        }
    }

    /**
     * description: 显示头部信息
     *
     * @param ruleDy
     */
    private void showHeadView(DynamicObject ruleDy) {
        // Fills the score system, calculation way and score bound labels from the assessment form;
        // with no score system nothing is set. Bounds are stripped of trailing zeros and printed
        // without exponent, so 100.00 shows as 100 and 0.50 as 0.5. An unknown calculation way
        // shows an empty label.
        DynamicObject scoreSystem = ruleDy.getDynamicObject("scoresystem");
        Label scoreSystemAp;
        if (!HRObjectUtils.isEmpty(scoreSystem)) {
            // 评分体系
            scoreSystemAp = (Label) this.getControl("scoresystemap");
            scoreSystemAp.setText(ruleDy.getString("scoresystem.name"));

            // 计算结果方式
            Label scoreCalcWayAp = (Label) this.getControl("scorecalcwayap");
            ScoreCalcWayEnum scorecalcway = ScoreCalcWayEnum.getScoreCalcWay(ruleDy.getString("scorecalcway"));
            scoreCalcWayAp.setText(ObjectUtils.isEmpty(scorecalcway) ? "" : scorecalcway.getText());

            // 最大得分
            Label limitMaxScoreAp = (Label) this.getControl("limitmaxscoreap");
            limitMaxScoreAp.setText(scoreSystem.getBigDecimal("maxscore").stripTrailingZeros().toPlainString());

            // 最小得分
            Label limitMinScoreAp = (Label) this.getControl("limitminscoreap");
            limitMinScoreAp.setText(scoreSystem.getBigDecimal("minscore").stripTrailingZeros().toPlainString());
        }
    }

    /**
     * description: 显示指标区域信息
     */
    private void showAssTableView() {
        // Loads the activity's assessment form and sorts its area config rows by seq. For each
        // config that has a matching area instance on this object, it adds a flex item and embeds
        // that area's assign page in it. Each embedded page receives its area config, the score
        // system, weighting flags, the current node index and permission data. The page ids
        // collected here are the ones checkIndMustItem validates, so an area skipped here is never
        // validated on submit.
        DynamicObject billObj = this.getModel().getDataEntity(true);
        AssessActivityApplicationService assessActivityService = new AssessActivityApplicationService();
        DynamicObject actObj = assessActivityService.queryOne(billObj.getLong("activity.id"));
        long ruleId = actObj.getLong("assessform.id");
        ActivityEvaluationObjectApplicationService appService = new ActivityEvaluationObjectApplicationService();
        DynamicObject assessformDy = appService.queryAssessForm(ruleId);
        // 显示头部信息
        this.showHeadView(assessformDy);
        // 排序
        List<DynamicObject> areaList = assessformDy.getDynamicObjectCollection("areaconfentry").stream().sorted(Comparator.comparing((obj) -> {
            return obj.getInt("seq");
        })).collect(Collectors.toList());
        DynamicObjectCollection areaEntry = billObj.getDynamicObjectCollection("areaentry");
        // Area instances are keyed by their areaconf id; when two rows share one, the merge
        // function keeps the later row.
        Map<Long, DynamicObject> areaEntryMap = areaEntry.stream().collect(Collectors.toMap((obj) -> {
            return obj.getLong("areaconf");
        }, Function.identity(), (v1, v2) -> {
            return v2;
        }));
        // The outer container stacks the area items vertically. Its metadata is sent once, after
        // the loop has added every item.
        FlexPanelAp assTableFlex = new HRFlexPanelAp.Builder("asstableflex").setDirection("column").setAlignItems("stretch").setJustifyContent("flex-start").setWrap(false).setGrow(0).setShrink(1).build();

        // 跳转打开子页面前，进行区域的权限管控
        List<ContentAreaEntryEvaDto> processPermSetting = this.getProcessPermSetting(areaList, areaEntry);
        Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap = convert2MapByAreaConf(processPermSetting);
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("indPermissionCache", JSON.toJSONString(areaEntryEvaDtoMap));

        // Per-area permission is applied only when the caller passed isCtrlPermission as true. A
        // null or false value leaves every area in this form's status.
        Boolean isCtrlPermission = (Boolean) this.getView().getFormShowParameter().getCustomParam("isCtrlPermission");

        boolean reviewerCanEdit = this.isReviewerCanEdit();

        List<String> subPageList = Lists.newArrayListWithExpectedSize(areaEntry.size());
        // 1.传递当前节点成为第几个节点
        int currentIndex = 0;
        Long taskId = this.getTaskId();
        String from = (String) this.getView().getFormShowParameter().getCustomParam("from");
        // With a task, the node index comes from the task's run node. Opened from the formulating
        // list without a task, it comes from the object's current node. Otherwise it stays 0.
        if (taskId != null && taskId != 0) {
            long flowrunodeId = this.getFlowRuNodeId();
            currentIndex = this.getIndexByNodeId(flowrunodeId);
        } else {
            if ("epa_targetformulating".equals(from)) {
                Long objId = billObj.getLong("id");
                ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
                currentIndex = activityEvaluationObjectDomainService.getCurrentNodeIndex(objId);
            }
        }
        // 2.是否是从待办任务进入详情页，是否具有操作权限
        String isFromPssTodo = (String) this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
        String isFromPlatformTask = (String) this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
        // 保存默认区域平台卡片id
        List<String> genAreaPageIdList = new ArrayList<>(10);
        for (int i = 0; i < areaList.size(); ++i) {
            DynamicObject areaConf = areaList.get(i);
            Long confId = areaConf.getLong("areaconf");
            DynamicObject areaIns = areaEntryMap.get(confId);
            if (areaIns != null) {
                // The container key uses the loop index i, so unmatched configs leave gaps: if
                // only positions 0 and 2 match, the keys are asstableitemflex0 and
                // asstableitemflex2.
                String assTableItem = "asstableitemflex" + i;
                HRFlexPanelAp.Builder builder = new HRFlexPanelAp.Builder(assTableItem).setMarginBottom("10px");
                FlexPanelAp tableItemAp = builder.setGrow(0).setShrink(1).build();
                // Only inside the epa_actevalobj_asstable form does each area item get a 1px light
                // grey border on all four sides.
                if (HRStringUtils.equals(this.getView().getFormShowParameter().getFormId(), "epa_actevalobj_asstable")) {
                    Style style = tableItemAp.getStyle();
                    style = style == null ? new Style() : style;
                    Border border = new Border();
                    border.setLeft("1px_solid_#D9D9D9");
                    border.setTop("1px_solid_#D9D9D9");
                    border.setRight("1px_solid_#D9D9D9");
                    border.setBottom("1px_solid_#D9D9D9");
                    style.setBorder(border);
                    tableItemAp.setStyle(style);
                }
                assTableFlex.getItems().add(tableItemAp);
                Long areaInstanceId = areaIns.getLong("areains");
                DynamicObject areaReg = areaIns.getDynamicObject("areareg");
                long areaRegId = areaReg.getLong("id");
                // An area register id of 4 records its config id as attachAreaConfId in the page
                // cache.
                if (areaRegId == AssessRuleConstants.ATTACH_AREA_PK) {
                    this.getPageCache().put("attachAreaConfId", confId.toString());
                }
                // The register decides which assign page is embedded, and that form id also
                // selects the config loader in the switch below.
                String formId = AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign();
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setFormId(formId);
                showParameter.setStatus(this.getView().getFormShowParameter().getStatus());
                showParameter.setPkId(areaInstanceId);
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey(assTableItem);
                // The close callback id is the area page's form id, so this plugin's close
                // handling can tell the areas apart.
                showParameter.setCloseCallBack(new CloseCallBack(this, formId));
                showParameter.setCustomParam("confid", confId);
                showParameter.setCustomParam("obj_id", billObj.getLong("id"));
                showParameter.setCustomParam("taskId", this.getTaskId());
                showParameter.setCustomParam("from", from);
                showParameter.setCustomParam("REVIEWER_CAN_EDIT", reviewerCanEdit);
                // 区域权重和指标权重与区域是否存在比例差异
                boolean isIndWeightCtrl = HRStringUtils.equals(assessformDy.getString("areaweightctrl"), "10")
                        && HRStringUtils.equals(assessformDy.getString("indweightctrl"), "20");
                // True only when areaweightctrl is "10" and indweightctrl is "20"; any other pair
                // gives false.
                showParameter.setCustomParam("isIndWeightCtrl", isIndWeightCtrl);
                showParameter.setCustomParam("scorecalcway", assessformDy.getString("scorecalcway"));
                showParameter.setCustomParam("consistentwitharea", assessformDy.getString("consistentwitharea"));
                showParameter.setCustomParam("evalway", assessformDy.getString("evalway"));
                showParameter.setCustomParam("numaccuracy", assessformDy.getString("numaccuracy"));

                showParameter.setCustomParam("evasumlimit", assessformDy.getString("evasumlimit"));
                // limitmaxratio is passed as text and left out entirely when the form has no
                // value.
                if (assessformDy.getBigDecimal("limitmaxratio") != null) {
                    showParameter.setCustomParam("limitmaxratio", assessformDy.getBigDecimal("limitmaxratio").toString());
                }

                DynamicObject areaConfObj = null;
                // Area configs are cached in the epa application cache under form id plus confId,
                // for example epa_genareains_assign123, as a Base64 serialization of the config
                // object. Later openings of any object with the same config skip the database
                // query.
                IHRAppCache cache = HRAppCache.get("epa");
                String areaConfStr = "";
                switch (formId) {
                    case "epa_addsubareains_assign":
                        if (!HRStringUtils.isEmpty((String) cache.get("epa_addsubareains_assign" + confId, String.class))) {
                            areaConfStr = (String) cache.get("epa_addsubareains_assign" + confId, String.class);
                        } else {
                            areaConfObj = assessActivityService.queryPlusMinusConfigByPk(confId);
                            areaConfStr = SerializationUtils.serializeToBase64(areaConfObj);
                            cache.put("epa_addsubareains_assign" + confId, areaConfStr);
                        }
                        break;
                    case "epa_genareains_assign":
                        if (!HRStringUtils.isEmpty((String) cache.get("epa_genareains_assign" + confId, String.class))) {
                            areaConfStr = (String) cache.get("epa_genareains_assign" + confId, String.class);
                            LOG.info("IndicatorSingleEdit cache conf areaConfStr :{}", SerializationUtils.deSerializeFromBase64(areaConfStr));
                        } else {
                            areaConfObj = assessActivityService.queryNormalConfigByPk(confId);
                            areaConfStr = SerializationUtils.serializeToBase64(areaConfObj);
                            cache.put("epa_genareains_assign" + confId, areaConfStr);
                            LOG.info("IndicatorSingleEdit db conf areaConfStr :{}", SerializationUtils.deSerializeFromBase64(areaConfStr));
                        }
                        // Only normal-area page ids also go into genAreaPageIdList, which is
                        // cached as normareapageids after the loop.
                        genAreaPageIdList.add(showParameter.getPageId());
                        break;
                    case "epa_attachareains_assign":
                        if (!HRStringUtils.isEmpty((String) cache.get("epa_attachareains_assign" + confId, String.class))) {
                            areaConfStr = (String) cache.get("epa_attachareains_assign" + confId, String.class);
                        } else {
                            areaConfObj = assessActivityService.queryAttachConfigByPk(confId);
                            areaConfStr = SerializationUtils.serializeToBase64(areaConfObj);
                            cache.put("epa_attachareains_assign" + confId, areaConfStr);
                        }
                        break;
                    // A form id not listed above embeds the page with an empty conf string.
                    default:
                        break;
                }
                showParameter.setCustomParam("conf", areaConfStr);
                showParameter.setCustomParam("scoresystem", assessformDy.getDynamicObject("scoresystem").getLong("id"));
                showParameter.setCustomParam("scoreSystemObj", SerializationUtils.serializeToBase64(assessformDy.getDynamicObject("scoresystem")));
                showParameter.setHasRight(true);

                // 计算每个表格的权限控制
                if (!HRObjectUtils.isEmpty(isCtrlPermission) && isCtrlPermission) {
                    // 如果区域不显示指标区域，且区域为自定义项，不计算必填项；但是自定义区域仍然显示
                    if (!this.isShowArea(areaEntryEvaDtoMap, confId)) {
                        // A hidden area with register id 6 is skipped at once: its page is neither
                        // embedded nor validated, and no must-input entry is cached. Other hidden
                        // areas are skipped too, but first get an empty must-input list under
                        // indicatorMustInput_<register>_<conf> in this page cache and in the
                        // parent's, for example indicatorMustInput_1_88. In both cases the flex
                        // item added above stays, empty.
                        if (areaRegId == AssessRuleConstants.CUSTOM_AREA_PK) {
                            continue;
                        }
                        IFormView parentsView = this.getView().getParentView();
                        String cacheKey = "indicatorMustInput_" + areaRegId + "_" + confId;
                        List<String> mustInputFieldList = new ArrayList<>(16);
                        this.getPageCache().put(cacheKey, JSON.toJSONString(mustInputFieldList));
                        if (parentsView != null) {
                            parentsView.getPageCache().put(cacheKey, JSON.toJSONString(mustInputFieldList));
                        }
                        continue;
                    }
                    // 设置当前区域的指标修改权限
                    if (!this.hasModifyPermission(areaEntryEvaDtoMap, confId)) {
                        // An area without modify permission opens read-only even when the form
                        // itself is editable.
                        showParameter.setStatus(OperationStatus.VIEW);
                    }
                    ContentAreaEntryEvaDto areaEntryEvaDto = areaEntryEvaDtoMap.get(confId);
                    // The area's field permission entries reach the embedded page as JSON under
                    // fieldPermSettingJsonStr.
                    showParameter.setCustomParam("fieldPermSettingJsonStr", JSON.toJSONString(areaEntryEvaDto.getContentfieldentry()));
                }
                // Only areas that reach this point are added to the list that submit validates.
                subPageList.add(showParameter.getPageId());
                showParameter.setCustomParam("currentIndex", currentIndex);
                showParameter.setSendToClient(true);
                showParameter.setCustomParam("isFromPssToDo", isFromPssTodo);
                showParameter.setCustomParam("isFromPlatformTask", isFromPlatformTask);

                this.getView().showForm(showParameter);
            }
        }
        // Three page-cache entries are written after the loop: the sub-page id list read by
        // checkIndMustItem, the reviewer-edit flag as text, and the normal-area page ids.
        this.getView().getPageCache().put("subAssignIndicatorPageList", SerializationUtils.toJsonString(subPageList));
        this.getView().getPageCache().put("reviewercanedit", String.valueOf(reviewerCanEdit));
        this.getView().getPageCache().put("normareapageids", SerializationUtils.toJsonString(genAreaPageIdList));

        this.getView().updateControlMetadata(assTableFlex.getKey(), assTableFlex.createControl());
        // 个人信息提示
        showPersonInfoTips(assessformDy);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // Tells the parent, under area_num, how many area rows have a register id other than
            // 6.
            List<DynamicObject> noCustomList = areaEntry.stream().filter(element -> element.getLong("areareg_id") != 6).collect(Collectors.toList());
            parentView.getPageCache().put("area_num", String.valueOf(noCustomList.size()));
        }
    }

    /**
     * description: 判断当前区域是否可以修改
     */
    protected boolean hasModifyPermission(Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap, Long confId) {
        ContentAreaEntryEvaDto areaEntryEvaDto = areaEntryEvaDtoMap.get(confId);
        if (areaEntryEvaDto == null) {
            return true;
        }
        Boolean areaModifyItem = areaEntryEvaDto.getAreaModifyItem();
        if (areaModifyItem == null || areaModifyItem) {
            return true;
        }
        return false;
    }

    /**
     * description: 获取当前用户对应的节点的编辑设置
     *
     * @param areaList
     * @param areaEntry
     * @return
     */
    private List<ContentAreaEntryEvaDto> getProcessPermSetting(List<DynamicObject> areaList, DynamicObjectCollection areaEntry) {
        // Acts only with a non-zero task id. It resolves the run node to its flow definition node
        // (0 when none is found) and queries the permission rows for the activity's dynamic
        // permission setting and that node. Without a task it returns null, which
        // convert2MapByAreaConf turns into an empty map.
        Long taskId = this.getTaskId();
        List<ContentAreaEntryEvaDto> processPermSetting = null;
        if (!ObjectUtils.isEmpty(taskId) && taskId != 0) {
            ActEvalObjDetailApplicationService actEvalObjDetailService = new ActEvalObjDetailApplicationService();
            DynamicObject ruNodeDy = actEvalObjDetailService.queryFlowDefNodeIdByruNodeId(getFlowRuNodeId());
            long flowNodeDefId = 0L;
            if (ruNodeDy != null) {
                flowNodeDefId = ruNodeDy.getLong("flownodedef.id");
            }
            //获取流程配置
            Long processPermSettingId = this.getProcessPermSettingId();
            processPermSetting = actEvalObjDetailService.queryProcessPermSettingByKeyFieldNew(processPermSettingId, flowNodeDefId);
        }
        return processPermSetting;
    }

    /**
     * 1.该区域是否显示指标区域将决定是否需要进行保存校验。【此功能不会影响区域下自定义项保存及必填项校验】
     *
     * @param areaEntryEvaDtoMap
     * @param areaConfId         区域配置id
     * @return
     */
    private boolean isShowArea(Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap, Long areaConfId) {
        // Hides by default, the opposite of hasModifyPermission: an area is shown only when its
        // DTO exists and areaDisplayItem is explicitly true. With permission control on and an
        // empty map, every area is therefore skipped in showAssTableView.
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
     * description: 按区域页面实例id转换为map
     *
     * @param contentAreaEntryEvaDtos
     * @return {@link Map< Long, ContentAreaEntryEvaDto>}
     */
    private Map<Long, ContentAreaEntryEvaDto> convert2MapByAreaConf(List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtos) {
        // Keys each DTO by getAreaPageInsId and skips null elements; a later DTO with the same key
        // replaces the earlier one. A null list gives an empty, mutable map.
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
     * description:个人信息tips
     *
     * @param assessformDy
     */
    private void showPersonInfoTips(DynamicObject assessformDy) {
        // Adds a hover tip that shows the epa_personinfo bill below the name label. The tip
        // appears only when the employee info configuration marks at least one field as shown
        // other than head sculpture, name and number, which the header already displays. Rows with
        // no area field are ignored.
        EmpInfoConfigEntityService empInfoConfigService = new EmpInfoConfigEntityService();
        DynamicObject empInfoConfDy = empInfoConfigService.queryOne(assessformDy.getLong("empinfoconf"));
        DynamicObjectCollection empInfoConfEntry = empInfoConfDy.getDynamicObjectCollection("entryentity");
        List<String> blackList = Arrays.asList("headsculpture", "name", "number");
        Boolean isShowPersonInfoTips = false;
        for (DynamicObject empInfo : empInfoConfEntry) {
            DynamicObject field = empInfo.getDynamicObject("areafield");
            if (field == null) {
                continue;
            }
            String fieldKey = field.getString("number");
            if (blackList.contains(fieldKey)) {
                continue;
            }
            if (empInfo.getBoolean("isshow")) {
                isShowPersonInfoTips = true;
                break;
            }
        }
        if (isShowPersonInfoTips) {
            Tips tips = new Tips();
            tips.setTitle(null);
            tips.setTriggerType("hover");
            tips.setShowIcon(Boolean.FALSE);
            tips.setPlace("bottom");
            tips.setBillno("epa_personinfo");
            tips.setType("bill");
            Label nameLab = (Label) this.getControl("name");
            nameLab.addTips(tips);
        }
    }

    /**
     * description: 校验当前步骤任务的角色是否能编辑指标
     *
     * @return
     */
    private boolean isReviewerCanEdit() {
        // Without a task the form is always editable. Otherwise the reviewercanedit flag of the
        // task's node role is cached as "true" or "false" under isReviewerCanEdit, so later calls
        // skip the query. A missing role returns true without caching, so the query runs again on
        // the next call.
        Long taskId = getTaskId();
        LOG.info("=====================taskId: {} =========", taskId);
        if (HRObjectUtils.isEmpty(taskId)) {
            return true;
        }
        String reviewercanedit = this.getPageCache().get("isReviewerCanEdit");
        if (!HRStringUtils.isEmpty(reviewercanedit)) {
            return reviewercanedit.equals(Boolean.TRUE.toString());
        }
        FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();
        DynamicObject nodeRole = flowRuProcService.queryNodeRoleByTask(taskId);
        if (HRObjectUtils.isEmpty(nodeRole)) {
            LOG.warn("nodeRole is empty!");
            return true;
        }
        if (nodeRole.getBoolean("reviewercanedit")) {
            this.getPageCache().put("isReviewerCanEdit", Boolean.TRUE.toString());
        } else {
            this.getPageCache().put("isReviewerCanEdit", Boolean.FALSE.toString());
        }
        return nodeRole.getBoolean("reviewercanedit");
    }


    /**
     * description: 当前任务是否是指标制定流程的最后一个任务
     *
     * @return
     */
    private boolean isIndicatorLastNode() {
        // Returns false when there is no task; otherwise the workflow service decides. The result
        // goes to the submit extension point.
        Long taskId = getTaskId();
        if (HRObjectUtils.isEmpty(taskId)) {
            return false;
        }
        FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();
        return flowRuProcService.isFormulateLastTask(taskId);
    }

    /**
     * description: 操作前校验任务状态及指标
     *
     * @param args {@link BeforeDoOperationEventArgs}
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Checks every operation before it runs. A failed indicator permission check cancels it,
        // and an expired task cancels it with an error. The task id is copied into the operation
        // option. A call that carries skipValidation "true" stops here, which is how
        // invokeAssIndSubmit comes back in after the user confirms. For checkinds and assindsubmit
        // it first checks that indicators exist: missing ones ask the user to confirm and cancel,
        // while present ones go on to doAssindSubmit.
        super.beforeDoOperation(args);
        boolean permission = ProcessExecutePermissionUtils.checkIndicatorPermission(this.getView());
        if (!permission) {
            args.setCancel(true);
            return;
        }
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        Long taskId = this.getTaskId();
        OperateOption option = op.getOption();
        int taskStatus = 0;
        if (taskId != null) {
            option.setVariableValue("taskId", taskId.toString());

            ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
            DynamicObject task = activityEvaluationObjectDomainService.getTask(taskId);
            // taskstatus is read as an int and compared with the EXPIRED code parsed as an
            // integer, so these codes are numeric strings.
            taskStatus = task.getInt("taskstatus");
            if (Integer.parseInt(FlowRuTaskStatusEnum.EXPIRED.getCode()) == taskStatus) {
                this.getView().showErrorNotification(ResManager.loadKDString("任务已失效。", "IndicatorSingleEdit_13", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
        }
        String skipValidation = option.getVariableValue("skipValidation", "false");
        if (HRStringUtils.equals(skipValidation, "true")) {
            return;
        }
        // Operations other than checkinds, assindsubmit and rollback pass through with no further
        // checks.
        if (!HRStringUtils.equals(operateKey, "checkinds") && !HRStringUtils.equals(operateKey, "assindsubmit")) {
            if (HRStringUtils.equals(operateKey, "rollback")) {
                if (taskId != null && taskId != 0L && Integer.parseInt(FlowRuTaskStatusEnum.EXPIRED.getCode()) == taskStatus) {
                    String text = ResManager.loadKDString("任务已失效，不支持回退。", "IndicatorSingleEdit_2", "opmc-epa-formplugin");
                    // Shown with the checkExpired callback, so closing the message refreshes the
                    // parent or locks this form.
                    this.getView().showMessage(text, "", MessageTypes.Default, new ConfirmCallBackListener("checkExpired", this));
                    args.setCancel(true);
                    return;
                }
            }
        } else {
            //关联对象指标制定时候，如果没有导入指标不允许提交 校验指标导入
            DynamicObject actEvalObj = this.getModel().getDataEntity(true);
            ActivityEvaluationObjectApplicationService appService = new ActivityEvaluationObjectApplicationService();
            Map<String, Object> res = appService.batchCheckIndicatorExist(
                    Collections.singletonList(actEvalObj.getLong("id")));
            boolean isvalid = (boolean) res.get("result");
            if (!isvalid) {
                String message = (String) res.get("message");
                // The checkinds callback lets the user submit anyway: a Yes result in
                // confirmCallBack calls invokeAssIndSubmit.
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("checkinds", this));
                args.setCancel(true);
                return;
            } else {
                doAssindSubmit(args, taskId);
            }
        }

    }

    /**
     * Runs assindsubmit again with skipValidation and ishasright set. beforeDoOperation then
     * returns early, so neither the existence and must-input checks nor the submit extension point
     * run before the operation reaches afterDoOperation.
     */
    private void invokeAssIndSubmit() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipValidation", "true");
        this.getView().invokeOperation("assindsubmit", option);
    }

    /**
     * Validates in two passes. First each embedded area page runs its submitvalid operation,
     * giving one result map per page in sub-page order. Then custom-field required checks run for
     * the task. Any failure caches the list, opens the floating validation panel and cancels the
     * operation. Otherwise the onSingleIndicatorSubmit extension point is called through the HR
     * plugin proxy, with IndicatorSingleSubmitExtPluginImpl as the default implementation.
     */
    private void doAssindSubmit(BeforeDoOperationEventArgs args, Long taskId) {
        DynamicObject billObj = this.getModel().getDataEntity(true);

        List<Map<String, Object>> validateList = this.checkIndMustItem();
        // failure is true as soon as any area page reports success false.
        boolean failure = validateList.stream().anyMatch((validate) -> !(boolean) validate.get("success"));

        //自定义项必填校验
        List<Map<String, Object>> customValidateList = (new ActEvalObjDetailDomainService()).checkCustomMustInput(taskId, billObj);

        // Any earlier validation panel is closed before deciding, so a passing submit leaves no
        // stale panel open.
        this.removeValidView();
        if (customValidateList.size() > 0) {
            // Any custom result counts as a failure, even one without a seq that cannot replace an
            // area entry.
            failure = true;
            for (Map customValidate : customValidateList) {
                if (customValidate.get("seq") != null) {
                    int seq = (int) customValidate.get("seq");
                    // A custom result with a seq replaces the area result at that index and takes
                    // the area name when its own is empty. For example, with three area results,
                    // seq 1 replaces index 1 while seq 5 is ignored.
                    if (seq < validateList.size()) {
                        Map<String, Object> existing = validateList.get(seq);
                        if (existing != null && HRStringUtils.isEmpty((String) customValidate.get("areaname"))) {
                            customValidate.put("areaname", existing.get("areaname"));
                        }
                        validateList.set(seq, customValidate);
                    }
                }
            }
        }

        if (failure) {
            // The merged list is stored as JSON under validateList in this form's page cache just
            // before the panel opens.
            this.getView().getPageCache().put("validateList", SerializationUtils.toJsonString(validateList));
            this.showIndMustValidatePage();
            args.setCancel(true);
            return;
        }


        IndicatorSingleSubmitEventArgs indicatorSingleSubmitEventArgs = new IndicatorSingleSubmitEventArgs();
        // The event args carry the original operation args, this plugin, the view, the
        // last-formulate-task flag and the reviewer-edit flag, so the handler has everything the
        // default submit sees.
        indicatorSingleSubmitEventArgs.setBeforeDoOperationEventArgs(args);
        indicatorSingleSubmitEventArgs.setFormPlugin(this);
        indicatorSingleSubmitEventArgs.setView(getView());
        indicatorSingleSubmitEventArgs.setIndicatorLastNode(isIndicatorLastNode());
        indicatorSingleSubmitEventArgs.setCanEdit(isReviewerCanEdit());
        IndicatorSingleSubmitExtPlugin indicatorSingleSubmitService = new IndicatorSingleSubmitExtPluginImpl();
        HRPluginProxy<IndicatorSingleSubmitExtPlugin> proxy = HRPlugInProxyFactory.create(indicatorSingleSubmitService, IndicatorSingleSubmitExtPlugin.class, "kd.sdk.opmc.epa.business.extpoint.IndicatorSingleSubmitExtPlugin#onSingleIndicatorSubmit", (PluginFilter) null);
        proxy.callReplaceIfPresent((plugin) -> {
            plugin.onSingleIndicatorSubmit(indicatorSingleSubmitEventArgs);
            return null;
        });
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Cancels every click when the indicator permission check fails. It also cancels with an
        // error when the task is EXPIRED or NOT_ACTIVE, so click only runs for live tasks.
        super.beforeClick(evt);
        boolean permission = ProcessExecutePermissionUtils.checkIndicatorPermission(this.getView());
        if (!permission) {
            evt.setCancel(true);
            return;
        }

        // 任务已失效或未激活时取消点击
        Long taskId = this.getTaskId();
        if (taskId != null) {
            FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();
            String taskStatus = flowRuProcService.getTaskStatus(taskId);
            if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.EXPIRED.getCode())
                    || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())) {
                evt.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("任务已失效。", "IndicatorSingleEdit_13", "opmc-epa-formplugin"));
            }
        }
    }

    /**
     * Closes the validation panel whose page id showIndMustValidatePage cached and sends the close
     * to the client. Nothing happens when no such view is found.
     */
    private void removeValidView() {
        String validViewId = this.getView().getPageCache().get("validViewPageId");
        IFormView view = this.getView().getView(validViewId);
        if (view != null) {
            view.close();
            this.getView().sendFormAction(view);
        }
    }

    private void showIndMustValidatePage() {
        // Opens epa_actindvalidview as a read-only floating panel at the bottom right and records
        // its page id as validViewPageId for removeValidView. The panel gets no parameters; the
        // results are cached under validateList just before this call.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setFormId("epa_actindvalidview");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomRight);
        this.getView().getPageCache().put("validViewPageId", showParameter.getPageId());
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    private void invokeValidateOp(List<Map<String, Object>> validateList, IFormView areaPage) {
        // Runs submitvalid on one embedded area page with ishasright, then appends a map with
        // success, the page's areaCustomerName cache value and all error or validation infos. One
        // map is appended per page even on success, so the list index stays aligned with sub-page
        // order.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        OperationResult operationResult = areaPage.invokeOperation("submitvalid", option);
        boolean success = operationResult.isSuccess();
        String areaName = areaPage.getPageCache().get("areaCustomerName");
        List<IOperateInfo> allErrorInfo = operationResult.getAllErrorOrValidateInfo();
        Map<String, Object> validateMap = new HashMap<>(16);
        validateMap.put("success", success);
        validateMap.put("areaname", areaName);
        validateMap.put("errorInfo", allErrorInfo);
        validateList.add(validateMap);
    }

    private List<Map<String, Object>> checkIndMustItem() {
        // Walks the page ids that showAssTableView cached under subAssignIndicatorPageList, so
        // binding must already have filled that cache, and each id must still resolve to an open
        // view.
        List<Map<String, Object>> validateList = new ArrayList<>(10);
        String subEvalRecordPageListStr = this.getView().getPageCache().get("subAssignIndicatorPageList");
        List<String> subEvalRecordPageList = (List<String>) SerializationUtils.fromJsonString(subEvalRecordPageListStr, List.class);
        for (String subEvalRecordPage : subEvalRecordPageList) {
            IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
            this.invokeValidateOp(validateList, subAreaPage);
        }
        return validateList;
    }

    /**
     * After rollback, opens the rollback confirmation form. After checkinds or assindsubmit,
     * passes the result to afterAssindsubmit with a fresh result map. Other operations need
     * nothing here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "rollback":
                this.showRollBackConfirm();
                return;
            case "checkinds":
            case "assindsubmit":
                OperationResult operationResult = args.getOperationResult();
                HashMap<String, Object> resultMap = new HashMap<>(16);
                afterAssindsubmit(operationResult, resultMap);
                return;
        }

    }

    /**
     * Completes a submit only when the form operation succeeded; a failed or null result ends here
     * without any message. The task status is read again: anything other than WAITING or
     * PROCESSING is reported with its status text. Otherwise the workflow task is submitted. On
     * success, weights and indicator scores are rolled up, the form turns to VIEW, a success
     * message for the node type is shown and the badge is refreshed. On failure a workflow error
     * is shown.
     */
    private void afterAssindsubmit(OperationResult operationResult, HashMap<String, Object> resultMap) {
        // 2.提交流程
        boolean isOperationSuccess = !HRObjectUtils.isEmpty(operationResult) && operationResult.isSuccess();
        LOG.info("isOperationSuccess result {} ", isOperationSuccess);
        List<String> msgList = new ArrayList<>(16);
        List<Long> successObj = new ArrayList<>(16);
        List<Long> objIds = new ArrayList<>(16);
        List<Long> submitTaskSuccessList = new LinkedList<>();
        Map<Long, Long> taskMap = new HashMap<>(16);

        // resultMap keeps batch-style counters for a single object: it starts as success 0, fail
        // 1, total 1, and after a successful task submit it becomes 1, 0, 1.
        resultMap.put("msgList", msgList);
        Long objId = this.getModel().getDataEntity().getLong("id");
        Long taskId = this.getTaskId();

        taskMap.put(objId, taskId);
        objIds.add(objId);

        resultMap.put("evaluationObjectIds", objIds);
        resultMap.put("taskMap", taskMap);
        resultMap.put("success", 0);
        resultMap.put("fail", objIds.size());
        resultMap.put("total", objIds.size());
        resultMap.put("successObj", successObj);

        FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();

        if (isOperationSuccess) {
            LOG.info("submitTask {} ", taskId);
            Map<Long, String> taskStatusMap = flowRuProcService.getSubmitTaskStatus(Collections.singletonList(taskId));
            String taskStatusCode = taskStatusMap.get(taskId);
            // For example, a task already PROCESSED by another handler produces the
            // status-not-supported message instead of a second submit.
            if (!FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatusCode)
                    && !FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatusCode)) {
                String taskStatusStr = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusCode).getText();
                String failMsg = ResManager.loadKDString("任务状态为“{0}”，不支持提交。",
                        "IndicatorSingleEdit_3", "opmc-epa-formplugin", taskStatusStr);
                msgList.add(failMsg);
                resultMap.put("msgList", msgList);
                // 区分父视图是否来自于列表还是工作台
                if (HRStringUtils.equals(this.getView().getFormShowParameter().getParentFormId(), "epa_indicatorworkbench")) {
                    this.getView().getParentView().showErrorNotification(failMsg);
                    if (this.isFromPssTodo()) {
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("ishasright", "true");
                        this.getView().getParentView().invokeOperation("refresh_entry", option);
                    } else {
                        this.getView().getParentView().invokeOperation("refresh_entry");
                    }
                    this.getView().sendFormAction(this.getView().getParentView());
                } else {
                    this.getView().showErrorNotification(failMsg);
                    this.getView().setStatus(OperationStatus.VIEW);
                    this.getView().updateView();
                }
            } else {
                // Runs only for a task still WAITING or PROCESSING; a false result means the
                // workflow rejected the submit.
                boolean submitTask = flowRuProcService.submitTask(taskId);
                LOG.info("submitTask result {} ", submitTask);
                if (submitTask) {
                    submitTaskSuccessList.add(taskId);
                    successObj.add(objId);
                    resultMap.put("success", submitTaskSuccessList.size());
                    resultMap.put("fail", objIds.size() - submitTaskSuccessList.size());
                    resultMap.put("total", objIds.size());
                    resultMap.put("successObj", successObj);
                    // 汇总区域权重、指标权重和指标得分
                    ActivityEvaluationObjectApplicationService appService = new ActivityEvaluationObjectApplicationService();
                    // The roll-up runs only after the workflow has accepted the submit.
                    appService.updateWeightAndIndctrScore(this.getModel().getDataEntity().getLong("id"));

                    LOG.info(" after submitTask {} ", taskId);
                    this.getView().setStatus(OperationStatus.VIEW);
                    // showSuccessNotification parses the cached nodeTypeId, so that cache must
                    // have been filled during binding.
                    String msg = this.showSuccessNotification();
                    msgList.add(msg);
                    resultMap.put("msgList", msgList);
                    // 区分父视图是否来自于列表还是工作台
                    if (HRStringUtils.equals(this.getView().getFormShowParameter().getParentFormId(), "epa_indicatorworkbench")) {
                        this.showParentSuccessNotification();
                        if (this.isFromPssTodo()) {
                            OperateOption option = OperateOption.create();
                            option.setVariableValue("ishasright", "true");
                            this.getView().getParentView().invokeOperation("refresh_entry", option);
                        } else {
                            this.getView().getParentView().invokeOperation("refresh_entry");
                        }
                        this.getView().sendFormAction(this.getView().getParentView());
                    } else {
                        this.getView().updateView();
                    }
                    // The badge is refreshed last so it shows the status after the submit.
                    this.setTaskStatus();
                } else {
                    String failMsg = this.showFlowFailNotification();
                    msgList.add(failMsg);
                    resultMap.put("msgList", msgList);
                }
            }
        }
    }

    private void showRollBackConfirm() {
        // Opens the epa_indicatorback_confirm modal with the task id as text and the object id;
        // without a task it opens with neither id. Rights follow the same to-do and platform-task
        // rules as the import form.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_indicatorback_confirm");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Long taskId = this.getTaskId();
        if (taskId != null) {
            showParameter.setCustomParam("taskId", taskId.toString());
            showParameter.setCustomParam("objId", this.getModel().getDataEntity().getLong("id"));
        }
        this.fromPssTodoHasRight(showParameter);
        String isFromPlatformTask = (String) this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
        if ("1".equals(isFromPlatformTask)) {
            showParameter.setHasRight(true);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * description: 是否从待办任务进入详情页面
     *
     * @return
     */
    private boolean isFromPssTodo() {
        // True only when the isFromPssToDo parameter is the string "true".
        String isFromPssTodo = (String) this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
        if ("true".equals(isFromPssTodo)) {
            return true;
        }
        return false;
    }

    /**
     * Marks a child form as already authorized when this form came from a to-do, using the same
     * "true" test as isFromPssTodo; otherwise the child's rights are left unchanged.
     */
    public void fromPssTodoHasRight(FormShowParameter showParameter) {
        String isFromPssTodo = (String) this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
        if ("true".equals(isFromPssTodo)) {
            showParameter.setHasRight(true);
        }
    }

    private void showParentSuccessNotification() {
        // Picks the parent's success text by cached node type: formulate shows "submitted", audit
        // "approved" and confirm "confirmed". Any other type shows nothing.
        String typeIdStr = this.getPageCache().get("nodeTypeId");
        LOG.info("currentnode typeId {}", typeIdStr);
        Long typeId = Long.valueOf(typeIdStr);
        if (NodeTypeConstants.INDICATOR_FORMULATE.equals(typeId)) {
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("提交成功", "IndicatorSingleEdit_4", "opmc-epa-formplugin"));
        } else if (NodeTypeConstants.INDICATOR_AUDIT.equals(typeId)) {
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("通过成功", "IndicatorSingleEdit_5", "opmc-epa-formplugin"));
        } else if (NodeTypeConstants.INDICATOR_CONFIRM.equals(typeId)) {
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("确认成功", "IndicatorSingleEdit_6", "opmc-epa-formplugin"));
        }
    }

    private String showSuccessNotification() {
        // Makes the same node-type choice as showParentSuccessNotification, but shows the text on
        // this form and returns it for the result map. An unknown type shows and returns an empty
        // string.
        String typeIdStr = this.getPageCache().get("nodeTypeId");
        String msgStr = "";
        LOG.info("currentnode typeId {}", typeIdStr);
        Long typeId = Long.valueOf(typeIdStr);
        if (NodeTypeConstants.INDICATOR_FORMULATE.equals(typeId)) {
            msgStr = ResManager.loadKDString("提交成功", "IndicatorSingleEdit_4", "opmc-epa-formplugin");
        } else if (NodeTypeConstants.INDICATOR_AUDIT.equals(typeId)) {
            msgStr = ResManager.loadKDString("通过成功", "IndicatorSingleEdit_5", "opmc-epa-formplugin");
        } else if (NodeTypeConstants.INDICATOR_CONFIRM.equals(typeId)) {
            msgStr = ResManager.loadKDString("确认成功", "IndicatorSingleEdit_6", "opmc-epa-formplugin");
        }
        this.getView().showSuccessNotification(msgStr);
        return msgStr;
    }

    private String showFlowFailNotification() {
        // Shows and returns the localized message used when the workflow submit returns false.
        String msg = ResManager.loadKDString("调用绩效工作流失败，请联系管理员或稍后再试。",
                "IndicatorSingleEdit_7", "opmc-epa-formplugin");
        this.getView().showErrorNotification(msg);
        return msg;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Marks the model unchanged, then releases the nodeview lock on the task's node, but only
        // when the lock info names the current user with a non-zero id. A lock held by someone
        // else, or no lock at all, is left alone.
        super.beforeClosed(e);
        this.getModel().setDataChanged(false);
        Long taskId = this.getTaskId();
        if (taskId == null) {
            return;
        }

        ActEvalObjDetailApplicationService actEvalObjDetailService = new ActEvalObjDetailApplicationService();
        // The node id is looked up from the task again, so it matches the id that setMutex locked.
        Long nodeId = actEvalObjDetailService.queryNodeId(this.getTaskId());

        Long currentUserId = UserServiceHelper.getCurrentUserId();
        DataMutex dataMutex = DataMutex.create();
        Map<String, String> lockInfoMap = dataMutex.getLockInfo(nodeId.toString(), "default_netctrl", "epa_actevalobj");
        if (lockInfoMap != null) {
            Long userId = Long.valueOf(lockInfoMap.get("userid"));
            if (userId != 0L && currentUserId.equals(userId)) {
                MutexHelper.release("epa_actevalobj", "nodeview", nodeId.toString());
            }
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // Repeats beforeClosed's lock release under the same owner check, covering release paths
        // that do not go through beforeClosed.
        Long taskId = this.getTaskId();
        if (taskId == null) {
            return;
        }

        ActEvalObjDetailApplicationService actEvalObjDetailService = new ActEvalObjDetailApplicationService();
        Long nodeId = actEvalObjDetailService.queryNodeId(this.getTaskId());

        Long currentUserId = UserServiceHelper.getCurrentUserId();
        DataMutex dataMutex = DataMutex.create();
        Map<String, String> lockInfoMap = dataMutex.getLockInfo(nodeId.toString(), "default_netctrl", "epa_actevalobj");
        if (lockInfoMap != null) {
            long userId = Long.parseLong(lockInfoMap.get("userid"));
            if (userId != 0L && currentUserId.equals(userId)) {
                MutexHelper.release("epa_actevalobj", "nodeview", nodeId.toString());
            }
        }
    }

    /**
     * Takes or inspects the strict nodeview lock on the task's run node, so only one user edits
     * it. Nothing happens without a task, on an audit node whose reviewer may not edit, or when
     * the task is not PROCESSING. If lock info exists, isLocked is "false" when it belongs to the
     * current user and "true" otherwise, and the holder's id, name and number are cached for
     * showLocked.
     */
    private void setMutex(Long taskId) {
        if (taskId == null || taskId == 0L) {
            return;
        }
        // initNodeType runs here whenever a task exists, so nodeTypeId is already cached when
        // afterBindData starts.
        if (NodeTypeConstants.INDICATOR_AUDIT.equals(this.initNodeType()) && !this.isReviewerCanEdit()) {
            return;
        }
        //任务状态为“处理中”可编辑
        if (this.isTaskOperate(taskId)) {
            ActEvalObjDetailApplicationService actEvalObjDetailService = new ActEvalObjDetailApplicationService();
            Long nodeId = actEvalObjDetailService.queryNodeId(taskId);

            MutexLockInfo lockInfo = new MutexLockInfo();
            lockInfo.setStrict(true);
            lockInfo.setEntityNumber("epa_actevalobj");
            lockInfo.setOperationKey("nodeview");
            lockInfo.setCallSource("default");
            lockInfo.setDataObjId(nodeId.toString());
            StringBuilder msg = new StringBuilder();

            DataMutex dataMutex = DataMutex.create();
            Map<String, String> lockInfoMap = dataMutex.getLockInfo(nodeId.toString(), "default_netctrl", "epa_actevalobj");
            if (lockInfoMap != null) {
                Long currentUserId = UserServiceHelper.getCurrentUserId();
                long userId = Long.parseLong(lockInfoMap.get("userid"));
                if (userId != 0L && currentUserId.equals(userId)) {
                    this.getPageCache().put("isLocked", "false");
                } else {
                    this.getPageCache().put("isLocked", "true");
                }
                // A holder id of -1 skips the user lookup, so showLocked then has no name or
                // number to display.
                if (userId != -1L) {
                    DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
                    if (userObj != null) {
                        this.getPageCache().put("operatePersonId", userObj.getString("id"));
                        this.getPageCache().put("operatePerson", userObj.getString("name"));
                        this.getPageCache().put("operatePersonNum", userObj.getString("number"));
                    }
                }
            } else {
                // With no existing lock, require tries to take it, and isLocked records whether it
                // succeeded.
                boolean require = MutexHelper.require(lockInfo, msg);
                if (!require) {
                    this.getPageCache().put("isLocked", "true");
                } else {
                    this.getPageCache().put("isLocked", "false");
                }
            }
        }
    }


    /**
     * Loads the task and returns true only when its status is PROCESSING; a missing task or any
     * other status returns false.
     */
    private boolean isTaskOperate(Long taskId) {
        List<Long> taskIds = new ArrayList<>();
        taskIds.add(taskId);
        FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();
        DynamicObject[] taskDys = flowRuProcService.queryTaskByIds(taskIds);
        if (taskDys != null && taskDys.length > 0) {
            String taskstatus = taskDys[0].getString("taskstatus");
            if (FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskstatus)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Applies the lock decision from setMutex. With isLocked "true" the form becomes VIEW, the
     * lock panel is shown and flexpanelap13 is hidden. The message names the holder from the
     * cache, with cooperator wording when the holder is one of the task's cooperators and
     * formulator wording otherwise. When not locked, including when isLocked was never set, the
     * lock panel is hidden.
     */
    private void showLocked() {
        String isLocked = this.getPageCache().get("isLocked");
        if (HRStringUtils.equals("true", isLocked)) {
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(Boolean.TRUE, new String[]{"lockpanel", "lockpanelpading"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap13"});
            Label lockedmsgAp = (Label) this.getControl("lockedmsg");

            String operatePerson = this.getPageCache().get("operatePerson");
            String operatePersonNum = this.getPageCache().get("operatePersonNum");
            String operatePersonId = this.getPageCache().get("operatePersonId");
            Long taskId = this.getTaskId();
            boolean isCooperator = false;
            //协办人检查
            if (taskId != null) {
                ActEvalObjManageApplicationService actEvalObjManageService = new ActEvalObjManageApplicationService();
                Map<Long, List<Long>> tasksCooperator = actEvalObjManageService.getTaskCooperatorIds(Lists.newArrayList(this.getTaskId()));
                List<Long> cooperatorIds = tasksCooperator.get(taskId);
                // operatePersonId is null when the holder lookup was skipped, and then the
                // formulator wording is used.
                if (cooperatorIds != null && operatePersonId != null && cooperatorIds.contains(Long.valueOf(operatePersonId))) {
                    isCooperator = true;
                }
            }
            CustomTerminologyDomainService customTerminologyService = new CustomTerminologyDomainService();
            String lockText = isCooperator ?
                    customTerminologyService.getCusTerminology(ResManager.loadKDString("任务正在被协办人{0}（{1}）：处理中，仅支持查看。",
                            "IndicatorSingleEdit_8", "opmc-epa-business", operatePerson, operatePersonNum)) :
                    customTerminologyService.getCusTerminology(ResManager.loadKDString("制定人“{0}”（{1}）正在处理该制定对象的制定任务，暂时仅支持查看。",
                            "IndicatorSingleEdit_9", "opmc-epa-business", operatePerson, operatePersonNum));
            lockedmsgAp.setText(lockText);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"lockpanel", "lockpanelpading"});
        }
    }

    /**
     * Handles the buttons registered in registerListener, after the permission check. processap
     * opens the flow info modal unless the task is expired. imptlap1 refuses import in several
     * cases before opening the import form. exportlap refuses expired tasks before exporting. The
     * guide keys open the indicator guide, or open and close the policy panel.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        boolean permission = ProcessExecutePermissionUtils.checkIndicatorPermission(this.getView());
        if (!permission) {
            return;
        }
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case PROCESS_AP:
                // An expired task shows the failure message with the checkExpired callback, whose
                // handler refreshes the parent or locks this form.
                if (isFailTaskStatus()) {
                    this.getView().showMessage(
                            ResManager.loadKDString("该任务处理失败\\r\\n失败原因可能有以下2点：\\r\\n1、该任务已被同一处理角色处理人处理，提交失效\\r\\n2、您当前任务处理权限已被修改", "IndicatorSingleEdit_11", "opmc-epa-formplugin"),
                            "", MessageTypes.Default,
                            new ConfirmCallBackListener(CHECK_EXPIRED, this));
                    return;
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                //设置流程数据
                Long evalflowinsId = getModel().getDataEntity().getLong("formulateflowins.id");
                formShowParameter.setCustomParam("evalflowinsId", evalflowinsId);
                formShowParameter.setCustomParam("taskId", this.getTaskId());
                formShowParameter.setCustomParam("OP_SOURCE", EvalProcStepEnum.IND_ASSIGN.getCode());
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setFormId("epa_workflow_proc");
                String caption = ResManager.loadKDString("指标制定流程信息", "IndicatorSingleEdit_10", "opmc-epa-formplugin");
                formShowParameter.setCaption(caption);
                StyleCss styleCss = new StyleCss();
                styleCss.setWidth("800");
                styleCss.setHeight("600");
                formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
                formShowParameter.setHasRight(true);
                this.getView().showForm(formShowParameter);
                break;
            case "imptlap1":
                ActEvalObjManageDomainService actEvalObjManageDomainService = new ActEvalObjManageDomainService();
                DynamicObject[] actEvalObjArr = actEvalObjManageDomainService.queryActEvalObjByIds(Collections.singletonList(this.getModel().getDataEntity().getLong("id")));
                if (actEvalObjArr != null && actEvalObjArr.length > 0) {
                    DynamicObject actEvalObj = actEvalObjArr[0];
                    String nodeStatus = actEvalObj.getString("nodestatus");
                    // 指标制定中且不是从工作流任务打开时，不支持导入
                    String appId = this.getView().getFormShowParameter().getAppId();
                    // In the formulating node status, import is allowed only when the form was
                    // opened under the wftask app id.
                    if (HRStringUtils.equals(nodeStatus, AssessNodeStatusEnum.TARGET_FORMULATING.getStatus()) && !"wftask".equals(appId)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("该制定对象已启动或已完成指标制定，不支持导入指标。",
                                "IndicatorSingleEdit_14", "opmc-epa-formplugin"));
                        return;
                    }
                }
                if (isFailTaskStatus()) {
                    this.getView().showMessage(
                            ResManager.loadKDString("该任务处理失败\\r\\n失败原因可能有以下2点：\\r\\n1、该任务已被同一处理角色处理人处理，提交失效\\r\\n2、您当前任务处理权限已被修改", "IndicatorSingleEdit_11", "opmc-epa-formplugin"),
                            "", MessageTypes.Default,
                            new ConfirmCallBackListener(CHECK_EXPIRED, this));
                    return;
                }
                // Import is also refused for an expired task (checked above) and for one already
                // PROCESSED.
                if (checkProcessedTaskStatus()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该任务已处理完成，不支持导入指标。",    //已完成不允许导入指标
                            "IndicatorSingleEdit_15", "opmc-epa-formplugin"));
                    return;
                }
                showIndicatorImportStartView();
                break;
            case EXPORTLAP:
                if (isFailTaskStatus()) {
                    this.getView().showMessage(
                            ResManager.loadKDString("该任务处理失败\\r\\n失败原因可能有以下2点：\\r\\n1、该任务已被同一处理角色处理人处理，提交失效\\r\\n2、您当前任务处理权限已被修改", "IndicatorSingleEdit_11", "opmc-epa-formplugin"),
                            "", MessageTypes.Default,
                            new ConfirmCallBackListener(CHECK_EXPIRED, this));
                    return;
                }
                exportIndicators();
                break;
            case "indguideap":
                showIndicatorGuideView();
                break;
            case "policyguideap":
                showPolicyGuideApView(true);
                break;
            case "vectorap4":
                showPolicyGuideApView(false);
                break;
            default:
                break;
        }
    }

    /**
     * True only when a task exists and its submit status code is EXPIRED; with no task it returns
     * false.
     */
    private boolean isFailTaskStatus() {
        Long taskId = this.getTaskId();
        if (taskId != null) {
            LOG.info("submitTask {} ", taskId);
            FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();
            Map<Long, String> taskStatusMap = flowRuProcService.getSubmitTaskStatus(Collections.singletonList(taskId));
            String taskStatusCode = taskStatusMap.get(taskId);
            return FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatusCode);
        }
        return false;
    }

    /**
     * Same lookup as isFailTaskStatus but tests for PROCESSED; it blocks importing into a
     * completed task.
     */
    private boolean checkProcessedTaskStatus() {
        Long taskId = this.getTaskId();
        if (taskId != null) {
            LOG.info("submitTask {} ", taskId);
            FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();
            Map<Long, String> taskStatusMap = flowRuProcService.getSubmitTaskStatus(Collections.singletonList(taskId));
            String taskStatusCode = taskStatusMap.get(taskId);
            return FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatusCode);
        }
        return false;
    }

    /**
     * Opens or closes the policy guide panel. Closing also adds the current user id to the
     * distributed set keyed by activity, with a 7300-day expiry, so showPolicyGuide keeps the
     * panel closed on later openings for that user.
     */
    private void showPolicyGuideApView(boolean isShow) {
        this.getView().setVisible(isShow, new String[]{"flexpanelap19"});
        if (!isShow) {
            DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
            String cacheKey = this.getPolicyGuideCacheKey();
            String userId = String.valueOf(UserServiceHelper.getCurrentUserId());
            commonRegionCache.addToSet(cacheKey, new String[]{userId}, 7300, TimeUnit.DAYS);
        }
    }

    /**
     * Joins activity id and number into one string, for example id 123 and number ACT01 give
     * "123ACT01". showPolicyGuide reads and showPolicyGuideApView writes with this key, so both
     * sides must keep using it.
     */
    private String getPolicyGuideCacheKey() {
        long activityId = this.getModel().getDataEntity().getLong("activity.id");
        String activityNumber = this.getModel().getDataEntity().getString("activity.number");
        return activityId + activityNumber;
    }

    /**
     * Builds a map from locale id to guide text out of the indicator group's guide entries and
     * passes it as JSON to the read-only epa_indicatorguideview modal. It reads the indigroup id
     * directly; beforeBindData hides this button when no group is set.
     */
    private void showIndicatorGuideView() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_indicatorguideview");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.VIEW);
        Long groupId = this.getModel().getDataEntity().getDynamicObject("indigroup").getLong("id");
        IndicatorGroupApplicationService indicatorGroupService = new IndicatorGroupApplicationService();
        DynamicObject indicatorGuideDy = indicatorGroupService.queryIndicatorGuide(groupId);
        DynamicObjectCollection indareaconfentry = indicatorGuideDy.getDynamicObjectCollection("indicatorguide");
        Map<String, Object> indGuide = Maps.newHashMapWithExpectedSize(indareaconfentry.size());
        for (DynamicObject dynamicObject : indareaconfentry) {
            indGuide.put(String.valueOf(dynamicObject.getString("locale.id")), dynamicObject.getString("indguide"));
        }
        formShowParameter.setCustomParam("indguide", SerializationUtils.toJsonString(indGuide));
        formShowParameter.setHasRight(true);
        this.getView().showForm(formShowParameter);
    }

    /**
     * checkExpired refreshes the workbench parent's entries, with rights when opened from a to-do;
     * for any other parent it locks this form into VIEW and redraws it. checkinds submits anyway
     * on a Yes result through invokeAssIndSubmit, which skips validation.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (HRStringUtils.equals(CHECK_EXPIRED, callBackId)) {
            // 区分父视图是否来自于列表还是工作台
            if (HRStringUtils.equals(this.getView().getFormShowParameter().getParentFormId(), "epa_indicatorworkbench")) {

                if (this.isFromPssTodo()) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ishasright", "true");
                    this.getView().getParentView().invokeOperation("refresh_entry", option);
                } else {
                    this.getView().getParentView().invokeOperation("refresh_entry");
                }
                this.getView().sendFormAction(this.getView().getParentView());
            } else {
                this.getView().setStatus(OperationStatus.VIEW);
                this.getView().updateView();
            }
        } else if (HRStringUtils.equals("checkinds", callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                this.invokeAssIndSubmit();
            }
        }
    }

    /**
     * description: 获取对应活动的流程配置id
     *
     * @return
     */
    private Long getProcessPermSettingId() {
        // Reads dynamicpermission.id from the activity and returns 0 when the activity is missing.
        // The raw value is cast to Long, so a null on the activity comes back as null.
        DynamicObject activityDy = this.getModel().getDataEntity().getDynamicObject("activity");
        Long processpermsetting = 0L;
        if (activityDy != null) {
            processpermsetting = (Long) activityDy.get("dynamicpermission.id");
        }
        return processpermsetting;
    }

    private boolean isAllCustomArea() {
        // Returns false at the first area whose register is not the custom area. An object with no
        // areas counts as all-custom and returns true.
        DynamicObject billObj = this.getModel().getDataEntity(true);
        DynamicObjectCollection areaEntry = billObj.getDynamicObjectCollection("areaentry");
        for (DynamicObject areaInfo : areaEntry) {
            long areaReg = areaInfo.getLong("areareg.id");
            if (!AreaRegEnum.CUSTOM_AREA.getAreaPkId().equals(areaReg)) {
                return false;
            }
        }
        return true;
    }
}
