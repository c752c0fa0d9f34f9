/*
 * Scheduled task that adds the performance files that passed validation to an assessment activity.
 * It looks up the activity, then finds each file's assess group from the assess objects of the
 * activity's scheme. It loads the files and hands them with that file-to-group map to the domain
 * join. It reports the number of loaded files and the join's failure messages as feedback.
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * 把校验通过的绩效档案（success_list）加入考核活动；考核组取考核方案中该档案的考核对象的考核组
 */
public class ActivityAddActObjTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // The activity id arrives in the task parameters, and a missing activity stops the task
        // with a business exception before any loading.
        DynamicObject activity = new AssessActivityApplicationService().queryOne(TaskParams.toLong(params.get("activity_id")));
        if (activity == null) {
            throw new KDBizException(ResManager.loadKDString("考核活动不存在。", "ActivityAddActObjTask_0",
                    "opmc-epa-business"));
        }
        List<Long> perffileIds = TaskParams.toLongList(params.get("success_list"));
        // Maps each file id to its assess group id.
        Map<Long, Object> groups = new HashMap<>(perffileIds.size());
        // Only assess objects of the activity's own scheme are read, so files without an object in
        // that scheme get no group entry.
        for (DynamicObject assessObject : new HRBaseServiceHelper("epa_assessobject").loadDynamicObjectArray(new QFilter[]{
                new QFilter("scheme", "=", activity.getLong("scheme.id")), new QFilter("perfile", "in", perffileIds)})) {
            // putIfAbsent keeps the first group met when a file has several assess objects in the
            // scheme.
            groups.putIfAbsent(assessObject.getLong("perfile.id"), assessObject.getLong("assgroup.id"));
        }
        // Loads every requested file, including those that have no group in the map.
        DynamicObject[] perffiles = new HRBaseServiceHelper("pmd_perffile")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", perffileIds)});
        Map<Long, String> failures = new ActivityEvaluationObjectDomainService()
                .joinActivity(activity, Arrays.asList(perffiles), groups);
        // The total is the number of files found, not the number of ids requested. Only the
        // failure texts are reported, and the file-id keys are dropped.
        TaskParams.feedback(this, perffiles.length, new ArrayList<>(failures.values()));
    }
}
