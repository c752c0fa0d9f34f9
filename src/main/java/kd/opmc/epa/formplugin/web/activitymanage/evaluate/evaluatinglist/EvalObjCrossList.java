/*
 * Handles the "evalobjpush" operation on a cross-scoring assessment object list after it has run.
 * The primary keys of the selected rows are turned into Long ids and sent with the activity id to
 * the push service, and the outcome is shown as one of three messages depending on the success and
 * failure counts.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;

/**
 * 交叉评分考核对象列表
 */
public final class EvalObjCrossList extends BaseEvalObjList {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "evalobjpush":
                evalObjPush();
                break;
            default:
                break;
        }

    }

    private void evalObjPush() {
        List<Long> objIds = getEvaluationObjectIds();
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        ActEvalObjManageApplicationService actEvalObjManageService = new ActEvalObjManageApplicationService();
        PushResultBo pushResultBo = actEvalObjManageService.pushByObjIds(objIds, activityId);
        // Mixed outcome: a message with all four counts and the failure details. For example, 10
        // selected, 8 tasks, 5 succeeded and 3 failed reports those numbers.
        if (pushResultBo.getFailCount() > 0 && pushResultBo.getSuccessCount() > 0) {
            String title = ResManager.loadKDString(
                "共选择数据条数：{0}，可催办评估任务总条数：{1}，催办成功：{2}，失败：{3}。",
                "EvalObjCrossList_0", "opmc-epa-formplugin",
                new Object[]{pushResultBo.getObjCount(), pushResultBo.getTaskCount(),
                    pushResultBo.getSuccessCount(), pushResultBo.getFailCount()});
            this.getView().showMessage(title, pushResultBo.getFailMessage(), MessageTypes.Default);
        } else {
            // No successes, whether or not any failed, gives a tip that names only the selected
            // count; otherwise every task succeeded.
            if (pushResultBo.getSuccessCount() == 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("共选择数据条数：{0}，可催办评估任务：0，催办失败。",
                        "EvalObjCrossList_1", "opmc-epa-formplugin",
                        new Object[]{pushResultBo.getObjCount()}));
            } else {
                this.getView().showSuccessNotification(
                    ResManager.loadKDString("共选择数据条数：{0}，可催办评估任务：{1}，全部催办成功。",
                        "EvalObjCrossList_2", "opmc-epa-formplugin",
                        new Object[]{pushResultBo.getObjCount(), pushResultBo.getTaskCount()}));
            }
        }
    }

    private List<Long> getEvaluationObjectIds() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // Each key goes through toString and Long.parseLong, so a non-numeric key throws
        // NumberFormatException; an empty selection gives an empty list.
        return Arrays.stream(selectedRows.getPrimaryKeyValues())
            .map(row -> Long.parseLong(row.toString()))
            .collect(Collectors.toList());
    }
}
