package kd.opmc.epa.formplugin.web.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.utils.TodoMsgUtils;

public class ConfirmAgreeWorkflowPlugin implements IWorkflowPlugin {

    private static final Log LOGGER = LogFactory.getLog(ConfirmAgreeWorkflowPlugin.class);

    @Override
    public void notify(AgentExecution execution) {
        String businessKey = execution.getBusinessKey();
        String entityNumber = execution.getEntityNumber();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        // The entity number comes from the execution, so this plugin works for whichever entity
        // the process is bound to.
        DynamicObject evalObjDyn = serviceHelper.queryOne(businessKey);
        // 同步待办到PSS
        TodoMsgUtils.syncTodoMsgToPSS(evalObjDyn, "1");
    }
}
