/*
 * Lets the user pick a new evaluator and hands the choice back to the form that opened the dialog.
 * The evaluaties lookup never opens on its own: trying to open it clears depempf7 and opens that
 * picker instead. The employee picked there is turned into user accounts, which are checked, and
 * the first account id is written into evaluaties. On confirm, activity permission is checked
 * first; if the operation goes ahead, the evaluator's primary key is returned to the parent and
 * the dialog closes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.sdk.opmc.pbs.business.workflow.model.FlowCommonResultBo;

public final class ModifyEvalDialogFormPlugin extends HRDataBaseEdit implements AfterF7SelectListener, BeforeF7SelectListener {

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // The opener supplies count as a custom parameter, and it is copied into the model field
        // of the same name before binding. If the opener did not pass it, null is stored.
        final Object count = this.getView().getFormShowParameter().getCustomParam("count");
        this.getModel().setValue("count", count);
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final AbstractOperate source = (AbstractOperate) args.getSource();
        final String operateKey = source.getOperateKey();
        if ("confirm".equals(operateKey)) {
            // 权限校验
            final boolean actPerm = EvalObjUtils.checkActivityPermission(this.getView());
            if (!actPerm) {
                // Cancelling stops the confirm operation, so the return-and-close step in
                // afterDoOperation is skipped.
                args.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String operateKey = args.getOperateKey();
        if ("confirm".equals(operateKey)) {
            final DynamicObject evaluator = this.getModel().getDataEntity().getDynamicObject("evaluaties");
            // The parent receives only the primary key value of evaluaties, not the whole object.
            // Closing follows the return so the parent gets the data as the dialog goes away.
            this.getView().returnDataToParent(evaluator == null ? null : evaluator.getPkValue());
            this.getView().close();
        }
    }

    @Override
    public void registerListener(final EventObject e) {
        final BasedataEdit evalF7 = (BasedataEdit)this.getView().getControl("evaluaties");
        final BasedataEdit depempF7 = (BasedataEdit)this.getView().getControl("depempf7");
        // depempf7 gets both listeners, but evaluaties gets only the before-select listener. So
        // afterF7Select is reached only from depempf7, while evaluaties is only intercepted.
        depempF7.addBeforeF7SelectListener(this);
        depempF7.addAfterF7SelectListener(this);
        evalF7.addBeforeF7SelectListener(this);
    }


    public void afterF7Select(final AfterF7SelectEvent evt) {
        final String fieldKey = ((Control) evt.getSource()).getKey();
        if("depempf7".equals(fieldKey)){
            final DynamicObject depemp = (DynamicObject) this.getModel().getValue("depempf7");

            ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
            // One employee id goes in, and the list of user ids that comes back may hold zero, one
            // or more entries.
            List<Long> userIds = actEvalObjManageApplicationService.getUserIdsByEmployeeIds(Collections.singletonList(depemp.getLong("id")));
            List<FlowCommonResultBo> flowCommonResultBos =actEvalObjManageApplicationService.verifyUserIsValid(userIds);

            for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                // A code of "-1" marks a failed check. The first failure shows its own message,
                // clears evaluaties and stops, so a stale evaluator is not kept.
                if("-1".equals(flowCommonResultBo.getCode())){
                    getView().showErrorNotification(flowCommonResultBo.getMessage());
                    this.getModel().setValue("evaluaties", null);
                    return;
                }
            }
            // The evaluator is set only when at least one user exists and there is one result per
            // user. For example, one user and one non-failing result sets evaluaties to that
            // user's id. An empty user list shows the disabled-account error instead, and
            // evaluaties is left unchanged.
            if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()) {
                this.getModel().setValue("evaluaties", userIds.get(0));
            }else{
                getView().showErrorNotification(ResManager.loadKDString("所选处理人的系统账号已禁用或已失效，请重新选择。", "ModifyEvalDialogFormPlugin_0", "opmc-epa-formplugin", new Object[0]));
            }
        }
    }

    public void beforeF7Select(final BeforeF7SelectEvent evt) {
        final String fieldKey = evt.getProperty().getName();
        if("evaluaties".equals(fieldKey)){
            // Cancelling blocks the evaluaties lookup itself. Clearing depempf7 before the click
            // means the picker starts empty, and each selection runs the account check again.
            evt.setCancel(true);
            this.getModel().setValue("depempf7", null);
            final BasedataEdit control = (BasedataEdit)this.getView().getControl("depempf7");
            control.click();
        }else if("depempf7".equals(fieldKey)){
            final FormShowParameter formShowParameter = evt.getFormShowParameter();
            // The showeffect value "0" is passed to the depempf7 picker's form as a custom
            // parameter.
            formShowParameter.setCustomParam("showeffect", "0");
        }
    }
}
