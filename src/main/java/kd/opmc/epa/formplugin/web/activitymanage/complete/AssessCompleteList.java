/*
 * Shows the completed evaluation objects of the assessment activity whose id arrives as the
 * "activity" custom parameter, and lets the user end that activity. The "complete" operation is
 * validated in beforeDoOperation, which opens a confirm dialog; confirmCallBack then checks
 * permission and ends and files the activity in its own transaction. beforeCreateListColumns must
 * run before packageData: it sets isSum, isContainSum and isMpgenway and may insert two dynamic
 * text columns. packageData fills those columns from the score and level fields that the custom
 * data provider loads and formats, using levelMap, which beforePackageData builds.
 */
package kd.opmc.epa.formplugin.web.activitymanage.complete;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.process.ProcessExecuteApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.hbss.enums.CycleTypeEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ListUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

public final class AssessCompleteList extends EvalObjBaseList {
	private static Log LOGGER = LogFactory.getLog(AssessCompleteList.class);
	/**
	 * Maps a level's seq, as a string, to its level name for the summary level set of the
	 * activity's assessment form. beforePackageData fills it and
	 * setFormattedValueBasedOnContainSum reads it.
	 */
	private Map<String, String> levelMap = new ConcurrentHashMap(16);
	/**
	 * True when the workflow has no shown evaluation-process or target-formulation node. It stays
	 * false until beforeCreateListColumns sets it.
	 */
	private Boolean isSum = false;
	/**
	 * True when the workflow has a shown performance-summary node; set in beforeCreateListColumns.
	 */
	private Boolean isContainSum = false;
	/**
	 * Copied from the activity's mpgenway. The sop/lop branch is used only when this equals "1",
	 * ignoring case.
	 */
	private String isMpgenway = "1";

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		ListUtils.filterContainerInit(this.getView(), args);
	}

	@Override
	public void setFilter(SetFilterEvent evt) {
		// Appends one condition to the filters already present: status completed AND activity
		// equal to the page's activity id, so only that activity's completed objects are listed.
		super.setFilter(evt);
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		List<QFilter> qFilters = evt.getQFilters();
		QFilter qFilter = new QFilter("assessstaus", "=", AssessStausEnum.COMPLETED.getStatus());
		qFilter.and(new QFilter("activity", "=", activityId));
		qFilters.add(qFilter);
	}

	/**
	 * 操作的校验
	 *
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		// Only the "complete" operation is checked here; every other operation passes through
		// unchanged.
		if ("complete".equals(operateKey)) {
			Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
			AssessActivityApplicationService assessActivityService = new AssessActivityApplicationService();
			DynamicObject activity = assessActivityService.queryOne(activityId);
			// 1、考核活动状态必须为执行中--校验（状态必须为活动状态，考核活动才能结束）
			boolean ref = assessActivityService.checkEndAssessStatus(activityId);
			ActivityEvaluationObjectApplicationService activityEvalObjService = new ActivityEvaluationObjectApplicationService();
			// The checks run in order and the first match wins. A non-executing status cancels,
			// unfinished objects cancel, and otherwise one of two confirm dialogs opens with
			// callback id "complete".
			if (!ActivityStatusEnum.EXECUTING.getValue().equals(activity.getString("activitystatus"))) {
				this.getView().showTipNotification(ResManager
						.loadKDString("状态为“执行中”的考核活动才能结束。", "AssessCompleteList_0", "opmc-epa-formplugin"));
				args.setCancel(true);
			} else // 2、考核活动中不能存在未完成考核的评估对象
			if (ref) {
				this.getView().showTipNotification(ResManager
						.loadKDString("考核活动中存在未完成考核的评估对象，不支持结束。", "AssessCompleteList_1", "opmc-epa-formplugin"));
				args.setCancel(true);
			}
			// 3、判断是否存在评估对象--没有就提示是否结束
			else if (!activityEvalObjService.isExistsEvalObj(
					(Long) this.getView().getFormShowParameter().getCustomParam("activity"))) {
				this.getView().showConfirm(
						ResManager.loadKDString("考核活动中没有参与考核的评估对象，确定结束？",
								"AssessCompleteList_2", "opmc-epa-formplugin"),
						MessageBoxOptions.OKCancel, ConfirmTypes.Default,
						new ConfirmCallBackListener("complete", this));
			} else {
				// 4、提示是否结束--需要确认
				this.getView().showConfirm(
						ResManager.loadKDString(
								"考核活动将结束，未归档的评估对象将自动归档，确定结束？",
								"AssessCompleteList_13", "opmc-epa-formplugin"),
						MessageBoxOptions.OKCancel, ConfirmTypes.Default,
						new ConfirmCallBackListener("complete", this));
			}
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		String key = eventArgs.getOperateKey();
		// After "file", the list is refreshed so the rows reflect the new state.
		if (HRStringUtils.equals(key, "file")) {
			this.getView().invokeOperation("refresh");
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String actionId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult resultValue = messageBoxClosedEvent.getResult();
		long currUserId = RequestContext.get().getCurrUserId();
		String appId = this.getView().getFormShowParameter().getCheckRightAppId();
		// The permission item id is passed exactly as written, for the "epa_activity" entity and
		// the app this page checks rights against.
		boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, appId, "epa_activity", "37LTQSOQE94P");
		// Runs for every confirm callback, before the action id or button is examined. A user
		// without the right therefore gets the error even after pressing Cancel.
		if (!hasPermission) {
			this.getView().showErrorNotification(ResManager
					.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。", "AssessCompleteList_4", "opmc-epa-formplugin"));
			return;
		}
		if (HRStringUtils.equals(actionId, "complete") && MessageBoxResult.Yes.equals(resultValue)) {
			// Runs "complete_confirm" with the variable systeminvoke set to "true" before the
			// activity is ended.
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("systeminvoke", "true");
			this.getView().invokeOperation("complete_confirm", operateOption);
			Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
			// requiresNew opens a separate transaction for ending and then filing the activity.
			// Any exception marks it for rollback and is rethrown as a KDBizException with
			// systemError. close in finally ends the transaction either way. The refresh and
			// success message run only if nothing was thrown.
			TXHandle txHandle = TX.requiresNew();
			try {
				AssessActivityApplicationService assessActivityService = new AssessActivityApplicationService();
				assessActivityService.endActivity(activityId);
				assessActivityService.fileActivity(activityId);
			} catch (Exception exp) {
				txHandle.markRollback();
				throw new KDBizException(exp, BosErrorCode.systemError, new Object[0]);
			} finally {
				txHandle.close();
			}
			this.getView().invokeOperation("refresh");
			this.getView().showSuccessNotification(
					ResManager.loadKDString("结束成功", "AssessCompleteList_5", "opmc-epa-formplugin"));

		}
	}

	/**
	 * 格式化得分列
	 * 
	 * @param args
	 */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		ActEvalObjManageApplicationService actEvalObjManageService = new ActEvalObjManageApplicationService();
		PerfSumResultSetBo scale = actEvalObjManageService.getScale(activityId);
		scale.getNumAccuracy();
		scale.getScaleType();
		// Replaces the list's data provider so each fetched page is post-processed before it is
		// shown.
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection rows = super.getData(start, limit);
				// An empty page is returned as is, skipping the loop.
				if (rows.isEmpty()) {
					return rows;
				}
				BigDecimal fsop;
				for (DynamicObject row : rows) {
					// --得分精度
					fsop = row.getBigDecimal("fsop", true);
					row.set("fsop", fsop);
					// --将等级序号转换为等级名称
					String flop = row.getString("flop");
					DynamicObject floplevel = row.getDynamicObject("floplevel");
					if (StringUtils.isNotBlank(flop) && floplevel != null) {
						DynamicObjectCollection cols = floplevel.getDynamicObjectCollection("entryentity");
						int seq = Integer.parseInt(flop);
						if (cols.size() >= seq) {
							String levelname = cols.get(seq - 1).getString("levelname");
							row.set("flop", levelname);
						}
					} else {
						row.set("flop", null);
					}
				}
				return rows;
			}

			@Override
			public List<ListField> getListFields() {
				// Adds sop and lop to the queried fields so rows carry them for
				// setFormattedValueBasedOnContainSum.
				List<ListField> listFields = super.getListFields();
				ListField sopListField = new ListField("sop");
				sopListField.setFieldName("sop");
				listFields.add(sopListField);
				ListField lopListField = new ListField("lop");
				lopListField.setFieldName("lop");
				listFields.add(lopListField);
				return listFields;
			}
		});
	}

	@Override
	public void beforePackageData(BeforePackageDataEvent e) {
		super.beforePackageData(e);
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		// An assessform_id of 0 means the activity has no form, so no level set is looked up and
		// levelMap is left unchanged.
		DynamicObject atcivityDy = new AssessActivityEntityService().queryAssessFormByActivity(activityId);
		Long assessFormId = atcivityDy.getLong("assessform_id");
		DynamicObject sumperflevel = null;
		if (assessFormId.longValue() != 0L) {
			DynamicObject assessForm = new AssessFormEntityService().queryAssessFormByPk(assessFormId);
			sumperflevel = assessForm.getDynamicObject("sumperflevel");
		}
		if (sumperflevel != null) {
			Long sumPerfLevelId = (Long) sumperflevel.getPkValue();
			DynamicObject sumPerfLevel = new AssessActivityApplicationService().queryPerfLevelById(sumPerfLevelId);
			DynamicObjectCollection levelEntry = sumPerfLevel.getDynamicObjectCollection("entryentity");
			// Each level entry is keyed by its seq. For example, seq 3 named "A" becomes key "3",
			// which is matched against a row's lop value.
			for (DynamicObject dy : levelEntry) {
				int seq = dy.getInt("seq");
				levelMap.put(String.valueOf(seq), dy.getString("levelname"));
			}
		}
	}

	@Override
	public void packageData(PackageDataEvent evt) {
		super.packageData(evt);
		Object source = evt.getSource();
		// Only dynamic text columns are formatted here, which are the two columns
		// beforeCreateListColumns can insert.
		if (source instanceof DynamicTextColumnDesc) {
			handleDynamicTextColumnDesc(evt);
		}
	}

	private void handleDynamicTextColumnDesc(PackageDataEvent evt) {
		DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) evt.getSource();
		DynamicObject row = evt.getRowData();
		boolean isCurrentPeriod = row.getBoolean("iscurperiod");
		String columnKey = columnDesc.getKey();
		// Rows outside the current period show blank text in both inserted columns. Other dynamic
		// text columns are left untouched.
		if (isCurrentPeriod) {
			// isSum takes priority. Next, a summary node with mpgenway "1" uses sop/lop.
			// Everything else falls back to the same fsop/flop output as the isSum case.
			if (isSum) {
				setFormattedValueBasedOnSum(evt, row, columnKey);
			} else if (isContainSum && HRStringUtils.equalsIgnoreCase(isMpgenway, "1")) {
				setFormattedValueBasedOnContainSum(evt, row, columnKey);
			} else {
				setFormattedValueWithoutSum(evt, row, columnKey);
			}

		} else if ("dynamictextlistcolumnap".equals(columnKey) || "dynamictextlistcolumnap1".equals(columnKey)) {
			evt.setFormatValue("");
		}
	}

	private void setFormattedValueBasedOnSum(PackageDataEvent evt, DynamicObject row, String columnKey) {
		if ("dynamictextlistcolumnap".equals(columnKey)) {
			// fsop has already been formatted by the data provider's getData.
			evt.setFormatValue(row.getBigDecimal("fsop", true));
		} else if ("dynamictextlistcolumnap1".equals(columnKey)) {
			String flop = row.getString("flop");
			// By now flop holds the level name that getData produced from the sequence, or null,
			// which shows as empty text.
			evt.setFormatValue(HRStringUtils.isNotEmpty(flop) ? flop : "");
		}
	}

	private void setFormattedValueBasedOnContainSum(PackageDataEvent evt, DynamicObject row, String columnKey) {
		if ("dynamictextlistcolumnap".equals(columnKey)) {
			evt.setFormatValue(row.getBigDecimal("sop", true));
		} else if ("dynamictextlistcolumnap1".equals(columnKey)) {
			String lop = row.getString("lop");
			// Shows an empty string when levelMap is empty, lop is null, or lop is not a known
			// seq. Otherwise it shows the mapped level name.
			evt.setFormatValue(levelMap.isEmpty() || lop == null || !levelMap.containsKey(lop) ? "" : levelMap.get(lop));
		}
	}

	private void setFormattedValueWithoutSum(PackageDataEvent evt, DynamicObject row, String columnKey) {
		// Produces exactly the same output as the isSum case.
		setFormattedValueBasedOnSum(evt, row, columnKey);
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		// The shared cycle-type column handling runs first. The extra columns are then inserted
		// into the list it leaves.
		ListUtils.cycleTypeHandle(args, this.getView());
		// 查询本考核周期本考核周期得分 这两列 要判断 本考核周期的评估流程是周期还是年度
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		DynamicObject activityDy = new AssessActivityEntityService().queryOne(activityId);
		PerfWorkFlowEntityService perfWorkFlowService = new PerfWorkFlowEntityService();
		// Loads only the listed workflow fields, including the node entries and their isshow
		// flags, for the activity's perfworkflow id.
		DynamicObject perfWorkflow = perfWorkFlowService.queryOne(
				"ismplevelexchange,mplevelset,mpnumaccuracy,mpscaletype,sumperflevel,scoresystem, entryentity, entryentity.node,entryentity.isshow",
				activityDy.getLong("perfworkflow.id"));
		DynamicObjectCollection entryEntity = perfWorkflow.getDynamicObjectCollection("entryentity");
		// ---考核流程是否包含 评估流程
		List list = entryEntity.stream().filter(dy -> dy.getBoolean("isshow"))
				.filter(dy -> dy.getLong("node.id") == NodeTabMapEnum.EVAL_PROCESS.getNodeId()
						|| dy.getLong("node.id") == NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())
				.collect(Collectors.toList());
		isSum = list.isEmpty();
		isMpgenway = activityDy.getString("mpgenway");
		// ---考核流程是否包含 绩效汇总
		list = entryEntity.stream().filter(
						dy -> dy.getLong("node.id") == NodeTabMapEnum.PERF_SUM.getNodeId() && dy.getBoolean("isshow"))
				.collect(Collectors.toList());
		isContainSum = !list.isEmpty();
		boolean isgenextmpsop = activityDy.getBoolean("isgenextmpsop");
		boolean isneedmpgenway = activityDy.getBoolean("isneedmpgenway");
		// The two columns are added only when mpsopcategory equals the year cycle ref and both
		// isgenextmpsop and isneedmpgenway are true.
		boolean isYear = HRStringUtils.equals(activityDy.getString("mpsopcategory"), CycleTypeEnum.YEAR.getRef()) && isgenextmpsop
				&& isneedmpgenway;
		// 考核周期为年度的时候，才新增列
		if (isYear) {
			List<IListColumn> listColumns = args.getListColumns();
			// findIndexByName never returns -1, so this check always passes. When no fsop column
			// exists, the new columns go at position 5.
			int index = findIndexByName(listColumns, "fsop");
			if (index != -1) {
				// 创建一个新的ListColumn
				DynamicTextListColumn sop = createListColumn("dynamictextlistcolumnap",
						ResManager.loadKDString("本考核周期得分",
								"AssessCompleteList_12", "opmc-epa-formplugin"));
				DynamicTextListColumn lop = createListColumn("dynamictextlistcolumnap1",
						ResManager.loadKDString("本考核周期等级",
								"AssessCompleteList_14", "opmc-epa-formplugin"));
				// Inserting at fsop's index pushes fsop right. For example, fsop at 4 gives sop at
				// 4, lop at 5 and fsop at 6.
				listColumns.add(index, sop);
				listColumns.add(index + 1, lop);
			}
		}
	}

	/**
	 * Compares only ListColumn entries, by list field key. It returns the first match or 5 when
	 * nothing matches.
	 */
	public static int findIndexByName(List<IListColumn> listColumns, String name) {
		for (int i = 0; i < listColumns.size(); i++) {
			if (listColumns.get(i) instanceof ListColumn) {
				if (listColumns.get(i).getListFieldKey().equals(name)) {
					return i;
				}
			}
		}
		// 未找到指定列时返回默认位置
		return 5;
	}

	private DynamicTextListColumn createListColumn(String key, String caption) {
		// The key and the list field key are the same, so packageData can recognise the column
		// through columnDesc.getKey().
		DynamicTextListColumn col = new DynamicTextListColumn();
		col.setCaption(new LocaleString(caption));
		col.setKey(key);
		col.setListFieldKey(key);
		return col;
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		IFormView formView = this.getView();
		// Only a click on employee_name in a list view is intercepted. The default link action is
		// cancelled and an evaluation-record form is opened instead.
		if (formView instanceof IListView && HRStringUtils.equals(args.getFieldName(), "employee_name")) {
			args.setCancel(true);// 取消点击事件
			IListView listView = (IListView) formView;
			Object actEvalObjId = listView.getFocusRowPkId();
			// 弹出评估记录 epa_complete_evalinfo
			// 判断当前评估对象是否参与评估流程，未参与则提示
			ProcessExecuteApplicationService processExecuteService = new ProcessExecuteApplicationService();
			// If checkEvalFinishType reports that the object did not take part in the evaluation
			// process, a tip is shown and no form opens.
			boolean isShow = processExecuteService.checkEvalFinishType(actEvalObjId);
			if (!isShow) {
				this.getView().showTipNotification(
						ResManager.loadKDString("当前评估对象未参与评估流程，没有评估记录。",
								"AssessCompleteList_6", "opmc-epa-formplugin"));
				return;
			}
			BaseShowParameter showParameter = new BaseShowParameter();
			showParameter.setFormId("epa_complete_evalinfo");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setStatus(OperationStatus.VIEW);
			showParameter.setPkId(actEvalObjId);
			// The page id combines the list page id, "complete" and the row's primary key, so each
			// evaluation object gets its own page id under this list.
			showParameter.setPageId(listView.getPageId() + "complete" + actEvalObjId);
			// The form opens in view status in a new main tab, with the rights flag set to true.
			showParameter.setHasRight(true);
			this.getView().showForm(showParameter);
		}
	}
}
