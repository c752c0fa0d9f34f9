/*
 * Fills the field-permission sub-rows of one content-area row with preset permissions. The presets
 * come from the scoring system of the assessment form whose id is held in the page cache. Both
 * open methods first read the cache keys "assessform", "lastSelectActRow" and "lastSelectNodeRow",
 * so those must already be set. They then pick the matching area configuration and build preset
 * entries for either an activity or a flow node. When no other-area preset exists, they fall back
 * to the employee-info and summary areas, and finally write the seq-sorted fields of the first
 * entry into the row's sub-entry. The cache key "isClickActOrNode" holds "true" only while those
 * writes run. Closing an area's display changes nothing directly: it only raises an OK/Cancel box
 * whose answer returns under the callback id "closeAreadisplay".
 */
package kd.opmc.epa.formplugin.web.permission;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.ContentAreaUtils;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetUtils;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.per.AreaEnum;
import kd.opmc.epa.common.enums.per.FieldDisplayEnum;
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
 * Form plugin that registers as a row-click and F7-select listener; the shown helpers all work on
 * a content-area row index.
 */
public final class PermissionDynamicSettingPlugin extends HRDataBaseEdit implements RowClickEventListener,BeforeF7SelectListener {

	/**
	 * Runs when area display is switched on for content-area row `row`. It sets the row's area
	 * modify flag from the first preset entry, then rewrites every sub-row in full: field id,
	 * instance id, display, modify, must-input, the three settings and seq. It returns with no
	 * change when no form id is cached or no preset entry results.
	 */
	private void dealAreaDisplayItemOpen(int row) {
		// 如果为勾选则打开
		// 根据评估表单查询考核系统模型

		String assessFormId = getView().getPageCache().get("assessform");
		// Without a chosen assessment form there is no scoring system to read presets from.
		if (assessFormId == null) {
			return;
		}
		AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = new AssessFormDomainService();
		// The scoring system's areaconfentry rows are the configured areas that the grid row is
		// matched against.
		DynamicObject areaForm = ASSESS_FORM_DOMAIN_SERVICE.queryScoreSystemByAssessForm(Long.parseLong(assessFormId));

		EntryGrid entryGrid = this.getControl("contentareaentry");
		// `row` must be a valid index into contentareaentry; the collection's get throws
		// otherwise.
		DynamicObject selectArea = (DynamicObject) entryGrid.getModel().getDataEntity(true)
				.getDynamicObjectCollection("contentareaentry").get(row);
		DynamicObjectCollection areaColls = areaForm.getDynamicObjectCollection("areaconfentry");
		DynamicObjectCollection selectAreaColls = new DynamicObjectCollection();
		for (DynamicObject area : areaColls) {
			// Matches on the area instance id stored in the grid row and stops at the first hit,
			// so selectAreaColls holds zero or one area.
			if (area.getLong("areaconf") == selectArea.getLong("areapageinsid")) {
				selectAreaColls.add(area);
				break;
			}
		}
		AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(selectAreaColls);
		List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>();
		// 判断最后一次勾选的是个活动还是节点
		// 如果为活动获取该活动下对应的所有节点
		// 如果为节点获取该节点下拥有的所有人员和考核次数

		// 选中为活动, 查询所有可修改的活动列表
		String laseSelectActRow = getView().getPageCache().get("lastSelectActRow");
		// This is the activity branch, taken when the cached activity id is the literal "8" or the
		// evaluation-completed constant. Node id and node type go in as 0 because no node applies
		// here; any other cached value is treated as a node selection.
		if ("8".equals(laseSelectActRow)
				|| String.valueOf(PassNodeConstants.EVALUATION_COMPLETED).equals(laseSelectActRow)) {
			// processOthersArea appends entries to contentAreaEntryList in place rather than
			// returning a new list.
			ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls,
					Long.valueOf(Long.parseLong(laseSelectActRow)), areaCollBO, Long.valueOf(0L), Long.valueOf(0L),
					Maps.newHashMap(),Maps.newHashMap());
			// An empty result sends employee-info and summary areas to a separate builder that
			// works from the assessment form itself rather than from the area configuration.
			if (contentAreaEntryList.isEmpty()) {
				long selectedAreaPageId = selectArea.getLong("areapageid");
				if (selectedAreaPageId == AreaEnum.EMPINFO.getValue()
						|| selectedAreaPageId == AreaEnum.SUM.getValue()) {
					DynamicObject empAndSumForm = ASSESS_FORM_DOMAIN_SERVICE
							.queryAssessForm(Long.parseLong(assessFormId));
					EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
					ContentAreaUtils.processEmpAndSumArea(contentAreaEntryList, empSumBO,
							Long.parseLong(laseSelectActRow), 0L, 0L,
							Maps.newHashMap(),
							Maps.newHashMap());

					// The builder may add entries for both areas, so only entries whose page id
					// equals the selected row's areapageid are kept, and null page ids are
					// dropped. For example, if the summary row was opened, only the summary entry
					// survives and becomes entry 0.
					contentAreaEntryList = contentAreaEntryList.stream()
							.filter(e -> e.getAreapageId() != null && e.getAreapageId() == selectedAreaPageId)
							.collect(Collectors.toList());
				}
			}
		} else {
			// 选中为节点，查询所选活动下所有节点列表
			DynamicObjectCollection nodeEntry = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("nodeentryentity");
			// The node branch needs both a non-empty node entry and a cached node row index;
			// without them the list stays empty and nothing is written.
			String laseSelectNodeRow = getView().getPageCache().get("lastSelectNodeRow");
			if (CollectionUtils.isNotEmpty(nodeEntry) && HRStringUtils.isNotEmpty(laseSelectNodeRow)) {
				// The cached value is a row index into nodeentryentity, and that row's flownode_id
				// is the flow definition node id.
				String lastNodeId = nodeEntry.get(Integer.parseInt(laseSelectNodeRow)).getString("flownode_id");
				FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = new FlowDefNodeEntityService();
				DynamicObject flowDefNodeObj = FLOW_DEF_NODE_ENTITY_SERVICE
						.getFlowDefNode(Long.valueOf(Long.parseLong(lastNodeId)));
				// The node type and node id are passed so that presets are built for this node;
				// this processOthersArea call takes no role or node maps.
				Long nodeTypeId = flowDefNodeObj.getLong("nodetype.id");
				ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls,
						Long.valueOf(Long.parseLong(laseSelectActRow)), areaCollBO,
						Long.valueOf(flowDefNodeObj.getLong("id")), nodeTypeId);

				if (contentAreaEntryList.isEmpty()) {
					long selectedAreaPageId = selectArea.getLong("areapageid");
					if (selectedAreaPageId == AreaEnum.EMPINFO.getValue()
							|| selectedAreaPageId == AreaEnum.SUM.getValue()) {
						DynamicObject empAndSumForm = ASSESS_FORM_DOMAIN_SERVICE
								.queryAssessForm(Long.parseLong(assessFormId));
						EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
						// Roles defined on the node are passed keyed by the node's id; a null
						// array leaves the role map empty.
						DynamicObject[] defRole = new FlowDefRoleEntityService()
								.getDefRoleByDefNodeId(flowDefNodeObj.getLong("id"));


						Map<Long, List<DynamicObject>> roleMap = Maps.newHashMap();
						if (defRole != null) {
							roleMap.put(flowDefNodeObj.getLong("id"), Arrays.asList(defRole));
						}
						Map<Long,DynamicObject> nodeMap = Maps.newHashMap();
						// The node map holds only the single selected node, under the same key as
						// the roles.
						nodeMap.put(flowDefNodeObj.getLong("id"),flowDefNodeObj);

						ContentAreaUtils.processEmpAndSumArea(contentAreaEntryList, empSumBO,
								Long.parseLong(laseSelectActRow), nodeTypeId, flowDefNodeObj.getLong("id"),
								roleMap,nodeMap
						);

						contentAreaEntryList = contentAreaEntryList.stream()
								.filter(e -> e.getAreapageId() != null && e.getAreapageId() == selectedAreaPageId)
								.collect(Collectors.toList());
					}
				}
			}
		}
		// Only the first entry is applied to the row, and it also sets the area-level modify flag.
		if (contentAreaEntryList != null && contentAreaEntryList.size() > 0) {
			this.getModel().setValue("areamodifyitem", contentAreaEntryList.get(0).getAreaDisplay(), row);
			List<ContentFieldEntry> contentfieldEntrys = contentAreaEntryList.get(0).getFieldEntries();
			// 字段列表按seq排序
			HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowdefnode");
			String laseSelectNodeRow = getView().getPageCache().get("lastSelectNodeRow");
			List<ContentFieldEntry> fieldList = contentfieldEntrys.stream()
					.sorted(Comparator.comparing(obj -> obj.getSeq())).collect(Collectors.toList());
			DynamicObjectCollection nodeEntry = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("nodeentryentity");
			boolean isScoreNode = false;
			// The node row is resolved again from the cache because the branch above kept its
			// lookup local.
			if (CollectionUtils.isNotEmpty(nodeEntry) && HRStringUtils.isNotEmpty(laseSelectNodeRow)) {
				String lastNodeId = nodeEntry.get(Integer.parseInt(laseSelectNodeRow)).getString("flownode_id");
				// The node record is queried only when the node id equals the result-confirmation
				// constant; otherwise isScoreNode stays false.
				if (Long.parseLong(lastNodeId) != (PassNodeConstants.EVALUATION_COMPLETED)
						&& Long.parseLong(lastNodeId) == (PassNodeConstants.CONFIRM_PERFRESULT)) {
					DynamicObject nodeDyn = nodeHelper.queryOne(lastNodeId);
					isScoreNode = 1732060830863766528L == (nodeDyn.getLong("nodetype.id"));
				}
			}
			// The score calculation way is read from the assessment form. Under average weighting
			// the weight field is forced hidden, read-only and optional, whatever its preset says.
			String scoreCalcWay = ASSESS_FORM_DOMAIN_SERVICE.queryAssessForm(Long.parseLong(assessFormId))
					.getString("scorecalcway");
			boolean isAvgWeight = ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay);
			// The flag is set to "true" just before the sub-row writes and back to "false" right
			// after them.
			getView().getPageCache().put("isClickActOrNode", "true");
			// Sub-row i receives the i-th field in seq order. For example, presets with seq 3, 1
			// and 2 land in sub-rows 0, 1 and 2 as seq 1, 2 and 3.
			for (int i = 0; i < fieldList.size(); i++) {
				this.getModel().setValue("areafieldid", fieldList.get(i).getAreaFieldId(), i, row);
				this.getModel().setValue("areafieldinsid", fieldList.get(i).getAreaFieldInsId(), i, row);
				// For the weight field under average weighting, all three flags become false and
				// the settings are pinned to closed-can-open, no update and not required.
				if (isAvgWeight && FieldEnum.WEIGHT.getValue().equals(fieldList.get(i).getAreaFieldId())) {
					this.getModel().setValue("fielddisplayitem", false, i, row);
					this.getModel().setValue("fieldmodifyitem", false, i, row);
					this.getModel().setValue("fieldmustinputitem", false, i, row);
					this.getModel().setValue("fielddissettings", FieldDisplayEnum.CLOSE_CAN_OPEN.getValue(), i, row);
					this.getModel().setValue("fieldupsettings", FieldUpdateEnum.NONE.getValue(), i, row);
					this.getModel().setValue("requiredsettings", FieldRequiredEnum.NONE.getValue(), i, row);
				} else {
					this.getModel().setValue("fielddisplayitem", fieldList.get(i).getFieldDisplay(), i, row);
					this.getModel().setValue("fieldmodifyitem", fieldList.get(i).getFieldModify(), i, row);
					this.getModel().setValue("fieldmustinputitem", fieldList.get(i).getFieldMustInput(), i, row);
					this.getModel().setValue("fielddissettings", fieldList.get(i).getFieldDisplaySetting(), i, row);
					this.getModel().setValue("fieldupsettings", fieldList.get(i).getFieldUpdateSetting(), i, row);
					this.getModel().setValue("requiredsettings", fieldList.get(i).getFieldRequiredSetting(), i, row);
				}
				// Seq is stored on each sub-row, so the same order can be recovered when the
				// modify flag is reopened.
				this.getModel().setValue("fieldseq", fieldList.get(i).getSeq(), i, row);
			}
			getView().getPageCache().put("isClickActOrNode", "false");
		}
	}

	/**
	 * Runs when area modify is switched on. It uses the same preset lookup as the display case but
	 * rewrites only modify, must-input, update setting and required setting in each sub-row. Field
	 * ids, display values, seq and the area-level modify flag are left as they are.
	 */
	private void dealAreaModifyItemOpen(int row) {
		// 根据评估表单查询考核系统模型
		String assessFormId = getView().getPageCache().get("assessform");
		if (assessFormId == null) {
			return;
		}
		AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = new AssessFormDomainService();
		DynamicObject areaForm = ASSESS_FORM_DOMAIN_SERVICE.queryScoreSystemByAssessForm(Long.parseLong(assessFormId));

		EntryGrid entryGrid = this.getControl("contentareaentry");
		DynamicObject selectArea = (DynamicObject) entryGrid.getModel().getDataEntity(true)
				.getDynamicObjectCollection("contentareaentry").get(row);
		DynamicObjectCollection areaColls = areaForm.getDynamicObjectCollection("areaconfentry");
		DynamicObjectCollection selectAreaColls = new DynamicObjectCollection();
		for (DynamicObject area : areaColls) {
			// Same instance-id match as in the display case; only the first matching area is used.
			if (area.getLong("areaconf") == selectArea.getLong("areapageinsid")) {
				selectAreaColls.add(area);
				break;
			}
		}

		AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(selectAreaColls);
		List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>();

		// 判断最后一次勾选的是个活动还是节点
		// 如果为活动获取该活动下对应的所有节点
		// 如果为节点获取该节点下拥有的所有人员和考核次数

		// 选中为活动, 查询所有可修改的活动列表
		String laseSelectActRow = getView().getPageCache().get("lastSelectActRow");
		// The activity-or-node decision and both fallbacks mirror the display case, so both
		// methods resolve the same preset entry for the same cache state.
		if ("8".equals(laseSelectActRow)
				|| String.valueOf(PassNodeConstants.EVALUATION_COMPLETED).equals(laseSelectActRow)) {
			ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls,
					Long.valueOf(Long.parseLong(laseSelectActRow)), areaCollBO, Long.valueOf(0L), Long.valueOf(0L),
					Maps.newHashMap(),Maps.newHashMap());
			if (contentAreaEntryList.isEmpty()) {
				long selectedAreaPageId = selectArea.getLong("areapageid");
				if (selectedAreaPageId == AreaEnum.EMPINFO.getValue()
						|| selectedAreaPageId == AreaEnum.SUM.getValue()) {
					DynamicObject empAndSumForm = ASSESS_FORM_DOMAIN_SERVICE
							.queryAssessForm(Long.parseLong(assessFormId));
					EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
					ContentAreaUtils.processEmpAndSumArea(contentAreaEntryList, empSumBO,
							Long.parseLong(laseSelectActRow), 0L, 0L,
							Maps.newHashMap(),Maps.newHashMap());

					contentAreaEntryList = contentAreaEntryList.stream()
							.filter(e -> e.getAreapageId() != null && e.getAreapageId() == selectedAreaPageId)
							.collect(Collectors.toList());
				}
			}
		} else {
			// 选中为节点，查询所选活动下所有节点列表
			DynamicObjectCollection nodeEntry = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("nodeentryentity");
			String laseSelectNodeRow = getView().getPageCache().get("lastSelectNodeRow");
			if (CollectionUtils.isNotEmpty(nodeEntry) && HRStringUtils.isNotEmpty(laseSelectNodeRow)) {
				String lastNodeId = nodeEntry.get(Integer.parseInt(laseSelectNodeRow)).getString("flownode_id");
				FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = new FlowDefNodeEntityService();
				DynamicObject flowDefNodeObj = FLOW_DEF_NODE_ENTITY_SERVICE
						.getFlowDefNode(Long.valueOf(Long.parseLong(lastNodeId)));
				Long nodeTypeId = flowDefNodeObj.getLong("nodetype.id");
				// Node-level presets are built for the node resolved from the cached node row.
				ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls,
						Long.valueOf(Long.parseLong(laseSelectActRow)), areaCollBO,
						Long.valueOf(flowDefNodeObj.getLong("id")), nodeTypeId);

				if (contentAreaEntryList.isEmpty()) {
					long selectedAreaPageId = selectArea.getLong("areapageid");
					if (selectedAreaPageId == AreaEnum.EMPINFO.getValue()
							|| selectedAreaPageId == AreaEnum.SUM.getValue()) {

						DynamicObject empAndSumForm = ASSESS_FORM_DOMAIN_SERVICE
								.queryAssessForm(Long.parseLong(assessFormId));
						EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
						DynamicObject[] defRole = new FlowDefRoleEntityService()
								.getDefRoleByDefNodeId(flowDefNodeObj.getLong("id"));
						Map<Long, List<DynamicObject>> roleMap = Maps.newHashMap();
						if (defRole != null) {
							roleMap.put(flowDefNodeObj.getLong("id"), Arrays.asList(defRole));
						}
						Map<Long,DynamicObject> nodeMap = Maps.newHashMap();
						nodeMap.put(flowDefNodeObj.getLong("id"),flowDefNodeObj);
						ContentAreaUtils.processEmpAndSumArea(contentAreaEntryList, empSumBO,
								Long.parseLong(laseSelectActRow), nodeTypeId, flowDefNodeObj.getLong("id"), roleMap,nodeMap);

						// Only the entry for the selected employee-info or summary page survives,
						// as in the display case.
						contentAreaEntryList = contentAreaEntryList.stream()
								.filter(e -> e.getAreapageId() != null && e.getAreapageId() == selectedAreaPageId)
								.collect(Collectors.toList());
					}
				}
			}
		}
		// Sub-row i is paired with the i-th preset in seq order. This relies on the sub-rows
		// having been filled in that same order, as the display case does.
		if (contentAreaEntryList != null && contentAreaEntryList.size() > 0) {
			List<ContentFieldEntry> contentfieldEntrys = contentAreaEntryList.get(0).getFieldEntries();
			// 字段列表按seq排序
			List<ContentFieldEntry> fieldList = contentfieldEntrys.stream()
					.sorted(Comparator.comparing(obj -> obj.getSeq())).collect(Collectors.toList());
			String scoreCalcWay = ASSESS_FORM_DOMAIN_SERVICE.queryAssessForm(Long.parseLong(assessFormId))
					.getString("scorecalcway");
			boolean isAvgWeight = ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay);
			getView().getPageCache().put("isClickActOrNode", "true");
			for (int i = 0; i < fieldList.size(); i++) {
				// The average-weighting override matches the display case but touches only the
				// modify-related columns.
				if (isAvgWeight && FieldEnum.WEIGHT.getValue().equals(fieldList.get(i).getAreaFieldId())) {
					this.getModel().setValue("fieldmodifyitem", false, i, row);
					this.getModel().setValue("fieldmustinputitem", false, i, row);
					this.getModel().setValue("fieldupsettings", FieldUpdateEnum.NONE.getValue(), i, row);
					this.getModel().setValue("requiredsettings", FieldRequiredEnum.NONE.getValue(), i, row);
				} else {
					this.getModel().setValue("fieldmodifyitem", fieldList.get(i).getFieldModify(), i, row);
					this.getModel().setValue("fieldmustinputitem", fieldList.get(i).getFieldMustInput(), i, row);
					this.getModel().setValue("fieldupsettings", fieldList.get(i).getFieldUpdateSetting(), i, row);
					this.getModel().setValue("requiredsettings", fieldList.get(i).getFieldRequiredSetting(), i, row);
				}
			}
			// The flag drops back to "false" once the modify columns are written.
			getView().getPageCache().put("isClickActOrNode", "false");
		}
	}

	/**
	 * Asks for confirmation before area display is switched off; no row is changed here.
	 */
	private void dealAreaDisplayItemClose(DynamicObjectCollection subentry) {
		ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("closeAreadisplay", this);
		// The message is loaded by resource key from the opmc-epa-formplugin project, so it can be
		// localised, and the Chinese text serves as the default.
		this.getView().showConfirm(ResManager.loadKDString("关闭区域显示，该区域及区域的指标均不再显示，确定关闭？",
				"PermissionDynamicSettingPlugin_5", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
				confirmCallBackListener);
	}

}
