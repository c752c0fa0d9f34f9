package kd.opmc.epa.common.utils;

import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

/**
 * Runs a task class of the app as a real-time job behind a progress form.
 */
public class DispatchUtil {
    private static final String APP_ID = "epa";

    /**
     * Runs the task as the current user with the given parameters. When the job ends, the
     * plug-in's closedCallBack gets the task's result under the action id. The progress form
     * shows the caption and may go to the background if allowed; it cannot be stopped.
     */
    public static void dispatch(AbstractFormPlugin plugin, Map<String, Object> params, String taskClassName,
            String caption, boolean canBackground, String actionId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(APP_ID);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(caption);
        jobFormInfo.setCloseCallBack(new CloseCallBack(plugin, actionId));
        jobFormInfo.setCanBackground(canBackground);
        jobFormInfo.setCanStop(false);
        JobForm.dispatch(jobFormInfo, plugin.getView());
    }
}
