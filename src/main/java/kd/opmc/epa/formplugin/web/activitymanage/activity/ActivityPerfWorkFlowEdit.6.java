/*
 * Handles the enable, disable, set-default and delete actions for the workflows listed in the
 * form's flowentry grid, and copies node names and setting modes from the entryentity grid into
 * per-tab header fields. Each action first reads the flags on the matching flowentry row. It then
 * rejects any flow whose name appears in the list returned by isWorkFlowEntriesEdit. Otherwise it
 * either calls WorkFlowApplicationService at once or shows a confirmation. A confirmed action
 * passes the flow id across requests through the page cache key flowid, which confirmCallBack
 * reads back to reload the workflow. Successful changes end with saveFlowEntry and
 * buildEvalEntryEntity calls for that flow's id and type.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.formplugin.web.activitymanage.utils.ActivityTabsUtils;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * Implementing the three constants interfaces lets this class use their constants unqualified. The
 * listener interfaces let it register for F7 selection, tab selection and row clicks.
 */
public final class ActivityPerfWorkFlowEdit extends HRDataBaseEdit implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, AssessRuleConstants, AssessProcessConstants, PerfWorkFlowConstants {

	protected void startFlow(DynamicObject workflow) {
		DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
		// Reads isenable from the first flowentry row whose flowid equals the workflow id, and
		// defaults to FALSE when no row matches. For example, if no row has flowid 100, a flow
		// with id 100 counts as disabled and enabling goes ahead. The same lookup is repeated in
		// banFlow, setFlowDefault and deleteFlow.
		Boolean enable = (Boolean)flowentry.stream().filter((entry) -> {
			return entry.getLong("flowid") == workflow.getLong("id");
		}).map((obj) -> {
			return obj.getBoolean("isenable");
		}).findFirst().orElse(Boolean.FALSE);
		if (enable) {
			String msg = ResManager.loadKDString("该流程已是启用状态。", "ActivityPerfWorkFlowEdit_17", "opmc-epa-formplugin", new Object[0]);
			this.getView().showTipNotification(msg);
		} else {
			List<String> workFlowNames = this.isWorkFlowEntriesEdit();
			// A flow whose name is in this list is refused with an error asking the user to close
			// the edit page, so nothing is changed for it.
			if (workFlowNames.contains(workflow.getString("name"))) {
				String opText = ResManager.loadKDString("启用", "ActivityPerfWorkFlowEdit_18", "opmc-epa-formplugin", new Object[0]);
				String msg = ResManager.loadKDString("检测到正在更改子流程“{0}”，不支持“{1}”，如需“{2}”请关闭编辑页面。", "ActivityPerfWorkFlowEdit_12", "opmc-epa-formplugin", new Object[]{workflow.getString("name"), opText, opText});
				this.getView().showErrorNotification(msg);
			} else {
				// The enable flag is written to the passed object before the service call, because
				// disableOrEnableFlow receives this object and "1" marks it as enabled; banFlow
				// writes "0" on the same path.
				workflow.set("enable", "1");
				WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
				WORK_FLOW_APPLICATION_SERVICE.disableOrEnableFlow(workflow);
				String msg = ResManager.loadKDString("启用成功", "ActivityPerfWorkFlowEdit_19", "opmc-epa-formplugin", new Object[0]);
				this.getView().showSuccessNotification(msg);
				// After the service call, the grid row for this flow is updated with the flags
				// null, TRUE, TRUE, and the evaluation entries are rebuilt for this flow's
				// workflowtype.
				this.saveFlowEntry(workflow.getLong("id"), null, Boolean.TRUE, Boolean.TRUE);
				this.buildEvalEntryEntity(workflow.getString("workflowtype"));
			}
		}
	}

	protected void banFlow(DynamicObject workflow) {
		DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
		Boolean enable = (Boolean)flowentry.stream().filter((entry) -> {
			return entry.getLong("flowid") == workflow.getLong("id");
		}).map((obj) -> {
			return obj.getBoolean("isenable");
		}).findFirst().orElse(Boolean.FALSE);
		// Checks run in a fixed order: an already disabled flow only gets a tip, a
		// pending-publication flow gets an error, and only then is the edit-page name check
		// applied.
		if (!enable) {
			String msg = ResManager.loadKDString("当前流程已是禁用状态，无需操作。", "ActivityPerfWorkFlowEdit_20", "opmc-epa-formplugin", new Object[0]);
			this.getView().showTipNotification(msg);
		} else if (HRStringUtils.equals("10", workflow.getString("publishstatus"))) {
			// "10" is the pending-publication status
			String msg = ResManager.loadKDString("“待发布”数据无法禁用。", "ActivityPerfWorkFlowEdit_21", "opmc-epa-formplugin", new Object[0]);
			this.getView().showErrorNotification(msg);
		} else {
			List<String> workFlowNames = this.isWorkFlowEntriesEdit();
			if (workFlowNames.contains(workflow.getString("name"))) {
				String opText = ResManager.loadKDString("禁用", "ActivityPerfWorkFlowEdit_22", "opmc-epa-formplugin", new Object[0]);
				String msg = ResManager.loadKDString("检测到正在更改子流程“{0}”，不支持“{1}”，如需“{2}”请关闭编辑页面。", "ActivityPerfWorkFlowEdit_12", "opmc-epa-formplugin", new Object[]{workflow.getString("name"), opText, opText});
				this.getView().showErrorNotification(msg);
			} else {
				workflow.set("enable", "0");
				WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
				WORK_FLOW_APPLICATION_SERVICE.disableOrEnableFlow(workflow);
				String msg = ResManager.loadKDString("禁用成功", "ActivityPerfWorkFlowEdit_23", "opmc-epa-formplugin", new Object[0]);
				this.getView().showSuccessNotification(msg);
				// Unlike enabling, this passes FALSE, FALSE, null to saveFlowEntry.
				this.saveFlowEntry(workflow.getLong("id"), Boolean.FALSE, Boolean.FALSE, null);
				this.buildEvalEntryEntity(workflow.getString("workflowtype"));
			}
		}
	}

	protected void setFlowDefault(DynamicObject workflow) {
		DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
		// Two separate lookups on the same row fetch isdefaultflow and isenable; either falls back
		// to FALSE when no row matches the id.
		Boolean isDefault = (Boolean)flowentry.stream().filter((entry) -> {
			return entry.getLong("flowid") == workflow.getLong("id");
		}).map((obj) -> {
			return obj.getBoolean("isdefaultflow");
		}).findFirst().orElse(Boolean.FALSE);
		Boolean isEnable = (Boolean)flowentry.stream().filter((entry) -> {
			return entry.getLong("flowid") == workflow.getLong("id");
		}).map((obj) -> {
			return obj.getBoolean("isenable");
		}).findFirst().orElse(Boolean.FALSE);
		// A flow that is not enabled is rejected first, so an unmatched flow is always refused
		// here before the default check runs.
		if (!isEnable) {
			String msg = ResManager.loadKDString("当前流程为默认流程，不支持禁用。", "ActivityPerfWorkFlowEdit_24", "opmc-epa-formplugin", new Object[0]);
			this.getView().showErrorNotification(msg);
		} else if (isDefault) {
			String msg = ResManager.loadKDString("当前流程已默认流程。", "ActivityPerfWorkFlowEdit_25", "opmc-epa-formplugin", new Object[0]);
			this.getView().showTipNotification(msg);
		} else {
			// The id is cached as a string because the answer arrives in a later confirmCallBack
			// call, which parses it with Long.parseLong.
			this.getView().getPageCache().put("flowid", workflow.getString("id"));
			// The callback id "setFlowDefault" must match the case label in confirmCallBack, or
			// the answer is silently ignored.
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("setFlowDefault", this);
			this.getView().showConfirm(ResManager.loadKDString("要把当前流程设置为默认流程吗？", "ActivityPerfWorkFlowEdit_26", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
		}
	}

	protected void deleteFlow(DynamicObject workflow) {
		DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
		Boolean enable = (Boolean)flowentry.stream().filter((entry) -> {
			return entry.getLong("flowid") == workflow.getLong("id");
		}).map((obj) -> {
			return obj.getBoolean("isenable");
		}).findFirst().orElse(Boolean.FALSE);
		// Only enabled flows can be deleted; a disabled or unmatched flow is refused before any
		// confirmation is shown.
		if (!enable) {
			String msg = ResManager.loadKDString("该数据已被禁用，不支持删除。", "ActivityPerfWorkFlowEdit_27", "opmc-epa-formplugin", new Object[]{workflow.getString("name")});
			this.getView().showErrorNotification(msg);
		} else {
			this.getView().getPageCache().put("flowid", workflow.getString("id"));
			// Uses OKCancel with the callback id "deleteFlow". The handler for that id acts only
			// when the result is MessageBoxResult.Yes.
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("deleteFlow", this);
			this.getView().showConfirm(ResManager.loadKDString("要删除当前流程吗？", "ActivityPerfWorkFlowEdit_28", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBackListener);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
		DynamicObject workflow;
		List<String> workFlowNames;
		switch(callBackId) {
		case "breadclose":
			if (MessageBoxResult.Yes == event.getResult()) {
				// Sets the parent page's clickCardEntry flag to true only while selecting entry
				// row 0, then sets it back to false, so the flag is true just for the duration of
				// that call.
				this.getView().getParentView().getPageCache().put("clickCardEntry", "true");
				ActivityTabsUtils.selectEntryEntityItem(this.getView(), this.getView().getPageId(), 0, this, true);
				this.getView().getParentView().getPageCache().put("clickCardEntry", "false");
			}
			break;
		case "setFlowDefault":
			if (MessageBoxResult.Yes == event.getResult()) {
				// Reloads the workflow from the service by the cached id rather than reusing the
				// object passed to setFlowDefault, because that object is no longer in scope in
				// this later call.
				workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(Long.parseLong(this.getView().getPageCache().get("flowid")));
				// The edit-page name check is repeated at confirm time, since the flow may have
				// been opened for editing while the dialog was shown.
				workFlowNames = this.isWorkFlowEntriesEdit();
				if (workFlowNames.contains(workflow.getString("name"))) {
					String opText = ResManager.loadKDString("设为默认", "ActivityPerfWorkFlowEdit_29", "opmc-epa-formplugin", new Object[0]);
					String msg = ResManager.loadKDString("检测到正在更改子流程“{0}”，不支持“{1}”，如需“{2}”请关闭编辑页面。", "ActivityPerfWorkFlowEdit_12", "opmc-epa-formplugin", new Object[]{workflow.getString("name"), opText, opText});
					this.getView().showErrorNotification(msg);
				} else {
					this.saveFlowEntry(workflow.getLong("id"), Boolean.TRUE, null, null);
					String msg = ResManager.loadKDString("设置成功。", "ActivityPerfWorkFlowEdit_30", "opmc-epa-formplugin", new Object[0]);
					this.getView().showSuccessNotification(msg);
					this.buildEvalEntryEntity(workflow.getString("workflowtype"));
				}
			}
			break;
		case "deleteFlow":
			if (MessageBoxResult.Yes == event.getResult()) {
				workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(Long.parseLong(this.getView().getPageCache().get("flowid")));
				workFlowNames = this.isWorkFlowEntriesEdit();
				if (workFlowNames.contains(workflow.getString("name"))) {
					String opText = ResManager.loadKDString("删除", "ActivityPerfWorkFlowEdit_31", "opmc-epa-formplugin", new Object[0]);
					String msg = ResManager.loadKDString("检测到正在更改子流程“{0}”，不支持“{1}”，如需“{2}”请关闭编辑页面。", "ActivityPerfWorkFlowEdit_12", "opmc-epa-formplugin", new Object[]{workflow.getString("name"), opText, opText});
					this.getView().showErrorNotification(msg);
				} else {
					DynamicObjectCollection flowEntry = this.getModel().getEntryEntity("flowentry");
					// A flow reported as still in use by assessment objects is not deleted, and
					// none of its rows are touched.
					if (this.isFlowHaveInHandCompleteProc(workflow.getLong("id"))) {
						String msg = ResManager.loadKDString("流程已被评估对象使用，不支持删除操作。", "ActivityPerfWorkFlowEdit_32", "opmc-epa-formplugin", new Object[0]);
						this.getView().showErrorNotification(msg);
					} else {
						Iterator<DynamicObject> iterator = flowEntry.iterator();

						// Every row with a matching flowid is flagged isdelete rather than removed
						// from the collection; updateEntryCache then writes the changed collection
						// back to the model.
						while(iterator.hasNext()) {
							DynamicObject flow = iterator.next();
							if (flow.getLong("flowid") == workflow.getLong("id")) {
								flow.set("isdelete", Boolean.TRUE);
							}
						}

						this.getView().getModel().updateEntryCache(flowEntry);
						// When the flowentry grid reads back empty, all evalentryentity rows are
						// deleted. Otherwise the evaluation entries are rebuilt for the type from
						// getWorkflowType("").
						if (0 == this.getModel().getEntryEntity("flowentry").size()) {
							this.getModel().deleteEntryData("evalentryentity");
						} else {
							this.buildEvalEntryEntity(this.getWorkflowType(""));
						}

						// Passes an empty list for the deleted flow id to the permission config
						// cache handler.
						DynamicPermissionConfigCacheUtils.dynamicPermissionConfigCacheHandle(workflow.getLong("id"), Collections.EMPTY_LIST, this.getView());
						String msg = ResManager.loadKDString("删除成功", "ActivityPerfWorkFlowEdit_33", "opmc-epa-formplugin", new Object[0]);
						this.getView().showSuccessNotification(msg);
					}
				}
			}
			break;
		case "change_back_confirm":
			if (MessageBoxResult.Yes == event.getResult()) {
				this.getPageCache().put("change_back_confirm_result", "yes");
			} else {
				this.getPageCache().put("change_back_confirm_result", "no");
			}

			// The answer is stored in the page cache as yes or no before the view is closed, so
			// closing happens on either answer.
			this.getView().close();
		}

	}

	/**
	 * Takes the first entryentity row whose node number matches the PERF_SUM node number and
	 * copies that node's name into sumcustomname.
	 */
	protected void setPerfSumDefault() {
		IDataModel iDataModel = this.getView().getModel();
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
		dynamicObjectCollection.stream().filter((dyc) -> {
			return HRStringUtils.equals(dyc.getDynamicObject("node").getString("number"), NodeTabMapEnum.PERF_SUM.getNodeNumber());
		}).findFirst().ifPresent((dynamicObject) -> {
			iDataModel.setValue("sumcustomname", dynamicObject.getDynamicObject("node").getString("name"));
		});
		// The tab is refreshed even when no row matched, in which case sumcustomname keeps its
		// previous value.
		this.getView().updateView(NodeTabMapEnum.PERF_SUM.getTabName());
	}

	/**
	 * Matches the EVAL_PROCESS node by number, then copies both the node name and the row's
	 * settingmode into evalcustomname and evalsetmode.
	 */
	private void setEvalProcessDefault() {
		IDataModel iDataModel = this.getView().getModel();
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
		dynamicObjectCollection.stream().filter((dyc) -> {
			return HRStringUtils.equals(dyc.getDynamicObject("node").getString("number"), NodeTabMapEnum.EVAL_PROCESS.getNodeNumber());
		}).findFirst().ifPresent((dynamicObject) -> {
			iDataModel.setValue("evalcustomname", dynamicObject.getDynamicObject("node").getString("name"));
			iDataModel.setValue("evalsetmode", dynamicObject.get("settingmode"));
		});
		this.getView().updateView(NodeTabMapEnum.EVAL_PROCESS.getTabName());
	}

	/**
	 * Unlike the two methods above, this matches by node id, comparing the row's node id with
	 * TARGET_FORMU_LATE's node id through HRObjectUtils.equals. It fills targetcustomname and
	 * targetsetmode.
	 */
	private void setTargetFormulateDefault() {
		IDataModel iDataModel = this.getView().getModel();
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
		dynamicObjectCollection.stream().filter((dyc) -> {
			return HRObjectUtils.equals(dyc.getDynamicObject("node").getLong("id"), NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId());
		}).findFirst().ifPresent((dynamicObject) -> {
			iDataModel.setValue("targetcustomname", dynamicObject.getDynamicObject("node").getString("name"));
			iDataModel.setValue("targetsetmode", dynamicObject.get("settingmode"));
		});
		this.getView().updateView(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName());
	}

	/**
	 * Matches the PERF_CALIBRATION node by id and copies only the node name into perfcustomname;
	 * no setting mode is copied for this tab.
	 */
	private void setPerfCalibrationDefault() {
		IDataModel iDataModel = this.getView().getModel();
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
		dynamicObjectCollection.stream().filter((dyc) -> {
			return HRObjectUtils.equals(dyc.getDynamicObject("node").getLong("id"), NodeTabMapEnum.PERF_CALIBRATION.getNodeId());
		}).findFirst().ifPresent((dynamicObject) -> {
			iDataModel.setValue("perfcustomname", dynamicObject.getDynamicObject("node").getString("name"));
		});
		this.getView().updateView(NodeTabMapEnum.PERF_CALIBRATION.getTabName());
	}

	/**
	 * Matches the RESULT_CONFIRM node by id, copies its name into resultcustomname, and refreshes
	 * the result-confirm tab whether or not a row matched.
	 */
	private void setResultConfirmDefault() {
		IDataModel iDataModel = this.getView().getModel();
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
		dynamicObjectCollection.stream().filter((dyc) -> {
			return HRObjectUtils.equals(dyc.getDynamicObject("node").getLong("id"), NodeTabMapEnum.RESULT_CONFIRM.getNodeId());
		}).findFirst().ifPresent((dynamicObject) -> {
			iDataModel.setValue("resultcustomname", dynamicObject.getDynamicObject("node").getString("name"));
		});
		this.getView().updateView(NodeTabMapEnum.RESULT_CONFIRM.getTabName());
	}
}
