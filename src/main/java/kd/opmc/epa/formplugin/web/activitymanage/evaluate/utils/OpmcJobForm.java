package kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils;

import kd.bos.schedule.form.JobForm;

/**
 * <p>描述:绩效考核的任务进度表单</p>
 * dispatch(JobFormInfo, IFormView), inherited from the schedule's JobForm, runs the job's task class
 * and hands its result to the close callback of the job form info.
 */
public class OpmcJobForm extends JobForm {
}
