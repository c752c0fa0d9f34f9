/*
 * Adjusts the interview list's searches in two ways. The first rewrites scheme-search filters in
 * place so that employee and performance-file filters match on the business key (boid) instead of
 * a version id. The second narrows the interview-flow F7 to the flows of type "3" in the
 * performance workflow of the activity named by the form's "interact" parameter, which it finds
 * through the activity and workflow services.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;

/**
 * <p>描述:面谈列表方案搜索工具类</p>
 */
public class InterviewSchemeSearchUtils {

    /**
     * 绩效流程中面谈流程的类型
     */
    private static final String INTERVIEW_FLOW_TYPE = "3";

    private InterviewSchemeSearchUtils() {
    }

    /**
     * 方案搜索选中的员工、绩效档案是某一版本，按其业务主键（boid）过滤
     */
    public static void assembleSchemeSearchFilter(List<QFilter> qFilters) {
        for (QFilter qFilter : qFilters) {
            // Only the field name changes; the compared value is kept, so perffilev.id in (…)
            // becomes perffilev.boid in (…).
            if (HRStringUtils.equals(qFilter.getProperty(), "perffilev.id")) {
                qFilter.__setProperty("perffilev.boid");
            }
            if (HRStringUtils.equals(qFilter.getProperty(), "employee.id")) {
                qFilter.__setProperty("employee.boid");
            }
        }
    }

    /**
     * 面谈方案（面谈流程）F7只显示当前面谈活动绩效流程中的面谈流程
     */
    public static void filterF7Select(IFormView view, BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        // Only the interflow name and id fields are filtered; any other F7 passes through
        // untouched.
        if (!"interflow.name".equals(fieldName) && !"interflow.id".equals(fieldName)) {
            return;
        }
        Long activityId = (Long) view.getFormShowParameter().getCustomParam("interact");
        DynamicObject activity = new AssessActivityApplicationService().queryOne(activityId);
        // If the activity is missing, the F7 stays unfiltered.
        if (activity == null) {
            return;
        }
        // 活动未指定绩效流程时取执行计划的绩效流程
        long perfWorkFlowId = activity.getLong("perfworkflow.id");
        // An id of 0 means the activity has no workflow of its own.
        if (perfWorkFlowId == 0L) {
            perfWorkFlowId = activity.getLong("executescheme.perfworkflow.id");
        }
        List<Long> ids = new PerfWorkFlowDomainService().queryFlowById(perfWorkFlowId, INTERVIEW_FLOW_TYPE);
        // When no interview flows are found, no filter is added, so the F7 lists every flow rather
        // than none.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        args.getQfilters().add(new QFilter("id", "in", ids));
    }
}
