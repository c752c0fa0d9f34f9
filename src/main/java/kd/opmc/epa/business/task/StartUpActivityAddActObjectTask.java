/*
 * Scheduled task run after an activity starts, adding the assess objects of the activity's assess
 * groups. It reads the group ids from the activity's group entries and loads the scheme's assess
 * objects in those groups. It maps each file to its first group, loads those files and passes them
 * to the domain join. The file count and the failure texts are fed back.
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;

/**
 * 启动考核活动后自动添加评估对象：考核活动各考核组（assgroupentry）在其考核方案中的考核对象都加入活动
 */
public class StartUpActivityAddActObjectTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        DynamicObject activity = new AssessActivityApplicationService().queryOne(TaskParams.toLong(params.get("activity_id")));
        if (activity == null) {
            throw new KDBizException(ResManager.loadKDString("考核活动不存在。", "StartUpActivityAddActObjectTask_0",
                    "opmc-epa-business"));
        }
        // Rows whose group id is 0 are dropped so they do not enter the in filter.
        List<Long> groupIds = activity.getDynamicObjectCollection("assgroupentry").stream()
                .map(entry -> entry.getLong("assgroup.id")).filter(id -> id != 0L).collect(Collectors.toList());
        // Limited to the activity's own scheme, so objects in the same group under other schemes
        // are excluded.
        DynamicObject[] assessObjects = new HRBaseServiceHelper("epa_assessobject").loadDynamicObjectArray(new QFilter[]{
                new QFilter("scheme", "=", activity.getLong("scheme.id")), new QFilter("assgroup", "in", groupIds)});
        // LinkedHashMap keeps the load order, so putIfAbsent keeps the group of the first object
        // loaded for each file.
        Map<Long, Object> groups = new LinkedHashMap<>(assessObjects.length);
        for (DynamicObject assessObject : assessObjects) {
            groups.putIfAbsent(assessObject.getLong("perfile.id"), assessObject.getLong("assgroup.id"));
        }
        // Loads only files that have an object in one of the groups, each file once.
        DynamicObject[] perffiles = new HRBaseServiceHelper("pmd_perffile")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", new ArrayList<>(groups.keySet()))});
        Map<Long, String> failures = new ActivityEvaluationObjectDomainService()
                .joinActivity(activity, java.util.Arrays.asList(perffiles), new HashMap<>(groups));
        // The total is the number of distinct files loaded, and only the failure texts are
        // reported.
        TaskParams.feedback(this, perffiles.length, new ArrayList<>(failures.values()));
    }
}
