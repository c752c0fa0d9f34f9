/*
 * Scheduled task that copies indicators into selected evaluation objects from a past activity's
 * objects. Objects are matched by their performance file. Each object is checked in order: it must
 * be in the joined status and must have a history match. Then each of its recognised indicator
 * areas is copied from the history area with the same area configuration. Results are counted as
 * full success, partial success or failure and fed back as custom data with per-person messages.
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;

/**
 * 复制历史指标：所选评估对象（待制定）从历史考核活动（copyActId）中同一绩效档案的评估对象复制各指标区域的指标，
 * 按区域配置对应；全部区域复制到为成功，部分为部分成功，没有可复制的为失败
 */
public class CopyHisIndicatorTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        List<Long> evalObjIds = TaskParams.toLongList(params.get("evalObjectIds"));
        Long copyActId = TaskParams.toLong(params.get("copyActId"));
        ActivityEvaluationObjectEntityService entityService = new ActivityEvaluationObjectEntityService();
        ActivityEvaluationObjectDomainService domainService = new ActivityEvaluationObjectDomainService();
        // Target evaluation objects are loaded in one query by the given ids.
        DynamicObject[] evalObjs = entityService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", evalObjIds)});
        // Indexes the history activity's objects by file id. When two share a file, the merge
        // function keeps the later one.
        Map<Long, DynamicObject> historyObjs = Arrays.stream(entityService.queryEvaObjByActivityId(copyActId))
                .collect(Collectors.toMap(obj -> obj.getLong("perffile.id"), Function.identity(), (v1, v2) -> v2));
        // success counts objects where every counted area was copied. halfSuccess counts objects
        // where some, but not all, were copied. Failures are counted by errorReasons.
        int success = 0;
        int halfSuccess = 0;
        List<String> messages = new ArrayList<>(4);
        List<Map<String, String>> errorReasons = new ArrayList<>(4);
        for (DynamicObject evalObj : evalObjs) {
            DynamicObject history = historyObjs.get(evalObj.getLong("perffile.id"));
            String reason = null;
            int copied = 0;
            int areaCount = 0;
            // The status check comes first, so an object that is not joined fails even if history
            // exists.
            if (!AssessStausEnum.JOINED.getStatus().equals(evalObj.getString("assessstaus"))) {
                reason = ResManager.loadKDString("不是待制定状态。", "CopyHisIndicatorTask_0", "opmc-epa-business");
            } else if (history == null) {
                reason = ResManager.loadKDString("所选考核活动中没有该评估对象。", "CopyHisIndicatorTask_1", "opmc-epa-business");
            } else {
                // Each area entry of the target is tried independently. A failed area does not
                // stop the others.
                for (DynamicObject areaEntry : evalObj.getDynamicObjectCollection("areaentry")) {
                    // Areas whose region id IndAreaRegEnum does not recognise are skipped and are
                    // left out of areaCount, so they cannot turn a success into a partial one.
                    if (IndAreaRegEnum.get(areaEntry.getLong("areareg.id")) == null) {
                        continue;
                    }
                    areaCount++;
                    if (this.copyArea(domainService, areaEntry, history)) {
                        copied++;
                    }
                }
                // Also true when no area was counted at all, so an object with no recognised areas
                // is a failure.
                if (copied == 0) {
                    reason = ResManager.loadKDString("历史评估对象没有可复制的指标。", "CopyHisIndicatorTask_2", "opmc-epa-business");
                }
            }
            // Display form "name（number）", used in every message for this object.
            String person = evalObj.getString("employee.name") + "（" + evalObj.getString("employee.empnumber") + "）";
            if (reason != null) {
                Map<String, String> errorReason = new HashMap<>(4);
                errorReason.put("name", evalObj.getString("employee.name"));
                errorReason.put("number", evalObj.getString("employee.empnumber"));
                errorReason.put("reason", reason);
                errorReasons.add(errorReason);
                messages.add(person + "：" + reason);
            } else if (copied < areaCount) {
                halfSuccess++;
                messages.add(person + ResManager.loadKDString("：部分区域没有可复制的指标。", "CopyHisIndicatorTask_3", "opmc-epa-business"));
            } else {
                success++;
            }
        }
        // Six fixed keys read by the caller. fail equals the number of error-reason maps.
        Map<String, Object> result = new HashMap<>(8);
        result.put("total", evalObjs.length);
        result.put("success", success);
        result.put("halfsuccess", halfSuccess);
        result.put("fail", errorReasons.size());
        result.put("msgList", messages);
        result.put("errorReason", errorReasons);
        // Sent once, after all objects are processed.
        this.feedbackCustomdata(result);
    }

    /**
     * 用历史评估对象同一区域配置下的指标替换该区域的指标，复制到时返回 true
     */
    private boolean copyArea(ActivityEvaluationObjectDomainService domainService, DynamicObject areaEntry, DynamicObject history) {
        // History area is matched by area configuration id, and the first match is used.
        DynamicObject historyArea = history.getDynamicObjectCollection("areaentry").stream()
                .filter(entry -> entry.getLong("areaconf.id") == areaEntry.getLong("areaconf.id")).findFirst().orElse(null);
        DynamicObject historyIns = historyArea == null ? null : domainService.loadObjAreaInstance(historyArea);
        DynamicObject areaIns = domainService.loadObjAreaInstance(areaEntry);
        // No copy happens when either side has no area instance or the history has no indicator
        // rows. In that case the target area is left untouched.
        if (historyIns == null || areaIns == null || historyIns.getDynamicObjectCollection("entryentity").isEmpty()) {
            return false;
        }
        DynamicObjectCollection indicators = areaIns.getDynamicObjectCollection("entryentity");
        // The target's existing indicators are removed, so the history rows replace them rather
        // than being added.
        indicators.clear();
        for (DynamicObject historyIndicator : historyIns.getDynamicObjectCollection("entryentity")) {
            DynamicObject indicator = indicators.addNew();
            // Every value except id and seq is copied, so each new row keeps its own identity and
            // position.
            historyIndicator.values().forEach((key, value) -> {
                if (!"id".equals(key) && !"seq".equals(key)) {
                    indicator.set(key, value);
                }
            });
            // Copied indicators are flagged as not preinstalled, whatever the history row held.
            indicator.set("ispreinstall", Boolean.FALSE);
        }
        // Saved per area as soon as it is copied, so an area already saved stays saved if a later
        // area or object fails.
        domainService.saveAreaInstance(areaEntry, areaIns);
        return true;
    }
}
