// Stand-in for the performance base services' domain service for batches of workflow tasks.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Tasks handed out together share "batchtask"; a batch is opened and handled as one page. */
public class FlowRuSecondDomainService {
    /**
     * The tasks of the batch that pass the filter, one map each: taskId, taskStatus, taskUnicode,
     * iscotask, hosttask, handler, iscohandlerdeal, actEvaObjId, activity, flowrunode, flowruproc
     * and indicatorColl (rows of the task's "indicatorentry", each also under "indicatorid").
     */
    public List<Map<String, Object>> getBatchTaskDetails(Long batchTaskId, QFilter filter) {
        QFilter batch = new QFilter("batchtask", "=", batchTaskId);
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject task : BusinessDataServiceHelper.load(FlowRuEngine.TASK, "id",
                filter == null ? new QFilter[]{batch} : new QFilter[]{batch, filter}, "id")) {
            Map<String, Object> map = new LinkedHashMap<>();
            long taskId = task.getLong("id");
            map.put("taskId", taskId);
            map.put("taskStatus", task.getString("taskstatus"));
            map.put("taskUnicode", task.getString("taskunicode") == null ? String.valueOf(taskId) : task.getString("taskunicode"));
            map.put("iscotask", task.getBoolean("iscotask"));
            map.put("hosttask", task.getBoolean("iscotask") ? task.getLong("hosttask") : taskId);
            map.put("handler", task.getLong("handler.id"));
            map.put("iscohandlerdeal", task.getBoolean("iscohandlerdeal"));
            map.put("iscrossevaluate", task.getBoolean("iscrossevaluate"));
            map.put("isrollbacked", task.getBoolean("isrollbacked"));
            map.put("actEvaObjId", task.getLong("actevalobj"));
            map.put("flowrunode", task.getLong("flowrunode.id"));
            map.put("flowruproc", task.getLong("flowruproc.id"));
            DynamicObject proc = FlowRuEngine.row(FlowRuEngine.PROC, task.getLong("flowruproc.id"));
            map.put("activity", proc == null ? 0L : proc.getLong("activity.id"));
            DynamicObjectCollection indicators = new DynamicObjectCollection();
            for (DynamicObject row : task.getDynamicObjectCollection("indicatorentry")) {
                DynamicObject indicator = indicators.addNew();
                row.values().forEach(indicator::set);
                indicator.set("indicatorid", row.getLong("indicator.id"));
            }
            map.put("indicatorColl", indicators);
            list.add(map);
        }
        return list;
    }
}
