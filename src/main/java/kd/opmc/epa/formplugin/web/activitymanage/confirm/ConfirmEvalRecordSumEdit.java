/*
 * Page variant that fills the header, the summary area, the visibility of the approval flow and
 * the title after binding. Unlike ConfirmEvalRecordEdit, it embeds no evaluation-area sub-forms
 * and registers no click handlers.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;

/**
 * <p>
 * 确认结果-兼容审计.
 */
public final class ConfirmEvalRecordSumEdit extends ConfirmEvalRecordBaseEdit {

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);

    this.setActivityInfo();
    this.setEmployeeInfo();
    DynamicObject evalObj = this.getModel().getDataEntity();
    // The rule id is read from the activity's assessform. The activity reference must be present,
    // or this line throws.
    long assessFormId =
        evalObj.getDynamicObject("activity").getLong("assessform.id");
    ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
    //获取考核规则
    DynamicObject assessformDy = APP_SERVICE.queryExecuteAssessForm(assessFormId);
    //分析页签【汇总区域】
    showSumAreaView(assessformDy);
    //处理审批流程
    this.getView().setVisible(isShowApprovalRecord(evalObj),
        new String[] {"flowinfoap"});
    // 动态设置标题为: xxx - 确认结果详情页
    getView().setFormTitle(new LocaleString(ResManager.loadKDString("{0}-确认结果详情页",
        "ConfirmEvalRecordSumEdit_0", "opmc-epa-formplugin", getModel().getDataEntity().getString("employee.name"))));
  }
}
