/*
 * Queries and ends interviews for interview objects. Ending checks each object against the
 * activity and the in-progress status, then marks the valid ones finished. It closes each valid
 * object's running flow instance, expires that instance's open tasks, saves all objects in one
 * batch and reports the counts and failure reasons. Filtering by flow status loads each object's
 * flow instance one at a time.
 */
package kd.opmc.epa.business.domain.interview.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.interview.entity.EndInterResultBo;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 面谈对象领域服务
 */
public class InterviewObjDomainService {

    private static final String ENTITY_FLOW_RU_PROC = "pbs_flowruproc";

    private static final String ENTITY_FLOW_RU_TASK = "pbs_flowrutask";

    /** 流程实例：运行中、已结束 */
    private static final String PROC_RUNNING = "10";

    private static final String PROC_FINISHED = "20";

    private final InterviewObjEntityService entityService = new InterviewObjEntityService();

    public DynamicObject queryInterViewObjectById(Long interObjId) {
        return this.entityService.loadSingle(interObjId);
    }

    /**
     * 面谈活动中有面谈流程实例、且流程实例状态不是给定状态之一的面谈对象
     */
    public DynamicObject[] queryByActAndNotEqualInterflowins(String selectProperties, Long activityId, String[] procStatus) {
        // Objects whose flow instance cannot be loaded, including those without one, are dropped
        // rather than kept.
        List<String> excluded = Arrays.asList(procStatus);
        HRBaseServiceHelper procHelper = new HRBaseServiceHelper(ENTITY_FLOW_RU_PROC);
        // interflowins is appended because the filter needs it even when the caller did not select
        // it.
        return Arrays.stream(this.entityService.query(selectProperties + ",interflowins",
                new QFilter[]{new QFilter("interact", "=", activityId)})).filter(obj -> {
                    DynamicObject proc = procHelper.loadSingle(obj.getLong("interflowins.id"));
                    return proc != null && !excluded.contains(proc.getString("procstatus"));
                }).toArray(DynamicObject[]::new);
    }

    /**
     * 结束面谈：面谈活动中“面谈中”的对象置为已结束，其运行中的面谈流程结束、未处理的任务失效
     */
    public EndInterResultBo endEvaObjInterview(List<Long> interObjIds, Long activityId) {
        EndInterResultBo result = new EndInterResultBo();
        result.setObjCount(interObjIds.size());
        List<String> failMessages = new ArrayList<>(4);
        List<DynamicObject> endedObjs = new ArrayList<>(interObjIds.size());
        Date now = new Date();
        for (Long interObjId : interObjIds) {
            DynamicObject interObj = this.entityService.loadSingle(interObjId);
            // Messages use the object id when the object or the employee name is missing.
            String name = interObj == null || HRStringUtils.isEmpty(interObj.getString("employee.name"))
                    ? String.valueOf(interObjId) : interObj.getString("employee.name");
            // A null activity makes every object fail.
            if (interObj == null || activityId == null || interObj.getLong("interact.id") != activityId) {
                failMessages.add(ResManager.loadKDString("{0}：面谈对象不在当前面谈活动中。", "InterviewObjDomainService_0",
                        "opmc-epa-business", name));
                continue;
            }
            // Already-finished objects fail here, so a repeated call does not end a flow twice.
            if (!HRStringUtils.equals(InterStatusEnum.HAVE_IN_HAND.getStatus(), interObj.getString("interstatus"))) {
                failMessages.add(ResManager.loadKDString("{0}：面谈对象不是“面谈中”状态，不能结束面谈。",
                        "InterviewObjDomainService_1", "opmc-epa-business", name));
                continue;
            }
            interObj.set("interstatus", InterStatusEnum.FINISHED.getStatus());
            interObj.set("modifytime", now);
            endedObjs.add(interObj);
            // Each flow is closed and saved before the objects are saved as a batch. If saving the
            // objects fails, the flows stay ended.
            this.endFlow(interObj.getLong("interflowins.id"), now);
        }
        // When no object passed the checks, an empty array is saved.
        this.entityService.save(endedObjs.toArray(new DynamicObject[0]));
        result.setSuccessCount(endedObjs.size());
        result.setFailCount(failMessages.size());
        result.setFailMessage(String.join("\n", failMessages));
        return result;
    }

    private void endFlow(long procId, Date now) {
        HRBaseServiceHelper procHelper = new HRBaseServiceHelper(ENTITY_FLOW_RU_PROC);
        DynamicObject proc = procHelper.loadSingle(procId);
        // Missing or non-running flows are left alone, and the object is still counted as ended.
        if (proc == null || !PROC_RUNNING.equals(proc.getString("procstatus"))) {
            return;
        }
        proc.set("procstatus", PROC_FINISHED);
        proc.set("endtime", now);
        procHelper.saveOne(proc);
        // These five not-yet-done statuses count as open, and tasks in any other status keep it.
        List<String> openStatus = Arrays.asList(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(), FlowRuTaskStatusEnum.WAITING.getCode(),
                FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.PENDING.getCode(),
                FlowRuTaskStatusEnum.BE_WAITTING.getCode());
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper(ENTITY_FLOW_RU_TASK);
        DynamicObject[] tasks = taskHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("flowruproc", "=", procId),
            new QFilter("taskstatus", "in", openStatus)});
        for (DynamicObject task : tasks) {
            // Open tasks are marked expired with the same end time as the process.
            task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
            task.set("endtime", now);
        }
        taskHelper.save(tasks);
    }
}
