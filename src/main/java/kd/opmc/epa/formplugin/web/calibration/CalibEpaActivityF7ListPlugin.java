/*
 * Fills the calibactobjcount dynamic text column of the activity F7 list with the number of
 * calibration objects for each activity, counted by a separate query for each row as the list data
 * is packaged. Other columns pass through to the base handling unchanged.
 */
package kd.opmc.epa.formplugin.web.calibration;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.formplugin.web.utils.CalibActivityUtils;

/**
 * 校准活动F7列表
 */
public final class CalibEpaActivityF7ListPlugin extends HRDataBaseList {

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        Object source = evt.getSource();
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
            // 校准对象数列
            if ("calibactobjcount".equals(columnDesc.getKey())) {
                // 取当前行数据
                DynamicObject rowData = evt.getRowData();
                Long id = rowData.getLong("id");
                // The filter from CalibActivityUtils is narrowed to activity equal to the row id,
                // and one count query runs for every row shown.
                QFilter qFilter = CalibActivityUtils.getCalibActEvaObjFilter(id);
                qFilter.and(new QFilter("activity",QCP.equals,id));
                // 获取校准对象总数
                ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
                int count = activityEvaluationObjectEntityService.count(new QFilter[]{qFilter});
                // 设置校准对象数
                evt.setFormatValue(count + "");
            }
        }
    }
}
