/*
 * Runs when the workflow calls notify. It turns the current task's auditMessage variable, a JSON
 * object of string pairs, into a multilingual description and writes it onto the record found by
 * the business key. It then runs the confirm_disagree operation on that record with permission
 * checks skipped. A failed operation is logged and rethrown as KDBizException, so the workflow
 * step fails instead of continuing silently.
 */
package kd.opmc.epa.formplugin.web.workflow;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ListUtils;

/**
 * 审批不同意后置处理：将审批意见写入考评对象的说明，并执行confirm_disagree操作
 */
@SuppressWarnings("all")
public class ConfirmDisagreeWorkflowPlugin implements IWorkflowPlugin {

    private static final Log log = LogFactory.getLog(ConfirmDisagreeWorkflowPlugin.class);

    @Override
    public void notify(AgentExecution execution) {
        String auditMessage = (String) execution.getCurrentTask().getVariable("auditMessage");
        // Starts empty so that a missing or blank auditMessage gives an empty description instead
        // of parsing nothing.
        Map<String, String> descriptionMap = new HashMap<>(16);
        if (!HRStringUtils.isEmpty(auditMessage)) {
            // Expects a JSON object with string keys and values; each pair is copied into the
            // LocaleString below as one language entry.
            descriptionMap = JSONObject.parseObject(auditMessage, HashMap.class);
        }
        ILocaleString description = new LocaleString();
        description.putAll(descriptionMap);
        String businessKey = execution.getBusinessKey();
        String entityNumber = execution.getEntityNumber();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        DynamicObject evalObjDyn = serviceHelper.queryOne(businessKey);
        evalObjDyn.set("description", description);
        OperationServiceImpl operationService = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        // 跳过权限校验
        operateOption.setVariableValue("ishasright",  "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        // Runs locally on the in-memory object, so the description set above travels with the
        // confirm_disagree operation.
        OperationResult operationResult =
            operationService.localInvokeOperation("confirm_disagree", new DynamicObject[] {evalObjDyn}, operateOption);
        if (!operationResult.isSuccess()) {
            String operationResultErrorMes = ListUtils.getOperationResultErrorMes(operationResult);
            log.error(operationResultErrorMes);
            throw new KDBizException(operationResultErrorMes);
        }
    }
}
