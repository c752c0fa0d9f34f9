/*
 * Runs a dialog that collects the inputs for a new assessment activity: a year in datefield plus
 * either an execute scheme (radio option "1") or a scheme, activity and time tag. registerListener
 * routes the four basedata pickers to beforeF7Select, which narrows each lookup list by the year,
 * the chosen scheme, the chosen activity's assess scope and the user's permitted orgs.
 * propertyChanged clears and locks downstream fields whenever an upstream field changes, so picks
 * made under an old year, scheme or activity do not remain. On the "donothing_ok" operation,
 * beforeDoOperation checks for duplicate activities and out-of-range periods, and afterDoOperation
 * hands the resulting ids and year back to the parent view.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;

public final class AddEvaluationActivityPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {

    /**
     * Key shared by the time tag control and its model property, so one constant serves
     * getControl, getValue, setVisible and setEnable.
     */
    public static final String TIMETAG = "timetag";
    private static final Log LOG = LogFactory.getLog(AddEvaluationActivityPlugin.class);
    /**
     * Key of the year field.
     */
    private static final String DATE_FIELD = "datefield";

    /**
     * 初始化监听器
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // 执行考核方案
        BasedataEdit executeScheme = (BasedataEdit) this.getControl("executescheme");
        // One plugin instance listens on all four pickers; beforeF7Select tells them apart by
        // property name.
        executeScheme.addBeforeF7SelectListener(this);
        // 考核方案
        BasedataEdit scheme = (BasedataEdit) this.getControl("scheme");
        scheme.addBeforeF7SelectListener(this);
        // 活动
        BasedataEdit activity = (BasedataEdit) this.getControl("activity");
        activity.addBeforeF7SelectListener(this);
        // 考核周期
        BasedataEdit timetag = (BasedataEdit) this.getControl(TIMETAG);
        timetag.addBeforeF7SelectListener(this);
    }

    /**
     * 初始化数据
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //当考核方案字段为空时，执行计划和考核活动置灰
        if (getModel().getValue("scheme") == null) {
            // Only locks here; the fields are unlocked later by propertyChanged when scheme goes
            // from empty to a value.
            this.getView().setEnable(Boolean.FALSE, "executescheme", "activity");
        }
        String radioValue = (String) getModel().getValue("radiogroupfield");
        // "1" selects the execute-scheme mode; any other value, including null, shows the activity
        // and time tag pickers instead.
        boolean visible = HRStringUtils.equals(radioValue, "1");
        // 根据请选择 的单选框的选项，显示对应的层
        this.getView().setVisible(visible, "executescheme");
        this.getView().setVisible(!visible, "activity", TIMETAG);
        // Each key is refreshed after the visibility change so the client redraws the affected
        // controls.
        this.getView().updateView("executescheme");
        this.getView().updateView("activity");
        this.getView().updateView(TIMETAG);
    }

    /**
     * 字段值修改
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        // 若操作字段为“年份”则清空相关控件的值及控制可编辑
        if (DATE_FIELD.equals(fieldName)) {
            // Only the first change row is read, which covers a header field that changes one
            // value at a time.
            ChangeData[] changeSet = e.getChangeSet();
            Object oldValue = changeSet[0].getOldValue();
            Object newValue = changeSet[0].getNewValue();
            // Setting the year for the first time unlocks the execute scheme picker; replacing an
            // earlier year clears execute scheme and time tag, because both were filtered by the
            // old year.
            if (oldValue == null) {
                this.getView().setEnable(Boolean.TRUE, "executescheme");
            } else {
                this.getModel().setValue("executescheme", null);
                this.getModel().setValue(TIMETAG, null);
            }
            // Clearing the year locks both dependants, since their pickers cannot be filtered
            // without it.
            if (newValue == null) {
                this.getView().setEnable(Boolean.FALSE, "executescheme", TIMETAG);
            }
        }

        if ("scheme".equals(fieldName)) {
            ChangeData[] changeSet = e.getChangeSet();
            Object oldValue = changeSet[0].getOldValue();
            Object newValue = changeSet[0].getNewValue();
            // Same pattern as the year: the first scheme unlocks the dependants, and any earlier
            // scheme invalidates the execute scheme and activity already picked, because both
            // pickers filter on scheme.id.
            if (oldValue == null) {
                this.getView().setEnable(Boolean.TRUE, "executescheme");
                this.getView().setEnable(Boolean.TRUE, "activity");
            } else {
                this.getModel().setValue("executescheme", null);
                this.getModel().setValue("activity", null);
            }
            if (newValue == null) {
                this.getView().setEnable(Boolean.FALSE, "executescheme");
                this.getView().setEnable(Boolean.FALSE, "activity");
            } else {
                // A non-null new value that differs from the old one also clears both dependants;
                // when the old value was null this is the only place they are cleared.
                if (!newValue.equals(oldValue)) {
                    this.getModel().setValue("executescheme", null);
                    this.getModel().setValue("activity", null);
                }
            }
        }

        // 若操作字段为“请选择”则动态控制控件的显示及可编辑
        if ("radiogroupfield".equals(fieldName)) {
            ChangeData[] changeSet = e.getChangeSet();
            // The new radio value decides the mode directly from the change row, not from the
            // model.
            String radioValue = (String) changeSet[0].getNewValue();
            // 判断选项是否为 1 （关联执行计划）
            boolean visible = HRStringUtils.equals(radioValue, "1");
            // 根据选项显示不同的控件
            this.getView().setVisible(visible, "executescheme");
            this.getView().setVisible(!visible, "activity", TIMETAG);
            // Time tag is editable only once an activity exists, matching the rule in the activity
            // branch, because its picker is driven by the activity's execute scheme.
            this.getView().setEnable(this.getModel().getValue("activity") != null, TIMETAG);
            this.getView().updateView("executescheme");
            this.getView().updateView("activity");
            this.getView().updateView(TIMETAG);
        }
        if ("activity".equals(fieldName)) {
            ChangeData[] changeSet = e.getChangeSet();
            Object oldValue = changeSet[0].getOldValue();
            Object newValue = changeSet[0].getNewValue();
            // Time tag choices come from the activity's execute scheme and assess scope, so any
            // earlier time tag is dropped when the activity changes.
            if (oldValue == null) {
                this.getView().setEnable(Boolean.TRUE, TIMETAG);
            } else {
                this.getModel().setValue(TIMETAG, null);
            }
            if (newValue == null) {
                this.getView().setEnable(Boolean.FALSE, TIMETAG);
            } else {
                if (!newValue.equals(oldValue)) {
                    this.getModel().setValue(TIMETAG, null);
                }
            }
        }
    }

    /**
     * F7选择框筛选数据
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Property key of the picker about to open; each branch below matches one of the four
        // registered controls.
        String name = event.getProperty().getName();
        // 先获取所填写的年份，
        Object dateField = getModel().getValue(DATE_FIELD);
        // 若是选择执行计划，则根据所填写的年份和考核方案筛选
        if ("executescheme".equals(name)) {
            // 未填写年份时不做筛选
            if (dateField == null) {
                // Without a year the execute scheme list opens with no added filter.
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            // 填写的年份
            Date dateTime = getModel().getDataEntity().getDate(DATE_FIELD);
            // Only the year part is used; for a datefield of 2023-06-01 the period query receives
            // "2023".
            int year = HRDateTimeUtils.getYear(dateTime);
            AssessActivityApplicationService APPLICATION_SERVICE = new AssessActivityApplicationService();
            // 1.根据年份获取执行计划
            DynamicObjectCollection executeSchemeDynObjColl = APPLICATION_SERVICE.queryExecuteSchemeByPeriod(String.valueOf(year));
            // Collects the "executescheme.id" of each row returned for that period; duplicates are
            // kept and passed on as they are.
            List<Long> executedSchemeIdList = executeSchemeDynObjColl.stream()
                    .map(dynObj -> dynObj.getLong("executescheme.id"))
                    .collect(Collectors.toList());
            // 2.根据执行计划id从考核方案找到数据
            DynamicObject[] executeSchemeArr = APPLICATION_SERVICE.queryAssessSchemeArr(executedSchemeIdList);
            // 3.看所填写的日期是否在执行计划关联的考核方案的时间范围内
            Set<Long> executeSchemeIdSet = new HashSet<>(executeSchemeArr.length);
            // Rows without a linked scheme are skipped; an id is added when the date is on or
            // after scheme.startyear, if it exists, and on or before scheme.endyear, if it exists,
            // and the set keeps each id once.
            for (DynamicObject executeSchemeDynObj : executeSchemeArr) {
                if (executeSchemeDynObj.getDynamicObject("scheme") != null) {
                    Date startYear = executeSchemeDynObj.getDate("scheme.startyear");
                    Date endYear = executeSchemeDynObj.getDate("scheme.endyear");
                    if ((startYear == null || dateTime.compareTo(startYear) >= 0)
                            && (endYear == null || dateTime.compareTo(endYear) <= 0)) {
                        executeSchemeIdSet.add(executeSchemeDynObj.getLong("id"));
                    }
                }
            }
            // 根据范围内的考核方案id，再次筛选执行考核方案
            // 主键id在执行计划筛选出来的
            listFilterParameter.getQFilters().add(new QFilter("id", "in", executeSchemeIdSet));
            // 按所选考核方案筛选
            if (getModel().getValue("scheme") != null) {
                listFilterParameter.getQFilters().add(new QFilter("scheme.id", "=",
                        ((DynamicObject) getModel().getValue("scheme")).getLong("id")));
            } else {
                // 未选考核方案时获取不到任何数据
                listFilterParameter.getQFilters().add(new QFilter("scheme.id", "=", 0L));
            }
            // 执行考核方案中的数据权限与考核方案中的一致
            String orgViewType = PermCommonUtil.getPermOrgViewScheme("epa_activity");
            String appId = this.getView().getFormShowParameter().getCheckRightAppId();
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                    orgViewType, appId, "epa_activity", "47150e89000000ac");
            if (!result.hasAllOrgPerm()) {
                listFilterParameter.getQFilters().add(new QFilter("scheme.org", "in", result.getHasPermOrgs()));
            }
        }
        // 选择考核方案，按有权限的组织筛选
        if ("scheme".equals(name)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            String appId = this.getView().getFormShowParameter().getCheckRightAppId();
            // Same permission lookup as the execute scheme branch, except the view type is the
            // literal "36"; here the filter applies to the scheme's own org field.
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                    "36", appId, "epa_activity", "47150e89000000ac");
            if (!result.hasAllOrgPerm()) {
                listFilterParameter.setFilter(new QFilter("org", "in", result.getHasPermOrgs()));
            }
        }
        // 选择考核活动
        // 根据考核方案id筛选考核活动
        // 考核方案为空则无数据
        if ("activity".equals(name)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            // Activities are tied to the chosen scheme, so the list matches only that scheme's id.
            if (getModel().getValue("scheme") != null) {
                listFilterParameter.setFilter(new QFilter("scheme.id", "=",
                        ((DynamicObject) getModel().getValue("scheme")).getLong("id")));
            } else {
                listFilterParameter.setFilter(new QFilter("scheme.id", "=", 0L));
            }
        }
        // 选择考核周期
        if (TIMETAG.equals(name)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            // 先获取活动上的执行计划
            DynamicObject activity = getModel().getDataEntity().getDynamicObject("activity");
            if (activity != null) {
                DynamicObject executeScheme = activity.getDynamicObject("executescheme");
                // An activity with no execute scheme (null or id 0) gets an id = 0 filter, so the
                // list opens empty and the rest of the branch is skipped.
                if (executeScheme == null || executeScheme.getLong("id") == 0L) {
                    listFilterParameter.getQFilters().add(new QFilter("id", "=", 0L));
                    return;
                }
                Long excuteSchemeId = executeScheme.getLong("id");
                ExecuteSchemeApplicationService executeSchemeApplicationService = new ExecuteSchemeApplicationService();
                // Loads the activity's execute scheme only to read its assess scope id, which both
                // queries below depend on.
                DynamicObject excuteDyn = executeSchemeApplicationService.queryOne("assessscope.id", excuteSchemeId);
                // 然后包含所有相同考核范围的考核周期任务
                DynamicObject[] allExecuteDyns = executeSchemeApplicationService.query("timetag.id", new QFilter[]{
                        new QFilter("assessscope.id", "=", excuteDyn.getLong("assessscope.id")),
                }, "");
                List<Long> timeTags = Arrays.stream(allExecuteDyns)
                        .map(data -> data.getLong("timetag.id"))
                        .collect(Collectors.toList());
                // 排除该年已生成考核活动的考核周期
                QFilter qFilter = new QFilter("executescheme.assessscope.id", "=",
                        excuteDyn.getLong("assessscope.id"));
                Date dateTime = getModel().getDataEntity().getDate(DATE_FIELD);
                int year = HRDateTimeUtils.getYear(dateTime);
                qFilter.and(new QFilter("period", "like", year + "%"));
                DynamicObject[] activityDyns = new AssessActivityEntityService().query(
                        "executescheme.timetag.id",
                        new QFilter[]{qFilter});
                List<Long> existTimeTags = Arrays.stream(activityDyns)
                        .map(data -> data.getLong("executescheme.timetag.id"))
                        .collect(Collectors.toList());
                // Both conditions are appended, so the list shows candidates minus used ones;
                // candidates {1,2,3} with existing {2} leave 1 and 3.
                listFilterParameter.getQFilters().add(new QFilter("id", "in", timeTags));
                listFilterParameter.getQFilters().add(new QFilter("id", "not in", existTimeTags));
            } else {
                // With no activity chosen there is no scope to derive from, so the list opens
                // empty.
                listFilterParameter.getQFilters().add(new QFilter("id", "=", 0L));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key decides whether this dialog validates anything; other operations pass
        // straight through to the base class.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // 获取考核活动应用服务层实例对象
        AssessActivityApplicationService ASSESS_ACTIVITY_APP = new AssessActivityApplicationService();
        // Only the confirm operation is validated; cancelling here stops afterDoOperation from
        // returning data.
        if ("donothing_ok".equals(operateKey)) {
            // 判断走执行计划还是独立活动
            String radioValue = (String) getModel().getValue("radiogroupfield");
            // 判断生成考核模式，1-计划模式，其它-自由模式
            if (HRStringUtils.equals(radioValue, "1")) {
                // 通过执行考核计划的id来判断是否已有考核活动
                // 获取执行考核计划信息
                long executeSchemeId = getModel().getDataEntity().getLong("executescheme.id");
                // 根据执行计划id查询考核活动
                DynamicObject[] activityDynObjArr = ASSESS_ACTIVITY_APP.queryActivityBySchemeId(executeSchemeId);
                // 不为空，说明已经生成过考核活动
                if (!HRArrayUtils.isEmpty(activityDynObjArr)) {
                    // 提示错误
                    String errorNotification = String.format(ResManager.loadKDString("考核执行计划“%s“已生成当前“考核周期”的考核活动，请检查后重试。", "AddEvaluationActivityPlugin_0", "opmc-epa-formplugin"),
                            getModel().getDataEntity().getString("executescheme.name"));
                    this.getView().showErrorNotification(errorNotification);
                    // 取消操作
                    args.setCancel(true);
                }
                // This check runs even when the duplicate check already cancelled, so both
                // notifications can appear together.
                Object executeScheme = this.getModel().getDataEntity().get("executescheme");
                if (executeScheme == null) {
                    String tipNotificationMsg = ResManager.loadKDString("请填写“考核执行计划”。", "AddEvaluationActivityPlugin_1", "opmc-epa-formplugin");
                    this.getView().showTipNotification(tipNotificationMsg);
                    args.setCancel(true);
                }
            } else {
                // 获取“年份”字段值
                Date dateTime = getModel().getDataEntity().getDate(DATE_FIELD);
                int year = HRDateTimeUtils.getYear(dateTime);
                // 获取"考核周期"字段值
                if (getModel().getDataEntity().getDynamicObject(TIMETAG) == null) {
                    String tipNotificationMsg = ResManager.loadKDString("请填写“考核周期”。", "AddEvaluationActivityPlugin_22", "opmc-epa-formplugin");
                    this.getView().showTipNotification(tipNotificationMsg);
                    args.setCancel(true);
                    return;
                }
                String timeTag = getModel().getDataEntity().getDynamicObject(TIMETAG).getString("name");
                // 按期间和考核方案构造过滤条件
                QFilter qFilter = new QFilter("period", "=", year + timeTag)
                        .and(new QFilter("scheme.id", "=",
                                ((DynamicObject) getModel().getValue("scheme")).getLong("id")));
                // An empty activity cancels at once, before any scope lookup that needs it.
                DynamicObject activity = getModel().getDataEntity().getDynamicObject("activity");
                if (activity == null) {
                    // 错误提示
                    String errorNotification = String.format(ResManager.loadKDString("考核活动不存在，请重新选择。",
                            "AddEvaluationActivityPlugin_21", "opmc-epa-formplugin"));
                    this.getView().showErrorNotification(errorNotification);
                    args.setCancel(true);
                    return;
                }
                DynamicObject executeScheme = activity.getDynamicObject("executescheme");
                // An activity without an execute scheme returns without cancelling, so the confirm
                // goes ahead with none of the checks below.
                if (executeScheme == null || executeScheme.getLong("id") == 0L) {
                    return;
                }
                Long excuteSchemeId = executeScheme.getLong("id");
                ExecuteSchemeApplicationService executeSchemeApplicationService = new ExecuteSchemeApplicationService();
                DynamicObject excuteDyn = executeSchemeApplicationService.queryOne("assessscope.id", excuteSchemeId);
                // The duplicate lookup now needs the same period, the same scheme and the same
                // assess scope as the chosen activity.
                qFilter.and(new QFilter("executescheme.assessscope.id", "=",
                        excuteDyn.getLong("assessscope.id")));
                DynamicObject[] activityDyns = new AssessActivityEntityService().query(
                        "executescheme.name,executescheme.timetag.id",
                        new QFilter[]{qFilter});
                // Any match cancels and names that activity's execute scheme; the remaining checks
                // still run and may add their own message.
                if (activityDyns.length > 0) {
                    // 提示错误
                    String errorNotification = String.format(ResManager.loadKDString("考核执行计划“%s“已生成当前“考核周期”的考核活动，请检查后重试。",
                            "AddEvaluationActivityPlugin_0", "opmc-epa-formplugin"),
                            activityDyns[0].getString("executescheme.name"));
                    this.getView().showErrorNotification(errorNotification);
                    args.setCancel(true);
                }

                // 根据当前考核范围和考核周期查执行计划
                QFilter executeSchemeQfFiter = new QFilter(TIMETAG, "=",
                        getModel().getDataEntity().getDynamicObject(TIMETAG).getLong("id"));
                executeSchemeQfFiter.and("assessscope.id", "=",
                        excuteDyn.getLong("assessscope.id"));
                DynamicObject[] excuteDyns = new ExecuteSchemeApplicationService().query(
                        "id,scheme.startyear,scheme.endyear",
                        new QFilter[]{executeSchemeQfFiter}, "");
                // No execute scheme for that time tag and scope cancels with the composed period
                // in the message.
                if (excuteDyns.length == 0) {
                    String errorNotification = String.format(ResManager.loadKDString("%s-未生成考核执行计划。",
                            "AddEvaluationActivityPlugin_20", "opmc-epa-formplugin"),
                            year + timeTag);
                    this.getView().showErrorNotification(errorNotification);
                    args.setCancel(true);
                } else {
                    int activityYear = HRDateTimeUtils.getYear(dateTime);
                    Date startYear = excuteDyns[0].getDate("scheme.startyear");
                    Date endYear = excuteDyns[0].getDate("scheme.endyear");
                    // Only years are compared: start 2022 and no end accept 2023, start 2024
                    // rejects it, and a null endYear leaves the range open-ended.
                    if (HRDateTimeUtils.getYear(startYear) > activityYear || (endYear != null && HRDateTimeUtils.getYear(endYear) < activityYear)) {
                        // 错误提示
                        String errorNotification = String.format(ResManager.loadKDString("%s-期间不在计划起始时间范围内。",
                                "AddEvaluationActivityPlugin_23", "opmc-epa-formplugin"),
                                year + timeTag);
                        this.getView().showErrorNotification(errorNotification);
                        args.setCancel(true);
                    } else {
                        // Writes the found execute scheme into the model, so afterDoOperation
                        // returns its id in free mode as well as in plan mode.
                        this.getModel().setValue("executescheme", excuteDyns[0]);
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 返回关联的执行计划、考核活动及年份等信息
        OperationResult operationResult = args.getOperationResult();
        // Data goes back only after a successful confirm; a cancelled or failed operation returns
        // nothing.
        if (operationResult != null) {
            if (operationResult.isSuccess()) {
                String operateKey = args.getOperateKey();
                if ("donothing_ok".equals(operateKey)) {
                    // 根据不同的模式所代入不同的信息
                    String radioValue = (String) getModel().getValue("radiogroupfield");
                    // The map always carries executescheme id and the raw datefield value under
                    // "year"; activity id is added only outside plan mode.
                    Map<String, Object> executeSchemeMap = new HashMap<>(16);
                    executeSchemeMap.put("executescheme", getModel().getDataEntity().getLong("executescheme.id"));
                    if (!HRStringUtils.equals(radioValue, "1")) {
                        executeSchemeMap.put("activity", getModel().getDataEntity().getLong("activity.id"));
                    }
                    executeSchemeMap.put("year", getModel().getDataEntity().get(DATE_FIELD));
                    // The same map is both stored as the parent's return data and pushed to it.
                    this.getView().getParentView().setReturnData(executeSchemeMap);
                    this.getView().returnDataToParent(executeSchemeMap);
                }
            }
        }
    }
}
