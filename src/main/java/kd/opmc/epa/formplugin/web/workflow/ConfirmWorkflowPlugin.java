/*
 * Computes the single approver for a workflow node. The business key is parsed as the id of an
 * activity evaluation object, and that object's employee is mapped to an enabled user through
 * OPMCEmployeeServiceImpl. A blank key, a missing record or an employee with no enabled user each
 * return an empty list instead of throwing.
 */
package kd.opmc.epa.formplugin.web.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.pbs.business.external.hrpi.impl.OPMCEmployeeServiceImpl;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 审批节点参与人计算：取考评对象员工对应的启用用户作为审批人
 */
@SuppressWarnings("all")
public class ConfirmWorkflowPlugin implements IWorkflowPlugin {

    private static final Log LOGGER = LogFactory.getLog(ConfirmWorkflowPlugin.class);

    @Override
    public List<Long> calcUserIds(AgentExecution execution) {
        String businessKey = execution.getBusinessKey();
        LOGGER.info("get businessKey:", businessKey);
        if (StringUtils.isEmpty(businessKey)){
            return new ArrayList<>();
        }
        ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = new ActivityEvaluationObjectEntityService();
        DynamicObject evaluationObject =
            ACTIVITY_EVALUATION_OBJECT_ENTITY.queryOne("employee",Long.parseLong(businessKey));
        if (Objects.isNull(evaluationObject)){
            LOGGER.error("get businessKey is error,query nothing: {0}",businessKey);
            return new ArrayList<>();
        }
        long employeeId = evaluationObject.getLong("employee.id");
        Map<Long, Long> employeeIdUserIdMap =
            OPMCEmployeeServiceImpl.getInstance().queryEnableUserIdsByEmployeeIds(Collections.singletonList(employeeId));
        // The map is keyed by employee id, so one employee yields at most one user; for example,
        // employee 1001 mapped to user 2002 returns the list [2002].
        Long userId = employeeIdUserIdMap.get(employeeId);
        if (ObjectUtils.isEmpty(userId)) {
            LOGGER.error("get sysUser is exception,param is",employeeId);
            return new ArrayList<>();
        }
        return Collections.singletonList(userId);
    }

}
