/*
 * Shows a read-only summary of the calibration group whose id the parent view keeps in its page
 * cache under cache_calibgroup_id. After binding, the group is put into the calibgroup field and
 * its display fields are refreshed. The edit button is hidden while the group is calibrating or
 * completed. Clicking edit opens the group's own form in edit mode in a new main tab, passing the
 * group's activity id.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.calibration.CalibGroupObjApplicationService;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;

public final class CalibGroupTipsEdit extends HRDataBaseEdit {

    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String DATERANGE = "daterange";
    private static final String DESCRIPTION = "description";
    private static final String CALIBWAY = "calibway";
    private static final String PERFLEVEL = "perflevel";
    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";
    /**
     * Placeholder shown for an empty value.
     */
    private static final String EMPTY = "-";
    private static final String EDIT = "edit";
    private static final String TILDE = "~";
    private static final String CALIBGROUP ="calibgroup";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Clicks on the edit control are registered here. The edit operation itself is handled in
        // beforeDoOperation.
        this.addClickListeners(EDIT);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The form is put in view status so the summary fields cannot be edited here.
        this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        String calibGroupIdStr = this.getView().getParentView().getPageCache().get("cache_calibgroup_id");
        // With no cached id, the fields stay unset and the edit button keeps its default
        // visibility.
        if( !HRStringUtils.isEmpty(calibGroupIdStr) ){
            Long calibGroupId = Long.parseLong(calibGroupIdStr);

            CalibGroupObjApplicationService appService = new CalibGroupObjApplicationService();
            DynamicObject calibGroup = appService.loadCalibGroup(calibGroupId);
            String dataStatus = null == calibGroup ? null : calibGroup.getString("datastatus");

            //隐藏编辑按钮
            if( HRStringUtils.equals(dataStatus, CalibGroupDataStatusEnum.CALIBING.getValue()) ||  HRStringUtils.equals(dataStatus, CalibGroupDataStatusEnum.COMPLETED.getValue())){
                this.getView().setVisible( Boolean.FALSE, EDIT );
            }

            if( null != calibGroup ){
                // The group is set as the calibgroup value. The listed fields are then refreshed
                // one by one so the client shows their values.
                getModel().setValue(CALIBGROUP,calibGroupId);
                getView().updateView(NAME);
                getView().updateView(NUMBER);
                getView().updateView(STARTDATE);
                getView().updateView(ENDDATE);
                getView().updateView(DESCRIPTION);
                getView().updateView(CALIBWAY);
                getView().updateView(PERFLEVEL);
            }

        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        //查询校准组,获取校准活动ID
        String calibGroupIdStr = this.getView().getParentView().getPageCache().get("cache_calibgroup_id");
        if( HRStringUtils.isEmpty(calibGroupIdStr) ){
            return;
        }
        Long calibGroupId = Long.parseLong(calibGroupIdStr);
        CalibGroupObjApplicationService appService = new CalibGroupObjApplicationService();
        DynamicObject calibGroup = appService.loadCalibGroup(calibGroupId);
        if( null == calibGroup ){
            return;
        }
        long calibActivityId = calibGroup.getLong("calibactivity.id");


        AbstractOperate source = (AbstractOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // Only the edit key opens a form. Other operations do nothing beyond the superclass.
        if( HRStringUtils.equals(operateKey,EDIT) ){
            //打开编辑校准组界面
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("epa_calibgroup");
            showParameter.setPkId( calibGroupId );
            // The group form opens in a new main tab and does not replace this summary.
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.EDIT);//修改
            // The activity id is passed as a string custom parameter.
            showParameter.setCustomParam("calibActivityId",String.valueOf(calibActivityId));

            getView().showForm(showParameter);
        }
    }
}
