/*
 * Handles the buttons of the batch-evaluation sort dialog. After a successful operation it either
 * resets the sort direction and sort type fields, or asks the parent view to run filter_cancel or
 * order_confirm and sends that call on to the parent page.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import java.util.EventObject;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 批量评估 排序规则设置 插件
 */
public final class ActEvalObjBatchOrderFormPlugin extends HRDataBaseEdit {
    private static final String ORDERWAY = "orderway";
    private static final String ORDERSORT = "ordersort";
    private static final String NODATALABELAP = "nodatalabelap";
    private static final String RESET = "reset";
    private static final String CANCEL = "cancel";
    private static final String FILTER_CANCEL = "filter_cancel";
    private static final String ORDER_CONFIRM = "order_confirm";
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Nothing below runs unless the operation returned a successful result.
        if (HRObjectUtils.isEmpty(args.getOperationResult()) || !args.getOperationResult().isSuccess()) {
            return;
        }
        getView().setVisible(false, new String[]{NODATALABELAP});
        FormOperate operate = (FormOperate) args.getSource();
        // 重置按钮
        if (RESET.equals(operate.getOperateKey())) {
            // 排序方向 重置为初始值
            getModel().setValue(ORDERWAY, "40");
            // 排序类型 重置为初始值
            getModel().setValue(ORDERSORT, "10");
        }
        // 取消按钮
        if (CANCEL.equals(operate.getOperateKey())) {
            // 调用主页面刷新数据
            getView().getParentView().invokeOperation(FILTER_CANCEL);
            getView().sendFormAction(getView().getParentView());
        }
        // 确定按钮
        if (HRStringUtils.equals("save", operate.getOperateKey())) {
            // 调用主页面刷新数据
            getView().getParentView().invokeOperation(ORDER_CONFIRM);
            getView().sendFormAction(getView().getParentView());
        }

    }
}
