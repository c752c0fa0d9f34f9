/*
 * On the perffile verification bill, checks the confirm-effect operation before it runs. If the
 * bill's group equals the MSG_CHANGE group, it sets the operation variable "effect_skip_validate"
 * to "true". Other operations and groups pass through unchanged.
 */
package kd.opmc.epa.formplugin.web.coordination;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.constants.coordination.EmpChangeCoordinationConstants;
import kd.hr.hbp.common.constants.coordination.EmpChangeGroupEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description 绩效档案单据
 **/
public final class PerffileCoordVerifyEdit extends HRDataBaseEdit implements EmpChangeCoordinationConstants {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The event source is cast to FormOperate to read the operation key and, below, its
        // option.
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        // 确认生效操作
        if (HRStringUtils.equals(operateKey, "confirmeffect")) {
            // 分组
            String group = (String)this.getModel().getValue("group");
            // The group comes from the model's current value, so an edit not yet saved still
            // decides whether validation is skipped.
            if (HRStringUtils.equals(group, EmpChangeGroupEnum.MSG_CHANGE.getGroup())) {
                // 校验过程跳过必填校验
                ((FormOperate)args.getSource()).getOption()
                    .setVariableValue("effect_skip_validate", "true");
            }
        }

    }
}
