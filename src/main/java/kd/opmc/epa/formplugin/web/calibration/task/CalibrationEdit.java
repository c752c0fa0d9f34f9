/*
 * Hosts the page from which a handler works through their merged calibration tasks: a card list on
 * the left and, on the right, the selected task's calibration form embedded in "taskinfoap".
 * preOpenForm works out the calibration group id and task id from either platform-task or custom
 * parameters. It cancels the opening unless the task belongs to the current user, has a live
 * status and still has its group. afterCreateNewData fills the header fields and one card row per
 * merged task. afterBindData sorts the rows and opens the card for the task the page was opened
 * with. Card clicks and the "refreshentry" operation re-run showTaskInfo. When the chosen task is
 * no longer valid, showTaskInfo rebuilds the list around the first valid task, or closes the page
 * and notifies the parent.
 */
package kd.opmc.epa.formplugin.web.calibration.task;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupEntityService;
import kd.opmc.epa.formplugin.web.utils.permission.CommonUtils;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.CalibrationFlowRunDomainService;

public final class CalibrationEdit extends AbstractBasePlugIn {
    private static final Log LOG = LogFactory.getLog(CalibrationEdit.class);
    /**
     * Task status codes that count as live. The same list drives the open check, the entry query
     * filter, validateTaskStatus and the fallback search in showTaskInfo.
     */
    public static final List<String> DISPLAY_TASK_STATUS_LIST = Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),

            FlowRuTaskStatusEnum.PROCESSING.getCode(),
            FlowRuTaskStatusEnum.PROCESSED.getCode(),
            FlowRuTaskStatusEnum.RETURNED.getCode());

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //校验是否有权限拉起审批
        CommonUtils.setHasRightForPlatformTask(e);

        // Validation uses the raw parameters, because the model is not yet created at this point.
        FormShowParameter formShowParameter = e.getFormShowParameter();

        // pkId 为空时，从平台任务的单据主键获取
        String calibGroupIdStr = (String) formShowParameter.getCustomParam("pkId");
        // The bill primary key is used only when pkId is absent and the page was opened from a
        // platform task; in that case the show parameter is assumed to be a BillShowParameter.
        if (calibGroupIdStr == null) {
            String isFromPlatformTask = (String) formShowParameter.getCustomParam("isFromPlatformTask");
            if ("1".equals(isFromPlatformTask)) {
                BillShowParameter billShowParameter = (BillShowParameter) formShowParameter;
                calibGroupIdStr = (String) billShowParameter.getPkId();
            }
        }

        // data from platform task ?
        String taskIdStr = "";
        // Platform-task openings carry the task id as "perfTaskId" and other openings carry it as
        // "taskId"; getTaskId repeats this rule later.
        String isFromPlatformTask = (String) formShowParameter.getCustomParam("isFromPlatformTask");
        if ("1".equals(isFromPlatformTask)) {
            taskIdStr = (String) formShowParameter.getCustomParam("perfTaskId");
        } else {
            taskIdStr = (String) formShowParameter.getCustomParam("taskId");
        }

        LOG.info("calibGroupId-->{}, taskId-->{}", calibGroupIdStr, taskIdStr);
        // Both ids must be non-empty, otherwise the opening is cancelled with the parameter-error
        // message.
        if (!HRStringUtils.isEmpty(calibGroupIdStr) && !HRStringUtils.isEmpty(taskIdStr)) {
            DynamicObject taskDyn = new FlowRuTaskEntityService().queryOne(Long.valueOf(taskIdStr));

            // 校准任务可能转给别人了,需要判断当前处理人
            if (taskDyn != null && taskDyn.getLong("handler.id") != UserServiceHelper.getCurrentUserId()) {
                // 该任务已失效或不属于当前处理人。
                e.setCancelMessage(
                        ResManager.loadKDString("该任务已失效或不属于当前处理人。",
                                "CalibrationEdit_5", "opmc-epa-formplugin"));
                e.setCancel(true);
                return;
            }

            // A null task or a status outside DISPLAY_TASK_STATUS_LIST both end in the "task
            // invalid" cancellation.
            if (taskDyn != null && DISPLAY_TASK_STATUS_LIST.contains(taskDyn.getString("taskstatus"))) {
                // 校准分组
                DynamicObject calibGroupDyn = new CalibGroupEntityService().queryOne(Long.valueOf(calibGroupIdStr));

                // There is no return here, but nothing follows in the method, so the cancellation
                // stands.
                if (calibGroupDyn == null) {
                    // 校准任务对应的校准组已被删除。
                    e.setCancelMessage(ResManager.loadKDString("校准任务对应的校准组已被删除。", "CalibrationEdit_2",
                            "opmc-epa-formplugin"));
                    e.setCancel(true);
                }
            } else {
                // 校准任务已失效。
                e.setCancelMessage(ResManager.loadKDString("校准任务已失效。", "CalibrationEdit_1",
                        "opmc-epa-formplugin"));
                e.setCancel(true);
                return;
            }
        } else {
            // 消息参数异常，请联系管理员。
            e.setCancelMessage(ResManager.loadKDString("消息参数异常，请联系管理员。", "CalibrationEdit_0",
                    "opmc-epa-formplugin"));
            e.setCancel(true);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both keys get click listeners, but click only acts on "cardentryflexpanelap".
        this.addClickListeners("cardentryflexpanelap", "entryentity");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Header fields are set before the entries; both read the same show parameters.
        initBaseData();
        String taskId = getTaskId();

        initEntryEntity(taskId);
    }

    public void initBaseData() {
        // Both values are stored as the raw string ids resolved by getTaskId and getCalibGroupId.
        getModel().setValue("msgtask", getTaskId());
        getModel().setValue("msgcalibgroup", getCalibGroupId());
    }

    public void initEntryEntity(String taskId) {
        // A null task id leaves the existing rows untouched.
        if (taskId != null) {
            // 清除entryentity分录
            getModel().deleteEntryData("entryentity");

            //获取当前节点同处理人的所有校准任务
            QFilter taskStatusFilter = new QFilter("taskstatus", "in", DISPLAY_TASK_STATUS_LIST);
            // Only tasks that are live and handled by the current user are merged into the list.
            taskStatusFilter.and("handler", "=", RequestContext.get().getCurrUserId());
            // Each map value is a list of task maps whose "taskId" and "actEvaObjId" entries fill
            // the rutask and calibgroup columns.
            Map<String, List<Map<String, Object>>> calibrationMergeTask = new CalibrationFlowRunDomainService().getCalibrationMergeTask(Long.valueOf(taskId), taskStatusFilter);

            if (calibrationMergeTask != null && calibrationMergeTask.size() > 0) {
                for (Map.Entry<String, List<Map<String, Object>>> entry : calibrationMergeTask.entrySet()) {
                    List<Map<String, Object>> sameActivityAndHandleTaskList = entry.getValue();
                    //根据节点&&相同处理人的合并任务列表非空时，创建对应的分录行。
                    if (CollectionUtils.isNotEmpty(sameActivityAndHandleTaskList)) {
                        // Rows are appended after the earlier groups' rows and then filled by index, so
                        // row startRow + i gets the i-th task. For example, 3 tasks after 2 rows fill rows 2, 3 and 4.
                        int startRow = getModel().getEntryRowCount("entryentity");
                        getModel().batchCreateNewEntryRow("entryentity", sameActivityAndHandleTaskList.size());
                        for (int i = 0; i < sameActivityAndHandleTaskList.size(); i++) {
                            Map<String, Object> taskMap = sameActivityAndHandleTaskList.get(i);
                            getModel().setValue("rutask", taskMap.get("taskId"), startRow + i);
                            getModel().setValue("calibgroup", taskMap.get("actEvaObjId"), startRow + i);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setFormTitle(
                new LocaleString(ResManager.loadKDString("绩效校准任务", "CalibrationEdit_3", "opmc-epa-formplugin")));

        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        // An empty entry list means no live merged task remains, so binding stops with a business
        // exception instead of showing an empty page.
        if (CollectionUtils.isEmpty(entryEntity)) {
            //校准任务已失效。
            throw new KDBizException(
                    ResManager.loadKDString("校准任务已失效。", "CalibrationEdit_1", "opmc-epa-formplugin"));
        }

        // With a single task, the left card panel is hidden and no sorting is needed.
        if (entryEntity.size() == 1) {
            getView().setVisible(false, "leftap");
        } else {
            reloadEntryEntity();
        }

        // selecct card by task id
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            long taskId = entry.getLong("rutask.id");

            // Only the row whose task matches the opening task id gets selected and displayed; if
            // no row matches, no task form is embedded.
            if (taskId == Long.parseLong(getTaskId())) {
                CardEntry control = (CardEntry) getControl("entryentity");
                control.selectCard(i);
                showTaskInfo(i);
            }
        }

    }

    /**
     * 按任务状态排序，状态为空的优先；
     * 任务状态相同时，以createtime靠前优先；
     */
    public void reloadEntryEntity() {
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        // The existing javadoc gives the ordering rules. Example: two rows with the same status,
        // created on the 1st and the 5th, sort 1st then 5th, and a row with no createtime sorts
        // ahead of both. Two non-empty but different statuses are ordered by comparing their code
        // strings.
        entryEntity.sort((a, b) -> {
            int result = 0;
            String taskStatusA = a.getString("rutask.taskstatus");
            String taskStatusB = b.getString("rutask.taskstatus");

            if (HRStringUtils.equals(taskStatusA, taskStatusB)) {
                Date dateA = a.getDate("rutask.createtime");
                Date dateB = b.getDate("rutask.createtime");

                if (dateA != null && dateB != null) {
                    result = dateA.compareTo(dateB);
                } else if (dateA == null) {
                    result = dateB == null ? 0 : -1;
                } else if (dateB == null) {
                    result = 1;
                }
            } else {
                if(HRStringUtils.isNotEmpty(taskStatusA) && HRStringUtils.isNotEmpty(taskStatusB)){
                    result = taskStatusA.compareTo(taskStatusB);
                }else if(!HRStringUtils.isNotEmpty(taskStatusA)){
                    result = -1;
                }else{
                    result = 1;
                }
            }
            return result;
        });
        // The sorted collection is written back and the control refreshed so the cards show in the
        // new order.
        getModel().setValue("entryentity", entryEntity);
        getView().updateView("entryentity");
    }

    private void showTaskInfo(int rowIndex) {
        this.showTaskInfo(rowIndex, false);
    }

    private void showTaskInfo(int rowIndex, boolean silent) {
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // An out-of-range index does nothing.
        if (rowIndex < entryEntity.size()) {
            DynamicObject entry = entryEntity.get(rowIndex);

            long curTaskId = entry.getLong("rutask.id");
            // The task status is read fresh from storage, so a status change since the list was
            // built is caught here.
            if (validateTaskStatus(curTaskId, silent)) {
                FormShowParameter formShowParameter = new FormShowParameter();
                // The embedded form gets the same pkId/taskId pair that preOpenForm expects, taken
                // from the selected row.
                formShowParameter.setCustomParam("pkId", String.valueOf(entry.getLong("calibgroup.id")));
                formShowParameter.setCustomParam("taskId", String.valueOf(curTaskId));
                formShowParameter.setFormId("epa_calibration_task");
                formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                formShowParameter.getOpenStyle().setTargetKey("taskinfoap");
                formShowParameter.setHasRight(true);
                // The embedded form opens in the same status as this page, and the platform-task
                // rights decision is copied to it.
                formShowParameter.setStatus(getView().getFormShowParameter().getStatus());
                CommonUtils.setHasRightForPlatformTask(getView().getFormShowParameter(), formShowParameter);
                getView().showForm(formShowParameter);
                // The card is reselected after the refresh so that the highlighted card matches
                // the embedded task.
                getView().updateView("entryentity");
                CardEntry cardEntry = (CardEntry) this.getView().getControl("entryentity");
                cardEntry.selectCard(rowIndex);
            } else {

                // Fallback: all listed tasks are reloaded to look for one that is still live and
                // owned by the current user.
                List<Long> taskIdList =
                        entryEntity.stream().map(item -> item.getLong("rutask.id")).collect(Collectors.toList());

                DynamicObject[] ruTaskDyns = new FlowRuTaskEntityService().queryTaskByPks(taskIdList);

                if (ruTaskDyns == null) {
                    ruTaskDyns = new DynamicObject[0];
                }

                for (DynamicObject ruTaskDyn : ruTaskDyns) {
                    String taskStatus = ruTaskDyn.getString("taskstatus");
                    long handlerId = ruTaskDyn.getLong("handler.id");

                    // 校准任务仍有效且属于当前处理人
                    if (DISPLAY_TASK_STATUS_LIST.contains(taskStatus)
                            && UserServiceHelper.getCurrentUserId() == handlerId) {

                        // 存在满足条件的校准任务，默认使用第一个
                        initEntryEntity(String.valueOf(ruTaskDyn.getLong("id")));
                        reloadEntryEntity();

                        // selectFirstCard
                        CardEntry cardEntry = (CardEntry) this.getView().getControl("entryentity");
                        cardEntry.selectCard(0);
                        showTaskInfo(0);
                        return;
                    }
                }

                // No qualifying task remains. If there is a parent, it gets the tip unless silent,
                // and this page closes; without a parent, nothing further happens.
                IFormView parentView = getView().getParentView();
                if (parentView != null) {
                    // 校准任务已失效。
                    if (!silent) {
                        parentView.showTipNotification(
                                ResManager.loadKDString("校准任务已失效。", "CalibrationEdit_4", "opmc-epa-formplugin"),
                                5000);
                    }

                    // The parent's queued tip is sent to the client before this page closes.
                    this.getView().sendFormAction(parentView);
                    this.getView().close();
                }
            }
        }

    }

    public boolean validateTaskStatus(Long curTaskId) {
        return this.validateTaskStatus(curTaskId, false);
    }

    /**
     * The status check comes first, so a task that has both expired and changed hands reports only
     * the expiry tip. Silent mode suppresses the tips but returns the same result.
     */
    public boolean validateTaskStatus(Long curTaskId, boolean silent) {
        DynamicObject curTaskDyn = new FlowRuTaskEntityService().queryOne(curTaskId);

        String taskStatus = curTaskDyn == null ? null : curTaskDyn.getString("taskstatus");
        if (!DISPLAY_TASK_STATUS_LIST.contains(taskStatus)) {
            if (!silent) {
                getView().showTipNotification(
                        ResManager.loadKDString("校准任务已失效。", "CalibrationEdit_4", "opmc-epa-formplugin"));
            }
            return false;
        }

        // 校准任务处理人已变更
        if (UserServiceHelper.getCurrentUserId() != curTaskDyn.getLong("handler.id")) {
            if (!silent) {
                getView().showTipNotification(ResManager.loadKDString("校准任务处理人已变更，如有疑问请联系管理员。", "CalibrationTaskEdit_18",
                        "opmc-epa-formplugin"));
            }
            return false;
        }

        return true;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();

        // Clicks on "entryentity" itself are ignored here.
        if (StringUtils.equals(source.getKey(), "cardentryflexpanelap")) {
            CardEntry cardEntry = (CardEntry) this.getView().getControl("entryentity");
            int selectRow = cardEntry.getSelectRows()[0];

            // showTaskInfo may rebuild the list and select card 0, so the selected row is read
            // again afterwards and reselected after the view refresh.
            showTaskInfo(selectRow);
            selectRow = cardEntry.getSelectRows()[0];

            getView().updateView("entryentity");
            cardEntry.selectCard(selectRow);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // "refreshentry" re-checks the selected card silently. Invalid tasks still trigger the
        // fallback or closing, but without tips.
        if (HRStringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "refreshentry")) {

            CardEntry cardEntry = (CardEntry) this.getView().getControl("entryentity");
            int selectRow = cardEntry.getSelectRows()[0];
            showTaskInfo(selectRow, true);
        }
    }

    private String getTaskId() {
        // This is the same rule preOpenForm applies to pick the task id parameter.
        String isFromPlatformTask = (String) getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
        if ("1".equals(isFromPlatformTask)) {
            return (String) getView().getFormShowParameter().getCustomParam("perfTaskId");
        }
        return (String) getView().getFormShowParameter().getCustomParam("taskId");
    }

    private String getCalibGroupId() {
        String pkId = (String) getView().getFormShowParameter().getCustomParam("pkId");
        // This is the same fallback preOpenForm uses: the bill primary key is used only for
        // platform-task openings that lack pkId. Otherwise the result may be null.
        if (pkId == null) {
            String isFromPlatformTask = (String) getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
            if ("1".equals(isFromPlatformTask)) {
                BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
                pkId = (String) billShowParameter.getPkId();
            }
        }
        return pkId;
    }
}
