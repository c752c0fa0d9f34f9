/*
 * Guards operations on an assessment scheme form. It loads the scheme whose id the form got as the
 * custom parameter "schemeId". When the scheme's schstatus is "20", the value the code pairs with
 * the disabled message, it shows a tip and cancels the operation.
 */
package kd.opmc.epa.formplugin.web.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;

public class SchemeStatusValidateUtils {

    private static final String OP_LASTPAGE ="donothing_lastpage";
    private static final String OP_NEXTPAGE ="donothing_nextpage";

    /**
     * 公共校验工具类
     * @param args
     */
    public static void  checkSchemeStatusValidate(BeforeDoOperationEventArgs args, IFormView view){
        FormOperate source = (FormOperate) args.getSource();
        // The two page-turn operation keys return before any lookup, so paging still works on a
        // scheme that blocks every other operation.
        if(HRStringUtils.equals(OP_NEXTPAGE,source.getOperateKey()) || HRStringUtils.equals(OP_LASTPAGE,source.getOperateKey())){
            return;
        }
        Long schemeId = (Long) view.getFormShowParameter().getCustomParam("schemeId");
        AssessSchemeApplicationService assessSchemeApplicationService=new AssessSchemeApplicationService();
        DynamicObject schemeDyn = assessSchemeApplicationService.queryOneById(schemeId);
        // When no scheme is found for the id, nothing is shown and the operation goes ahead.
        if(schemeDyn!=null){
            String schStatus = schemeDyn.getString("schstatus");
            if(schStatus.equals("20")){
                view.showTipNotification(ResManager.loadKDString("考核计划“已禁用”，不支持此操作。",
                        "SchemeStatusValidateUtils_0", "opmc-epa-formplugin"));
                args.setCancel(true);
            }
        }
    }

}
