/*
 * Drives the list of evaluation objects already calibrated in one assessment activity, whose id
 * comes from the "activity" custom param. setFilter limits rows to ids returned by the adjustment
 * service, newest modify time first. The calibration activity filter gets both an F7 restriction
 * and combo items built from the calibration activities linked to the activity. Row display is
 * changed in two places: beforeCreateListDataProvider replaces the level sequences oclop and clop
 * with level names, and beforePackageData caches activity records per page so packageData can fill
 * the completetime column. Reset and record are handled before the operation runs, and both
 * refresh keys recount calibration figures on the parent view.
 */
package kd.opmc.epa.formplugin.web.activitymanage.perfcalibration;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.perfcalibration.service.PerfCalibrationDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;

/**
 * 已校准列表插件
 */
public final class PerfCalibratedList extends EvalObjBaseList {

    /**
     * Activity records keyed by evaluation object id. beforePackageData replaces the map for each
     * page and setActRecordFormatValue reads it; the map is left unchanged when beforePackageData
     * returns early.
     */
    private Map<Long,List<DynamicObject>> ACT_RECORD_MAP=new ConcurrentHashMap<>(16);


    /**
     * Converts the selected primary keys to Long through their string form, so keys of any numeric
     * type work, then loads those objects together with their calibration data.
     */
    private DynamicObject[] getEvaluationObjects() {
        // 获取业务考核对象
        ListSelectedRowCollection selectedRows = getSelectedRows();
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        return new ActivityEvaluationObjectDomainService().queryEvalObjWithCalibratById(Arrays.asList(evalObjectIdList));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The id and the name filter fields of calibactivity get the same restriction.
        if ("calibactivity.id".equals(fieldName) || "calibactivity.name".equals(fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            DynamicObject[] calibActivityObjArr = new PerfCalibrationDomainService().queryCalibActivityObjByActId(activityId);
            if (null == calibActivityObjArr || calibActivityObjArr.length <= 0) {
                // When the activity has no calibration activities, an empty "in" list makes the F7
                // show none rather than all.
                qFilters.add(new QFilter("id", "in", Lists.newArrayListWithExpectedSize(10)));
                return;
            }
            List<Long> calibActivityObjIdList = Arrays.stream(calibActivityObjArr)
                    .map(calibActivityObj -> calibActivityObj.getLong("calibactivity.id"))
                    .collect(Collectors.toList());
            qFilters.add(new QFilter("id", "in", calibActivityObjIdList));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The combo items are rebuilt with a fresh query on every filter init.
        List<ComboItem> combos = this.buildComboItems();
        List<SchemeFilterColumn> schemeFilterCols = args.getSchemeFilterColumns().stream()
                .map(filterFilterCol -> (SchemeFilterColumn) filterFilterCol).collect(
                        Collectors.toList());
        for (SchemeFilterColumn schemeFilterColumn : schemeFilterCols) {
            String fieldName = schemeFilterColumn.getFieldName();
            // Only the name field gets combo items; the id field relies on the F7 restriction
            // above.
            if (HRStringUtils.equals(fieldName, "calibactivity.name")) {
                schemeFilterColumn.setComboItems(combos);
            }
        }

    }

    private List<ComboItem> buildComboItems() {
        List<ComboItem> combos = new ArrayList<>(10);
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        DynamicObject[] calibActivityObjArr = new PerfCalibrationDomainService().queryCalibActivityObjByActId(activityId);
        if (null == calibActivityObjArr || calibActivityObjArr.length <= 0) {
            return combos;
        }
        for (DynamicObject calibActivityObj : calibActivityObjArr) {
            if (calibActivityObj == null) {
                continue;
            }
            ComboItem item = new ComboItem();
            // Id and value both hold the calibration activity id as a string and the caption holds
            // its name, so choosing an entry filters by id.
            item.setId(String.valueOf(calibActivityObj.getLong("calibactivity.id")));
            item.setCaption(new LocaleString(calibActivityObj.getString("calibactivity.name")));
            item.setValue(String.valueOf(calibActivityObj.getLong("calibactivity.id")));
            combos.add(item);
        }
        return combos;
    }

    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        // The activity's calibrated object ids become an "in" filter on the list's primary key.
        List<Long> objIds = new ActEvalObjAdjApplicationService().queryPerfCalibratedObjIdByActivityId(activityId);
        QFilter filter = new QFilter("id", "in", objIds);
        // 默认根据修改时间倒序
        filterEvent.getQFilters().add(filter);
        filterEvent.setOrderBy("modifytime desc");
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Only the two calibration keys are handled here; every other key falls through to the
        // base class behaviour already run by super.
        switch (operateKey) {
            case "calibration_reset":
                calibrationReset(args);
                break;
            case "calibration_record":
                calibrationRecord(args);
                break;
        }
    }

    private void calibrationRecord(BeforeDoOperationEventArgs args) {
        // Uses the current row rather than the whole selection, so the record form opens for a
        // single object.
        ListSelectedRow selRow = ((IListView) getView()).getCurrentSelectedRowInfo();
        ListShowParameter fileParameter = new PerfCalibrationDomainService().requireCaliRecordParameter((Long) selRow.getPrimaryKeyValue());
        this.getView().showForm(fileParameter);
    }

    private void calibrationReset(BeforeDoOperationEventArgs args) {
        // 获取业务考核对象
        DynamicObject[] evalDyArr = getEvaluationObjects();
        // Total of the selected objects, used with failureCount in the summary; for example, 5
        // selected with 2 failed reads total 5, success 3, failure 2.
        int totalCount = evalDyArr.length;
        StringBuilder message = new StringBuilder();
        // The nodeindex param must be an Integer, because the cast unboxes it to int.
        int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // The service appends failure details to message and returns how many objects failed.
        int failureCount = new PerfCalibrationDomainService().calibrationReset(message, evalDyArr, nodeIndex, activityId);

        // On any failure, the summary title is shown with the collected details, and
        // calibration_refresh is invoked instead of refresh; both keys end in refreshPage.
        if (failureCount > 0) {
            // 设置汇总信息
            String title = ResManager.loadKDString("数据总条数：{0}，成功：{1}，失败：{2}。", "PerfCalibratedList_1", "opmc-epa-formplugin", totalCount, totalCount - failureCount, failureCount);
            this.getView().showMessage(title, message.toString(), MessageTypes.Default);
            this.getView().invokeOperation("calibration_refresh");
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("重置成功", "PerfCalibratedList_2", "opmc-epa-formplugin"));
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Both keys do the same work, recounting the calibration figures on the parent view.
        switch (operateKey) {
            case "refresh":
                refreshPage();
                break;
            case "calibration_refresh":
                refreshPage();
                break;
        }
    }


    private void refreshPage() {
        // The prenode param must be stored as an Integer; it is widened to Long for the count
        // refresh.
        Long prenode = ((Integer) this.getView().getFormShowParameter().getCustomParam("prenode")).longValue();
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        ActManageUtils.refreshPerfCalibrationCount(getView(), getView().getParentView(), prenode, activityId);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack( closedCallBackEvent);

    }

    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        super.beforePackageData(dataEvent);
        DynamicObjectCollection pageData = dataEvent.getPageData();
        // When all rows are selected and the page's rows are already loaded, no record query runs
        // for the page.
        boolean selectedAllRows = ((ListModel) dataEvent.getSource()).isSelectedAllRows();
        // 有数据且非全选(或全选但本页数据未查询)时才查询活动记录
        if (pageData.isEmpty() || selectedAllRows
                && pageData.stream().allMatch(actObj -> ACT_RECORD_MAP.containsKey(actObj.getLong("id")))) {
            return;
        }

        // Only the current page's row ids are queried, so the query is bounded by the page size.
        List<Long> actObjIds = pageData.stream().map(actObj -> actObj.getLong("id"))
                .collect(Collectors.toList());

        ACT_RECORD_MAP =
                new ActivityEvaluationObjectApplicationService().queryActRecordByActObjIds(actObjIds);

    }

    @Override
    public void packageData(PackageDataEvent evt) {
        Object source = evt.getSource();
        // completetime is a dynamic text column and has no stored value, so it is filled here.
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
            switch (columnDesc.getKey()) {
                case "completetime":
                    // The completetime column shows the endtime of the calibrated activity record.
                    setActRecordFormatValue("endtime", evt);
                    break;
            }
        }
    }

    /**
     * Takes the first of the row's records whose assessnode equals the calibrated node id and
     * whose nodestatus equals the calibrated status, and shows its value under key; the row is
     * left blank when it has no records or no record matches.
     */
    private void setActRecordFormatValue(String key, PackageDataEvent dataEvent) {

        DynamicObject actEvalObj = ((DynamicObject) dataEvent.getRowData());

        List<DynamicObject> actRecords = ACT_RECORD_MAP.get(actEvalObj.getLong("id"));

        if (CollectionUtils.isEmpty(actRecords)) {
            return;
        }

        actRecords.stream().filter(
                actRecord -> actRecord.getLong("assessnode")
                        == AssessNodeStatusEnum.CALIBRATED.getNodeId().longValue())
                .filter(actRecord -> HRStringUtils.equals(actRecord.getString("nodestatus"),
                        AssessNodeStatusEnum.CALIBRATED.getStatus()))
                .findFirst().ifPresent(record -> dataEvent.setFormatValue(record.get(key)));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // Level schemes are loaded once when the provider is created and are captured by the
        // provider, which reuses them for every page.
        Map<Long, DynamicObject> perfLevelMap = new PerfCalibrationDomainService().requirePerfLevel();
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()) {
                    return rows;
                }
                for (DynamicObject row : rows) {
                    // A null or 0 level id means no level scheme, so oclop keeps its stored value.
                    Long ocsoplevel = row.getLong("ocsoplevel.id");
                    if (null != ocsoplevel && 0 != ocsoplevel) {
                        String oclop = row.getString("oclop");
                        DynamicObject ocsoplevelDy = perfLevelMap.get(ocsoplevel);
                        // Turns the stored sequence into a level name using the scheme object
                        // looked up by id; a new service instance is created for each row.
                        String levelName = new PerfCalibrationDomainService().requireLevelNameBySeq(ocsoplevelDy, oclop);
                        row.set("oclop", levelName);
                    }
                    // Same conversion for the calibrated level and clop.
                    Long csoplevel = row.getLong("csoplevel.id");
                    if (null != csoplevel && 0 != csoplevel) {
                        String clop = row.getString("clop");
                        DynamicObject csopLevelDy = perfLevelMap.get(csoplevel);
                        String levelName = new PerfCalibrationDomainService().requireLevelNameBySeq(csopLevelDy, clop);
                        row.set("clop", levelName);
                    }
                }
                return rows;
            }
        });
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
    }

    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        // Custom sums are disabled before the base class handles the event.
        args.setEnableCustomSum(Boolean.FALSE);
        super.setEnableCustomSum(args);
    }
}
