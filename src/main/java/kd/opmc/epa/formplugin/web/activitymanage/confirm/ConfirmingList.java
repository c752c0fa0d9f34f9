/*
 * Runs a list of evaluation objects in the result-confirmation step of an assessment activity. It
 * shows only rows of the activity and node index passed in by the opener. beforePackageData builds
 * per-page lookup maps of activity records and current handlers, which packageData then reads to
 * format single columns. Urge and update-result run in two passes: the first run of the operation
 * is cancelled while a confirm dialog or modal form is shown. The callback then writes a flag,
 * plus any returned data, to the page cache and invokes the same operation again, and the second
 * run does the work and clears the cache. Reconfirm works on the selection directly, and
 * end-confirm opens a single-row or multi-row form.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.api.BizProcessStatus;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.utils.DateUtils;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * Most overridden hooks call the EvalObjBaseList version first and then add the
 * confirmation-specific handling; setFilter, beforePackageData and closedCallBack do not call
 * super.
 */
public final class ConfirmingList extends EvalObjBaseList {

	private static final Log log = LogFactory.getLog(ConfirmingList.class);
	/**
	 * Used three ways: as the operation key, as the confirm-dialog callback id, and as both key
	 * and value of the page-cache flag that marks the second, confirmed run of urging.
	 */
	private static final String CONFIRM_URGE = "confirm_urge";
	/** 更新结果操作key **/
	private static final String CONFIRM_UPDATERESULT = "confirm_updateresult";
	/** 重新发起确认操作key **/
	private static final String CONFIRM_RECONFIRM = "confirm_reconfirm";
	/** 结束确认操作key **/
	private static final String CONFIRM_ENDCONFIRM = "confirm_endconfirm";

	/** 更新结果 **/
	private static final String EPA_CONFIRMUPTRESTPL = "epa_confirmuptrestpl";
	/**
	 * Form opened instead of EPA_CONFIRMUPTRESTPL for current-period objects of an annual list; it
	 * also receives sop and lop so both can be changed.
	 */
	private static final String EPA_CONFIRMUPTRESTPL_MP = "epa_confirmuptrestpl_mp";
	/** 结束确认单条 **/
	private static final String EPA_CONFIRMENDSINGLETPL = "epa_confirmendsingletpl";
	/** 结束确认多条 **/
	private static final String EPA_CONFIRMENDMULTITPL = "epa_confirmendmultitpl";
	/** 操作列名标识 **/
	private static final String OPERATION = "operation";
	/** 结果确认-催办【通知模板】 **/
	private static final Long EPA_CONFIRM_URGE = 1802962625622061056L;

	/**
	 * datas of activityrecord that need to render
	 **/
	private Map<Long, List<DynamicObject>> activityRecordMap = new ConcurrentHashMap<>(16);
	/**
	 * datas of approver that need to render
	 **/
	private Map<String, String> approverMap = new ConcurrentHashMap<>(16);
	/**
	 * Keyed by page id. Holds the "reason" object from the update-result form exactly as it was
	 * returned, while the rest of the returned map goes through JSON in the page cache.
	 * handleYearMpResult casts this object to OrmLocaleValue.
	 */
	private Map<String, Object> reasonCache = new ConcurrentHashMap<>(16);

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// Runs after the base setup, so ListUtils can adjust the filter container the base class
		// prepared.
		ListUtils.filterContainerInit(this.getView(), args);
	}

	/**
	 * set filter handle
	 * 
	 * @param filterEvent
	 */
	@Override
	public void setFilter(SetFilterEvent filterEvent) {
		// add filters
		List<QFilter> qFilters = filterEvent.getQFilters();
		// Passes the CFLOP score abbreviation so the shared special-filter handling applies to the
		// confirmed level column.
		ListUtils.specialFilterHandle(this.getView(), qFilters, AssessScoreAbbrEnum.CFLOP.getCode());
		// 按当前活动和节点序号过滤
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		// The opener must set "nodeindex"; a missing value makes the unboxing cast throw a
		// NullPointerException.
		int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
		// ANDed with the user's filters, so a row must also belong to this activity, be in
		// progress and sit at the given node index.
		QFilter filter = new QFilter("activity", "=", activityId)
				.and("nodestatus", "in",
						new Object[] { AssessNodeStatusEnum.CONFIRMING.getStatus(),
								AssessNodeStatusEnum.TO_BE_APPEAL.getStatus(),AssessNodeStatusEnum.APPEALING.getStatus(),
								AssessNodeStatusEnum.TERMINATE.getStatus() })// 查询确认中、待申诉、申诉中、已终止的
				.and("assessstaus", "=", AssessStausEnum.HAVE_IN_HAND.getStatus())
				.and("nodeindex", "=", nodeIndex);
		// Changes the property in place and keeps the value, so a filter chosen on perffilev.id or
		// employee.id is matched against the boid field instead.
		for (QFilter qFilter : qFilters) {
			// 将按id过滤改为按boid过滤
			if (HRStringUtils.equals(qFilter.getProperty(), "perffilev.id")) {
				qFilter.__setProperty("perffilev.boid");
			}
			if (HRStringUtils.equals(qFilter.getProperty(), "employee.id")) {
				qFilter.__setProperty("employee.boid");
			}
		}
		// Added after the rewrite loop, so the page's own activity/status filter is never
		// rewritten.
		qFilters.add(filter);
		// 列表排序
		filterEvent.setOrderBy("modifytime desc,employee.empnumber  asc");
	}

	/**
	 * the evt when list data package
	 * 
	 * @param dataEvent
	 */
	@Override
	public void beforePackageData(BeforePackageDataEvent dataEvent) {
		// get data rows detail of each column and set the value of them in memory for
		// convinient use
		DynamicObjectCollection pageData = dataEvent.getPageData();
		/* 活动评估主对象ID */
		List<Long> actObjIds = pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
		ActivityEvaluationObjectApplicationService evaluationObjectApplicationService = new ActivityEvaluationObjectApplicationService();
		// Replaced on every page load, keyed by evaluation object id; setActRecordFormatValue
		// reads it for the rows of this page only.
		activityRecordMap = evaluationObjectApplicationService.queryActRecordByActObjIds(actObjIds);

		// Workflow business keys are the evaluation object ids as strings, which is why every
		// later lookup converts the id with String.valueOf.
		String[] businessKeys = actObjIds.stream().map(String::valueOf).collect(Collectors.toList())
				.toArray(new String[0]);
		Map<String, List<Long>> businessKeyUserIdsMap = WorkflowServiceHelper
				.getApproversMapByBusinessKeys(businessKeys);
		// Fetched for the same keys so that approvers of processes whose status marks them as
		// discarded can be dropped before names are shown.
		Map<String, List<BizProcessStatus>> bizProcessStatusMap = WorkflowServiceHelper.getBizProcessStatus(businessKeys);
		// 去除废弃流程
		bizProcessStatusMap.forEach((key, value) -> {
			// Only the first status entry of each key is checked. A removed key can then fall into
			// the employee-as-handler branch below if the row is still confirming and not in a
			// process.
			if(CollectionUtils.isNotEmpty(value)){
				BizProcessStatus bizProcessStatus = value.get(0);
				if("2".equals(bizProcessStatus.getProcessStatus())){
					businessKeyUserIdsMap.remove(key);
				}
			}
		});
		// 确认中、无审批人且不在流程中的数据，与评估对象员工的映射关系
		Map<Long, Long> businessKeyEmployeeIdMap = pageData.stream().filter(
				actObj -> AssessNodeStatusEnum.CONFIRMING.getStatus().equals(actObj.getString("nodestatus")))
				.filter(actObj -> !businessKeyUserIdsMap.containsKey(String.valueOf(actObj.getLong("id"))))
				.filter(actObj -> !WorkflowServiceHelper.inProcess(String.valueOf(actObj.getLong("id"))))
				.collect(Collectors.toMap(actObj -> actObj.getLong("id"),
						actObj -> actObj.getLong("employee.id"), (v1, v2) -> v2));

		// 以评估对象员工对应的用户作为这些数据的当前处理人
		Map<Long, Long> employeeIdUserIdMap = ListUtils
				.getBosUserIdsByEmployeeIds(new ArrayList<>(businessKeyEmployeeIdMap.values()));
		// Confirming rows with no workflow approver and no running process show the evaluated
		// employee's own user as the handler. If the same id appears twice, the merge function
		// keeps the later employee.
		businessKeyEmployeeIdMap.forEach((businessKey, employeeId) -> {
			businessKeyUserIdsMap.put(businessKey.toString(), Collections.singletonList(employeeIdUserIdMap.get(employeeId)));
		});

		// Gathers every handler id of the page so names are fetched in one call; duplicates are
		// allowed.
		List<Long> userIds = new ArrayList<>(10);
		for (List<Long> userIdList : businessKeyUserIdsMap.values()) {
			userIds.addAll(userIdList);
		}
		Map<Long, String> userInfoMap = ListUtils.getUserIdNameNumberMapByID(userIds);
		for (Map.Entry<String, List<Long>> entry : businessKeyUserIdsMap.entrySet()) {
			String businessKey = entry.getKey();
			List<Long> userIdList = entry.getValue();
			String approverStr = "";
			StringBuilder approver = new StringBuilder();
			// Joins the non-empty "name number" texts, each followed by a full-width comma; ids
			// with no text are skipped.
			for (int i = 0; i < userIdList.size(); i++) {
				Long userId = userIdList.get(i);
				String userNameUserNumber = userInfoMap.get(userId);
				if (HRStringUtils.isNotEmpty(userNameUserNumber)) {
					approver.append(userNameUserNumber);
					approver.append("，");
				}
			}
			// Removes the trailing separator. Example: two users give "A，B，" and then "A，B". With
			// no names found, the text stays empty.
			if (approver.indexOf("，") != -1) {
				approverStr = approver.substring(0, approver.length() - 1);
			} else {
				approverStr = approver.toString();
			}
			// Not cleared between pages; entries are overwritten per key, and rows are only ever
			// looked up by their own id.
			approverMap.put(businessKey, approverStr);
		}
	}

	/**
	 * package list data evt, handle some values
	 * 
	 * @param evt
	 */
	@Override
	public void packageData(PackageDataEvent evt) {
		AbstractColumnDesc columnDesc = (AbstractColumnDesc) evt.getSource();
		// The event source is the column descriptor, so the column key picks the formatter; other
		// columns keep their default value.
		switch (columnDesc.getKey()) {
		case "assessstarttime":
			setActRecordFormatValue(evt);
			break;
		case "currenthandler":
			setApproverFormatValue(evt);
			break;
		case "nodestatus":
			setNodeStatusFormatValue(evt);
			break;
		case OPERATION:
			setOperationFormatValue(evt);
			break;
		default:
			break;
		}
	}

	/**
	 * before create list data evt, handle the grade list format
	 * 
	 * @param args
	 */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		// Hands the CFLOP code and the cfloplevel.id field to the shared grade-format handling
		// after the base provider setup.
		ListUtils.listGradeFormatHandle(args, this.getView(), AssessScoreAbbrEnum.CFLOP.getCode(), "cfloplevel.id");
	}

	/**
	 * before create list columns evt, handle some columns
	 * 
	 * @param args
	 */
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		// Lets ListUtils adjust the columns by cycle type after the base columns are built.
		ListUtils.cycleTypeHandle(args, this.getView());
	}

	/**
	 * handle pre step data of each record format value
	 * 
	 * @param dataEvent
	 */
	private void setActRecordFormatValue(PackageDataEvent dataEvent) {
		DynamicObject actEvalObj = dataEvent.getRowData();
		// Objects with no activity records leave the start-time cell at its default.
		List<DynamicObject> actRecords = activityRecordMap.get(actEvalObj.getLong("id"));
		if (CollectionUtils.isEmpty(actRecords)) {
			return;
		}
		// Picks the newest record, by createtime, that is at the confirming node with confirming
		// status. Its creation time is shown as the confirmation start time.
		DynamicObject recordDyn = actRecords.stream()
				.filter(actRecord -> actRecord.getLong("assessnode") == AssessNodeStatusEnum.CONFIRMING
						.getNodeId())
				.filter(actRecord -> HRStringUtils.equals(actRecord.getString("nodestatus"),
						AssessNodeStatusEnum.CONFIRMING.getStatus()))
				.max(Comparator.comparing(obj -> obj.getDate("createtime"))).orElse(null);
		if (recordDyn != null) {
			dataEvent.setFormatValue(DateUtils.formatTimeUser(recordDyn.getDate("createtime")));
		}
	}

	/**
	 * set format value of approver
	 * 
	 * @param dataEvent
	 */
	private void setApproverFormatValue(PackageDataEvent dataEvent) {
		// 只有在确认中状态下才显示
		DynamicObject actEvalObj = dataEvent.getRowData();
		String businessKey = String.valueOf(actEvalObj.getLong("id"));
		String approver = approverMap.get(businessKey);
		// The handler text is shown only for confirming rows; rows in appeal or terminated states
		// keep the default cell value.
		if (AssessNodeStatusEnum.CONFIRMING.getStatus().equals(actEvalObj.getString("nodestatus"))) {
			dataEvent.setFormatValue(approver);
		}
	}

	/**
	 * set format value of node status
	 * 
	 * @param dataEvent
	 */
	private void setNodeStatusFormatValue(PackageDataEvent dataEvent) {
		DynamicObject actEvalObj = dataEvent.getRowData();
		// The status text is resolved against the confirming node id, so the same status code can
		// read differently at other nodes.
		AssessNodeStatusEnum assessNodeStatusEnum = AssessNodeStatusEnum.getEnumByIdAndStatus(
				AssessNodeStatusEnum.CONFIRMING.getNodeId(), actEvalObj.getString("nodestatus"));
		dataEvent.setFormatValue(assessNodeStatusEnum.getText());
	}

	/**
	 * set operation format value
	 *
	 * @param dataEvent
	 */
	private void setOperationFormatValue(PackageDataEvent dataEvent) {
		// Every row shows the same localized "view confirmation records" link text, whatever its
		// data.
		dataEvent.setFormatValue(
				ResManager.loadKDString("查看确认记录", "ConfirmingList_0", "opmc-epa-formplugin"));
	}

	/**
	 * before operation evt handle
	 * 
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The permission check runs before any operation-specific handling; a non-empty message
		// cancels the operation.
		String resultMsg = ListUtils.permCheck(getView());
		if (!HRStringUtils.isEmpty(resultMsg)) {
			getView().showErrorNotification(resultMsg);
			args.setCancel(true);
			return;
		}
		AbstractOperate source = (AbstractOperate) args.getSource();
		String operateKey = source.getOperateKey();
		switch (operateKey) {
		case "viewflowchart":
			this.viewFlowChartHandle(args);
			break;
		case CONFIRM_URGE:
			// The flag exists only when confirmCallBack stored it after the user accepted the
			// dialog, which is what makes this the second pass.
			String flag = getPageCache().get(CONFIRM_URGE);
			if (HRStringUtils.equals(CONFIRM_URGE, flag)) {
				this.confirmUrge();
				// Cleared after the work, so the next click shows the dialog again.
				getPageCache().remove(CONFIRM_URGE);
			} else {
				handleUrgingTpl();
				// The first pass is cancelled; the real operation is invoked later from
				// confirmCallBack.
				args.setCancel(true);
			}
			break;
		case CONFIRM_UPDATERESULT:
			String updateFlag = getPageCache().get(CONFIRM_UPDATERESULT);
			if (HRStringUtils.equals(CONFIRM_UPDATERESULT, updateFlag)) {
				String returnMapStr = getPageCache().get("returnMap");
				// The returned map is read back from JSON, so values are whatever types fastjson
				// produces when it parses.
				Map<String, Object> returnMap = JSON.parseObject(returnMapStr, HashMap.class);
				this.confirmUpdateResultBack(returnMap, args);
				getPageCache().remove(CONFIRM_UPDATERESULT);
				// Both cache entries are removed so a later click starts again by opening the
				// form.
				getPageCache().remove("returnMap");
			} else {
				this.showConfirmUpdateResultPage();
				args.setCancel(true);
			}
			break;
		case CONFIRM_RECONFIRM:
			// Not cancelled, so the operation itself continues after the handler has validated and
			// updated the selected rows.
			this.reconfirmHandler();
			break;
		case CONFIRM_ENDCONFIRM:
			this.showEndConfirmPage();
			break;
		default:
			break;
		}
	}

	/**
	 * view flow chart handle
	 *
	 * @param args
	 */
	private void viewFlowChartHandle(BeforeDoOperationEventArgs args) {
		// More than one selected row cancels the operation with a tip.
		if (this.getSelectedRows().size() > 1) {
			args.setCancel(true);
			this.getView()
					.showTipNotification(ResManager.loadKDString("仅可查看单条数据流程图。", "ConfirmingList_1", "opmc-epa-formplugin"));
			return;
		}
		// 查看流程图是否符合规范
		DynamicObject[] evalObjs = ListUtils.getEvalObjsWithScore(this.getSelectedRows());
		// Assumes at least one row is selected.
		DynamicObject evalObj = evalObjs[0];
		// Only confirming rows are checked for a running process; rows in other statuses open the
		// chart as usual.
		if (AssessNodeStatusEnum.CONFIRMING.getStatus().equals(evalObj.getString("nodestatus"))
				&& !WorkflowServiceHelper.inProcess(String.valueOf(evalObj.getLong("id")))) {
			args.setCancel(true);
			this.getView().showTipNotification(
					ResManager.loadKDString("单据不在流程中，无法查看流程图。", "ConfirmingList_2", "opmc-epa-formplugin"));
		}
	}

	/**
	 * after do operation evt handle
	 * 
	 * @param evt
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operateKey = evt.getOperateKey();
		switch (operateKey) {
		case "refresh":
			// After a list refresh, ActManageUtils updates the count shown for confirmation.
			ActManageUtils.refreshConfirmCount(this.getView());
			break;
		default:
			break;
		}

	}

	/**
	 * call urge tpl
	 */
	private void handleUrgingTpl() {
		int size = this.getSelectedRows().size();
		// With no selection no dialog appears; the operation was already cancelled, so nothing
		// happens.
		if (size > 0) {
			// Example: with 3 rows selected the message reads "已选择3人…", filling {0} with the row
			// count.
			String msg = MessageFormat.format(
					ResManager.loadKDString("已选择{0}人，发起催办后，对应人员将收到通知。", "ConfirmingList_3", "opmc-epa-formplugin"), size);
			this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_URGE, this));
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		// Any result other than Yes stops here, so urging runs only after acceptance.
		if (!MessageBoxResult.Yes.equals(result)) {
			return;
		}
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if (HRStringUtils.equals(CONFIRM_URGE, callBackId)) {
			// The flag must be in the page cache before invokeOperation, so beforeDoOperation
			// takes the confirmed branch.
			getPageCache().put(CONFIRM_URGE, CONFIRM_URGE);
			this.getView().invokeOperation(CONFIRM_URGE);
		}
	}

	/**
	 * confirm urge evt
	 */
	private void confirmUrge() {
		final DynamicObject[] evalObjs = ListUtils.getEvalObjsWithScore(this.getSelectedRows());
		Map<Long, String> validateMap = new HashMap<>(16);
		// Handles the selection in batches of 50. The second callback marks every object of its
		// batch with an unknown-error message, so such a batch still appears in the summary.
		ListUtils.splitBatchHandle(Arrays.asList(evalObjs), 50, subList -> {
			// 获取所有的评估对象
			Map<Long, DynamicObject> evalObjMap = new HashMap<>(16);
			Set<Long> bussinessKeys = new HashSet<>(16);
			for (DynamicObject evalObj : subList) {
				long evaObjId = evalObj.getLong("id");
				// 只有确认中才可以催办
				if (AssessNodeStatusEnum.CONFIRMED.getStatus().equals(evalObj.get("nodestatus"))) {
					// 结果确认已完成，请刷新列表。
					validateMap.put(evaObjId,
							ResManager.loadKDString("结果确认已完成，请刷新列表。", "ConfirmingList_4", "opmc-epa-formplugin"));
				} else if (!AssessNodeStatusEnum.CONFIRMING.getStatus().equals(evalObj.get("nodestatus"))) {
					// 仅支持对状态为“确认中”的绩效结果进行催办。
					validateMap.put(evaObjId, ResManager.loadKDString("仅支持对状态为“确认中”的绩效结果进行催办。", "ConfirmingList_5",
							"opmc-epa-formplugin"));
				} else {
					// Only confirming objects become urge candidates; the others get a message in
					// validateMap.
					bussinessKeys.add(evaObjId);
				}
				// Every object of the batch is mapped by id, including rejected ones, so later
				// lookups by process or key can find it.
				evalObjMap.put(evaObjId, evalObj);
			}
			// 校验完毕 处理在流程中的单据
			// 获取流程单
			if (!ObjectUtils.isEmpty(bussinessKeys)) {
				// Finds running workflow executions for the candidates; the key set must be
				// non-empty because generateWFLSQL needs at least one key.
				try (DataSet wfExecutionSet = HRDBUtil.queryDataSet("ConfirmingList", DBRoute.workflow,
						generateWFLSQL(bussinessKeys), null)) {
					Set<Long> processInstanceIdSet = new HashSet<>(16);
					Map<Long, Long> insIdEvaIdMap = new HashMap<>(16);
					while (wfExecutionSet.hasNext()) {
						Row row = wfExecutionSet.next();
						processInstanceIdSet.add(row.getLong("FPROCINSTID"));
						if (bussinessKeys.contains(row.getLong("FBUSINESSKEY"))) {
							// Keys found in a running execution are removed, so the set afterwards
							// holds only candidates outside any process. Those get a direct
							// message below.
							bussinessKeys.remove(row.getLong("FBUSINESSKEY"));
						}
						// Maps each process instance to its business key; if several execution
						// rows share an instance, the last row read wins.
						insIdEvaIdMap.put(row.getLong("FPROCINSTID"), row.getLong("FBUSINESSKEY"));
					}
					List<Long> processInstanceIdList = new ArrayList<>(processInstanceIdSet);
					if (!ObjectUtils.isEmpty(processInstanceIdList)) {
						// 在流程中的数据
						for (Long processInstanceId : processInstanceIdList) {
							Long evaObjId = insIdEvaIdMap.get(processInstanceId);
							DynamicObject evalObjDyn = evalObjMap.get(evaObjId);
							String reminderMsgStr = ResManager.loadKDString("{0}中{1}（工号：{2}）的结果请尽快处理。",
									"ConfirmingList_6", "opmc-epa-formplugin");
							String activityName = evalObjDyn.getDynamicObject("activity").getLocaleString("name")
									.getLocaleValue();
							String employeeName = evalObjDyn.getString("employee.name");
							String employeeNumber = evalObjDyn.getString("employee.empnumber");
							String reminderMsg = MessageFormat.format(reminderMsgStr, activityName, employeeName,
									employeeNumber);
							// Sends a workflow task reminder per process instance, with the
							// activity name and the employee's name and number in the text.
							Map<String, Object> result = WorkflowServiceHelper.taskReminders(processInstanceId,
									new LocaleString(reminderMsg));
							// 对流程的返回进行解析
							String showMsg = (String) result.get("showMsg");
							String successMsg = ResManager.loadKDString("成功", "ConfirmingList_7",
									"opmc-epa-formplugin");
							// A reply without the localized "success" text is recorded as this
							// object's failure; a null showMsg counts as success.
							if (showMsg != null && !showMsg.contains(successMsg)) {
								// 提醒失败
								validateMap.put(evaObjId, showMsg);
							}

						}
					}
				}
			}
			// 处理不在流程中的数据 发送消息
			if (!ObjectUtils.isEmpty(bussinessKeys)) {
				// 获取员工ID
				List<Long> employeeIds = new ArrayList<>(10);
				for (Long bussinessKey : bussinessKeys) {
					DynamicObject evalObj = evalObjMap.get(bussinessKey);
					long employeeId = evalObj.getLong("employee.id");
					employeeIds.add(employeeId);
				}
				// 获取用户信息
				Map<Long, Long> employeeIdUserIdMap = ListUtils.getBosUserIdsByEmployeeIds(employeeIds);
				for (Long bussinessKey : bussinessKeys) {
					// 开始发送消息
					DynamicObject evalObj = evalObjMap.get(bussinessKey);
					long employeeId = evalObj.getLong("employee.id");
					Long userId = employeeIdUserIdMap.get(employeeId);
					// Outside a process there is no task to remind, so a message built from the
					// EPA_CONFIRM_URGE template goes straight to the employee's user.
					ListUtils.sendMessageWithUrl(EPA_CONFIRM_URGE, evalObj, Collections.singletonList(userId),
							ResManager.loadKDString("结果确认-催办", "ConfirmingList_8", "opmc-epa-formplugin"));
				}
			}
		}, subList -> subList.stream().forEach(evalObj -> {
			// Any earlier message for these ids is replaced by the unknown-error text.
			validateMap.put(evalObj.getLong("id"),
					ResManager.loadKDString("未知异常，请联系管理员。", "ConfirmingList_9", "opmc-epa-formplugin"));
		}));
		// 最终结果的展示
		ListUtils.batchResponseHandle(this.getView(), validateMap, CONFIRM_URGE,
				ResManager.loadKDString("催办消息发送成功。", "ConfirmingList_10", "opmc-epa-formplugin"));
	}

	private String generateWFLSQL(Set<Long> businessKeys) {
		// Builds an IN list of quoted ids. Example: keys {101, 102} give "... WHERE FBUSINESSKEY
		// IN ('101','102')".
		StringBuilder businessKeysBuffer = new StringBuilder(
				"SELECT FPROCINSTID,FBUSINESSKEY FROM T_WF_EXECUTION WHERE FBUSINESSKEY IN (");
		for (Long businessKey : businessKeys) {
			businessKeysBuffer.append("'");
			businessKeysBuffer.append(String.valueOf(businessKey));
			businessKeysBuffer.append("'");
			businessKeysBuffer.append(",");
		}
		// Removes the trailing comma. On an empty set it would remove the "(" instead, so callers
		// pass only non-empty sets.
		businessKeysBuffer.deleteCharAt(businessKeysBuffer.length() - 1);
		businessKeysBuffer.append(")");
		return businessKeysBuffer.toString();
	}

	/**
	 * 对状态为“不认同”的单条数据打开更新结果页面
	 */
	private void showConfirmUpdateResultPage() {
		int size = this.getSelectedRows().size();
		// Only one object can be updated at a time.
		if (size > 1) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("不支持批量修改结果，请重新选择单条数据。", "ConfirmingList_11",
							"opmc-epa-formplugin"));
			return;
		}
		final DynamicObject[] evalObjs = ListUtils.getEvalObjsWithScore(this.getSelectedRows());
		// Assumes at least one row is selected.
		DynamicObject evalObj = evalObjs[0];
		if (AssessNodeStatusEnum.CONFIRMED.getStatus().equals(evalObj.get("nodestatus"))) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("结果确认已完成，请刷新列表。", "ConfirmingList_4",
							"opmc-epa-formplugin"));
			return;
		}
		// Only objects in the to-be-appealed ("disagree") state can be updated.
		if (!AssessNodeStatusEnum.TO_BE_APPEAL.getStatus()
				.equals(evalObj.get("nodestatus"))) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("仅支持修改状态为“不认同”绩效结果。", "ConfirmingList_12",
							"opmc-epa-formplugin"));
			return;
		}
		// 员工对应的用户已禁用且未启用工作流时，不能发起
		Long employeeId = evalObj.getLong("employee.id");
		Map<Long, Long> employeeIdUserIdMap = ListUtils
				.getBosUserIdsByEmployeeIds(Collections.singletonList(employeeId));
		Long userId = employeeIdUserIdMap.get(employeeId);
		// Blocked only when the user is disabled and workflow is off; with workflow on, a disabled
		// user does not stop it.
		if (!ListUtils.queryUserIsEnable(userId) && !ListUtils.isWorkFlow()) {
			this.getView().showTipNotification(ResManager.loadKDString("员工已在平台禁用。", "ConfirmingList_13", "opmc-epa-formplugin"));
			return;
		}
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(EPA_CONFIRMUPTRESTPL);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("actevalobj", evalObj.getLong("id"));
		showParameter.setCustomParam("activity", activityId);
		showParameter.setCustomParam("sscore", evalObj.get("cfsop"));
		showParameter.setCustomParam("levelSeq", evalObj.get("cflop"));
		// The action id routes the form's return through closedCallBack into the second pass of
		// CONFIRM_UPDATERESULT.
		showParameter.setCloseCallBack(new CloseCallBack(this, CONFIRM_UPDATERESULT));
		showParameter.setCustomParam("cfloplevel.id", String.valueOf(evalObj.getLong("cfloplevel.id")));
		showParameter.setCustomParam("cfsopscoresystem.id", String.valueOf(evalObj.getLong("cfsopscoresystem.id")));
		showParameter.setCustomParam("cfsopsource", evalObj.getString("cfsopsource"));
		// 年度名单的当期评估对象，打开可同时修改sop和lop的更新结果页面
		if (ListUtils.isYearMpAndEvalMpAndMpGenWay(activityId, this.getView()) && evalObj.getBoolean("iscurperiod")
				&& !ListUtils.calibImportNotContainEval(evalObj) && !evalObj.getBoolean("iscalibadd")) {
			showParameter.setFormId(EPA_CONFIRMUPTRESTPL_MP);
			showParameter.setCustomParam("sop", evalObj.get("sop"));
			showParameter.setCustomParam("lop", evalObj.get("lop"));
		}
		this.getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		Object returnData = closedCallBackEvent.getReturnData();
		Map<String, Object> returnMap = this.getReturnMap(returnData);
		// A null or non-map return, such as closing the form without data, does nothing.
		if (ObjectUtils.isEmpty(returnMap)) {
			return;
		}
		if (StringUtils.equals(closedCallBackEvent.getActionId(), CONFIRM_UPDATERESULT)) {
			// 返回结果存入页面缓存后重新触发更新结果操作
			getPageCache().put(CONFIRM_UPDATERESULT, CONFIRM_UPDATERESULT);
			getPageCache().put("returnMap", JSON.toJSONString(returnMap));
			// The reason is kept as an object in reasonCache under this page id, outside the JSON
			// copy.
			reasonCache.put(this.getView().getPageId(), returnMap.get("reason"));
			// Runs last, so the cache entries above are in place when beforeDoOperation checks
			// them.
			this.getView().invokeOperation(CONFIRM_UPDATERESULT);
		}
	}

	private Map<String, Object> getReturnMap(Object returnData) {
		if (returnData == null) {
			return Collections.emptyMap();
		}
		// The cast is unchecked; keys are assumed to be strings.
		if (returnData instanceof Map) {
			return (Map<String, Object>) returnData;
		}
		return Collections.emptyMap();
	}

	/**
	 * 启动确认
	 *
	 * @param returnMap
	 * @param args
	 */
	private void confirmUpdateResultBack(Map<String, Object> returnMap, BeforeDoOperationEventArgs args) {
		final DynamicObject[] evaluationObjects = ListUtils.getEvalObjsWithScore(this.getSelectedRows());
		// With no selection this returns without cancelling the operation.
		if (ObjectUtils.isEmpty(evaluationObjects)) {
			return;
		}
		DynamicObject evalObj = evaluationObjects[0];
		// 员工对应的用户已禁用且未启用工作流时，不能发起
		Long employeeId = evalObj.getLong("employee.id");
		Map<Long, Long> employeeIdUserIdMap = ListUtils
				.getBosUserIdsByEmployeeIds(Collections.singletonList(employeeId));
		Long userId = employeeIdUserIdMap.get(employeeId);
		boolean isWorkFlow = ListUtils.isWorkFlow();
		// The disabled-user check is repeated at save time because the selected user may have
		// changed since the form opened.
		if (!ListUtils.queryUserIsEnable(userId) && !isWorkFlow) {
			this.getView().showErrorNotification(ResManager.loadKDString("员工已在平台禁用。", "ConfirmingList_13",
					"opmc-epa-formplugin"));
			args.setCancel(true);
			return;
		}
		// 保存修改后的结果及评估记录
		this.dealPartEvalBackResultData(evaluationObjects, returnMap);
		// 发起确认
		evalObj.set("reslauncher",UserServiceHelper.getCurrentUserId());
		// The workflow flag and the employee's user id decide how the confirmation is started.
		OperationResult operationResult = ListUtils.doStartConfirm(evalObj, isWorkFlow, userId);
		if (operationResult.isSuccess()) {
			// 成功后刷新列表
			this.getView().invokeOperation("refresh");
			this.getView().showSuccessNotification(ResManager.loadKDString("启动确认成功。",
					"ConfirmingList_14", "opmc-epa-formplugin"));
		} else {
			String operationResultErrorMes = ListUtils.getOperationResultErrorMes(operationResult);
			this.getView().showErrorNotification(operationResultErrorMes);
			args.setCancel(true);
		}
	}

	private void dealPartEvalBackResultData(final DynamicObject[] evaluationObjects, Map<String, Object> returnMap) {
		String fromConfirmUptResultYearMpFormPlugin = (String) returnMap.get("fromConfirmUptResultYearMpFormPlugin");
		// The annual-list form marks its return with the string "true", and such returns take a
		// separate path.
		if (HRStringUtils.equals(fromConfirmUptResultYearMpFormPlugin, "true")) {
			// 来自年度名单更新结果页面的返回
			this.handleYearMpResult(evaluationObjects, returnMap);
			return;
		}
		// 标准的处理流程
		BigDecimal score = returnMap.get("score") == null ? null : new BigDecimal(returnMap.get("score").toString());
		String level = (String) returnMap.get("level");
		Object reason = reasonCache.get(this.getView().getPageId());
		DynamicObject evalObj = evaluationObjects[0];
		// 保存评估
		ListUtils.updateEvalObj(evalObj, score, level, AssessNodeStatusEnum.CONFIRMING);
		DynamicObjectCollection dyColl = new DynamicObjectCollection();
		dyColl.add(evalObj);
		ObjsetScoreRecordDomainService objsetScoreRecordDomainService = new ObjsetScoreRecordDomainService();
		objsetScoreRecordDomainService.saveEntityByEval(dyColl, score,
				level, reason, AssessNodeStatusEnum.CONFIRMING.getNodeId());
		// The object is stored once, after its score record.
		ListUtils.saveEvaluationObject(new DynamicObject[] { evalObj });
	}

	private void handleYearMpResult(final DynamicObject[] evaluationObjects, Map<String, Object> returnMap) {
		String modType = (String) returnMap.get("modType");
		Object reason = reasonCache.get(this.getView().getPageId());
		// modType is a comma list and must be present. Example: "1,2" runs both branches below.
		Set<String> modTypeSet = Arrays.stream(modType.split(",")).collect(Collectors.toSet());
		final DynamicObject evalObj = evaluationObjects[0];
		DynamicObjectCollection dyColl = new DynamicObjectCollection();
		dyColl.add(evalObj);
		if (modTypeSet.contains("1")) {
			BigDecimal sop = returnMap.get("sop") == null ? null : new BigDecimal(returnMap.get("sop").toString());
			String lop = (String) returnMap.get("lop");
			evalObj.set(AssessScoreAbbrEnum.SOP.getCode(), sop);
			evalObj.set(AssessScoreAbbrEnum.LOP.getCode(), lop);
			// Changing sop/lop also moves the object back to the confirming node and status.
			evalObj.set("nodestatus", AssessNodeStatusEnum.CONFIRMING.getStatus());
			evalObj.set("assessnode", AssessNodeStatusEnum.CONFIRMING.getNodeId());
			// The cached reason is changed in place, so when "2" is also set, its record gets the
			// "【结果确认】"-prefixed text too. A null reason would fail here.
			OrmLocaleValue evalReason = (OrmLocaleValue) reason;
			String localValue = ResManager.loadKDString("【结果确认】{0}", "ConfirmingList_20", "opmc-epa-formplugin",
					evalReason.getLocaleValue() == null ? "" : evalReason.getLocaleValue());
			evalReason.setLocaleValue(localValue);
			// The sop/lop record is filed under the evaluating node id, unlike the score/level
			// record, which uses the confirming node.
			new ObjsetScoreRecordDomainService().saveEntityByEval(dyColl, sop, lop,
					evalReason, AssessNodeStatusEnum.EVALUATING.getNodeId());
		}
		if (modTypeSet.contains("2")) {
			BigDecimal score = returnMap.get("score") == null ? null : new BigDecimal(returnMap.get("score").toString());
			String level = (String) returnMap.get("level");
			ListUtils.updateEvalObj(evalObj, score, level, AssessNodeStatusEnum.CONFIRMING);
			new ObjsetScoreRecordDomainService().saveEntityByEval(dyColl, score, level,
					reason, AssessNodeStatusEnum.CONFIRMING.getNodeId());
		}
		// One save covers whichever of the two branches ran.
		ListUtils.saveEvaluationObject(new DynamicObject[] { evalObj });
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Hyperlink handling is left entirely to ListUtils.
		ListUtils.billListHyperLinkClick(args, this.getView());
	}

	/**
	 * 结果确认 ——再次发起确认
	 */
	public void reconfirmHandler() {
		final DynamicObject[] evaluationObjects = ListUtils.getEvalObjsWithScore(this.getSelectedRows());
		// The validator returns an empty string for allowed rows, meaning result-confirmation node
		// and "disagree" status; any other row gets a message.
		Map<Long, String> validateMap = ListUtils.doStartConfirm(evaluationObjects, (evalObj) -> {
			if (evalObj.getLong("assessnode.id") == NodeTabMapEnum.RESULT_CONFIRM.getNodeId()
					&& HRStringUtils.equals(evalObj.getString("nodestatus"),
							AssessNodeStatusEnum.TO_BE_APPEAL.getStatus())) {
				return "";
			}
			return ResManager.loadKDString("状态为“不认同”的数据才能再次发起确认。", "ConfirmingList_16", "opmc-epa-formplugin");
		}, (evaObj) -> ListUtils.updateEvalObj(evaObj,
				evaObj.getBigDecimal(
						AssessScoreAbbrEnum.CFSOP.getCode()),
				evaObj.getString(AssessScoreAbbrEnum.CFLOP.getCode()), AssessNodeStatusEnum.CONFIRMING));
		// 最终结果的展示
		ListUtils.batchResponseHandle(this.getView(), validateMap, CONFIRM_RECONFIRM,
				ResManager.loadKDString("再次发起成功", "ConfirmingList_17", "opmc-epa-formplugin"));
		// The list is refreshed whatever the per-row outcome.
		this.getView().invokeOperation("refresh");
	}

	/**
	 * 结果确认的结束确认操作，仅处理“已终止”的数据
	 */
	private void showEndConfirmPage() {
		int size = this.getSelectedRows().size();
		// 执行单、多条操作
		if (size == 1) {
			DynamicObject[] evalObjs = ListUtils.getEvalObjsWithScore(this.getSelectedRows());
			final DynamicObject evalObj = evalObjs[0];
			if (AssessNodeStatusEnum.CONFIRMED.getStatus().equals(evalObj.get("nodestatus"))) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("结果确认已完成，请刷新列表。", "ConfirmingList_4",
								"opmc-epa-formplugin"));
				return;
			}
			// Only terminated objects can be ended.
			if (!AssessNodeStatusEnum.TERMINATE.getStatus().equals(evalObj.get("nodestatus"))) {
				this.getView().showTipNotification(ResManager.loadKDString("仅支持结束确认状态为“已终止”结果确认。",
						"ConfirmingList_19", "opmc-epa-formplugin"));
				return;
			}
			Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
			FormShowParameter showParameter = new FormShowParameter();
			// Receives the same score parameters as the update-result form but has no close
			// callback, so its return is not processed here.
			showParameter.setFormId(EPA_CONFIRMENDSINGLETPL);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("actevalobj", evalObj.getLong("id"));
			showParameter.setCustomParam("activity", activityId);
			showParameter.setCustomParam("sscore", evalObj.get("cfsop"));
			showParameter.setCustomParam("levelSeq", evalObj.get("cflop"));
			showParameter.setCustomParam("cfloplevel.id", String.valueOf(evalObj.getLong("cfloplevel.id")));
			showParameter.setCustomParam("cfsopscoresystem.id",
					String.valueOf(evalObj.getLong("cfsopscoresystem.id")));
			showParameter.setCustomParam("cfsopsource", evalObj.getString("cfsopsource"));
			this.getView().showForm(showParameter);
		} else if (size > 1) {
			ListSelectedRowCollection selectedRows = this.getSelectedRows();
			// Primary keys are converted to Long through their text form before being passed to
			// the form.
			Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
					.map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
			Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId(EPA_CONFIRMENDMULTITPL);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("actevalobj", evalObjectIdList);
			showParameter.setCustomParam("activity", activityId);
			// The multi-row form is opened in edit status.
			showParameter.setStatus(OperationStatus.EDIT);
			this.getView().showForm(showParameter);
		}
	}

}
