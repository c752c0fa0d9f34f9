/*
 * After any operation completes on this page, the same operation key is invoked on the parent
 * view, and the parent receives the actions through sendFormAction.
 */
package kd.opmc.epa.formplugin.web.activity;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public final class ActivityListEmpPagePlugin extends HRDynamicFormBasePlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        this.getView().getParentView().invokeOperation(operateKey);
        // 发送Action发送数据到父视图
        this.getView().sendFormAction(this.getView().getParentView());
    }

}
