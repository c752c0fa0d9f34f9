/*
 * Static helpers for the activity management forms. The refresh methods get per-status counts for
 * an assessment node from ProcessExecuteApplicationService, write them into the captions of tab
 * pages on the parent view, and then send the parent's changes through the child view. The cache
 * and location pair must be called around one list operation: the first saves the selected primary
 * keys in the page cache before it runs, and the second selects matching rows again afterwards and
 * clears the cache.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.container.TabPage;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.process.ProcessExecuteApplicationService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * @desc: 活动管理动态表单工具类
 */
public class ActManageUtils {

    private ActManageUtils() {
    }

    /**
     * Refreshes the target-formulation tabs and does nothing when the view has no parent. The
     * to-be-formulated count comes from the activity's joined-in count, while the other two come
     * from the node tab count map.
     */
    public static void refreshFormulatedCount(IFormView iFormView, Long activityId) {
        IFormView parentView = iFormView.getParentView();
        if (!ObjectUtils.isEmpty(parentView)) {
            Map<String, Integer> tabCountMap = getTabCountMap(iFormView, parentView, NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId());
            // 已加入考核的员工数
            ProcessExecuteApplicationService PROCESS_EXECUTE_APPLICATION_SERVICE = new ProcessExecuteApplicationService();
            Map<String, Integer> joinInCountMap = PROCESS_EXECUTE_APPLICATION_SERVICE.queryJoinInCountByActId(activityId);
            // Each key read here and below must be present in its map, because the Integer value
            // is unboxed into an int.
            int tobeFormulatedCount = joinInCountMap.get("joined");
            int formulatingCount = tabCountMap.get(AssessNodeStatusEnum.TARGET_FORMULATING.getLabelName());
            int completedCount = tabCountMap.get(AssessNodeStatusEnum.TARGET_FORMULATED.getLabelName());
            TabPage tobeFormulatedAp = parentView.getControl("tobeformulatedap");
            TabPage formulatingAp = parentView.getControl("formulatingap");
            TabPage formulatedAp = parentView.getControl("formulatedap");
            // Each caption is a localised template whose %s is filled with the count, e.g. 12
            // joined employees gives 待制定（12）.
            tobeFormulatedAp.setText(new LocaleString(ResManager.loadKDString("待制定（%s）","ActManageUtils_0","opmc-epa-formplugin", tobeFormulatedCount)));
            formulatingAp.setText(new LocaleString(ResManager.loadKDString("制定中（%s）","ActManageUtils_1","opmc-epa-formplugin", formulatingCount)));
            formulatedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）","ActManageUtils_2","opmc-epa-formplugin", completedCount)));
            // The captions were changed on the parent view, so its updates are sent out through
            // this view's response.
            iFormView.sendFormAction(parentView);
        }
    }

    /**
     * Follows the same steps as refreshFormulatedCount for the evaluation node, but all three
     * counts come from the tab count map.
     */
    public static void refreshEvaluateCount(IFormView iFormView) {
        IFormView parentView = iFormView.getParentView();
        if (!ObjectUtils.isEmpty(parentView)) {
            Map<String, Integer> tabCountMap = getTabCountMap(iFormView, parentView, NodeTabMapEnum.EVAL_PROCESS.getNodeId());
            int tobeevaluatedCount = tabCountMap.get(AssessNodeStatusEnum.TO_BE_EVALUATED.getLabelName());
            int evaluatingCount = tabCountMap.get(AssessNodeStatusEnum.EVALUATING.getLabelName());
            int completedCount = tabCountMap.get(AssessNodeStatusEnum.EVALUATED.getLabelName());
            TabPage tobeEvaluatedAp = parentView.getControl("tobeevaluatedap");
            TabPage evaluatingAp = parentView.getControl("evaluatingap");
            TabPage evaluatedAp = parentView.getControl("evaluatedap");
            tobeEvaluatedAp.setText(new LocaleString(ResManager.loadKDString("待启动（%s）", "ActManageUtils_3","opmc-epa-formplugin", tobeevaluatedCount)));
            evaluatingAp.setText(new LocaleString(ResManager.loadKDString("评估中（%s）", "ActManageUtils_4","opmc-epa-formplugin", evaluatingCount)));
            // The completed tab reuses resource key ActManageUtils_2, which every node's 已完成
            // caption shares except calibration.
            evaluatedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）", "ActManageUtils_2","opmc-epa-formplugin", completedCount)));
            iFormView.sendFormAction(parentView);
        }
    }

    /**
     * Takes the activity id from the parent form's data entity and the node index from the child
     * form's custom parameter nodeindex, then asks the service for counts keyed by status label.
     * The nodeindex parameter must be set and hold an Integer, since it is cast and unboxed to
     * int.
     */
    private static Map<String, Integer> getTabCountMap(IFormView iFormView, IFormView parentView, Long nodeId) {
        IDataModel parentModel = parentView.getModel();
        Long activityId = (Long) parentModel.getDataEntity().getPkValue();
        int nodeIndex = (int) iFormView.getFormShowParameter().getCustomParam("nodeindex");
        // 查询节点各页签状态数量
        ProcessExecuteApplicationService PROCESS_EXECUTE_APPLICATION_SERVICE = new ProcessExecuteApplicationService();
        return PROCESS_EXECUTE_APPLICATION_SERVICE.queryNodeCountByActId(activityId, nodeIndex,nodeId);
    }

    /**
     * The result-confirmation node reads six status counts but fills only three tabs.
     */
    public static void refreshConfirmCount(IFormView iFormView) {
        IFormView parentView = iFormView.getParentView();
        if (!ObjectUtils.isEmpty(parentView)) {
            Map<String, Integer> tabCountMap = getTabCountMap(iFormView, parentView, NodeTabMapEnum.RESULT_CONFIRM.getNodeId());
            int tobeConfirmedCount = tabCountMap.get(AssessNodeStatusEnum.TO_BE_CONFIRMED.getLabelName());
            int confirmingCount = tabCountMap.get(AssessNodeStatusEnum.CONFIRMING.getLabelName());
            int tobeAppealCount = tabCountMap.get(AssessNodeStatusEnum.TO_BE_APPEAL.getLabelName());
            int appealingCount = tabCountMap.get(AssessNodeStatusEnum.APPEALING.getLabelName());
            int terminateCount = tabCountMap.get(AssessNodeStatusEnum.TERMINATE.getLabelName());
            int confirmedCount = tabCountMap.get(AssessNodeStatusEnum.CONFIRMED.getLabelName());
            TabPage toConfirmedAp = parentView.getControl("tobeconfirmedap");
            TabPage confirmingAp = parentView.getControl("confirmingap");
            TabPage confirmedAp = parentView.getControl("confirmedap");
            toConfirmedAp.setText(new LocaleString(ResManager.loadKDString("待确认（%s）", "ActManageUtils_5","opmc-epa-formplugin", tobeConfirmedCount)));
            // The confirming tab adds four statuses together: with 2 confirming, 1 to be appealed,
            // 0 appealing and 3 terminated it shows 确认中（6）.
            confirmingAp.setText(new LocaleString(ResManager.loadKDString("确认中（%s）", "ActManageUtils_6","opmc-epa-formplugin", confirmingCount + tobeAppealCount + appealingCount + terminateCount)));
            confirmedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）", "ActManageUtils_2","opmc-epa-formplugin", confirmedCount)));
            iFormView.sendFormAction(parentView);
        }
    }

    /**
     * Unlike the methods above, the caller passes the parent view, the preceding node id and the
     * activity id, so no nodeindex parameter is read. Nothing happens when parentView is empty.
     */
    public static void refreshPerformSummaryCount(IFormView view, IFormView parentView, Long preNode, Long activityId) {
        if(!ObjectUtils.isEmpty(parentView)){
            // 查询节点各页签状态数量
            ProcessExecuteApplicationService PROCESS_EXECUTE_APPLICATION_SERVICE = new ProcessExecuteApplicationService();
            // The result map must hold notcompletedCount and completedCount. The node id here is
            // PassNodeConstants.SUMMARY_PERFORMANCE rather than a NodeTabMapEnum value.
            Map<String, Integer> result = PROCESS_EXECUTE_APPLICATION_SERVICE.queryPerformSummaryCountByActId(activityId, preNode, PassNodeConstants.SUMMARY_PERFORMANCE);
            int toBePerformSummaryCount = result.get("notcompletedCount");
            int performSummaryedCount = result.get("completedCount");
            TabPage toperformsumAp = parentView.getControl("toperformsum");
            TabPage performsumedAp = parentView.getControl("performsumed");
            toperformsumAp.setText(new LocaleString(ResManager.loadKDString("待汇总（%s）", "ActManageUtils_7","opmc-epa-formplugin", toBePerformSummaryCount)));
            performsumedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）", "ActManageUtils_2","opmc-epa-formplugin", performSummaryedCount)));
            view.sendFormAction(parentView);
        }

    }

    /**
     * Follows the same steps as refreshPerformSummaryCount for the calibration node, with its node
     * id taken from NodeTabMapEnum.PERF_CALIBRATION.
     */
    public static void refreshPerfCalibrationCount(IFormView view, IFormView parentView, Long preNode, Long activityId) {
        if(!ObjectUtils.isEmpty(parentView)){
            // 查询节点各页签状态数量
            ProcessExecuteApplicationService PROCESS_EXECUTE_APPLICATION_SERVICE = new ProcessExecuteApplicationService();
            Map<String, Integer> result = PROCESS_EXECUTE_APPLICATION_SERVICE.queryPerfCalibrationCountByActId(activityId, preNode, NodeTabMapEnum.PERF_CALIBRATION.getNodeId());
            int perfCalibratingCount = result.get("notcompletedCount");
            int perfCalibratedCount = result.get("completedCount");
            TabPage perfCalibratingAp = parentView.getControl("perfcalibrating");
            TabPage perfCalibratedAp = parentView.getControl("perfcalibrated");
            perfCalibratingAp.setText(new LocaleString(ResManager.loadKDString("校准中（%s）", "ActManageUtils_8","opmc-epa-formplugin", perfCalibratingCount)));
            // This completed caption uses its own key, ActManageUtils_9, instead of the shared
            // ActManageUtils_2.
            perfCalibratedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）", "ActManageUtils_9","opmc-epa-formplugin", perfCalibratedCount)));
            view.sendFormAction(parentView);
        }
    }

    /**
     * 操作之前缓存选中的列表数据的主键记录
     */
    public static void cacheRowBeforeOp(ListView view, BeforeDoOperationEventArgs args, String... opKeys) {
        // With no operation keys given, nothing is cached.
        if (ObjectUtils.isEmpty(opKeys)) return;
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // Only an operation whose key matches one of opKeys is cached; any other operation leaves
        // an earlier cache untouched.
        if (Arrays.stream(opKeys).noneMatch(opKey -> HRStringUtils.equals(opKey, key))) return;
        BillList billList = view.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // 存储选中的行标识
        List<Long> rows = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        // Stored as a JSON array under beforeOpRows so that locationOriginalRowAfterOp can read it
        // after the operation has refreshed the list.
        view.getPageCache().put("beforeOpRows", SerializationUtils.toJsonString(rows));
    }

    /**
     * 操作结束后设定列表数据选中行，列表数据优先按主键匹配，如若不存在，则按主键降序排列后选中同等数量的行
     */
    public static void locationOriginalRowAfterOp(ListView view) {
        BillList billList = view.getControl("billlistap");
        String beforeOpRows = view.getPageCache().get("beforeOpRows");
        // Returns without changes when no cache was written or it has already been used.
        if (StringUtils.isEmpty(beforeOpRows)) return;
        List<?> rows = SerializationUtils.fromJsonStringToList(beforeOpRows, Long.class);
        // The selection array starts with one slot for each row that was selected before the operation.
        int[] rowArr = new int[rows.size()];
        ListSelectedRowCollection allRows = billList.getCurrentListAllRowCollection();
        // Matching uses equals on primary keys, so a cached Long matches only a Long key.
        boolean existOriginalRow = allRows.stream().anyMatch(row -> rows.contains(row.getPrimaryKeyValue()));
        if (existOriginalRow) {
            int i = 0;
            // Row keys are collected in the current list order, not in the cached order.
            for (ListSelectedRow currentRow : allRows) {
                if (rows.contains(currentRow.getPrimaryKeyValue())) {
                    rowArr[i++] = currentRow.getRowKey();
                }
            }
            rowArr = Arrays.copyOf(rowArr, i);
        } else {
            // When none of the old rows remain, the current rows are sorted by primary key in
            // ascending order and read from the end, so the highest keys are chosen. With 2 cached
            // keys and current keys 10, 30, 20, the rows for 30 and 20 are selected.
            List<ListSelectedRow> sortedRowByIdList = allRows.stream().sorted(Comparator.comparingLong(row -> (Long) row.getPrimaryKeyValue())).collect(Collectors.toList());
            rowArr = new int[Math.min(rows.size(), sortedRowByIdList.size())];
            for (int i = 0; i < rowArr.length; i++) {
                rowArr[i] = sortedRowByIdList.get(sortedRowByIdList.size() - 1 - i).getRowKey();
            }
        }
        billList.selectRows(rowArr);
        // The cache is cleared after use, so a later call with no fresh cacheRowBeforeOp returns
        // early.
        view.getPageCache().remove("beforeOpRows");
    }


}
