/*
 * Shows the evaluation objects that are currently in calibration, limited to the organizations the
 * user may see and sorted with the most recently modified first. For each page, beforePackageData
 * fills two maps from evaluation object id to calibration activity names and group names, and
 * packageData then reads them to format the calibactivity and calibgroup text columns. So
 * packageData relies on beforePackageData having run for the same page. A custom data provider
 * fills each row's calibration result from calibration records and turns stored level sequence
 * values into level names. Two operations either open a modal list of one object's calibration
 * records or end calibration for the selected rows and report how many succeeded and failed.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.calibration.CalibEvalObjApplicationService;
import kd.opmc.epa.business.application.service.calibration.CalibGroupObjApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.calibration.entity.EvalObjCalibrateDataBO;
import kd.opmc.epa.business.domain.calibration.enums.CalibActObjStatusEnum;
import kd.opmc.epa.business.domain.perfcalibration.service.PerfCalibrationDomainService;
import kd.opmc.epa.common.enums.activitymanage.EvaluatingProcessTaskEnum;
import kd.opmc.epa.common.enums.perfcalibration.CalibStatusEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

public final class CalibEvalObjList extends HRDataBaseList {

    private static final Log LOG = LogFactory.getLog(CalibEvalObjList.class);
    /**
     * Maps evaluation object id to its calibration activity names. beforePackageData replaces the
     * whole map for each page, and packageData reads it. It starts empty, so a lookup made before
     * any page has loaded finds nothing and leaves the cell unformatted.
     */
    private Map<Long/* 本次评估对象主键 */, List<String>> calibEvaObjActivityMap = new ConcurrentHashMap<>(16);
    /**
     * Maps evaluation object id to its calibration group names, with the same lifecycle as the
     * activity map: beforePackageData fills it per page and packageData reads it.
     */
    private Map<Long/* 本次评估对象主键 */, List<String>> calibEvaObjGroupMap = new ConcurrentHashMap<>(16);

    @Override
    public void setFilter(SetFilterEvent event) {

        super.setFilter(event);

        List<QFilter> qFilters = event.getQFilters();

        // 过滤当前用户的数据权限
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(),
                false);
        // A user with permission on all organizations gets no organization filter. Any other user
        // only sees rows whose perffilev.pmdorg is in their permitted set.
        if (!result.hasAllOrgPerm()) {

            QFilter qFilter = new QFilter("perffilev.pmdorg", "in", result.getHasPermOrgs());
            qFilters.add(qFilter);
        }

        // 在校准中
        qFilters.add(new QFilter("incalib", "=", Boolean.TRUE));

        event.setOrderBy("modifytime desc");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        // These columns are marked fixed. A key that is not a column of this list returns null and
        // is skipped, so removing a column from the list layout does not break this loop.
        List<String> fixedColumnList = Arrays.asList("fseq", "employee.headsculpture", "employee.name",
                "employee.empnumber", "operatebtn");

        fixedColumnList.forEach(column -> {
            if (args.getListColumn(column) != null) {
                args.getListColumn(column).setFixed(true);
            }
        });
    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);

    }

    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);

        DynamicObjectCollection datas = evt.getPageData();
        // An empty page returns without calling the service, and the maps keep whatever they last
        // held.
        if (HRObjectUtils.isEmpty(datas)) {
            return;
        }

        // Only the ids of the page being packaged are sent, so each service lookup covers at most
        // one page of rows.
        List<Long> evaObjList = datas.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        CalibEvalObjApplicationService calibEvalObjApplicationService = new CalibEvalObjApplicationService();
        this.calibEvaObjActivityMap = calibEvalObjApplicationService.getEvaObjCalibActivityInfo(evaObjList);
        this.calibEvaObjGroupMap = calibEvalObjApplicationService.getEvaObjCalibGroupInfo(evaObjList);
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);

        Object source = evt.getSource();

        // Only dynamic text columns are handled. Every other column keeps the value the platform
        // formatted.
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
            switch (columnDesc.getKey()) {
                case "calibactivity":
                    if (this.calibEvaObjActivityMap == null) {
                        break;
                    }
                    // A row with no entry, or with an empty list, keeps an unset format value. A
                    // list such as ["A", "B"] is shown as "A；B", joined with the full-width
                    // semicolon.
                    List<String> calibActivityList = this.calibEvaObjActivityMap.get(evt.getRowData().getLong("id"));
                    if (CollectionUtils.isNotEmpty(calibActivityList)) {
                        evt.setFormatValue(String.join("；", calibActivityList));
                    }
                    break;
                case "calibgroup":
                    if (this.calibEvaObjGroupMap == null) {
                        break;
                    }
                    List<String> calibGroupList = this.calibEvaObjGroupMap.get(evt.getRowData().getLong("id"));
                    if (CollectionUtils.isNotEmpty(calibGroupList)) {
                        evt.setFormatValue(String.join("；", calibGroupList));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);

        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // None of the listed keys cancels the operation, so every operation goes on to
        // afterDoOperation.
        switch (operateKey) {
            case "donothing_viewcalibrecord":
            case "donothing_calibend":
            default:
                break;
        }
    }

    /**
     * Every selected primary key is parsed from its string form, so the keys must be numeric. A
     * key that is not a number throws NumberFormatException.
     */
    private List<Long> getEvaObjList() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        return Arrays.stream(selectedRows.getPrimaryKeyValues())
                .map(row -> Long.parseLong(row.toString()))
                .collect(Collectors.toList());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "donothing_viewcalibrecord":
                this.openCalibRecordPage();
                break;
            case "donothing_calibend":
                final List<Long> evaObjList = this.getEvaObjList();
                int totalCount = evaObjList.size();
                StringBuilder errResult = new StringBuilder();
                // The service returns the number of failures and appends its messages to
                // errResult. For example, with 5 rows selected and 2 failures, the title reads
                // total 5, success 3, failure 2, and the message body is the text the service
                // appended.
                int failureCount = new CalibEvalObjApplicationService().endCalibration(evaObjList, errResult);

                if (failureCount > 0) {
                    String title = ResManager.loadKDString("数据总条数：{0}，成功：{1}，失败：{2}。",
                            "CalibEvalObjList_0", "opmc-epa-formplugin",
                            totalCount, (totalCount - failureCount), failureCount);

                    getView().showMessage(title, errResult.toString(), MessageTypes.Default);
                    // The list is refreshed on both the failure path and the success path, so the
                    // rows reflect whatever the service changed. The early return keeps the
                    // success notification from appearing when any row failed.
                    getView().invokeOperation("refresh");
                    return;
                }

                getView().showSuccessNotification(ResManager.loadKDString("结束校准成功。",
                        "CalibEvalObjList_1",
                        "opmc-epa-formplugin"));
                getView().invokeOperation("refresh");

                break;
            default:
                break;
        }
    }

    private void openCalibRecordPage() {
        // The focused row's primary key is cast straight to Long, so the key must be a Long id.
        Long curEvaobjId = (Long) getFocusRowPkId();

        ActivityEvaluationObjectEntityService EPA_ACTEVALOBJ = new ActivityEvaluationObjectEntityService();
        // Only the employee name is queried, because it is used only to build the dialog title.
        DynamicObject evaObjDy = EPA_ACTEVALOBJ.queryOne("employee.name", new QFilter[]{new QFilter("id", "=", curEvaobjId)});

        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("epa_calibrecordlist");
        listShowParameter.setShowTitle(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The record list shows only records for this evaluation object whose flow task has the
        // PROCESSED code and whose calibration activity object is not in the RETURNED status.
        List<QFilter> qFilters = Collections.singletonList(new QFilter("actevalobj.id", "=", curEvaobjId)
                .and("flowrutask.taskstatus", "=", EvaluatingProcessTaskEnum.PROCESSED.getCode())
                .and("calibgroupobj.calibactobj.status", "!=", CalibActObjStatusEnum.RETURNED.getValue()));

        // If the evaluation object is not found, the title is built with an empty name.
        String employeeName = "";
        if (!ObjectUtils.isEmpty(evaObjDy)) {
            employeeName = evaObjDy.getString("employee.name");
        }

        String title = ResManager.loadKDString("{0}的校准记录", "CalibEvalObjList_2", "opmc-epa-formplugin", employeeName);
        // Long titles are cut to 45 characters and followed by "...". For example, a 50-character
        // title becomes its first 45 characters plus the ellipsis, 48 characters in all.
        if (title.length() > 45) {
            title = title.substring(0, 45) + "...";
        }
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, "modifytime desc"));
        listShowParameter.setCaption(title);

        StyleCss inlineStyleCss = new StyleCss();
        // The modal opens at a fixed size of 1100 by 580.
        inlineStyleCss.setHeight("580");
        inlineStyleCss.setWidth("1100");

        listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        getView().showForm(listShowParameter);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);

        // This list is created once, when the provider is built, and every getData call of that
        // provider adds to the same instance.
        List<Long> evaObjIdList = new ArrayList<>(10);
        // Performance levels are loaded once per provider and keyed by level id. They are used
        // below to turn stored sequence values into level names.
        Map<Long, DynamicObject> perfLevelMap = new PerfCalibrationDomainService().requirePerfLevel();

        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);

                if (rows.isEmpty()) {
                    return rows;
                }
                // 本轮评估被评估人校准数据
                Map<Long, EvalObjCalibrateDataBO> evalObjCalibRecordData = null;

                // Calibration data is filled only when the query selected the clop field. Checking
                // the first row is enough because all rows of one query share the same properties.
                if (!rows.get(0).containsProperty("clop")) {
                    return rows;
                }
                for (DynamicObject row : rows) {

                    String calibstatus = row.getString("calibstatus");
                    // Only rows whose calibration status differs from the ALIBRATED code are added
                    // to the lookup list.
                    if (!HRStringUtils.equals(CalibStatusEnum.ALIBRATED.getCode(), calibstatus)) {
                        long evaObjId = row.getLong("id");
                        evaObjIdList.add(evaObjId);
                    }
                }

                // The result is keyed by evaluation object id, so each row below finds its own
                // record with one map lookup.
                evalObjCalibRecordData = new CalibGroupObjApplicationService().getEvalObjCalibRecordData(evaObjIdList);

                for (DynamicObject row : rows) {
                    long evaObjId = row.getLong("id");

                    EvalObjCalibrateDataBO evalObjCalibrateDataBO = evalObjCalibRecordData.get(evaObjId);

                    // When a record exists, the row takes its csop and clop values, its activity
                    // and group objects, and a csoplevel object that carries only the level id.
                    // That id is what the level-name conversion further down reads.
                    if (evalObjCalibrateDataBO != null) {
                        row.set("csop", evalObjCalibrateDataBO.getCsop());
                        row.set("clop", evalObjCalibrateDataBO.getClop());

                        row.set("calibactivity", evalObjCalibrateDataBO.getCalibactivityDy());
                        row.set("calibgroup", evalObjCalibrateDataBO.getCalibGroupDy());

                        DynamicObject csopLevelDy = new PerfLevelEntityService().generateEmptyDynamicObject();
                        csopLevelDy.set("id", evalObjCalibrateDataBO.getCsopLevel());

                        row.set("csoplevel", csopLevelDy);
                    } else {
                        // With no record, a row that is not calibrated has its csop cleared. A
                        // calibrated row keeps its stored csop.
                        String calibstatus = row.getString("calibstatus");
                        if (!HRStringUtils.equals(CalibStatusEnum.ALIBRATED.getCode(), calibstatus)) {
                            row.set("csop", null);
                        }
                    }


                    // An id of 0 means the row has no original level, so oclop keeps its stored
                    // value. Otherwise the sequence in oclop is replaced with the matching level
                    // name from that level's scheme.
                    long ocsoplevel = row.getLong("ocsoplevel.id");
                    if (0L != ocsoplevel) {
                        String oclop = row.getString("oclop");
                        DynamicObject perfLevelDy = perfLevelMap.get(ocsoplevel);

                        String levelName = new PerfCalibrationDomainService().requireLevelNameBySeq(perfLevelDy, oclop);
                        row.set("oclop", levelName);
                    }

                    // This id may be the one just set from the calibration record, so clop is
                    // converted using the record's level. A 0 id leaves clop as it is.
                    long csoplevel = row.getLong("csoplevel.id");
                    if (0L != csoplevel) {
                        String rowClop = row.getString("clop");
                        DynamicObject csopLevelDy = perfLevelMap.get(csoplevel);

                        String levelName = new PerfCalibrationDomainService().requireLevelNameBySeq(csopLevelDy, rowClop);
                        row.set("clop", levelName);
                    }
                }

                return rows;
            }
        });
    }

    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        // The custom sum is switched off before the base class handles the event.
        args.setEnableCustomSum(Boolean.FALSE);
        super.setEnableCustomSum(args);
    }
}
