/*
 * Backs the list of assessment activities: it blocks opening while a tenant-wide upgrade flag is
 * set, limits rows to the user's permitted organizations, fills per-activity object counts into
 * four text columns, and wraps the toolbar operations with checks before they run and follow-up
 * after. Counts are loaded into actObjStatusMap in beforePackageData and read row by row in
 * packageData, so the two hooks must run in that order for each page. Ending an activity takes two
 * passes: beforeDoOperation cancels the first click and shows a confirm box, confirmCallBack sets
 * the END_ACTIVITY_EXECUTE page-cache flag and invokes the operation again, in which
 * afterDoOperation ends and files the activity; confirmCallBack clears the flag once that returns,
 * so the next end click goes through the checks and the confirm box again. Starting up works the
 * same way with a modal page: its close callback re-invokes the operation with the systeminvoke
 * option, which beforeDoOperation lets through. The page cache also carries the single org id from
 * the last filter search and the page id of the empty-data page.
 */
package kd.opmc.epa.formplugin.web.activity;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumDomainService;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;
import kd.opmc.epa.business.task.StartUpActivityAddActObjectTask;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.utils.ActivityDispatchUtils;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;
import kd.opmc.epa.formplugin.web.utils.MpRuleUtils;
import kd.opmc.pbs.business.domain.timetag.entityservice.TimeTagEntityService;
import kd.opmc.pbs.common.utils.OperationServiceUtil;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

/**
 * 考核活动单据列表插件
 */
public final class AssessActivityConfList extends HRDataBaseList {

    private static final Log LOG = LogFactory.getLog(AssessActivityConfList.class);

    private static final String BATCH_NEW = "batchnew";
    /**
     * Page-cache key for the single organization id left by the last filter search; written or
     * cleared in filterContainerSearchClick and read by showDirectAddActivity.
     */
    private static final String CACHE_FILTER_ORG = "cache_filter_org_id";
    /**
     * Filter property matched against each QFilter in filterContainerSearchClick to find
     * organization conditions.
     */
    private static final String FILTER_ORG_PROPERTY = "org.id";
    /**
     * Name of the custom parameter under which the cached organization id is handed to the
     * direct-add form.
     */
    private static final String CUSTOM_PARAM_FILTER_ORG = "filterOrgId";
    /** 启动活动 */
    private static final String START_UP_ACTIVITY = "startupactivity";
    /** 结束活动 */
    private static final String END_ACTIVITY = "endactivity";
    /** 删除 */
    private static final String DELETE = "delete";
    /**all */
    private static final String ALL = "all";
    /**joined */
    private static final String JOINED = "joined";
    /** haveinhand */
    private static final String HAVE_IN_HAND = "haveinhand";
    /** completed */
    private static final String COMPLETED = "completed";

    /** 新增考核活动 */
    private static final String DO_NOTHING_ADD = "donothing_add";
    /**
     * 考核活动对象的状态统计
     */
    private Map<Long, ActObjStatBo> actObjStatusMap = new ConcurrentHashMap<>(16);
    /**
     * 考核计划下没有考核活动时显示的空数据页面标识
     */
    private static final String ACTIVITY_LIST_EMP_PAGE = "activitylistemppage";
    /** 结束考核活动的执行标识 */
    private static final String END_ACTIVITY_EXECUTE = "end_activity_execute";
    /** 撤销启动 */
    private static final String CANCEL_START_UP = "cancel_start_up";
    /** 撤销结束 */
    private static final String CANCEL_END = "cancel_end";
    /** 考核活动升级 */
    private static final String ACTIVITY_UPDATE = "activity_update";
    /** 同步汇总规则 */
    private static final String SYNC_MPRULE = "sync_mprule";
    /**
     * Operation key of the delete button; beforeItemClick checks selection and status for it, and
     * afterDoOperation refreshes the list after it runs.
     */
    private static final String DELETE_ACTIVITY = "deleteactivity";
    /** 周期类型：年 */
    private static final Long CYCLE_YEAR = 1363179570613844992L;

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // 系统升级未完成时不允许打开列表
        DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("customRegion"));
        // The flag key carries the tenant id, so each tenant's upgrade state is read separately
        // from the shared cache region.
        String rightKey = "isUpdateActivity" + RequestContext.get().getTenantId();
        try {
            // Only the exact string "1" blocks the list; a missing entry or any other value lets
            // the form open normally.
            if (!"1".equals(distributeSessionlessCache.get(rightKey))) {
                return;
            }
            // Cancelling here stops the list form from opening at all; the tip tells the user
            // where to run the upgrade.
            args.setCancel(true);
            getView().showTipNotification(
                    ResManager.loadKDString("功能实施部署中，请前往“目标绩效云>个人绩效考核>基础配置>系统升级管理”"
                                    + "升级功能，数据升级完成后，提示将不再出现。如无”升级功能“权限，请联系系统管理员。",
                            "AssessActivityConfList_0",
                            "opmc-epa-formplugin"));
        } catch (Exception e) {
            // Any failure while reading the cache is logged and rethrown as a system-error
            // business exception, so the form does not open when the flag cannot be read.
            String msg = "cache error, read error: " + e.getMessage();
            LOG.error(msg, e);
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Sequence, number and name columns are pinned so they stay in view when the list scrolls
        // sideways; each key must exist in the list layout, since getListColumn is dereferenced
        // directly.
        List<String> fixedColumnList = Arrays.asList("fseq", "number", "name");
        fixedColumnList.forEach(column -> args.getListColumn(column).setFixed(true));

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Read once here; the end, cancel-start-up and cancel-end branches all act on the first
        // selected primary key only, relying on the single-row checks made before the operation.
        ListSelectedRowCollection col = this.getSelectedRows();
        // A missing operation result counts as failure, so every branch that tests isSuccess does
        // nothing when the operation returned no result.
        boolean isSuccess = !ObjectUtils.isEmpty(args.getOperationResult()) && args.getOperationResult().isSuccess();
        switch (operateKey) {
            case BATCH_NEW:
                showBatchAddEvalActivity(isSuccess);
                break;
            case END_ACTIVITY:
                endActivity(col, isSuccess);
                break;
            case DO_NOTHING_ADD:
                showAddEvalActivity(isSuccess);
                break;
            case START_UP_ACTIVITY:
                // Success here comes from the re-invocation made in closedCallBack, which shows
                // its own success tip, so the default operation message is hidden to avoid a
                // second one.
                if (isSuccess) {
                    // 不需要执行 默认的提示信息
                    args.getOperationResult().setShowMessage(false);
                }
                break;
            // 撤销启动
            case CANCEL_START_UP:
                if (isSuccess) {
                    // After a successful cancel, the status goes back to to-be-executed and the
                    // start-up date is cleared in updataActivityStatus, then the list reloads to
                    // show the new status.
                    this.updataActivityStatus((Long) col.getPrimaryKeyValues()[0],
                            ActivityStatusEnum.TO_BE_EXECUTE.getValue());
                    this.getView().invokeOperation("refresh");
                }
                break;
            // 撤销结束
            case CANCEL_END:
                if (isSuccess) {
                    // After a successful cancel-end, the status returns to executing and the end
                    // date is cleared, then the list reloads.
                    this.updataActivityStatus((Long) col.getPrimaryKeyValues()[0],
                            ActivityStatusEnum.EXECUTING.getValue());
                    this.getView().invokeOperation("refresh");
                }
                break;
            case SYNC_MPRULE:
                // The operation itself only passes the checks in checkCanUpdate; the actual sync
                // happens in confirmCallBack after the user answers this box, which uses
                // SYNC_MPRULE as its callback id.
                if (isSuccess) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("考核计划的汇总规则将同步至当前考核活动，同步之后考核活动上原汇总规则不支持"
                                            + "恢复，确定同步？",
                                    "AssessActivityConfList_1",
                                    "opmc-epa-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            new ConfirmCallBackListener(SYNC_MPRULE, this));
                }
                break;
            case DELETE_ACTIVITY:
                // The list is refreshed whether or not the delete succeeded.
                this.getView().invokeOperation("refresh");
                break;
            case "directadd":
                showDirectAddActivity(isSuccess);
                break;
            default:
                break;
        }
    }

    /**
     * 更新考核活动状态：撤销启动时清空启动日期，撤销结束时清空结束日期
     *
     * @param activityId 考核活动id
     * @param status     活动状态
     */
    private void updataActivityStatus(Long activityId, String status) {
        // Loads the activity, clears the date that matches the status being restored, and saves it
        // back; it is only called from afterDoOperation after a successful cancel operation.
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject activityDynObj = assessActivityApplicationService.queryOne(activityId);
        // Returning to to-be-executed clears the start-up date; returning to executing clears the
        // end date; any other status only updates activitystatus.
        if (HRStringUtils.equals(ActivityStatusEnum.TO_BE_EXECUTE.getValue(), status)) {
            activityDynObj.set("startupdate", null);
        } else if (HRStringUtils.equals(ActivityStatusEnum.EXECUTING.getValue(), status)) {
            activityDynObj.set("enddate", null);
        }
        activityDynObj.set("activitystatus", status);

        assessActivityApplicationService.updateActivityDynObj(activityDynObj);
    }

    private void endActivity(ListSelectedRowCollection col, boolean isSuccess) {
        // The flag is present only after the user confirmed in confirmCallBack, so a plain
        // successful end operation without that confirmation does nothing here.
        if (isSuccess && HRStringUtils.isNotEmpty(this.getPageCache().get(END_ACTIVITY_EXECUTE))) {
            // A new transaction makes ending and filing the activity commit together, or roll back
            // together when either step throws.
            TXHandle txHandle = TX.requiresNew();
            try {
                AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
                // Ending comes before filing; both act on the same single selected activity.
                assessActivityApplicationService.endActivity((Long) col.getPrimaryKeyValues()[0]);
                assessActivityApplicationService.fileActivity((Long) col.getPrimaryKeyValues()[0]);
            } catch (Exception exp) {
                // Rollback is marked before the exception is rethrown; the finally block then
                // closes the handle, which completes the rollback or the commit.
                txHandle.markRollback();
                throw new KDBizException(exp, BosErrorCode.systemError);
            } finally {
                txHandle.close();
            }
            // Reached only when both steps completed without an exception.
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("结束成功", "AssessActivityConfList_2", "opmc-epa-formplugin"));
            this.refreshActivityList();
        }
    }

    private void showStartUpConfirmBox(BeforeDoOperationEventArgs args) {
        // The real start-up operation is cancelled here; it runs later from closedCallBack once
        // the user closes the modal page with a result.
        args.setCancel(true);
        ListSelectedRowCollection col = this.getSelectedRows();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_activitystartup");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Only the first selected key is passed; startUpActivityCheck has already required exactly
        // one row.
        showParameter.setCustomParam("activity_id", col.getPrimaryKeyValues()[0]);
        // The callback id matches the epa_activitystartup branch of closedCallBack, which
        // re-invokes start-up with the systeminvoke option.
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_activitystartup"));
        getView().showForm(showParameter);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "name":
                // The default hyperlink action is cancelled in every handled case; the plugin
                // opens its own process-management page instead.
                args.setCancel(true);
                // A lock held by another user or session stops the click, with checkMutex already
                // having shown who holds it.
                if (checkMutex()) {
                    return;
                }
                if (!this.hasProcessManagePermission()) {
                    return;
                }
                this.showProcessManagePage(args);
                break;
            // The three count columns open the same process-management page, each with a different
            // default status filter.
            case JOINED:
            case HAVE_IN_HAND:
            case COMPLETED:
                args.setCancel(true);
                if (!this.hasProcessManagePermission()) {
                    return;
                }
                // 执行过程管理增加默认过滤
                String assessstaus = "10";
                // Column to filter code: joined keeps "10", in-hand uses "20", completed uses
                // "30"; the code is passed on unchanged as the assessstaus parameter.
                if (HRStringUtils.equals(fieldName, HAVE_IN_HAND)) {
                    assessstaus = "20";
                } else if (HRStringUtils.equals(fieldName, COMPLETED)) {
                    assessstaus = "30";
                }
                // The tab key and label id are fixed values passed through to the
                // process-management page.
                this.showJoinPage("joinedap", "-6", assessstaus);
                break;
            default:
                break;
        }
    }

    private boolean hasProcessManagePermission() {
        // 当前用户权限判断
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        // The permission item is identified by an opaque id string; the check uses the app id the
        // list was opened with for permission checks.
        boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, appId, "epa_activity",
                "37LTQSOQE94P");
        // On a missing permission the user sees an error and the caller stops; callers need not
        // show anything themselves.
        if (!hasPermission) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。",
                            "AssessActivityConfList_3",
                            "opmc-epa-formplugin"));
            return false;
        }
        return true;
    }

    private boolean checkMutex() {
        // 判断是否加锁
        DataMutex dataMutex = DataMutex.create();
        // The lock is looked up by the focused row's primary key turned into a string, within the
        // default_netctrl group of epa_activity.
        Map<String, String> lockInfo = dataMutex.getLockInfo(this.getFocusRowPkId() + "", "default_netctrl",
                "epa_activity");
        String userName;
        // With no lock entry, or an empty one, the method returns false and the caller goes on.
        if (lockInfo != null && lockInfo.size() > 0) {
            Long userId = Long.valueOf(lockInfo.get("userid"));
            String client = lockInfo.get("client");
            String sessionId = lockInfo.get("GLOBALSESSION");

            // A user id of -1 is shown as guest; a real id is resolved to a name through the
            // cached user record, also falling back to guest when that record is missing.
            if (userId == -1L) {
                userName = "guest";
            } else {
                DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
                if (userObj != null) {
                    userName = userObj.getString("name");
                } else {
                    userName = "guest";
                }
            }
            String errorTips;
            // The lock's client entry picks which of two resource keys supplies the message text;
            // both take the user name as their argument.
            if (StringUtils.isNotBlank(client)) {
                errorTips = ResManager.loadKDString(
                        "“%s”正在PC端编辑该记录，请稍后再试或联系系统管理员。", "AssessActivityConfList_4",
                        "opmc-epa-formplugin", userName);
            } else {
                errorTips = ResManager.loadKDString(
                        "“%s”正在PC端编辑该记录，请稍后再试或联系系统管理员。", "AssessActivityConfList_5",
                        "opmc-epa-formplugin", userName);
            }
            // 加锁用户与当前用户及会话相同时直接放过
            if (HRStringUtils.equals(lockInfo.get("userid"), String.valueOf(RequestContext.get().getCurrUserId()))
                    && HRStringUtils.equals(sessionId, RequestContext.get().getGlobalSessionId())) {
                LOG.info("equal session and goal session.");
                return false;
            }

            // The error names the holding user, and true tells the caller to stop.
            this.getView().showErrorNotification(errorTips);
            return true;
        }
        return false;
    }

    private void showBatchAddEvalActivity(boolean isSuccess) {
        if (!isSuccess) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_batchaddactivity");
        // The scheme id this list was opened with is passed on, so the batch form generates
        // activities for that scheme.
        showParameter.setCustomParam("schemeId",
                this.getView().getFormShowParameter().getCustomParam("schemeId"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close is handled in the epa_batchaddactivity branch of closedCallBack, which shows a
        // success tip when the form reports success and always refreshes.
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_batchaddactivity"));
        this.getView().showForm(showParameter);
    }

    private void showAddEvalActivity(boolean isSuccess) {
        if (!isSuccess) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_addevalactivity");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // On close, the epa_addevalactivity branch opens a new activity bill built from the values
        // this form returns.
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_addevalactivity"));
        this.getView().showForm(showParameter);
    }

    private void startUpActivityCheck(BeforeDoOperationEventArgs args) {
        // 获取选中的行信息
        ListSelectedRowCollection col = this.getSelectedRows();
        // Exactly one row must be selected; otherwise a tip is shown and the operation is
        // cancelled.
        if (isNotOnlyOneSelect(col)) {
            args.setCancel(true);
            return;
        }

        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject assessActivity = assessActivityApplicationService.queryOne(col.getPrimaryKeyValues()[0]);

        // The activity may have been deleted since the list was loaded; in that case the operation
        // is cancelled with an error.
        if (HRObjectUtils.isEmpty(assessActivity)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("考核活动已删除", "AssessActivityConfList_7",
                            "opmc-epa-formplugin"));
            args.setCancel(true);
        }
    }

    private void endActivityCheck() {
        // 获取选中的行信息
        ListSelectedRowCollection col = this.getSelectedRows();
        if (isNotOnlyOneSelect(col)) {
            return;
        }
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject assessActivity = assessActivityApplicationService.queryOne(col.getPrimaryKeyValues()[0]);
        ActivityEvaluationObjectApplicationService activityEvaluationObjectApplicationService = new ActivityEvaluationObjectApplicationService();
        // No confirm box is shown when the selection is not exactly one row or the activity no
        // longer exists; beforeDoOperation has already cancelled the operation in any case.
        if (HRObjectUtils.isEmpty(assessActivity)) {
            return;
        }
        // Checks run in order and the first that matches wins: not executing gives a tip and
        // refresh; a true checkEndAssessStatus gives a tip and refresh; otherwise one of two
        // confirm boxes is shown.
        if (!HRStringUtils.equals(assessActivity.getString("activitystatus"),
                ActivityStatusEnum.EXECUTING.getValue())) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("状态为“执行中”的考核活动才能结束。", "AssessActivityConfList_10",
                            "opmc-epa-formplugin"));
            refreshActivityList();
        } else if (assessActivityApplicationService.checkEndAssessStatus((Long) col.getPrimaryKeyValues()[0])) {
            // 结束活动时要检查评估对象是否都‘考核完成’
            this.getView().showTipNotification(
                    ResManager.loadKDString("所有评估对象都“考核完成”，才能结束考核活动。", "AssessActivityConfList_11",
                            "opmc-epa-formplugin"));
            refreshActivityList();
        } else if (!activityEvaluationObjectApplicationService.isExistsEvalObj((Long) col.getPrimaryKeyValues()[0])) {
            this.getView().showConfirm(
                    ResManager.loadKDString("考核活动中没有“参与考核”的评估对象，确定结束？", "AssessActivityConfList_12",
                            "opmc-epa-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(END_ACTIVITY, this));
        } else {
            // Both confirm boxes use END_ACTIVITY as callback id, so either answer is handled by
            // the same branch of confirmCallBack.
            this.getView().showConfirm(
                    ResManager.loadKDString("考核活动将结束，未归档的评估对象将自动归档，确定结束？", "AssessActivityConfList_31",
                            "opmc-epa-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(END_ACTIVITY, this));
        }
    }

    /**
     * Returns true after showing a tip when none or more than one row is selected; false means
     * exactly one row, which callers then read at index 0.
     */
    private boolean isNotOnlyOneSelect(ListSelectedRowCollection col) {
        if (col.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "AssessActivityConfList_14",
                            "opmc-epa-formplugin"));
            return true;
        }
        if (col.size() > 1) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("只允许执行1条数据",
                            "AssessActivityConfList_15",
                            "opmc-epa-formplugin"));
            return true;
        }
        return false;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case END_ACTIVITY:
                // An empty flag means this is the user's click: checks run and the operation is
                // always cancelled. When confirmCallBack has set the flag, the operation runs and
                // afterDoOperation finishes the work.
                if (HRStringUtils.isEmpty(this.getPageCache().get(END_ACTIVITY_EXECUTE))) {
                    this.endActivityCheck();
                    args.setCancel(true);
                }
                break;
            case START_UP_ACTIVITY:
                // The option defaults to "false"; only the re-invocation from closedCallBack sets
                // it to "true", and then the operation runs without being intercepted again.
                String systemInvoke = op.getOption().getVariableValue("systeminvoke", "false");
                if (HRStringUtils.equals(systemInvoke, "true")) {
                    return;
                }
                ListSelectedRowCollection col = this.getSelectedRows();
                // Primary keys arrive as Object and are cast to Long for the local invocation.
                Long[] primaryKeyValues = Arrays.stream(col.getPrimaryKeyValues()).map(x -> (Long) x)
                        .toArray(Long[]::new);
                // Runs the start-up operation on the selected activities through
                // OperationServiceUtil; only when it reports success are the single-row check and
                // the custom start-up page applied.
                OperationResult result = OperationServiceUtil.localInvokeOperation(primaryKeyValues,
                        "epa_activity", START_UP_ACTIVITY, true);
                // 若前置校验通过，则弹出自定义的启动确认页面，替代系统默认提示
                if (result.isSuccess()) {
                    this.startUpActivityCheck(args);
                    if (!args.isCancel()) {
                        this.showStartUpConfirmBox(args);
                    }
                }
                break;
            case CANCEL_START_UP:
                // Cancels the operation when the activity already holds evaluation objects.
                this.cancelStartUpActivity(args);
                break;
            case SYNC_MPRULE:
                // Runs the sync-rule preconditions; any failure cancels the operation, so
                // afterDoOperation never shows the confirm box.
                this.checkCanUpdate(args);
                break;
            default:
                break;
        }
    }

    private void checkCanUpdate(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection rows = this.getSelectedRows();
        // Only the first selected activity is checked and later synced.
        Long activityId = (Long) rows.getPrimaryKeyValues()[0];
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject assessActivity = assessActivityApplicationService.queryOne(activityId);
        DynamicObject scheme = assessActivity.getDynamicObject("scheme");
        // A missing scheme, or one with id 0, means there is no scheme to copy from, so the sync
        // is refused.
        if (scheme == null || scheme.getLong("id") == 0) {
            getView().showErrorNotification(
                    ResManager.loadKDString("未找到考核活动对应的考核计划，同步失败。", "AssessActivityConfList_32",
                            "opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }
        DynamicObject cycleType = scheme.getDynamicObject("cycleType");
        // 考核活动已结束时不允许同步汇总规则
        boolean isEnd = HRStringUtils.equals(assessActivity.getString("activitystatus"),
                ActivityStatusEnum.COMPLETED.getValue());
        if (isEnd) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("考核活动“已结束”，不支持此操作。", "AssessActivityConfList_17",
                            "opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }

        // 是否需要绩效汇总可选项
        boolean isneedmpgenway = scheme.getBoolean("isneedmpgenway");
        // 是否考核指定周期
        boolean isPeriodAssess = scheme.getBoolean("isperiodassess");
        // A summary rule counts only when the scheme has one and also marks summary generation as
        // needed.
        boolean hasMpRule = scheme.get("mprule") != null && isneedmpgenway;
        DynamicObject excutescheme = assessActivity.getDynamicObject("executescheme");
        if (hasMpRule) {
            // With a rule, the scheme must name the time tag that triggers summarizing; without it
            // the sync is refused.
            if (scheme.getDynamicObject("mpsoptimetag") == null) {
                // 考核计划上没有配置汇总的时间标签
                this.getView().showErrorNotification(
                        ResManager.loadKDString("同步汇总规则失败，当前“考核活动”所在“考核计划”上没有配置当前考核周期需"
                                        + "汇总，请检查后重新执行。",
                                "AssessActivityConfList_18",
                                "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
            // The execute scheme's time tag must be the scheme's summary time tag, compared by id;
            // any other tag refuses the sync.
            boolean isMpExcuteScheme =
                    excutescheme.getDynamicObject("timetag").getLong("id") == scheme.getDynamicObject("mpsoptimetag")
                            .getLong("ID");
            if (!isMpExcuteScheme) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("同步汇总规则失败，当前“考核活动”所在“考核计划”上没有配置当前考核周期需"
                                        + "汇总，请检查后重新执行。",
                                "AssessActivityConfList_18",
                                "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
        } else {
            // 没有汇总规则时，执行方案的时间标签需为该周期类型的最后一个时间标签
            TimeTagEntityService timeTagEntityService = new TimeTagEntityService();
            // Without a rule, the execute scheme must use the last time tag of the scheme's cycle
            // type; for tags A, B, C returned in that order, only C passes.
            DynamicObject[] timeTags = timeTagEntityService.queryListByCycleType(cycleType.getLong("ID"));
            DynamicObject lastTimeTag = timeTags[timeTags.length - 1];
            boolean isMpExcuteScheme = excutescheme.getDynamicObject("timetag").getLong("id") == lastTimeTag
                    .getLong("ID");
            if (!isMpExcuteScheme) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("同步汇总规则失败，当前“考核活动”所在“考核计划”上没有配置当前考核周期需"
                                        + "汇总，请检查后重新执行。",
                                "AssessActivityConfList_18",
                                "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
        }
        // A yearly cycle also needs the scheme to assess a specified period; otherwise the same
        // error is shown.
        if (CYCLE_YEAR.longValue() == cycleType.getLong("id") && !isPeriodAssess) {
            // 年度周期且未考核指定周期
            this.getView().showErrorNotification(
                    ResManager.loadKDString("同步汇总规则失败，当前“考核活动”所在“考核计划”上没有配置当前考核周期需"
                                    + "汇总，请检查后重新执行。",
                            "AssessActivityConfList_18",
                            "opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }
        // Objects whose summary is already complete block the sync, since it would replace the
        // rule they were summarized with.
        boolean completed = queryPerfSummaryedObjIdByActivityIdExceptExit(activityId);
        if (completed) {
            // 表示考核活动的“结果汇总>已完成”列表中存在汇总完成的数据，不支持同步汇总规则。
            this.getView().showErrorNotification(
                    ResManager.loadKDString("考核活动的“结果汇总>已完成”列表中存在汇总完成的数据，不支持同"
                                    + "步汇总规则。",
                            "AssessActivityConfList_19",
                            "opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }
        // Any evaluation object of this activity with ressyncstatus "20" blocks the sync.
        QFilter qFilter = new QFilter("ressyncstatus", "=", "20");
        qFilter.and(new QFilter("activity", "=", activityId));
        ActivityEvaluationObjectEntityService actEvalObjEntityService = new ActivityEvaluationObjectEntityService();
        boolean isResyncStatus = actEvalObjEntityService.isExists(new QFilter[] {qFilter});
        if (isResyncStatus) {
            // 考核活动中存在归档状态为“已归档”的评估对象，不支持同步汇总规则。
            this.getView().showErrorNotification(
                    ResManager.loadKDString("考核活动中存在归档状态为“已归档”的评估对象，不支持同"
                                    + "步汇总规则。",
                            "AssessActivityConfList_20",
                            "opmc-epa-formplugin"));
            args.setCancel(true);
        }
    }

    private void cancelStartUpActivity(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection rows = this.getSelectedRows();
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        // Cancel start-up is refused while the activity still holds any evaluation object; the
        // user must delete them first.
        if (actEvalObjManageApplicationService.isExitActivityObjByActivity((Long) rows.getPrimaryKeyValues()[0])) {
            getView().showErrorNotification(
                    ResManager.loadKDString("考核活动中已存在评估对象，可删除评估对象后再撤销启动",
                            "AssessActivityConfList_21",
                            "opmc-epa-formplugin"));
            args.setCancel(true);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Only the delete-activity button is intercepted; other buttons pass through untouched.
        if (DELETE_ACTIVITY.equals(evt.getOperationKey())) {
            ListSelectedRowCollection col = this.getSelectedRows();
            if (isNotOnlyOneSelect(col)) {
                evt.setCancel(true);
            }
            // Every selected activity is loaded and checked, so one executing or completed row
            // cancels the click.
            List<Long> ids = col.stream().map(obj -> (Long) obj.getPrimaryKeyValue()).collect(Collectors.toList());
            AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
            DynamicObject[] activityDynObjArr = assessActivityApplicationService.queryByIds(ids);
            for (DynamicObject activity : activityDynObjArr) {
                // Executing or completed activities cannot be deleted; a to-be-executed row passes
                // and the delete goes ahead.
                if (HRStringUtils.equals(activity.getString("activitystatus"), ActivityStatusEnum.EXECUTING.getValue())
                        || HRStringUtils.equals(activity.getString("activitystatus"), ActivityStatusEnum.COMPLETED.getValue())) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("只可删除状态为待执行的数据", "AssessActivityConfList_22",
                                    "opmc-epa-formplugin"));
                    evt.setCancel(true);
                }
            }
        }
    }

    private void showProcessManagePage(HyperLinkClickArgs args) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_processmanage");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        // The page opens in view status for the focused row's primary key.
        baseShowParameter.setPkId(this.getFocusRowPkId());
        // The page id joins this list's page id, the app id and the row key, so repeated clicks on
        // the same row give the same id.
        baseShowParameter.setPageId(this.getView().getPageId() + this.getView().getFormShowParameter().getAppId()
                + this.getFocusRowPkId());
        BillList billList = this.getControl("billlistap");
        // The tab caption uses the name of the row currently selected in the list control.
        String activityName = billList.getCurrentSelectedRowInfo().getName();
        String caption = String.format(
                ResManager.loadKDString("执行过程管理-%s", "AssessActivityConfList_23",
                        "opmc-epa-formplugin"),
                activityName);
        baseShowParameter.setCaption(caption);
        this.getView().showForm(baseShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Created once for the update branch at the end of the switch.
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        switch (actionId) {
            case "epa_batchaddactivity":
                // 增加考核评估成功提示
                if (returnData instanceof Map) {
                    Map<String, String> returnDataMap = (Map<String, String>) returnData;
                    if (Boolean.TRUE.toString().equals(returnDataMap.get("genActivitySuccess"))) {
                        this.getView().showSuccessNotification(
                                ResManager.loadKDString("生成成功。", "AssessActivityConfList_24",
                                        "opmc-epa-formplugin"));
                    }
                }
                this.refreshActivityList();
                break;
            case "epa_addevalactivity":
                // The add form's returned values seed a new activity bill; the list itself is not
                // refreshed here.
                this.showEvaluationActivity(closedCallBackEvent);
                break;
            case "epa_activity_directadd":
                this.refreshActivityList();
                break;
            // Closing an activity bill opened from this list reloads the rows.
            case "epa_activity":
                this.refreshActivityList();
                break;
            // Result of the background task started by startUpAddEvaluationObjects; every guard
            // below returns early, and then the list is not refreshed.
            case "auto_add_evaluation_objects":
                if (returnData == null) {
                    return;
                }
                if (returnData instanceof Map) {
                    Map<String, Object> returnMap = this.getReturnMap(returnData);
                    if (!returnMap.containsKey("taskinfo")) {
                        return;
                    }
                    String taskInfoStr = (String) returnMap.get("taskinfo");
                    if (StringUtils.isBlank(taskInfoStr)) {
                        return;
                    }
                    // The task info arrives as a JSON string and is turned back into a TaskInfo;
                    // only a finished task with data goes on.
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (!taskInfo.isTaskEnd()) {
                        return;
                    }
                    String data = taskInfo.getData();
                    if (HRStringUtils.isEmpty(data)) {
                        return;
                    }
                    // The task's data is parsed as a JSON object and its success count is read
                    // under the "sucess" key.
                    JSONObject resultDate = JSONObject.parseObject(data);
                    if (!ObjectUtils.isEmpty(resultDate)) {
                        String success = resultDate.get("sucess") + "";
                        String title = ResManager.loadKDString("总数据条数：{0}，添加成功：{1}。",
                                "AssessActivityConfList_25",
                                "opmc-epa-formplugin",
                                success,
                                success);
                        // The message detail comes from this list's own errorMessage custom
                        // parameter.
                        this.getView().showMessage(title,
                                (String) this.getView().getFormShowParameter().getCustomParam("errorMessage"),
                                MessageTypes.Default);
                    }
                }
                this.refreshActivityList();
                break;
            case "epa_activitystartup":
                // A null result means the start-up page closed without confirming, so nothing is
                // started.
                Map<String, Object> result = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (result == null) {
                    return;
                }
                Long activityId = (Long) result.get("activityId");
                OperateOption operateOption = OperateOption.create();
                // Marks the re-invocation so beforeDoOperation lets the start-up operation run
                // instead of opening the page again.
                operateOption.setVariableValue("systeminvoke", "true");
                OperationResult opResult = this.getView().invokeOperation(START_UP_ACTIVITY, operateOption);
                // If the real operation fails, its own result message is left to the user and
                // nothing else happens.
                if (!opResult.isSuccess()) {
                    return;
                }
                // 根据返回的值进行判断
                if (HRStringUtils.equals((String) result.get("data"), "1")) {
                    this.startUpAddEvaluationObjects(activityId);
                } else {
                    // 提示启动成功并且刷新页面
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("启动成功。", "AssessActivityConfList_26",
                                    "opmc-epa-formplugin"));
                    this.refreshActivityList();
                }
                break;
            case ACTIVITY_UPDATE:
                // Looks at the first selected activity; a missing dynamicpermission reference
                // means the upgrade is reported as failed.
                DynamicObject updateActivityDynObj = assessActivityApplicationService.queryOne(this.getSelectedRows().get(0).getPrimaryKeyValue());
                // 查询动态权限是否为空
                if (updateActivityDynObj.getDynamicObject("dynamicpermission") == null) {
                    this.getView().showErrorNotification(ResManager
                            .loadKDString("升级失败，请先联系管理员先升级旧权限数据。",
                                    "AssessActivityConfList_27",
                                    "opmc-epa-formplugin"));
                } else {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("升级成功。", "AssessActivityConfList_28",
                                    "opmc-epa-formplugin"));
                }
                break;
            default:
                break;
        }
    }

    private Map<String, Object> getReturnMap(Object returnData) {
        // A non-map value yields an empty map, so the caller's containsKey check returns early.
        if (returnData instanceof Map) {
            return (Map<String, Object>) returnData;
        }
        return new HashMap<>(16);
    }

    private void showEvaluationActivity(ClosedCallBackEvent closedCallBackEvent) {
        Object viewReturnData = closedCallBackEvent.getReturnData();
        // Only a map result opens the bill; any other close of the add form does nothing.
        if (viewReturnData instanceof Map) {
            Map closeCallBackPara = (Map) viewReturnData;
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("epa_activity");
            // The executescheme, year and activity values from the add form are passed on as
            // custom parameters of the new bill.
            showParameter.setCustomParam("executescheme", closeCallBackPara.get("executescheme"));
            showParameter.setCustomParam("year", closeCallBackPara.get("year"));
            showParameter.setCustomParam("activity", closeCallBackPara.get("activity"));
            showParameter.setBillStatus(BillOperationStatus.ADDNEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Closing the new bill reloads the list through the epa_activity branch of
            // closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, "epa_activity"));
            this.getView().showForm(showParameter);
        }
    }

    private void refreshActivityList() {
        // Invokes the list's refresh operation and then sends the view's pending actions, so the
        // reload reaches the client at once even from inside callbacks.
        this.getView().invokeOperation("refresh");
        this.getView().sendFormAction(this.getView());
    }

    private void showDirectAddActivity(boolean isSuccess) {
        if (!isSuccess) {
            return;
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("epa_activity_directadd");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // 从页面缓存获取组织ID
        String cachedOrgId = this.getPageCache().get(CACHE_FILTER_ORG);
        if (StringUtils.isNotBlank(cachedOrgId)) {
            showParameter.setCustomParam(CUSTOM_PARAM_FILTER_ORG, cachedOrgId);
        }

        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_activity_directadd"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);

        // 检查org.id过滤条件
        Long singleOrgId = null;
        int orgFilterCount = 0;

        // A search without filter parameters is treated as having no organization condition, which
        // clears the cache below.
        List<QFilter> qFilters = args.getFilterParameter() == null ? null : args.getFilterParameter().getQFilters();
        if (qFilters != null) {
            for (QFilter qf : qFilters) {
                // Only conditions on org.id are counted; every other filter is ignored.
                if (!FILTER_ORG_PROPERTY.equals(qf.getProperty())) {
                    continue;
                }
                orgFilterCount++;
                Object value = qf.getValue();

                // A list value counts only with exactly one element. For example, org.id in [100]
                // keeps 100, while org.id in [100, 200] keeps nothing.
                if (value instanceof List) {
                    List<?> values = (List<?>) value;
                    if (values.size() == 1) {
                        singleOrgId = parseLongSafely(values.get(0));
                    } else {
                        singleOrgId = null; // 多个值时不缓存
                    }
                } else {
                    singleOrgId = parseLongSafely(value);
                }
            }
        }

        // 只有单一组织过滤条件时才缓存
        if (orgFilterCount == 1 && singleOrgId != null) {
            this.getPageCache().put(CACHE_FILTER_ORG, singleOrgId.toString());
        } else {
            this.getPageCache().remove(CACHE_FILTER_ORG);
        }
    }

    /**
     * Converts filter values to Long without throwing: Long is returned as is, other Numbers via
     * longValue (5.9 becomes 5), and text is parsed, with blank or non-numeric text giving null.
     */
    private Long parseLongSafely(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Long) {
            return (Long) o;
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        String s = o.toString();
        if (StringUtils.isBlank(s)) {
            return null;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult resultValue = messageBoxClosedEvent.getResult();
        // Only a Yes answer acts; cancelling a box leaves everything unchanged, and the end flag
        // stays unset.
        if (MessageBoxResult.Yes.equals(resultValue)) {
            switch (actionId) {
                case END_ACTIVITY:
                    // The flag must be set before the re-invocation so beforeDoOperation lets the
                    // end operation through and afterDoOperation runs the end and filing.
                    this.getPageCache().put(END_ACTIVITY_EXECUTE, Boolean.TRUE.toString());
                    try {
                        this.getView().invokeOperation(END_ACTIVITY);
                    } finally {
                        this.getPageCache().remove(END_ACTIVITY_EXECUTE);
                    }
                    // Sends the pending view actions so the client sees the outcome of the
                    // re-invoked operation right away.
                    this.getView().sendFormAction(this.getView());
                    break;
                case SYNC_MPRULE:
                    // 当前用户权限判断
                    long currUserId = RequestContext.get().getCurrUserId();
                    String appId = this.getView().getFormShowParameter().getCheckRightAppId();
                    // A second permission check, on a different permission item, happens only
                    // after the user confirms; without it the sync stops with an error.
                    boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, appId, "epa_activity",
                            "485L670VPK5Z");
                    if (!hasPermission) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("无“考核活动”的“同步汇总规则”权限，请联系管理员。",
                                        "AssessActivityConfList_29",
                                        "opmc-epa-formplugin"));
                        return;
                    }
                    // The rule is copied and saved first; the confirm operation is invoked
                    // afterwards.
                    this.updateMPRule();
                    this.getView().invokeOperation("confirm");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Copies the scheme's summary settings onto the first selected activity, replaces or clears
     * its summary rule, clears its data-sync scheme, and saves it.
     */
    private void updateMPRule() {
        ListSelectedRowCollection rows = this.getSelectedRows();
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject activityDynObj = assessActivityApplicationService.queryOne(rows.get(0).getPrimaryKeyValue());
        DynamicObject scheme = activityDynObj.getDynamicObject("scheme");
        // Repeats the scheme check from checkCanUpdate, since the activity is reloaded here after
        // the user has confirmed.
        if (scheme == null || scheme.getLong("id") == 0) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("未找到考核活动对应的考核计划，同步失败。", "AssessActivityConfList_32",
                            "opmc-epa-formplugin"));
            return;
        }
        // The four summary settings are copied so the activity matches its scheme before the rule
        // is decided.
        activityDynObj.set("isgenextmpsop", scheme.get("isgenextmpsop"));
        activityDynObj.set("mpsopcategory", scheme.get("mpsopcategory"));
        activityDynObj.set("mpgenway", scheme.get("mpgenway"));
        activityDynObj.set("isneedmpgenway", scheme.get("isneedmpgenway"));
        MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
        List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);
        mpRuleSetVO.setEntryentities(entryentities);
        // 需要绩效汇总可选项且汇总方式为"1"时，按考核计划的汇总规则生成新规则
        if (scheme.getBoolean("isneedmpgenway") && "1".equals(activityDynObj.getString("mpgenway"))) {
            // The scheme's rule is loaded, turned into a value object through MpRuleUtils, and
            // saved as a new rule that the activity then points to.
            Long ruleId = activityDynObj.getDynamicObject("scheme").getDynamicObject("mprule").getLong("id");
            MpRuleEntityService mpRuleEntityService = new MpRuleEntityService();
            DynamicObject mpRuleDyn = mpRuleEntityService.queryOne(ruleId);
            MpRuleUtils.buildVoByMpRule(mpRuleDyn, mpRuleSetVO, entryentities);
            DynamicObject rule = mpRuleEntityService.saveByVo(mpRuleSetVO, 0L);
            activityDynObj.set("mprule", rule);
        } else {
            // Without summary generation, or with any other mpgenway value, the activity is left
            // with no rule at all.
            activityDynObj.set("mprule", null);
        }

        // 清除取数方案
        PerfSumDomainService perfSumDomainService = new PerfSumDomainService();
        // The activity's existing data-sync scheme is cleared before the save.
        perfSumDomainService.clearPerfSumDataSyncScheme(activityDynObj.getLong("id"));

        // The save happens only after the rule and the data-sync scheme have both been handled;
        // the success tip follows.
        assessActivityApplicationService.saveActivity(new DynamicObject[] {activityDynObj});
        this.getView().showSuccessNotification(
                ResManager.loadKDString("同步汇总规则成功。", "AssessActivityConfList_30",
                        "opmc-epa-formplugin"));
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        // 当前用户对应“考核活动”的范围权限
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        // Fetches the organizations where the current user holds the given permission item on
        // epa_activity, for the app this list was opened with.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "36",
                appId, "epa_activity", "47150e89000000ac");
        LOG.info("=================PermissionServiceHelper.getAllPermOrgs result: {}", result);

        // Users with permission on all organizations see every row; everyone else only sees
        // activities whose org is in their permitted set.
        if (!result.hasAllOrgPerm()) {
            QFilter orgFilter = new QFilter("org", "in", result.getHasPermOrgs());
            evt.getQFilters().add(orgFilter);
        }
    }

    @Override
    public void packageData(PackageDataEvent event) {
        Object source = event.getSource();
        // Only text columns are filled, and only when counts were loaded for the current page.
        if (source instanceof TextColumnDesc && !ObjectUtils.isEmpty(actObjStatusMap)) {
            TextColumnDesc columnDesc = (TextColumnDesc) source;
            // Counts are looked up by the row's activity id; a row with no entry keeps the
            // column's own value.
            ActObjStatBo actObjStatBo = actObjStatusMap.get(event.getRowData().getLong("id"));
            if (!ObjectUtils.isEmpty(actObjStatBo)) {
                // The all, joined, in-hand and completed columns each show the matching count;
                // other text columns are left alone.
                switch (columnDesc.getKey()) {
                    case ALL:
                        event.setFormatValue(actObjStatBo.getAll());
                        break;
                    case JOINED:
                        event.setFormatValue(actObjStatBo.getJoined());
                        break;
                    case HAVE_IN_HAND:
                        event.setFormatValue(actObjStatBo.getHaveInHand());
                        break;
                    case COMPLETED:
                        event.setFormatValue(actObjStatBo.getCompleted());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 父页面为考核计划时，处理无数据页面
        IFormView parentView = this.getView().getParentView();
        // When the list is opened on its own there is no parent, and the empty-data page is never
        // used.
        if (parentView == null) {
            return;
        }
        // The empty-data handling only applies when the list is embedded in an epa_scheme page.
        if (StringUtils.equals(parentView.getFormShowParameter().getFormId(), "epa_scheme")) {
            this.processEmptyDataPage();
        }
    }

    private void processEmptyDataPage() {
        // The schemeId custom parameter is expected whenever the parent is a scheme page.
        long schemeId = (Long) this.getView().getFormShowParameter()
                .getCustomParam("schemeId");
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject[] activityDys = assessActivityApplicationService.queryActivityBySchemeId(schemeId);
        // With no activities the list control is hidden and the empty-data page opens inside
        // flexpanelap1; its page id is cached so it can be closed later.
        if (ObjectUtils.isEmpty(activityDys)) {
            // 没有考核活动时隐藏列表，显示空数据页面
            this.getView().setVisible(Boolean.FALSE, new String[] {"billlistap"});
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_activitylistemppage");
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("flexpanelap1");
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
            this.getView().getPageCache().put(ACTIVITY_LIST_EMP_PAGE, showParameter.getPageId());
        } else {
            // Once activities exist, the stored empty page is closed if it is still open, and the
            // list control is shown again.
            String empPageId = this.getView().getPageCache().get(ACTIVITY_LIST_EMP_PAGE);
            if (!StringUtils.isEmpty(empPageId)) {
                IFormView view = this.getView().getView(empPageId);
                if (view != null) {
                    view.close();
                    // Sends the close action to the client so the empty page disappears at once.
                    this.getView().sendFormAction(view);
                }
            }
            this.getView().setVisible(Boolean.TRUE, new String[] {"billlistap"});
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 设置列表背景色
        BosListUtil.setListBgColor(this.getView(), "#f2f2f2");
    }

    private void showJoinPage(String tabkey, String labid, String assessstaus) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_processmanage");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(this.getFocusRowPkId());
        // The focus row id alone is set as page id first and then replaced by the value set below.
        baseShowParameter.setPageId(this.getFocusRowPkId().toString());
        // The tab key, label id and status filter code go to the process-management page so it
        // opens on the matching tab with its default filter.
        baseShowParameter.setCustomParam("tabkey", tabkey);
        baseShowParameter.setCustomParam("labid", labid);
        baseShowParameter.setCustomParam("assessstaus", assessstaus);
        // This final page id has the same form as the one showProcessManagePage builds, so both
        // paths give the same id for a given row.
        baseShowParameter.setPageId(this.getView().getPageId() + this.getView().getFormShowParameter().getAppId()
                + this.getFocusRowPkId());
        BillList billList = this.getControl("billlistap");
        String activityName = billList.getCurrentSelectedRowInfo().getName();
        String caption = String.format(
                ResManager.loadKDString("执行过程管理-%s", "AssessActivityConfList_23",
                        "opmc-epa-formplugin"),
                activityName);
        baseShowParameter.setCaption(caption);
        this.getView().showForm(baseShowParameter);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        DynamicObjectCollection pageData = event.getPageData();
        // Collects the activity ids on the current page only, so counts are loaded once per page
        // instead of once per row.
        List<Long> activityIds = pageData.stream()
                .map(dyc -> dyc.getLong("id"))
                .collect(Collectors.toList());
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        // Replaces the whole map for each page; packageData reads it while the rows are being
        // formatted.
        actObjStatusMap = actEvalObjManageApplicationService.countActObjStatusByActivityIds(activityIds);
    }

    /**
     * 启动活动添加评估对象
     */
    private void startUpAddEvaluationObjects(Long activityId) {
        Map<String, Object> params = new HashMap<>(16);
        // The background task receives the activity id under activity_id.
        params.put("activity_id", activityId);
        try {
            // 调度后台任务为启动的活动批量添加评估对象
            ActivityDispatchUtils.dispatch(this, params, StartUpActivityAddActObjectTask.class.getName(),
                    ResManager.loadKDString("启动活动", "AssessActivityConfList_16",
                            "opmc-epa-formplugin"),
                    true, "auto_add_evaluation_objects");
        } catch (Exception e) {
            // Any dispatch failure surfaces as a system-error business exception.
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

    /**
     * 查询考核活动中已汇总完成、且考核状态不为“40”的评估对象是否存在
     *
     * @param activityId 考核活动id
     * @return 存在时返回true
     */
    public boolean queryPerfSummaryedObjIdByActivityIdExceptExit(Long activityId) {
        String selectProperties = "actevalobj";
        // Selects record rows of the activity at the summarized node in the summarized status and
        // gathers the evaluation object ids from them.
        QFilter evalObjIdFilter = new QFilter("activity", "=", activityId)
                .and(new QFilter("assessnode", "=",
                        AssessNodeStatusEnum.MPED.getNodeId()))
                .and(new QFilter("nodestatus", "=",
                        AssessNodeStatusEnum.MPED.getStatus()));
        DynamicObject[] actRecords = new ActivityObjRecordEntityService()
                .queryOriginalArray(selectProperties, new QFilter[] {evalObjIdFilter});
        List<Long> actObjIds = Arrays.stream(actRecords)
                .map(item -> item.getLong("actevalobj"))
                .collect(Collectors.toList());
        // Returns true only if at least one of those objects has assessstaus other than "40";
        // objects with "40" never block the sync.
        return new ActivityEvaluationObjectEntityService().isExists(new QFilter[] {
                new QFilter("id", "in", actObjIds),
                new QFilter("assessstaus", "!=", "40")});
    }
}
