/*
 * Runs the list of evaluation objects that are waiting for result summary in one assessment
 * activity. setFilter picks rows that finished the previous node or are in progress at node 5, and
 * each toolbar operation either calls a domain service on the selected rows or opens a page. Every
 * handler reads the activity, nodeindex and prenode custom params the list was opened with. Group
 * setting and group removal run twice: the first pass is cancelled to ask for input, and a
 * callback then re-invokes the operation with a flag. Export state passes through the page cache
 * into JSON parameters that later filter the exported rows.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.common.plugin.BeforeQueryPrimaryKeysEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.perfcalibration.service.PerfCalibrationDomainService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumDomainService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.activitymanage.performsummary.utils.ListUtil;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.epa.formplugin.web.utils.AssignIndicatorPageUtils;

/**
 * 结果汇总-待汇总
 */
public final class TobePerformSummaryList extends EvalObjBaseList implements HRExportPlugin {

    /**
     * Converts each selected primary key through its string form to Long and loads the full
     * evaluation-object records in one call. dealSumCal and endEvalSum both pass this array to the
     * domain service and use its length as the total they report. For example, 4 selected rows
     * give totalCount 4 whatever the service later fails.
     */
    private DynamicObject[] getEvaluationObjects() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        ActivityEvaluationObjectDomainService evaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        return evaluationObjectDomainService.queryEvaluationObjectById(Arrays.asList(evalObjectIdList));
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * When the filter panel's group name field opens its picker, the choices are narrowed to group
     * records whose activity equals the one this list was opened for. Every other field keeps only
     * the base class's filters.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();

        if ("mpgroup.name".equals(fieldName)) {
            List<QFilter> qFilters = args.getQfilters();

            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("epa_mpgroup");
            // Only ids are loaded. If the activity has no groups, the id list given to the in
            // filter is empty.
            DynamicObject[] groupibjs = baseServiceHelper.queryOriginalArray("id", new QFilter[]{new QFilter("activity", "=", activityId)});
            List<Long> id = Stream.of(groupibjs).map(dy -> dy.getLong("id")).collect(Collectors.toList());
            qFilters.add(new QFilter("id", "in", id));
        }

    }


    /**
     * Builds the row filter from the opening parameters: rows of this activity that are either
     * ready from the earlier stage or already in progress at node 5, newest modified first.
     */
    @Override
    public void setFilter(SetFilterEvent filterEvent) {

        // nodeindex is unboxed straight to int, so the list must be opened with this param set, or
        // the cast throws before any filter is added.
        int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");

        QFilter preFilter = null;
        // For any position other than 1, the earlier stage is the prenode param. It must arrive as
        // an Integer and is widened to Long to compare with assessnode, and rows there must have
        // COMPLETED node status.
        if (nodeIndex != 1) {
            Long prenode = ((Integer) this.getView().getFormShowParameter().getCustomParam("prenode")).longValue();
            preFilter = new QFilter("activity", "=", activityId).and("assessnode", "=", prenode).and("nodestatus", "=", AssessStausEnum.COMPLETED.getStatus());
        } else {
            // At position 1 there is no earlier node to look at, so rows are chosen by assessstaus
            // "10" instead.
            preFilter = new QFilter("activity", "=", activityId).and("assessstaus", "=", "10");
        }
        // Rows already in progress at node 5 are also kept, so rows whose work has started here
        // remain listed.
        QFilter currFilter = new QFilter("activity", "=", activityId).and("assessnode", "=", PassNodeConstants.SUMMARY_PERFORMANCE).and("nodestatus", "=", AssessStausEnum.HAVE_IN_HAND.getStatus());
        // 待汇总列表展示 [上一节点-已完成] or [汇总节点-进行中]
        QFilter unionFilter = preFilter.or(currFilter);

        // The union is added to the list's existing filters rather than replacing them.
        filterEvent.getQFilters().add(unionFilter);
        // This sort string is identical to the one in beforeQueryPrimaryKeys, so an export orders
        // rows the same way the list does.
        filterEvent.setOrderBy("modifytime desc,perffilev.affiliateadminorg.name asc,employee.empnumber  asc");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // 设置分数列、等级列的控制
        ListUtil.setScoreAndLevel(args, activityId);
    }

    /**
     * Entry point for every toolbar operation on this list. Some cases open a page and cancel the
     * operation, and the page's close callback re-invokes it later with a flag. Others run
     * domain-service work here, and the operation then continues unless args is cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to AbstractOperate for its key. The groupsettingps and groupremove
        // cases cast it further to DefaultEntityOperate to read flags from the operate option.
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();

        IPageCache pageCache = this.getView().getPageCache();
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // Both services are built for every operation, but only the notsummary case uses them.
        PerfSumResultDomainService perfSumResultDomainService = new PerfSumResultDomainService();
        ActEvalObjManageDomainService actEvalObjManageDomainService = new ActEvalObjManageDomainService();
        switch (operateKey) {
            case "groupsettingps":
                // First pass: without isgroupid set to "1", the group picker opens and the
                // operation is cancelled. closedCallBack re-invokes groupsettingps with isgroupid
                // "1" and the chosen group, so on the second pass this check is false and the
                // operation proceeds.
                if(!"1".equals(((DefaultEntityOperate) args.getSource()).getOption().getVariableValue("isgroupid", "0"))){
                    showGroupSettingPage();
                    args.setCancel(true);
                }
                break;
            case "groupconf":
                // Opens the group configuration form modally at a fixed 950 by 584 size, scoped to
                // this activity. The operation itself is not cancelled here.
                FormShowParameter parameter = new FormShowParameter();
                parameter.setCustomParam("activity", activityId);
                parameter.setFormId("epa_groupconf");
                parameter.setShowTitle(true);

                parameter.getOpenStyle().setShowType(ShowType.Modal);
                StyleCss inlineStyleCss = new StyleCss();
                inlineStyleCss.setHeight("584");
                inlineStyleCss.setWidth("950");
                parameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
                parameter.setCloseCallBack(new CloseCallBack(this, "indicatorgroupset"));
                this.getView().showForm(parameter);
                break;

            case "groupremove":

                // Same two-pass pattern as groupsettingps. The first call asks for confirmation,
                // showing the number of selected rows, and cancels. confirmCallBack re-invokes
                // groupremove with isconfirm "1" on Yes, so this branch is skipped the second
                // time.
                if(!"1".equals(((DefaultEntityOperate) args.getSource()).getOption().getVariableValue("isconfirm", "0"))){
                    this.getView().showConfirm(ResManager.loadKDString("已选择人数：{0}，删除分组后，已使用分组汇总规则的评估对象将按考核活动的汇总规则重新计算结果，确定删除？", "TobePerformSummaryList_0", "opmc-epa-formplugin", new Object[]{getSelectedRows().size()})
                            , MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isconfirm", this));
                    args.setCancel(true);
                    return;
                }

                break;

            case "addothercycle":
                // Only the activity status is read. Any value other than "30" stops the operation
                // with an error, so the picker of evaluation objects from other cycles opens only
                // when it matches.
                HRBaseServiceHelper activityService = new HRBaseServiceHelper("epa_activity");
                DynamicObject dynamicObject = activityService.queryOriginalOne("activitystatus", activityId);
                if (!"30".equals(dynamicObject.getString("activitystatus"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("状态为“执行中”的考核活动才能操作此功能。", "TobePerformSummaryList_1", "opmc-epa-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // The picker returns its selection to closedCallBack under the addothercycle
                // action id, where the new evaluation objects are built and saved.
                ListShowParameter evalobjlist = openNormalF7();
                this.getView().showForm(evalobjlist);
                break;

            case "perfsum_addperffiile":
                // Checks the activity status and opens the performance file picker. Its selection
                // comes back to closedCallBack under perfsum_addperffiile and is handled by
                // checkEvalObjectAndSave.
                addOhterCycleByPerffile(args);
                break;

            case "modifyrule":
                modifyMpRule();
                break;
            case "donothing_evalendsum":
                //结束汇总
                endEvalSum(args);
                break;
            case "donothing_sumcal":
                //汇总计算
                dealSumCal(args);
                break;
            case "notsummary":
                // Reads the workflow id of the activity's form. When the domain service reports
                // the summary as dependent for that workflow, the operation is cancelled with an
                // error and notSummary never runs.
                DynamicObject activityDy = perfSumResultDomainService.queryAssessFormByActivity(activityId);
                DynamicObject perfworkflowObj = activityDy.getDynamicObject("perfworkflow");
                long perfworkFlowId = perfworkflowObj.getLong("id");
                boolean isDependentSummary = actEvalObjManageDomainService.isDependentSummary(perfworkFlowId);
                if (isDependentSummary) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“结果汇总”为当前考核活动的“绩效流程”中的首个绩效业务活动，不支持此操作。", "TobePerformSummaryList_2", "opmc-epa-formplugin"));
                    args.setCancel(true);
                    break;
                }

                // 暂不汇总
                this.notSummary();
                break;
            case "modifympresult":
                //修改指标结果
                this.openModifyMpResultPage();
                break;

            case "export_mp_result":

                // Validation may cancel the operation, but the cache writes below happen either
                // way. beforeShowConfirmMessage later reads both keys from this page's cache.
                validateEvaObj4Export(args);
                Long activity = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
                pageCache.put("activityId", String.valueOf(activity));
                // The source is the list prefix plus the operate key, giving
                // epa_tobeperfsum_export_mp_result.
                pageCache.put("exportSource", "epa_tobeperfsum_" + operateKey);
                break;

            case "viewcalcitem":
                openViewCalcViewPage();
                break;

            case "resetrule":
                // 重置汇总规则前传入节点信息
                beforeReset(source);

                break;
            default:
                break;
        }
    }

    /**
     * Adding performance files is allowed only while the activity status equals
     * ActivityStatusEnum.EXECUTING; otherwise the operation is cancelled with an error. The
     * calibration service then supplies the picker parameter, and its close callback id routes the
     * result to checkEvalObjectAndSave.
     */
    private void addOhterCycleByPerffile(BeforeDoOperationEventArgs args) {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        DynamicObject activityDynObj = new AssessActivityApplicationService().queryOne(activityId);
        String activityStatus = activityDynObj.getString("activitystatus");
        if (!ActivityStatusEnum.EXECUTING.getValue().equals(activityStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("状态为“执行中”的考核活动才能操作此功能。", "TobePerformSummaryList_20", "opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }

        PerfCalibrationDomainService perfCalibrationDomainService = new PerfCalibrationDomainService();
        ListShowParameter fileParameter = perfCalibrationDomainService.requireFileParameter(activityId, "0");
        // These two params are set on this list's own show parameter, not on the picker.
        // cacheFormShowParameter is called after they are set, so the cached parameter contains
        // them.
        this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "affiliateadminorg");
        this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "pmd_perffile");
        fileParameter.setCloseCallBack(new CloseCallBack(this, "perfsum_addperffiile"));
        getView().cacheFormShowParameter();
        this.getView().showForm(fileParameter);
    }


    /**
     * Copies nodeindex and prenode from the list's opening parameters into the resetrule
     * operation's option as strings, so the operation can read them. A missing prenode becomes the
     * string "null" through String.valueOf, while a missing nodeindex throws on unboxing.
     */
    private void beforeReset(AbstractOperate source) {
        int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        Object prenode = this.getView().getFormShowParameter().getCustomParam("prenode");
        source.getOption().setVariableValue("nodeindex", String.valueOf(nodeIndex));
        source.getOption().setVariableValue("prenode", String.valueOf(prenode));
    }

    /**
     * Runs after an operation finishes and mostly opens a follow-up page or refreshes the list so
     * the new state shows.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "importmpresult":
                // Opens the indicator result import page modally. It receives the activity, the
                // selected ids, the list caption and nodeindex, and its close callback refreshes
                // this list and the evaluation counts.
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Long activity = (Long) formShowParameter.getCustomParam("activity");
                Object[] selectIds = this.getSelectedRows().getPrimaryKeyValues();

                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epa_mpresultimport");
                showParameter.setCustomParam("formId", "epa_actevalobj_mp");
                showParameter.setCustomParam("RealPermissionEntityId", "epa_tobeperfsum");
                showParameter.setCustomParam("activity", activity);
                showParameter.setCustomParam("ServiceAppId", "epa");

                showParameter.setCustomParam("selectIds", selectIds);
                showParameter.setCustomParam("ListName", this.getView().getFormShowParameter().getCaption());
                showParameter.setCustomParam("nodeindex", formShowParameter.getCustomParam("nodeindex"));

                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setHasRight(true);
                showParameter.setCloseCallBack(new CloseCallBack(this, "importmpresult"));

                this.getView().showForm(showParameter);
                break;
            case "resetrule":
                // resetrule and the three group operations all invoke refresh. That lands in the
                // refresh case below, which also updates the pending-summary count.
                this.getView().invokeOperation("refresh");
                break;
            case "refresh":
                // prenode must be an Integer custom param. It is widened to Long for the count
                // refresh, which updates both this view and its parent view.
                Long prenode = ((Integer) this.getView().getFormShowParameter().getCustomParam("prenode")).longValue();
                Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
                // 刷新待汇总的数量
                ActManageUtils.refreshPerformSummaryCount(this.getView(), this.getView().getParentView(), prenode, activityId);
                break;
            case "groupsettingps":
            case "groupconf":
            case "groupremove":
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * Runs summary calculation for the selected rows. The domain service appends failure text to
     * message and returns how many failed. For example, 10 rows with 3 failures show "total 10,
     * success 7, failure 3" with the details; with no failures a success toast shows instead. Both
     * paths refresh the list.
     */
    private void dealSumCal(BeforeDoOperationEventArgs args) {
        DynamicObject[] evalDyArr = getEvaluationObjects();
        int totalCount = evalDyArr.length;
        StringBuilder message = new StringBuilder();
        int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        PerfSumDomainService perfSumDomainService = new PerfSumDomainService();
        int failureCount = perfSumDomainService.dealSumCal(message, evalDyArr, nodeIndex, activityId);
        if (failureCount > 0) {
            String title = ResManager.loadKDString("总数：{0}，成功：{1}，失败：{2}。", "TobePerformSummaryList_3", "opmc-epa-formplugin", new Object[]{totalCount, totalCount - failureCount, failureCount});
            this.getView().showMessage(title, message.toString(), MessageTypes.Default);
            this.getView().invokeOperation("refresh");
            return;
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("汇总计算成功", "TobePerformSummaryList_4", "opmc-epa-formplugin"));
        this.getView().invokeOperation("refresh");

    }

    /**
     * Follows the same flow as dealSumCal but ends the summary through dealEndEvalSum. It reports
     * the same total, success and failure counts, or a success toast when nothing failed, and
     * refreshes either way.
     */
    private void endEvalSum(BeforeDoOperationEventArgs args) {
        DynamicObject[] evalDyArr = getEvaluationObjects();
        int totalCount = evalDyArr.length;
        StringBuilder message = new StringBuilder();
        int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        PerfSumDomainService perfSumDomainService = new PerfSumDomainService();
        int failureCount = perfSumDomainService.dealEndEvalSum(message, evalDyArr, nodeIndex, activityId);
        if (failureCount > 0) {
            String title = ResManager.loadKDString("总数：{0}，成功：{1}，失败：{2}。", "TobePerformSummaryList_3", "opmc-epa-formplugin", new Object[]{totalCount, totalCount - failureCount, failureCount});
            this.getView().showMessage(title, message.toString(), MessageTypes.Default);
            this.getView().invokeOperation("refresh");
            return;
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("结束汇总成功", "TobePerformSummaryList_5", "opmc-epa-formplugin"));

        this.getView().invokeOperation("refresh");
    }

    /**
     * Edits the summary rule of exactly one row; more than one selected row shows a tip and stops.
     * The row's calculation items are looked up by evaluation object id. The rule page opens only
     * if at least one exists; otherwise an error is shown.
     */
    private void modifyMpRule() {
        if (getSelectedRows().size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持批量修改评估对象的“汇总规则”，请选择一行数据。", "TobePerformSummaryList_6", "opmc-epa-formplugin"));
            return;
        }

        // With a single row selected, its key is cast directly to Long and used for the lookup and
        // the page param.
        Long actObjId = (Long) getSelectedRows().getPrimaryKeyValues()[0];
        MpCalcItemEntityService mpCalcItemEntityService = new MpCalcItemEntityService();
        DynamicObject[] calcitems = mpCalcItemEntityService.loadDynamicObjectArray(new QFilter[]{new QFilter("evaobj", "=", actObjId)});
        if (calcitems != null && calcitems.length > 0) {
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setFormId("epa_mpmodifyrule");
            baseShowParameter.setCustomParam("actObjId", actObjId);
            baseShowParameter.setCustomParam("activity", activityId);
            baseShowParameter.setCustomParam("nodeindex", this.getView().getFormShowParameter().getCustomParam("nodeindex"));
            baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(baseShowParameter);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("汇总计算失败，未找到汇总计算所需要的数据。", "TobePerformSummaryList_7", "opmc-epa-formplugin"));
        }
    }

    /**
     * Opens a single-select lookup list of groups limited to this activity, titled with the group
     * entity's display name. What the user picks comes back to closedCallBack under
     * groupsettingps.
     */
    private void showGroupSettingPage() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setBillFormId("epa_mpgroup");

        // 动态获取指标分组元数据名称
        String groupName = AssignIndicatorPageUtils.getIndicatorGroupMetaName();

        String caption = ResManager.loadKDString("指定{0}", "TobePerformSummaryList_8", "opmc-epa-formplugin", new Object[]{groupName});
        showParameter.setCaption(caption);

        showParameter.setFormId("epa_listff7grouptis");
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);
        showParameter.setShowTitle(false);
        showParameter.setMultiSelect(false);

        showParameter.setCloseCallBack(new CloseCallBack(this, "groupsettingps"));
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        showParameter.setCustomParam("activity", activityId);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(new QFilter("activity", "=", activityId));

        showParameter.setListFilterParameter(listFilterParameter);

        this.getView().showForm(showParameter);

    }

    /**
     * Builds the lookup list of performance files that can be added from other cycles.
     * getPerfileFilters supplies the boid filter, then the status filter and the data rule are
     * added, and the selection comes back under addothercycle.
     */
    private ListShowParameter openNormalF7() {

        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("epa_listf7tips");
        listShowParameter.setBillFormId("epa_perffileps");
        listShowParameter.setCaption(ResManager.loadKDString("非本周期评估对象", "TobePerformSummaryList_9", "opmc-epa-formplugin"));
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        ArrayList<QFilter> qFilters = getPerfileFilters();
        // Calling getPerfileFilters here also stores assessgroupid in the page cache, which the
        // addothercycle callback reads when it builds the new rows.
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, "admissiondate desc, gradutiondate desc"));
        // 只能选择启用状态的数据
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("archivesstatus", "=", "1"));

        // 增加数据显示范围
        QFilter date_pmd = DataValidateServiceHelper.getDataRule("pmd_perffile", "47150e89000000ac", new HashMap<>());
        listShowParameter.getListFilterParameter().setFilter(date_pmd);

        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("580");
        inlineStyleCss.setWidth("960");
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "addothercycle"));
        listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        listShowParameter.setLookUp(true);
        return listShowParameter;
    }

    /**
     * Finds the performance files that appear in evaluation objects of activities in the same
     * calendar year whose execute scheme shares this activity's assessment scope. It drops those
     * already in this activity and returns a filter on their boids. Along the way it caches the
     * first assessment group id found for the activity.
     */
    private ArrayList<QFilter> getPerfileFilters() {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");

        HRBaseServiceHelper activity = new HRBaseServiceHelper("epa_activity");
        DynamicObject[] query = activity.query("executescheme,year,assgroupentry.assgroup", new QFilter[]{new QFilter("id", "=", activityId)});
        DynamicObject executescheme = query[0].getDynamicObject("executescheme");
        Long assessscopeId;
        // An execute scheme counts only when it is present with a non-zero id. Otherwise scope id
        // 0 selects the branches that work without a scheme.
        if (executescheme != null && executescheme.getLong("id") != 0) {
            assessscopeId = executescheme.getLong("assessscope.id");
        } else {
            assessscopeId = 0L;
        }
        Date year = (Date) query[0].get("year");
        DynamicObject[] assessgroupList;
        if (assessscopeId != 0) {
            HRBaseServiceHelper assessgroup = new HRBaseServiceHelper("epa_assessgroup");
            QFilter defaultGroup = new QFilter("isdefault", "=", "1");
            // Groups of the scope flagged isdefault "1" are preferred. When none exist, any group
            // of the scope is taken.
            assessgroupList = assessgroup.query("id", new QFilter[]{new QFilter("objectscope", "=", assessscopeId), defaultGroup});
            if (assessgroupList == null || assessgroupList.length == 0) {
                assessgroupList = assessgroup.query("id", new QFilter[]{new QFilter("objectscope", "=", assessscopeId)});
            }
        } else {
            // 未使用考核方案，直接取考核活动上录入的考核组
            DynamicObjectCollection assgroupentry = query[0].getDynamicObjectCollection("assgroupentry");
            // Entry rows whose group reference is null are dropped.
            assessgroupList = assgroupentry.stream().map(dy -> dy.getDynamicObject("assgroup")).filter(Objects::nonNull).toArray(DynamicObject[]::new);
        }
        IPageCache pageCache = this.getView().getPageCache();
        // Only the first group found is cached. The addothercycle callback gives every new row
        // this group.
        if (assessgroupList != null && assessgroupList.length > 0) {
            pageCache.put("assessgroupid", assessgroupList[0].getPkValue().toString());
        }
        Long[] ids;
        if (assessscopeId != 0) {
            HRBaseServiceHelper executeschemeHelper = new HRBaseServiceHelper("epa_executescheme");
            DynamicObject[] executeschemeList = executeschemeHelper.query("id", new QFilter[]{new QFilter("assessscope", "=", assessscopeId)});
            // Every execute scheme sharing the scope is collected, so activities run under other
            // schemes of the same scope are searched too.
            ids = Arrays.stream(executeschemeList).map(executesche -> executesche.getLong("id")).toArray(Long[]::new);
        } else {
            // Without a scope only this activity is searched below. Its files with assessstaus
            // other than "40" form a subset of all its files, so after the removal further down
            // the boid set ends up empty.
            ids = null;
        }
        try {
            // 拿到活动的年份
            SimpleDateFormat format = new SimpleDateFormat("yyyy");
            String curyear = format.format(year);
            String nextYear = format.format(HRDateTimeUtils.addYear(year, 1));
            Date curyearDate = format.parse(curyear);
            Date nextyearDate = format.parse(nextYear);

            QFilter yearLargeFilter = new QFilter("year", ">=", curyearDate);
            QFilter yearLessFilter = new QFilter("year", "<", nextyearDate);
            DynamicObject[] activityList;
            if (ids != null) {
                activityList = activity.query("id", new QFilter[]{new QFilter("executescheme", "in", ids), yearLargeFilter, yearLessFilter});
            } else {
                activityList = activity.query("id", new QFilter[]{new QFilter("id", "=", activityId)});
            }

            //拿到应该排除的绩效档案列表
            HRBaseServiceHelper actevalobj = new HRBaseServiceHelper("epa_actevalobj");
            Long[] actids = Arrays.stream(activityList).map(act -> act.getLong("id")).toArray(Long[]::new);
            // Evaluation objects whose assessstaus is "40" do not contribute files to the set.
            QFilter[] evalobjfilter = {
                    new QFilter("activity", "in", actids),
                    new QFilter("assessstaus", "!=", "40")
            };
            DynamicObject[] actevalobjList = actevalobj.query("perffilev", evalobjfilter);
            // Evaluation objects hold a file version id in perffilev. Versions are mapped to boid
            // below, so different versions of one file compare equal.
            Set<Long> perfileVidList = Arrays.stream(actevalobjList).map(obj -> obj.getLong("perffilev.id")).collect(Collectors.toSet());

            //排除本次考核活动增加的绩效档案
            DynamicObject[] currActevalobjList = actevalobj.query("perffilev", new QFilter[]{new QFilter("activity", "=", activityId)});
            Set<Long> currPerfileVidList = Arrays.stream(currActevalobjList).map(obj -> obj.getLong("perffilev.id")).collect(Collectors.toSet());

            // 绩效档案版本转换为boid
            HRBaseServiceHelper perffileHelper = new HRBaseServiceHelper("pmd_perffile");
            Set<Long> perfileBoidSet = new HashSet<>();
            // The query is skipped when there are no version ids, leaving the boid set empty.
            if (!perfileVidList.isEmpty()) {
                DynamicObject[] perffileArr = perffileHelper.queryOriginalArray("boid", new QFilter[]{new QFilter("id", "in", perfileVidList)});
                perfileBoidSet = Arrays.stream(perffileArr).map(d -> d.getLong("boid")).collect(Collectors.toSet());
            }

            Set<Long> currBoidSet = new HashSet<>();
            if (!currPerfileVidList.isEmpty()) {
                DynamicObject[] currPerffileArr = perffileHelper.queryOriginalArray("boid", new QFilter[]{new QFilter("id", "in", currPerfileVidList)});
                currBoidSet = Arrays.stream(currPerffileArr).map(d -> d.getLong("boid")).collect(Collectors.toSet());
            }

            // Every file already in this activity is removed by boid, so a file added here under
            // any version is not offered again.
            perfileBoidSet.removeAll(currBoidSet);
            ArrayList<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("boid", "in", perfileBoidSet));

            return qFilters;
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.systemError);
        }

    }

    /**
     * Returns the first key of a Map return value, or an empty string for a non-Map or empty Map.
     * closedCallBack compares the result with transfersumgroup.
     */
    private String getAddSumReturnStr(Object returnData) {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        String opKey;
        if (returnData instanceof Map) {
            result = (Map<String, Object>) returnData;
            if (null != result && !result.isEmpty()) {
                opKey = (String) result.keySet().toArray()[0];
                return opKey;
            }
        }
        return "";
    }


    /**
     * Dispatches on the action id that each opened page was given in its CloseCallBack.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The import page is handled before the null check, so the list and the evaluation counts
        // refresh even when that page returns nothing.
        if (HRStringUtils.equals(actionId, "importmpresult")) {
            this.getView().invokeOperation("refresh");
            ActManageUtils.refreshEvaluateCount(this.getView());
            return;
        }

        Object returnData = closedCallBackEvent.getReturnData();
        // 关闭后无回调参数时不处理
        if (returnData == null) {
            return;
        }
        switch (actionId) {
            case "groupsettingps":
                String opKey = getAddSumReturnStr(returnData);
                // The group picker either returns a Map keyed transfersumgroup, which switches to
                // the group configuration operation, or a selected-row collection whose first row
                // is the chosen group.
                if (opKey.equals("transfersumgroup")) {
                    this.getView().invokeOperation("groupconf");
                    return;
                }
                Long groupid = (Long) ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
                // 带上所选分组及节点信息重新执行分组设置
                OperateOption operateOption = OperateOption.create();
                // isgroupid "1" makes beforeDoOperation skip the picker on this second pass.
                // nodeindex and prenode travel as strings, and prenode must be an Integer custom
                // param.
                operateOption.setVariableValue("mpgroup", groupid.toString());
                operateOption.setVariableValue("isgroupid", "1");
                int nodeIndex1 = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
                operateOption.setVariableValue("nodeindex", String.valueOf(nodeIndex1));
                Long prenode = ((Integer) this.getView().getFormShowParameter().getCustomParam("prenode")).longValue();
                operateOption.setVariableValue("prenode", String.valueOf(prenode));

                this.getView().invokeOperation("groupsettingps", operateOption);
                this.getView().updateView();
                break;
            case "modifyMpResultPage":
                // The modify page returns an int. Only a positive value refreshes the list and the
                // evaluation counts.
                if (((int) returnData) > 0) {
                    this.getView().invokeOperation("refresh");
                    ActManageUtils.refreshEvaluateCount(this.getView());
                }
                break;
            case "addothercycle":
                ListSelectedRowCollection selectedList = (ListSelectedRowCollection) returnData;
                // An empty selection returns without any message.
                if (((ListSelectedRowCollection) returnData).size() <= 0) {
                    return;
                }
                //把选中的绩效档案加入本次考核活动
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_actevalobj");
                // assessgroupid was cached by getPerfileFilters when the picker was built.
                Long assessgroupid = Long.valueOf(this.getView().getPageCache().get("assessgroupid"));
                Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
                int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
                // New rows get assessstaus "10" when nodeindex is 1 and "20" otherwise.
                String assessstaus = nodeIndex == 1 ? "10" : "20";
                int size = selectedList.size();
                ArrayList<DynamicObject> dynamicObjectslist = new ArrayList<>();

                Map<Long, DynamicObject> selectedPerfiles = getSelectedPerfiles(selectedList);
                HRBaseServiceHelper evalobj = new HRBaseServiceHelper("epa_actevalobj");
                QFilter qFilter = new QFilter("activity", "=", activityId);
                // File version ids already in this activity are loaded once and checked for each
                // selected row. The selected key is compared with perffilev.id.
                DynamicObject[] perfilds = evalobj.queryOriginalArray("perffilev.id", new QFilter[]{qFilter});
                List<Long> existPerfile = Arrays.stream(perfilds).map(obj -> obj.getLong("perffilev.id")).collect(Collectors.toList());
                int failcount = 0;
                ArrayList<String> errorMsg = new ArrayList<>();
                // Each selected file is rejected with a message when its archivesstatus is "2" or
                // when it already belongs to this activity. For example, 5 selected with 1 stopped
                // and 1 duplicate saves 3 and reports total 5, success 3, failure 2.
                for (int i = 0; i < size; i++) {

                    Long perfileid = (Long) selectedList.get(i).getPrimaryKeyValue();

                    // currPerfile comes from the map built by getSelectedPerfiles, which is keyed
                    // by the same id.
                    DynamicObject currPerfile = selectedPerfiles.get(perfileid);

                    String status = currPerfile.getString("archivesstatus");
                    if ("2".equals(status)) {
                        // 如果“绩效档案”已失效，不能加入，提示：“XXX（工号）：绩效档案已“停止使用”。
                        addErrorinfo(currPerfile, errorMsg);
                        failcount++;
                        continue;
                    } else if (existPerfile.contains(perfileid)) {
                        // 如果“绩效档案”存在于本次考核活动中，不再加入，提示：“XXX（工号）：已加入考核活动”
                        addErrorInfoActivity(currPerfile, errorMsg);
                        failcount++;
                        continue;
                    }
                    DynamicObject dynamicObject = genDynamicObject(serviceHelper, assessgroupid, activityId, nodeIndex, assessstaus, perfileid, currPerfile);
                    dynamicObjectslist.add(dynamicObject);
                }
                // Saving and recalculation run only when at least one row passed. The keys
                // returned by save go to sumCalByAdd, and then an operation log entry is written.
                if (dynamicObjectslist.size() > 0) {
                    DynamicObject[] saveresult = dynamicObjectslist.toArray(new DynamicObject[0]);
                    Object[] objArrys = serviceHelper.save(saveresult);
                    // 对新增的评估对象重算汇总
                    PerfSumCalDomainService perfSumCalDomainService = new PerfSumCalDomainService();
                    perfSumCalDomainService.sumCalByAdd(objArrys);
                    OperateLogService.commonWriteLog("24E05ECYZ6K0", "epa_actevalobj", "addothercycle", new MultiLangEnumBridge("确定", "TobePerformSummaryList_10", "opmc-epa-formplugin"), new MultiLangEnumBridge("添加非本周期保存成功", "TobePerformSummaryList_11", "opmc-epa-formplugin"), new String[0]);
                }

                // The count message appears even when every row failed, with the collected reasons
                // one per line.
                this.getView().showMessage(ResManager.loadKDString("数据总条数：{0}，添加成功：{1}，失败：{2}。","TobePerformSummaryList_12", "opmc-epa-formplugin",
                        new Object[]{size, size - failcount, failcount}), String.join("\n", errorMsg), MessageTypes.Default);
                this.getView().invokeOperation("refresh");
                break;

            case "perfsum_addperffiile":
                checkEvalObjectAndSave(returnData);
                break;
            default:
                break;
        }
    }

    /**
     * Handles the perfsum_addperffiile selection. The file ids go to the calibration service,
     * which checks them, saves, appends failure text to message and returns the failure count. The
     * result shows as counts or a success toast, and the list refreshes in both cases.
     */
    private void checkEvalObjectAndSave(Object returnData) {
        ListSelectedRowCollection selectedList = (ListSelectedRowCollection) returnData;
        if (CollectionUtils.isEmpty(selectedList)) {
            return;
        }
        int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        int totalCount = selectedList.size();
        // 选中的绩效档案
        Object[] perfFilePkArr = selectedList.getPrimaryKeyValues();

        // Each key is cast to Long, so the picker has to return Long primary keys.
        List<Long> perfFiles = Arrays.asList(perfFilePkArr).stream().map(data -> (Long) data).collect(Collectors.toList());
        StringBuilder message = new StringBuilder();
        int failureCount = new PerfCalibrationDomainService().checkEvalObjectAndSaveByPerfSum(perfFiles, activityId, message, nodeIndex);
        if (failureCount > 0) {
            String title = ResManager.loadKDString("总数：{0}，成功：{1}，失败：{2}。", "TobePerformSummaryList_3", "opmc-epa-formplugin", new Object[]{totalCount, totalCount - failureCount, failureCount});
            this.getView().showMessage(title, message.toString(), MessageTypes.Default);
            this.getView().invokeOperation("refresh");
            return;
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("添加成功", "TobePerformSummaryList_22", "opmc-epa-formplugin"));
        this.getView().invokeOperation("refresh");
    }

    /**
     * Builds an unsaved evaluation object for a file from another cycle. It is marked not
     * current-period, placed at node 5 with MPING node status, and tied to the given activity,
     * group and nodeindex. Employee, admin org and pmdorg are copied from the file, and the
     * creator and modifier are the current user.
     */
    private DynamicObject genDynamicObject(HRBaseServiceHelper serviceHelper, Long assessgroupid, Long activityId, int nodeIndex, String assessstaus, Object perfileid, DynamicObject perfile) {
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
        dynamicObject.set("employee", perfile.get("employee"));
        // perffile takes the file's boid, while perffilev takes the selected version id.
        dynamicObject.set("perffile", perfile.get("boid"));
        dynamicObject.set("perffilev", perfileid);
        dynamicObject.set("activity", activityId);
        dynamicObject.set("assessstaus", assessstaus);
        dynamicObject.set("assessnode", PassNodeConstants.SUMMARY_PERFORMANCE);
        dynamicObject.set("nodestatus", AssessNodeStatusEnum.MPING.getStatus());
        dynamicObject.set("iscurperiod", false);
        dynamicObject.set("nodeindex", nodeIndex);
        dynamicObject.set("assgroup", assessgroupid);
        dynamicObject.set("affiliateadminorg", perfile.get("affiliateadminorg"));
        dynamicObject.set("ressyncstatus", "10");
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        dynamicObject.set("perforg", perfile.get("pmdorg"));
        return dynamicObject;
    }

    /**
     * Adds a line of the form "name (employee number): already in the activity" from the file's
     * employee fields.
     */
    private void addErrorInfoActivity(DynamicObject perfile, ArrayList<String> errorMsg) {
        errorMsg.add(ResManager.loadKDString("{0}（{1}）：已加入考核活动。","TobePerformSummaryList_13", "opmc-epa-formplugin",
                new Object[]{perfile.get("employee.name"), perfile.get("employee.empnumber")}));
    }

    /**
     * Adds a line of the form "name (employee number): performance file stopped" from the file's
     * employee fields.
     */
    private void addErrorinfo(DynamicObject perfile, ArrayList<String> errorMsg) {
        errorMsg.add(ResManager.loadKDString("{0}（{1}）：绩效档案已“停止使用”。","TobePerformSummaryList_14", "opmc-epa-formplugin",
                new Object[]{perfile.get("employee.name"), perfile.get("employee.empnumber")}));
    }

    /**
     * Loads all selected files in one query and indexes them by id; on a duplicate id the later
     * record wins. Selected ids with no record are absent from the map.
     */
    private Map<Long, DynamicObject> getSelectedPerfiles(ListSelectedRowCollection selectedList) {
        HRBaseServiceHelper perffileServiceHelper = new HRBaseServiceHelper("pmd_perffile");
        Long[] longs = selectedList.stream().map(selected -> (Long) selected.getPrimaryKeyValue()).toArray(Long[]::new);
        QFilter qFilter = new QFilter("id", "in", longs);
        DynamicObject[] perfiles = perffileServiceHelper.queryOriginalArray("archivesstatus,id,boid,employee,pmdorg,affiliateadminorg,employee.name,employee.empnumber", new QFilter[]{qFilter});
        return Stream.of(perfiles).collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj, (v1, v2) -> v2));
    }

    /**
     * Only the Yes result proceeds. groupremove is invoked again with isconfirm "1", so
     * beforeDoOperation skips the confirm, along with nodeindex and prenode as strings. Any other
     * result leaves the cancelled operation as it is.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("isconfirm", "1");
            int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
            Long prenode = ((Integer) this.getView().getFormShowParameter().getCustomParam("prenode")).longValue();
            operateOption.setVariableValue("prenode", String.valueOf(prenode));
            operateOption.setVariableValue("nodeindex", String.valueOf(nodeIndex));
            this.getView().invokeOperation("groupremove",operateOption);
            this.getView().updateView();
        }
    }

    /**
     * Loads the selected objects with their results and lets the domain service change their
     * state, collecting one message per failure. No failures gives a success toast, a single-row
     * failure shows that row's message, and otherwise counts plus all messages are shown. The list
     * refreshes in every case.
     */
    private void notSummary() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);

        PerfSumResultDomainService perfSumResultDomainService = new PerfSumResultDomainService();
        DynamicObject[] dynamicObjects = perfSumResultDomainService.queryEvalObjWithMpResultById(Arrays.asList(evalObjectIdList));
        //具体的修改状态的逻辑
        List<String> failmessage = perfSumResultDomainService.notSummary(this.getView(), dynamicObjects);
        int failCount = failmessage.size();
        // The total is the number of records found, not the number of rows selected.
        int totalCount = dynamicObjects.length;
        if (failCount < 1) {
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "TobePerformSummaryList_15", "opmc-epa-formplugin"));
        } else if (totalCount == 1) {
            this.getView().showErrorNotification(failmessage.get(0));
        } else {
            String title = ResManager.loadKDString("数据总条数：{0}，成功：{1}，失败：{2}。",
                    "TobePerformSummaryList_16", "opmc-epa-formplugin",
                    new Object[]{totalCount, totalCount - failCount, failCount});
            this.getView().showMessage(title, String.join("\n", failmessage), MessageTypes.Default);
        }
        this.getView().invokeOperation("refresh");

    }

    /**
     * Opens the result modification page modally with the activity, the selected ids and
     * nodeindex. closedCallBack refreshes when the page returns a positive int under
     * modifyMpResultPage.
     */
    private void openModifyMpResultPage() {
        Long activityIdTmp = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        FormShowParameter showParameter = new FormShowParameter();

        ListSelectedRowCollection selectedRows = getSelectedRows();
        List<Long> evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).collect(Collectors.toList());
        showParameter.setFormId("epa_modifympeval");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("activity", activityIdTmp);
        showParameter.setCustomParam("evalObjectIds", evalObjectIdList);
        showParameter.setCustomParam("nodeindex", this.getView().getFormShowParameter().getCustomParam("nodeindex"));
        showParameter.setCloseCallBack(new CloseCallBack(this, "modifyMpResultPage"));

        this.getView().showForm(showParameter);


    }

    // ------------------------------指标结果 导出 导入----------------
    @Override
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
        // Called by the export framework, so the list view is fetched from the session by page id
        // without plugins. Its page cache holds the activityId and exportSource written in
        // beforeDoOperation. These values, the selected ids and nodeindex are serialised to JSON
        // as ext params, which beforeQueryPrimaryKeys parses later.
        IListView view = (IListView) SessionManager.getCurrent().getViewNoPlugin(args.getPageId());
        IPageCache pageCache = view.getPageCache();
        String activityId = pageCache.get("activityId");
        String exportSource = pageCache.get("exportSource");
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object[] selectIds = view.getSelectedRows().getPrimaryKeyValues();
        Integer nodeIndex = (Integer) formShowParameter.getCustomParam("nodeindex");
        Map<String, Object> params = new HashMap<>(2);
        params.put("activityId", activityId);
        params.put("selectIds", selectIds);
        params.put("nodeIndex", nodeIndex);
        params.put("exportSource", exportSource);
        args.setExtParams(SerializationUtils.toJsonString(params));
        args.setFormId("epa_actevalobj_mp");
        HRExportPlugin.super.beforeShowConfirmMessage(args);
    }

    /**
     * Nothing happens for an empty template row list. Otherwise the domain service fills the
     * template rows with indicator results.
     */
    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        HRExportPlugin.super.beforeWriteData(args);
        List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();
        if (tplDataRows.isEmpty()) {
            return;
        }

        PerfSumResultDomainService perfSumResultDomainService = new PerfSumResultDomainService();
        //组装导出模版数据
        perfSumResultDomainService.assembleMpResultExport(args, tplDataRows);
    }

    // ------------------------------指标结果 导出 导入----------------

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only the employee name link opens a page. The click is cancelled for every field
        // afterwards, so the default link handling never runs.
        super.billListHyperLinkClick(args);
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        String fieldName = event.getFieldName();

        switch (fieldName) {
            case "employee_name":
                ShowResultForm();
                break;
            default:
                break;
        }
        args.setCancel(true);
    }

    /**
     * Loads the focused row's evaluation object. The result dialog opens in view mode only when
     * the object has an mprealrule; otherwise a message says no summary record exists.
     */
    private void ShowResultForm() {
        Object focusRowPkId = getFocusRowPkId();
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        DynamicObject actEvalObj = actEvalObjManageApplicationService.queryByPkValue(Long.parseLong(focusRowPkId.toString()));
        boolean existRule = actEvalObj.getDynamicObject("mprealrule") != null;

        if (existRule) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("epa_mpresultdialog");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setStatus(OperationStatus.VIEW);
            formShowParameter.setCustomParam("actObjId", focusRowPkId);
            this.getView().showForm(formShowParameter);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("暂无无结果汇总记录。", "TobePerformSummaryList_17", "opmc-epa-formplugin"));
        }
    }

    /**
     * With no selection nothing is checked, and the export later runs over every matching row.
     * Otherwise each selected object is tested with checkEvaObjNotInToBeMP for this nodeindex.
     * Each hit adds a line with name and number, and any hit shows the list and cancels the
     * export.
     */
    private void validateEvaObj4Export(BeforeDoOperationEventArgs args) {
        // 校验数据状态
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (!selectedRows.isEmpty()) {
            PerfSumResultDomainService perfSumResultDomainService = new PerfSumResultDomainService();
            List<Long> evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).collect(Collectors.toList());
            DynamicObject[] evalObjDyArr = perfSumResultDomainService.queryEvalObjWithMpResultById(evalObjectIdList);
            int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");

            List<String> failMessageList = new ArrayList<>(10);
            for (DynamicObject evalObj : evalObjDyArr) {
                if (perfSumResultDomainService.checkEvaObjNotInToBeMP(nodeIndex, evalObj)) {
                    failMessageList.add(ResManager.loadKDString("{0}（{1}）： “结果汇总>待汇总”列表找不到该数据，操作失败。", "TobePerformSummaryList_18", "opmc-epa-formplugin", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")}));
                }
            }
            if (failMessageList.size() > 0) {
                String title = ResManager.loadKDString("引出失败，检查引出失败结果：", "TobePerformSummaryList_19", "opmc-epa-formplugin");
                this.getView().showMessage(title, String.join("\n", failMessageList), MessageTypes.Default);
                args.setCancel(true);
            }
        }
    }

    /**
     * Column formatting depends on the activity, so the list must be opened with the activity
     * param for the mpsop column to be formatted.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        // 设置分数列的格式
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        ListUtil.decimalDisplayeFormatHandle(args, activityId,"mpsop");
    }

    /**
     * Opens the joined results page in a new main tab in view mode. The page id joins this page
     * id, a fixed suffix and the activity id, so repeated calls from the same list for the same
     * activity give the same page id.
     */
    private void openViewCalcViewPage() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        Long activityId = (Long) formShowParameter.getCustomParam("activity");

        FormShowParameter showParameter = new FormShowParameter();

        String pPageId = this.getView().getPageId();
        showParameter.setPageId(pPageId + "_joinedmpresultmanage_" + activityId);
        showParameter.setFormId("epa_joinedmpresultmanage");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParam("activity", activityId);
        showParameter.setCustomParam("nodeindex", formShowParameter.getCustomParam("nodeindex"));
        this.getView().showForm(showParameter);
    }

    /**
     * Custom summing is switched off before the base class receives the event.
     */
    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        args.setEnableCustomSum(false);
        super.setEnableCustomSum(args);
    }

    /**
     * Rebuilds the export row filter from the JSON ext params. It starts from the domain's common
     * pending filter for nodeIndex, narrows it to the activity and, when ids were selected, to
     * those ids.
     */
    @Override
    public void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args) {
        String extParams = args.getExtParams();
        List<QFilter> list = new LinkedList<>();
        if (HRStringUtils.isNotEmpty(extParams)) {
            // After fastjson parsing, the id array arrives as a JSONArray and nodeIndex as an
            // Integer. activityId was stored as a string, so it goes through Long.valueOf.
            Map extParamMap = JSONObject.parseObject(extParams, Map.class);
            Integer nodeIndex = (Integer) extParamMap.get("nodeIndex");
            String activityId = (String) extParamMap.get("activityId");
            PerfSumResultDomainService perfSumResultDomainService = new PerfSumResultDomainService();
            QFilter exportFilter = new QFilter("activity", "=", Long.valueOf(activityId));

            JSONArray selectdIds = (JSONArray) extParamMap.get("selectIds");
            if (selectdIds != null) {
                List<Long> selectedIdList = selectdIds.toJavaList(Long.class);
                if (selectedIdList.size() > 0) {
                    exportFilter.and("id", "in", selectedIdList);
                }
            }

            list.add(exportFilter);
            list.add(perfSumResultDomainService.getToBePerfSumCommonFilter(nodeIndex));
        } else {
            // Without ext params there is no activity to filter on, so the only condition is id
            // equal to -1.
            list.add(new QFilter("id", "=", -1L));
        }
        // Same order as setFilter, so exported rows follow the list's order.
        args.setOrderby("modifytime desc,perffilev.affiliateadminorg.name asc,employee.empnumber  asc");
        args.setqFilters(list.toArray(new QFilter[]{}));
    }
}
