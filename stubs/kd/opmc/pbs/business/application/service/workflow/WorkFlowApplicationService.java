// Stand-in for the performance base services' application service for performance sub-workflows.
package kd.opmc.pbs.business.application.service.workflow;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.opmc.pbs.business.domain.workflow.constants.FlowCheckConfigConstants;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefStore;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuEngine;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * Versions of a workflow share "masterid" (a first version is its own master; bills keep the
 * master id as "flowid"). A version is temporary while saved and not published ("publishstatus"
 * "10") and current once published ("20"). A row saved as a copy of a master's temporary version
 * is a backup ("isbackup"), kept until deleteBackupFlows.
 */
public class WorkFlowApplicationService {
    private static final String ENTITY = "pbs_workflow";
    private static final String SAVED = "10";
    private static final String PUBLISHED = "20";

    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(ENTITY);
    }

    /** The row of that id, else the last version of that master. */
    public DynamicObject getWorkflow(long id) {
        DynamicObject row = this.getWorkflowById(id);
        return row == null ? this.getLastWorkflow(id) : row;
    }

    public DynamicObject getWorkflowById(long id) {
        return withMaster(BusinessDataServiceHelper.loadSingle(id, ENTITY));
    }

    public DynamicObject[] getWorkflows(List<Long> ids) {
        return load(new QFilter("id", "in", ids));
    }

    /** The rows of those ids that are not disabled ("enable" "0"). */
    public DynamicObject[] loadWorkflows(Set<Long> ids) {
        return Arrays.stream(load(new QFilter("id", "in", ids))).filter(w -> !"0".equals(w.getString("enable")))
                .toArray(DynamicObject[]::new);
    }

    /** The version rows (those carrying a "hisversion") of those ids. */
    public DynamicObject[] getWorkflowsByVid(List<Long> vids) {
        return Arrays.stream(this.getWorkflows(vids)).filter(w -> notBlank(w.getString("hisversion")))
                .toArray(DynamicObject[]::new);
    }

    /** The newest version of the master (backups left out); null if none. */
    public DynamicObject getLastWorkflow(long masterId) {
        return this.newest(masterId, w -> true);
    }

    /** The newest published version of the master. */
    public DynamicObject getCurrentWorkflow(long masterId) {
        return this.newest(masterId, w -> PUBLISHED.equals(w.getString("publishstatus")));
    }

    /** The master's temporary (saved, unpublished) version. */
    public DynamicObject getCurrentTempWorkflow(long masterId) {
        return this.newest(masterId, w -> SAVED.equals(w.getString("publishstatus")));
    }

    /** The newest version of the master that took effect: published or audited ("C"). */
    public DynamicObject getSaveOrEffWorkflows(long masterId) {
        return this.newest(masterId, w -> PUBLISHED.equals(w.getString("publishstatus"))
                || "C".equals(w.getString("status")));
    }

    /** The newest version of the master that has a version number. */
    public DynamicObject getWorkflowVersion(long masterId) {
        return this.newest(masterId, w -> notBlank(w.getString("hisversion")));
    }

    /** The backups of the masters' temporary versions. */
    public DynamicObject[] getCopyTempWorkflow(List<Long> masterIds) {
        return load(new QFilter("masterid", "in", masterIds).and("isbackup", "=", Boolean.TRUE));
    }

    public void deleteBackupFlows(List<Long> masterIds) {
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{
            new QFilter("masterid", "in", masterIds).and("isbackup", "=", Boolean.TRUE)});
    }

    /** Stores the workflow's enable flag ("1"/"0") on its row. */
    public void disableOrEnableFlow(DynamicObject workflow) {
        DynamicObject row = this.getWorkflowById(workflow.getLong("id"));
        if (row != null) {
            row.set("enable", workflow.getString("enable"));
            row.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /** Saves the workflow; returns its id. */
    public Object save(DynamicObject workflow) {
        return this.save(new DynamicObject[]{workflow})[0];
    }

    public Object[] save(DynamicObjectCollection workflows) {
        return this.save(workflows.toArray(new DynamicObject[0]));
    }

    private Object[] save(DynamicObject[] workflows) {
        Object[] ids = new Object[workflows.length];
        for (int i = 0; i < workflows.length; i++) {
            DynamicObject w = workflows[i];
            boolean isNew = w.getLong("id") == 0L || this.getWorkflowById(w.getLong("id")) == null;
            long id = FlowDefStore.newId(w);
            if (w.getLong("masterid") == 0L) {
                w.set("masterid", id);
            }
            DynamicObject temp = this.getCurrentTempWorkflow(w.getLong("masterid"));
            if (isNew && SAVED.equals(w.getString("publishstatus")) && temp != null && temp.getLong("id") != id) {
                w.set("isbackup", Boolean.TRUE);
            }
            SaveServiceHelper.save(new DynamicObject[]{w});
            ids[i] = id;
        }
        return ids;
    }

    /** Task status by task id. */
    public Map<Long, String> queryTasksStatusByIds(List<Long> taskIds) {
        return FlowRuEngine.taskStatus(taskIds);
    }

    /** The running or finished process instances of the activity that run that process definition. */
    public DynamicObject[] haveInHandCompleteProcs(Long activityId, Long procDefId) {
        return BusinessDataServiceHelper.load(FlowRuEngine.PROC, "id,actevalobj,procstatus", new QFilter[]{
            new QFilter("activity", "=", activityId).and("flowdefproc", "=", procDefId)});
    }

    /**
     * Checks the workflow before it is published; adds a finding for each problem and returns
     * whether there is none. Flows of the bill's flow entry with the same pass node must not share
     * the name; every node needs a type and at least one role; the weights of an evaluation flow's
     * scoring nodes add up to 100.
     */
    public boolean validatorFlowData(DynamicObjectCollection flowEntry, long flowId, List<CheckFlowBo> checks) {
        int before = checks.size();
        DynamicObject workflow = this.getWorkflow(flowId);
        if (workflow == null) {
            return false;
        }
        String name = workflow.getString("name");
        long passNode = flowEntry.stream().filter(e -> e.getLong("flowid") == flowId).mapToLong(e -> e.getLong("passnode"))
                .findFirst().orElse(0L);
        List<Long> sameNode = flowEntry.stream().filter(e -> e.getLong("flowid") != flowId && e.getLong("passnode") == passNode)
                .map(e -> e.getLong("flowid")).collect(Collectors.toList());
        if (Arrays.stream(this.getWorkflows(sameNode)).anyMatch(w -> name != null && name.equals(w.getString("name")))) {
            checks.add(finding(name, name, text("流程名称", "WorkFlowApplicationService_0"),
                    text("同一业务活动下的流程名称不能重复。", "WorkFlowApplicationService_1")));
        }
        for (DynamicObject entry : workflow.getDynamicObjectCollection("entryentity")) {
            BigDecimal weight = BigDecimal.ZERO;
            boolean scoring = false;
            for (DynamicObject node : FlowDefStore.nodesOf(entry.getLong("flowdefproc.id"))) {
                String nodeName = node.getString("name");
                long type = node.getLong("nodetype.id");
                if (type == 0L) {
                    checks.add(finding(name, nodeName, FlowCheckConfigConstants.getCheckClassifyNodeConf(),
                            text("未设置“节点类型”。", "WorkFlowApplicationService_2")));
                }
                if (FlowDefStore.rolesOf(node.getLong("id")).length == 0) {
                    checks.add(finding(name, nodeName, FlowCheckConfigConstants.getCheckClassifyRoleConf(),
                            text("至少需要设置一个角色。", "WorkFlowApplicationService_3")));
                }
                if (NodeTypeConstants.EVALUATE_SCORE.equals(type) || NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(type)) {
                    scoring = true;
                    weight = weight.add(node.getBigDecimal("nodeweight", false));
                }
            }
            if ("2".equals(workflow.getString("workflowtype")) && scoring && weight.compareTo(new BigDecimal(100)) != 0) {
                checks.add(finding(name, name, FlowCheckConfigConstants.getCheckClassifyNodeConf(),
                        text("所有节点“权重”之和需等于100%。", "WorkFlowApplicationService_4")));
            }
        }
        return checks.size() == before;
    }

    private DynamicObject newest(long masterId, Predicate<DynamicObject> which) {
        if (masterId == 0L) {
            return null;
        }
        return Arrays.stream(load(new QFilter("masterid", "=", masterId).or("id", "=", masterId))).filter(w -> !w.getBoolean("isbackup")).filter(which)
                .max(Comparator.comparingLong(w -> w.getLong("id"))).orElse(null);
    }

    /** Rows that pass the filter; a row without "masterid" is its own master. */
    private static DynamicObject[] load(QFilter filter) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[]{filter});
        for (DynamicObject row : rows) {
            withMaster(row);
        }
        return rows;
    }

    private static DynamicObject withMaster(DynamicObject row) {
        if (row != null && row.getLong("masterid") == 0L) {
            row.set("masterid", row.getLong("id"));
        }
        return row;
    }

    private static CheckFlowBo finding(String flowName, String object, String classify, String info) {
        return new CheckFlowBo(flowName, FlowCheckConfigConstants.getCheckTypeNode(), object, classify, info);
    }

    private static String text(String text, String key) {
        return ResManager.loadKDString(text, key, "opmc-pbs-business");
    }

    private static boolean notBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
