/*
 * Lists the evaluation objects of an activity that have reached the confirmed stage. setFilter
 * picks the rows: when the confirmed node is the activity's last node, completed objects of the
 * activity; otherwise the object ids recorded at the confirmed node. beforePackageData loads
 * activity records for the displayed page into activityRecordMap, and packageData then reads them
 * to fill the assessment start and end columns. Filter setup, level formatting, link clicks and
 * permission checks go through ListUtils; a refresh also updates the confirm count.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.process.ProcessExecuteApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.utils.DateUtils;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;

/**
 * 已确认
 **/
public final class ConfirmedList extends EvalObjBaseList {

    private static final String OPERATION = "operation";

    /**
     * Keyed by evaluation object id, replaced for each page in beforePackageData, and read only by
     * packageData for that page's rows.
     */
    private Map<Long, List<DynamicObject>> activityRecordMap = new ConcurrentHashMap<>(16);

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListUtils.filterContainerInit(getView(), args);
    }

    @Override
    public void setFilter(SetFilterEvent filterEvent) {

        // Adjusts the list filters first, so the property rewrites below also apply to filters it
        // adds.
        ListUtils.specialFilterHandle(getView(), filterEvent.getQFilters(), AssessScoreAbbrEnum.CFLOP.getCode());
        List<QFilter> qFilters = filterEvent.getQFilters();
        // Filters on "perffilev.id" and "employee.id" are switched to the matching "boid"
        // properties.
        for (QFilter qFilter : qFilters) {
            if (HRStringUtils.equals(qFilter.getProperty(), "perffilev.id"))
                qFilter.__setProperty("perffilev.boid");
            if (HRStringUtils.equals(qFilter.getProperty(), "employee.id"))
                qFilter.__setProperty("employee.boid");
        }

        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        ProcessExecuteApplicationService PROCESS_EXECUTE_APPLICATION_SERVICE =
            new ProcessExecuteApplicationService();
        Tuple<Boolean, Boolean> lastNodeAndActEnd =
            PROCESS_EXECUTE_APPLICATION_SERVICE.queryIsLastNodeNActEnd(activityId, AssessNodeStatusEnum.CONFIRMED);
        // item1 of the tuple tells whether the confirmed node is the activity's last node; item2
        // is not used here.
        if (lastNodeAndActEnd.item1) {
            QFilter qFilter = new QFilter("assessstaus", "=", AssessStausEnum.COMPLETED.getStatus());
            qFilter.and(new QFilter("activity", "=", activityId));
            qFilters.add(qFilter);
            // Both branches use the same order: most recently modified first, then employee number
            // ascending.
            filterEvent.setOrderBy("modifytime desc,employee.empnumber  asc");
        } else {
            ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = new ActivityObjRecordEntityService();
            List<Long> objIds =
                ACTIVITY_RECORD_ENTITY.queryEvalObjIdByActivityIdAndNode(activityId, AssessNodeStatusEnum.CONFIRMED);
            QFilter filter = new QFilter("id", "in", objIds);
            filterEvent.getQFilters().add(filter);
            filterEvent.setOrderBy("modifytime desc,employee.empnumber  asc");
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        DynamicObjectCollection pageData = dataEvent.getPageData();
        // Only the ids on the current page are queried, so the record lookup stays page-sized.
        List<Long> actObjIds = pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
        ActivityEvaluationObjectApplicationService EVALUATION_OBJECT_APPLICATION_SERVICE =
            new ActivityEvaluationObjectApplicationService();
        activityRecordMap = EVALUATION_OBJECT_APPLICATION_SERVICE.queryActRecordByActObjIds(actObjIds);
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        Object source = evt.getSource();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)source;
        // Columns other than these three keep their default display value.
        switch (columnDesc.getKey()) {
            case "assessendtime":
                setActRecordFormatValue("endtime", evt);
                break;
            case "assessstarttime":
                setActRecordFormatValue("createtime", evt);
                break;
            case OPERATION:
                setOperationFormatValue(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        ListUtils.listGradeFormatHandle(args, getView(), AssessScoreAbbrEnum.CFLOP.getCode(), "cfloplevel.id");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        ListUtils.cycleTypeHandle(args, getView());
    }

    /**
     * Uses the first record at the confirmed node whose status is confirmed or end-confirm, and
     * formats its date in the user's time format; with no records or no match, the cell is left as
     * it was.
     */
    private void setActRecordFormatValue(String key,PackageDataEvent dataEvent){
        DynamicObject actEvalObj = dataEvent.getRowData();
        List<DynamicObject> actRecords = activityRecordMap.get(actEvalObj.getLong("id"));
        if (CollectionUtils.isEmpty(actRecords)) {
            return;
        }
        actRecords.stream().filter(actRecord -> actRecord.getLong("assessnode") == AssessNodeStatusEnum.CONFIRMED.getNodeId())
            .filter(actRecord -> HRStringUtils.equals(actRecord.getString("nodestatus"), AssessNodeStatusEnum.CONFIRMED.getStatus())
                || HRStringUtils.equals(actRecord.getString("nodestatus"), AssessNodeStatusEnum.END_CONFIRM.getStatus()))
            .findFirst().ifPresent(actRecord->dataEvent.setFormatValue(DateUtils.formatTimeUser(actRecord.getDate(key))));

    }

    /**
     * Every row shows the same link caption in the operation column.
     */
    private void setOperationFormatValue(PackageDataEvent dataEvent){
        dataEvent.setFormatValue(ResManager
            .loadKDString("查看确认记录", "ConfirmedList_0", "opmc-epa-formplugin", new Object[0]));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListUtils.billListHyperLinkClick(args, getView());

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // A non-empty permission message cancels any operation on this list.
        String resultMsg = ListUtils.permCheck(this.getView());
        if (!HRStringUtils.isEmpty(resultMsg)) {
            this.getView().showErrorNotification(resultMsg);
            args.setCancel(true);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // Only "refresh" updates the confirm count; other operations need nothing after the base
        // handling.
        switch (operateKey) {
            case "refresh":
                ActManageUtils.refreshConfirmCount(this.getView());
                break;
            default:
                break;
        }
    }
}
