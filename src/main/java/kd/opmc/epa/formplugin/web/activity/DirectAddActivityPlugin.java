/*
 * Drives a form that creates an assessment activity directly. After binding it fills defaults, and
 * it narrows each lookup (F7) list by the user's organization permissions, the chosen cycle type
 * or the chosen organization. It also switches whether the assessment form field is required,
 * based on the nodes of the chosen performance workflow. On save or save-and-start it checks
 * organization permission again, then gives the entity a new id, a coded number and period fields
 * before the operation runs. After a successful save it returns the saved id to its parent and
 * closes; after save-and-start it runs the startup operation and opens a modal dialog whose close
 * callback may open process management in a new tab, with savedActivityId carrying the id through
 * these steps.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.common.utils.OperationServiceUtil;

/**
 * 直接新增考核活动插件
 */
public final class DirectAddActivityPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(DirectAddActivityPlugin.class);

    // 字段标识常量
    private static final String ORG = "org";
    private static final String ADMIN_ORG = "adminorg";

    private static final String NAME = "name";
    private static final String YEAR = "year";
    private static final String CYCLE_TYPE = "cycletype";
    private static final String TIMETAG = "timetag";
    private static final String PERF_WORKFLOW = "perfworkflow";
    private static final String ASSESS_FORM = "assessform";

    /**
     * Key of a custom parameter read by afterBindData; any value whose toString parses as a long,
     * such as "123" or 123L, becomes the default organization.
     */
    private static final String CUSTOM_PARAM_FILTER_ORG = "filterOrgId";

    /**
     * Set only in afterDoOperation after a successful operation, then read by the startup, dialog
     * and return-to-parent steps.
     */
    private Long savedActivityId;

    @Override
    public void registerListener(EventObject e) {
        // One plugin instance listens on all six lookups and beforeF7Select dispatches by property
        // name, so a field registered here without a case in that switch opens unfiltered, as
        // cycletype does.
        super.registerListener(e);
        BasedataEdit org = this.getControl(ORG);
        org.addBeforeF7SelectListener(this);
        BasedataEdit adminorg = this.getControl(ADMIN_ORG);
        adminorg.addBeforeF7SelectListener(this);
        BasedataEdit cycletype = this.getControl(CYCLE_TYPE);
        cycletype.addBeforeF7SelectListener(this);
        BasedataEdit timetag = this.getControl(TIMETAG);
        timetag.addBeforeF7SelectListener(this);
        BasedataEdit perfworkflow = this.getControl(PERF_WORKFLOW);
        perfworkflow.addBeforeF7SelectListener(this);
        BasedataEdit assessform = this.getControl(ASSESS_FORM);
        assessform.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 未设置组织时，取上下文传入的组织
        if (getModel().getValue(ORG) == null) {
            Object filterOrgId = getView().getFormShowParameter().getCustomParam(CUSTOM_PARAM_FILTER_ORG);
            if (filterOrgId != null && HRStringUtils.isNotEmpty(filterOrgId.toString())) {
                try {
                    getModel().setValue(ORG, Long.parseLong(filterOrgId.toString()));
                } catch (NumberFormatException nfe) {
                    LOG.warn("DirectAddActivityPlugin invalid filterOrgId: {}", filterOrgId);
                }
            }
        }
        // 考核年度 默认为当前年度
        if (getModel().getValue(YEAR) == null) {
            // Stores the current instant as a Date; later steps read only its year.
            getModel().setValue(YEAR, Calendar.getInstance().getTime());
        }
        // 没有选择周期类型的时候，周期不可选
        if (getModel().getValue(CYCLE_TYPE) == null) {
            // Disabled until a cycle type exists; propertyChanged enables it again, so a period
            // can never be picked without a type.
            this.getView().setEnable(false, TIMETAG);
        }
        // 根据流程节点动态设置考核方案必填
        checkAssessFormRequired();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case CYCLE_TYPE:
                // 切换周期类型 周期清空
                getModel().setValue(TIMETAG, null);
                // The period is cleared before the new value is read so a period from the previous
                // type never stays; setting any type enables the field, clearing it to null
                // disables it.
                Object newCycleType = e.getChangeSet()[0].getNewValue();
                // 新的周期类型为null时 周期也没有选项
                this.getView().setEnable(newCycleType != null, TIMETAG);
                break;
            // Recomputes the requirement at once so the assessment form marker follows the new
            // workflow without waiting for the next bind.
            case PERF_WORKFLOW:
                // 切换绩效流程 重新判断节点
                checkAssessFormRequired();
                break;
            default:
                break;
        }
    }

    /**
     * 绩效流程中存在显示的目标制定或评估节点时，考核方案为必填字段
     */
    private void checkAssessFormRequired() {
        IDataEntityProperty property = getModel().getProperty(ASSESS_FORM);
        DynamicObject perfWorkflow = getModel().getDataEntity().getDynamicObject(PERF_WORKFLOW);
        boolean mustInput = false;
        if (perfWorkflow != null) {
            DynamicObjectCollection entryentity = perfWorkflow.getDynamicObjectCollection("entryentity");
            if (entryentity != null && !entryentity.isEmpty()) {
                // Takes the first matching row. A workflow with a shown row whose node is the
                // target-formulation or evaluation-process node gives true; no workflow, no rows,
                // only hidden rows, or rows with a null node give false, which also removes an
                // earlier requirement.
                mustInput = entryentity.stream().anyMatch(dy -> {
                    DynamicObject node = dy.getDynamicObject("node");
                    if (node == null) {
                        return false;
                    }
                    long nodeId = node.getLong("id");
                    return dy.getBoolean("isshow") && (nodeId == NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()
                        || nodeId == NodeTabMapEnum.EVAL_PROCESS.getNodeId());
                });
            }
        }
        // The same flag goes on the entity property (plain field or basedata) and on the edit
        // control, so the metadata and the on-screen marker always agree.
        if (property instanceof FieldProp) {
            ((FieldProp)property).setMustInput(mustInput);
        } else if (property instanceof BasedataProp) {
            ((BasedataProp)property).setMustInput(mustInput);
        }
        BasedataEdit edit = this.getControl(ASSESS_FORM);
        if (edit != null) {
            edit.setMustInput(mustInput);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Workflow and assessment form share the organization filter, with an extra filter for
        // each; any other property falls to default and gets no filter.
        String propName = event.getProperty().getName();
        switch (propName) {
            case ORG:
                filterOrgByPermission(event);
                break;
            case ADMIN_ORG:
                filterAdminOrgByPermission(event);
                break;
            case TIMETAG:
                filterTimetagByCycleType(event);
                break;
            case PERF_WORKFLOW:
            case ASSESS_FORM:
                filterByOrg(event, propName);
                break;
            default:
                break;
        }
    }

    /**
     * 只显示当前操作人有权限的组织数据
     */
    private void filterOrgByPermission(BeforeF7SelectEvent event) {
        // Same permission query as beforeDoOperation, so the list offered here matches the check
        // done on save.
        String orgViewType = PermCommonUtil.getPermOrgViewScheme("epa_activity");
        String appId = getView().getFormShowParameter().getCheckRightAppId();
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), orgViewType, appId,
            "epa_activity", "47150e89000000ac");
        // With permission on all organizations no filter is added; otherwise the list is limited
        // to ids in the permitted set.
        if (!result.hasAllOrgPerm()) {
            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            // 设置授权范围内的组织过滤
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            listFilterParameter.getQFilters().add(new QFilter("id", "in", result.getHasPermOrgs()));
        }
    }

    /**
     * 在左侧树中过滤当前操作人有权限的行政组织数据
     */
    private void filterAdminOrgByPermission(BeforeF7SelectEvent event) {
        String bizAppId = getView().getFormShowParameter().getCheckRightAppId();
        // Admin-organization permission comes from the HR permission service rather than the
        // platform helper, and its filter goes on the tree filter, the left-hand tree, not the
        // list filter.
        AuthorizedOrgResult result = (AuthorizedOrgResult)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
            "getAuthorizedAdminOrgSet",
            new Object[] {RequestContext.get().getCurrUserId(), bizAppId, "epa_activity", "47150e89000000ac", "adminorg"});
        // A null result or all-organization permission adds no filter; an empty permitted list
        // adds a filter that matches no organization.
        if (result != null && !result.isHasAllOrgPerm()) {
            List<Long> permittedOrgIds = result.getHasPermOrgs();
            if (permittedOrgIds == null) {
                permittedOrgIds = new ArrayList<>();
            }
            QFilter permFilter = new QFilter("id", "in", permittedOrgIds);
            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            showParameter.getTreeFilterParameter().getQFilters().add(permFilter);
        }
    }

    /**
     * 过滤子界面选择考核周期时
     */
    private void filterTimetagByCycleType(BeforeF7SelectEvent event) {
        // 获取主界面选择的周期类型
        DynamicObject cycleType = getModel().getDataEntity().getDynamicObject(CYCLE_TYPE);
        // A second check beside the disabled state: with no cycle type the lookup is cancelled and
        // a tip is shown instead of opening an unfiltered list.
        if (cycleType == null) {
            event.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择周期类型。", "DirectAddActivityPlugin_0",
                "opmc-epa-formplugin", new Object[0]));
            return;
        }

        // 只显示当前周期类型下的周期
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        // With cycle type id 5 selected, only periods whose cycletype.id equals 5 are listed.
        listFilterParameter.getQFilters().add(new QFilter("cycletype.id", "=", cycleType.getLong("id")));
    }

    /**
     * 按所选组织过滤绩效流程和考核方案
     */
    private void filterByOrg(BeforeF7SelectEvent event, String propName) {
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // With no organization chosen no organization filter is added, and only the link filters
        // below apply.
        DynamicObject org = getModel().getDataEntity().getDynamicObject(ORG);
        if (org != null) {
            qFilters.add(new QFilter("org.id", "=", org.getLong("id")));
        }
        // 只保留未关联考核活动的数据
        if (ASSESS_FORM.equals(propName)) {
            // Keeps only assessment forms not yet linked to an activity, where activity is null or
            // 0; these go into the event's custom filters, not the list filter parameter.
            QFilter qFilter = new QFilter("activity", "is null", null).or(new QFilter("activity", "=", 0));
            event.getCustomQFilters().add(qFilter);
        } else {// 绩效流程
            // Workflows must be unlinked (activityid null or 0), have at least one shown entry
            // row, and have an epaworkflowtype other than "20".
            QFilter qFilter = new QFilter("activityid", "is null", null).or(new QFilter("activityid", "=", 0));
            event.getCustomQFilters().add(qFilter);
            QFilter ruleFilter = new QFilter("entryentity.isshow", "=", "1");
            ruleFilter.and(new QFilter("epaworkflowtype", "!=", "20"));

            event.getCustomQFilters().add(ruleFilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Only save and savestart get the permission check and value filling; every other
        // operation passes through unchanged.
        if ("save".equals(operateKey) || "savestart".equals(operateKey)) {
            String orgViewType = PermCommonUtil.getPermOrgViewScheme("epa_activity");
            String appId = getView().getFormShowParameter().getCheckRightAppId();
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), orgViewType, appId,
                "epa_activity", "47150e89000000ac");
            DynamicObject org = getModel().getDataEntity().getDynamicObject(ORG);
            // With permitted organizations {1, 2}, choosing 3 shows an error and cancels, while
            // choosing 2 continues; an empty organization skips the check.
            if (org != null && !result.hasAllOrgPerm() && !result.getHasPermOrgs().contains(org.getLong("id"))) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("无当前组织的考核活动新增权限，请联系管理员。", "DirectAddActivityPlugin_1", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                // Runs before the operation so id, number and period already sit on the entity
                // when it saves; each attempt generates a fresh id.
                setActivityVal(getModel().getDataEntity());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // A missing or failed result leaves the form open and savedActivityId unchanged.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        String operateKey = args.getOperateKey();
        // Reads back the id that setActivityVal wrote onto the data entity.
        this.savedActivityId = getModel().getDataEntity().getLong("id");
        if ("savestart".equals(operateKey)) {
            handleStartupDialog(this.savedActivityId);
        } else if ("save".equals(operateKey)) {
            returnAndClose();
        }
    }

    /**
     * 为dy对象设置id,number及周期
     */
    private long setActivityVal(DynamicObject actObj) {
        // The id is generated here rather than by the save, and the fixed flags are set before the
        // code rule runs because the whole entity is passed to CodeRuleServiceHelper.getNumber.
        long id = ORM.create().genLongId("epa_activity");
        actObj.set("id", id);
        actObj.set("isneedmpgenway", false);
        actObj.set("isgenextmpsop", false);
        actObj.set("mpsopcategory", " ");
        actObj.set("mpruleformula", "-");
        String number = CodeRuleServiceHelper.getNumber("epa_activity", actObj, null);
        // An empty number from the code rule leaves any existing number untouched.
        if (!HRStringUtils.isEmpty(number)) {
            actObj.set("number", number);
        }
        buildPeriodAndPeriodName(actObj);
        return id;
    }

    /**
     * 构建考核周期和考核周期名称
     *
     * @param actObj 考核活动实体
     */
    private void buildPeriodAndPeriodName(DynamicObject actObj) {
        // Reads period and year from the model's data entity, the same object beforeDoOperation
        // passes in as actObj.
        DynamicObject timetagDy = this.getModel().getDataEntity().getDynamicObject(TIMETAG);
        Date yearDate = this.getModel().getDataEntity().getDate(YEAR);
        if (timetagDy == null || yearDate == null) {
            LOG.warn("DirectAddActivityPlugin.buildPeriodAndPeriodName: timetagDy={}, yearDate={}, 无法生成周期名称", timetagDy, yearDate);
            // 设置默认周期名称
            if (yearDate != null) {
                int year = HRDateTimeUtils.getYear(yearDate);
                actObj.set("periodname", year + "年");
                actObj.set("period", String.valueOf(year));
            }
            return;
        }
        int yearInt = HRDateTimeUtils.getYear(yearDate);
        long timetagId = timetagDy.getLong("id");
        LOG.info("DirectAddActivityPlugin.buildPeriodAndPeriodName: timetagId={}, yearInt={}", timetagId, yearInt);
        AssessActivityApplicationService assessActivityApp = new AssessActivityApplicationService();
        // The period is reloaded to get its name, number and cycle type; a null result falls back
        // to the year-only values, as above.
        DynamicObject timeTag = assessActivityApp.queryTimmTag(timetagId);
        if (timeTag == null) {
            LOG.warn("DirectAddActivityPlugin.buildPeriodAndPeriodName: queryTimmTag返回null, timetagId={}", timetagId);
            actObj.set("periodname", yearInt + "年");
            actObj.set("period", String.valueOf(yearInt));
            return;
        }
        // Period joins year and period name: year 2024 and name "X" give "2024X".
        String period = yearInt + timeTag.getString("name");
        actObj.set("period", period);
        DynamicObject cycleType = timeTag.getDynamicObject("cycletype");
        // Base name from the resource format, for example "2024年".
        String periodName = ResManager.loadKDString("%1$s年", "EvaluationActivityEdit_3", "opmc-epa-formplugin", yearInt);
        // 101010_S keeps "2024年"; 102010_S and 102020_S wrap the base as "2024年上半年" or "2024年下半年";
        // any other number appends the period name minus its first character and the cycle type
        // name, so name "ABC" and type "T" give "2024年BCT".
        if (HRStringUtils.equals(timeTag.getString("number"), "101010_S")) {
            // 无需特殊处理，为默认值
        } else if (HRStringUtils.equals(timeTag.getString("number"), "102010_S")) {
            // 期间为上半年
            periodName = ResManager.loadKDString("%1$s上半年", "EvaluationActivityEdit_4", "opmc-epa-formplugin", periodName);
        } else if (HRStringUtils.equals(timeTag.getString("number"), "102020_S")) {
            // 期间为下半年
            periodName = ResManager.loadKDString("%1$s下半年", "EvaluationActivityEdit_5", "opmc-epa-formplugin", periodName);
        } else {
            // 拼接周期名称去掉首字符后的部分及周期类型名称
            periodName = periodName + timeTag.getString("name").substring(1) + (cycleType != null ? cycleType.getString("name") : "");
        }

        LOG.info("DirectAddActivityPlugin.buildPeriodAndPeriodName: period={}, periodName={}", period, periodName);
        actObj.set("periodname", periodName);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the action id given to the CloseCallBack in showSaveAndStartDialogWithTitle is
        // handled.
        switch (actionId) {
            case "epa_activitysaveandstart":// 启动成功后弹出的对话框
                handleSaveAndStartCallback(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    private void handleStartupDialog(Long activityId) {
        // Runs startupactivity locally on the saved id with ishasright and skipCheckDataPermission
        // set to "true"; on failure it returns the id and closes with no dialog, on success it
        // opens the dialog.
        OperateOption opOption = OperateOption.create();
        opOption.setVariableValue("ishasright", "true");
        opOption.setVariableValue("skipCheckDataPermission", "true");
        OperationResult opResult =
            OperationServiceUtil.localInvokeOperation(new Long[] {activityId}, "epa_activity", "startupactivity", opOption);
        if (!opResult.isSuccess()) {
            returnAndClose();
            return;
        }
        showSaveAndStartDialog();
    }

    private void handleSaveAndStartCallback(ClosedCallBackEvent event) {
        // The dialog returns activityId and activityName; null or empty data means no tab is
        // opened, and the form returns the id to its parent and closes.
        Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
        if (returnData != null && !returnData.isEmpty()) {
            Long activityId = (Long)returnData.get("activityId");
            String activityName = (String)returnData.get("activityName");
            // 在新标签页打开执行过程管理
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setFormId("epa_processmanage");
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setStatus(OperationStatus.VIEW);
            baseShowParameter.setPkId(activityId);
            // The page id joins the parent page id, app id and activity id, so it is specific to
            // this parent, app and activity.
            baseShowParameter.setPageId(this.getView().getParentView().getPageId() + this.getView().getFormShowParameter().getAppId() + activityId);
            // 页签名称：执行过程管理-考核活动名称
            String caption = String.format(ResManager.loadKDString("执行过程管理-%s", "EvaluationActivityEdit_13",
                "opmc-epa-formplugin", new Object[0]), activityName);
            baseShowParameter.setCaption(caption);
            // Shown through the parent view because this view closes on the next line.
            this.getView().getParentView().showForm(baseShowParameter);
            this.getView().close();
        } else {
            returnAndClose();
        }
    }

    private void showSaveAndStartDialog() {
        showSaveAndStartDialogWithTitle(null);
    }

    private void showSaveAndStartDialogWithTitle(String title) {
        AssessActivityApplicationService assessActivityApp = new AssessActivityApplicationService();
        // Looks up the saved activity for its name; if no record is found the dialog gets an empty
        // name.
        DynamicObject actDy = assessActivityApp.queryOne(this.savedActivityId);
        String actName = actDy != null ? actDy.getString(NAME) : "";
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("epa_activitysaveandstart");
        if (title != null) {
            showParam.getCustomParams().put("title", title);
        }
        showParam.getCustomParams().put("activityId", this.savedActivityId);
        showParam.getCustomParams().put("activityName", actName);
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setCaption(ResManager.loadKDString("业务提示", "EvaluationActivityEdit_11", "opmc-epa-formplugin", new Object[0]));
        showParam.setHasRight(true);
        // The action id links the dialog's close back to closedCallBack.
        showParam.setCloseCallBack(new CloseCallBack(this, "epa_activitysaveandstart"));
        this.getView().showForm(showParam);
    }

    /**
     * 返回数据并关闭页面
     */
    private void returnAndClose() {
        // The parent receives only the activityId key, holding the id recorded after the
        // successful operation.
        Map<String, Object> returnData = new HashMap<>(16);
        returnData.put("activityId", this.savedActivityId);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
