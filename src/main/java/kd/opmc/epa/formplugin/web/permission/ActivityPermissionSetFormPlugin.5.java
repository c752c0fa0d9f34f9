/*
 * Builds the permission settings of an assessment activity's content areas, where each area row
 * holds sub-rows of fields with modify, must-input, update and required settings. The two area
 * handlers match the clicked content-area row to an area of the score system of the assessment
 * form whose id is cached in the page. They build ContentAreaEntry presets through
 * ContentAreaUtils and write the first entry's fields, sorted by seq, into that row's sub-rows.
 * State passes between events only through page-cache keys (assessform, lastSelectActRow,
 * lastSelectNodeRow, workFlowNodeMapPageCache), and "isClickActOrNode" is set to "true" around the
 * programmatic setValue writes and back to "false" after them.
 */
package kd.opmc.epa.formplugin.web.permission;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.ContentAreaUtils;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetUtils;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.per.AreaEnum;
import kd.opmc.epa.common.enums.per.FieldEnum;
import kd.opmc.epa.common.enums.per.FieldRequiredEnum;
import kd.opmc.epa.common.enums.per.FieldUpdateEnum;
import kd.opmc.epa.common.vo.AreaCollBO;
import kd.opmc.epa.common.vo.EmpSumBO;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;

/**
 * Holds no fields of its own, so every handler rereads the page cache and model each time it runs.
 */
public final class ActivityPermissionSetFormPlugin extends HRDataBaseEdit implements RowClickEventListener, BeforeF7SelectListener{

	/**
	 * Fills the sub-rows of content-area row `row` with the preset flags for the current activity
	 * and flow node, and falls back to employee-info and summary presets when the area yields
	 * none. Sub-row i receives the i-th field after sorting by seq.
	 */
	private void dealAreaModifyItemOpen(int row) {

		// 获取考核表
		String assessFormId = (String) this.getView().getPageCache().get("assessform");

		// With no assessment form id there is nothing to look up, and the entry is left as it is.
		if (HRStringUtils.isEmpty(assessFormId)) {
			return;
		}

		AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = new AssessFormDomainService();
		// 获取考核表的评分表
		DynamicObject areaForm = ASSESS_FORM_DOMAIN_SERVICE
				.queryScoreSystemByAssessForm(Long.parseLong(assessFormId));

		EntryGrid entryGrid = this.getControl("contentareaentry");
		// `row` indexes the form's contentareaentry collection, so a row outside that collection
		// throws.
		DynamicObject selectArea = (DynamicObject) ((DynamicObjectCollection) entryGrid.getModel().getDataEntity(true)
				.getDynamicObjectCollection("contentareaentry")).get(row);

		// 评分表下的区域集合
		DynamicObjectCollection areaColls = (DynamicObjectCollection) areaForm
				.getDynamicObjectCollection("areaconfentry");
		// 选中的区域
		DynamicObjectCollection selectAreaColls = new DynamicObjectCollection();
		// Only the first area whose areaconf equals the row's areapageinsid is kept, so
		// selectAreaColls holds zero or one area; with zero, processOthersArea gets no areas to
		// build from.
		for (DynamicObject area : areaColls) {
			if (area.getLong("areaconf") == selectArea.getLong("areapageinsid")) {
				selectAreaColls.add(area);
				break;
			}
		}

		AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(selectAreaColls);
		List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>();

		String laseSelectActRow = (String) this.getView().getPageCache().get("lastSelectActRow");

		Object FromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
		// When the form is shown with FromWhere "WorkFlow", a non-empty selectAct custom parameter
		// replaces the cached activity key.
		if (!HRObjectUtils.isEmpty(FromWhere) && FromWhere.equals("WorkFlow")) {
			String selectAct = (String) this.getView().getFormShowParameter().getCustomParam("selectAct");
			if (!HRObjectUtils.isEmpty(selectAct))
				laseSelectActRow = selectAct;
		}

		// Activities other than "8" and EVALUATION_COMPLETED take their presets from the selected
		// flow node. The others are built with node id and node type 0 and empty role and node
		// maps.
		if (!"8".equals(laseSelectActRow)
				&& !String.valueOf(PassNodeConstants.EVALUATION_COMPLETED).equals(laseSelectActRow)) {
			DynamicObjectCollection nodeEntry = (DynamicObjectCollection) this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("nodeentryentity");
			String laseSelectNodeRow = (String) this.getView().getPageCache().get("lastSelectNodeRow");
			// With no node rows or no remembered node row, no presets are built, the list stays
			// empty and nothing is written.
			if (CollectionUtils.isNotEmpty(nodeEntry) && HRStringUtils.isNotEmpty(laseSelectNodeRow)) {
				// lastSelectNodeRow is a row index into nodeentryentity, and its flownode_id is
				// parsed as a long node id.
				String lastNodeId = ((DynamicObject) nodeEntry.get(Integer.parseInt(laseSelectNodeRow)))
						.getString("flownode_id");

				FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = new FlowDefNodeEntityService();
				DynamicObject flowDefNodeObj = FLOW_DEF_NODE_ENTITY_SERVICE
						.getFlowDefNode(Long.valueOf(Long.parseLong(lastNodeId)));

				Long nodeTypeId = Long.valueOf(flowDefNodeObj.getLong("nodetype.id"));
				ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls,
						Long.valueOf(Long.parseLong(laseSelectActRow)), areaCollBO,
						Long.valueOf(flowDefNodeObj.getLong("id")), nodeTypeId);

				// An empty result means the matched area produced no entry. Only the employee-info
				// and summary pages get a second attempt, built from the assessment form itself.
				if (contentAreaEntryList.isEmpty()) {
					// 工号和汇总表单独处理

					Long areaPageId;
					long selectedAreaPageId = selectArea.getLong("areapageid");
					if (selectedAreaPageId == AreaEnum.EMPINFO.getValue().longValue()
							|| selectedAreaPageId == AreaEnum.SUM.getValue().longValue()) {
						DynamicObject empAndSumForm = ASSESS_FORM_DOMAIN_SERVICE
								.queryAssessForm(Long.parseLong(assessFormId));
						EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
						DynamicObject[] defRole = (new FlowDefRoleEntityService())
								.getDefRoleByDefNodeId(flowDefNodeObj.getLong("id"));
						// Keyed by the node id, and left empty when the node has no roles.
						Map<Long, List<DynamicObject>> roleMap = Maps.newHashMap();
						if (defRole != null)
							roleMap.put(Long.valueOf(flowDefNodeObj.getLong("id")), Arrays.asList(defRole));
						Map<Long, DynamicObject> nodeMap = Maps.newHashMap();
						nodeMap.put(Long.valueOf(flowDefNodeObj.getLong("id")), flowDefNodeObj);
						ContentAreaUtils.processEmpAndSumArea(contentAreaEntryList, empSumBO,
								Long.parseLong(laseSelectActRow), nodeTypeId,
								flowDefNodeObj.getLong("id"), roleMap, nodeMap);
						areaPageId = Long.valueOf(selectedAreaPageId);
						// processEmpAndSumArea can return entries for more than one page, so only
						// those whose page id equals the selected row's are kept; for example,
						// selecting the SUM row drops any EMPINFO entry.
						contentAreaEntryList = (List<ContentAreaEntry>) contentAreaEntryList.stream().filter(
								e -> (e.getAreapageId() != null && e.getAreapageId().longValue() == areaPageId.longValue()))
								.collect(Collectors.toList());
					}
				}
			}
		} else {
			ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls,
					Long.valueOf(Long.parseLong(laseSelectActRow)), areaCollBO, Long.valueOf(0L), Long.valueOf(0L),
					Maps.newHashMap(), Maps.newHashMap());

			if (contentAreaEntryList.isEmpty()) {
				// 工号和汇总表单独处理
				Long areaPageId;
				long selectedAreaPageId = selectArea.getLong("areapageid");
				if (selectedAreaPageId == AreaEnum.EMPINFO.getValue().longValue()
						|| selectedAreaPageId == AreaEnum.SUM.getValue().longValue()) {
					DynamicObject empAndSumForm = ASSESS_FORM_DOMAIN_SERVICE
							.queryAssessForm(Long.parseLong(assessFormId));
					EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
					ContentAreaUtils.processEmpAndSumArea(contentAreaEntryList, empSumBO,
							Long.parseLong(laseSelectActRow), 0L, 0L,
							Maps.newHashMap(), Maps.newHashMap());
					areaPageId = Long.valueOf(selectedAreaPageId);
					contentAreaEntryList = (List<ContentAreaEntry>) contentAreaEntryList.stream().filter(
							e -> (e.getAreapageId() != null && e.getAreapageId().longValue() == areaPageId.longValue()))
							.collect(Collectors.toList());
				}
			}
		}

		// Only the first entry's fields are applied, even when several entries remain.
		if (contentAreaEntryList != null && contentAreaEntryList.size() > 0) {
			List<ContentFieldEntry> contentfieldEntrys = ((ContentAreaEntry) contentAreaEntryList.get(0))
					.getFieldEntries();
			// Sorting by seq ascending makes field i line up with sub-row i.
			List<ContentFieldEntry> fieldList = (List<ContentFieldEntry>) contentfieldEntrys.stream()
					.sorted(Comparator.comparing(obj -> obj.getSeq())).collect(Collectors.toList());

			String scoreCalcWay = ASSESS_FORM_DOMAIN_SERVICE.queryAssessForm(Long.parseLong(assessFormId))
					.getString("scorecalcway");
			// Checks whether the form's score calculation way equals the AVG_WEIGHT value.
			boolean isAvgWeight = ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay);

			this.getView().getPageCache().put("isClickActOrNode", "true");

			for (int i = 0; i < fieldList.size(); i++) {
				// Under average weighting, the weight field is always forced to non-modifiable,
				// not required, with NONE update and required settings, whatever the preset says.
				if (isAvgWeight && FieldEnum.WEIGHT.getValue().equals(((ContentFieldEntry) fieldList.get(i)).getAreaFieldId())) {

					this.getModel().setValue("fieldmodifyitem", Boolean.valueOf(false), i, row);
					this.getModel().setValue("fieldmustinputitem", Boolean.valueOf(false), i, row);
					this.getModel().setValue("fieldupsettings", FieldUpdateEnum.NONE.getValue(), i, row);
					this.getModel().setValue("requiredsettings", FieldRequiredEnum.NONE.getValue(), i, row);

				} else {

					// Other fields copy the preset's modify, must-input, update and required
					// values.
					this.getModel().setValue("fieldmodifyitem", fieldList.get(i).getFieldModify(), i, row);
					this.getModel().setValue("fieldmustinputitem", fieldList.get(i).getFieldMustInput(), i, row);
					this.getModel().setValue("fieldupsettings", fieldList.get(i).getFieldUpdateSetting(), i, row);
					this.getModel().setValue("requiredsettings", fieldList.get(i).getFieldRequiredSetting(), i, row);

				}
			}

			this.getView().getPageCache().put("isClickActOrNode", "false");
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if (key.contains("finishassess")) {
			//处理点击考核结束时的逻辑

			this.dealClickFinishAct();
			// Runs after the finish handling, always with true.
			setEditPermissionConfig(true);
		} else if (HRStringUtils.equals(key, "scopearea")) {
			// The scope and content buttons are styled as a pair, one active and one inactive, and
			// each opens its own tab: scopearea opens tabpageap and contentarea opens tabpageap1.
			this.getView().updateControlMetadata("scopearea", this.getStyleMap("scopearea", true));
			this.getView().updateControlMetadata("contentarea", this.getStyleMap("contentarea", false));
			Tab tab = this.getControl("tabap");
			tab.activeTab("tabpageap");
		} else if (HRStringUtils.equals(key, "contentarea")) {
			this.getView().updateControlMetadata("contentarea", this.getStyleMap("contentarea", true));
			this.getView().updateControlMetadata("scopearea", this.getStyleMap("scopearea", false));
			Tab tab = this.getControl("tabap");
			tab.activeTab("tabpageap1");
		} else if (HRStringUtils.equals(key, "explanitem")) {
			// explanitem expands the execute-scheme labels and packupitem collapses them.
			this.showMoreExecuteSchemeLabel();
		} else if (HRStringUtils.equals(key, "packupitem")) {
			this.pickUpExecuteSchemeLabel();
		}
	}

	/**
	 * Rebuilds the sub-rows of area row `row` from the preset field list, with modify and
	 * must-input switched off. Unlike the open handler, it has no employee-info or summary
	 * fallback, and it also writes field ids and seq.
	 */
	private void dealAreaModifyItemClose(int row) {
		// 获取考核表
		String assessFormId = (String) this.getView().getPageCache().get("assessform");

		if (HRStringUtils.isEmpty(assessFormId)) {
			return;
		}

		AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = new AssessFormDomainService();
		// 获取考核表的评分表
		DynamicObject areaForm = ASSESS_FORM_DOMAIN_SERVICE
				.queryScoreSystemByAssessForm(Long.parseLong(assessFormId));

		EntryGrid entryGrid = this.getControl("contentareaentry");
		DynamicObject selectArea = (DynamicObject) ((DynamicObjectCollection) entryGrid.getModel().getDataEntity(true)
				.getDynamicObjectCollection("contentareaentry")).get(row);

		// 评分表下的区域集合
		DynamicObjectCollection areaColls = (DynamicObjectCollection) areaForm
				.getDynamicObjectCollection("areaconfentry");
		// 选中的区域
		DynamicObjectCollection selectAreaColls = new DynamicObjectCollection();
		for (DynamicObject area : areaColls) {
			if (area.getLong("areaconf") == selectArea.getLong("areapageinsid")) {
				selectAreaColls.add(area);
				break;
			}
		}

		AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(selectAreaColls);
		List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>();
		String laseSelectActRow = (String) this.getView().getPageCache().get("lastSelectActRow");

		Object FromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
		if (!HRObjectUtils.isEmpty(FromWhere) && FromWhere.equals("WorkFlow")) {
			String selectAct = (String) this.getView().getFormShowParameter().getCustomParam("selectAct");
			// Same workflow override as the open handler: a non-empty selectAct replaces the
			// cached activity.
			if (!HRObjectUtils.isEmpty(selectAct))
				laseSelectActRow = selectAct;
		}

		// Presets come from the selected node here too, except for activity "8" and
		// EVALUATION_COMPLETED, which use zero ids and empty maps.
		if (!"8".equals(laseSelectActRow)
				&& !String.valueOf(PassNodeConstants.EVALUATION_COMPLETED).equals(laseSelectActRow)) {
			DynamicObjectCollection nodeEntry = (DynamicObjectCollection) this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("nodeentryentity");
			String laseSelectNodeRow = (String) this.getView().getPageCache().get("lastSelectNodeRow");
			if (CollectionUtils.isNotEmpty(nodeEntry) && HRStringUtils.isNotEmpty(laseSelectNodeRow)) {
				String lastNodeId = ((DynamicObject) nodeEntry.get(Integer.parseInt(laseSelectNodeRow)))
						.getString("flownode_id");

				FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = new FlowDefNodeEntityService();
				DynamicObject flowDefNodeObj = FLOW_DEF_NODE_ENTITY_SERVICE
						.getFlowDefNode(Long.valueOf(Long.parseLong(lastNodeId)));
				Long nodeTypeId = Long.valueOf(flowDefNodeObj.getLong("nodetype.id"));
				ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls,
						Long.valueOf(Long.parseLong(laseSelectActRow)), areaCollBO,
						Long.valueOf(flowDefNodeObj.getLong("id")), nodeTypeId);
			}
		} else {
			ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls,
					Long.valueOf(Long.parseLong(laseSelectActRow)), areaCollBO, Long.valueOf(0L), Long.valueOf(0L),
					Maps.newHashMap(), Maps.newHashMap());

		}

		if (contentAreaEntryList != null && contentAreaEntryList.size() > 0) {
			// Reads pbs_flowdefnode records, but it is queried only when the remembered node is
			// the CONFIRM_PERFRESULT node.
			HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowdefnode");
			String laseSelectNodeRow = (String) this.getView().getPageCache().get("lastSelectNodeRow");
			DynamicObjectCollection nodeEntry = (DynamicObjectCollection) this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("nodeentryentity");

			// Sub-rows are written only when a node row is remembered, even when the presets came
			// from the branch that needs no node.
			if (CollectionUtils.isNotEmpty(nodeEntry) && HRStringUtils.isNotEmpty(laseSelectNodeRow)) {
				String lastNodeId = ((DynamicObject) nodeEntry.get(Integer.parseInt(laseSelectNodeRow)))
						.getString("flownode_id");

				boolean isScoreNode = false;
				if (Long.parseLong(lastNodeId) != PassNodeConstants.EVALUATION_COMPLETED.longValue()) {
					if (Long.parseLong(lastNodeId) == PassNodeConstants.CONFIRM_PERFRESULT.longValue()) {
						DynamicObject nodeDyn = nodeHelper.queryOne(lastNodeId);
						isScoreNode = (1732060830863766528L == nodeDyn.getLong("nodetype.id"));
					}
				}

				List<ContentFieldEntry> contentfieldEntrys = ((ContentAreaEntry) contentAreaEntryList.get(0))
						.getFieldEntries();
				List<ContentFieldEntry> fieldList = (List<ContentFieldEntry>) contentfieldEntrys.stream()
						.sorted(Comparator.comparing(obj -> obj.getSeq())).collect(Collectors.toList());

				// The flag is set to "true" only inside this branch, but it is reset to "false"
				// whenever presets exist.
				this.getView().getPageCache().put("isClickActOrNode", "true");

				for (int i = 0; i < fieldList.size(); i++) {
					// Writing areafieldid, areafieldinsid and fieldseq rebuilds each sub-row's
					// identity from the sorted presets, not just its flags.
					this.getModel().setValue("areafieldid", fieldList.get(i).getAreaFieldId(), i, row);
					this.getModel().setValue("areafieldinsid", fieldList.get(i).getAreaFieldInsId(), i, row);
					// Modify and must-input are always forced off, while the update and required
					// settings still copy the preset.
					this.getModel().setValue("fieldmodifyitem", Boolean.valueOf(false), i, row);
					this.getModel().setValue("fieldmustinputitem", Boolean.valueOf(false), i, row);
					this.getModel().setValue("fieldupsettings", fieldList.get(i).getFieldUpdateSetting(), i, row);
					this.getModel().setValue("requiredsettings", fieldList.get(i).getFieldRequiredSetting(), i, row);
					this.getModel().setValue("fieldseq", fieldList.get(i).getSeq(), i, row);
				}

			}
			this.getView().getPageCache().put("isClickActOrNode", "false");
		}
	}
	
/**
 * Handles a change of the workflow field. It stores the new workflow for the current activity,
 * saves the settings of the node that was selected, and rebuilds the node cards. It then applies
 * field settings for the new first node and replays a click on the first content-area row.
 */
private void dealPropertyChangeByWorkFlow() {
		
		String workflowMapString = (String) this.getView().getPageCache().get("workFlowNodeMapPageCache");
		// The cache holds a JSON map from activity key to workflow value. The current activity's
		// entry is overwritten and the map is stored back as JSON.
		Map workflowMap = (Map) JSON.parseObject(workflowMapString, Map.class);
		String actId = (String) this.getView().getPageCache().get("lastSelectActRow");
		workflowMap.put(actId, this.getModel().getValue("workflow"));
		String newworkflowMapString = JSON.toJSONString(workflowMap);
		this.getView().getPageCache().put("workFlowNodeMapPageCache", newworkflowMapString);
		
		DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("nodeentryentity");
		String lastSelectNodeRow = (String) this.getView().getPageCache().get("lastSelectNodeRow");
		// With no remembered node row, row 0 is taken as the previous node.
		if (HRStringUtils.isEmpty(lastSelectNodeRow))
			lastSelectNodeRow = "0";
		if (CollectionUtils.isNotEmpty(nodeEntry)) {
			String lastNodeKey = ((DynamicObject) nodeEntry.get(Integer.parseInt(lastSelectNodeRow)))
					.getString("flownode.id");
			// The previous node's permissions and scope cache are saved before addNodeCard. The
			// order matters: the saves must read the old rows before addNodeCard changes them.
			this.saveLastPermissSetting(null,lastNodeKey);
			this.cacheLastNodeScopePermissionsInfo(lastNodeKey);
			
			this.addNodeCard();
		}

		this.getView().getPageCache().put("isClickActOrNode", "true");
		// After the rebuild the selection points at the first node row, so later saves and area
		// handlers use row 0.
		this.getView().getPageCache().put("lastSelectNodeRow", "0");
		DynamicObjectCollection newNodeEntry = this.getModel().getEntryEntity("nodeentryentity");
		if (CollectionUtils.isNotEmpty(newNodeEntry)) {
			// 根据环节设置字段权限
			Long nextNodeId = ((DynamicObject) newNodeEntry.get(0)).getLong("flownode.id");
			// Applies content-area and field settings for the new first node while the flag is
			// "true".
			this.dealContentAreaAndFieldSetter(null, Boolean.valueOf(false), nextNodeId);
		}

		this.getView().getPageCache().put("isClickActOrNode", "false");
		EntryGrid entryGrid = this.getControl("contentareaentry");
		// The listener is registered, then row 0 is selected and its row click is fired, so the
		// first content area's sub-rows are loaded as if a user had clicked it.
		entryGrid.addRowClickListener(this);
		entryGrid.selectRows(0);
		entryGrid.entryRowClick(0);
	}
}
