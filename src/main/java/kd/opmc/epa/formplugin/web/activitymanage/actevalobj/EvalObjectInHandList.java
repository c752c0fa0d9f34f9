/*
 * Narrows the inherited list: a row must pass the base filters and also not be in exited status.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;

/**
 * 活动中评估对象列表基类：只列出仍在考核活动中的评估对象（已退出的由退出人员列表展示）
 */
public class EvalObjectInHandList extends EvalObjBaseList {

    @Override
    public void setFilter(SetFilterEvent evt) {
        // The base filters go in first; this condition is then appended to the same filter list.
        super.setFilter(evt);
        // 排除已退出的评估对象
        evt.getQFilters().add(new QFilter("assessstaus", "!=", AssessStausEnum.Exited.getStatus()));
    }
}
