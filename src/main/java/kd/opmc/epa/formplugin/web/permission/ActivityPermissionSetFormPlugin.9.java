/*
 * Drives the activity permission settings form: it fills localized area-field names into nested
 * entry rows, shows, hides and locks controls based on how the page was opened, and reacts to the
 * quit and save operations. Each deal*AreaField method loops over a field collection and looks up
 * a name in a per-area language table by locale and id. It then writes the name into the
 * "areafieldname" cell of the field row at that index under the given parent row.
 * hidePermissionPageInfo and setEditPermissionConfig read the custom show parameters "FromWhere"
 * and "status" and the page-cache keys "workflow" and "lastSelectActRow". setEditPermissionConfig
 * enables or disables three entries depending on whether matching evaluation objects exist.
 */
package kd.opmc.epa.formplugin.web.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;

/**
 * Form plugin for activity permission settings.
 */
public final class ActivityPermissionSetFormPlugin extends HRDataBaseEdit implements RowClickEventListener, BeforeF7SelectListener {
	/**
	 * 自定义区域字段名称获取
	 *
	 * @param row        行号
	 * @param localeName 语种
	 * @param fieldColls 区域字段集合
	 */
	private void dealCustomAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
		// The placeholders are bound positionally, so the parameter list must hold the locale
		// first and the entry id second.
		String sql = "select fentryid,ffieldcustname from t_epa_customconfentry_l where flocaleid=? and fentryid=?";
		for (int index = 0; index < fieldColls.size(); index++) {
			// A fresh two-element parameter list is built for every field row, so each query sees
			// only that row's locale and id.
			List<Object> paramList = new ArrayList(2);
			paramList.add(localeName);
			// The row's "areafieldinsid" is matched against the language table's entry id, not its
			// "areafieldid".
			paramList.add(((DynamicObject) fieldColls.get(index)).getLong("areafieldinsid"));
			try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql,
					paramList.toArray(new Object[paramList.size()]))) {
				// If the locale has no row, the cell keeps whatever value it already had; if
				// several rows match, the last one written wins.
				for (Row data : dataSet) {
					getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")),
							index, row);
				}
			}
		}
	}

	/**
	 * 汇总区域字段名称获取
	 *
	 * @param row        行号
	 * @param localeName 语种
	 * @param fieldColls 区域字段集合
	 */
	private void dealSumAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
		// The summary-area lookup first tries to resolve built-in labels from resource strings and
		// queries the language table only as a fallback.
		String sql = "select fentryid,ffieldcustname from t_epa_sumconfentry_l where flocaleid=? and fentryid=?";
		for (int index = 0; index < fieldColls.size(); index++) {
			DynamicObject field = (DynamicObject) fieldColls.get(index);
			String areafieldname = field.getString("areafieldname");
			String newAreaFieldName = "";
			// A blank stored name skips the label checks and goes straight to the table lookup in
			// the else branch below.
			if (StringUtils.isNotBlank(areafieldname)) {
				// A stored name with a colon is read as "prefix:key"; the second segment picks a
				// built-in label in the current language. For example, "x:PermissionSettings_3"
				// becomes the loaded text for ActivityPermissionSetFormPlugin_18, and an unknown
				// key leaves the name empty.
				if (areafieldname.contains(":")) {
					String[] split = areafieldname.split(":");
					switch (split[1]) {
						case "PermissionSettings_1":
							newAreaFieldName = ResManager.loadKDString("调整分", "ActivityPermissionSetFormPlugin_16", "opmc-epa-formplugin", new Object[0]);
							break;
						case "PermissionSettings_2":
							newAreaFieldName = ResManager.loadKDString("调整说明", "ActivityPermissionSetFormPlugin_17", "opmc-epa-formplugin", new Object[0]);
							break;
						case "PermissionSettings_3":
							newAreaFieldName = ResManager.loadKDString("总等级", "ActivityPermissionSetFormPlugin_18", "opmc-epa-formplugin", new Object[0]);
							break;
						default:
							break;
					}
				} else if (areafieldname.contains(ResManager.loadKDString("调整分", "ActivityPermissionSetFormPlugin_16", "opmc-epa-formplugin", new Object[0]))
						|| areafieldname.contains(ResManager.loadKDString("调整说明", "ActivityPermissionSetFormPlugin_17", "opmc-epa-formplugin", new Object[0]))
						|| areafieldname.contains(ResManager.loadKDString("总等级", "ActivityPermissionSetFormPlugin_18", "opmc-epa-formplugin", new Object[0]))) {
					newAreaFieldName = areafieldname;
				} else {
					// Any other non-blank name is looked up by locale and "areafieldinsid" in the
					// summary language table.
					List<Object> paramList = new ArrayList(2);
					paramList.add(localeName);
					paramList.add(((DynamicObject) fieldColls.get(index)).getLong("areafieldinsid"));
					try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql,
							paramList.toArray(new Object[paramList.size()]))) {
						for (Row data : dataSet) {
							newAreaFieldName = data.getString("ffieldcustname");
						}
					}
				}
			} else {
				// Same lookup as above, used when the stored name is blank.
				List<Object> paramList = new ArrayList(2);
				paramList.add(localeName);
				paramList.add(((DynamicObject) fieldColls.get(index)).getLong("areafieldinsid"));
				try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql,
						paramList.toArray(new Object[paramList.size()]))) {
					for (Row data : dataSet) {
						newAreaFieldName = data.getString("ffieldcustname");
					}
				}
			}
			// Unlike the sibling methods, this always writes the cell, so a failed lookup or an
			// unknown key sets it to an empty string.
			getModel().setValue("areafieldname", new LocaleString(newAreaFieldName), index, row);
		}
	}

	/**
	 * 附加区域字段名称获取
	 *
	 * @param row        行号
	 * @param localeName 语种
	 * @param fieldColls 区域字段集合
	 */
	private void dealAttachAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
		// Same per-row lookup pattern, against the attached-area language table.
		String sql = "select fentryid,ffieldcustname from t_epa_attachconfentry_l where flocaleid=? and fentryid=?";
		for (int index = 0; index < fieldColls.size(); index++) {
			List<Object> paramList = new ArrayList(2);
			paramList.add(localeName);
			paramList.add(((DynamicObject) fieldColls.get(index)).getLong("areafieldinsid"));
			try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql,
					paramList.toArray(new Object[paramList.size()]))) {
				for (Row data : dataSet) {
					getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")),
							index, row);
				}
			}
		}
	}

	/**
	 * 加减分区域字段名称获取
	 *
	 * @param row        行号
	 * @param localeName 语种
	 * @param fieldColls 区域字段集合
	 */
	private void dealPlusMinusAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
		// Same per-row lookup pattern, against the plus/minus-area language table.
		String sql = "select fentryid,ffieldcustname from t_epa_plusmnsconfentry_l where flocaleid=? and fentryid=?";
		for (int index = 0; index < fieldColls.size(); index++) {
			List<Object> paramList = new ArrayList(2);
			paramList.add(localeName);
			paramList.add(((DynamicObject) fieldColls.get(index)).getLong("areafieldinsid"));
			try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql,
					paramList.toArray(new Object[paramList.size()]))) {
				for (Row data : dataSet) {
					getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")),
							index, row);
				}
			}
		}
	}

	/**
	 * 普通区域字段名称获取
	 *
	 * @param row        行号
	 * @param localeName 语种
	 * @param fieldColls 区域字段集合
	 */
	private void dealNormalAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
		// Same per-row lookup pattern, against the normal-area language table.
		String sql = "select fentryid,ffieldcustname from t_epa_norconfentry_l where flocaleid=? and fentryid=?";
		for (int index = 0; index < fieldColls.size(); index++) {
			List<Object> paramList = new ArrayList(2);
			paramList.add(localeName);
			paramList.add(((DynamicObject) fieldColls.get(index)).getLong("areafieldinsid"));
			try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql,
					paramList.toArray(new Object[paramList.size()]))) {
				for (Row data : dataSet) {
					getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")),
							index, row);
				}
			}
		}
	}

	/**
	 * 员工信息区域字段名称获取
	 *
	 * @param row        行号
	 * @param localeName 语种
	 * @param fieldColls 区域字段集合
	 */
	private void dealEmpInfoAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
		// Employee-info fields resolve through the area-field registration table, keyed by "fid"
		// and the row's "areafieldid", and read "fname".
		String sql = "select fid,fname from t_epa_areafieldreg_l where flocaleid=? and fid=?";
		for (int index = 0; index < fieldColls.size(); index++) {
			List<Object> paramList = new ArrayList(2);
			paramList.add(localeName);
			paramList.add(((DynamicObject) fieldColls.get(index)).getLong("areafieldid"));
			try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql,
					paramList.toArray(new Object[paramList.size()]))) {
				for (Row data : dataSet) {
					getModel().setValue("areafieldname", new LocaleString(data.getString("fname")), index, row);
				}
			}
		}
	}


	/**
	 * 根据显示情况隐藏页面信息
	 */
	private void hidePermissionPageInfo() {
		// "FromWhere" comes from the form's show parameters; when it is absent, only the status
		// check further down runs.
		Object FromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
		if (!HRObjectUtils.isEmpty(FromWhere)) {
			// Opened from a process: the panel and the two labels are hidden, but the workflow
			// field stays editable.
			if (FromWhere.equals("Process")) {
				this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap2", "labelap4", "labelap5"});
			} else if (FromWhere.equals("WorkFlow")) {
				this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap2", "labelap4", "labelap5",
						"flexpanelap"});
				// "WorkFlow" must be passed as a Long and "selectAct" as a numeric string, or the
				// cast or Long.valueOf throws.
				Long WorkFlowId = (Long) this.getView().getFormShowParameter().getCustomParam("WorkFlow");
				String selectAct = (String) this.getView().getFormShowParameter().getCustomParam("selectAct");
				//根据所选活动构建工作流
				buildWorkFlow(Long.valueOf(selectAct));
				// The workflow is built for the selected activity before its id is set into the
				// field and the field is locked. The property-change handling and the node refresh
				// then run on that set value.
				this.getModel().setValue("workflow", WorkFlowId);
				this.getView().setEnable(Boolean.FALSE, new String[]{"workflow"});
				this.getView().updateView("workflow");
				dealPropertyChangeByWorkFlow();
				//根据当前节点刷新页面
				refreshPageByActNode(Long.valueOf(selectAct));
			}
		}

		// The status check runs whatever "FromWhere" is, so view mode hides the save button in
		// every entry path.
		String status = (String) getView().getFormShowParameter().getCustomParam("status");

		if (!HRObjectUtils.isEmpty(status)) {
			if (OperationStatus.VIEW.toString().equals(status)) {
				this.getView().setVisible(Boolean.FALSE, new String[]{"savepermission"});
			}
		}
	}

	/**
	 * 设置编辑权限配置
	 */
	private void setEditPermissionConfig(Boolean isFinishAct) {
		// The permission logic applies only when the page is opened from "Process"; every other
		// source leaves enablement untouched.
		Object FromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
		if (!HRObjectUtils.isEmpty(FromWhere)) {
			if (FromWhere.equals("Process")) {
				// A zero here means no workflow is selected on the model, and in that case no flow
				// filters are built below.
				long workflowvId = getModel().getDataEntity().getLong("workflow");
				String workflowCache = (String) this.getView().getPageCache().get("workflow");
				// The page cache must hold the performance workflow id as a numeric string, or
				// parseLong throws.
				long perfWorkFlowId = Long.parseLong(workflowCache);
				PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = new PerfWorkFlowDomainService();
				DynamicObject workFlowDynObj = PERF_WORK_FLOW_DOMAIN_SERVICE.loadSingleWorkFlow(perfWorkFlowId);
				DynamicObjectCollection workEntryEntity = workFlowDynObj.getDynamicObjectCollection("flowentry");
				// When found, workflowId ends up equal to workflowvId, because the flowentry row
				// is matched on that same flowid. It stays 0 when no workflow is selected.
				long workflowId = 0L;
				if (workflowvId != 0L)
					workflowId = ((DynamicObject) workEntryEntity.stream().filter(flow -> flow.getLong("flowid") == workflowvId)
							.findFirst().orElse(null)).getLong("flowid");
				// "activityId" must be passed as a Long custom parameter.
				long activityId = ((Long) this.getView().getFormShowParameter().getCustomParam("activityId")).longValue();
				HRBaseServiceHelper HrBaseServiceHelper = new HRBaseServiceHelper("epa_actevalobj");
				QFilter targetworkFlowQFilter = null;
				QFilter evalworkFlowQFilter = null;
				// The flow filters are built only when a workflow is selected; both match either
				// of the two ids.
				if (workflowvId != 0L && workflowId != 0L) {
					targetworkFlowQFilter = new QFilter("formulateflow", "in", new long[]{workflowId, workflowvId});
					evalworkFlowQFilter = new QFilter("evalflow", "in", new long[]{workflowId, workflowvId});
				}
				// Base filters shared by the checks: this activity, assess status "20" or "30",
				// and a finish type other than "30" or "40".
				QFilter activityQFilter = new QFilter("activity", "=", Long.valueOf(activityId));
				QFilter assessstausQFilter = new QFilter("assessstaus", "in", new String[]{"20", "30"});
				QFilter finishtypeQFilter = new QFilter("evalfinishtype", "not in", new String[]{"30", "40"});
				// Editing starts allowed, and any non-empty query result below turns it off; no
				// branch turns it back on.
				Boolean isEditPermiss = Boolean.TRUE;
				QFilter assessnodeQFilter = new QFilter("assessnode", "=", Integer.valueOf(0));
				DynamicObject[] finishObj = HrBaseServiceHelper.query(new QFilter[]{activityQFilter, targetworkFlowQFilter,
						assessstausQFilter, finishtypeQFilter, assessnodeQFilter});
				// The first check always runs: objects on the target flow at assess node 0.
				if (!HRObjectUtils.isEmpty(finishObj) && finishObj.length > 0)
					isEditPermiss = Boolean.FALSE;
				// "lastSelectActRow" selects extra checks. "4" adds the eval-flow check at node 0
				// and then at nodes 4 or 8.
				if ("4".equals(this.getView().getPageCache().get("lastSelectActRow"))) {
					finishObj = HrBaseServiceHelper.query(new QFilter[]{activityQFilter, evalworkFlowQFilter,
							assessstausQFilter, finishtypeQFilter, assessnodeQFilter});
					if (!HRObjectUtils.isEmpty(finishObj) && finishObj.length > 0)
						isEditPermiss = Boolean.FALSE;
					assessnodeQFilter = new QFilter("assessnode", "in", new int[]{4, 8});
					DynamicObject[] evalObj = HrBaseServiceHelper.query(new QFilter[]{activityQFilter, evalworkFlowQFilter,
							assessnodeQFilter, finishtypeQFilter, assessstausQFilter});
					if (!HRObjectUtils.isEmpty(evalObj) && evalObj.length > 0)
						isEditPermiss = Boolean.FALSE;
				} else if ("8"
						.equals(this.getView().getPageCache().get("lastSelectActRow"))) {
					// For "8" the query filters only on activity, status and nodes 0 or 8, with no
					// flow or finish-type filter. For example, one object at node 8 with status
					// "20" disables editing.
					assessnodeQFilter = new QFilter("assessnode", "in", new int[]{0, 8});
					DynamicObject[] confirmObj = HrBaseServiceHelper.query(new QFilter[]{activityQFilter,
							assessstausQFilter, assessnodeQFilter});
					if (!HRObjectUtils.isEmpty(confirmObj) && confirmObj.length > 0)
						isEditPermiss = Boolean.FALSE;
				} else if ("1"
						.equals(this.getView().getPageCache().get("lastSelectActRow"))) {
					// For "1" the target-flow objects at nodes 1, 4 or 8 are checked, without the
					// finish-type filter.
					assessnodeQFilter = new QFilter("assessnode", "in", new int[]{1, 4, 8});
					DynamicObject[] formulateObjObj = HrBaseServiceHelper.query(new QFilter[]{activityQFilter,
							targetworkFlowQFilter, assessnodeQFilter, assessstausQFilter});
					if (!HRObjectUtils.isEmpty(formulateObjObj) && formulateObjObj.length > 0)
						isEditPermiss = Boolean.FALSE;
				}
				// A finished activity enables all three entries whatever the checks found. The
				// Boolean is unboxed here, so it must not be null.
				if (isFinishAct) {
					this.getView().setEnable(Boolean.valueOf(true), new String[]{"contentareaentry"});
					this.getView().setEnable(Boolean.valueOf(true), new String[]{"contentfieldentry"});
					this.getView().setEnable(Boolean.valueOf(true), new String[]{"scopeareaentry"});
				} else {
					if (!isEditPermiss) {
						this.getView().setEnable(Boolean.valueOf(false), new String[]{"contentareaentry"});
						this.getView().setEnable(Boolean.valueOf(false), new String[]{"contentfieldentry"});
						this.getView().setEnable(Boolean.valueOf(false), new String[]{"scopeareaentry"});
					} else {
						this.getView().setEnable(Boolean.valueOf(true), new String[]{"contentareaentry"});
						this.getView().setEnable(Boolean.valueOf(true), new String[]{"contentfieldentry"});
						this.getView().setEnable(Boolean.valueOf(true), new String[]{"scopeareaentry"});
					}
				}
				// The view-mode check comes last, so it disables the entries even when the steps
				// above enabled them.
				String status = (String) getView().getFormShowParameter().getCustomParam("status");

				if (!HRObjectUtils.isEmpty(status)) {
					if (OperationStatus.VIEW.toString().equals(status)) {
						this.getView().setEnable(Boolean.valueOf(false), new String[]{"contentareaentry"});
						this.getView().setEnable(Boolean.valueOf(false), new String[]{"contentfieldentry"});
						this.getView().setEnable(Boolean.valueOf(false), new String[]{"scopeareaentry"});
					}
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// The base handler runs first, before this form closes or touches any parent view.
		super.afterDoOperation(args);
		String key = args.getOperateKey();

		// "operateType" tells which host opened the form, and so which parent cache gets notified.
		String operateType = (String) this.getView().getFormShowParameter().getCustomParam("operateType");

		switch (key) {
			// From the workflow configuration page, a quit flag is stored in the grandparent's
			// cache under the grandparent's own page id. Because it is stored before
			// "cancelchange" is invoked on the great-grandparent, the flag is already there when
			// that operation runs.
			case "btnquit":
				if (HRStringUtils.equals("workFlow", operateType)) {
					//在流程配置页面缓存中标记主动点击了退出按钮
					this.getView().getParentView().getParentView().getPageCache()
							.put(this.getView().getParentView().getParentView().getPageId(), "btnquit");
					//触发流程配置实体的撤销操作
					this.getView().getParentView().getParentView().getParentView().invokeOperation("cancelchange");

				}
				// The form closes on quit whatever the operate type is.
				this.getView().close();
				break;
			// When hosted in a card page, saving marks "permconfigchange" in the direct parent's
			// cache; other hosts are not notified.
			case "donothing_savepermission":
				if (HRStringUtils.equals("cardPage", operateType)) {
					this.getView().getParentView().getPageCache().put("permconfigchange", "true");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 设置字段分录的列宽模式
	 */
	private void setColumnFit() {
		// 设置列表的列宽模式
		Map<String, Object> map = new HashMap<>(16);
		// The same map with both width keys set to "preset" is applied to the two field entries.
		map.put("columnWidthStyle", "preset");
		map.put("columnResizeMode", "preset");
		this.getView().updateControlMetadata("contentareaentry", map);
		this.getView().updateControlMetadata("contentfieldentry", map);
	}
}
