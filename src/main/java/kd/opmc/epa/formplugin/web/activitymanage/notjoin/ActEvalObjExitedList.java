/*
 * Lists the evaluation objects of one activity whose assess status is Exited, and guards the
 * "readd" operation that puts them back. setFilter restricts rows to the activity id taken from
 * the "activity" custom param. beforeDoOperation loads the activity through the parent view's pkId
 * and cancels readd once that activity is completed. After a readd, afterDoOperation refreshes the
 * joined tab, the parent and this list, then sends the parent's actions to the client.
 */
package kd.opmc.epa.formplugin.web.activitymanage.notjoin;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;

/**
 * 退出人员列表插件
 *
 */
public final class ActEvalObjExitedList extends EvalObjBaseList {

    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        // The cast requires the "activity" param to be a Long or null.
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        QFilter filter = new QFilter("activity", "=", activityId).and("assessstaus", "=", AssessStausEnum.Exited.getStatus());
        filterEvent.getQFilters().add(filter);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // The parent view's show parameter must be a BaseShowParameter; its pkId is the key used
        // to query the assessment activity.
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getParentView().getFormShowParameter();
        Object pkId = showParameter.getPkId();
        // 获取考核活动的状态校验
        AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE =  new AssessActivityApplicationService();
        // The activity is queried for every operation, not only readd.
        DynamicObject activityDynObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(pkId);
        String activityStatus = activityDynObj.getString("activitystatus");

        //考核活动为“已结束”不可进行人员重新添加
        if (HRStringUtils.equalsIgnoreCase("readd", operateKey)
                && ActivityStatusEnum.COMPLETED.getValue().equals(activityStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("考核活动“已结束”，不支持此操作。", "ActEvalObjExitedList_0", "opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (HRStringUtils.equalsIgnoreCase("readd", operateKey)) {
            this.getView().getParentView().invokeOperation("refreshjoinedtab");
            this.getView().getParentView().invokeOperation("refresh");
            this.getView().invokeOperation("refresh");
            // The refresh operations are invoked on the parent from this child view, so the
            // parent's queued actions are sent explicitly to reach the client.
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

}
