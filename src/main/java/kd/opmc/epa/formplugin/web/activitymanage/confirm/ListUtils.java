/*
 * Static helpers shared by the result-confirmation list and its dialogs. They read the confirming
 * employee's view permissions from the "permMap" custom parameter, adapt list filters, columns and
 * level display, open detail, record and batch-result pages, and start or end the confirmation of
 * evaluation objects. Level fields hold a sequence number within a level plan. So
 * filterContainerInit offers level names, specialFilterHandle turns the chosen names back into
 * plan-and-seq conditions, and listGradeFormatHandle shows a name on each row. A batch start calls
 * doStartConfirm once per object, and the returned id-to-message map is meant for
 * batchResponseHandle. beforeClosed works with a plugin's confirmCallBack, which receives the
 * answer to the discard prompt.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.hbss.enums.CycleTypeEnum;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.utils.ScoreAndLevelUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.utils.TodoMsgUtils;
import kd.opmc.pbs.business.external.hrpi.impl.OPMCEmployeeServiceImpl;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * <p>描述:结果确认列表及页面的公共处理</p>
 * The confirm-node permissions of the confirming employee travel between the confirm pages as the
 * custom parameter "permMap": "notShowAreas" (ids of hidden areas, both area registration and area
 * config ids), "notShowFields" (area id as text - hidden field numbers) and "scoreShow" (score
 * content number - show scope number, e.g. "sum" - "show_result").
 */
public class ListUtils {

    private static final Log LOG = LogFactory.getLog(ListUtils.class);

    /** 结果确认单据（确认工作流所绑定的单据） */
    private static final String CONFIRM_ENTITY = "epa_actevalobj_confirm";
    /** 批量操作结果页面 */
    private static final String CONFIRM_RESULT_FORM = "epa_confirmtpl";
    /** 确认记录页面 */
    private static final String CONFIRM_RECORD_FORM = "epa_confirmrecordtpl";
    /** 结果确认-发起确认【通知模板】 */
    private static final Long EPA_CONFIRM_START = 1802962625622061055L;
    /** 确认待办的任务类型 */
    private static final String CONFIRM_TODO_TYPE = "1008";
    /** 关闭页面时放弃修改的确认回调 */
    private static final String CLOSE_CONFIRM = "close_confirm";
    /** 考核活动-执行过程管理权限项 */
    private static final String PERMITEM_PROCESS_MANAGE = "37LTQSOQE94P";
    private static final String APP_ID = "24E05ECYZ6K0";
    private static final String PERM_MAP = "permMap";
    private static final String NOT_SHOW_AREAS = "notShowAreas";
    private static final String NOT_SHOW_FIELDS = "notShowFields";
    private static final String SCORE_SHOW = "scoreShow";
    /** 等级字段：floplevel、cfloplevel 为等级方案，flop、cflop 存等级序号 */
    private static final List<String> LEVEL_CODES = Arrays.asList(AssessScoreAbbrEnum.FLOP.getCode(),
            AssessScoreAbbrEnum.CFLOP.getCode());
    /** 仅年度名单展示的列 */
    private static final List<String> YEAR_MP_COLUMNS = Arrays.asList("iscurperiod", "assessperiod");

    private ListUtils() {
    }

    /**
     * 操作失败的提示：操作结果的消息，没有时为各校验信息逐行拼接
     */
    public static String getOperationResultErrorMes(OperationResult operationResult) {
        // A top-level message wins. Otherwise the non-empty detail messages are de-duplicated and
        // joined with line breaks, which can give an empty string when there are none.
        if (HRStringUtils.isNotEmpty(operationResult.getMessage())) {
            return operationResult.getMessage();
        }
        return operationResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                .filter(HRStringUtils::isNotEmpty).distinct().collect(Collectors.joining("\n"));
    }

    /**
     * 关闭页面：平台的改动检查由此代替；checkChange 且数据有改动时取消关闭，询问是否放弃修改，
     * 回答交给 callBack 的 confirmCallBack
     */
    public static void beforeClosed(BeforeClosedEvent e, IFormView view, IFormPlugin callBack, boolean checkChange) {
        // The platform's own change check is always switched off, so only the prompt below can
        // stop a close. With checkChange false, the page closes without asking.
        e.setCheckDataChange(false);
        if (!checkChange || !view.getModel().getDataChanged()) {
            return;
        }
        // The close is cancelled and the question is asked instead. A Yes answer must clear the
        // changed flag and close again, as BaseConfirmUpdateTplFromPlugin.confirmCallBack does.
        e.setCancel(true);
        view.showConfirm(ResManager.loadKDString("当前页面有未保存的修改，确定放弃修改并关闭吗？", "ListUtils_0",
                "opmc-epa-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CLOSE_CONFIRM, callBack));
    }

    // ---------------------------------------------------------------- 确认节点的查看权限

    /**
     * 确认人（评估对象的员工）在该节点的查看权限；当前用户不是该员工时不限制，返回空
     */
    public static Map<String, Object> queryPermSettingByEmployeeId(long employeeId, long activityId, Long nodeId) {
        Map<String, Object> permMap = new HashMap<>(16);
        Long userId = getBosUserIdsByEmployeeIds(Collections.singletonList(employeeId)).get(employeeId);
        DynamicObject activity = new AssessActivityEntityService().queryOne(activityId);
        // An empty map means no limits. This happens when the employee has no user, when someone
        // other than that user is looking, or when the activity cannot be found.
        if (userId == null || userId != RequestContext.get().getCurrUserId() || activity == null) {
            return permMap;
        }
        DynamicPermissionConfigVO configVO = new DynPermissionConfigService()
                .getDynamicPermissions(activity.getLong("dynamicpermission.id"), Collections.singletonList(nodeId));
        List<Long> notShowAreas = new ArrayList<>(10);
        Map<String, List<String>> notShowFields = new HashMap<>(16);
        for (ContentAreaEntry areaEntry : configVO.getContentAreaEntriesMap().getOrDefault(nodeId, Collections.emptyList())) {
            // Each area is keyed both by its registration id and its config id, so lookups by
            // either id find the same settings.
            List<Long> areaIds = Arrays.asList(areaEntry.getAreapageId(), areaEntry.getAreapageInsId());
            // An area counts as hidden unless its display flag is exactly TRUE, so a null flag
            // hides it. Hidden areas skip the field check.
            if (!Boolean.TRUE.equals(areaEntry.getAreaDisplay())) {
                areaIds.stream().filter(id -> id != null).forEach(notShowAreas::add);
                continue;
            }
            List<String> fieldNumbers = new ArrayList<>(10);
            for (ContentFieldEntry fieldEntry : areaEntry.getFieldEntries()) {
                DynamicObject areaField = fieldEntry.getAreaFieldId() == null ? null
                        : BusinessDataServiceHelper.loadSingle(fieldEntry.getAreaFieldId(), "epa_areafield");
                // As with areas, a field is hidden unless its display flag is TRUE. Entries with
                // no field id, or with a field that does not load, are ignored.
                if (areaField != null && !Boolean.TRUE.equals(fieldEntry.getFieldDisplay())) {
                    fieldNumbers.add(areaField.getString("number"));
                }
            }
            // Both ids of a displayed area share the same list of hidden field numbers. Map keys
            // are text to match the lookup in getShowAreaNotShowFieldSet.
            areaIds.stream().filter(id -> id != null).forEach(id -> notShowFields.put(String.valueOf(id), fieldNumbers));
        }
        Map<String, String> scoreShow = new HashMap<>(16);
        for (ScopeAreaEntry scope : configVO.getScopeAreaEntriesMap().getOrDefault(nodeId, Collections.emptyList())) {
            DynamicObject content = BusinessDataServiceHelper.loadSingle(scope.getScoreContentId(), "epa_scorecontent");
            DynamicObject showArea = BusinessDataServiceHelper.loadSingle(scope.getScoreShowAreaId(), "epa_scoreshowarea");
            // A scope entry counts only when both its score content and its show area load. Later
            // entries with the same content number replace earlier ones.
            if (content != null && showArea != null) {
                scoreShow.put(content.getString("number"), showArea.getString("number"));
            }
        }
        permMap.put(NOT_SHOW_AREAS, notShowAreas);
        permMap.put(NOT_SHOW_FIELDS, notShowFields);
        permMap.put(SCORE_SHOW, scoreShow);
        return permMap;
    }

    /**
     * 无权查看的区域（区域注册id或区域配置id）
     */
    public static Set<Long> getNotShowAreaSet(IFormView view) {
        Object areas = getPermMap(view).get(NOT_SHOW_AREAS);
        Set<Long> areaSet = new HashSet<>(16);
        // Each id is parsed from its text form, so numbers and numeric texts both work. A missing
        // or non-collection value gives an empty set, meaning nothing is hidden.
        if (areas instanceof Collection) {
            ((Collection<?>) areas).forEach(id -> areaSet.add(Long.valueOf(String.valueOf(id))));
        }
        return areaSet;
    }

    /**
     * 可查看区域中无权查看的字段标识
     *
     * @param areaId 区域注册id（如1人员信息、5汇总）或区域配置id
     */
    public static Set<String> getShowAreaNotShowFieldSet(IFormView view, Long areaId) {
        Object fields = getPermMap(view).get(NOT_SHOW_FIELDS);
        Set<String> fieldSet = new HashSet<>(16);
        if (fields instanceof Map) {
            // The area id is turned into text because the "notShowFields" keys are stored as
            // texts.
            Object areaFields = ((Map<?, ?>) fields).get(String.valueOf(areaId));
            if (areaFields instanceof Collection) {
                ((Collection<?>) areaFields).forEach(field -> fieldSet.add(String.valueOf(field)));
            }
        }
        return fieldSet;
    }

    /**
     * 评分内容的展示范围，如 sum、level、comment、weight - show_result、show_last、not_display
     */
    public static Map<String, String> getScoreShowMap(IFormView view) {
        Object scoreShow = getPermMap(view).get(SCORE_SHOW);
        Map<String, String> scoreShowMap = new HashMap<>(16);
        if (scoreShow instanceof Map) {
            ((Map<?, ?>) scoreShow).forEach((key, value) -> scoreShowMap.put(String.valueOf(key), String.valueOf(value)));
        }
        return scoreShowMap;
    }

    private static Map<?, ?> getPermMap(IFormView view) {
        Object permMap = view.getFormShowParameter().getCustomParam(PERM_MAP);
        // Without a "permMap" parameter, all three readers above return empty results, and
        // everything is shown.
        return permMap instanceof Map ? (Map<?, ?>) permMap : Collections.emptyMap();
    }

    // ---------------------------------------------------------------- 用户

    /**
     * 员工对应的系统用户，键为员工id
     */
    public static Map<Long, Long> getBosUserIdsByEmployeeIds(List<Long> employeeIds) {
        return OPMCEmployeeServiceImpl.getInstance().queryUserIdsByEmployeeIds(employeeIds);
    }

    /**
     * 系统用户是否启用
     */
    public static boolean queryUserIsEnable(Long userId) {
        DynamicObject user = userId == null ? null : BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        // A null id, or a user that cannot be loaded, counts as not enabled.
        return user != null && user.getBoolean("enable");
    }

    /**
     * 用户id - "姓名 工号"
     */
    public static Map<Long, String> getUserIdNameNumberMapByID(List<Long> userIds) {
        Map<Long, String> userMap = new HashMap<>(16);
        // Duplicate ids are collapsed by the HashSet. Ids with no user simply get no map entry.
        for (DynamicObject user : BusinessDataServiceHelper.load("bos_user", "id,name,number",
                new QFilter[] {new QFilter("id", "in", new HashSet<>(userIds))})) {
            // For example, a user with name X and number 001 maps to "X 001".
            userMap.put(user.getLong("id"), user.getString("name") + " " + user.getString("number"));
        }
        return userMap;
    }

    /**
     * 结果确认单据是否启用了审批流程
     */
    public static boolean isWorkFlow() {
        // True as soon as any enabled process definition is bound to the confirmation bill.
        return !WorkflowServiceHelper.getEnabledProcDefByEntityNumber(CONFIRM_ENTITY).isEmpty();
    }

    // ---------------------------------------------------------------- 列表

    /**
     * 过滤面板的等级字段按考核活动的等级名称选择
     */
    public static void filterContainerInit(IFormView view, FilterContainerInitArgs args) {
        Long activityId = (Long) view.getFormShowParameter().getCustomParam("activity");
        if (activityId == null) {
            return;
        }
        // Names are merged across all level plans of the activity. A name used by several plans
        // appears once, in first-seen order.
        Set<String> levelNames = new LinkedHashSet<>(16);
        ScoreAndLevelUtils.getPerfLevelIdLevelSeqLevelNameMap(activityId, "seq", "levelname").values()
                .forEach(levelMap -> levelNames.addAll(levelMap.values()));
        // The combo value is the level name itself. A filter therefore carries names, which
        // specialFilterHandle maps back to seqs.
        List<ComboItem> combos = levelNames.stream().map(name -> new ComboItem(new LocaleString(name), name))
                .collect(Collectors.toList());
        for (CommonFilterColumn column : args.getCommonFilterColumns()) {
            if (LEVEL_CODES.contains(column.getFieldName())) {
                column.setComboItems(combos);
            }
        }
        for (SchemeFilterColumn column : args.getSchemeFilterColumns()) {
            if (LEVEL_CODES.contains(column.getFieldName())) {
                column.setComboItems(combos);
            }
        }
    }

    /**
     * 按等级名称过滤：等级字段存的是各等级方案内的序号，改为（等级方案 = x 且 序号 in 名称对应的序号）的或
     *
     * @param levelCode 等级字段，如 flop、cflop
     */
    public static void specialFilterHandle(IFormView view, List<QFilter> qFilters, String levelCode) {
        Long activityId = (Long) view.getFormShowParameter().getCustomParam("activity");
        ListIterator<QFilter> iterator = qFilters.listIterator();
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            // Without an activity, every condition is kept as it is. Otherwise only the conditions
            // on the given level field are rewritten.
            if (activityId == null || !HRStringUtils.equals(levelCode, qFilter.getProperty())) {
                continue;
            }
            Object value = qFilter.getValue();
            // The filter value may be a collection, an array or a single value. Each element is
            // compared by its text.
            Collection<?> names = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
            Set<String> nameSet = names.stream().map(String::valueOf).collect(Collectors.toSet());
            QFilter levelFilter = null;
            for (Map.Entry<Long, Map<String, String>> level : ScoreAndLevelUtils
                    .getPerfLevelIdLevelSeqLevelNameMap(activityId, "seq", "levelname").entrySet()) {
                List<String> seqs = level.getValue().entrySet().stream().filter(entry -> nameSet.contains(entry.getValue()))
                        .map(Map.Entry::getKey).collect(Collectors.toList());
                if (!seqs.isEmpty()) {
                    // levelCode + "level" names the plan field. For example, names {"A"} with plan
                    // 10 seq "1" = "A" and plan 20 seq "2" = "A" give (cfloplevel = 10 and cflop
                    // in [1]) or (cfloplevel = 20 and cflop in [2]).
                    QFilter filter = new QFilter(levelCode + "level", "=", level.getKey()).and(levelCode, "in", seqs);
                    levelFilter = levelFilter == null ? filter : levelFilter.or(filter);
                }
            }
            // 没有对应等级时不返回数据
            iterator.set(levelFilter == null ? new QFilter("id", "=", 0L) : levelFilter);
        }
    }

    /**
     * 列表的等级列显示等级名称：等级序号按该行的等级方案换成名称
     *
     * @param levelCode    等级字段，如 flop、cflop
     * @param levelIdField 等级方案字段，如 cfloplevel.id
     */
    public static void listGradeFormatHandle(BeforeCreateListDataProviderArgs args, IFormView view, String levelCode,
            String levelIdField) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // Plan ids are collected from the current page of rows only, with 0 dropped, so
                // names are loaded once per page.
                List<Long> levelIds = rows.stream().map(row -> row.getLong(levelIdField)).filter(id -> id != 0L)
                        .distinct().collect(Collectors.toList());
                if (levelIds.isEmpty()) {
                    return rows;
                }
                Map<Long, Map<String, String>> levelMap =
                        ScoreAndLevelUtils.getPerfLevelEntryMapByPerfLevelIds(levelIds, "seq", "levelname");
                for (DynamicObject row : rows) {
                    Map<String, String> seqNameMap = levelMap.get(row.getLong(levelIdField));
                    String seq = row.getString(levelCode);
                    if (seqNameMap != null && HRStringUtils.isNotEmpty(seq)) {
                        // The seq in the row is replaced by the level name. A seq not found in the
                        // plan is left as it is.
                        row.set(levelCode, seqNameMap.getOrDefault(seq, seq));
                    }
                }
                return rows;
            }
        });
    }

    /**
     * 非年度名单的考核活动不显示年度名单的列（是否当期、考核期间）
     */
    public static void cycleTypeHandle(BeforeCreateListColumnsArgs args, IFormView view) {
        Long activityId = (Long) view.getFormShowParameter().getCustomParam("activity");
        DynamicObject activity = activityId == null ? null : new AssessActivityEntityService().queryOne(activityId);
        // The year-only columns stay only when the activity loads and its category is the year
        // list. A missing activity id or record also removes them.
        if (activity != null && HRStringUtils.equals(activity.getString("mpsopcategory"), CycleTypeEnum.YEAR.getRef())) {
            return;
        }
        args.getListColumns().removeIf(column -> YEAR_MP_COLUMNS.contains(column.getListFieldKey()));
    }

    /**
     * 点击姓名查看确认详情，点击操作列查看确认记录
     */
    public static void billListHyperLinkClick(HyperLinkClickArgs args, IFormView view) {
        String fieldName = args.getFieldName();
        Object pkId = view instanceof IListView ? ((IListView) view).getFocusRowPkId() : null;
        // The platform's default link handling is always cancelled. Only the two fields below open
        // anything, and only when a row has focus.
        args.setCancel(true);
        if (pkId == null) {
            return;
        }
        if (HRStringUtils.equals(fieldName, "operation")) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(CONFIRM_RECORD_FORM);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("actevalobj", pkId);
            showParameter.setHasRight(true);
            view.showForm(showParameter);
        } else if (HRStringUtils.equals(fieldName, "employee_name") || HRStringUtils.equals(fieldName, "employee.name")) {
            // 页面id含 confirmlist：详情页不显示确认按钮，也不按确认人的权限隐藏内容
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId(CONFIRM_ENTITY);
            showParameter.setPkId(pkId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The page id is built from this view's page id, "confirmlist" and the pk. Opening the
            // same row again from this list therefore yields the same page id.
            showParameter.setPageId(view.getPageId() + "confirmlist" + pkId);
            showParameter.setHasRight(true);
            view.showForm(showParameter);
        }
    }

    /**
     * 操作按钮的权限：考核活动的"执行过程管理"，无权限时返回提示
     */
    public static String permCheck(IFormView view) {
        // An empty string means allowed, either through the show parameter's right or through the
        // permission item. Callers treat any other text as the refusal message.
        if (view.getFormShowParameter().isHasRight()
                || OpmcPermissionUtils.checkPermission(APP_ID, "epa_activity", PERMITEM_PROCESS_MANAGE)) {
            return "";
        }
        String caption = FormMetadataCache.getFormConfig("epa_activity").getCaption().getLocaleValue();
        return ResManager.loadKDString("无“{0}”的“执行过程管理”权限，请联系管理员。", "ListUtils_1",
                "opmc-epa-formplugin", caption);
    }

    /**
     * 选中行的评估对象（含评分、等级）
     */
    public static DynamicObject[] getEvalObjsWithScore(ListSelectedRowCollection selectedRows) {
        return new ActivityEvaluationObjectDomainService().queryEvalObjWithScoreById(getIds(selectedRows));
    }

    /**
     * 选中行的评估对象
     */
    public static DynamicObject[] getEvaluationObjects(ListSelectedRowCollection selectedRows) {
        return new ActivityEvaluationObjectDomainService().queryEvaluationObjectById(getIds(selectedRows));
    }

    private static List<Long> getIds(ListSelectedRowCollection selectedRows) {
        // Each primary key is converted through its text to Long, so numeric and text keys both
        // work.
        return Arrays.stream(selectedRows.getPrimaryKeyValues()).map(pk -> Long.valueOf(String.valueOf(pk)))
                .collect(Collectors.toList());
    }

    /**
     * 分批处理，某批出错时记录日志并交给 errorHandler，其余批次继续
     */
    public static void splitBatchHandle(List<DynamicObject> dataList, int batchSize, Consumer<List<DynamicObject>> handler,
            Consumer<List<DynamicObject>> errorHandler) {
        // batchSize must be above zero, or the loop never advances. For example, 5 items in
        // batches of 2 are handled as [0,2), [2,4) and [4,5).
        for (int from = 0; from < dataList.size(); from += batchSize) {
            // subList is a view of dataList, so the list must not change size while a batch is
            // running.
            List<DynamicObject> subList = dataList.subList(from, Math.min(from + batchSize, dataList.size()));
            // Only RuntimeException is caught. A failed batch is logged and passed to
            // errorHandler, and later batches still run.
            try {
                handler.accept(subList);
            } catch (RuntimeException e) {
                LOG.error("ListUtils.splitBatchHandle error: {}", e.getMessage());
                errorHandler.accept(subList);
            }
        }
    }

    /**
     * 批量操作的结果：全部成功时提示成功并刷新列表，否则打开操作结果页面
     *
     * @param validateMap 评估对象id - 失败原因（成功为空）
     */
    public static void batchResponseHandle(IFormView view, Map<Long, String> validateMap, String operationType,
            String successMsg) {
        // The total is the union of the reported ids and the list's selected rows. Selected ids
        // missing from validateMap count as successes.
        Set<Long> ids = new LinkedHashSet<>(validateMap.keySet());
        if (view instanceof IListView) {
            ids.addAll(getIds(((IListView) view).getSelectedRows()));
        }
        Map<Long, String> failMessageMap = new HashMap<>(16);
        validateMap.forEach((id, msg) -> {
            if (HRStringUtils.isNotEmpty(msg)) {
                failMessageMap.put(id, msg);
            }
        });
        // The list is refreshed when at least one object succeeded. For example, 3 selected with
        // {1: "", 2: "err"} gives a total of 3, 2 successes and 1 failure.
        if (failMessageMap.size() < ids.size()) {
            view.invokeOperation("refresh");
        }
        // Only when no message is non-empty is a plain success note shown. Otherwise the result
        // page opens below with the counts, all ids and the failure reasons.
        if (failMessageMap.isEmpty()) {
            view.showSuccessNotification(successMsg);
            return;
        }
        JSONObject data = new JSONObject();
        data.put("totalcount", ids.size());
        data.put("sucesscount", ids.size() - failMessageMap.size());
        data.put("failcount", failMessageMap.size());
        data.put("id", new JSONArray(new ArrayList<>(ids)));
        data.put("failMessageMap", failMessageMap);
        JSONObject resultData = new JSONObject();
        resultData.put("data", data);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(CONFIRM_RESULT_FORM);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("resultDate", resultData);
        showParameter.setCustomParam("operationType", operationType);
        view.showForm(showParameter);
    }

    // ---------------------------------------------------------------- 确认

    /**
     * 将结果写入评估对象的确认得分、等级，并移到结果确认节点的该状态
     */
    public static void updateEvalObj(DynamicObject evalObj, BigDecimal score, String level,
            AssessNodeStatusEnum nodeStatus) {
        // Only fields of the in-memory object are set here. Saving is left to the caller, for
        // example through saveEvaluationObject or doEndConfirm.
        evalObj.set(AssessScoreAbbrEnum.CFSOP.getCode(), score);
        evalObj.set(AssessScoreAbbrEnum.CFLOP.getCode(), level);
        evalObj.set("assessnode", nodeStatus.getNodeId());
        evalObj.set("nodestatus", nodeStatus.getStatus());
        evalObj.set("modifier", RequestContext.get().getCurrUserId());
        evalObj.set("modifytime", new Date());
    }

    public static void saveEvaluationObject(DynamicObject[] evalObjs) {
        DynamicObjectCollection evalObjColl = new DynamicObjectCollection();
        evalObjColl.addAll(Arrays.asList(evalObjs));
        new ActivityEvaluationObjectDomainService().saveEvaluationObjectColl(evalObjColl);
    }

    /**
     * 批量发起确认：校验不通过（非空提示）或员工账号禁用且无确认流程的不发起；其余先 updater 再发起
     *
     * @return 评估对象id - 失败原因，成功为空串
     */
    public static Map<Long, String> doStartConfirm(DynamicObject[] evalObjs, Function<DynamicObject, String> validator,
            Consumer<DynamicObject> updater) {
        Map<Long, String> validateMap = new LinkedHashMap<>(16);
        // The workflow check and the user lookup are done once for the whole batch, not per
        // object.
        boolean isWorkFlow = isWorkFlow();
        Map<Long, Long> employeeIdUserIdMap = getBosUserIdsByEmployeeIds(Arrays.stream(evalObjs)
                .map(evalObj -> evalObj.getLong("employee.id")).collect(Collectors.toList()));
        for (DynamicObject evalObj : evalObjs) {
            long evalObjId = evalObj.getLong("id");
            String message = validator.apply(evalObj);
            Long userId = employeeIdUserIdMap.get(evalObj.getLong("employee.id"));
            // The disabled-account check applies only when the validator passed and no
            // confirmation workflow is enabled. An employee without a user also counts as
            // disabled.
            if (HRStringUtils.isEmpty(message) && !queryUserIsEnable(userId) && !isWorkFlow) {
                message = ResManager.loadKDString("员工已在平台禁用。", "ListUtils_2", "opmc-epa-formplugin");
            }
            if (HRStringUtils.isNotEmpty(message)) {
                validateMap.put(evalObjId, message);
                continue;
            }
            // updater runs before the launcher is set and the start is attempted. Objects that
            // failed validation are never changed.
            updater.accept(evalObj);
            evalObj.set("reslauncher", RequestContext.get().getCurrUserId());
            OperationResult result = doStartConfirm(evalObj, isWorkFlow, userId);
            // A success is recorded as an empty string. The map keeps the order of evalObjs, as
            // batchResponseHandle expects.
            validateMap.put(evalObjId, result.isSuccess() ? "" : getOperationResultErrorMes(result));
        }
        return validateMap;
    }

    /**
     * 发起确认：有确认流程时提交确认单据启动流程，否则保存并给员工发确认待办；成功后记节点记录
     */
    public static OperationResult doStartConfirm(DynamicObject evalObj, boolean isWorkFlow, Long userId) {
        OperateOption option = OperateOption.create();
        // The operations run with the "ishasright" variable set, so they are not checked against
        // the current user's rights.
        option.setVariableValue("ishasright", "true");
        OperationResult result = isWorkFlow
                ? OperationServiceHelper.executeOperate("submit", CONFIRM_ENTITY, new DynamicObject[] {evalObj}, option)
                : OperationServiceHelper.executeOperate("save", "epa_actevalobj", new DynamicObject[] {evalObj}, option);
        // On failure, nothing else happens: no to-do is sent and no node record is written.
        if (!result.isSuccess()) {
            return result;
        }
        // With a workflow, the process started by submit handles the employee. Without one, a
        // to-do is sent directly, but only when the employee has a user.
        if (!isWorkFlow && userId != null) {
            sendMessageWithUrl(EPA_CONFIRM_START, evalObj, Collections.singletonList(userId),
                    ResManager.loadKDString("结果确认", "ListUtils_3", "opmc-epa-formplugin"));
        }
        new ActivityEvaluationObjectDomainService().saveNodeRecords(Collections.singletonList(evalObj), "2");
        return result;
    }

    /**
     * 结束确认：保存评估对象及确认记录，关闭确认待办，刷新列表
     */
    public static void doEndConfirm(IFormView view, DynamicObjectCollection evalObjColl,
            DynamicObjectCollection setScoreRecordColl) {
        // The objects are saved before the records and to-dos, and the parent list is refreshed
        // last.
        new ActivityEvaluationObjectDomainService().saveEvaluationObjectColl(evalObjColl);
        SaveServiceHelper.save(setScoreRecordColl.toArray(new DynamicObject[0]));
        // Each object's to-do is synced with status "1".
        evalObjColl.forEach(evalObj -> TodoMsgUtils.syncTodoMsgToPSS(evalObj, "1"));
        new ActivityEvaluationObjectDomainService().saveNodeRecords(evalObjColl, "2");
        IFormView parentView = view.getParentView();
        if (parentView != null) {
            parentView.showSuccessNotification(ResManager.loadKDString("结束确认成功。", "ListUtils_4",
                    "opmc-epa-formplugin"));
            parentView.invokeOperation("refresh");
            // This view's request carries the pending actions of the parent view, namely the
            // notification and the refresh.
            view.sendFormAction(parentView);
        }
    }

    /**
     * 给用户发送链接到确认详情的待办
     *
     * @param msgTemplateId 通知模板
     * @param title         待办标题前缀，如"结果确认-催办"
     */
    public static void sendMessageWithUrl(Long msgTemplateId, DynamicObject evalObj, List<Long> userIds, String title) {
        Map<String, String> urlParams = new HashMap<>(4);
        // The same link parameters serve every recipient, since they depend only on the evaluation
        // object.
        urlParams.put("formId", CONFIRM_ENTITY);
        urlParams.put("pkId", String.valueOf(evalObj.getPkValue()));
        urlParams.put("skipValidate", "true");
        List<Map<String, Object>> todoMsgList = new ArrayList<>(10);
        for (Long userId : userIds) {
            // Null user ids are skipped. When all are null, an empty list is still passed to the
            // sync call.
            if (userId == null) {
                continue;
            }
            Map<String, Object> todoMsg = new HashMap<>(16);
            todoMsg.put("templateId", msgTemplateId);
            todoMsg.put("taskName", TodoMsgUtils.buildTaskName(evalObj, true, title + "：",
                    new LocaleString(AssessNodeStatusEnum.CONFIRMING.getText())));
            todoMsg.put("relateId", String.valueOf(evalObj.getPkValue()));
            todoMsg.put("taskType", CONFIRM_TODO_TYPE);
            todoMsg.put("sender", RequestContext.get().getCurrUserId());
            todoMsg.put("processor", String.valueOf(userId));
            todoMsg.put("pcUrl", TodoMsgUtils.buildURL(urlParams));
            todoMsg.put("taskStatus", "0");
            todoMsg.put("createTime", new Date());
            todoMsgList.add(todoMsg);
        }
        TodoMsgUtils.syncTodoMsgToPSS(todoMsgList);
    }

    /**
     * 年度名单、流程含评估与绩效汇总且汇总结果按评估生成（mpgenway 1）的考核活动；结果缓存在页面
     */
    public static boolean isYearMpAndEvalMpAndMpGenWay(Long activityId, IFormView view) {
        String cacheKey = "isYearMpAndEvalMpAndMpGenWay" + activityId;
        String cached = view.getPageCache().get(cacheKey);
        // The answer is cached per activity id as "true" or "false", so a cached false is also
        // reused without querying again.
        if (cached != null) {
            return Boolean.parseBoolean(cached);
        }
        boolean result = false;
        DynamicObject activity = new AssessActivityEntityService().queryOne(activityId);
        // All four activity conditions must hold before the workflow is loaded. Otherwise the
        // result stays false and is cached.
        if (activity != null && HRStringUtils.equals(activity.getString("mpsopcategory"), CycleTypeEnum.YEAR.getRef())
                && activity.getBoolean("isgenextmpsop") && activity.getBoolean("isneedmpgenway")
                && HRStringUtils.equals("1", activity.getString("mpgenway"))) {
            DynamicObject perfWorkflow = new PerfWorkFlowEntityService().queryOne("entryentity,entryentity.node,"
                    + "entryentity.isshow", activity.getLong("perfworkflow.id"));
            Set<Long> shownNodes = perfWorkflow == null ? Collections.emptySet()
                    : perfWorkflow.getDynamicObjectCollection("entryentity").stream()
                            .filter(entry -> entry.getBoolean("isshow")).map(entry -> entry.getLong("node.id"))
                            .collect(Collectors.toSet());
            // Both the evaluation node and the performance summary node must be shown entries of
            // the activity's workflow.
            result = shownNodes.contains(NodeTabMapEnum.EVAL_PROCESS.getNodeId())
                    && shownNodes.contains(NodeTabMapEnum.PERF_SUM.getNodeId());
        }
        view.getPageCache().put(cacheKey, String.valueOf(result));
        return result;
    }

    /**
     * 校准导入的结果且未参与评估（无评估流程）
     */
    public static boolean calibImportNotContainEval(DynamicObject evalObj) {
        // The result source must be "input" and there must be no evaluation flow instance, that
        // is, an id of 0.
        return HRStringUtils.equals("input", evalObj.getString("ocsopsource")) && evalObj.getLong("evalflowins.id") == 0L;
    }
}
