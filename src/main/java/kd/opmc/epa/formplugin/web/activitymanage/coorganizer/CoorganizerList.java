/*
 * Lists co-organizer records for one activity, taken from the "activity" show parameter, and
 * caches that id for the edit form. Refresh and delete also refresh the parent view.
 */
package kd.opmc.epa.formplugin.web.activitymanage.coorganizer;

import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public final class CoorganizerList extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activity");
        // A missing parameter, or one that is not a Long, falls back to activity 0.
        Long activityId = 0L;
        if (activityIdObj instanceof Long) {
            activityId = (Long) activityIdObj;
        }
        List<QFilter> qFilters = e.getQFilters();
        QFilter qFilter = new QFilter("activity", "=", activityId);
        qFilters.add(qFilter);
        // CoorganizerEdit reads this cache entry through its parent view when it creates a new
        // record.
        this.getPageCache().put("activity.id", activityId.toString());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 识别触发的操作标识
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "refresh":
            case "delete":
                // Both operations change what the parent shows, so the parent is refreshed and
                // pushed to the client.
                refreshCount();
                break;
        }
    }

    private void refreshCount() {
        IFormView parentView = this.getView().getParentView();
        if (!ObjectUtils.isEmpty(parentView)) {
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        }
    }
}
