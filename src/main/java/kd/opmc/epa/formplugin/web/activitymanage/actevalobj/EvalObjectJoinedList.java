/*
 * Backs the list of evaluation objects already joined to one assessment activity, whose id arrives
 * as the custom parameter "activity" and limits every row shown. beforeDoOperation gates toolbar
 * operations: a completed activity blocks edits, a to-be-executed activity sends add operations to
 * a startup form, and otherwise each add operation opens a modal lookup list. closedCallBack
 * receives each lookup's selection, builds candidate epa_actevalobj rows with pre-generated ids,
 * runs them through a validate-only operation in preValidate, and hands the passing ids to a
 * background task through ActivityDispatchUtils. Success and failure counts reach that task's
 * close callback through the parent view's page cache. The ids just added are also kept in the
 * page cache and a distributed cache, so the next lookup can exclude them.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.business.task.ActivityAddActObjTask;
import kd.opmc.epa.business.task.ActivityAddNotJoinTask;
import kd.opmc.epa.business.task.StartUpActivityAddActObjectTask;
import kd.opmc.epa.formplugin.web.utils.ActivityDispatchUtils;
import kd.opmc.epa.formplugin.web.utils.ShowConfigTipsUtils;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.common.utils.OperationServiceUtil;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

/**
 * Every override calls super first, so EvalObjectInHandList's handling runs before this class adds
 * its own.
 */
public final class EvalObjectJoinedList extends EvalObjectInHandList {

	/**
	 * 日志
	 */
	private static final Log LOG = LogFactory.getLog(EvalObjectJoinedList.class);
	/**
	 * Parameter key under which syncAddActObject passes the validated assessment-object ids to
	 * ActivityAddNotJoinTask.
	 */
	private static final String NOT_JOIN_ACTOBJ = "notJoinIds";
	/** 新增评估对象（下级）界面关闭回调标识 */
	private static final String ADD_EVAL_JOINOBJ_CLOSE = "add_eval_joinobj_close";
	/** 批量变更评估组按钮编码 */
	private static final String CHANGE_GROUP = "changegroup";
	/** 变更评估组二次确认回调编号 */
	private static final String CHANGE_GROUP_CONFIRM = "CHANGE_GROUP_CONFIRM";
	/** 变更评估组-评估流程 */
	private static final String EPA_ACTIVITY_GROUP_FLOW_SINGLE = "epa_addassgroupflowsingle";
	/**
	 * These keys name the success and failure counts that the add paths write into the parent
	 * view's page cache and that the task close callbacks read back.
	 */
	private static final String SUCCESS_LIST = "success_list";
	private static final String FAILED_LIST = "faild_list";
	/** 新增评估对象回调标识 */
	private static final String ADD_PERFFILE_OBJ = "perffileobj";

	/** 【历史档案版本】添加评估对象-编码 */
	private static final String OP_ADD_FROM_PERFFILE_HIS = "addfromperfilehisv";
	/** 【履职档案历史版本】表单ID */
	private static final String PMD_PERFFILEHISV = "pmd_perffilehisv";

	/** 退回节点界面关闭回调标识 */
	private static final String EPA_BACKTONODE = "epa_backtonode";

	@Override
	public void setFilter(SetFilterEvent evt) {
		super.setFilter(evt);
		// The activity parameter is cast straight to Long, and the added filter limits the list to
		// rows of that one activity.
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		// 列表过滤
		List<QFilter> qFilters = evt.getQFilters();
		QFilter qFilter = new QFilter("activity", "=", activityId);
		qFilters.add(qFilter);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers the tbldel toolbar so that beforeItemClick receives its clicks.
		this.addItemClickListeners("tbldel");
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		final String operationKey = evt.getOperationKey();
		// Only delete and change-group clicks are checked here, and only against the status passed
		// in the form's custom parameters. beforeDoOperation checks again against the stored
		// activity.
		if ("deleteobj".equals(operationKey) || CHANGE_GROUP.equals(operationKey)) {
			String status = (String) this.getView().getFormShowParameter().getCustomParam("activitystatus");
			if (ActivityStatusEnum.COMPLETED.getValue().equals(status)) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("考核活动“已结束”，不支持此操作。", "EvalObjectJoinedList_0", "opmc-epa-formplugin"));
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		List<IListColumn> columns = args.getListColumns();
		// 动态修改标题
		for (IListColumn listColumn : columns) {
			// The data entity is passed with each startdate or enddate column to
			// ShowConfigTipsUtils. Only ListColumn instances are handled; other IListColumn kinds
			// keep their default caption.
			DynamicObject dy = this.getModel().getDataEntity();
			if (StringUtils.equals("startdate", listColumn.getListFieldKey())) {
				if (listColumn instanceof ListColumn) {
					ShowConfigTipsUtils.showListColumnTips((ListColumn) listColumn, "startdate", "epa_actevalobj", dy);
				}
			} else if (StringUtils.equals("enddate", listColumn.getListFieldKey())) {
				if (listColumn instanceof ListColumn) {
					ShowConfigTipsUtils.showListColumnTips((ListColumn) listColumn, "enddate", "epa_actevalobj", dy);
				}
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		// The status comes from the activity stored under the parent view's primary key, not from
		// the custom parameter, so the check reflects the saved record.
		BaseShowParameter showParameter = (BaseShowParameter) getView().getParentView().getFormShowParameter();
		Object pkId = showParameter.getPkId();
		AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
		DynamicObject activityDynObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(pkId);
		String activityStatus = activityDynObj.getString("activitystatus");
		// Every edit-type operation listed here is cancelled with an error once the activity is
		// completed. The return keeps the later branches from running.
		if (("addevalobj".equals(operateKey) || HRStringUtils.equals(operateKey, "addevaljoinobj")
				|| HRStringUtils.equals(operateKey, "changegroup") || HRStringUtils.equals(operateKey, "setresperson")
				|| HRStringUtils.equals(operateKey, "removeresperson") || HRStringUtils.equals(operateKey, "importdata")
				|| HRStringUtils.equals(operateKey, "assessexit") || HRStringUtils.equals(operateKey, "back_to_node")
				|| HRStringUtils.equals(operateKey, OP_ADD_FROM_PERFFILE_HIS))
				&& ActivityStatusEnum.COMPLETED.getValue().equals(activityStatus)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("考核活动“已结束”，不支持此操作。", "EvalObjectJoinedList_0", "opmc-epa-formplugin"));
			args.setCancel(true);
			return;
		}
		if ("addevalobj".equals(operateKey) || HRStringUtils.equals(operateKey, "addevaljoinobj")
				|| HRStringUtils.equals(operateKey, OP_ADD_FROM_PERFFILE_HIS)) {
			// 考核活动状态为待执行时，点击“添加评估对象”、“添加评估对象（下级）”一律弹出启动页面
			if (ActivityStatusEnum.TO_BE_EXECUTE.getValue().equals(activityStatus)) {
				long currUserId = RequestContext.get().getCurrUserId();
				String appId = this.getView().getFormShowParameter().getCheckRightAppId();
				// Checks the current user's permission item on epa_activity for the app that
				// opened this view before offering the startup form.
				boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, appId, "epa_activity", "1//K7E3YE3D6");
				if (!hasPermission) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("无“考核活动”的“启动”权限，请联系管理员。", "EvalObjectJoinedList_1", "opmc-epa-formplugin"));
					// Shows the notification, cancels the operation and returns without opening
					// the startup form.
					args.setCancel(true);
					return;
				}
				FormShowParameter show = new FormShowParameter();
				show.setFormId("epa_activitystartup");
				show.getOpenStyle().setShowType(ShowType.Modal);
				Long id = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
				show.setCustomParam("activity_id", id);
				// The callback id epa_activity routes the startup form's return to the
				// closedCallBack branch that saves the activity as executing.
				show.setCloseCallBack(new CloseCallBack(this, "epa_activity"));
				this.getView().showForm(show);
				// Cancels the original operation, so nothing is added until the startup form
				// returns.
				args.setCancel(true);
				return;
			}

			// 弹出增加评估对象界面
			if ("addevalobj".equals(operateKey)) {
				showJoinInForm();
			} else if (OP_ADD_FROM_PERFFILE_HIS.equals(operateKey)) {
				showJoinInFromPerffileHisForm();
			} else {
				showEvalNotJoinInForm();
			}

			// Cancelled because the lookup's close callback, not the operation itself, performs
			// the add.
			args.setCancel(true);
		} else if (HRStringUtils.equals(operateKey, CHANGE_GROUP)) {
			if (ActivityStatusEnum.COMPLETED.getValue().equals(activityStatus)) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("考核活动“已结束”，不支持此操作。", "EvalObjectJoinedList_0", "opmc-epa-formplugin"));
				args.setCancel(true);
				return;
			}
			
			// Reloads the selected rows from storage to read their activity status. With no
			// selection the method returns and the operation is not cancelled.
			DynamicObject[] evaluationObjects = getEvaluationObjects();
			if (ObjectUtils.isEmpty(evaluationObjects)) {
				return;
			}
			
			for (DynamicObject evaluationObj : evaluationObjects) {
				// Each selected object's activity.activitystatus is compared with
				// AssessStausEnum.Exited, and any match cancels the whole operation.
				activityStatus = evaluationObj.getString("activity.activitystatus");
				if (HRStringUtils.equals(activityStatus, AssessStausEnum.Exited.getStatus())) {
					String errMsg = ResManager.loadKDString("考核活动“已结束”，不支持此操作。", "EvalObjectJoinedList_0", 
							"opmc-epa-formplugin");
					this.getView().showErrorNotification(errMsg);
					args.setCancel(true);
					return;
				}

				// When the option systeminvoke is "true", the call is programmatic: no picker
				// opens and the operation runs. For a user click, the group picker opens on the
				// first row that passes and the loop ends there.
				String systemInvoke = op.getOption().getVariableValue("systeminvoke", "false");
				if (HRStringUtils.equals(systemInvoke, "true")) {
					continue;
				}
				
				changeGroup();
				args.setCancel(true);
				return;
			}
		}
		if (HRStringUtils.equals(operateKey, "back_to_node")) {
			DynamicObject[] evaluationObjects = getEvaluationObjects();
			// Rows with assessstaus 10 block the return at once: the tip is shown, the operation
			// is cancelled and the method returns.
			List<DynamicObject> evaUnStartList = Arrays.stream(evaluationObjects).filter(data -> data.getLong("assessstaus") == 10).collect(Collectors.toList());
			// Rows not flagged iscurperiod cancel the operation but do not return, so the next
			// check can still add its own tip.
			List<DynamicObject> evaNotCurPeriodList = Arrays.stream(evaluationObjects).filter(data -> !data.getBoolean("iscurperiod")).collect(Collectors.toList());
			// Rows whose assessnode id is 6 and whose nodestatus is "20" also cancel the
			// operation.
			List<DynamicObject> evaCalibPeriodList = Arrays.stream(evaluationObjects).filter(data -> data.getLong("assessnode.id") == 6 && HRStringUtils.equals("20", data.getString("nodestatus"))).collect(Collectors.toList());
			if (evaUnStartList.size() > 0) {
				final String errMsg = ResManager.loadKDString("考核状态为“未开始”的数据不支持退回操作，请重新选择。",
						"EvalObjectJoinedList_3", "opmc-epa-formplugin");
				this.getView().showTipNotification(errMsg);
				args.setCancel(true);
				return;
			}
			if (evaNotCurPeriodList.size() > 0) {
				final String errMsg = ResManager.loadKDString("存在非本周期的评估对象，请重新选择。",
						"EvalObjectJoinedList_4", "opmc-epa-formplugin");
				this.getView().showTipNotification(errMsg);
				args.setCancel(true);
			}
			if (evaCalibPeriodList.size() > 0) {
				final String errMsg = ResManager.loadKDString("存在已加入校准活动的数据，请重新选择。",
						"EvalObjectJoinedList_15", "opmc-epa-formplugin");
				this.getView().showTipNotification(errMsg);
				args.setCancel(true);
			}
		}
	}

	private DynamicObject[] getEvaluationObjects() {
		/* 当前考核对象列表选中行 */
		ListSelectedRowCollection selectedRows = getSelectedRows();
		// Primary keys of the selected rows are parsed from their string form into Long and
		// reloaded through the domain service. Callers then read fields such as
		// activity.activitystatus, assessstaus and assessnode from the returned objects.
		Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
				.map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
		ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = new ActivityEvaluationObjectDomainService();
		return EVALUATION_OBJECT_DOMAIN_SERVICE
				.queryEvaluationObjectById(Arrays.asList(evalObjectIdList));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		final String operateKey = args.getOperateKey();
		// A deletion only refreshes this list.
		if ("deleteobj".equals(operateKey)) {
			this.getView().invokeOperation("refresh");
		} else if ("removeresperson".equals(operateKey)) {
			// Notifies success on the parent view and refreshes this list, then sendFormAction
			// pushes this view's queued actions to the client.
			IListView view = (IListView) this.getView();
			IFormView parentView = view.getParentView();
			parentView.showSuccessNotification(ResManager.loadKDString("清除考核责任人成功", "EvalObjectJoinedList_5", "opmc-epa-formplugin"));
			view.invokeOperation("refresh");
			view.sendFormAction(this.getView());
		} else if (HRStringUtils.equals("back_to_node", operateKey)) {
			FormShowParameter show = new FormShowParameter();
			show.setCustomParam("activity", this.getView().getFormShowParameter().getCustomParam("activity"));
			show.setCustomParam("selectIds",Arrays.stream(this.getSelectedRows().getPrimaryKeyValues()).collect(Collectors.toList()));
			show.setFormId("epa_backnode");
			show.setCloseCallBack(new CloseCallBack(this, EPA_BACKTONODE));
			show.getOpenStyle().setShowType(ShowType.Modal);
			show.setCaption(ResManager
					.loadKDString("请选择处理人", "EvalObjectJoinedList_afterDoOperation_1", "opmc-epa-formplugin"));
			this.getView().showForm(show);
		} else {
			// All other operations refresh the parent's joined tab and the parent itself. The
			// parent's actions are then sent explicitly, because they were queued from this child
			// view.
			this.getView().getParentView().invokeOperation("refreshjoinedtab");
			this.getView().getParentView().invokeOperation("refresh");
			this.getView().sendFormAction(this.getView().getParentView());
		}
	}

	private void changeGroup() {
		IFormView parentView = getView().getParentView();// 考核活动单据视图
		// The objassessgroup F7 belongs to the parent activity form, not to this list.
		BasedataEdit control = (BasedataEdit) parentView.getControl("objassessgroup");
		Object pkValue = getView().getParentView().getModel().getDataEntity().getPkValue();

		// 获取考核活动所有参与评估组
		AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
		DynamicObject curActivity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(pkValue);
		DynamicObjectCollection assGroupsEntry = curActivity.getDynamicObjectCollection("assgroupentry");
		// Collects the ids of the assessment groups in the activity's assgroupentry, so the F7
		// offers only those groups.
		Set<Long> actGroupIdSet = assGroupsEntry.stream()
				.map(group -> group.getDynamicObject("assgroup").getLong("id"))
				.collect(Collectors.toSet());

		// 评估组F7仅显示活动参与的评估组
		List<QFilter> qFilters = new ArrayList<QFilter>(10);
		qFilters.add(new QFilter("id", "in", actGroupIdSet));
		control.setQFilters(qFilters);
		// Opens the F7 from code. sendFormAction delivers the click to the parent view, where the
		// control lives.
		control.click();
		getView().sendFormAction(parentView);
	}

	/**
	 * 弹出绩效档案列表，选择要添加的评估对象（排除已加入当前活动的档案）
	 */
	private void showJoinInForm() {
		ListShowParameter listShowParameter = new ListShowParameter();
		// Lookup over pmd_perffile, shown in the pmd_perff7list form as a 960x580 modal. The
		// pmd_perffile callback id routes the selection to checkEvalObjectAndSave.
		listShowParameter.setBillFormId("pmd_perffile");
		listShowParameter.setFormId("pmd_perff7list");
		listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("960");
		styleCss.setHeight("580");
		listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
		listShowParameter.setCloseCallBack(new CloseCallBack(this, "pmd_perffile"));
		listShowParameter.setLookUp(true);
		listShowParameter.setShowTitle(false);

		// 排除已加入的履职档案id（boid）
		final DynamicObject curActivity = getCurActivity();
		// 当前活动已加入的所有考核对象
		final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = new ActivityEvaluationObjectEntityService();
		// Loads every object already in this activity. Their perffile ids, minus zeros for objects
		// without a file, start the exclusion set.
		DynamicObject[] evalObjectArr = ACTIVITY_EVALUATION_OBJECT_ENTITY
				.queryEvaObjByActivityId(curActivity.getLong("id"));
		// 取到已加入的绩效档案id
		Set<Long> joinedVidSet = Arrays.stream(evalObjectArr).map(evalObject -> evalObject.getLong("perffile.id"))
				.filter(vid -> vid != 0).collect(Collectors.toSet());
		// 获取缓存中的考核对象id集合，将一并排除（例如先加入履职档案，再加入被考核人）
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("customRegion"));
		// The page cache is read first. The distributed cache is read only when the page cache is
		// empty, under "existIds" plus the activity id. Both hold the ids from the latest
		// checkEvalObjectAndSave, which stay until that add's close callback clears them.
		String existIdsStr = HRStringUtils.isEmpty(getView().getPageCache().get("existIds"))
				? cache.get("existIds" + getView().getFormShowParameter().getCustomParam("activity"))
				: getView().getPageCache().get("existIds");
		if (!HRStringUtils.isEmpty(existIdsStr)) {
			// The cache holds a JSON array of strings. Each element is turned back into Long
			// through its string form, so numeric and string elements both parse.
			List<Long> existPerfileIds = ((List<Object>) JSONObject.parseObject(existIdsStr, List.class)).stream()
					.map(data -> Long.valueOf(String.valueOf(data))).collect(Collectors.toList());
			joinedVidSet.addAll(existPerfileIds);
		}
		// 查询继续排除已加入履职档案的历史版本（boid相同，id不同）
		Set<Long> joinedBoidSet = new HashSet<>();
		// Maps version ids to their boid, so every version of an already joined file is excluded,
		// not just the joined one. Example: joined version id 1001 with boid 77 hides both 1001
		// and 1002 of boid 77.
		if (!joinedVidSet.isEmpty()) {
			HRBaseServiceHelper perffileHelper = new HRBaseServiceHelper("pmd_perffile");
			DynamicObject[] joinedPerffileArr = perffileHelper.queryOriginalArray("boid",
					new QFilter[] { new QFilter("id", "in", joinedVidSet) });
			joinedBoidSet = Arrays.stream(joinedPerffileArr).map(d -> d.getLong("boid")).collect(Collectors.toSet());
		}
		// Offers only current versions with archivesstatus "1" whose boid is not yet joined.
		listShowParameter.getListFilterParameter().getQFilters()
				.add(new QFilter("boid", "not in", joinedBoidSet));
		listShowParameter.getListFilterParameter().getQFilters()
				.add(new QFilter("iscurrentversion", "=", "1"));
		listShowParameter.getListFilterParameter().getQFilters()
				.add(new QFilter("archivesstatus", "=", "1"));

		// 只能在权限范围内考核对象
		final String appId = this.getView().getFormShowParameter().getCheckRightAppId();
		// 获取当前用户的权限
		QFilter dataRule = (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService",
				"getDataRule", new Object[] { RequestContext.get().getCurrUserId(), // 用户ID
						appId, // appid
						"pmd_perffile", // 实体名称
						"47150e89000000ac", // 权限ID
						new HashMap<>(16) });

		QFilter date_pmd = DataValidateServiceHelper.getDataRule("pmd_perffile", "47150e89000000ac", new HashMap<>(16));
		if (dataRule != null) {
			listShowParameter.getListFilterParameter().setFilter(dataRule);
		} else {
			listShowParameter.getListFilterParameter().setFilter(date_pmd);
		}

		// 关键字过滤的主数据字段
		this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "affiliateadminorg");
		this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "pmd_perffile");
		this.getView().cacheFormShowParameter();

		this.getView().showForm(listShowParameter);
	}

	/**
	 * 从履职档案历史版本中选择评估对象（排除已加入当前活动的档案）
	 */
	private void showJoinInFromPerffileHisForm() {
		ListShowParameter listShowParameter = new ListShowParameter();
		// Lookup over history versions. The OP_ADD_FROM_PERFFILE_HIS callback id routes the
		// selection to the branch that keeps one version per boid.
		listShowParameter.setBillFormId(PMD_PERFFILEHISV);
		listShowParameter.setFormId("pmd_perff7list");
		listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("960");
		styleCss.setHeight("580");
		listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
		listShowParameter.setCloseCallBack(new CloseCallBack(this, OP_ADD_FROM_PERFFILE_HIS));
		listShowParameter.setLookUp(true);
		listShowParameter.setShowTitle(false);

		// 查询当前有效版本的履职档案boid
		HRBaseServiceHelper perffileHelper = new HRBaseServiceHelper("pmd_perffile");
		// Starts from every boid that has a current version with archivesstatus "1", then removes
		// the boids already joined. The lookup shows only rows of the remaining boids.
		DynamicObject[] currentValidArr = perffileHelper.queryOriginalArray("boid",
				new QFilter[] { new QFilter("iscurrentversion", "=", "1"),
						new QFilter("archivesstatus", "=", "1") });
		Set<Long> validBoidSet = Arrays.stream(currentValidArr).map(d -> d.getLong("boid")).collect(Collectors.toSet());

		// 排除已加入的履职档案id（boid）
		final DynamicObject curActivity = getCurActivity();
		// When no activity is found, nothing is removed and every valid boid is offered.
		if (curActivity != null) {
			// 当前活动已加入的所有考核对象
			final ActivityEvaluationObjectEntityService activityEvalObjEntity = new ActivityEvaluationObjectEntityService();
			DynamicObject[] joinedEvalObjArr = activityEvalObjEntity
					.queryEvaObjByActivityId(curActivity.getLong("id"));
			// 取到已加入的履职档案id
			Set<Long> joinedVidSet = Arrays.stream(joinedEvalObjArr).map(o -> o.getLong("perffile.id"))
					.filter(vid -> vid != 0).collect(Collectors.toSet());
			// 查询继续排除已加入履职档案的历史版本（boid相同，id不同）
			if (!joinedVidSet.isEmpty()) {
				// Maps joined version ids to boids, so other versions of a joined file are removed
				// too.
				DynamicObject[] joinedPerffileArr = perffileHelper.queryOriginalArray("boid",
						new QFilter[] { new QFilter("id", "in", joinedVidSet) });
				Set<Long> joinedBoidSet = Arrays.stream(joinedPerffileArr).map(d -> d.getLong("boid"))
						.collect(Collectors.toSet());
				// 排除已加入的boid
				validBoidSet.removeAll(joinedBoidSet);
			}
		}
		// 仅显示剩余可选择的boid
		listShowParameter.getListFilterParameter().setFilter(new QFilter("boid", "in", validBoidSet));

		getView().showForm(listShowParameter);
	}

	private void showEvalNotJoinInForm() {
		ListShowParameter listShowParameter = new ListShowParameter();
		// Shows epa_actevalobjnotjoin in the generic bos_listf7 lookup, limited by the parent's
		// primary key passed as activity. The addevaljoinobj callback sends the chosen ids to
		// syncAddActObject.
		listShowParameter.setBillFormId("epa_actevalobjnotjoin");
		listShowParameter.setFormId("bos_listf7");
		listShowParameter.setCaption(ResManager.loadKDString("计划参与本周期", "EvalObjectJoinedList_6", "opmc-epa-formplugin"));
		listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("960");
		styleCss.setHeight("580");
		listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
		listShowParameter.setCloseCallBack(new CloseCallBack(this, "addevaljoinobj"));
		listShowParameter.setLookUp(true);
		listShowParameter.setShowTitle(false);
		listShowParameter.setCustomParam("activity", getView().getParentView().getModel().getDataEntity().getPkValue());
		this.getView().showForm(listShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// returnData is read once and used again after the try by the flow-change handling.
		Object returnData = closedCallBackEvent.getReturnData();
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = new ActivityEvaluationObjectEntityService();
		final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();

		final PerffileApplicationService PERF_FILE_APPLICATION_SERVICE = new PerffileApplicationService();

		final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
		try {
			// Routes on the callback id each child form was opened with.
			if ("pmd_perffile".equals(closedCallBackEvent.getActionId())) {
				if (returnData instanceof ListSelectedRowCollection) {
					ListSelectedRowCollection rowCollection = (ListSelectedRowCollection) returnData;
					Object[] perfFilePkArr = rowCollection.getPrimaryKeyValues();
					// The lookup's primary keys are cast directly to Long.
					List<Long> perfFiles = Arrays.asList(perfFilePkArr).stream().map(data -> (Long) data)
							.collect(Collectors.toList());

					// Loads the employee name and number, dates and archive status of the chosen
					// files, which become the perffile of each candidate.
					DynamicObject[] perfFileDynObjArr = PERF_FILE_APPLICATION_SERVICE
							.getPerffileListByIds(
									"employee.name,employee.empnumber,startdate,enddate,archivesstatus", perfFiles);
					// No older versions are dropped on this path, so an empty list is passed.
					checkEvalObjectAndSave(perfFileDynObjArr, "addevalobj", new ArrayList<>());
				}
			} else if (OP_ADD_FROM_PERFFILE_HIS.equals(closedCallBackEvent.getActionId())) {
				if (returnData instanceof ListSelectedRowCollection) {
					ListSelectedRowCollection rowCollection = (ListSelectedRowCollection) returnData;
					Object[] perfFilePkArr = rowCollection.getPrimaryKeyValues();
					List<Long> perfFiles = Arrays.asList(perfFilePkArr).stream().map(data -> (Long) data)
							.collect(Collectors.toList());
					DynamicObject[] perfFileDynObjArr = PERF_FILE_APPLICATION_SERVICE.getPerffileListByIds(
							"employee.name,employee.empnumber,startdate,enddate,archivesstatus,boid", perfFiles);
					// 一个绩效档案人员(boid)只能新增一个考核对象，同一人员选择多个历史版本时，仅新增id最大的那一条
					// 其余版本不参与该操作，计入提示信息
					Map<Long, DynamicObject> latestByBoid = new HashMap<>();
					List<DynamicObject> droppedOldVersions = new ArrayList<>();
					for (DynamicObject perfFile : perfFileDynObjArr) {
						long boid = perfFile.getLong("boid");
						DynamicObject prev = latestByBoid.get(boid);
						if (prev == null) {
							latestByBoid.put(boid, perfFile);
						} else if (perfFile.getLong("id") > prev.getLong("id")) {
							droppedOldVersions.add(prev);
							latestByBoid.put(boid, perfFile);
						} else {
							droppedOldVersions.add(perfFile);
						}
					}
					// The surviving rows follow HashMap iteration order, not the order they were
					// selected in.
					perfFileDynObjArr = latestByBoid.values().toArray(new DynamicObject[0]);
					checkEvalObjectAndSave(perfFileDynObjArr, OP_ADD_FROM_PERFFILE_HIS, droppedOldVersions);
				}
			} else if ("epa_activity".equals(closedCallBackEvent.getActionId())) {
				Map<String, Object> params = new HashMap<>(16);
				Map<String, Object> result = (Map<String, Object>) closedCallBackEvent.getReturnData();
				// A null return means the startup form closed without confirming, and the activity
				// is left unchanged.
				if (result == null) {
					return;
				}

				BaseShowParameter showParameter = (BaseShowParameter) this.getView().getParentView()
						.getFormShowParameter();
				Object pkId = showParameter.getPkId();
				DynamicObject activityDynObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(pkId);
				// The activity is saved as executing, with the current time as its startup date,
				// before any objects are added.
				activityDynObj.set("activitystatus", ActivityStatusEnum.EXECUTING.getValue());
				activityDynObj.set("startupdate", new Date());
				ASSESS_ACTIVITY_APPLICATION_SERVICE.updateActivityDynObj(activityDynObj);

				// A data value of "1" requests that StartUpActivityAddActObjectTask add objects
				// automatically. Its auto_add_evaluation_objects completion is handled in the
				// final else. Any other value only shows a success tip and refreshes.
				if (HRStringUtils.equals((String) result.get("data"), "1")) {
					params.put("activity_id", activityId);
					// 启动考核活动之后。任务
					ActivityDispatchUtils.dispatch(this, params, StartUpActivityAddActObjectTask.class.getName(),
							ResManager.loadKDString("添加评估对象", "EvalObjectJoinedList_7", "opmc-epa-formplugin"), true,
							"auto_add_evaluation_objects");
				} else {
					this.getView().showSuccessNotification(
							ResManager.loadKDString("启动成功。", "EvalObjectJoinedList_8", "opmc-epa-formplugin"));
					this.getView().invokeOperation("refresh");
				}
			} else if (!"auto_add_evaluation_objects".equals(closedCallBackEvent.getActionId())) {
				// Every callback id except auto_add_evaluation_objects reaches this branch. Ids
				// not matched inside it do nothing within the try.
				if ("addevaljoinobj".equals(closedCallBackEvent.getActionId())) {
					if (closedCallBackEvent.getReturnData() != null) {
						// Turns the rows picked in the not-joined list into primary keys for
						// syncAddActObject, which validates them and dispatches the task.
						Object[] objIds = ((ListSelectedRowCollection) closedCallBackEvent.getReturnData()).stream()
								.map(ListSelectedRow::getPrimaryKeyValue).toArray();
						syncAddActObject(activityId, objIds);
					}
				} else if (HRStringUtils.equals(EPA_BACKTONODE, closedCallBackEvent.getActionId())) {
					this.getView().invokeOperation("refresh");
				}
			} else {
				List<Long> activityIds = new ArrayList<>();
				activityIds.add(activityId);
				// After an automatic add, counts the activity's objects to report the result.
				Map<Long, ActObjStatBo> actObjStatMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE
						.countActObjStatusByActivityIds(activityIds);
				// 查询一下看是否有缓存
				DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
						.getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("customRegion"));
				// If the distributed cache holds a non-empty value under the bare activity id,
				// nothing is reported. The return also skips the flow-change handling below.
				if (!StringUtils.isEmpty(cache.get(activityId + ""))) {
					return;
				}
				// 缓存中没有时提示添加结果
				ActObjStatBo actObjStatBo = actObjStatMap.get(activityId);
				// The total is shown as both the data count and the success count. A missing
				// statistic shows 0.
				int all = actObjStatBo == null ? 0 : actObjStatBo.getAll();
				final String title = ResManager.loadKDString("数据总条数：{0}，成功添加：{1}。",
						"EvalObjectJoinedList_9", "opmc-epa-formplugin", all, all);
				this.getView().showMessage(title, (String) this.getView().getFormShowParameter().getCustomParam("errorMessage"), MessageTypes.Default);
				// 刷新
				this.getView().invokeOperation("refresh");
			}
		} catch (Exception e) {
			// Any failure in the routing above is rethrown as a system-error KDBizException that
			// wraps the cause.
			throw new KDBizException(e, BosErrorCode.systemError);
		}
		// 变更评估组-评估流程
		Map<String, Object> returnMap = getReturnMap(returnData);
		// Only a Map return value continues. Null and non-Map returns, such as lookup selections,
		// stop here.
		if (returnMap == null) {
			return;
		}
		
		// confirm_add is invoked for every Map return, whatever the callback id, before the branch
		// below is chosen.
		this.getView().invokeOperation("confirm_add");
		// For a flow change, the currently selected rows are reloaded, updated with the returned
		// workflow and saved before the list refreshes.
		if (StringUtils.equals(closedCallBackEvent.getActionId(), EPA_ACTIVITY_GROUP_FLOW_SINGLE)) {
			DynamicObject[] evaluationObjects = getEvaluationObjects();
			if (ObjectUtils.isEmpty(evaluationObjects)) {
				return;
			}
			
			updateEvalObjFlowInfo(returnMap, evaluationObjects);
			ACTIVITY_EVALUATION_OBJECT_ENTITY.save(evaluationObjects);
			this.getView().showSuccessNotification(
					ResManager.loadKDString("变更成功", "EvalObjectJoinedList_10", "opmc-epa-formplugin"));
			this.getView().invokeOperation("refresh");
		} else if ("addevalobj".equals(closedCallBackEvent.getActionId())) {
			this.getView().getParentView().invokeOperation("refresh");
			this.getView().invokeOperation("refresh");
		} else if (ADD_PERFFILE_OBJ.equals(closedCallBackEvent.getActionId())) {
			IFormView parentView = this.getView().getParentView();
			// Both keys must already be in the parent page cache, as checkEvalObjectAndSave writes
			// them, because parseLong throws on a missing value.
			Long failedCount = Long.parseLong(parentView.getPageCache().get(FAILED_LIST));
			Long successCount = Long.parseLong(parentView.getPageCache().get(SUCCESS_LIST));
			String title = null;
			if (failedCount > 0) {
				if (successCount > 0) {
					title = ResManager.loadKDString("数据总条数：{0}，添加成功：{1}，失败：{2}。",
							"EvalObjectJoinedList_11", "opmc-epa-formplugin",
							parentView.getPageCache().get("all"), parentView.getPageCache().get(SUCCESS_LIST),
							parentView.getPageCache().get(FAILED_LIST));
				} else {
					title = ResManager.loadKDString("共选择数据条数：{0}，失败：{1}。",
							"EvalObjectJoinedList_16", "opmc-epa-formplugin",
							parentView.getPageCache().get("all"), parentView.getPageCache().get(FAILED_LIST));
				}
			} else {
				title = ResManager.loadKDString("数据总条数：{0}，成功添加：{1}。",
						"EvalObjectJoinedList_9", "opmc-epa-formplugin",
						parentView.getPageCache().get("all"), parentView.getPageCache().get(SUCCESS_LIST));
			}
			// Closing the message goes to confirmCallBack with ADD_OBJFINISH_CALLBACK, which
			// refreshes the list.
			this.getView().showMessage(title, parentView.getPageCache().get("errorMessage"), MessageTypes.Default,
					new ConfirmCallBackListener("ADD_OBJFINISH_CALLBACK", this));
			// Clears the existIds exclusions in both caches once the add has completed, so later
			// lookups rely only on the stored objects.
			this.getView().getPageCache().put("existIds", "");
			DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
					.getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("customRegion"));
			cache.put("existIds" + this.getView().getFormShowParameter().getCustomParam("activity"), "");
		} else if (ADD_EVAL_JOINOBJ_CLOSE.equals(closedCallBackEvent.getActionId())) {
			// The same summary is built for syncAddActObject's task, shown without a confirm
			// callback and followed by an immediate refresh.
			IFormView parentView = this.getView().getParentView();
			Long failedCount = Long.parseLong(parentView.getPageCache().get(FAILED_LIST));
			Long successCount = Long.parseLong(parentView.getPageCache().get(SUCCESS_LIST));
			String title = null;
			if (failedCount > 0) {
				if (successCount > 0) {
					title = ResManager.loadKDString("数据总条数：{0}，添加成功：{1}，失败：{2}。",
							"EvalObjectJoinedList_11", "opmc-epa-formplugin", parentView.getPageCache().get("all"),
							parentView.getPageCache().get(SUCCESS_LIST), parentView.getPageCache().get(FAILED_LIST));
				} else {
					title = ResManager.loadKDString("共选择数据条数：{0}，失败：{1}。",
							"EvalObjectJoinedList_16", "opmc-epa-formplugin", parentView.getPageCache().get("all"),
							parentView.getPageCache().get(FAILED_LIST));
				}
			} else {
				title = ResManager.loadKDString("数据总条数：{0}，成功添加：{1}。",
						"EvalObjectJoinedList_9", "opmc-epa-formplugin", parentView.getPageCache().get("all"),
						parentView.getPageCache().get(SUCCESS_LIST));
			}
			this.getView().showMessage(title, parentView.getPageCache().get("errorMessage"), MessageTypes.Default);
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 * 确认回调
	 *
	 * @param messageBoxClosedEvent
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Only the add-finished message triggers a refresh. Other callback ids are left to the
		// parent class.
		if ("ADD_OBJFINISH_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())) {
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 * 同步添加考核对象
	 * 
	 * @param activityId 考核活动id
	 * @param objIds     考核对象id
	 */
	private void syncAddActObject(Long activityId, Object[] objIds) {
		// An empty selection returns without validating or dispatching a task.
		if (objIds == null || objIds.length == 0) {
			return;
		}
		List<Long> objIdsList = Arrays.stream(objIds).map(id -> (Long) id).collect(Collectors.toList());
		DynamicObject curActivityDynObj = getCurActivity();
		// Candidates are built from the loaded assessment objects, so their count sets how many
		// ids are generated.
		DynamicObject[] assessObjs = new AssessObjectApplicationService().queryAllObjByIds(objIdsList);

		MainEntityType entityType = EntityMetadataCache.getDataEntityType("epa_actevalobj");
		// Ids are generated before validation, so each error's primary key can be mapped back to
		// the assessment object it came from.
		long[] generatedIds = ORM.create().genLongIds("epa_actevalobj", assessObjs.length);

		Map<Long, Long> entityIdToObjId = new HashMap<>(assessObjs.length);
		DynamicObject[] preEntities = new DynamicObject[assessObjs.length];

		for (int i = 0; i < assessObjs.length; i++) {
			preEntities[i] = new DynamicObject(entityType);
			preEntities[i].set("id", generatedIds[i]);
			preEntities[i].set("activity", curActivityDynObj);
			preEntities[i].set("perffile", assessObjs[i].getDynamicObject("perfile"));
			preEntities[i].set("assgroup", assessObjs[i].getDynamicObject("assgroup"));
			preEntities[i].set("employee", assessObjs[i].getDynamicObject("employee"));
			
			entityIdToObjId.put(generatedIds[i], assessObjs[i].getLong("id"));
		}

		// Runs addevaljoinobj in validate-only mode, so nothing is saved here.
		OperationResult opResult = preValidate(preEntities, "addevaljoinobj");
		String errorMessage = "";
		List<Long> successObjIds;
		
		// A null or successful result counts every selected id as passing.
		if (opResult != null && !opResult.isSuccess()) {
			Set<Object> errorPkIdSet = new HashSet<>();
			List<IOperateInfo> allErrors = opResult.getAllErrorOrValidateInfo();
			StringBuilder errorDetail = new StringBuilder();
			
			if (allErrors != null) {
				for (IOperateInfo error : allErrors) {
					Object pkValue = error.getPkValue();
					if (pkValue != null) {
						// Error primary keys are converted to Long through their string form so
						// they match the generated ids.
						errorPkIdSet.add(Long.valueOf(pkValue.toString()));
					}
					// Messages are joined with newlines while the text is under 2000 characters.
					// The length is checked before each append, so the final text can exceed 2000
					// by the last message.
					if (error.getMessage() != null && errorDetail.length() < 2000) {
						if (errorDetail.length() > 0) {
							errorDetail.append("\n");
						}
						errorDetail.append(error.getMessage());
					}
				}
			}
			
			successObjIds = new ArrayList<>();
			// The passing ids are those whose candidate has no error, kept in candidate order.
			for (int i = 0; i < preEntities.length; i++) {
				long entityId = preEntities[i].getLong("id");
				if (!errorPkIdSet.contains(entityId)) {
					Long objId = entityIdToObjId.get(entityId);
					if (objId != null) {
						successObjIds.add(objId);
					}
				}
			}
			
			if (errorDetail.length() > 0) {
				errorMessage = errorDetail.toString();
			} else {
				// Falls back to the result's overall message when no per-row message was
				// collected.
				errorMessage = opResult.getMessage();
			}
		} else {
			successObjIds = objIdsList;
		}
		
		// Failures are counted against the selected ids. Example: 5 selected with 2 rejected gives
		// success 3, failed 2 and all 5.
		int failedCount = objIds.length - successObjIds.size();
		Map<String, Object> params = new HashMap<>(16);
		Map<String, String> result = new HashMap<>(16);
		params.put("activity_id", activityId);
		params.put(NOT_JOIN_ACTOBJ, successObjIds);
		result.put(SUCCESS_LIST, String.valueOf(successObjIds.size()));
		result.put(FAILED_LIST, String.valueOf(failedCount));
		result.put("all", String.valueOf(objIds.length));
		result.put("errorMessage", errorMessage);
		// The counts go into the parent page cache before dispatch, because the
		// ADD_EVAL_JOINOBJ_CLOSE callback reads them from there.
		this.getView().getParentView().getPageCache().put(result);
		try {
			// ActivityAddNotJoinTask receives only the passing ids, and its close callback id is
			// ADD_EVAL_JOINOBJ_CLOSE.
			ActivityDispatchUtils.dispatch(this, params, ActivityAddNotJoinTask.class.getName(),
					ResManager.loadKDString("添加评估对象", "EvalObjectJoinedList_7", "opmc-epa-formplugin"), true,
					ADD_EVAL_JOINOBJ_CLOSE);
		} catch (Exception e) {
			throw new KDBizException(e, BosErrorCode.systemError);
		}
	}

	/**
	 * 获取当前活动实体
	 */
	private DynamicObject getCurActivity() {
		// Reloads the activity named by this view's activity parameter on every call.
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
		return ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
	}

	/**
	 * 考核对象校验
	 *
	 * @param entities    实体
	 * @param operationKey 操作key
	 * @return 校验结果
	 */
	private OperationResult preValidate(DynamicObject[] entities, String operationKey) {
		// Runs the operation locally with the functional-right and data-permission checks turned
		// off and onlyvalidate set, so only the validators' outcome comes back. Callers treat a
		// null result as success.
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");  // 跳过功能权限校验
		option.setVariableValue("skipCheckDataPermission", "true"); // 跳过数据权限校验
		option.setVariableValue("onlyvalidate", "true"); // 仅校验，不保存
		return OperationServiceUtil.localInvokeOperation(entities, operationKey, option);
	}

	/**
	 * 检查考核对象并保存
	 *
	 * @return true
	 */
	private boolean checkEvalObjectAndSave(DynamicObject[] perfFileDynObjArr, String opKey,
			List<DynamicObject> droppedOldVersions) {
		// An empty selection returns true without dispatching a task or touching the caches.
		if (perfFileDynObjArr == null || perfFileDynObjArr.length == 0) {
			return true;
		}

		DynamicObject curActivityDynObj = getCurActivity();
		List<Long> perffileIds = Arrays.stream(perfFileDynObjArr).map(data -> data.getLong("id"))
				.collect(Collectors.toList());
		
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("epa_actevalobj");
		// Missing metadata aborts before any ids are generated.
		if (entityType == null) {
			throw new KDBizException(String.format("无法获取实体元数据：%s", "epa_actevalobj"));
		}
		
		long[] generatedIds = ORM.create().genLongIds("epa_actevalobj", perfFileDynObjArr.length);
		Map<Long, Long> entityIdToPerffileId = new HashMap<>(perfFileDynObjArr.length);
		
		DynamicObject[] preEntities = new DynamicObject[perfFileDynObjArr.length];
		// Candidates carry only the activity and perffile. opKey selects which operation's
		// validators run.
		for (int i = 0; i < perfFileDynObjArr.length; i++) {
			preEntities[i] = new DynamicObject(entityType);
			preEntities[i].set("id", generatedIds[i]);
			preEntities[i].set("activity", curActivityDynObj);
			preEntities[i].set("perffile", perfFileDynObjArr[i]);
			entityIdToPerffileId.put(generatedIds[i], perfFileDynObjArr[i].getLong("id"));
		}
		
		// Validation mirrors syncAddActObject: error primary keys are mapped back through
		// entityIdToPerffileId, and messages are capped the same way.
		OperationResult opResult = preValidate(preEntities, opKey);
		String errorMessage = "";
		List<Long> successPerffileIds;
		
		if (opResult != null && !opResult.isSuccess()) {
			Set<Object> errorPkIdSet = new HashSet<>();
			List<IOperateInfo> allErrors = opResult.getAllErrorOrValidateInfo();
			StringBuilder errorDetail = new StringBuilder();
			
			if (allErrors != null) {
				for (IOperateInfo error : allErrors) {
					Object pkValue = error.getPkValue();
					if (pkValue != null) {
						errorPkIdSet.add(Long.valueOf(pkValue.toString()));
					}
					if (error.getMessage() != null && errorDetail.length() < 2000) {
						if (errorDetail.length() > 0) {
							errorDetail.append("\n");
						}
						errorDetail.append(error.getMessage());
					}
				}
			}
			
			successPerffileIds = new ArrayList<>();
			for (int i = 0; i < preEntities.length; i++) {
				long entityId = preEntities[i].getLong("id");
				if (!errorPkIdSet.contains(entityId)) {
					Long perffileId = entityIdToPerffileId.get(entityId);
					if (perffileId != null) {
						successPerffileIds.add(perffileId);
					}
				}
			}
			
			if (errorDetail.length() > 0) {
				errorMessage = errorDetail.toString();
			} else {
				errorMessage = opResult.getMessage();
			}
		} else {
			successPerffileIds = perffileIds;
		}
		
		int failedCount = perfFileDynObjArr.length - successPerffileIds.size();
		int totalCount = perfFileDynObjArr.length;
		// Each dropped older version adds a line naming the employee and employee number after any
		// validation messages. It also counts toward both the failed and the total figures.
		// Example: 4 selected rows collapse to 3 by boid, and 1 is rejected: success 2, failed
		// 1+1=2, total 3+1=4.
		if (droppedOldVersions != null && !droppedOldVersions.isEmpty()) {
			StringBuilder finalErrorBuilder = new StringBuilder(errorMessage);
			for (DynamicObject dropped : droppedOldVersions) {
				if (finalErrorBuilder.length() > 0) {
					finalErrorBuilder.append("\n");
				}
				String empName = dropped.getString("employee.name");
				String empNumber = dropped.getString("employee.empnumber");
				finalErrorBuilder.append(ResManager.loadKDString(
						"{0}（{1}）：同一绩效档案选择了多个历史版本，仅保留最新版本，旧版本未添加。",
						"EvalObjectJoinedList_checkEvalObjectAndSave_1",
						"opmc-epa-formplugin",
						empName, empNumber));
			}
			errorMessage = finalErrorBuilder.toString();
			failedCount += droppedOldVersions.size();
			totalCount += droppedOldVersions.size();
		}
		
		// Only passing perffile ids are recorded. The distributed entry is stored with a timeout
		// of 600, and the page entry stays until the close callback clears it.
		List<String> existPerfileIds = successPerffileIds.stream().map(String::valueOf).collect(Collectors.toList());
		
		if (existPerfileIds.size() > 0) {
			String json = JSON.toJSONString(existPerfileIds);
			this.getView().getPageCache().put("existIds", json);
			DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
					.getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("customRegion"));
			cache.put("existIds" + this.getView().getFormShowParameter().getCustomParam("activity"), json, 600);
		}
		
		IFormView parentView = this.getView().getParentView();
		Map<String, String> result = new HashMap<>();
		result.put(SUCCESS_LIST, String.valueOf(successPerffileIds.size()));
		result.put(FAILED_LIST, String.valueOf(failedCount));
		result.put("all", String.valueOf(totalCount));
		result.put("errorMessage", errorMessage);
		// Results go into the parent page cache, which the ADD_PERFFILE_OBJ callback reads, and
		// into the parent's custom parameters.
		this.getView().getParentView().getPageCache().put(result);
		parentView.getFormShowParameter().getCustomParams().putAll(result);
		try {
			Map<String, Object> params = new HashMap<>(16);
			params.put("activity_id", curActivityDynObj.getLong("id"));
			params.put(SUCCESS_LIST, successPerffileIds);
			params.put("opKey", opKey);
			// ActivityAddActObjTask receives the passing ids and the opKey. Its close callback id
			// is ADD_PERFFILE_OBJ.
			ActivityDispatchUtils.dispatch(this, params, ActivityAddActObjTask.class.getName(),
					ResManager.loadKDString("添加评估对象", "EvalObjectJoinedList_7", "opmc-epa-formplugin"), true,
					ADD_PERFFILE_OBJ);
		} catch (Exception e) {
			throw new KDBizException(e, BosErrorCode.systemError);
		}
		return true;
	}

	/**
	 * 获取返回参数
	 * 
	 * @param returnData 返回数据
	 * @return Map<String, Object>
	 */
	private Map<String, Object> getReturnMap(Object returnData) {
		// Returns the value as a Map only when it is one. Null and any other type give null, which
		// stops closedCallBack.
		if (returnData == null) {
			return null;
		}

		Map<String, Object> result;
		if (returnData instanceof Map) {
			result = (Map<String, Object>) returnData;
		} else {
			return null;
		}
		return result;
	}

	/**
	 * 更新考核对象【考核流程】
	 * 
	 * @param returnMap 返回参数
	 * @param evaluationObjects 考核对象
	 */
	private void updateEvalObjFlowInfo(Map<String, Object> returnMap, DynamicObject[] evaluationObjects) {
		for (DynamicObject evaluationObj : evaluationObjects) {
			String activityStatus = evaluationObj.getString("activity.activitystatus");
			String assessStatus = evaluationObj.getString("assessstaus");
			// Only objects whose activity is to be executed or executing and whose assessstaus
			// equals JOINED are changed; the others keep their flow.
			if (isExecute(activityStatus)
					&& HRStringUtils.equals(AssessStausEnum.JOINED.getStatus(), assessStatus)) {
				// The first value in returnMap is taken as the chosen workflow's key.
				evaluationObj.set("evalflow", returnMap.values().toArray()[0]);
				DynamicObjectCollection evalFlowEntry = evaluationObj.getDynamicObjectCollection("evalflowentry");
				// Cleared before refilling so no rows from the previous flow remain. Each
				// entryentity row of the workflow becomes one entry carrying its flowdefproc.
				evalFlowEntry.clear();
				final WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = new WorkFlowEntityService();
				DynamicObject workflow = WORK_FLOW_ENTITY_SERVICE.loadSingle(returnMap.values().toArray()[0]);
				DynamicObjectCollection workflowDynamicObjectCollection = workflow.getDynamicObjectCollection("entryentity");
				for (DynamicObject workflowDy : workflowDynamicObjectCollection) {
					DynamicObject evalFlow = evalFlowEntry.addNew();
					evalFlow.set("evalflowdef", workflowDy.getLong("flowdefproc"));
				}
			}
		}
	}

	private boolean isExecute(String activityStatus) {
		// True only for the to-be-executed and executing activity states.
		return HRStringUtils.equals(ActivityStatusEnum.TO_BE_EXECUTE.getValue(), activityStatus)
				|| HRStringUtils.equals(ActivityStatusEnum.EXECUTING.getValue(), activityStatus);
	}

}
