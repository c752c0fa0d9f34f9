/*
 * Fills the MP summary view of one confirm-result record after data binding. It embeds a header
 * form, fills in the activity and employee info, and loads the activity's assess form, which
 * drives both the employee area template check and MpInfoHelper.setSopAndOle. It then sets whether
 * the approval record and the assessment table are shown, and titles the page with the employee
 * name. The taskId custom parameter is passed from this form's show parameter to the embedded
 * header form.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.info.mp;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.ShowType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ConfirmEvalRecordBaseEdit;

/**
 * 确认结果汇总详情
 */
public final class ConfirmEvalRecordSumMpEdit extends ConfirmEvalRecordBaseEdit {
    @Override
    public void afterBindData(EventObject e) {
        MpInfoHelper.mpAreaHandle(getView());
        super.afterBindData(e);
        this.showHeadInfo();
        this.setActivityInfo();
        this.setEmployeeInfo();
        // 员工区域模板控制
        long assessFormId = getModel().getDataEntity().getDynamicObject("activity").getLong("assessform.id");
        ActEvalObjDetailApplicationService appService = new ActEvalObjDetailApplicationService();
        DynamicObject assessFormDyn = appService.queryAssessForm(assessFormId);
        employeeAreaTplHiddenWhileNoAssessForm(assessFormDyn);

        MpInfoHelper.setSopAndOle(getView(), assessFormDyn);

        DynamicObject evalObj = this.getModel().getDataEntity();
        boolean showApprovalRecord = this.isShowApprovalRecord(evalObj);
        this.getView().setVisible(showApprovalRecord, new String[]{"flowinfoap"});
        // The assessment table is hidden only when no approval record is shown and either the
        // record came from calibration import/add or its finish type is not FINISHED_UPDATE_EVAL.
        // For example, a FINISHED_UPDATE_EVAL record with no approval record keeps the table
        // unless it came from calibration.
        if ((MpInfoHelper.isFromCalibImportOrAdd(this.getView())
                || !HRStringUtils.equals(EvalfinishtypeEnum.FINISHED_UPDATE_EVAL.getType(),
                evalObj.getString("evalfinishtype"))) && !showApprovalRecord) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"asstablecontainer"});
        }

        // The {0} placeholder in the resource text is filled with the employee's name.
        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("“{0}”确认结果详情页",
                "ConfirmEvalRecordSumMpEdit_0", "opmc-epa-formplugin", new Object[]{getModel()
                        .getDataEntity().getString("employee.name")})));
    }

    private void showHeadInfo() {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("epa_headinfo_ly");
        // The header form shows the same record in the same status as this form, rendered inside
        // the headinfoflex container.
        showParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        showParameter.setPkId(getModel().getDataEntity().getPkValue());
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("headinfoflex");
        showParameter.setCustomParam("taskId", getTaskId());
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    private Long getTaskId() {
        if (ObjectUtils.isEmpty(getView().getFormShowParameter())) {
            return null;
        }

        Object taskId = getView().getFormShowParameter().getCustomParam("taskId");
        if (ObjectUtils.isEmpty(taskId)) {
            return null;
        }

        // taskId may arrive as a String or a Long. A non-numeric string makes parseLong throw, and
        // any other type fails the cast.
        return taskId instanceof String ? Long.parseLong((String) taskId) : (Long) taskId;
    }
}
