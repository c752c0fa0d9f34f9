/*
 * Routes an indicator task entry to the right editing form and blocks entries whose tasks the
 * current user can no longer handle. preOpenForm cancels the open when a batch task id yields no
 * tasks for the current user. After data binding, afterBindData picks a target and shows it inside
 * the "indicatorap" container. A direct taskId opens epa_indicator_single. A batch with one task
 * opens that task. A batch with several tasks opens epa_indicatorworkbench. Every target goes
 * through showForm, which copies the status parameter and applies the wftask app id.
 * getCurrentsUserTaskList is the task query shared by both events.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.formplugin.web.utils.permission.CommonUtils;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

public final class IndicatorMsgPlugin extends HRDataBaseEdit {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter parameter = e.getFormShowParameter();
        //其他系统待办进入
        CommonUtils.setHasRightForPlatformTask(e);
        //多人工作台
        Object batchTaskIdObj = parameter.getCustomParam("batchTaskId");
        if (batchTaskIdObj != null) {
            // The batchTaskId custom parameter must be a String holding a decimal number. Any
            // other type fails the cast, and non-numeric text makes parseLong throw.
            Long batchTaskId = Long.parseLong((String) batchTaskIdObj);
            List<Map<String, Object>> taskList = getCurrentsUserTaskList(batchTaskId);
            // An empty result means no task in an allowed status is assigned to the current user,
            // so the form is refused before it opens.
            if (ObjectUtils.isEmpty(taskList)) {
                e.setCancel(true);
                e.setCancelMessage(
                        ResManager.loadKDString("\u8be5\u4efb\u52a1\u5df2\u5931\u6548\u6216\u4e0d\u5c5e\u4e8e\u5f53\u524d\u5904\u7406\u4eba\u3002", "IndicatorMsgPlugin_0", "opmc-epa-formplugin",
                                new Object[0]));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object taskId = formShowParameter.getCustomParam("taskId");
        Object evalObjId = formShowParameter.getCustomParam("mask");
        Object batchTaskId = formShowParameter.getCustomParam("batchTaskId");
        String isFromPssToDo = (String) formShowParameter.getCustomParam("isFromPssToDo");
        // isFromTask is true only for platform to-do entries. Those entries skip the direct-taskId
        // branch, so they open something only when a batchTaskId is also present.
        boolean isFromTask = false;
        String isFromPlatformTask = (String) formShowParameter.getCustomParam("isFromPlatformTask");
        //来自其他系统待办
        if ("1".equals(isFromPlatformTask)) {
            isFromTask = true;
        }
        //1.来自我的待办则直接打开表单
        if (!ObjectUtils.isEmpty(taskId) && !isFromTask) {
            BaseShowParameter show = new BaseShowParameter();
            show.setFormId("epa_indicator_single");
            show.setPkId(formShowParameter.getCustomParam("pkId"));
            show.setCustomParam("taskId", taskId);
            show.setCustomParam("isCtrlPermission", Boolean.TRUE);
            show.setStatus(OperationStatus.EDIT);
            show.getOpenStyle().setShowType(ShowType.InContainer);
            show.getOpenStyle().setTargetKey("indicatorap");
            show.setHasRight(true);
            show.setCustomParam("isFromPssToDo", isFromPssToDo);
            show.setCustomParam("isFromPlatformTask", isFromPlatformTask);
            if ("true".equals(isFromPssToDo) || "1".equals(isFromPlatformTask)) {
                show.setAppId("wftask");
            }
            showForm(show);
            //2.来自多人处理工作台
        } else if (!ObjectUtils.isEmpty(batchTaskId)) {
            // The lookup is repeated here because the preOpenForm result is not kept. It also
            // covers a host form that is already open when tasks change.
            List<Map<String, Object>> maps = getCurrentsUserTaskList(Long.parseLong((String) batchTaskId));
            if (ObjectUtils.isEmpty(maps)) {
                String tips = ResManager.loadKDString("\u8be5\u4efb\u52a1\u5df2\u5931\u6548\u6216\u4e0d\u5c5e\u4e8e\u5f53\u524d\u5904\u7406\u4eba\u3002", "IndicatorMsgPlugin_1", "opmc-epa-formplugin",
                        new Object[0]);
                // The tip goes to the parent and sendFormAction pushes it to the client, because
                // this view is closed right after and would take its own notification with it.
                if (getView().getParentView() != null) {
                    getView().getParentView().showTipNotification(tips);
                    getView().sendFormAction(getView().getParentView());
                } else {
                    getView().showTipNotification(tips);
                }
                getView().close();
                return;
            }
            // With exactly one task, the pk is that row's actEvalObjId and its taskId is passed
            // on. For example, a batch resolving to a single row opens the single form for that
            // evaluation object.
            if (maps.size() == 1) {
                BaseShowParameter show = new BaseShowParameter();
                show.setFormId("epa_indicator_single");
                show.setPkId(maps.get(0).get("actEvaObjId"));
                show.setCustomParam("taskId", maps.get(0).get("taskId"));
                show.setCustomParam("isCtrlPermission", Boolean.TRUE);
                show.setStatus(OperationStatus.EDIT);
                show.getOpenStyle().setShowType(ShowType.InContainer);
                show.getOpenStyle().setTargetKey("indicatorap");
                show.setHasRight(true);
                show.setCustomParam("isFromPssToDo", isFromPssToDo);
                show.setCustomParam("isFromPlatformTask", isFromPlatformTask);
                if ("true".equals(isFromPssToDo) || "1".equals(isFromPlatformTask)) {
                    show.setAppId("wftask");
                }
                showForm(show);
            } else {
                // A plain FormShowParameter is used because the workbench receives a task list
                // rather than one record pk.
                FormShowParameter show = new FormShowParameter();
                show.setFormId("epa_indicatorworkbench");
                //多个任务打开多人处理工作台的动态表单
                show.setCustomParam("batchTaskId", batchTaskId);
                //评估对象id
                show.setCustomParam("evalObjId", evalObjId);
                // The task maps are Base64-serialized so the whole list fits into one custom
                // parameter. The workbench must deserialize it with the matching utility.
                show.setCustomParam("maps", SerializationUtils.serializeToBase64(maps));
                show.setStatus(OperationStatus.EDIT);
                show.getOpenStyle().setShowType(ShowType.InContainer);
                show.getOpenStyle().setTargetKey("indicatorap");
                show.setHasRight(true);
                show.setCustomParam("isFromPssToDo", isFromPssToDo);
                show.setCustomParam("isFromPlatformTask", isFromPlatformTask);
                if ("true".equals(isFromPssToDo) || "1".equals(isFromPlatformTask)) {
                    show.setAppId("wftask");
                }
                showForm(show);
            }
        }
    }

    /**
     * 根据批量任务单信息获取当前用户的任务
     */
    private List<Map<String, Object>> getCurrentsUserTaskList(Long batchTaskId) {
        // Only tasks in WAITING, PROCESSING, PROCESSED or RETURNED status count, so tasks in any
        // other status, such as expired ones, are treated as gone.
        QFilter taskStatusFilter = new QFilter("taskstatus", "in", Arrays
                .asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(),
                        FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode()));
        // The handler filter limits results to the logged-in user, which gives the "not the
        // current handler" rejection.
        taskStatusFilter.and("handler", "=", Long.valueOf(RequestContext.get().getCurrUserId()));
        FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = new FlowRuSecondDomainService();
        return FLOW_RU_SECOND_DOMAIN_SERVICE.getBatchTaskDetails(batchTaskId, taskStatusFilter);
    }

    /**
     * Every target form goes through here so that status and app id are set the same way whichever
     * branch built the parameter.
     */
    private void showForm(FormShowParameter showParameter) {
        showParameter.setCustomParam("status",
                this.getView().getFormShowParameter().getCustomParam("status"));
        String isFromPlatformTask = (String) this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
        // For platform to-do entries the caller supplies the state as dealstatus, so it overwrites
        // the status copied just above.
        if ("1".equals(isFromPlatformTask)) {
            showParameter.setCustomParam("status",
                    this.getView().getFormShowParameter().getCustomParam("dealstatus"));
        }
        String isFromPssToDo = (String) this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
        if ("true".equals(isFromPssToDo) || "1".equals(isFromPlatformTask)) {
            showParameter.setAppId("wftask");
        }
        this.getView().showForm(showParameter);
    }

}
