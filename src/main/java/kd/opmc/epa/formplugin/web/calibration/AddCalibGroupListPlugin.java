/*
 * Backs the list where a user picks a calibration group for the calibration activity given by the
 * calibact parameter. Before the confirm operation it checks with CalibUtils for a mutex record
 * for the current user on the focused row. For every operation it cancels the operation when the
 * activity is completed. Confirm and a row double-click both run checkGroupStatus, which returns
 * the selected group id to the parent and closes only when the group still exists and is neither
 * calibrating nor completed. The newgroup operation instead returns the marker add_group.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.calibration.CalibActivityApplicationService;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActivityDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.formplugin.web.calibration.utils.CalibUtils;

/**
 * 选择校准组列表插件
 *
 */
public final class AddCalibGroupListPlugin extends HRDataBaseList {
    private static final Log LOG = LogFactory.getLog(AddCalibGroupListPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate servicesource = (AbstractOperate) args.getSource();
        String operateKey = servicesource.getOperateKey();
        try {
            // 判断是否存在互斥记录
            if ("confirm".equals(operateKey)) {
                if (CalibUtils.checkMutexWithCurrentUser(this.getView(), this.getFocusRowPkId(), "epa_calibgrpmemlist")) {
                    args.setCancel(true);
                    return;
                }
            }
            // 判断当前活动状态
            Long calibactId = (Long) this.getView().getFormShowParameter().getCustomParam("calibact");
            CalibActivityApplicationService calibActivityAppService = new CalibActivityApplicationService();
            DynamicObject calibActivity = calibActivityAppService.queryCalibActivityByPkValue(calibactId);
            if (CalibActivityDataStatusEnum.COMPLETED.getValue().equals(calibActivity.getString("datastatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("校准活动“已结束”，不支持此操作。", "CalibActobjListPlugin_6",
                        "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        } catch (Exception exception) {
            // Any failure in the checks, such as a NullPointerException when the activity query
            // yields null, is logged and reported with the activity-deleted message, and the
            // operation is cancelled.
            LOG.error(exception.getMessage(), exception);
            this.getView().showErrorNotification(ResManager.loadKDString("校准活动“已删除”，请重新刷新页面。", "CalibActobjListPlugin_7",
                    "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("confirm".equals(operateKey)) {
            checkGroupStatus();
        } else if ("newgroup".equals(operateKey)) {
            // The string add_group tells the parent to create a new group instead of receiving a
            // group id; the form is closed through the close operation rather than by closing the
            // view directly.
            this.getView().returnDataToParent("add_group");
            this.getView().invokeOperation("close");
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        // The default double-click behaviour is cancelled so that the row goes through the confirm
        // operation and its checks.
        evt.setCancel(true);
        this.getView().invokeOperation("confirm");
    }

    private void checkGroupStatus() {
        // Only the first selected primary key is used; it is parsed through its string form so
        // that any numeric key type becomes a Long.
        Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
        Long groupId = Long.parseLong(String.valueOf(primaryKeyValues[0]));
        CalibGroupApplicationService calibGroupAppService = new CalibGroupApplicationService();
        DynamicObject[] groups = calibGroupAppService.queryGroupById(Collections.singletonList(groupId));
        // The group is queried again by id, so a group deleted after the list loaded produces an
        // error instead of being returned.
        if (groups == null || groups.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("校准组已被删除，不支持此操作。", "AddCalibGroupPlugin_2",
                    "opmc-epa-formplugin", new Object[0]));
            return;
        }

        String dataStatus = groups[0].getString("datastatus");
        if (CalibGroupDataStatusEnum.CALIBING.getValue().equals(dataStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("校准组状态为“校准中”，不支持调整校准对象。", "AddCalibGroupPlugin_0",
                    "opmc-epa-formplugin", new Object[0]));
        } else if (CalibGroupDataStatusEnum.COMPLETED.getValue().equals(dataStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("校准组状态为“已完成”，不支持调整校准对象。", "AddCalibGroupPlugin_1",
                    "opmc-epa-formplugin", new Object[0]));
        } else {
            // The parent receives the raw primary key value, not the parsed Long.
            this.getView().returnDataToParent(primaryKeyValues[0]);
            this.getView().invokeOperation("close");
        }
    }
}
