/*
 * Handles the confirm action of the disagree dialog. A non-empty reason is sent back to the page
 * that opened the dialog. An empty reason marks the field with an error and fails the operation.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FieldTip;
import kd.bos.form.events.AfterDoOperationEventArgs;

/**
 * 确认分数界面，点击不同意弹窗新增界面
 */
public final class ConfirmTplDisagreeFormPlugin extends AbstractBasePlugIn {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Every other operation key passes through with no extra handling.
        if ("confirm".equals(operateKey)) {
            // 点击确定按钮，返回不同意原因
            this.returnData2ParentPage(args);
        }
    }

    private void returnData2ParentPage(AfterDoOperationEventArgs args) {
        Object reason = getModel().getValue("reason");
        if (ObjectUtils.isEmpty(reason)) {
            getView().showFieldTip(new FieldTip(FieldTip.FieldTipType.Error, "reason",
                    ResManager.loadKDString("值不能为空", "ConfirmTplDisagreeFormPlugin_0", "opmc-epa-formplugin")));
            // Failing the result keeps the dialog open, and suppressing the message leaves the
            // field tip as the only feedback.
            args.getOperationResult().setSuccess(Boolean.FALSE);
            args.getOperationResult().setShowMessage(Boolean.FALSE);
            return;
        }
        // The parent page receives the raw reason value.
        getView().returnDataToParent(reason);
    }

}
