/*
 * List plugin for pending identity-verification bills. It makes the confirm-effect button visible
 * when the cached active tab is "tab_1120_s". When a bill is opened, it looks up the bill's group
 * and passes "effect_skip_validate" to the bill form for MSG_CHANGE bills. On batch edit or
 * confirm effect it writes markers into the page cache.
 */
package kd.opmc.epa.formplugin.web.coordination;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.coordination.EmpChangeCoordinationConstants;
import kd.hr.hbp.common.constants.coordination.EmpChangeGroupEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @Description 绩效档案待身份
 **/
public final class PerffileCoordVerifyListPlugin extends HRDataBaseList implements EmpChangeCoordinationConstants {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 在tab_1120_s页签下显示确认生效按钮
        String activeTabNumber = this.getView().getPageCache().get("activeTabNumber");
        // This only ever makes the button visible. On any other tab the button keeps whatever
        // visibility it already had.
        if (HRStringUtils.equals(activeTabNumber, "tab_1120_s")) {
            this.getView().setVisible(true, "tblconfirmeffect");
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        Object pkId = e.getParameter().getPkId();
        // A new bill has no primary key, so there is no group to look up.
        if (pkId == null) {
            return;
        }

        // Reads only the group field by primary key. If no bill is found, the custom parameter is
        // not set.
        DynamicObject bill = new HRBaseServiceHelper("epa_empcoordverifbill").queryOne("group", pkId);
        if (bill != null) {
            // Same group rule as the bill's own confirm-effect check, so the flag reaches the
            // opened bill as a show parameter.
            if (HRStringUtils.equals(bill.getString("group"), EmpChangeGroupEnum.MSG_CHANGE.getGroup())) {
                // 校验过程跳过必填校验
                e.getParameter().setCustomParam("effect_skip_validate", "true");
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        String key = ((FormOperate)args.getSource()).getOperateKey();
        if ("batchedit".equals(key)) {
            // Stores the batch-edit page number under "batchEditPageNum" in the page cache.
            this.getView().getPageCache().put("batchEditPageNum", "epa_empcoordbatchedit");
        } else if ("confirmeffect".equals(key)) {
            // 确认生效按钮，校验环节必填不校验
            this.getView().getPageCache().put("effect_skip_validate", "true");
        }
    }
}
