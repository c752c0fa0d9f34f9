/*
 * Runs when a task's handlers change. It expires the evaluation object's confirmation to-dos that
 * PSSTodoMsgService holds for users who are no longer among the current approvers. It then builds
 * one to-do map for each approver who had no unexpired to-do and syncs them to PSS in one batch. The
 * business key serves both as the evaluation object id and as each to-do's relateId. Any exception
 * is logged and rethrown.
 */
package kd.opmc.epa.formplugin.web.workflow;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.external.pss.impl.PSSTodoMsgService;
import kd.opmc.pbs.business.domain.workflow.utils.TodoMsgUtils;

/**
 * 发送提示给审批人-handler_changed
 */
public class HandlerChangedWorkflowPlugin implements IWorkflowPlugin {
    private static final Log LOGGER = LogFactory.getLog(HandlerChangedWorkflowPlugin.class);

    /**
     * 处理人变更时，失效原确认待办并给新增的处理人同步待办到PSS
     */
    @Override
    public void notify(AgentExecution execution) {
        IWorkflowPlugin.super.notify(execution);
        String actEvalObjId = execution.getBusinessKey();
        // A null approver list is treated as empty, so the copy and the loop below never see null.
        List<Long> currentApprover = execution.getCurrentApprover() == null ? new ArrayList<>(10)
                                                                            : execution.getCurrentApprover();
        try {
            List<Long> newAddApproverIds = new ArrayList<>(10);
            // Copied so that removing existing holders leaves currentApprover untouched; the
            // expiry call still needs the full list.
            newAddApproverIds.addAll(currentApprover);

            PSSTodoMsgService pssTodoMsgService = new PSSTodoMsgService();
            /*
                剔除已有待办的处理人，避免重复发送
             */
            Set<Long> confirmTodoMsgNoExpireHandlers = pssTodoMsgService.getConfirmTodoMsgTodoHandlers(actEvalObjId);
            if (confirmTodoMsgNoExpireHandlers != null) {
                // For example, current approvers [1,2,3] with a to-do already held by 2 leave
                // [1,3] to receive new to-dos, while all three are passed to the expiry.
                newAddApproverIds.removeAll(confirmTodoMsgNoExpireHandlers);
            }
            /*
                按考评对象和当前处理人失效确认待办
             */
            pssTodoMsgService.expireConfirmTodoMsgByObjAndHandlerId(actEvalObjId, currentApprover);

            String businessKey = execution.getBusinessKey();
            String entityNumber = execution.getEntityNumber();
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
            DynamicObject evalObjDyn = serviceHelper.queryOne(businessKey);
            // The task id feeds the PC link, so the to-do opens this approval task.
            Long taskId = execution.getCurrentTask().getId();
            /*
                给新增的处理人发送待办
             */
            List<Map<String, Object>> todoMsgList = new ArrayList<>(10);
            for (Long receiver : newAddApproverIds) {
                LocaleString nodeNameLocaleString =
                        TodoMsgUtils.getLocaleString(execution.getCurrentTask().getName());

                Map<String, String> nodeName = TodoMsgUtils.getEnabledLangMap("");
                TodoMsgUtils.mergeMultipleMaps(nodeName, new Map[]{nodeNameLocaleString});

                Map<String, String> taskName =
                        TodoMsgUtils.buildTaskName(evalObjDyn, false, "", nodeNameLocaleString);

                Map<String, Object> todoMsg = new HashMap<>(16);
                todoMsg.put("taskName", taskName);
                todoMsg.put("nodeName", nodeName);

                todoMsg.put("relateId", businessKey);
                todoMsg.put("taskType", "1008");
                // sender is left out when no record matched the business key.
                if (evalObjDyn != null) {
                    todoMsg.put("sender", evalObjDyn.getLong("reslauncher.id"));
                }
                todoMsg.put("createTime", new Date());
                todoMsg.put("modifyTime", new Date());
                // processor holds the receiver's user id as a string, with one map per receiver.
                todoMsg.put("processor", receiver + "");
                todoMsg.put("remark", "");

                //跳转待办地址-PC端
                Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(3);
                urlParams.put("formId", "wf_approvalpage_bac");
                urlParams.put("taskId", String.valueOf(taskId));
                urlParams.put("type", "toHandle");
                todoMsg.put("pcUrl", TodoMsgUtils.buildURL(urlParams));

                todoMsg.put("taskStatus", "0");
                todoMsg.put("appName", "10");

                todoMsg.put("source", "2");
                todoMsg.put("updateFlag", "0");

                todoMsgList.add(todoMsg);
            }
            // Skipped when every current approver already had a to-do, so PSS is not called with
            // an empty batch.
            if (!todoMsgList.isEmpty()) {
                TodoMsgUtils.syncTodoMsgToPSS(todoMsgList);
            }
        } catch (Exception ee) {
            LOGGER.error("HandlerChangedWorkflowPlugin has error", ee);
            // Rethrown after logging so the workflow engine sees the failure.
            throw ee;
        }
    }

}
