/*
 * Filters and labels the F7 list of activity evaluation objects offered to a calibration activity.
 * setFilter narrows the list either to the one activity found in the incoming filters or to every
 * activity the view can reach. It then excludes objects that have status 10 and are already
 * attached to the calibration activity from the calibact parameter. listRowClick loads the clicked
 * objects and names each selected row after its employee.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActObjEntityService;
import kd.opmc.epa.formplugin.web.utils.CalibActivityUtils;

/**
 * 校准活动考评对象F7列表插件
 *
 */
public final class CalibActObjectF7ListPlugin extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // A value of 0 means no activity filter was found. Only the first filter whose property
        // contains activity is examined, and a value that is not a Long also leaves 0.
        Long activityId = 0L;
        for (QFilter qFilter : e.getQFilters()) {
            if (qFilter != null && qFilter.getProperty().contains("activity")) {
                if (qFilter.getValue() instanceof  Long){
                    activityId = (Long)qFilter.getValue();
                }
                break;
            }
        }
        if (activityId != 0L) {
            QFilter qFilter = CalibActivityUtils.getCalibActEvaObjFilter(activityId);
            e.getQFilters().add(qFilter);
        }else {
            DynamicObject[] activityDyns = CalibActivityUtils.getAllActivity(this.getView());
            Set<Long> activities = Arrays.stream(activityDyns).map(activity -> activity.getLong("id")).collect(Collectors.toSet());

            // Without a single activity, this base filter on fixed node and status values is
            // joined by OR with one branch per activity. Each branch pairs that activity's
            // evaluation-object filter with its id, and the whole filter is then ANDed with an
            // id-in over the same activities.
            QFilter allFilter = new QFilter("assessnode", "=", 6L);
            allFilter.and(new QFilter("nodestatus", "=", "20"));
            activities.forEach(data -> {
                QFilter qFilter = CalibActivityUtils.getCalibActEvaObjFilter(data);
                qFilter.and(new QFilter("activity.id","=",data));
                allFilter.or(qFilter);
            });
            allFilter.and(new QFilter("activity.id","in",activities));

            e.getQFilters().add(allFilter);
        }

        Long calibactivityId = (Long) this.getView().getFormShowParameter().getCustomParam("calibact");
        QFilter qFilter = new QFilter("calibactivity", "=", calibactivityId);
        qFilter.and(new QFilter("status","=","10"));
        CalibActObjEntityService calibActObjEntityService = new CalibActObjEntityService();
        // Only actevalobj.id is loaded. These ids go into the not-in filter below, so an object
        // already attached cannot be picked a second time.
        DynamicObject[] calibActObjs = calibActObjEntityService.query("actevalobj.id", new QFilter[]{qFilter});
        List<Long> existActObjIds = Arrays.stream(calibActObjs).map(data -> data.getLong("actevalobj.id")).collect(Collectors.toList());
        e.getQFilters().add(new QFilter("id","not in", existActObjIds));
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        ListSelectedRowCollection listSelectedRows = evt.getListSelectedRowCollection();
        if (listSelectedRows.size() == 0) {
            return;
        }
        // Keys are cast to Long for the entity load, while their string forms are kept for the
        // list control's sort call.
        List<Long> selectIds = listSelectedRows.stream().map(data -> (Long) data.getPrimaryKeyValue()).collect(Collectors.toList());
        List<String> sortIds = listSelectedRows.stream().map(data -> data.getPrimaryKeyValue() + "").collect(Collectors.toList());


        ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
        DynamicObject[] datas = activityEvaluationObjectEntityService.loadDynamicObjectArray(selectIds.toArray());

        // Maps each object id to its employee name; if an id repeats, the later row's name wins.
        Map<Long, String> map = Arrays.stream(datas).collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString("employee.name"), (v1, v2) -> v2));

        for (ListSelectedRow row : listSelectedRows) {
            row.setName(map.get(row.getPrimaryKeyValue()));
        }

        BillList list = (BillList) this.getControl("billlistap");
        // Names are also applied to the row collection the list control returns for the clicked
        // keys, so those rows carry the employee name too.
        ListSelectedRowCollection all = list.sortListSelectedRowsByKeys(sortIds);
        for (ListSelectedRow row : all) {
            row.setName(map.get(row.getPrimaryKeyValue()));
        }

    }
}
