package kd.opmc.epa.formplugin.web.activitymanage.process;

import kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils.OpmcJobForm;

/**
 * <p>描述:考核活动的任务进度表单</p>
 * The same job form as OpmcJobForm: dispatch(JobFormInfo, IFormView) runs the task class and
 * reports to the close callback.
 */
public class ActivityJobForm extends OpmcJobForm {
}
