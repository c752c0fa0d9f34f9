/*
 * Computes approvers for a node as the superiors of the evaluated person's position. The business
 * key gives the evaluation object, its perffilev reference gives an empposrel id, and
 * FlowHandlerDomainService maps that id to the superiors' user ids. Every failure path returns an
 * empty list, so the node gets no computed participants instead of an exception.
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
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 审批节点-上级领导 参与人计算：取考评对象任职经历对应的上级作为审批人
 */
@SuppressWarnings("all")
public class ConfirmWorkflowSuperiorPlugin implements IWorkflowPlugin {

    private static final Log LOGGER = LogFactory.getLog(ConfirmWorkflowSuperiorPlugin.class);

    @Override
    public List<Long> calcUserIds(AgentExecution execution) {
        String businessKey = execution.getBusinessKey();
        LOGGER.info("get businessKey:", businessKey);
        if (StringUtils.isEmpty(businessKey)) {
            return new ArrayList<>();
        }
        ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY =
            new ActivityEvaluationObjectEntityService();
        DynamicObject evaluationObject =
            ACTIVITY_EVALUATION_OBJECT_ENTITY.queryOne("employee,perffilev,perffilev.empposrel",Long.parseLong(businessKey));
        if (Objects.isNull(evaluationObject)) {
            LOGGER.error("get businessKey is error,query nothing: {0}", businessKey);
            return new ArrayList<>();
        }
        long empPosRelId = evaluationObject.getLong("perffilev.empposrel.id");
        Map<Long, List<Long>> empPosOrgRelIdUserIdsMap = new FlowHandlerDomainService()
            .getSuperiorIdsByEmpPosOrgRelIds(Collections.singletonList(empPosRelId));
        // The service takes a list of ids; with a one-element list, only that id's entry matters,
        // and every user id in it is returned as an approver.
        List<Long> userIds = empPosOrgRelIdUserIdsMap.get(empPosRelId);
        if (ObjectUtils.isEmpty(userIds)) {
            LOGGER.error("get sysUser is exception,param is{0}-{1}", evaluationObject.getPkValue(),
                evaluationObject.getLong("employee.id"));
            return new ArrayList<>();
        }
        return userIds;
    }
}
