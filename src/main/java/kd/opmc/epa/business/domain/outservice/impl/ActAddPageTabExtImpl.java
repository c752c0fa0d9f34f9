/*
 * Default implementation of the process-management page extension point, where each callback fills
 * its event args instead of returning a value. The tab-to-list and panel-to-tab lookups both scan
 * ProcessManageApEnum in declaration order. The count callback merges participation counts, the
 * co-organizer count and per-node pending counts of in-progress evaluation objects into one map
 * keyed by string.
 */
package kd.opmc.epa.business.domain.outservice.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.activitymanage.process.ProcessExecuteApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.sdk.opmc.epa.business.extpoint.ActAddPageTabExtPlugin;
import kd.sdk.opmc.epa.business.extpoint.args.AssemblePageTabCountEventArgs;
import kd.sdk.opmc.epa.business.extpoint.args.GetTabsByLabIdEventArgs;
import kd.sdk.opmc.epa.business.extpoint.args.ProcessManageApBo;
import kd.sdk.opmc.epa.business.extpoint.args.ReqProcessManageABoByTabEventArgs;

/**
 * 执行过程管理页页签扩展的默认实现：页签对应的列表、面板（节点）包含的页签、面板与节点卡片上的数量
 */
public class ActAddPageTabExtImpl implements ActAddPageTabExtPlugin {

    /**
     * 页签对应的列表：按 ProcessManageApEnum 中第一个同页签的项
     */
    @Override
    public void onReqProcessManageABoByTab(ReqProcessManageABoByTabEventArgs args) {
        for (ProcessManageApEnum apEnum : ProcessManageApEnum.values()) {
            // Only the first matching constant is used; if no tab matches, the args stay unset.
            if (apEnum.getTab().equals(args.getTab())) {
                args.setProcessManageApBo(new ProcessManageApBo(apEnum.getTab(), apEnum.getLabId(), apEnum.getFormId()));
                return;
            }
        }
    }

    /**
     * 面板（节点）包含的页签，按 ProcessManageApEnum 的顺序
     */
    @Override
    public void onGetTabsByLabId(GetTabsByLabIdEventArgs args) {
        List<String> tabs = new ArrayList<>(4);
        for (ProcessManageApEnum apEnum : ProcessManageApEnum.values()) {
            // The contains check drops duplicates when several constants of one panel share a tab,
            // keeping the tab at its first position.
            if (apEnum.getLabId().equals(args.getLabId()) && !tabs.contains(apEnum.getTab())) {
                tabs.add(apEnum.getTab());
            }
        }
        args.setTabNames(tabs);
    }

    /**
     * 面板与节点卡片上的数量：all、joined、haveinhand、completed、exited、coorCount，
     * 以及每个节点（按时间计划分录 seq）上尚未完成的评估对象数
     */
    @Override
    public void onAssemblePageTabCount(AssemblePageTabCountEventArgs args) {
        Long activityId = args.getActivityId();
        ProcessExecuteApplicationService processService = new ProcessExecuteApplicationService();
        Map<String, Integer> countMap = processService.queryJoinInCountByActId(activityId);
        // The map returned by queryJoinInCountByActId is written to directly, so it has to be
        // mutable.
        countMap.put("coorCount", processService.countCoorganizerByActivityId(activityId));
        // One query loads every in-progress object of the activity; they are then matched against
        // each plan row in memory.
        DynamicObject[] evalObjs = new ActivityEvaluationObjectEntityService().query("id,assessnode,nodestatus",
                new QFilter[]{new QFilter("activity", "=", activityId),
                        new QFilter("assessstaus", "=", AssessStausEnum.HAVE_IN_HAND.getStatus())});
        if (args.getEntryEntity() != null) {
            for (DynamicObject planRow : args.getEntryEntity()) {
                long nodeId = planRow.getLong("activity.id");
                // The node's last status marks an object as done there; when the node has none
                // (null), every in-progress object at the node counts as pending.
                AssessNodeStatusEnum doneStatus = AssessNodeStatusEnum.getLastNodeStatus(nodeId);
                int count = 0;
                for (DynamicObject evalObj : evalObjs) {
                    if (evalObj.getLong("assessnode.id") == nodeId
                            && (doneStatus == null || !doneStatus.getStatus().equals(evalObj.getString("nodestatus")))) {
                        count++;
                    }
                }
                // Keys are the plan row seq as text, e.g. seq 2 gives key "2", stored in the same
                // map as coorCount.
                countMap.put(String.valueOf(planRow.getInt("seq")), count);
            }
        }
        args.setJoinInCountMap(countMap);
    }
}
