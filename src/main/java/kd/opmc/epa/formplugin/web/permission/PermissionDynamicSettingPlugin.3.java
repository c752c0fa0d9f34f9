/*
 * Builds a permission setting form around a performance workflow. It fills activity cards from the
 * workflow whose id is cached under "workflow", loads the "workflow" combo with published, enabled
 * workflows for one pass node, then lists that workflow's node definitions as node cards with the
 * first one selected. The page cache holds the state shared between steps: "isContainAct" decides
 * how chooseFirstActCard starts, "workFlowNodeMapPageCache" remembers a workflow choice per pass
 * node, "isClickActOrNode" turns off change handling, and "isModify" records edits.
 * propertyChanged keeps the area and field display, modify and must-input checkboxes consistent
 * with each other.
 */
package kd.opmc.epa.formplugin.web.permission;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.per.AllFieldEnum;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;

/**
 * 权限动态设置
 */
public final class PermissionDynamicSettingPlugin extends HRDataBaseEdit implements RowClickEventListener, BeforeF7SelectListener {

	

	/**
	 * 选择第一个有环节的卡片
	 */
	private void chooseFirstActCard() {
		// dealWithActivitySetter writes "true" here only when it added at least one activity row,
		// so this method gives a meaningful result only after addActivityCard has run.
		String isContainAct = this.getView().getPageCache().get("isContainAct");
		if ("true".equals(isContainAct)) {
			CardEntry nodeCard = this.getControl("actentryentity");
			nodeCard.selectCard(0);
		} else {
			// With no activity card to select, this plugin is registered as a click listener on
			// the "finishassess" label, and a click is then fired on it, so the form starts on
			// that label instead.
			Label finishassessflex = (Label) this.getView().getControl("finishassess");
			if (finishassessflex instanceof ISuportClick) {
				((ISuportClick) finishassessflex).addClickListener(this);
			}
			finishassessflex.click();
		}
	}

	/**
	 * 增加卡片
	 */
	private void addAllCard() {
		// 增加环节卡片
		addActivityCard();
		AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
		// The scheme id arrives as a String custom parameter; Long.parseLong throws
		// NumberFormatException if it is null or not numeric.
		long executeschemeId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("executeschemeId"));

		ExecuteSchemeEntityService executeSchemeEntityService = new ExecuteSchemeEntityService();
		// The id is first treated as an execute scheme id; if nothing is found, it is reused as a
		// scheme id and the first execute scheme returned is taken.
		DynamicObject executeSchemeDyn = executeSchemeEntityService.queryExecuteSchemeById(executeschemeId);
		if(null == executeSchemeDyn){
			DynamicObject[] executeSchemeDyns = executeSchemeEntityService.queryListBySchemeId(executeschemeId);
			if(null != executeSchemeDyns && executeSchemeDyns.length > 0){
				 executeSchemeDyn= executeSchemeDyns[0];
			}
		}
		
		// Stays 0 when no execute scheme was found, and the node lookup below then runs with
		// workflow id 0.
		Long perfWorkflowId = 0l;
		if(null != executeSchemeDyn) {
			 perfWorkflowId = executeSchemeDyn.getLong("perfworkflow.id");
		}
		PerfWorkFlowEntityService perfWorkFlowEntityService = new PerfWorkFlowEntityService();
		// The if chain below picks the first pass node reported as present, in the order set
		// indicator, evaluate performance, summary performance; that node's workflows fill the
		// combo.
		Map<Long,Boolean> isExistNodeMap = perfWorkFlowEntityService.judeWorkflowExistSpecifiedNode(perfWorkflowId,
				Arrays.asList(PassNodeConstants.SET_INDICATOR,PassNodeConstants.EVALUATE_PERF));
		
		// 设置指标
		if (null != isExistNodeMap.get(PassNodeConstants.SET_INDICATOR) && isExistNodeMap.get(PassNodeConstants.SET_INDICATOR).booleanValue()) {
			// buildWorkFlow reads the workflow id from the page cache "workflow", not the
			// perfWorkflowId computed above.
			buildWorkFlow(PassNodeConstants.SET_INDICATOR);
			// 评估绩效
		} else if (null != isExistNodeMap.get(PassNodeConstants.EVALUATE_PERF) && isExistNodeMap.get(PassNodeConstants.EVALUATE_PERF).booleanValue()) {
			buildWorkFlow(PassNodeConstants.EVALUATE_PERF);
			// 绩效汇总
		} else if (null != isExistNodeMap.get(PassNodeConstants.SUMMARY_PERFORMANCE) && isExistNodeMap.get(PassNodeConstants.SUMMARY_PERFORMANCE)
				.booleanValue()) {
			buildWorkFlow(PassNodeConstants.SUMMARY_PERFORMANCE);
		}

		// 增加环节的默认第一条记录
		addNodeCard();
	}

	/**
	 * 增加节点卡片
	 */
	private void addNodeCard() {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// The old rows are cleared and the new batch is created between beginInit and endInit, so
		// the grid is loaded as initial data; updateView then redraws it.
		model.beginInit();
		TableValueSetter setter = new TableValueSetter();
		dealWithNodeSetter(setter);
		// Existing rows are deleted first, so a repeated call replaces the node cards instead of
		// appending to them.
		model.deleteEntryData("nodeentryentity");
		model.batchCreateNewEntryRow("nodeentryentity", setter);
		model.endInit();
		this.getView().updateView("nodeentryentity");
	}

	/**
	 * 处理环节数据内容
	 * 
	 * @param setter
	 */
	private void dealWithNodeSetter(TableValueSetter setter) {
		setter.addField("flownode");
		setter.addField("isnodeselected");
		setter.addField("nodeseq");
		// 默认选中第一条
		int seq = 0;
		Object workflow = this.getModel().getValue("workflow");
		if(!ObjectUtils.isEmpty(workflow)) {
			long workflowId = Long.parseLong((String) this.getModel().getValue("workflow"));
			FlowDefProcDomainService flowDefProcDomainService = new FlowDefProcDomainService();
			DynamicObjectCollection allNodeDefs = flowDefProcDomainService.getAllNodeDefByWorkflowId(workflowId);
			for (int i = 0; i < allNodeDefs.size(); i++) {
				setter.addRow(new Object[] { allNodeDefs.get(i).getPkValue(), seq == i, i + 1 });
			}
		}
		
	}

	/**
	 * 构建流程
	 *
	 * @param actId
	 */
	private void buildWorkFlow(Long actId) {
		// 查询出流程
		String workflowCache = this.getView().getPageCache().get("workflow");
		// The page cache "workflow" must hold a numeric id; a missing value makes parseLong throw
		// NumberFormatException.
		long perfWorkFlowId = Long.parseLong(workflowCache);
		PerfWorkFlowDomainService perfWorkFlowDomainService = new PerfWorkFlowDomainService();
		DynamicObject workFlowDynObj = perfWorkFlowDomainService.loadSingleWorkFlow(perfWorkFlowId);
		DynamicObjectCollection flowEntryEntity = workFlowDynObj.getDynamicObjectCollection("flowentry");
		DynamicObjectCollection entries = workFlowDynObj.getDynamicObjectCollection("entryentity");
		// 查询流程下的是否显示的环节
		Map<Long, Boolean> showMap = new HashMap<>(16);
		for (DynamicObject entry : entries) {
			showMap.put(entry.getLong("node.id"), entry.getBoolean("isshow"));
		}
		List<ComboItem> combos = new ArrayList<>(10);
		WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
		for (DynamicObject flowEntry : flowEntryEntity) {
			// The first two tests depend only on actId, so if that pass node is missing or hidden,
			// no flow entry passes. Otherwise only entries whose passnode equals actId are taken,
			// compared as long values.
			if (showMap.containsKey(actId) && showMap.get(actId).booleanValue() && flowEntry.getLong("passnode")==(Long) (actId)) {
				DynamicObject workflow = workFlowApplicationService.getWorkflowById(flowEntry.getLong("flowid"));
				// Skips entries whose workflow cannot be loaded, whose publishstatus is not 20, or
				// whose flow entry is disabled.
				if (ObjectUtils.isEmpty(workflow) || workflow.getInt("publishstatus") != 20 || !flowEntry.getBoolean("isenable")) {
					continue;
				}
				String name = workflow.getString("name");
				ComboItem item = new ComboItem();
				item.setId(String.valueOf(workflow.getPkValue()));
				item.setCaption(new LocaleString(name));
				item.setValue(String.valueOf(workflow.getPkValue()));
				combos.add(item);
			}
		}
		// The combo items are replaced on every call, so the list always matches the current actId
		// only.
		ComboEdit comboEdit = this.getControl("workflow");
		comboEdit.setComboItems(combos);

		String workflowMapString = this.getView().getPageCache().get("workFlowNodeMapPageCache");
		Map workflowMap = JSON.parseObject(workflowMapString, Map.class);
		// The value is cleared first, so a selection from an earlier call does not remain when no
		// default is found below.
		this.getModel().setValue("workflow", null);
		if (workflowMap != null) {
			// Order of preference: the workflow remembered for this actId in the cached map, then
			// the first combo item, and otherwise the value stays null.
			if (workflowMap.get(String.valueOf(actId)) != null) {
				this.getModel().setValue("workflow", Long.parseLong((String) workflowMap.get(String.valueOf(actId))));
			} else {
				if (combos != null && combos.size() > 0) {
					this.getModel().setValue("workflow", combos.get(0).getId());
				}
			}
		} else {
			if (combos != null && combos.size() > 0) {
				this.getModel().setValue("workflow", combos.get(0).getId());
			}
			// When no map is cached yet, an empty map is stored, so later calls take the branch
			// above and look up a remembered choice.
			Map<String, String> flowNodeMap = Maps.newHashMapWithExpectedSize(2);
			String flowNodeMapString = JSON.toJSONString(flowNodeMap);
			this.getView().getPageCache().put("workFlowNodeMapPageCache", flowNodeMapString);
		}
		this.getView().updateView("workflow");
	}

	/**
	 * 增加环节的卡片
	 */
	private void addActivityCard() {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		TableValueSetter setter = new TableValueSetter();
		dealWithActivitySetter(setter);
		model.deleteEntryData("actentryentity");
		model.batchCreateNewEntryRow("actentryentity", setter);
		model.endInit();
		this.getView().updateView("actentryentity");
	}

	/**
	 * 处理环节数据内容
	 * 
	 * @param setter
	 */
	private void dealWithActivitySetter(TableValueSetter setter) {
		setter.addField("activitynode");
		setter.addField("isactselected");
		setter.addField("activityname");
		// 查询出流程
		String workflowCache = this.getView().getPageCache().get("workflow");
		long perfWorkFlowId = Long.parseLong(workflowCache);
		PerfWorkFlowDomainService perfWorkFlowDomainService = new PerfWorkFlowDomainService();
		DynamicObject workFlowDynObj = perfWorkFlowDomainService.loadSingleWorkFlow(perfWorkFlowId);
		// The name map keys each entry by its node id and keeps the later entry on duplicates; a
		// null customname becomes an empty string.
		DynamicObjectCollection workEntryEntity = workFlowDynObj.getDynamicObjectCollection("entryentity");
		//先把加载出来的节点名称放入Map
		Map<Long, String> nodeNameMap = workEntryEntity.stream()
				.collect(Collectors.toMap(data -> data.getDynamicObject("node").getLong("id"), data -> data.getString("customname") == null ? "" : data.getString("customname"), (key1, key2) -> key2));
		// Reset before the scan, and set to "true" as soon as one row is added.
		this.getView().getPageCache().put("isContainAct", "false");
		// Only these three pass nodes become activity cards, and only when isshow is set; rows
		// follow the order of the workflow entries, not the order of this array.
		long[] ids = { PassNodeConstants.SET_INDICATOR, PassNodeConstants.EVALUATE_PERF, PassNodeConstants.CONFIRM_PERFRESULT};
		// seq stays 0 while actseq counts added rows, so only the first added row is selected.
		// With set indicator hidden and the other two shown, two rows are added and evaluate
		// performance is selected.
		int seq = 0; // 默认选中第一条
		int actseq = 0; // 默认选中第一条
		for (int i=0;i<workEntryEntity.size();i++) {
			// The loop index is copied into an effectively final local so the lambda below can use
			// it.
			int index = i;
			if (Arrays.stream(ids).anyMatch(actId -> actId == workEntryEntity.get(index).getLong("node.id")) && workEntryEntity.get(index).getBoolean("isshow")) {
				this.getView().getPageCache().put("isContainAct", "true");
				long id = workEntryEntity.get(i).getLong("node.id");
				setter.addRow(new Object[] { id, seq == actseq, nodeNameMap.get(id) });
				actseq++;
			}
		}
	}

	/**
	 * Reacts to checkbox and field changes on the permission grids by setting dependent flags and
	 * marking the page modified. Each setValue made here fires this handler again for the field it
	 * changes, so the rules chain together.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String name = args.getProperty().getName();
		// When this cache flag is "true", all handling below is skipped after the superclass call.
		String isClickActOrNode = this.getView().getPageCache().get("isClickActOrNode");
		// 如果是环节或者流程节点的选择触发的下面的事件，直接返回
		if ("true".equals(isClickActOrNode)) {
			return;
		}
		// 流程选择变化
		if (HRStringUtils.equals(name, "workflow")) {
			dealPropertyChangeByWorkFlow();
		} else {
			// Only the first change set entry is used, so each branch assumes one row changed.
			int row = args.getChangeSet()[0].getRowIndex();
			// 区域显示
			if ("areadisplayitem".equals(name)) {
				this.getView().getPageCache().put("isModify", "true");
				Boolean isSelect = (Boolean) this.getModel().getValue("areadisplayitem", args.getChangeSet()[0].getRowIndex());
				DynamicObjectCollection subentry = this.getModel().getEntryEntity("contentfieldentry");
				// Counts field rows whose display box is checked; when the area is checked and at
				// least one field is already shown, the fields are left unchanged.
				long count = subentry.stream().filter(sub -> {
					Boolean issubSelect = (Boolean) sub.get("fielddisplayitem");
					return issubSelect;
				}).count();
				// 如果区域显示打勾，并且字段显示至少有一个，不需要自动选择字段
				if (isSelect && count > 0) {
					return;
				}
				if (isSelect) {
					dealAreaDisplayItemOpen(row);
				} else {
					dealAreaDisplayItemClose(subentry);
				}

			} else if ("areamodifyitem".equals(name)) {
				this.getView().getPageCache().put("isModify", "true");
				Boolean isSelect = (Boolean) this.getModel().getValue("areamodifyitem", args.getChangeSet()[0].getRowIndex());
				if (isSelect) {
					// Checking area modify enables the field modify and must-input columns and
					// forces area display on. Unchecking it runs the close handling first, then
					// disables those columns.
					this.getView().setEnable(true, new String[] { "fieldmodifyitem", "fieldmustinputitem" });
					this.getModel().setValue("areadisplayitem", true);
					dealAreaModifyItemOpen(row);
				} else {
					dealAreaModifyItemClose(row);
					this.getView().setEnable(false, new String[] { "fieldmodifyitem", "fieldmustinputitem" });
				}
			} else if ("fielddisplayitem".equals(name)) {// 字段显示
				this.getView().getPageCache().put("isModify", "true");
				Boolean isSelect = (Boolean) this.getModel().getValue("fielddisplayitem", args.getChangeSet()[0].getRowIndex());
				if (!isSelect) {// 字段显示不勾选时，字段修改、字段必须输入不勾选
					dealFieldDisplayItemClose(row);
				} else {// 字段显示勾选时显示区域勾选，是否选择字段修改或者必填，根据流程中的审定人是否可以编辑
					dealFieldDisplayItemOpen(args, row);
				}
			} else if ("fieldmodifyitem".equals(name)) {// 字段修改
				this.getView().getPageCache().put("isModify", "true");
				Boolean isSelect = (Boolean) this.getModel().getValue("fieldmodifyitem", args.getChangeSet()[0].getRowIndex());
				if (isSelect) {// 字段修改勾选
					dealFieldModifyItemOpen(args, row);
				} else {// 字段修改不勾选时，字段必填不勾选
					// A field that cannot be modified cannot be must-input, so must-input is
					// cleared together with modify.
					this.getModel().setValue("fieldmustinputitem", false, row);
				}
			} else if ("fieldmustinputitem".equals(name)) { // 字段必填
				this.getView().getPageCache().put("isModify", "true");
				Boolean isSelect = (Boolean) this.getModel().getValue("fieldmustinputitem", args.getChangeSet()[0].getRowIndex());
				if (isSelect) {
					// Must-input implies display and modify; setting modify to true here runs
					// dealFieldModifyItemOpen through the re-entered handler.
					this.getModel().setValue("fielddisplayitem", true, row);
					this.getModel().setValue("fieldmodifyitem", true, row);
				}
			} else if("scoreshowarea".equals(name)) {
				ChangeData changeData = args.getChangeSet()[0];
				DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
				DynamicObject newValue = (DynamicObject) changeData.getNewValue();
				// Copies the new value's primary key, or null, into "scope" on the same row of
				// scopeareaentry. isModify is set only when both old and new values exist and
				// their ids differ, so setting or clearing an empty value does not mark the page
				// modified.
				this.getModel().getEntryEntity("scopeareaentry").get(args.getChangeSet()[0].getRowIndex()).set("scope", newValue != null ? newValue.getPkValue() : null);
				if (oldValue != null && newValue != null && oldValue.getLong("id") != newValue.getLong("id")) {
					this.getView().getPageCache().put("isModify", "true");
				}
			}
			// 刷新
			this.getView().updateView("contentfieldentry");
			// 修改字段的编辑状态
			EntryGrid areaGrid = this.getControl("contentareaentry");
			// After any change other than a workflow change, the field grid is refreshed and its
			// edit state is synced to the first selected area row; with no selected row, nothing
			// is synced.
			int[] currentSelectRows = areaGrid != null ? areaGrid.getSelectRows() : null;
			if (currentSelectRows != null && currentSelectRows.length > 0) {
				syncFieldEditEnableByAreaModify(currentSelectRows[0]);
			}
		}
	}

	/**
	 * Turning a field's display on also turns its area display on. When the first selected node
	 * card's first flow role lets the reviewer edit, the evaluation mode field also gets modify
	 * and must-input checked.
	 */
	private void dealFieldDisplayItemOpen(PropertyChangedArgs args, int row) {
		this.getModel().setValue("areadisplayitem", true);// 区域显示勾选
		DynamicObject flowNode = null;
		DynamicObjectCollection nodeentryentity = this.getModel().getEntryEntity("nodeentryentity");
		if (nodeentryentity != null) {
			for (DynamicObject node : nodeentryentity) {
				boolean isnodeselected = node.getBoolean("isnodeselected");
				if (isnodeselected) {
					flowNode = node.getDynamicObject("flownode");
					break;
				}
			}
		}
		// 0 stands for no selected node card, and then the role check below is skipped.
		long flowNodeId = flowNode != null ? flowNode.getLong("id") : 0L;
		if (flowNodeId > 0) {
			FlowDefRoleEntityService flowDefRoleEntityService = new FlowDefRoleEntityService();
			DynamicObject[] defRoleByDefNode = flowDefRoleEntityService.getDefRoleByDefNodeId(flowNodeId);
			boolean reviewercanedit = false;
			if (defRoleByDefNode != null && defRoleByDefNode.length > 0) {
				reviewercanedit = defRoleByDefNode[0].getBoolean("reviewercanedit");
				if (reviewercanedit) {
					// The field id comes from the changed row's "areafieldid".
					long fieldId = args.getChangeSet()[0].getDataEntity().getLong("areafieldid");
					if (fieldId == AllFieldEnum.NORAML_EVALMODE.getValue()) {// 如果是评价方式字段，字段修改和字段必填自动勾选
						this.getModel().setValue("fieldmodifyitem", true, row);
						this.getModel().setValue("fieldmustinputitem", true, row);// 字段必输自动勾选
					}
				}
			}
		}

	}

	/**
	 * A hidden field cannot be modified or required, so both flags on the same row are cleared.
	 */
	private void dealFieldDisplayItemClose(int row) {
		this.getModel().setValue("fieldmodifyitem", false, row);
		this.getModel().setValue("fieldmustinputitem", false, row);
	}

	/**
	 * Modify implies display, so display is always checked first. Must-input is then added for
	 * certain fields, depending on the reviewer edit flag of the selected node's first flow role.
	 */
	private void dealFieldModifyItemOpen(PropertyChangedArgs args, int row) {
		this.getModel().setValue("fielddisplayitem", true, row);// 字段显示自动勾选
		DynamicObject flowNode = null;
		// 查询流程中环节对应的审定人是否可以编辑
		DynamicObjectCollection nodeentryentity = this.getModel().getEntryEntity("nodeentryentity");
		if (nodeentryentity != null) {
			for (DynamicObject node : nodeentryentity) {
				boolean isnodeselected = node.getBoolean("isnodeselected");
				if (isnodeselected) {
					flowNode = node.getDynamicObject("flownode");
					break;
				}
			}
		}
		long flowNodeId = flowNode != null ? flowNode.getLong("id") : 0L;
		// Read before the node check, so the total performance rule at the end applies even when
		// no node is selected or the reviewer cannot edit.
		long fieldId = args.getChangeSet()[0].getDataEntity().getLong("areafieldid");
		if (flowNodeId > 0) {
			FlowDefRoleEntityService flowDefRoleEntityService = new FlowDefRoleEntityService();
			DynamicObject[] defRoleByDefNode = flowDefRoleEntityService.getDefRoleByDefNodeId(flowNodeId);
			boolean reviewercanedit = false;
			if (defRoleByDefNode != null && defRoleByDefNode.length > 0) {
				reviewercanedit = defRoleByDefNode[0].getBoolean("reviewercanedit");
				// When the reviewer can edit, weight, indicator score, name, evaluation type and
				// plus/minus evaluation type fields are made must-input.
				if (reviewercanedit) {
					// 当字段修改设置为勾选状态时，字段必填要自动勾选
					if (fieldId == AllFieldEnum.NORAML_WEIGHT.getValue()
							|| fieldId == AllFieldEnum.NORAML_INDICATOR_SCORE.getValue()
							|| fieldId == AllFieldEnum.NORAML_NAME.getValue()
							|| fieldId == AllFieldEnum.NORAML_EVALUATION_TYPE.getValue()) {
						this.getModel().setValue("fieldmustinputitem", true, row);// 字段必输自动勾选
					}
					// 增加扣分项/加分项评价方式自动打勾
					if (fieldId == AllFieldEnum.PLUS_MINUS_EVALUATION_TYPE.getValue()) {
						this.getModel().setValue("fieldmustinputitem", true, row);// 字段必输自动勾选
					}
				}
			}
		}
		// 总绩效字段，字段必输自动勾选
		if (fieldId == AllFieldEnum.SUM_OSE.getValue()) {
			this.getModel().setValue("fieldmustinputitem", true, row);// 字段必输自动勾选
		}
	}

}
