/*
 * Drives the list of evaluation objects that still await indicator formulation in one assessment
 * activity, whose id comes from the form's custom parameter "activity". Platform list events
 * restrict and reshape the list, and fill the formulator column from flow data cached just before
 * each page is packaged. Toolbar operations are checked in beforeDoOperation, which may cancel
 * them and ask for confirmation. They are carried out in afterDoOperation, usually by opening a
 * child page or dispatching a background task. Results come back through confirmCallBack and
 * closedCallBack, which re-invoke operations or show summaries, and the page cache carries flags
 * and ids between these rounds.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.business.task.CopyHisIndicatorTask;
import kd.opmc.epa.business.task.StartFormulateTask;
import kd.opmc.epa.business.task.UnifiedDistTask;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssFormatEnum;
import kd.opmc.epa.common.utils.DispatchUtil;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.epa.formplugin.web.utils.AssignIndicatorPageUtils;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.tips.ShowConfigTipsUtils;
import kd.opmc.pbs.common.utils.OpmcLogUtils;

/**
 * 待制定列表
 */
public final class TobeFormulateList extends EvalObjBaseList {

	/**
	 * Keys of the two button pairs that click routes to the sethandler and indicatorgroupset
	 * operations; the AP and AB variant of each pair behave the same.
	 */
	private static final String SET_FORMULATOR_AP = "setformulatorap";
	private static final String SET_FORMULATOR_AB = "setformulatorab";
	private static final String GROUP_FORMULATE_AP = "groupformulateap";
	private static final String GROUP_FORMULATE_AB = "groupformulateab";
	/**
	 * Key of the dynamic text column whose cell text packageData fills from the two maps below.
	 */
	private static final String FORMULATE_FLOW_INFO = "formulateflowinfo";
	/**
	 * Maps a formulation flow instance id to the formulator text shown in the column.
	 * beforePackageData replaces the whole map whenever it finds flow instances, so the map then
	 * holds only the current page's instances.
	 */
	private Map<Long, String> EVALUATOR_MAP = new ConcurrentHashMap<>(16);
	/**
	 * Maps an evaluation object id to its formulateflowins id. Entries are added page after page
	 * and never removed, so packageData can always go from a row id to its flow instance.
	 */
	private final Map<Long, Long> EVAL_FLOW_MAP = new ConcurrentHashMap<>(16);

	/**
	 * Form ids of the lookup list used to copy indicators from another activity, and of the
	 * activity list it shows.
	 */
	private static final String EPA_COPYHISINDECATOLISTF7 = "epa_copyhisindecatolistf7";
	private static final String EPA_COPYHISACTIVITYLIST = "epa_copyhisactivitylist";

	@Override
	public void initialize() {
		// The four button keys must be registered here, otherwise click never receives their
		// events.
		super.initialize();
		this.addClickListeners(SET_FORMULATOR_AP, SET_FORMULATOR_AB, GROUP_FORMULATE_AP, GROUP_FORMULATE_AB);
	}

	/**
	 * 每次packageData 之前，把流程实例id缓存，避免多次查询
	 *
	 * @param event
	 */
	@Override
	public void beforePackageData(BeforePackageDataEvent event) {
		super.beforePackageData(event);
		DynamicObjectCollection pageData = event.getPageData();
		// When all rows are selected and every row's formulator is already loaded, or the page is
		// empty, no query runs and both maps keep their previous contents.
		boolean selectedAllRows = ((ListModel) event.getSource()).isSelectedAllRows();
		// 无数据或者全选且本页数据已查询时不执行
		if (!(pageData.isEmpty()) && (!selectedAllRows || !pageData.stream()
				.allMatch(actObj -> EVALUATOR_MAP.containsKey(EVAL_FLOW_MAP.getOrDefault(actObj.getLong("id"), 0L))))) {
			// Reloads the page's objects by id, because the packaged page data does not
			// necessarily carry formulateflowins.
			List<Long> objIds = pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
			ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
			Map<Long, DynamicObject> objectMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);
			List<Long> flowInsIds = new ArrayList<>(16);
			for (DynamicObject datum : pageData) {
				DynamicObject dynamicObject = objectMap.get(datum.getLong("id"));
				// Rows whose object is not found are left out of both maps, so their formulator
				// cell keeps its packaged value.
				if (!HRObjectUtils.isEmpty(dynamicObject)) {
					EVAL_FLOW_MAP.put(datum.getLong("id"), dynamicObject.getLong("formulateflowins.id"));
					flowInsIds.add(dynamicObject.getLong("formulateflowins.id"));
				}
			}
			if (!flowInsIds.isEmpty()) {
				// A single batch query for every instance on the page takes the place of per-row
				// queries during packageData.
				EVALUATOR_MAP = actEvalObjManageApplicationService.getFlowInfo(flowInsIds);
			}
		}
	}

	/**
	 * 给动态文本列赋值
	 *
	 * @param evt
	 */
	@Override
	public void packageData(PackageDataEvent evt) {
		super.packageData(evt);
		Object source = evt.getSource();
		if (source instanceof DynamicTextColumnDesc) {
			DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
			// Only the formulator column is rewritten; every other cell keeps the value the
			// superclass packaged.
			if (FORMULATE_FLOW_INFO.equals(columnDesc.getKey())) {
				DynamicObject rowData = evt.getRowData();
				// An empty EVALUATOR_MAP means beforePackageData found no flow instances, and the
				// cell is left unchanged.
				if (rowData != null && !EVALUATOR_MAP.isEmpty()) {
					Long id = rowData.getLong("id");
					// Two lookups are chained: row id to flow instance id, then flow instance id
					// to formulator text. For example, row 1001 maps to instance 5001, and the
					// cell shows the text stored for 5001.
					String formulator = EVALUATOR_MAP.get(EVAL_FLOW_MAP.get(id));
					evt.setFormatValue(formulator);
				}
			}
		}
	}


	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		// Both keys of a pair invoke the same operation, so the checks in beforeDoOperation and
		// the page opened in afterDoOperation apply to either button.
		if (SET_FORMULATOR_AP.equals(source.getKey()) || SET_FORMULATOR_AB.equals(source.getKey())) {
			getView().invokeOperation("sethandler");
		} else if (GROUP_FORMULATE_AP.equals(source.getKey()) || GROUP_FORMULATE_AB.equals(source.getKey())) {
			getView().invokeOperation("indicatorgroupset");
		}
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		// Restricts the indicator group picker to groups that belong to the current activity.
		if ("indigroup.name".equals(fieldName)) {
			Long ActivityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
			List<QFilter> qFilters = args.getQfilters();
			qFilters.add(new QFilter("activity", "=", ActivityId));
		} else if ("formulateflow.name".equals(fieldName)) {
			List<QFilter> qFilters = args.getQfilters();
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			Long ActivityId = (Long) customParams.get("activity");
			AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
			DynamicObject activityDy = assessActivityApplicationService.queryOne(ActivityId);
			PerfWorkFlowDomainService perfWorkFlowDomainService = new PerfWorkFlowDomainService();
			// The flow picker is limited to the flow ids that PerfWorkFlowDomainService returns
			// for the activity's perfworkflow with the argument "1". An empty result adds no
			// filter at all.
			List<Long> ids = perfWorkFlowDomainService.queryFlowById(activityDy.getLong("perfworkflow.id"), "1");
			if (CollectionUtils.isEmpty(ids)) {
				return;
			}
			qFilters.add(new QFilter("id", "in", ids));
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
		String fieldName = event.getFieldName();
		// 员工姓名超链接到员工的绩效指标单页面
		if (HRStringUtils.equals(fieldName, "employee_name")) {
			// Cancelling stops the platform's default hyperlink handling, so only the page built
			// below opens.
			args.setCancel(true);
			BaseShowParameter baseShowParameter = new BaseShowParameter();
			baseShowParameter.setPkId(this.getFocusRowPkId());
			baseShowParameter.setFormId("epa_indicator_single");
			baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			baseShowParameter.setCustomParam("is_batch", "true");
			baseShowParameter.setCustomParam("from", "epa_tobetargetformulate");
			baseShowParameter.setStatus(OperationStatus.EDIT);
			// The page id joins this view's page id, the fixed list key and the focused row's
			// primary key, e.g. "P1_epa_tobetargetformulate_1001", so each employee row under this
			// list gets its own page id.
			String pageId = getView().getPageId() + "_" + "epa_tobetargetformulate" + "_" + this.getFocusRowPkId();
			baseShowParameter.setPageId(pageId);

			getView().showForm(baseShowParameter);
		}
	}

	@Override
	public void setFilter(SetFilterEvent filterEvent) {
		// Lists only objects of the activity given by the "activity" parameter that have
		// assessment status JOINED. The delete, group and flow-switch steps repeat the JOINED
		// check, because they reload the selected rows from storage.
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		QFilter filter = new QFilter("activity", "=", activityId);
		filter = filter.and("assessstaus", "=", AssessStausEnum.JOINED.getStatus());
		List<QFilter> qFilters = filterEvent.getQFilters();
		// Filters the user built on perffilev.id or employee.id are rewritten in place to compare
		// against the boid property; all other filters pass through unchanged.
		for (QFilter qFilter : qFilters) {
			if (HRStringUtils.equals(qFilter.getProperty(), "perffilev.id")) {
				qFilter.__setProperty("perffilev.boid");
			}
			if (HRStringUtils.equals(qFilter.getProperty(), "employee.id")) {
				qFilter.__setProperty("employee.boid");
			}
		}
		filterEvent.getQFilters().add(filter);
		// Sorts by modify time, newest first, with employee number descending as the tie-breaker
		// between rows that share a modify time.
		filterEvent.setOrderBy("modifytime desc ,employee.empnumber desc");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate source = (AbstractOperate) args.getSource();
		String operateKey = source.getOperateKey();
		// Read once for every operation, because the group and delete confirmations embed this
		// display name.
		String groupName = AssignIndicatorPageUtils.getIndicatorGroupMetaName();

		switch (operateKey) {
			//待制定-指定指标组
			case "groupsetting":
				groupSettingOperation(args, groupName, operateKey, source);
				break;
			//待制定-切换制定流程
			case "changeprocess":
				changeProcessOperation(args);
				break;
			//待制定-设置制定人
			case "sethandler":
				setHandlerOperation(args);
				break;
			//待制定-指标组-删除
			case "groupdelete":
				groupDeleteOperation(args, groupName);
				break;
			//复制历史指标
			case "copyhisindicator":
				// Copying needs no pre-check here; afterDoOperation opens the source activity
				// picker.
				break;
			//统一派发
			case "unifieddist":
			// unifieddist is not checked here; its validation runs in afterDoOperation before the
			// task is dispatched.
			default:
		}

	}

	/**
	 * Works in two passes. On the first invocation the page cache has no "groupdelete" flag, so
	 * the operation is cancelled and the user is asked. confirmCallBack then sets the flag and
	 * invokes the operation again, which passes here unchanged, and afterDoOperation clears the
	 * flag after deleting.
	 */
	private void groupDeleteOperation(BeforeDoOperationEventArgs args, String groupName) {
		//取消操作判断标识
		if (HRStringUtils.isEmpty((CharSequence) getPageCache().get("groupdelete"))) {
			args.setCancel(true);
			// 共选择制定对象个数：{0}。制定对象中，通过“{1}”派发生成的指标将被删除，确定删除？
			String msg = ResManager.loadKDString("共选择制定对象个数：{0}。制定对象中，通过“{1}”"
					+ "派发生成的指标将被删除，确定删除？", "TobeFormulateList_4", "opmc-epa-formplugin",
							new Object[] { getSelectedRows().size(), groupName });
			getView().showConfirm(msg, MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("groupdelete", this));

		}

	}

	/**
	 * Checks the activity's whole to-be-formulated list, not only the selected rows, because the
	 * handler page opened afterwards receives only the activity id.
	 */
	private void setHandlerOperation(BeforeDoOperationEventArgs args) {
		//校验待制定列表数据是否都无制定流程，若是则弹窗提示且不打开操作
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
		//获取待制定列表考核对象
		DynamicObject[] objects = actEvalObjManageApplicationService.queryToBeFormulateObjs(activityId);
		if (ObjectUtils.isEmpty(objects)) {
			//无数据时，提示并取消操作
			getView().showTipNotification(ResManager.loadKDString("暂无数据",
					"TobeFormulateList_2", "opmc-epa-formplugin"));
			args.setCancel(true);

		} else {
			// Cancels only when every object lacks a formulateflow; a single object with a flow
			// lets the operation proceed.
			boolean allMatch = Arrays.stream(objects).allMatch(obj -> ObjectUtils.isEmpty(obj.getDynamicObject("formulateflow")));
			if (allMatch) {
				//所有待制定对象均未配置制定流程，则提示且不打开操作
				getView().showTipNotification(ResManager.loadKDString("当前列表的制定对象均无指标制定流程，不支持设置制定人。",
						"TobeFormulateList_3", "opmc-epa-formplugin"));
				args.setCancel(true);
			}

		}
	}

	/**
	 * Stops at the first selected object whose activity.activitystatus is the completed activity
	 * status, so one notification appears however many objects match. With no selection nothing is
	 * checked and the operation proceeds.
	 */
	private void changeProcessOperation(BeforeDoOperationEventArgs args) {
		DynamicObject[] evaluationObjects = getEvaluationObjects();
		if (ObjectUtils.isEmpty(evaluationObjects)) {
			return;
		}
		for (DynamicObject evaluationObj : evaluationObjects) {
			String activityStatus = evaluationObj.getString("activity.activitystatus");
			if (HRStringUtils.equals(activityStatus, ActivityStatusEnum.COMPLETED.getValue())) {
				String errMsg = ResManager.loadKDString("考核活动“已结束”，不支持此操作。",
						"TobeFormulateList_1", "opmc-epa-formplugin");
				getView().showTipNotification(errMsg);
				args.setCancel(true);
				break;
			}
		}
	}

	/**
	 * Runs twice for each assignment. A user invocation has no "systeminvoke" value of "true", so
	 * it is cancelled and the group picker opens. groupSettingCallBack then sets the flag and the
	 * chosen group id and invokes the operation again, which reaches the else branch.
	 */
	private void groupSettingOperation(BeforeDoOperationEventArgs args, String groupName, String operateKey,
			AbstractOperate source) {
		//获取是否是系统调用
		String isSystemInvoke = getView().getPageCache().get("systeminvoke");
		//非系统调用，强制中断，打开新页面去选择
		if (HRStringUtils.isEmpty(isSystemInvoke) || !HRStringUtils.equals(isSystemInvoke, "true")) {
			args.setCancel(true);
			showGroupSettingPage();
		} else {
			//系统调用
			DynamicObject[] evalObjs = getEvaluationObjects();
			//缓存指标组前，查询原来指标组不为空的数据个数
			long count = Arrays.stream(evalObjs).filter(evalObj -> !ObjectUtils.isEmpty(evalObj.getDynamicObject("indigroup")))
					.count();
			// If any selected object already has an indicator group, the operation is cancelled
			// and the user is asked to confirm the overwrite. For example, 5 selected with 2
			// grouped fills {0}=5 and {1}=2. A Yes answer calls groupSetting directly from
			// confirmCallBack; with a count of 0 the operation continues and afterDoOperation
			// calls groupSetting.
			if (count > 0L) {
				//弹窗，提示指标组信息，取消则不继续
				//已选择制定对象个数：{0}，其中已有“{2}”的制定对象个数：{1}，这些制定对象的指标将被新“{3}”的指标覆盖，
				//确定重新指定“{4}”？
				String msg = ResManager.loadKDString(
						"已选择制定对象个数：{0}，其中已有“{2}”的制定对象个数："
								+ "{1}，这些制定对象的指标将被新“{3}”的指标覆盖，确定重新指定“{4}”？",
						"TobeFormulateList_0", "opmc-epa-formplugin",
						new Object[] { getSelectedRows().size(), count, groupName, groupName, groupName });
				getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(operateKey, this));
				args.setCancel(true);
			}
			// 重置系统调用标识，并设置批量操作批次大小
			getView().getPageCache().put("systeminvoke", "false");
			// The flag is reset on both paths, so the next user click opens the picker again. The
			// batch size option is set to "0" on this operation before it runs.
			source.getOption().setVariableValue("batchop_batchsize", "0");
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// The task parameters are built before the switch for every operation, including
		// operations that ignore them.
		Map<String, Object> params = new HashMap<>(16);

		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		// Selected primary keys are parsed twice: into a list for the pre-check and into an array
		// for the task parameters. For example, key 1001 becomes "1001" and then 1001L.
		List<Long> actEvalObjIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
				.map(row -> Long.parseLong(row.toString())).collect(Collectors.toList());
		Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
				.map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
		params.put("evalObjectIds", evalObjectIdList);
		// This line runs for every operation, and the unboxing needs the form to be opened with an
		// Integer nodeindex parameter.
		int nodeIndex = (Integer) (this.getView().getFormShowParameter().getCustomParam("nodeindex"));
		params.put("nodeindex", nodeIndex);
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		params.put("activityId", activityId);

		switch (operateKey) {
			//待制定-指标组-删除
			case "groupdelete":
				// Reached only after the user confirmed, because beforeDoOperation cancels the
				// first attempt. Removing the flag makes the next delete ask again.
				deleteIndicator();
				//清除删除确认标识
				getView().getPageCache().remove("groupdelete");
				break;

			case "indicatorgroupset":
				// The group maintenance page opens after the operation succeeds, whether it came
				// from a button or from the group picker's add choice.
				showIndicatorGroupSetPage();
				break;

			case "groupsetting":
				groupSetting();
				break;
			//待制定-切换制定流程
			case "changeprocess":
				// Opens the flow picker only; the actual switch happens in changeAssessGroupFLow
				// once the picker returns a flow.
				this.changeProcessOperation();
				break;
			//待制定-卡片刷新
			case "refresh":
				ActManageUtils.refreshFormulatedCount(this.getView(), activityId);
				break;
			//待制定-设置制定人
			case "sethandler":
				this.showSetHandlerPage();
				break;
			//统一派发
			case "unifieddist":
				// Runs the existence check, then either dispatches the task or asks for
				// confirmation first.
				this.unifiedDistOperation(actEvalObjIdList, params);
				break;
			//批量启动流程
			case "startprocess":
				// 启动流程
				this.startProcessOperation(params);
				break;
			//复制历史指标
			case "copyhisindicator":
				// 复制历史指标
				this.showCopyHisIndicate();
				break;
			default:
		}

	}

	/**
	 * Dispatches StartFormulateTask with the ids, node index and activity. The result returns to
	 * closedCallBack under "startprocess", which shares its handling with unified distribution.
	 * Any failure is rethrown as a KDBizException with a system error code.
	 */
	private void startProcessOperation(Map<String, Object> params) {
		try {
			DispatchUtil.dispatch(this, params, StartFormulateTask.class.getName(),
					ResManager.loadKDString("启动制定流程", "TobeFormulateList_6",
							"opmc-epa-formplugin"),
					true, "startprocess");
		} catch (Exception e) {
			throw new KDBizException(e, BosErrorCode.systemError);
		}
	}

	private void unifiedDistOperation(List<Long> actEvalObjIdList, Map<String, Object> params) {
		//在此处进行事前校验
		ActivityEvaluationObjectApplicationService evalObjApplicationService = new ActivityEvaluationObjectApplicationService();
		// The result map carries a Boolean under "result". On failure it also carries the prompt
		// text under "message" and the ids needing confirmation under "actEvalObjIds".
		Map<String, Object> res = evalObjApplicationService.batchCheckIndicatorExist(actEvalObjIdList);
		boolean isValid = (Boolean) res.get("result");
		try {
			if (!isValid) {
				//校验不通过，缓存需确认的考核对象并弹窗提示
				String message = (String) res.get("message");
				List<Long> actEvalObjIds = (List) res.get("actEvalObjIds");
				// The ids are kept as JSON in the page cache because the confirmation answer
				// arrives in a later request, where unifiedDistConfirmCallBack reads them back.
				getPageCache().put("verifyEvalObjIds", JSON.toJSONString(actEvalObjIds));
				getView().showConfirm(message,
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("unifieddist", this));
			} else {
				// With a clean check the task starts without a prompt, and no verifyEvalObjIds
				// entry is sent, unlike on the confirmed path.
				DispatchUtil.dispatch(this, params, UnifiedDistTask.class.getName(),
						ResManager.loadKDString("统一派发",
								"TobeFormulateList_5", "opmc-epa-formplugin"),
						false, "unifieddist");
			}
		} catch (Exception e) {
			throw new KDBizException(e, BosErrorCode.systemError);
		}
	}

	/**
	 * The workflow id comes from the first selected object's activity. setFilter limits the list
	 * to one activity, so every row shares that activity.
	 */
	private void changeProcessOperation() {
		DynamicObject[] evaluationObjectList = getEvaluationObjects();
		if (ObjectUtils.isEmpty(evaluationObjectList)) {
			return;
		}
		DynamicObject activityDy = evaluationObjectList[0].getDynamicObject("activity");
		long perfWorkFlow = activityDy.getLong("perfworkflow.id");
		showAssFlowPage(perfWorkFlow);
	}

	private void showCopyHisIndicate() {
		// Clears any copy flag that confirmCallBack set, so the flag never carries over into a
		// later copy.
		getPageCache().remove("copyhisindicator");
		DynamicObject[] evaluationObjects = getEvaluationObjects();
		if (HRArrayUtils.isEmpty(evaluationObjects)) {
			return;
		}
		DynamicObject dynamicObject = evaluationObjects[0];
		AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
		DynamicObject activity = assessActivityApplicationService.queryOne(dynamicObject.getLong("activity.id"));
		if (HRObjectUtils.isEmpty(activity)) {
			return;
		}
		QFilter qFilter;
		// Offers the other activities of the same scheme and excludes this one. An activity
		// without a scheme (scheme id 0) gets a filter on id 0 instead.
		if (activity.getLong("scheme.id") != 0) {
			qFilter = new QFilter("scheme", "=", activity.getLong("scheme.id"));
			qFilter.and("id", "!=", activity.getLong("id"));
		} else {
			qFilter = new QFilter("id", "=", 0L);
		}
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.getListFilterParameter().setFilter(qFilter);
		listShowParameter.setBillFormId(EPA_COPYHISACTIVITYLIST);
		listShowParameter.setFormId(EPA_COPYHISINDECATOLISTF7);
		// The selected evaluation object ids travel to the picker as a JSON array.
		listShowParameter.setCustomParam("selectIds", JSON.toJSONString(getSelectedRows().getPrimaryKeyValues()));
		listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("960");
		styleCss.setHeight("580");
		listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
		// The picker's selection comes back under action id "copyhisindicator", where
		// copyHisIndicatorTask handles it.
		listShowParameter.setCloseCallBack(new CloseCallBack(this, "copyhisindicator"));
		listShowParameter.setLookUp(true);
		listShowParameter.setShowTitle(false);
		getView().showForm(listShowParameter);
	}

	/**
	 * Splits the selection into objects whose preset indicators can be deleted (they have an
	 * indicator group and status JOINED) and error lines for the rest. It then deletes in one call
	 * and reports the outcome.
	 */
	private void deleteIndicator() {
		DynamicObject[] evaluationObjectList = getEvaluationObjects();
		if (ObjectUtils.isEmpty(evaluationObjectList)) {
			return;
		}
		List<DynamicObject> successObj = new ArrayList<DynamicObject>(16);
		List<String> errorMsg = new ArrayList<String>(16);
		String groupName = AssignIndicatorPageUtils.getIndicatorGroupMetaName();
		for (DynamicObject dynamicObject : evaluationObjectList) {
			// The group check comes first, so an object that lacks both a group and JOINED status
			// gets only the missing-group message.
			if (HRObjectUtils.isEmpty(dynamicObject.getDynamicObject("indigroup"))) {
				// {0}（{1}）：该制定对象没有“{2}”，不支持删除。
				errorMsg.add(ResManager.loadKDString("{0}（{1}）：该制定对象没有“{2}”，不支持删除。",
						"TobeFormulateList_7", "opmc-epa-formplugin",
						new Object[] { dynamicObject.getString("employee.name"),
								dynamicObject.getString("employee.empnumber"), groupName }));
			} else if (!HRStringUtils.equals(dynamicObject.getString("assessstaus"),
					AssessStausEnum.JOINED.getStatus())) {
				// {0}（{1}）：“指标制定>待制定”列表找不到该数据，请检查。
				errorMsg.add(ResManager.loadKDString("{0}（{1}）：“指标制定>待制定”列表找不到该数据，请检查。",
						"TobeFormulateList_8", "opmc-epa-formplugin",
						new Object[] { dynamicObject.getString("employee.name"),
								dynamicObject.getString("employee.empnumber") }));
			} else {
				successObj.add(dynamicObject);
			}

		}
		// 删除校验通过数据的预置指标
		if (successObj.size() > 0) {
			ActivityEvaluationObjectDomainService evaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
			evaluationObjectDomainService.deletePreinstallIndicator(successObj.stream()
					.map(evalObj -> evalObj.getLong("id")).collect(Collectors.toList()));
		}
		// A single selection gets one notification, either success or error. Several get a
		// summary: 4 selected with 1 failure shows total 4, success 3, failure 1, with the failure
		// lines joined by newlines.
		if (evaluationObjectList.length == 1) {
			if (successObj.size() == 1) {
				getView().showSuccessNotification(ResManager.loadKDString("删除“{0}”成功。",
						"TobeFormulateList_9", "opmc-epa-formplugin", new Object[] { groupName }));
			}
			if (errorMsg.size() == 1) {
				getView().showErrorNotification(errorMsg.get(0));

			}
		} else {
			// “数据总条数：{0}，删除成功：{1}，失败：{2}。”
			String title = ResManager.loadKDString("数据总条数：{0}，删除成功：{1}，失败：{2}。",
					"TobeFormulateList_10", "opmc-epa-formplugin",
					new Object[] { evaluationObjectList.length, successObj.size(), errorMsg.size() });
			String msg = String.join("\n", errorMsg);
			getView().showMessage(title, msg, MessageTypes.Default);
		}
		// Refreshes this list and exchanges form actions with the parent view, so both sides pick
		// up the changed data.
		IFormView parentView = getView().getParentView();
		getView().invokeOperation("refresh"); // 刷新主单据
		parentView.sendFormAction(getView()); // 通知主单据，子单据数据变化
		getView().sendFormAction(parentView);
	}

	/**
	 * Gives every selected JOINED object the group whose id groupSettingCallBack left in the page
	 * cache under "indicatorGroupId". It is called from afterDoOperation when no object had a
	 * group, or from confirmCallBack after the overwrite was confirmed.
	 */
	private void groupSetting() {
		DynamicObject[] evaluationObjectList = getEvaluationObjects();

		if (ObjectUtils.isEmpty(evaluationObjectList)) {
			return;
		}

		List<DynamicObject> successObj = new ArrayList<DynamicObject>(16);
		List<String> errorMsg = new ArrayList<String>(16);
		String groupName = AssignIndicatorPageUtils.getIndicatorGroupMetaName();
		for (DynamicObject dynamicObject : evaluationObjectList) {
			if (!HRStringUtils.equals(dynamicObject.getString("assessstaus"),
					AssessStausEnum.JOINED.getStatus())) {
				// {0}（{1}）：“指标制定>待制定”列表找不到该数据，请检查后再执行。
				errorMsg.add(ResManager.loadKDString("{0}（{1}）：“指标制定>待制定”列表找不到该数据，请检查后再执行。",
						"TobeFormulateList_11", "opmc-epa-formplugin",
						new Object[] { dynamicObject.getString("employee.name"),
								dynamicObject.getString("employee.empnumber"), groupName }));
			} else {
				successObj.add(dynamicObject);
			}

		}
		//指定成功数据更新
		if (successObj.size() > 0) {
			// The cached id is a string and is passed to queryOne in that form.
			String indicatorGroupId = this.getView().getPageCache().get("indicatorGroupId");
			IndicatorGroupEntityService indicatorGroupEntityService = new IndicatorGroupEntityService();
			DynamicObject indiGroup = indicatorGroupEntityService.queryOne(indicatorGroupId);
			ActivityEvaluationObjectDomainService objectDomainService = new ActivityEvaluationObjectDomainService();
			objectDomainService.initEvalObjAssessTableFromIndicatorGroup(indiGroup, successObj.toArray(new DynamicObject[0]));
		}

		if (evaluationObjectList.length == 1) {
			if (successObj.size() == 1) {
				// 指定{0}成功
				getView().showSuccessNotification(ResManager.loadKDString("指定{0}成功",
						"TobeFormulateList_12", "opmc-epa-formplugin", new Object[] { groupName }));
			}
			if (errorMsg.size() == 1) {
				getView().showErrorNotification(errorMsg.get(0));
			}
		} else {
			// Unlike delete, a multi-row run without errors shows a plain success notification
			// instead of the summary dialog.
			if (errorMsg.size() == 0) {
				// 指定{0}成功
				getView().showSuccessNotification(ResManager.loadKDString("指定{0}成功",
						"TobeFormulateList_12", "opmc-epa-formplugin", new Object[] { groupName }));
			} else {
				// “数据总条数：{0}，指定成功：{1}，失败：{2}。”
				String title = ResManager.loadKDString("数据总条数：{0}，指定成功：{1}，失败：{2}。", "TobeFormulateList_13",
						"opmc-epa-formplugin",
						new Object[] { evaluationObjectList.length, successObj.size(), errorMsg.size() });
				String msg = String.join("\n", errorMsg);
				getView().showMessage(title, msg, MessageTypes.Default);
			}
		}

		IFormView parentView = getView().getParentView();
		getView().invokeOperation("refresh"); // 刷新主单据
		parentView.sendFormAction(getView()); // 通知主单据，子单据数据变化
		getView().sendFormAction(parentView);
	}

	/**
	 * Opens the handler page in a new main tab. Its page id is "epa_sethandler" plus this view's
	 * page id, so each list view uses one fixed handler page id.
	 */
	private void showSetHandlerPage() {
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		FormShowParameter baseShowParameter = new FormShowParameter();
		baseShowParameter.setFormId("epa_sethandler");
		baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		baseShowParameter.setStatus(OperationStatus.EDIT);
		baseShowParameter.setPageId("epa_sethandler" + this.getView().getPageId());
		baseShowParameter.setCustomParam("activity", activityId);
		getView().showForm(baseShowParameter);
	}

	/**
	 * The flow picker receives the workflow id and returns its choice under
	 * "epa_changeassgroupflow", which closedCallBack routes to changeAssessGroupFLow.
	 */
	private void showAssFlowPage(long perfWorkFlowId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("epa_changeassgroupflow");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.getCustomParams().put("perfWorkFlowId", perfWorkFlowId);
		parameter.setCloseCallBack(new CloseCallBack(this, "epa_changeassgroupflow"));
		getView().showForm(parameter);
	}

	/**
	 * Opens the group maintenance page with the activity id, using a page id derived from this
	 * view's page id.
	 */
	private void showIndicatorGroupSetPage() {
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		FormShowParameter parameter = new FormShowParameter();
		parameter.setPageId("indicatorgroup_page_id" + this.getView().getPageId());
		parameter.setFormId("epa_indicatorgroupset");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setCustomParam("activityid", activityId);
		parameter.setCloseCallBack(new CloseCallBack(this, "indicatorgroupset"));
		getView().showForm(parameter);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		// Any answer other than Yes leaves the cancelled operation cancelled and changes nothing.
		if (MessageBoxResult.Yes.equals(result)) {
			switch (callBackId) {
				case "groupsetting":
					groupSetting();
					break;
				case "groupdelete":
					// Setting the flag before invoking again lets groupDeleteOperation pass on the
					// second run.
					getPageCache().put("groupdelete", "true");
					getView().invokeOperation("groupdelete");
					break;
				case "copyhisindicator":
					getPageCache().put("copyhisindicator", "true");
					getView().invokeOperation("copyhisindicator");
					break;
				case "unifieddist":
					unifiedDistConfirmCallBack();
				default:
					break;
			}
		}
	}

	/**
	 * Builds the same parameters as afterDoOperation from the current selection, then adds the ids
	 * cached by unifiedDistOperation. Without a cache entry an empty list is sent.
	 */
	private void unifiedDistConfirmCallBack() {
		Map<String, Object> params = new HashMap<>(16);

		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
				.map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
		params.put("evalObjectIds", evalObjectIdList);
		int nodeIndex = (Integer) (this.getView().getFormShowParameter().getCustomParam("nodeindex"));
		params.put("nodeindex", nodeIndex);
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		params.put("activityId", activityId);
		// 获取事前已经校验过的考核对象id
		String verifyEvalObjIdsStr = getPageCache().get("verifyEvalObjIds");
		List<Long> verifyEvalObjIds = new ArrayList<>(10);
		// For example, the cached text "[1001,1002]" becomes a list holding 1001 and 1002.
		if (HRStringUtils.isNotEmpty(verifyEvalObjIdsStr)) {
			verifyEvalObjIds = JSON.parseArray(verifyEvalObjIdsStr, Long.class);
		}
		params.put("verifyEvalObjIds", verifyEvalObjIds);
		try {
			DispatchUtil.dispatch(this, params, UnifiedDistTask.class.getName(),
					ResManager.loadKDString("统一派发", "TobeFormulateList_5",
							"opmc-epa-formplugin"),
					false, "unifieddist");
		} catch (Exception e) {
			throw new KDBizException(e, BosErrorCode.systemError);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		Object returnData = closedCallBackEvent.getReturnData();
		// Closed forms that return nothing are ignored.
		if (returnData == null) {
			return;
		}
		String actionId = closedCallBackEvent.getActionId();
		// The copy lookup is handled first because its result is a ListSelectedRowCollection, not
		// a Map. Every other action needs a Map result or is ignored.
		if (copyHisIndicatorTask(actionId, returnData)) {
			return;
		}

		Map<String, Object> returnMap = getReturnMap(returnData);
		if (returnMap == null) {
			return;
		}
		switch (actionId) {

			//统一派发、启动流程任务回调
			case "unifieddist":
			case "startprocess":
				// Both tasks report through the same handler.
				taskCallBack(returnMap, "unifieddist");
				break;
			//切换制定流程
			case "epa_changeassgroupflow":
				changeAssessGroupFLow(returnMap);
				break;
			case "groupsetting":
				groupSettingCallBack(returnMap);
				break;
			//复制历史指标回调
			case "copyhisindicatorback":
				showCopyHisIndicator(returnMap);
				break;
			default:
		}
	}

	private void groupSettingCallBack(Map<String, Object> returnMap) {
		// Only the first entry matters. The key "addgroup" means the user asked to create a group.
		// Any other key carries the chosen group id as a Long, e.g. a value of 7001L assigns group
		// 7001.
		String opKey = (String) returnMap.keySet().toArray()[0];
		//根据是否是新建指标组处理
		if (opKey.equals("addgroup")) {
			//打开指标组设置页面
			getView().invokeOperation("indicatorgroupset");
		} else {
			IPageCache pageCache = getView().getPageCache();
			// "systeminvoke" = "true" makes groupSettingOperation take its system branch on the
			// re-invoked operation. The id is cached as a string for groupSetting to read.
			pageCache.put("systeminvoke", "true");
			Long indicatorGroupId = (Long) returnMap.values().toArray()[0];
			pageCache.put("indicatorGroupId", String.valueOf(indicatorGroupId));
			getView().invokeOperation("groupsetting");
		}
	}

	/**
	 * Returns true whenever the action is the copy lookup, even if nothing was selected, so
	 * closedCallBack stops in either case; returns false for every other action.
	 */
	private boolean copyHisIndicatorTask(String actionId, Object returnData) {
		try {
			if (!"copyhisindicator".equals(actionId) || !(returnData instanceof ListSelectedRowCollection)) {
				return false;
			}
			ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
			Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
			if (HRArrayUtils.isNotEmpty(primaryKeyValues)) {
				// Only the first selected activity row is used as the copy source.
				Long copyActId = (Long) primaryKeyValues[0];
				Map<String, Object> params = new HashMap<>(16);
				ListSelectedRowCollection selectedRows = this.getSelectedRows();
				// These values are Base64-serialized, unlike the raw values sent to the other
				// tasks.
				params.put("evalObjectIds", SerializationUtils.serializeToBase64(selectedRows.getPrimaryKeyValues()));
				params.put("copyActId", SerializationUtils.serializeToBase64(copyActId));
				Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
				params.put("fromActId", SerializationUtils.serializeToBase64(activityId));
				DispatchUtil.dispatch(this, params, CopyHisIndicatorTask.class.getName(),
						ResManager.loadKDString("复制历史指标", "TobeFormulateList_14", "opmc-epa-formplugin"),
						true, "copyhisindicatorback");
			}
			return true;
		} catch (Exception e) {
			throw new KDBizException(e, BosErrorCode.systemError);
		}
	}

	/**
	 * Reads the copy task's result. taskinfo is a JSON string whose data field is itself a JSON
	 * string holding msgList, errorReason and the counts total, success, halfsuccess and fail.
	 */
	private void showCopyHisIndicator(Map<String, Object> resultMap) {
		if (!resultMap.containsKey("taskinfo")) {
			return;
		}
		JSONObject taskInfo = JSONObject.parseObject(String.valueOf(resultMap.get("taskinfo")));
		JSONObject resultDate = JSONObject.parseObject((String) taskInfo.get("data"));
		List<String> msGs = (List<String>) resultDate.get("msgList");
		List<Map<String, String>> errorReason = (List<Map<String, String>>) resultDate.get("errorReason");
		Integer success = (Integer) resultDate.get("success");
		Integer halfSuccess = (Integer) resultDate.get("halfsuccess");
		Integer fail = (Integer) resultDate.get("fail");
		Integer total = (Integer) resultDate.get("total");
		IFormView view = this.getView();
		String text;
		// The partial-success template is used only when halfsuccess is present and non-zero. For
		// example, total 5, success 3, halfsuccess 0, fail 2 gives the three-count text with 5, 3
		// and 2.
		if (halfSuccess == null || halfSuccess == 0) {
			//“数据总条数：{0}，复制成功：{1}，失败：{2}。”
			text = ResManager.loadKDString("数据总条数：{0}，复制成功：{1}，失败：{2}。",
					"TobeFormulateList_15", "opmc-epa-formplugin",
					new Object[] { total, success, fail });
		} else {
			//“数据总条数：{0}，复制成功：{1}，部分成功部分失败：{2}，失败：{3}。”
			text = ResManager.loadKDString("数据总条数：{0}，复制成功：{1}，部分成功部分失败：{2}，失败：{3}。",
					"TobeFormulateList_16", "opmc-epa-formplugin",
					new Object[] { total, success, halfSuccess, fail });
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("epa_indicatorcopyresult");
		formShowParameter.setCustomParam("title", text);
		formShowParameter.setCustomParam("msgs", JSON.toJSONString(msGs));
		formShowParameter.setCustomParam("errorReason", JSON.toJSONString(errorReason));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setHasRight(true);
		getView().showForm(formShowParameter);
		// The list refreshes right after the result dialog is shown.
		view.invokeOperation("refresh");
		view.sendFormAction(view);
	}

	/**
	 * Applies the flow version chosen in the picker, taken as the first value of the returned map,
	 * to the selected objects whose activity is executing and whose status is JOINED. All other
	 * objects become error lines.
	 */
	private void changeAssessGroupFLow(Map<String, Object> returnMap) {
		DynamicObject[] evaluationObjects = getEvaluationObjects();
		if (ObjectUtils.isEmpty(evaluationObjects)) {
			return;
		}
		Long flowVid = (Long) returnMap.values().toArray()[0];
		List<String> errorMsg = new ArrayList<String>(16);
		List<DynamicObject> statusSuccessObj = Lists.newArrayList();
		for (DynamicObject evaluationObj : evaluationObjects) {
			String activityStatus = evaluationObj.getString("activity.activitystatus");
			String assessStatus = evaluationObj.getString("assessstaus");
			if (HRStringUtils.equals(ActivityStatusEnum.EXECUTING.getValue(), activityStatus)
					&& HRStringUtils.equals(AssessStausEnum.JOINED.getStatus(), assessStatus)) {
				statusSuccessObj.add(evaluationObj);
			} else {
				// {0}（{1}）：“指标制定>待制定”列表找不到该数据，请检查后再执行。
				errorMsg.add(ResManager.loadKDString("{0}（{1}）：“指标制定>待制定”列表找不到该数据，请检查后再执行。",
						"TobeFormulateList_17", "opmc-epa-formplugin",
						new Object[] { evaluationObj.getString("employee.name"),
								evaluationObj.getString("employee.empnumber") }));
			}
		}
		// Creates process instances in advance for the eligible objects and returns a map from
		// object id to instance id.
		Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstance(statusSuccessObj.toArray(new DynamicObject[0]),
				flowVid, "1");
		List<DynamicObject> successObj = new ArrayList<DynamicObject>(16);

		Map<Long, Long> procFlowDefMap = new HashMap<>(16);
		if (null != objRefProInstMap && !objRefProInstMap.isEmpty()) {
			// Loads those instances to learn each one's flow version, keyed by instance id; a
			// duplicate id keeps the later value.
			List<Long> procIdList = new ArrayList<>(objRefProInstMap.values());
			FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
			DynamicObject[] ruProcDyns = flowRuProcEntityService.queryProcByPkIds(procIdList);
			procFlowDefMap = Arrays.stream(ruProcDyns)
					.collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("flowv.id"), (v1, v2) -> v2));
		}

		for (DynamicObject evaluationObj : statusSuccessObj) {
			Object formulateFlowId = objRefProInstMap.get(evaluationObj.getLong("id"));
			if (!ObjectUtils.isEmpty(formulateFlowId)) {
				OpmcLogUtils.info("TobeFormulateList#changeAssessGroupFLow",
						MessageFormat.format("Before update actevaObj,formulateflowins.id={0},formulateflow.id={1}",
								evaluationObj.getLong("formulateflowins.id"), evaluationObj.getLong("formulateflow.id")));
				// The comparison is done on strings, not Long identity. An object whose instance
				// has a different or missing flow version is skipped: it is neither saved nor
				// counted as an error.
				if (!String.valueOf(procFlowDefMap.get(formulateFlowId)).equals(String.valueOf(flowVid))) {
					continue;
				}
				evaluationObj.set("formulateflow", flowVid);
				evaluationObj.set("formulateflowins", formulateFlowId);
				OpmcLogUtils.info("TobeFormulateList#changeAssessGroupFLow",
						MessageFormat.format("After update actevaObj,formulateflowins.id={0},formulateflow.id={1}",
								evaluationObj.getLong("formulateflowins.id"), evaluationObj.getLong("formulateflow.id")));
			}
			// An eligible object without a new instance is still saved, with its flow fields
			// unchanged.
			successObj.add(evaluationObj);
		}

		// 切换流程成功后,考核对象数据更新
		if (successObj.size() > 0) {
			ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
			activityEvaluationObjectEntityService.save(successObj.toArray(new DynamicObject[0]));
		}

		// Skipped objects are in neither list, so success plus failure can be less than the total.
		// For example, 3 selected with 1 not JOINED and 1 skipped shows 3, 1, 1.
		if (evaluationObjects.length == 1) {
			if (successObj.size() == 1) {
				getView().showSuccessNotification(ResManager.loadKDString("切换成功",
						"TobeFormulateList_18", "opmc-epa-formplugin"));
			}
			if (errorMsg.size() == 1) {
				getView().showErrorNotification(errorMsg.get(0));

			}
		} else {
			// “数据总条数：{0}，切换流程成功：{1}，失败：{2}。”
			String title = ResManager.loadKDString("数据总条数：{0}，切换流程成功：{1}，失败：{2}。", "TobeFormulateList_19",
					"opmc-epa-formplugin",
					new Object[] { evaluationObjects.length, successObj.size(), errorMsg.size() });
			String msg = String.join("\n", errorMsg);
			getView().showMessage(title, msg, MessageTypes.Default);
		}
		IFormView parentView = getView().getParentView();
		getView().invokeOperation("refresh"); // 刷新主单据
		parentView.sendFormAction(getView()); // 通知主单据，子单据数据变化
		getView().sendFormAction(parentView);
	}

	/**
	 * Reloads the selected rows by primary key, so every check sees stored values, including
	 * fields the list does not display.
	 */
	private DynamicObject[] getEvaluationObjects() {
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
				.map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
		ActivityEvaluationObjectDomainService evaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
		return evaluationObjectDomainService.queryEvaluationObjectById(Arrays.asList(evalObjectIdList));
	}

	/**
	 * Handles the results of unified distribution and start process. It returns silently unless
	 * taskinfo is present and non-blank, parses to a finished TaskInfo, and carries data.
	 */
	private void taskCallBack(Map<String, Object> returnMap, String type) {
		if (!returnMap.containsKey("taskinfo")) {
			return;
		}

		String taskInfoStr = (String) returnMap.get("taskinfo");
		if (StringUtils.isBlank(taskInfoStr)) {
			return;
		}

		TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
		if (!taskInfo.isTaskEnd()) {
			return;
		}
		String data = taskInfo.getData();
		if (HRStringUtils.isEmpty(data)) {
			return;
		}

		JSONObject resultDate = JSONObject.parseObject(data);

		if (!ObjectUtils.isEmpty(resultDate)) {
			JSONObject message = (JSONObject) resultDate.get("data");
			String issuccess = (String) resultDate.get("issuccess");
			// "0" means all succeeded. "1" shows the data field's item1 as title and item2 as
			// text. "2" opens a check dialog with the download address and operation key. Any
			// other value only refreshes.
			if ("0".equals(issuccess)) {
				getView().showSuccessNotification(ResManager.loadKDString("全部启动成功。",
						"TobeFormulateList_20", "opmc-epa-formplugin"));
			} else if ("1".equals(issuccess)) {
				getView().showMessage(String.valueOf(message.get("item1")), String.valueOf(message.get("item2")),
						MessageTypes.Default);
			} else if ("2".equals(issuccess)) {
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("epa_check_show");
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				String exportUrl = (String) resultDate.get("downloadurl");
				showParameter.setCustomParam("downloadurl", exportUrl);
				showParameter.setCustomParam("opKey", resultDate.get("opKey"));
				this.getView().showForm(showParameter);
			}
			// 刷新列表及卡片计数
			getView().invokeOperation("refresh");
			Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
			ActManageUtils.refreshFormulatedCount(getView(), activityId);
		}

	}

	/**
	 * Returns null for any non-Map result, which closedCallBack treats as nothing to do; the cast
	 * to String keys is unchecked.
	 */
	private Map<String, Object> getReturnMap(Object returnData) {
		if (returnData instanceof Map<?, ?>) {
			Map<String, Object> result = (Map<String, Object>) returnData;
			return result;
		}
		return null;
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);

		String assFormat = getAssFormat();
		// Weighting hides the score column, average weight hides both score and weight, and
		// add-newer hides the weight column; other formats keep all columns.
		if (HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())) {
			// 隐藏分数列
			args.getListColumns().removeIf(column -> HRStringUtils.equals(column.getListFieldKey(), "assscore"));
		} else if (HRStringUtils.equals(assFormat, AssFormatEnum.AVG_WEIGHT.getCode())) {
			// 隐藏分数列和权重列
			args.getListColumns().removeIf(column -> HRStringUtils.equals(column.getListFieldKey(), "assscore")
					|| HRStringUtils.equals(column.getListFieldKey(), "assweight"));
		} else if (HRStringUtils.equals(assFormat, AssFormatEnum.ADD_NEWER.getCode())) {
			// 隐藏权重列
			args.getListColumns().removeIf(column -> HRStringUtils.equals(column.getListFieldKey(), "assweight"));
		}
	}

	/**
	 * Queries the activity on every call, so column creation and filter init each cost one lookup.
	 */
	private String getAssFormat() {
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
		return assessActivityApplicationService.queryAssFormatByActId(activityId);
	}

	private void showGroupSettingPage() {
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setBillFormId("epa_indicatorgroup_base");
		String groupName = AssignIndicatorPageUtils.getIndicatorGroupMetaName();
		// “指定{0}”
		String caption = ResManager.loadKDString("指定{0}", "TobeFormulateList_12",
				"opmc-epa-formplugin", new Object[] { groupName });
		showParameter.setCaption(caption);
		showParameter.setFormId("epa_indicatorf7");
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("960px");
		styleCss.setHeight("580px");
		showParameter.getOpenStyle().setInlineStyleCss(styleCss);
		// A single-select lookup of indicator groups filtered to this activity; the choice returns
		// to closedCallBack under "groupsetting".
		showParameter.setLookUp(true);
		showParameter.setShowTitle(false);
		showParameter.setMultiSelect(false);
		showParameter.setCloseCallBack(new CloseCallBack(this, "groupsetting"));
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		showParameter.setCustomParam("activityid", activityId);
		ListFilterParameter listFilterParameter = new ListFilterParameter();
		listFilterParameter.setFilter(new QFilter("activity", "=", activityId));
		showParameter.setListFilterParameter(listFilterParameter);
		getView().showForm(showParameter);

	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		String assFormat = getAssFormat();
		// Removes the matching filter field for weighting and for add-newer. Average weight keeps
		// both filter fields here, although its columns are hidden.
		if (HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())) {
			args.getSchemeFilterColumns().removeIf(schemeFilter -> HRStringUtils.equals(schemeFilter.getFieldName(), "assscore"));
		} else if (HRStringUtils.equals(assFormat, AssFormatEnum.ADD_NEWER.getCode())) {
			args.getSchemeFilterColumns().removeIf(schemeFilter -> HRStringUtils.equals(schemeFilter.getFieldName(), "assweight"));
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//启动制定流程增加按钮tips气泡配置
		ShowConfigTipsUtils.showPanelOrControlTips(getView(), "tblstartprocess", "tblstartprocess", "epa_tobetargetformulate");
		//复制历史指标增加按钮tips气泡配置
		ShowConfigTipsUtils.showPanelOrControlTips(getView(), "copyhisindicator", "copyhisindicator", "epa_tobetargetformulate");
	}

}
