/*
 * Starts a background job for an activity and shows its progress form. Both overloads build a
 * realtime JobInfo for the epa app from the caller's params and task class, run it as the current
 * user in the current language, and hand it to ActivityJobForm with a close callback back to the
 * plugin. Failures are rethrown as KDBizException with a system error code.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.opmc.epa.formplugin.web.activitymanage.process.ActivityJobForm;

/**
 * @desc: 活动后台长任务工具类
 */
public class ActivityDispatchUtils {

    /**
     * In this short overload the job cannot be sent to the background, and its close is reported
     * under action id unifieddist.
     */
    public static void dispatch(AbstractFormPlugin plugin, Map<String, Object> params, String taskClassname, String caption) {
        try {
            dispatch(plugin, params, taskClassname, caption, false, "unifieddist");
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.systemError, new Object[0]);
        }
    }

    public static void dispatch(AbstractFormPlugin plugin, Map<String, Object> params, String taskClassname, String caption, boolean canBackground, String actionId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("epa");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        // Each call gets its own random job id.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setParams(params);
        jobInfo.setTaskClassname(taskClassname);
        jobInfo.setRunByLang(Lang.get());
        // When the job form closes, the plugin's close callback receives this actionId, which lets
        // it tell this job apart from its other callbacks.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, actionId);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        // The caller's caption is passed as the default text for resource key DispatchUtil_1.
        jobFormInfo.setCaption(ResManager.loadKDString(caption, "DispatchUtil_1", "opmc-epa-common", new Object[0]));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(canBackground);
        //任务不可停止
        jobFormInfo.setCanStop(false);
        try {
            ActivityJobForm.dispatch(jobFormInfo, plugin.getView());
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.systemError, new Object[0]);
        }
    }
}
