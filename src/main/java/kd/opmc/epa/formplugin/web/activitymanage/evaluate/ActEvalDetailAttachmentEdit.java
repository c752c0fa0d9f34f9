/*
 * Refreshes the attachment count shown on the parent evaluation page after this attachment dialog
 * saves or cancels, or after a child form it opened closes. Each path reads the stored count by
 * the parent record's primary key and pushes a new caption to the parent's attachment control.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;

public final class ActEvalDetailAttachmentEdit extends HRDataBaseEdit {
    private static final String ATTACHMENT_AP = "attachmentap";
    private static final String CANCEL = "cancel";
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey){
            // 关闭时，获取附件数量，刷新主界面的附件数量
            case CANCEL:
                refreshAttachmentCount();
                getView().close();
                break;
            // 保存后，同步数据库增加的附件数量
            case "save":
                refreshAttachmentCount();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        refreshAttachmentCount();
        super.closedCallBack(closedCallBackEvent);
    }

    /**
     * 刷新父页面上的附件数量
     */
    private void refreshAttachmentCount() {
        // 根据父页面的主键，获取附件数量
        IFormView parentView = getView().getParentView();
        // The cast requires the parent's primary key to be a Long.
        Long actEvalObjId = (Long) parentView.getModel().getDataEntity().getPkValue();

        final ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        int attchmentCount = APP_SERVICE.queryAttachmentCount(actEvalObjId);
        IClientViewProxy proxy = (IClientViewProxy) getView().getParentView().getService(IClientViewProxy.class);
        // Example: with 3 stored attachments the caption becomes "附件 (3)".
        proxy.setFieldProperty(ATTACHMENT_AP, "text", ResManager.loadKDString("附件 ({0})", "ActEvalDetailAttachmentEdit_0", "opmc-epa-formplugin", attchmentCount));
        // setFieldProperty targets the parent view, so sendFormAction is needed to send that
        // queued change to the parent page.
        getView().sendFormAction(parentView);
    }
}
