// Stand-in for the platform's job dispatch with a progress form: runs the task class in process, then closes to the callback.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.standin.Store;

public class JobForm {
    /**
     * Creates the job's task class (public no-arg constructor), runs execute with the job's
     * parameters, and hands {"taskinfo": JSON of the TaskInfo} to the close callback's plug-in.
     * The task's data is the JSON of the custom data it fed back last. A failing task ends FAILED.
     */
    public static void dispatch(JobFormInfo formInfo, IFormView view) {
        TaskInfo task = run(formInfo.getJobInfo());
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", JSON.toJSONString(task));
        CloseCallBack callBack = formInfo.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), returnData));
        }
    }

    /** Runs the job's task in process and returns its ended TaskInfo; the run is noted in Store.notes(). */
    public static TaskInfo run(JobInfo job) {
        TaskInfo task = new TaskInfo();
        task.setId(String.valueOf(Store.nextId()));
        task.setJobId(job.getId());
        AbstractTask instance = null;
        try {
            instance = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            instance.execute(RequestContext.get(), job.getParams());
            task.setStatus("COMPLETED");
        } catch (ReflectiveOperationException | RuntimeException e) {
            task.setStatus("FAILED");
            Store.note("job " + job.getTaskClassname() + " failed: " + e);
        }
        if (instance != null && instance.getCustomData() != null) {
            task.setData(JSON.toJSONString(instance.getCustomData()));
        }
        Store.note("job " + job.getTaskClassname() + " " + task.getStatus() + " " + task.getData());
        return task;
    }
}
