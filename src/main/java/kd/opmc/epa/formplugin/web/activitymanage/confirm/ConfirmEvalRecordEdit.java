/*
 * Detail page for confirming a result. After data binding it fills the header, loads the rule
 * once, embeds the evaluation areas, builds the summary, sets the visibility of the approval flow,
 * and titles the page with the employee's name. Clicking either of two registered controls opens
 * the summary-area template as a modal dialog.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;

/**
 * <p>
 * 确认结果-SOP/KPI考核.
 */
public class ConfirmEvalRecordEdit extends ConfirmEvalRecordBaseEdit {

  // 点击后打开汇总区域弹窗的控件标识
  private static final String LABELAP2 = "labelap2";
  private static final String VECTORAP3 = "vectorap3";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Both keys are handled identically in click.
    this.addClickListeners(VECTORAP3);
    this.addClickListeners(LABELAP2);
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control source = (Control) evt.getSource();
    String key = source.getKey();
    if (HRStringUtils.equals(VECTORAP3,key) || HRStringUtils.equals(LABELAP2,key)) {
      // The rule id comes from the activity's assessform. The dialog receives the rule id, this
      // object's id, the forwarded permMap, and the flow instance id as a string.
      long assessFormId =
              this.getModel().getDataEntity().getDynamicObject("activity").getLong("assessform.id");
      BaseShowParameter showParameter = new BaseShowParameter();
      showParameter.setFormId("epa_confirm_sumareatpl");
      showParameter.setCustomParam("assessformId",assessFormId);
      showParameter.setCustomParam("actevalobj",this.getModel().getDataEntity().getLong("id"));
      showParameter.setCustomParam("permMap",getView().getFormShowParameter().getCustomParam("permMap"));
      showParameter.setCustomParam("evalflowins",String.valueOf(this.getModel().getDataEntity().getLong("evalflowins.id")));
      showParameter.getOpenStyle().setShowType(ShowType.Modal);
      this.getView().showForm(showParameter);
    }
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // Header labels are set first. The single rule object loaded below is then shared by the area
    // view and the summary view.
    this.setActivityInfo();
    this.setEmployeeInfo();
    DynamicObject evalObj = this.getModel().getDataEntity();
    long assessFormId =
            this.getModel().getDataEntity().getDynamicObject("activity").getLong("assessform.id");
    ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
    //获取考核规则
    DynamicObject assessformDy = APP_SERVICE.queryExecuteAssessForm(assessFormId);
    //分析页签【评价区域】
    showAreaEvaluationView(assessformDy);
    //分析页签【汇总区域】
    showSumAreaView(assessformDy);
    //处理审批流程
    this.getView().setVisible(isShowApprovalRecord(evalObj),
        new String[] {"flowinfoap"});
    // 动态设置标题为: xxx - 确认结果详情页
    getView().setFormTitle(new LocaleString(ResManager.loadKDString("{0}-确认结果详情页",
        "ConfirmEvalRecordEdit_0", "opmc-epa-formplugin", getModel().getDataEntity().getString("employee.name"))));
  }

}
