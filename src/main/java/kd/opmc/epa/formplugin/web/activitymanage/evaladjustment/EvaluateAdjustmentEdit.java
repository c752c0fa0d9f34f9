/*
 * Drives an evaluation-adjustment page on which the current user works through the per-person
 * tasks of one batch task: each row is an assessed person whose score can be adjusted, saved,
 * submitted or sent back. preOpenForm refuses to open the page when no task is live.
 * loadCustomControlMetas draws the dynamic columns and stores isShowLevel in the show parameter.
 * afterBindData fills the header labels, the entry rows and the level statistics, and caches any
 * co-task to host-task mapping in the page cache. Toolbar clicks, operation events and modal-close
 * callbacks then dispatch to the save, submit, reject and view actions. Each action re-reads task
 * status from ActEvalObjAdjApplicationService before it acts, and most of them rebuild the grid
 * through initEvalOverlEntry afterwards.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.utils.ActivityNoEvalCalUtils;
import kd.opmc.epa.business.utils.ObjEvaluationUtils;
import kd.opmc.epa.formplugin.web.activitymanage.evaladjustment.utils.EvalAdjDrawEntryUtil;
import kd.opmc.epa.formplugin.web.utils.LevelStatUtils;
import kd.opmc.epa.formplugin.web.utils.permission.CommonUtils;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.sdk.opmc.pbs.business.workflow.model.RollbackParamBo;

/**
 * 评估调整人员表单插件
 */
public final class EvaluateAdjustmentEdit extends HRDataBaseEdit implements EntryGridBindDataListener {

	/**
	 * Key of the toolbar whose item clicks registerListener subscribes to; the item keys below are
	 * the values itemClick switches on.
	 */
	private final static String TOOLBAR = "toolbarap";
	private final static String SUBMIT = "submit";
	private final static String REJECT = "reject";
	private final static String SAVE = "save";
	private final static String BATCHADJ = "batchadj";
	private final static String VIEWWF = "viewwf";
	private final static String REFRESH = "refresh";
	/**
	 * Key of the close button, which itemClick uses to close the view and afterBindData hides when
	 * the page was opened from a platform task.
	 */
	private final static String CLOSE = "close";
	/**
	 * Operation key that beforeDoOperation intercepts to open the result detail of exactly one
	 * selected row.
	 */
	private final static String JUMP_RECORD = "jumprecord";
	/**
	 * Keys of the three header labels that initActivityInfo fills with activity name, activity
	 * period and scheme name.
	 */
	private final static String ACAP = "acap";
	private final static String PERIODAP = "periodap";
	private final static String SCHEMEAP = "schemeap";
	/**
	 * Action id set on the reject dialog's close callback in rejectTask and matched in
	 * closedCallBack to roll back the still-open tasks.
	 */
	private final static String EPA_EVALADJ_REJECT = "epa_evaladj_reject";
	/**
	 * Action id matched in closedCallBack to write a returned score, level and comment into the
	 * selected rows; no dialog opened in this class carries it.
	 */
	private final static String EPA_EVALADJ_EVAL = "epa_evaladj_eval";
	private final static String DETAIL = "detail";
	/**
	 * Application id of the HR app cache whose entries beforeClosed removes.
	 */
	private final static String APP_ID = "epa";

	/**
	 * Callback action id that closedCallBack accepts and ignores.
	 */
	private final static String SUBMIT_TASK_CLOSE_BACK = "submit_task_close_back";
	/**
	 * Keys of the failure map handed to showBatchForm; each maps to a list of per-person messages.
	 * Only submitTask puts the mustinput key, so showBatchForm has to allow that list to be null.
	 */
	private final static String FAIL_PROCESSED_KEY = "processed";
	private final static String FAIL_RETURNED_KEY = "returned";
	private final static String FAIL_EXPIRED_KEY = "expired";
	private final static String FAIL_NOTACTIVE_KEY = "notactive";
	private final static String FAIL_MUSTINPUT_KEY = "mustinput";

	private final static Log LOG = LogFactory.getLog(EvaluateAdjustmentEdit.class);

	/**
	 * 界面打开前的事件
	 * @param e
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		CommonUtils.setHasRightForPlatformTask(e);
		FormShowParameter parameter = e.getFormShowParameter();

		// getTaskList returns the current user's tasks of the batch that are in a live status, or
		// an empty list when no batchTaskId was passed.
		List<Map<String, Object>> taskList = this.getTaskList(parameter);
		if (ObjectUtils.isEmpty(taskList)) {
			// 查询已失效任务
			List<Map<String, Object>> expiredTaskList = this.getExpiredTaskList(parameter);
			if (ObjectUtils.isEmpty(expiredTaskList)) {
				// 非已失效任务
				e.setCancelMessage(ResManager.loadKDString("该任务已失效，或不属于当前处理人。", "EvaluateAdjustmentEdit_0",
						"opmc-epa-formplugin", new Object[0]));
			} else {
				e.setCancelMessage(ResManager.loadKDString("该任务已失效。", "EvaluateAdjustmentEdit_1", "opmc-epa-formplugin",
						new Object[0]));
			}
			e.setCancel(true);
			return;
		}

		// Each task is checked on its own, and the page is cancelled only when every check fails;
		// for three tasks whose checks return false, true, false, validateAllList contains true
		// and the page opens.
		List<Long> taskIdList = taskList.stream().map(task -> (Long) task.get("taskId")).collect(Collectors.toList());
		List<Boolean> validateAllList = new ArrayList<>(10);
		ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
		for (Long tid : taskIdList) {
			Pair<Boolean, String> checkResult = APP_SERVICE.checkTaskInfo(tid);
			validateAllList.add(checkResult.getKey());
		}
		if (!validateAllList.contains(true)) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("该任务已失效。", "EvaluateAdjustmentEdit_1", "opmc-epa-formplugin", new Object[0]));
		}

	}

	/**
	 * 注册事件监听器
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Subscribes to the toolbar so that itemClick receives submit, reject, save, view-flow,
		// refresh and close.
		this.addItemClickListeners(TOOLBAR);
		EntryGrid grid = getControl("entryentity");
		// Registering as the grid's bind-data listener makes entryGridBindData run each time the
		// grid rebinds, so cell colours and locked cells are reapplied after every refresh.
		grid.addDataBindListener(this);
	}

	/**
	 * 自定义控件元数据事件
	 * @param e
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
		// The event source is the show parameter, so the task list can be read before the model
		// exists.
		FormShowParameter parameter = (FormShowParameter) e.getSource();
		List<Map<String, Object>> taskList = this.getTaskList(parameter);
		if (!taskList.isEmpty()) {
			// Columns are drawn only from the first task's configuration; every task of the batch
			// gets the same dynamic fields.
			Long taskId = (Long) taskList.get(0).get("taskId");
			ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
			// 待评估对象字段信息
			List<Map<String, Object>> employeeInfoFields = APP_SERVICE.queryAdjPersonInfoFields(taskId);
			// 待评估对象总评结果
			List<Map<String, Object>> sumAdjFields = APP_SERVICE.querySumAdjConf(taskId);
			// 判断是否展示总等级
			boolean isShowLevel = false;
			// isShowLevel becomes true when any summary-config entry has id "atcl". It is stored
			// in the custom params so that propertyChanged can later decide whether level
			// statistics need refreshing.
			for (Map<String, Object> sumConfField : sumAdjFields) {
				if ("atcl".equals(sumConfField.get("id"))) {
					isShowLevel = true;
					break;
				}
			}
			parameter.getCustomParams().put("isShowLevel", isShowLevel);
			// Draws the person-info columns and the summary columns into the entry metadata from
			// the two field lists.
			EvalAdjDrawEntryUtil.drawDynamicEntry(e, employeeInfoFields, sumAdjFields);
		}
	}

	/**
	 * 分录表格绑定数据事件
	 * @param e
	 */
	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		EntryGridBindDataListener.super.entryGridBindData(e);
		// Reapplies score colours, status colours and the locks on finished rows after the grid
		// has bound its data.
		this.initCellFontColorAndEditable();
	}

	/**
	 * 表单字段值变化事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only the first change in the set is read, which matches a single-cell edit.
		ChangeData changeData = e.getChangeSet()[0];
		if (HRStringUtils.equals("atv", name)) {
			// 调整分
			BigDecimal atvNewValue = (BigDecimal) changeData.getNewValue();
			BigDecimal atvOldValue = (BigDecimal) changeData.getOldValue();
			// Recomputes the adjusted score and level of the current row; that work writes atv,
			// atcs and atcl back into the model.
			this.calAtcsAndAtcl(atvNewValue, atvOldValue);
		}
		if (HRStringUtils.equals("ins", name)) {
			String inscol = (String) changeData.getNewValue();
			// Input longer than 2000 characters is cleared and a tip is shown; the return also
			// skips the single-row save below, so the oversized text is never stored.
			if (inscol.length() > 2000) {
				this.getView().getModel().setValue("ins", new LocaleString(""));
				this.getView().showTipNotification(
						ResManager.loadKDString("字段“调整说明”输入长度超出限定范围：0~2000。", "EvaluateAdjustmentEdit_2",
						"opmc-epa-formplugin", new Object[0]));
				return;
			}
		}
		if (HRStringUtils.equals("atcl", name)) {
			// 总等级
			boolean isShowLevel = (boolean) this.getView().getFormShowParameter().getCustomParam("isShowLevel");
			if (isShowLevel) {
				// The number under sumperflevel in the page cache gates the refresh; with a value
				// of 0 the level counters are left unchanged.
				Long sumperflevel = Long.valueOf(this.getPageCache().get("sumperflevel"));
				if (sumperflevel != 0) {
					// 等级统计
					String newValue = (String) changeData.getNewValue();
					String oldValue = (String) changeData.getOldValue();
					// Moves one person from the old level's count to the new level's count in the
					// level-statistics panel.
					LevelStatUtils.refreshLevelStat(this.getView(), newValue, oldValue);
				}
			}
		}

		// Every other property change falls through to here: the focused row is switched to
		// processing if needed and then saved on its own, so edits are stored without pressing
		// save.
		int currentIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
		DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("entryentity");
		// 流程未流转，人员任务状态置为“处理中”
		this.changeTaskStatus(dynamicObjects, currentIndex);
		// 单行保存评估调整
		DynamicObjectCollection dyObjs = new DynamicObjectCollection();
		// Only the focused row is wrapped in a new collection, so saveEvalAdjRecord writes one
		// adjustment record per edit.
		dyObjs.add(dynamicObjects.get(currentIndex));
		ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
		APP_SERVICE.saveEvalAdjRecord(dyObjs);
		// 刷新单元格样式
		this.initCellFontColorAndEditable();
	}

	/**
	 * 流程未流转，人员任务状态置为“处理中”
	 * @param dynamicObjects
	 * @param currentIndex
	 */
	private void changeTaskStatus(DynamicObjectCollection dynamicObjects, int currentIndex) {
		// Only a row whose taskstatus code equals WAITING is moved on. processTask is called for
		// that row's task id, and PROCESSING is then written into the row, so later edits on the
		// same row skip the service call.
		if (null != dynamicObjects && dynamicObjects.size() > 0) {
			DynamicObject rowObj = dynamicObjects.get(currentIndex);
			if (null != rowObj) {
				// 任务状态
				Object taskstatus = rowObj.get("taskstatus");
				if (!HRObjectUtils.isEmpty(taskstatus)
						&& HRStringUtils.equals(taskstatus.toString(), FlowRuTaskStatusEnum.WAITING.getCode())) {
					Long taskId = (Long) rowObj.getLong("flowrutask.id");
					ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
					APP_SERVICE.processTask(Collections.singletonList(taskId));
					this.getModel().setValue("taskstatus", FlowRuTaskStatusEnum.PROCESSING.getCode(), currentIndex);
				}
			}
		}
	}

	/**
	 * 加载数据前事件
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Freezes the name and number columns before data binds so the fixed layout is in place
		// when rows appear.
		this.freezeEntryCol();
	}

	/**
	 * 加载数据后事件
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 直接给编号属性赋值，不触发自动增行
		this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
		FormShowParameter parameter = this.getView().getFormShowParameter();
		List<Map<String, Object>> taskList = this.getTaskList(parameter);
		// Without tasks the page keeps an empty entry and no header data. When the page cannot
		// open at all, preOpenForm has already cancelled it.
		if (!taskList.isEmpty()) {
			// 等级统计
			LevelStatUtils.initLevelStatFlex(this.getView(), (Long) taskList.get(0).get("taskId"));
			// 业务活动基础信息
			this.initActivityInfo(taskList);
			// 文件评估考核人员
			this.initEvalOverlEntry(taskList, true);
			// 协同任务
			this.cacheCoTaskMap(taskList);
			// 是否平台任务
			String isFromPlatformTask = (String) this.getView().getFormShowParameter()
					.getCustomParam("isFromPlatformTask");
			// The custom param isFromPlatformTask is compared with the string "1", so a value of
			// another type or text leaves the close button visible.
			if ("1".equals(isFromPlatformTask)) {
				// 来自平台任务时：隐藏【关闭】按钮
				this.getView().setVisible(false, CLOSE);
			}
		}
	}

	/**
	 * 缓存协同任务
	 * @param taskList
	 */
	private void cacheCoTaskMap(List<Map<String, Object>> taskList) {
		if (null != taskList && taskList.size() > 0) {
			Object isCotask = taskList.get(0).get("iscotask");
			// The first task's iscotask value decides for the whole list. Only co-task pages get
			// the iscotask flag and the coTaskMap entry, and genHostTaskRecord returns early
			// without them.
			if (isCotask != null && HRStringUtils.equals(isCotask.toString(), "true")) {
				this.getPageCache().put("iscotask", "true");
				// Maps each task id to its host task id; if a task id occurs twice, the later
				// entry wins. The map is stored as a JSON string because the page cache holds
				// strings.
				Map<Long, Long> coTaskMap = taskList.stream()
						.collect(Collectors.toMap(task -> (Long) task.get("taskId"), task -> (Long) task.get("hosttask"),
								(v1, v2) -> v2));
				if (null != coTaskMap) {
					this.getPageCache().put("coTaskMap", JSON.toJSONString(coTaskMap));
				}
			}
		}
	}

	/**
	 * 按钮点击事件
	 * @param evt
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String key = evt.getItemKey();
		// Dispatches toolbar items. batchadj and unknown keys do nothing here; refresh reloads the
		// rows from a fresh task query.
		switch (key) {
		case SUBMIT:
			// 提交
			this.submitTask();
			break;
		case REJECT:
			// 退回
			this.rejectTask();
			break;
		case SAVE:
			// 保存
			this.saveEvalAdjRecord();
			break;
		case VIEWWF:
			// 查看流程
			this.viewWF();
			break;
		case REFRESH:
			// 刷新
			List<Map<String, Object>> taskList = this.getTaskList(parameter);
			// Refresh passes isInit false and rebuilds all rows from the current task list, so any
			// statuses changed elsewhere show up.
			this.initEvalOverlEntry(taskList, false);
			break;
		case CLOSE:
			// 关闭
			this.getView().close();
			break;
		case BATCHADJ:
			// 批量编辑
			break;
		default:
			break;
		}
	}

	/**
	 * 操作执行前事件
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		// jumprecord is handled before the operation runs: with no selection or more than one
		// selected row the operation is cancelled with a tip, and otherwise the selected row's
		// result detail is opened.
		if (JUMP_RECORD.equals(operateKey)) {
			// 跳转考核结果明细
			EntryGrid grid = this.getControl("entryentity");
			int[] selectRows = grid.getSelectRows();
			if (selectRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EvaluateAdjustmentEdit_3",
						"opmc-epa-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			if (selectRows.length > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EvaluateAdjustmentEdit_4",
						"opmc-epa-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			DynamicObject[] dataEntitys = grid.getEntryData().getDataEntitys();
			int index = selectRows[0];
			// The row is read from the grid's own entry data at the selected index, and its
			// assessed-object id becomes the primary key of the detail page.
			long actObjId = dataEntitys[index].getLong("actevalobj.id");
			this.showEvalRecord(actObjId);
		}
	}

	/**
	 * 显示考核结果明细
	 * @param actObjId 被考核对象id
	 */
	private void showEvalRecord(long actObjId) {
		BaseShowParameter baseShowParameter = new BaseShowParameter();
		baseShowParameter.setFormId("epa_actevalobj_evalres");
		baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		baseShowParameter.setStatus(OperationStatus.VIEW);
		baseShowParameter.setPkId(actObjId);
		// The page id joins this page's id with the object id, so each assessed object gets its
		// own tab id; for page id "p1" and object 42 it is "p142", and opening object 42 again
		// reuses that id.
		baseShowParameter.setPageId(this.getView().getPageId() + actObjId);
		CommonUtils.setHasRightForPlatformTask(this.getView().getFormShowParameter(), baseShowParameter);
		this.getView().showForm(baseShowParameter);
	}

	/**
	 * 操作执行结束事件
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		// Task statuses for every task of the batch are fetched once at the top, before the
		// operation key is even checked.
		List<Map<String, Object>> taskList = this.getTaskList(this.getView().getFormShowParameter());
		List<Long> taskIdList = taskList.stream().map(taskinfo -> (Long) taskinfo.get("taskId"))
				.collect(Collectors.toList());
		ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
		Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);
		String key = eventArgs.getOperateKey();
		switch (key) {
		case DETAIL:
			// 明细
			// 1、获取选中行
			int selectedRow = this.getModel().getEntryCurrentRowIndex("entryentity");
			DynamicObject dyObj = this.getModel().getEntryRowEntity("entryentity", selectedRow);
			// 被考核对象ID
			Long actEvalObjId = dyObj.getLong("actevalobj.id");
			// 任务ID
			Long taskId = dyObj.getLong("flowrutask.id");
			// 任务状态
			String taskStatusStr = taskStatusMap.get(taskId);
			FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
			// An unknown status code maps to null and is treated like an expired task: an error is
			// shown and the grid is rebuilt instead of opening the detail.
			if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus) || null == taskStatus) {
				// 已失效
				this.getView().showErrorNotification(ResManager.loadKDString("任务已失效。",
						"EvaluateAdjustmentEdit_5", "opmc-epa-formplugin", new Object[0]));
				// 刷新明细数据
				this.initEvalOverlEntry(taskList, false);
				return;
			}
			// 2、新建界面参数
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("epa_evalmulti_adjdetail");
			formShowParameter.setStatus(OperationStatus.VIEW);
			formShowParameter.setHasRight(true);
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCustomParam("taskId", taskId);
			// 3、被考核对象
			formShowParameter.setCustomParam("actevalobj", actEvalObjId);
			// Passes batchTaskId on so that the detail page can build the same task context.
			formShowParameter.setCustomParam("batchTaskId",
					this.getView().getFormShowParameter().getCustomParam("batchTaskId"));
			CommonUtils.setHasRightForPlatformTask(this.getView().getFormShowParameter(), formShowParameter);
			this.getView().showForm(formShowParameter);
			break;
		case REFRESH:
			// 刷新文件评估考核人员
			this.initEvalOverlEntry(taskList, false);
			break;
		default:
			break;
		}
	}

	/**
	 * 界面关闭前事件
	 * @param e
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// 清空本次pageId的缓存数据
		String cacheKey = this.getPageCache().get("cacheKey");
		if (HRStringUtils.isNotEmpty(cacheKey)) {
			IHRAppCache cache = HRAppCache.get(APP_ID);
			cache.remove(cacheKey);
			cache.remove(cacheKey + "pageId");
			this.getPageCache().remove(cacheKey);
		}
	}

	/**
	 * 界面回调事件
	 * @param event
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		Object returnData = event.getReturnData();
		ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
		switch (actionId) {
		case EPA_EVALADJ_EVAL:
			// 评估
			if (!HRObjectUtils.isEmpty(returnData)) {
				Map<String, Object> data = (Map<String, Object>) returnData;
				// 评估后分值
				BigDecimal ose = (BigDecimal) data.get("ose");
				// 评估后等级
				String ole = (String) data.get("ole");
				if (HRStringUtils.isEmpty(ole)) {
					ole = "";
				}
				// 评估说明
				String eval = (String) data.get("eval");
				// 获取当前选择行
				EntryGrid grid = this.getControl("entryentity");
				DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
				// 选择行
				int[] selectRows = grid.getSelectRows();
				// 缓存待保存的数据
				DynamicObjectCollection dyObjs = new DynamicObjectCollection();
				List<String> processedList = new ArrayList<>(10);
				List<String> returnedList = new ArrayList<>(10);
				List<String> expiredList = new ArrayList<>(10);
				List<String> notActiveList = new ArrayList<>(10);

				List<Long> selectedTaskIdList = new ArrayList<>(10);
				// Collects the task ids of the selected rows so that all their statuses come back
				// in one query.
				for (int selectRow : selectRows) {
					DynamicObject rowObj = (DynamicObject) entity.get(selectRow);
					DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
					selectedTaskIdList.add(flowrutask.getLong("id"));
				}
				Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(selectedTaskIdList);

				// 获取选择行中的人员任务为处理人的个数
				for (int row : selectRows) {
					DynamicObject evalSumObj = (DynamicObject) entity.get(row);
					String name = evalSumObj.getString("name");
					String number = evalSumObj.getString("number");
					Long tId = (Long) evalSumObj.getLong("flowrutask.id");
					String taskStatusStr = taskStatusMap.get(tId);
					FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
					if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)) {
						// 已评估
						processedList.add(ResManager.loadKDString("{0}（{1}）：任务已完成评估，无需重复提交。",
								"EvaluateAdjustmentEdit_7", "opmc-epa-formplugin", new Object[] { name, number }));
					} else if (FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)) {
						// 已退回
						returnedList.add(ResManager.loadKDString("{0}（{1}）：任务已被退回。",
								"EvaluateAdjustmentEdit_8", "opmc-epa-formplugin", new Object[] { name, number }));
					} else if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {
						// 已失效
						expiredList.add(ResManager.loadKDString("{0}（{1}）：任务已失效。", "EvaluateAdjustmentEdit_9",
								"opmc-epa-formplugin", new Object[] { name, number }));
					} else if (FlowRuTaskStatusEnum.NOT_ACTIVE.equals(taskStatus)) {
						// 未激活
						notActiveList.add(ResManager.loadKDString("{0}（{1}）：任务未激活。", "EvaluateAdjustmentEdit_38",
								"opmc-epa-formplugin", new Object[] { name, number }));
					} else if (FlowRuTaskStatusEnum.WAITING.equals(taskStatus)
							|| FlowRuTaskStatusEnum.PROCESSING.equals(taskStatus)) {
						// 待评估、评估中
						this.getModel().setValue("ose", ose, row);
						this.getModel().setValue("ole", ole, row);
						this.getModel().setValue("eval", eval, row);

						evalSumObj.set("ose", ose);
						evalSumObj.set("ole", ole);
						evalSumObj.set("eval", eval);
						// 将设置完值的行上下文，放入待保存的集合中
						dyObjs.add(evalSumObj);
					}
				}
				// With any failures a summary is shown and only the open rows are saved. For 5
				// selected rows with 1 processed and 1 expired, success is 5 - 1 - 1 = 3, the
				// batch dialog reports 3 of 5, and 3 rows are saved.
				if (!returnedList.isEmpty() || !processedList.isEmpty() || !expiredList.isEmpty()
						|| !notActiveList.isEmpty()) {
					// 如果存在无法保存的数据，弹出批量提示框，展示成功处理的数量和失败原因
					Map<String, Object> failMap = new HashMap<>(16);
					failMap.put(FAIL_PROCESSED_KEY, processedList);
					failMap.put(FAIL_RETURNED_KEY, returnedList);
					failMap.put(FAIL_EXPIRED_KEY, expiredList);
					failMap.put(FAIL_NOTACTIVE_KEY, notActiveList);
					// success is derived by subtracting the four failure counts from the selection
					// size, not from the number of rows queued in dyObjs.
					int success = selectRows.length - processedList.size() - returnedList.size() - expiredList.size()
							- notActiveList.size();
					showBatchForm(selectRows.length, success, failMap,
							ResManager.loadKDString("批量评估", "EvaluateAdjustmentEdit_11", "opmc-epa-formplugin",
									new Object[0]));
					if (success != 0) {
						// Nothing is saved when success is 0, for example when every selected row
						// had already been processed.
						APP_SERVICE.saveEvalAdjRecord(dyObjs);
					}
					// 刷新文件评估考核人员
					List<Map<String, Object>> entryTaskIdList = this.getTaskList(this.getView().getFormShowParameter());
					// The grid is rebuilt so that rows whose status changed meanwhile show their
					// current state.
					this.initEvalOverlEntry(entryTaskIdList, false);
				} else {
					// 执行成功信息提示，保存
					APP_SERVICE.saveEvalAdjRecord(dyObjs);
					// 提示保存成功
					this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
							"EvaluateAdjustmentEdit_10", "opmc-epa-formplugin", new Object[0]));
				}
			}
			break;
		case EPA_EVALADJ_REJECT:
			// 退回
			if (!HRObjectUtils.isEmpty(returnData)) {
				Map<String, Object> data = (Map<String, Object>) returnData;
				// 任务id
				List<Long> taskIdList = new ArrayList<>(10);
				// 获取退回原因
				String reason = (String) data.get("reason");
				EntryGrid grid = this.getControl("entryentity");
				DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
				// 选择行
				int[] selectRows = grid.getSelectRows();
				List<String> processedList = new ArrayList<>(10);
				List<String> returnedList = new ArrayList<>(10);
				List<String> expiredList = new ArrayList<>(10);
				List<String> notActiveList = new ArrayList<>(10);
				// 缓存待退回人员的对应任务id
				List<Long> selectedTaskIdList = new ArrayList<>(10);
				for (int selectRow : selectRows) {
					DynamicObject rowObj = (DynamicObject) entity.get(selectRow);
					DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
					selectedTaskIdList.add(flowrutask.getLong("id"));
				}
				// 一次取出来所有的任务状态
				Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(selectedTaskIdList);
				// 获取选择行中的对应任务为退回处理人的个数
				for (int row : selectRows) {
					DynamicObject dynamicObject = (DynamicObject) entity.get(row);
					Long tId = (Long) dynamicObject.getLong("flowrutask.id");
					String taskStatusStr = taskStatusMap.get(tId);
					String name = dynamicObject.getString("name");
					String number = dynamicObject.getString("number");
					FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
					if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)) {
						// 已评估
						processedList.add(ResManager.loadKDString("退回失败，{0}（{1}）：任务已评估完成。",
								"EvaluateAdjustmentEdit_12", "opmc-epa-formplugin", new Object[] { name, number }));
					} else if (FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)) {
						// 已退回
						returnedList.add(ResManager.loadKDString("{0}（{1}）：任务已被退回。",
								"EvaluateAdjustmentEdit_13", "opmc-epa-formplugin", new Object[] { name, number }));
					} else if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {
						// 已失效
						expiredList.add(ResManager.loadKDString("{0}（{1}）：任务已失效，不支持退回操作。",
								"EvaluateAdjustmentEdit_14", "opmc-epa-formplugin", new Object[] { name, number }));
					} else if (FlowRuTaskStatusEnum.NOT_ACTIVE.equals(taskStatus)) {
						// 未激活
						notActiveList.add(ResManager.loadKDString("{0}（{1}）：任务未激活，不支持退回操作。",
								"EvaluateAdjustmentEdit_39", "opmc-epa-formplugin", new Object[] { name, number }));
					} else {
						// 待评估、评估中
						taskIdList.add((Long) dynamicObject.getLong("flowrutask.id"));
					}
				}
				// 如果存在所选人员任务不处于（待评估、评估中）状态，提示不能退回
				if (returnedList.isEmpty() && processedList.isEmpty() && expiredList.isEmpty()
						&& notActiveList.isEmpty()) {
					// 退回流程
					List<RollbackParamBo> rollbackParamBoList = this.assembleRollbackParam(taskIdList, reason);
					APP_SERVICE.rollbackToLastNodeOrRole(rollbackParamBoList);
					// 刷新文件评估考核人员
					List<Map<String, Object>> entryTaskIdList = this.getTaskList(this.getView().getFormShowParameter());
					this.initEvalOverlEntry(entryTaskIdList, false);
					// 提示退回成功
					this.getView().showSuccessNotification(ResManager.loadKDString("退回成功。",
							"EvaluateAdjustmentEdit_15", "opmc-epa-formplugin", new Object[0]));
				} else {
					Map<String, Object> failMap = new HashMap<>(16);
					failMap.put(FAIL_PROCESSED_KEY, processedList);
					failMap.put(FAIL_RETURNED_KEY, returnedList);
					failMap.put(FAIL_EXPIRED_KEY, expiredList);
					failMap.put(FAIL_NOTACTIVE_KEY, notActiveList);
					// Partial case: for 4 selected rows with 1 already returned, success is 3, the
					// batch dialog reports 3 of 4 and the 3 open tasks are rolled back.
					int success = selectRows.length - processedList.size() - returnedList.size() - expiredList.size()
							- notActiveList.size();
					showBatchForm(selectRows.length, success, failMap,
							ResManager.loadKDString("批量退回", "EvaluateAdjustmentEdit_16", "opmc-epa-formplugin",
									new Object[0]));
					// When every selected row failed, no rollback call is made and only the
					// summary and the refresh follow.
					if (success != 0) {
						// 退回流程
						List<RollbackParamBo> rollbackParamBoList = this.assembleRollbackParam(taskIdList, reason);
						APP_SERVICE.rollbackToLastNodeOrRole(rollbackParamBoList);
					}
					// 刷新文件评估考核人员
					List<Map<String, Object>> entryTaskIdList = this.getTaskList(this.getView().getFormShowParameter());
					this.initEvalOverlEntry(entryTaskIdList, false);
				}
			}
			break;
		case SUBMIT_TASK_CLOSE_BACK:
			break;
		default:
			break;
		}
	}

	/**
	 * 组装退回流程参数
	 * @param taskIdList
	 * @param reason
	 * @return
	 */
	private List<RollbackParamBo> assembleRollbackParam(List<Long> taskIdList, String reason) {
		List<RollbackParamBo> rollbackParamBoList = new ArrayList<>(10);
		ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
		// Loads all tasks in one query and indexes them by id; if an id occurs twice the later
		// object wins. The loop then follows the order of taskIdList, so the parameters line up
		// with the ids passed in.
		DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(taskIdList);
		Map<Long, DynamicObject> taskMap = Arrays.stream(taskObjs)
				.collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
		for (int i = 0; i < taskIdList.size(); i++) {
			Long taskId = taskIdList.get(i);
			DynamicObject taskObj = taskMap.get(taskId);
			RollbackParamBo rollbackParamBo = new RollbackParamBo();
			// Each parameter carries the running process and node of its own task, so tasks from
			// different processes are rolled back separately.
			rollbackParamBo.setRuProcId(taskObj.getLong("flowruproc.id"));
			rollbackParamBo.setRuNodeId(taskObj.getLong("flowrunode.id"));
			// 退回类型
			rollbackParamBo.setRollbackType("2");
			// 确定退回后是否需要合并任务
			rollbackParamBo.setMergeTask(false);
			// 当前参数包含的任务ID
			rollbackParamBo.setRuTaskId(taskId);
			// 界面输入的意见
			rollbackParamBo.setReason(reason);
			rollbackParamBoList.add(rollbackParamBo);
		}
		return rollbackParamBoList;
	}

	/**
	 * 冻结分录字段
	 */
	private void freezeEntryCol() {
		// The grid may be absent from the view, in which case nothing is frozen.
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		if (entryGrid != null) {

			entryGrid.setColumnProperty("name", "isFixed", true); // 姓名

			entryGrid.setColumnProperty("number", "isFixed", true); // 工号

		}
	}

	/**
	 * 批量保存评估调整结果和调整说明
	 */
	private void saveEvalAdjRecord() {
		// 1.校验选择行是否可保存
		// 2.执行保存
		// 3.提示执行结果
		// 获取当前选择行
		EntryGrid grid = this.getControl("entryentity");
		DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
		// 选择行
		int[] selectRows = grid.getSelectRows();
		List<Map<String, Object>> taskList = this.getTaskList(this.getView().getFormShowParameter());
		List<Long> taskIdList = taskList.stream().map(taskinfo -> (Long) taskinfo.get("taskId"))
				.collect(Collectors.toList());
		ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
		// Statuses are looked up for every task of the batch, not only the selected ones; the
		// selected rows' task ids are then read from that map.
		Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);
		// 缓存待保存的数据
		DynamicObjectCollection dyObjs = new DynamicObjectCollection();
		Boolean invalidFlag = Boolean.FALSE;
		// The save is all or nothing: the first selected row whose task is processed, returned,
		// expired or not active shows an error and stops the loop, and no row is saved. A row with
		// an unknown status is accepted.
		for (int selectRow : selectRows) {
			DynamicObject rowObj = (DynamicObject) entity.get(selectRow);
			DynamicObject taskObj = rowObj.getDynamicObject("flowrutask");
			Long tId = (Long) taskObj.getLong("id");
			String taskStatusStr = taskStatusMap.get(tId);
			FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
			if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus) || FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)
					|| FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)
					|| FlowRuTaskStatusEnum.NOT_ACTIVE.equals(taskStatus)) {
				this.getView().showErrorNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能保存。",
						"EvaluateAdjustmentEdit_18", "opmc-epa-formplugin", new Object[0]));
				invalidFlag = Boolean.TRUE;
				break;
			} else {
				dyObjs.add(rowObj);
			}
		}
		if (!invalidFlag) {
			// An empty selection leaves dyObjs empty, which gives the "select data" tip instead of
			// a save.
			if (dyObjs.size() > 0) {
				APP_SERVICE.saveEvalAdjRecord(dyObjs);
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
						"EvaluateAdjustmentEdit_19", "opmc-epa-formplugin", new Object[0]));
			} else {
				// 保存请选择要执行的数据
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
						"EvaluateAdjustmentEdit_3", "opmc-epa-formplugin", new Object[0]));
			}

		}
		// 刷新文件评估考核人员
		this.initEvalOverlEntry(taskList, false);
	}

	/**
	 * 查看流程
	 */
	private void viewWF() {
		List<Map<String, Object>> taskList = this.getTaskList(this.getView().getFormShowParameter());
		List<Long> taskIdList = taskList.stream().map(taskinfo -> (Long) taskinfo.get("taskId"))
				.collect(Collectors.toList());
		ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
		Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);
		// 验证是否可查看流程
		EntryGrid grid = this.getControl("entryentity");
		// 选择行
		int[] selectRows = grid.getSelectRows();
		// Exactly one row must be selected; zero or several rows only show a tip.
		if (selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EvaluateAdjustmentEdit_3",
					"opmc-epa-formplugin", new Object[0]));
		} else if (selectRows.length > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EvaluateAdjustmentEdit_4",
					"opmc-epa-formplugin", new Object[0]));
		} else {
			DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
			// 任务id
			Long taskId = entries.get(selectRows[0]).getLong("flowrutask.id");
			String taskStatusStr = taskStatusMap.get(taskId);
			FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
			// An expired or unknown task shows an error and rebuilds the grid instead of opening
			// the flow view.
			if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus) || null == taskStatus) {
				this.getView().showErrorNotification(ResManager.loadKDString("任务已失效。",
						"EvaluateAdjustmentEdit_5", "opmc-epa-formplugin", new Object[0]));
				// 刷新明细数据
				this.initEvalOverlEntry(taskList, false);
				return;
			}
			FormShowParameter formShowParameter = new FormShowParameter();
			// The running process of the task supplies the evalflowinsId that the workflow page
			// opens with, together with the task id; the page opens as a 600 by 600 modal.
			DynamicObject evalflowinsObj = APP_SERVICE.queryFlowRuProcByTaskId(taskId);
			formShowParameter.setCustomParam("evalflowinsId", evalflowinsObj.getLong("id"));
			formShowParameter.setCustomParam("taskId", taskId);
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setFormId("epa_workflow_proc");
			StyleCss styleCss = new StyleCss();
			styleCss.setWidth("600");
			styleCss.setHeight("600");
			formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
			formShowParameter.setHasRight(true);
			CommonUtils.setHasRightForPlatformTask(this.getView().getFormShowParameter(), formShowParameter);
			this.getView().showForm(formShowParameter);
		}
	}

	/**
	 * 校验
	 * @return
	 */
	private Boolean checkValidate() {
		boolean checkFlag = true;
		EntryGrid grid = this.getControl("entryentity");
		int[] selectRows = grid.getSelectRows();
		// Returns false and shows a tip when nothing is selected; submitTask and rejectTask stop
		// there.
		if (selectRows.length == 0) {

			checkFlag = false;
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EvaluateAdjustmentEdit_3",
					"opmc-epa-formplugin", new Object[0]));
		}

		return checkFlag;
	}

	/**
	 * 提交任务校验必输项
	 */
	private void submitTask() {
		boolean checkFlag = this.checkValidate();
		ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
		if (checkFlag) {
			DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
			EntryGrid grid = this.getControl("entryentity");
			int[] selectRows = grid.getSelectRows();
			List<Long> selectedTaskIdList = new ArrayList<>(10);
			for (int selectRow : selectRows) {
				DynamicObject rowObj = (DynamicObject) entity.get(selectRow);
				DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
				selectedTaskIdList.add(flowrutask.getLong("id"));
			}
			// The mandatory-field settings are read for the task of the first row of the whole
			// entry, not of the first selected row, and are applied to every selected row.
			Long firstTaskId = (Long) entity.get(0).getLong("flowrutask.id");
			// 获取调整分、总等级、调整说明是否必填
			Map<String, Boolean> mustInputMap = APP_SERVICE.querySumMustInputMap(firstTaskId);
			Boolean atvMustInput = mustInputMap.get("atv");
			Boolean atclMustInput = mustInputMap.get("atcl");
			Boolean insMustInput = mustInputMap.get("ins");
			Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(selectedTaskIdList);
			// 缓存待保存的数据
			DynamicObjectCollection dyObjs = new DynamicObjectCollection();
			List<Long> taskIdList = new ArrayList<>(10);
			Map<String, Object> failMap = new HashMap<>(16);
			List<String> processedList = new ArrayList<>(10);
			List<String> returnedList = new ArrayList<>(10);
			List<String> expiredList = new ArrayList<>(10);
			List<String> notActiveList = new ArrayList<>(10);
			List<String> mustInputInvalidList = new ArrayList<>(10);
			// Sorts each selected row: rows in a closed or not-active status become failure
			// messages, and open rows are checked for the mandatory adjustment score, level and
			// comment.
			for (int selectRow : selectRows) {
				DynamicObject rowObj = (DynamicObject) entity.get(selectRow);
				DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
				Long tId = (Long) flowrutask.getLong("id");
				String taskStatusStr = taskStatusMap.get(tId);
				String name = rowObj.getString("name");
				String number = rowObj.getString("number");
				FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
				if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)) {
					// 已评估
					processedList.add(ResManager.loadKDString("提交失败，{0}（{1}）的任务已评估完成。",
							"EvaluateAdjustmentEdit_20", "opmc-epa-formplugin", new Object[] { name, number }));
				} else if (FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)) {
					// 已退回
					returnedList.add(ResManager.loadKDString("提交失败，{0}（{1}）的任务已退回。",
							"EvaluateAdjustmentEdit_21", "opmc-epa-formplugin", new Object[] { name, number }));
				} else if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {
					// 已失效
					expiredList.add(ResManager.loadKDString("{0}（{1}）：任务已失效。", "EvaluateAdjustmentEdit_22",
							"opmc-epa-formplugin", new Object[] { name, number }));
				} else if (FlowRuTaskStatusEnum.NOT_ACTIVE.equals(taskStatus)) {
					// 未激活
					notActiveList.add(ResManager.loadKDString("提交失败，{0}（{1}）的任务未激活。",
							"EvaluateAdjustmentEdit_40", "opmc-epa-formplugin", new Object[] { name, number }));
				} else {
					// 待评估、评估中
					// 校验必输项
					List<String> mustInputErrorList = new ArrayList<>(10);
					// 调整分
					BigDecimal atv = rowObj.getBigDecimal("atv");
					if (HRObjectUtils.isEmpty(atv) && atvMustInput) {
						mustInputErrorList.add(ResManager.loadKDString("调整分", "EvaluateAdjustmentEdit_23",
								"opmc-epa-formplugin", new Object[0]));
					}
					// 总等级
					String atcl = rowObj.getString("atcl");
					if (HRObjectUtils.isEmpty(atcl) && atclMustInput) {
						mustInputErrorList.add(ResManager.loadKDString("总等级", "EvaluateAdjustmentEdit_24",
								"opmc-epa-formplugin", new Object[0]));
					}
					// 调整说明
					String ins = rowObj.getString("ins");
					if (HRObjectUtils.isEmpty(ins) && insMustInput) {
						mustInputErrorList.add(ResManager.loadKDString("调整说明", "EvaluateAdjustmentEdit_25",
								"opmc-epa-formplugin", new Object[0]));
					}
					// 组装必输项提示语
					if (mustInputErrorList.size() == 1) {
						mustInputInvalidList.add(ResManager.loadKDString("请填写“{0}”、“{1}” 、“{2}”。",
								"EvaluateAdjustmentEdit_26", "opmc-epa-formplugin",
								new Object[] { name, number, mustInputErrorList.get(0) }));
					} else if (mustInputErrorList.size() == 2) {
						mustInputInvalidList.add(ResManager.loadKDString("请填写“{0}”、“{1}”、“{2}”、“{3}”。",
								"EvaluateAdjustmentEdit_27", "opmc-epa-formplugin", new Object[] { name, number,
										mustInputErrorList.get(0), mustInputErrorList.get(1) }));
					} else if (mustInputErrorList.size() == 3) {
						mustInputInvalidList.add(ResManager.loadKDString("请填写“{0}”、“{1}”、“{2}”、“{3}”、“{4}”。",
								"EvaluateAdjustmentEdit_28", "opmc-epa-formplugin", new Object[] { name, number,
										mustInputErrorList.get(0), mustInputErrorList.get(1), mustInputErrorList.get(2) }));
					} else {
						dyObjs.add(rowObj);
						Long taskId = (Long) flowrutask.getLong("id");
						taskIdList.add(taskId);
					}
				}
			}
			// Any row in a closed or not-active status aborts the whole submit: nothing is saved
			// or submitted, and one error is shown before the grid is rebuilt. The evaluate and
			// reject callbacks instead go on with the valid rows.
			if (!processedList.isEmpty() || !returnedList.isEmpty() || !expiredList.isEmpty() || !notActiveList.isEmpty()) {
				// 如果存在所选人员任务不处于（待评估、评估中）状态，提示不能提交
				this.getView().showErrorNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能提交。",
						"EvaluateAdjustmentEdit_29", "opmc-epa-formplugin", new Object[0]));
				// 刷新文件评估考核人员
				List<Map<String, Object>> entryTaskIdList = this.getTaskList(this.getView().getFormShowParameter());
				this.initEvalOverlEntry(entryTaskIdList, false);
			} else {
				// 保存调整记录
				APP_SERVICE.saveEvalAdjRecord(dyObjs);
				// 生成主任务调整记录
				this.genHostTaskRecord(taskIdList, dyObjs);
				// 提交流程
				if (!taskIdList.isEmpty()) {
					APP_SERVICE.submitTask(taskIdList);
					APP_SERVICE.updateActEvalObjInfo(taskIdList);
				}
				// 提示提交成功信息
				failMap.put(FAIL_PROCESSED_KEY, processedList);
				failMap.put(FAIL_RETURNED_KEY, returnedList);
				failMap.put(FAIL_EXPIRED_KEY, expiredList);
				failMap.put(FAIL_NOTACTIVE_KEY, notActiveList);
				failMap.put(FAIL_MUSTINPUT_KEY, mustInputInvalidList);
				// Full success only when every selected row passed. For 3 selected rows with 1
				// missing atv, 2 are submitted and the batch dialog opens with total 3 and success
				// 2, listing the missing-field message.
				if (selectRows.length == taskIdList.size()) {
					this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。",
							"EvaluateAdjustmentEdit_30", "opmc-epa-formplugin", new Object[0]));
				} else {
					showBatchForm(selectRows.length, taskIdList.size(), failMap,
							ResManager.loadKDString("批量提交", "EvaluateAdjustmentEdit_31", "opmc-epa-formplugin",
									new Object[0]));
				}
				// 刷新文件评估考核人员
				List<Map<String, Object>> entryTaskIdList = this.getTaskList(this.getView().getFormShowParameter());
				this.initEvalOverlEntry(entryTaskIdList, false);
			}
		}
	}

	/**
	 * 生成主任务流程表单数据
	 * @param taskIdList
	 * @param dyObjs
	 */
	private void genHostTaskRecord(List<Long> taskIdList, DynamicObjectCollection dyObjs) {
		try {
			// Works only when cacheCoTaskMap marked the page as a co-task page; otherwise no host
			// records are written.
			String iscotask = this.getPageCache().get("iscotask");
			if (!HRStringUtils.equals(iscotask, "true")) {
				// 非协同任务
				return;
			}
			String coTaskMapStr = this.getPageCache().get("coTaskMap");
			if (null != coTaskMapStr) {
				// The cached JSON is parsed back into a map and read with each submitted task id
				// to collect the host task ids; ids without an entry are skipped.
				Map<Long, Long> coTaskMap = (Map<Long, Long>) JSON.parseObject(coTaskMapStr, Map.class);
				List<Long> hostTaskIdList = new ArrayList<>(10);
				for (Long taskId : taskIdList) {
					Long hostTaskId = coTaskMap.get(taskId);
					if (null != hostTaskId) {
						hostTaskIdList.add(hostTaskId);
					}
				}
				ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
				DynamicObject[] dynamicObjects = APP_SERVICE.queryTaskByIds(hostTaskIdList);
				// Each submitted row is cloned so that the host record is built on a copy of the
				// row object passed in.
				CloneUtils cloneUtils = new CloneUtils(false, true);
				DynamicObjectCollection hostDyObjs = new DynamicObjectCollection();
				for (DynamicObject dyObj : dyObjs) {
					DynamicObject hostDyObj = (DynamicObject) cloneUtils.clone(dyObj);
					DynamicObject flowrutask = hostDyObj.getDynamicObject("flowrutask");
					Long taskId = (Long) flowrutask.getLong("id");
					Long hostTaskId = coTaskMap.get(taskId);
					if (null != hostTaskId) {
						// The host task's process, node and role are copied onto the clone's task
						// reference, and its id is replaced by the host task id. The clone is then
						// saved as an adjustment record of the host task.
						for (DynamicObject dynamicObject : dynamicObjects) {
							if (hostTaskId.equals(dynamicObject.getPkValue())) {
								flowrutask.set("flowruproc", dynamicObject.getDynamicObject("flowruproc"));
								flowrutask.set("flowrunode", dynamicObject.getDynamicObject("flowrunode"));
								flowrutask.set("flowrurole", dynamicObject.getDynamicObject("flowrurole"));
							}
						}
						flowrutask.set("id", hostTaskId);
						hostDyObj.set("flowrutask", flowrutask);
						hostDyObjs.add(hostDyObj);
					}
				}
				APP_SERVICE.saveEvalAdjRecord(hostDyObjs);
			}
		} catch (Exception e) {
			// Any failure is logged with the submitted task ids and rethrown as a business
			// exception, which ends the calling submitTask before the workflow submit.
			LOG.error("coTaskIdList:{},genHostTaskRecord error：{}", taskIdList, e);
			throw new KDBizException(e, BosErrorCode.systemError);
		}
	}

	/**
	 * 退回任务
	 */
	private void rejectTask() {
		// 校验勾选的是不是只有处于待评估状态或评估中状态，再打开退回弹窗
		boolean checkFlag = this.checkValidate();
		if (checkFlag) {
			EntryGrid grid = this.getControl("entryentity");
			DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
			// 选择行
			int[] selectRows = grid.getSelectRows();
			List<Long> taskIdList = new ArrayList<>(10);
			// Task ids of the selection are gathered first, both to query their statuses in one
			// call and to pass them to the reject dialog.
			for (int selectRow : selectRows) {
				DynamicObject rowObj = (DynamicObject) entity.get(selectRow);
				DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
				Long tId = (Long) flowrutask.getLong("id");
				taskIdList.add(tId);
			}
			ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
			Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);
			Boolean invalidFlag = Boolean.FALSE;
			// The first row in a processed, returned, expired or not-active status shows an error,
			// rebuilds the grid and ends the method without opening the dialog. Rows with an
			// unknown status do not block it.
			for (int selectRow : selectRows) {
				DynamicObject rowObj = (DynamicObject) entity.get(selectRow);
				DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
				Long tId = (Long) flowrutask.getLong("id");
				String taskStatusStr = taskStatusMap.get(tId);
				FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
				if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus) || FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)
						|| FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)
						|| FlowRuTaskStatusEnum.NOT_ACTIVE.equals(taskStatus)) {
					// 如果存在所选人员任务不处于（待评估、评估中）状态，提示不能退回
					this.getView().showErrorNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能退回。",
							"EvaluateAdjustmentEdit_32", "opmc-epa-formplugin", new Object[0]));
					invalidFlag = Boolean.TRUE;
					break;
				}
			}
			if (invalidFlag) {
				// 刷新文件评估考核人员
				List<Map<String, Object>> entryTaskIdList = this.getTaskList(this.getView().getFormShowParameter());
				this.initEvalOverlEntry(entryTaskIdList, false);
				return;
			}
			// 打开退回弹窗
			FormShowParameter showParameter = new FormShowParameter();
			// 页面参数
			showParameter.setFormId("epa_batchreject");
			// 弹窗
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// 传入弹窗的任务id
			showParameter.setCustomParam("taskIdList", JSON.toJSONString(taskIdList));
			// 弹窗关闭回调的参数值
			showParameter.setCloseCallBack(new CloseCallBack(this, EPA_EVALADJ_REJECT));
			// The dialog receives the task ids as JSON, and its close is routed back to
			// closedCallBack under EPA_EVALADJ_REJECT, where the rollback happens.
			showParameter.setHasRight(true);
			CommonUtils.setHasRightForPlatformTask(this.getView().getFormShowParameter(), showParameter);
			this.getView().showForm(showParameter);
		}
	}

	/*
	 * 显示批量操作提示框
	 */
	private void showBatchForm(int total, int success, Map<String, Object> failMap, String caption) {

		List<String> processedList = (List<String>) failMap.get(FAIL_PROCESSED_KEY);
		List<String> expiredList = (List<String>) failMap.get(FAIL_EXPIRED_KEY);
		List<String> returnedList = (List<String>) failMap.get(FAIL_RETURNED_KEY);
		List<String> notActiveList = (List<String>) failMap.get(FAIL_NOTACTIVE_KEY);
		List<String> mustInputInvalidList = (List<String>) failMap.get(FAIL_MUSTINPUT_KEY);
		// Failure messages are merged in the order processed, expired, returned, not active;
		// mandatory-field messages are appended later when some rows still succeeded.
		List<String> failList = Stream.of(processedList, expiredList, returnedList, notActiveList)
				.flatMap(Collection::stream).collect(Collectors.toList());
		// When every row failed for one and the same reason, a single error notification replaces
		// the dialog. For total 3 with 3 returned rows, only "task returned" is shown. The checks
		// run in the order returned, processed, mandatory fields, expired, not active.
		if (total == returnedList.size()) {
			// 已退回
			this.getView().showErrorNotification(ResManager.loadKDString("任务已退回。",
					"EvaluateAdjustmentEdit_33", "opmc-epa-formplugin", new Object[0]));
			return;
		}
		if (total == processedList.size()) {
			// 已评估
			this.getView().showErrorNotification(ResManager.loadKDString("任务已评估。",
					"EvaluateAdjustmentEdit_34", "opmc-epa-formplugin", new Object[0]));
			return;
		}
		// The mandatory-field list exists only for submit; the evaluate and reject callbacks leave
		// it null, and this check skips it.
		if (mustInputInvalidList != null && !mustInputInvalidList.isEmpty()) {
			// 存在必输项校验失败
			if (total == mustInputInvalidList.size()) {
				// 所有人员都校验失败
				this.getView().showErrorNotification(ResManager.loadKDString("请填写必填项。",
						"EvaluateAdjustmentEdit_35", "opmc-epa-formplugin", new Object[0]));
				return;
			} else {
				failList.addAll(mustInputInvalidList);
			}
		}
		if (total == expiredList.size()) {
			// 已失效
			this.getView().showErrorNotification(ResManager.loadKDString("任务已失效。",
					"EvaluateAdjustmentEdit_5", "opmc-epa-formplugin", new Object[0]));
			return;
		}
		if (total == notActiveList.size()) {
			// 未激活
			this.getView().showErrorNotification(ResManager.loadKDString("任务未激活。",
					"EvaluateAdjustmentEdit_41", "opmc-epa-formplugin", new Object[0]));
			return;
		}
		// Otherwise the summary opens as a 460 by 294 pixel modal that receives the total, the
		// success count and the failure list as JSON.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setCustomParam("total", total);
		formShowParameter.setCustomParam("success", success);
		formShowParameter.setCustomParam("fail", JSON.toJSONString(failList));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setFormId("epa_evaloverall_batchmsg");
		formShowParameter.setCaption(caption);
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("460px");
		styleCss.setHeight("294px");
		formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
		CommonUtils.setHasRightForPlatformTask(this.getView().getFormShowParameter(), formShowParameter);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 初始化关联业务活动信息
	 */
	private void initActivityInfo(List<Map<String, Object>> taskList) {
		// Header data comes from the activity of the first task alone.
		Long taskId = (Long) taskList.get(0).get("taskId");
		ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
		DynamicObject activityObj = APP_SERVICE.queryActivityByTaskId(taskId);
		// 1.业务活动名称
		String activityName = activityObj.getString("name");
		Label acap = this.getView().getControl(ACAP);
		acap.setText(activityName);
		// 2.业务活动周期
		String activityPeriod = activityObj.getString("period");
		Label periodap = this.getView().getControl(PERIODAP);
		periodap.setText(activityPeriod);
		// 3.考核方案名称
		if (null != activityObj.getDynamicObject("executescheme")
				&& null != activityObj.getDynamicObject("executescheme.assessscope")) {
			DynamicObject assessscopeObj = activityObj.getDynamicObject("executescheme.assessscope");
			Label schemeap = this.getView().getControl(SCHEMEAP);
			schemeap.setText(assessscopeObj.getString("name"));
		} else {
			this.getView().setVisible(false, "flexpanelap2");
		}
	}

	/**
	 * 初始化 考核人员清单分录
	 */
	private void initEvalOverlEntry(List<Map<String, Object>> taskList, Boolean isInit) {
		// 若任务列表的分录为空，则清空所有数据，若不为空，则铺数据
		if (null != taskList && taskList.size() != 0) {
			ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
			// 被评估对象
			List<Long> actEvalObjIdList = taskList.stream().map(taskinfo -> (Long) taskinfo.get("actEvaObjId"))
					.collect(Collectors.toList());
			DynamicObject[] actEvalObjs = APP_SERVICE.queryEvalObjById(actEvalObjIdList);
			// 对象集合
			Map<Long, DynamicObject> actEvalObjMap = Arrays.asList(actEvalObjs).stream()
					.collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
			List<Long> perffilesIdList = Arrays.asList(actEvalObjs).stream()
					.map(actEvalObj -> actEvalObj.getLong("perffilev.id")).collect(Collectors.toList());
			// 绩效档案
			DynamicObject[] perffiles = APP_SERVICE.queryPerffileById(perffilesIdList);
			// 档案集合
			Map<Long, DynamicObject> perffilesMap = Arrays.asList(perffiles).stream()
					.collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
			List<Long> taskIdList = taskList.stream().map(taskinfo -> (Long) taskinfo.get("taskId"))
					.collect(Collectors.toList());
			// 任务-被评估对象集合
			Map<Long, DynamicObject> taskActEvalObjMap = taskList.stream()
					.filter(obj -> actEvalObjMap.get((Long) obj.get("actEvaObjId")) != null)
					.collect(Collectors.toMap(x -> (Long) x.get("taskId"),
							y -> actEvalObjMap.get((Long) y.get("actEvaObjId")), (v1, v2) -> v2));
			DynamicObject[] actEvalObjAdjRecord = APP_SERVICE.queryEvalObjAdjRecordByTaskId(taskIdList);
			List<LinkedHashMap<String, Object>> recordList = this.assembleData(taskIdList, taskActEvalObjMap,
					perffilesMap, actEvalObjAdjRecord);
			// An empty result clears the entry so no stale rows remain.
			if (recordList.isEmpty()) {
				((AbstractFormDataModel) this.getModel()).deleteEntryData("entryentity");
				this.getView().updateView("entryentity");
				return;
			}
			// Rows are ordered by task status code, then by employee number, both compared as
			// strings; numbers "100" and "20" sort with "100" first.
			recordList = recordList.stream()
					.sorted(Comparator.comparing((Object obj) -> ((LinkedHashMap) obj).get("taskstatus").toString())
							.thenComparing(obj -> ((LinkedHashMap) obj).get("number").toString()))
					.collect(Collectors.toList());
			if (!isInit && recordList.isEmpty()) {
				((AbstractFormDataModel) this.getModel()).deleteEntryData("entryentity");
				this.getView().updateView("entryentity");
				return;
			}
			// 设置分录行数据
			this.addEntryRowAndSetInitData(recordList);
			this.initCellFontColorAndEditable();
		} else {
			((AbstractFormDataModel) this.getModel()).deleteEntryData("entryentity");
			this.getView().updateView("entryentity");
		}
	}

	/**
	 * 组装数据
	 * @param taskIdList        任务id集合
	 * @param taskActEvalObjMap 任务对应的被评估对象
	 * @param perffilesMap
	 * @param actEvalObjAdjRecord
	 */
	private List<LinkedHashMap<String, Object>> assembleData(List<Long> taskIdList,
			Map<Long, DynamicObject> taskActEvalObjMap, Map<Long, DynamicObject> perffilesMap,
			DynamicObject[] actEvalObjAdjRecord) {
		ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
		// 1.获取任务对象列表
		DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(taskIdList);
		// 1.1将任务组装Map<taskid,taskObj>
		Map<Long, DynamicObject> taskMap = Arrays.stream(taskObjs)
				.collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
		// 1.2将任务状态组装Map<taskid,taskStatus>
		Map<Long, String> taskStatusMap = Arrays.asList(taskObjs).stream()
				.collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("taskstatus"), (v1, v2) -> v2));
		// 1.3已经提交调整结果的任务集合
		List<Long> actEvalAdjTaskIdList = Arrays.asList(actEvalObjAdjRecord).stream()
				.map(record -> (Long) record.getLong("flowrutask.id")).collect(Collectors.toList());
		List<LinkedHashMap<String, Object>> recordList = new ArrayList<>(10);
		// 2.获取保留位数
		DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskIdList.get(0));
		int numaccuracy = assessForm.getInt("numaccuracy");
		// 3.小数点位数类型
		String scaleType = assessForm.getString("scaletype");
		// 4.初始化等级统计初始值
		Map<String, Integer> levelStatMap = new HashMap<>(8);
		if (taskIdList == null || taskIdList.isEmpty()) {
			return recordList;
		}
		// 5.根据考核对象id获取分值区间
		DynamicObject actEvalObject = (DynamicObject) taskActEvalObjMap.get(taskIdList.get(0));
		ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
		Map<String, BigDecimal> scoreRangeMap = actEvalObjDetailApplicationService
				.getScoreRangeMap(actEvalObject.getLong("id"));
		BigDecimal maxScore = (BigDecimal) scoreRangeMap.get("maxscore");
		BigDecimal minScore = (BigDecimal) scoreRangeMap.get("minscore");
		for (int i = 0; i < taskIdList.size(); i++) {
			Long taskId = taskIdList.get(i);
			DynamicObject taskObj = taskMap.get(taskId);
			boolean isRollbacked = taskObj.getBoolean("isrollbacked");
			LinkedHashMap<String, Object> record = new LinkedHashMap<>(16);
			// 获取任务对应的被评估对象
			DynamicObject actEvalObj = (DynamicObject) taskActEvalObjMap.get(taskId);
			// 跳过无被评估对象的任务
			if (HRObjectUtils.isEmpty(actEvalObj)) {
				continue;
			}
			// 任务状态
			String taskStatus = (String) taskStatusMap.get(taskId);
			// 赋值
			record.put("actevalobj", actEvalObj.getLong("id"));
			record.put("perffile", actEvalObj.getLong("perffilev.id"));
			record.put("flowrutask", taskId);
			// 业务处理，获取字段
			record.put("name", actEvalObj.getString("employee.name"));
			record.put("number", actEvalObj.getString("employee.empnumber"));
			// 行政组织名称
			record.put("adminorg", actEvalObj.getString("perffilev.adminorg.name"));
			// 职位名称
			record.put("position", actEvalObj.getString("perffilev.position.name"));
			// 岗位
			record.put("job", actEvalObj.getString("perffilev.job.name"));
			// 职级
			record.put("joblevel", actEvalObj.getString("perffilev.joblevel.name"));
			// 职位序列
			record.put("jobseq", actEvalObj.getString("perffilev.jobseq.name"));
			// 行政组织id
			record.put("adminorgbd", actEvalObj.getLong("perffilev.adminorg.id"));
			// 职位id
			record.put("positionbd", actEvalObj.getLong("perffilev.position.id"));
			// 岗位id
			record.put("jobbd", actEvalObj.getLong("perffilev.job.id"));
			// The sort code, position index and employee id come from the performance file.
			// Without a file they become empty strings and 0, so the row still has every column.
			DynamicObject perffile = perffilesMap.get(actEvalObj.getLong("perffilev.id"));

			if (null != perffile) {
				// 排序码
				record.put("adminorgst", perffile.getString("adminorg.sortcode"));
				// 职位编码
				record.put("positionindex", perffile.getString("position.index"));
				// 员工id
				record.put("employee", perffile.getLong("employee.id"));
			} else {
				// 排序码
				record.put("adminorgst", "");
				// 职位编码
				record.put("positionindex", "");
				// 员工id
				record.put("employee", 0L);
			}
			// Rows without a saved record start with no adjustment: the original score shows as
			// both before and after value, rounded to numaccuracy places with the rounding mode
			// taken from scaletype. If that mode rounds half up, 87.456 with numaccuracy 2 becomes
			// 87.46.
			if (!actEvalAdjTaskIdList.contains(taskId)) {
				// 未提交调整过的行
				// 初始化，调整分值为空，调整后的总得分等于调整前的总的分值
				record.put("adjrecord", 0L);
				BigDecimal atcsVal = (BigDecimal) actEvalObj.getBigDecimal("atcs", true);
				atcsVal = null != atcsVal ? atcsVal.setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType()) : null;
				record.put("batcs", atcsVal);
				record.put("atv", null);
				record.put("atcs", atcsVal);
				DynamicObject lastSubmitSumRecord = APP_SERVICE.querySumAreaEvalRecordOfPreRoleLastTask(taskId);
				// A waiting task takes its comment from the last summary evaluation submitted by
				// the previous role, so the user starts from that text; any other status starts
				// empty.
				if (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
					if (lastSubmitSumRecord != null) {
						// 显示上节点评估结果
						record.put("ins", lastSubmitSumRecord.getString("eval"));
					} else {
						record.put("ins", "");
					}
				} else {
					record.put("ins", "");
				}
				record.put("batcl", actEvalObj.getString("atcl"));
				record.put("atcl", actEvalObj.getString("atcl"));
			} else {
				// 已提交调整过的行
				DynamicObject adjRecObj = (DynamicObject) Arrays.asList(actEvalObjAdjRecord).stream()
						.filter(obj -> taskId.equals(obj.getLong("flowrutask.id"))).findFirst().orElse(null);
				if (!HRObjectUtils.isEmpty(adjRecObj)) {
					record.put("adjrecord", adjRecObj.getLong("id"));
					// 已保存的调整分和调整后分
					BigDecimal atv = adjRecObj.getBigDecimal("atv", true);
					BigDecimal atcs = adjRecObj.getBigDecimal("atcs", true);
					// For a task that was not rolled back, the after score is recomputed from the
					// current original score plus the saved adjustment; a null or zero adjustment
					// keeps the original. With original 95, adjustment 8 and range 0 to 100, the
					// sum 103 is clamped to 100.
					if (!isRollbacked) {
						// 获取原始分
						BigDecimal batcsVal = actEvalObj.getBigDecimal("atcs", true);
						BigDecimal batcs = null != batcsVal
								? batcsVal.setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType())
								: null;
						record.put("batcs", batcs);
						record.put("atv", atv);
						atcs = null == atv || atv.compareTo(BigDecimal.ZERO) == 0 ? batcs
								: ActivityNoEvalCalUtils.add(batcs, atv);
						// When the range is known, the clamped score is stored as it is. Only
						// without a range is it rounded to numaccuracy places.
						if (null != maxScore && null != minScore && null != atcs) {
							atcs = (BigDecimal) (atcs.compareTo(minScore) < 0 ? minScore : atcs);
							atcs = (BigDecimal) (atcs.compareTo(maxScore) > 0 ? maxScore : atcs);
							record.put("atcs", atcs);
						} else {
							atcs = null == atcs ? null
									: atcs.setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType());
							record.put("atcs", atcs);
						}
					} else {
						// 回退数据，直接取真实值
						record.put("batcs", adjRecObj.getBigDecimal("batcs", true));
						record.put("atv", atv);
						record.put("atcs", atcs);
					}
					// 获取上一角色的最后一次评估任务
					Long preEvalTaskId = APP_SERVICE.queryPreRoleLastTaskOfNextEval(taskId);
					if (null != preEvalTaskId && 0L != preEvalTaskId) {
						// 获取上级节点评估备注
						DynamicObject lastSubmitSumRecord = APP_SERVICE.querySumAreaEvalRecord(preEvalTaskId);
						if (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
							if (lastSubmitSumRecord != null) {
								if (isRollbacked) {
									// 退回的任务取已保存的说明
									record.put("ins", adjRecObj.getString("ins"));
								} else {
									record.put("ins", lastSubmitSumRecord.getString("eval"));
								}
							} else {
								record.put("ins", adjRecObj.getString("ins"));
							}
						} else {
							// 非待评估时，取保存的值添加到备注上
							record.put("ins", adjRecObj.getString("ins"));
						}
					} else {
						record.put("ins", adjRecObj.getString("ins"));
					}
					// Levels follow the same split: the object's current level for normal tasks
					// and the saved before and after levels for rolled-back tasks.
					if (!isRollbacked) {
						record.put("batcl", actEvalObj.getString("atcl"));
						record.put("atcl", actEvalObj.getString("atcl"));
					} else {
						record.put("batcl", adjRecObj.getString("batcl"));
						record.put("atcl", adjRecObj.getString("atcl"));
					}
				}
			}

			// 总评结果 获取最新的等级
			String oleStr = (String) record.get("atcl");
			// 获取等级对应的人数
			Integer levelStat = (Integer) levelStatMap.get(oleStr);
			if (null == levelStat) {
				levelStat = Integer.valueOf(0);
			}
			levelStatMap.put(oleStr, ++levelStat);
			record.put("taskstatus", taskStatus);
			recordList.add(record);
		}
		// 记录行数
		levelStatMap.put("total", recordList.size());
		// Sends the counts to the level-statistics panel; this is why a grid rebuild also resets
		// the level counters.
		LevelStatUtils.initLevelStat(this.getView(), null, levelStatMap);
		return recordList;
	}

	/**
	 * 
	 * 批量增行并设置初始化数据
	 * 
	 * @param recordList
	 */
	private void addEntryRowAndSetInitData(List<LinkedHashMap<String, Object>> recordList) {
		// 构造批量增行
		TableValueSetter vs = new TableValueSetter(new String[0]);
		if (recordList.isEmpty()) {
			return;
		}
		// The column set is the union of keys over all records in first-seen order, because
		// LinkedHashMap and LinkedHashSet keep insertion order. A record without a key gives a
		// null cell in that column.
		LinkedHashSet<String> allFields = new LinkedHashSet<String>();
		for (LinkedHashMap<String, Object> r : recordList) {
			allFields.addAll(r.keySet());
		}
		for (String field : allFields) {
			vs.addField(field, new Object[0]);
		}
		for (LinkedHashMap<String, Object> recordMap : recordList) {
			// Values are laid out in the same field order that was registered, so column i of
			// every row matches field i.
			Object[] rowValues = new Object[allFields.size()];
			int i = 0;
			for (String field : allFields) {
				rowValues[i++] = recordMap.get(field);
			}
			vs.addRow(rowValues);
		}
		int count = vs.getCount();
		if (count > 0) {
			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			// 删除原有数据
			model.deleteEntryData("entryentity");
			model.beginInit();
			// 批量增行保持行数据的顺序
			model.batchCreateNewEntryRow("entryentity", vs);
			model.endInit();
			this.getView().updateView("entryentity");
		}
	}

	/**
	 * 每次重新加载数据后，添加样式
	 */
	private void initCellFontColorAndEditable() {
		EntryGrid grid = this.getControl("entryentity");
		List<CellStyle> cellStyles = new ArrayList<>(10);
		DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
		// Styles are rebuilt for every row on each call and sent in one call to the grid.
		for (int i = 0; i < entity.size(); i++) {
			DynamicObject rowObj = (DynamicObject) entity.get(i);
			// 调整后分高于原总评分为绿色，低于原总评分为红色
			BigDecimal batcs = rowObj.getBigDecimal("batcs");
			BigDecimal atcs = rowObj.getBigDecimal("atcs");
			// A row with no before or no after score gets no score colour.
			if (batcs != null && atcs != null) {
				if (batcs.compareTo(atcs) < 0) {
					CellStyle cellStyle = new CellStyle();
					cellStyle.setFieldKey("atcs");
					cellStyle.setRow(i);
					cellStyle.setForeColor("#19994D");
					cellStyles.add(cellStyle);
				} else if (batcs.compareTo(atcs) > 0) {
					CellStyle cellStyle = new CellStyle();
					cellStyle.setFieldKey("atcs");
					cellStyle.setRow(i);
					cellStyle.setForeColor("#D80C1E");
					cellStyles.add(cellStyle);
				} else {
					// 相等时恢复默认颜色
					CellStyle cellStyle = new CellStyle();
					cellStyle.setFieldKey("atcs");
					cellStyle.setRow(i);
					cellStyle.setForeColor("#333333");
					cellStyles.add(cellStyle);
				}
			}
			FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum
					.getFlowRuTaskStatusByCode(rowObj.getString("taskstatus"));
			// Waiting and processing statuses share one status colour, and those rows stay
			// editable.
			if (FlowRuTaskStatusEnum.WAITING.equals(taskStatus)
					|| FlowRuTaskStatusEnum.PROCESSING.equals(taskStatus)) {
				CellStyle cellStyle = new CellStyle();
				cellStyle.setFieldKey("taskstatus");
				cellStyle.setRow(i);
				cellStyle.setForeColor("#FF5F1F");
				cellStyles.add(cellStyle);
			}
			if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)) {
				CellStyle cellStyle = new CellStyle();
				cellStyle.setFieldKey("taskstatus");
				cellStyle.setRow(i);
				cellStyle.setForeColor("#1BA854");
				cellStyles.add(cellStyle);
				// 状态为已评估：设置调整分、调整说明、调整后等级不可修改
				this.getView().setEnable(Boolean.FALSE, i, new String[] { "atv", "ins", "atcl" });
			}
			if (FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)) {
				CellStyle cellStyle = new CellStyle();
				cellStyle.setFieldKey("taskstatus");
				cellStyle.setRow(i);
				cellStyle.setForeColor("#FB2323");
				cellStyles.add(cellStyle);
				// 状态为已退回：设置调整分、调整说明、调整后等级不可修改
				this.getView().setEnable(Boolean.FALSE, i, new String[] { "atv", "ins", "atcl" });
			}
		}
		grid.setCellStyle(cellStyles);
	}

	/**
	 * 获取已分配任务清单
	 * @param parameter
	 * @return
	 */
	private List<Map<String, Object>> getTaskList(FormShowParameter parameter) {
		// 批量评估任务id
		Object batchTaskIdObj = parameter.getCustomParam("batchTaskId");
		// Without batchTaskId there are no tasks. Otherwise the id arrives as a String and is
		// parsed to a long, so a non-numeric value throws.
		if (batchTaskIdObj != null) {
			Long batchTaskId = Long.parseLong((String) batchTaskIdObj);
			List<String> taskStatus = Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
					FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.PROCESSED.getCode(),
					FlowRuTaskStatusEnum.RETURNED.getCode());
			String pageResource = (String) parameter.getCustomParam("status");
			// Pages opened with status "done" list only processed and returned tasks; otherwise
			// the open statuses waiting and processing are included as well.
			if (HRStringUtils.equals("done", pageResource)) {
				taskStatus = Arrays.asList(FlowRuTaskStatusEnum.PROCESSED.getCode(),
						FlowRuTaskStatusEnum.RETURNED.getCode());
			}
			// 按任务状态和当前处理人过滤
			QFilter taskStatusFilter = new QFilter("taskstatus", "in", taskStatus);
			// Restricts the tasks to those whose handler is the signed-in user. The maps returned
			// carry the taskId, actEvaObjId, iscotask and hosttask keys read elsewhere in this
			// class.
			taskStatusFilter.and("handler", "=", RequestContext.get().getCurrUserId());
			FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = new FlowRuSecondDomainService();
			return FLOW_RU_SECOND_DOMAIN_SERVICE.getBatchTaskDetails(batchTaskId, taskStatusFilter);
		}
		return new ArrayList<>(10);
	}

	/*
	 * 计算并回显 调整后分值和调整后等级
	 */
	private void calAtcsAndAtcl(BigDecimal atvNewValue, BigDecimal atvOldValue) {
		DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
		// 当前选择行
		int currentRow = this.getModel().getEntryCurrentRowIndex("entryentity");
		DynamicObject rowObj = (DynamicObject) entries.get(currentRow);
		// 任务id
		Long taskId = (Long) rowObj.getLong("flowrutask.id");
		// 被评估对象id
		Long actEvalObjId = (Long) rowObj.getLong("actevalobj.id");
		// 获取原始分
		BigDecimal batcsValue = rowObj.getBigDecimal("batcs");
		BigDecimal atcsValue = rowObj.getBigDecimal("atcs");
		ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
		// A cleared adjustment returns early, leaving the after score and level as they were.
		if (HRObjectUtils.isEmpty(atvNewValue)) {
			return;
		}
		// 获取可调整分值的上限下限值
		DynamicObject defnodeObj = APP_SERVICE.queryAdjustScoreByTaskId(taskId);
		// The lower and upper adjustment limits come from the node definition of the task. A value
		// outside them shows a tip and resets atv to zero; that reset is itself a change of atv.
		BigDecimal adjusetscorelowerlimit = defnodeObj.getBigDecimal("adjusetscorelowerlimit");
		BigDecimal adjustscoreuplimit = defnodeObj.getBigDecimal("adjustscoreuplimit");
		if (atvNewValue.compareTo(adjusetscorelowerlimit) < 0 || atvNewValue.compareTo(adjustscoreuplimit) > 0) {
			// 超出可调分值范围
			this.getView().showTipNotification(ResManager.loadKDString("调整值已超出可评分范围：{0}~{1}。",
					"EvaluateAdjustmentEdit_36", "opmc-epa-formplugin",
					new Object[] { adjusetscorelowerlimit, adjustscoreuplimit }));
			// 调整分重置为0
			this.getModel().setValue("atv", BigDecimal.ZERO, currentRow);
			return;
		}
		// 调整后分 = 原始分 + 调整分（调整分为0时取原始分）
		BigDecimal atcs = atvNewValue.compareTo(BigDecimal.ZERO) == 0 ? batcsValue : ActivityNoEvalCalUtils.add(batcsValue, atvNewValue);
		// 获取评估表 考核分值区间
		DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
		Long assessFormId = assessForm.getLong("id");
		// 分值上下限
		Tuple<BigDecimal, BigDecimal> scoreRange = ObjEvaluationUtils.initEvalScoreRange(assessForm, this.getView(), actEvalObjId, true);
		BigDecimal minScore = scoreRange.item1;
		BigDecimal maxScore = scoreRange.item2;
		// 超出区间赋值为极大和极小值
		if (null != atcs && null != maxScore && null != minScore) {
			if (atcs.compareTo(minScore) < 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。",
								"EvaluateAdjustmentEdit_37", "opmc-epa-formplugin", new Object[] { minScore, maxScore, minScore }));
				this.getModel().setValue("atcs", minScore, currentRow);
				atcs = minScore;
			}
			if (atcs.compareTo(maxScore) > 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。",
								"EvaluateAdjustmentEdit_37", "opmc-epa-formplugin", new Object[] { minScore, maxScore, maxScore }));
				this.getModel().setValue("atcs", maxScore, currentRow);
				atcs = maxScore;
			}
		}
		// The extension calculation runs on the clamped score before it is stored.
		atcs = ObjEvaluationUtils.extPointCalculateScore(this.getView(), atcs);
		this.getModel().setValue("atcs", atcs, currentRow);
		// 获取等级
		String actl = APP_SERVICE.calculateLevel(assessFormId, atcs);
		if (null != actl) {
			this.getModel().setValue("atcl", actl, currentRow);
		}
	}

	/**
	 * 获取已分配任务清单（已失效）
	 * @param parameter
	 * @return
	 */
	private List<Map<String, Object>> getExpiredTaskList(FormShowParameter parameter) {
		// 批量评估任务id
		Object batchTaskIdObj = parameter.getCustomParam("batchTaskId");
		// Queries only expired tasks of the batch and, unlike getTaskList, does not filter by
		// handler; preOpenForm uses this to choose its message.
		if (batchTaskIdObj != null) {
			ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
			Long batchTaskId = Long.parseLong((String) batchTaskIdObj);
			// 已失效任务
			QFilter taskStatusFilter = new QFilter("taskstatus", "in",
					Collections.singletonList(FlowRuTaskStatusEnum.EXPIRED.getCode()));
			return APP_SERVICE.getBatchTaskList(batchTaskId, taskStatusFilter);
		}
		return new ArrayList<>(10);
	}

}
