/*
 * Shows a confirmation dialog for returning selected tasks and sends the typed reason back to the
 * caller. Before binding, it picks one of three tip texts based on the form that opened the parent
 * view, then fills in the selected-row count. On confirm, activity permission is checked first and
 * then the reason length. Only when neither check cancels does afterDoOperation return the reason
 * to the parent and close.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.utils.EvalObjUtils;

public final class ReturnTaskDialogPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        final Integer dadaCount = (Integer)this.getView().getFormShowParameter().getCustomParam("dataCount");
        final Label tipsLab = (Label)this.getControl("tipslab");
        // This is the form that opened the parent view, not the parent view itself.
        // epa_formulateprocess selects the formulation wording, epa_interprocess selects the
        // interview wording, and any other value falls back to the evaluation wording.
        final String parentFormId = this.getView().getParentView().getFormShowParameter().getParentFormId();
        //根据parentFormId区分提示文案
        String msg =
                "epa_formulateprocess".equals(parentFormId) ?
                        ResManager
                                .loadKDString("已选择数据条数： {0}，退回制定后，已完成的节点和角色将按原顺序依次重新制定，确定退回？",
                                        "ReturnTaskDialogPlugin_0", "opmc-epa-formplugin", new Object[0])
                        : "epa_interprocess".equals(parentFormId) ?
                        ResManager.loadKDString("已选择数据条数： {0}，退回面谈后，已完成的节点和角色将按原顺序依次重新面谈，确定退回？",
                                "ReturnTaskDialogPlugin_1", "opmc-epa-formplugin", new Object[0])
                        : ResManager.loadKDString("已选择数据条数： {0}，退回评估后，已完成的节点和角色将按原顺序依次重新评估，确定退回？",
                                "ReturnTaskDialogPlugin_2", "opmc-epa-formplugin", new Object[0]);
        // The chosen text serves as a template whose {0} is filled with dadaCount. For example, a
        // dataCount of 3 shows the tip with 3 in place of {0}.
        tipsLab.setText(ResManager.loadKDString(msg, "ReturnTaskDialogPlugin_0", "opmc-epa-opplugin", new Object[] {dadaCount}));
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final AbstractOperate source = (AbstractOperate)args.getSource();
        final String operateKey = source.getOperateKey();
        if ("confirm".equals(operateKey)) {
            // 权限校验
            final boolean actPerm = EvalObjUtils.checkActivityPermission(this.getView());
            if (!actPerm) {
                args.setCancel(true);
                // Returning here skips the reason check, so a user without permission sees no
                // length error.
                return;
            }
            final String reason =  (String)this.getModel().getValue("reason");
            // Up to 255 characters is accepted; 256 or more cancels confirm and shows the range
            // error.
            if (reason.length() > 255) {
                getView().showErrorNotification(
                    ResManager.loadKDString("“原因”的输入长度已超出限定范围：0~255。", "ReturnTaskDialogPlugin_3", "opmc-epa-formplugin",
                        new Object[0]));
                args.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String operateKey = args.getOperateKey();
        if (HRStringUtils.equals("confirm", operateKey)) {
             final String reason =  (String)this.getModel().getValue("reason");
             // The reason is read from the model again and returned as a plain string, so the
             // parent receives exactly what passed the length check.
             this.getView().returnDataToParent(reason);
             this.getView().close();
        }
    }
}
