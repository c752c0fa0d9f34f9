/*
 * Scheduled task that adds assess objects not yet in an assessment activity to it. The activity is
 * loaded first, then the given assess objects, whose performance files and assess groups form a
 * file-to-group map. The files named by that map are loaded and passed with it to the domain join.
 * The file count and the failure messages are fed back.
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
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;

/**
 * 把未参与考核的考核对象（notJoinIds）以其绩效档案和考核组加入考核活动
 */
public class ActivityAddNotJoinTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        DynamicObject activity = new AssessActivityApplicationService().queryOne(TaskParams.toLong(params.get("activity_id")));
        if (activity == null) {
            throw new KDBizException(ResManager.loadKDString("考核活动不存在。", "ActivityAddNotJoinTask_0",
                    "opmc-epa-business"));
        }
        // These ids name assess objects, not performance files. The file ids are read from the
        // objects.
        List<Long> assessObjectIds = TaskParams.toLongList(params.get("notJoinIds"));
        Map<Long, Object> groups = new HashMap<>(assessObjectIds.size());
        for (DynamicObject assessObject : new AssessObjectApplicationService().queryAllObjByIds(assessObjectIds)) {
            // When two objects share one file, the first object's group is kept and the file is
            // joined once.
            groups.putIfAbsent(assessObject.getLong("perfile.id"), assessObject.getLong("assgroup.id"));
        }
        // Only the files of the loaded objects are queried, so every loaded file has a group in
        // the map.
        DynamicObject[] perffiles = new HRBaseServiceHelper("pmd_perffile")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", new ArrayList<>(groups.keySet()))});
        Map<Long, String> failures = new ActivityEvaluationObjectDomainService()
                .joinActivity(activity, Arrays.asList(perffiles), groups);
        // The total is the number of distinct files loaded, which can be fewer than the
        // assess-object ids given.
        TaskParams.feedback(this, perffiles.length, new ArrayList<>(failures.values()));
    }
}
