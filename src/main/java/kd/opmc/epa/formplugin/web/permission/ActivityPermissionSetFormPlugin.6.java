/*
 * Loads and shows the permission settings for one assessment activity step or workflow node on a
 * form. When the user picks the "evaluation completed" step or a node, the code refills the
 * content-area grid and the field sub-grid under each area row, then toggles panels, tips and
 * highlight styles. State between clicks lives in the page cache as strings: the last selected
 * activity and node rows, whether the workflow contains the activity, the summary flag, the assess
 * form id and a JSON map from node id to serialized area rows. On the first node the rows come
 * from a DynamicPermissionConfigVO; on other nodes they are deserialized from that cached map.
 */
package kd.opmc.epa.formplugin.web.permission;

import com.alibaba.fastjson.JSON;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

/**
 * 活动权限设置表单插件
 */
public final class ActivityPermissionSetFormPlugin extends HRDataBaseEdit implements RowClickEventListener, BeforeF7SelectListener {

	/**
	 * Switches the form to the evaluation-completed step: saves or reloads settings, then resets
	 * tips, styles and visibility for that step.
	 */
	private void dealClickFinishAct() {
		// The cache holds text; an empty value means no earlier selection, so the parse below is
		// skipped.
		String lastSelectActStr = (this.getView().getPageCache().get("lastSelectActRow"));
		if (!ObjectUtils.isEmpty(lastSelectActStr)) {
			long lastSelectRow = Long.parseLong(lastSelectActStr);
			// Clicking the step that is already selected returns at once, so the grids are not
			// reloaded over the current values.
			if (lastSelectRow == PassNodeConstants.EVALUATION_COMPLETED) {
				return;
			}
		}
		// 添加评估完成左边对应样式
		this.getView().setVisible(Boolean.TRUE, "flexpanelap9");
		// 记录上一次选中的行
		this.getView().getPageCache().put("lastSelectActRow", String.valueOf(PassNodeConstants.EVALUATION_COMPLETED));
		// 参数区域设置
		// 如果评估对象所选方案的工作流不包含评估关闭流程的情况
		String isContainAct = this.getView().getPageCache().get("isContainAct");
		// Only the exact string "false" takes this branch; a missing cache value goes to the else
		// branch.
		if ("false".equals(isContainAct)) {
			// 内容区域参数
			EntryGrid areaEntry = this.getView().getControl("contentareaentry");
			// Registers this plugin as the grid's row-click listener before row 0 is clicked.
			areaEntry.addRowClickListener(this);
			EntryGrid entryGrid = (EntryGrid) this.getControl("contentareaentry");
			// selectRows(0) only highlights the row; entryRowClick(0) raises the row-click event,
			// so both are needed for the selection and the event to agree.
			entryGrid.selectRows(0);
			entryGrid.entryRowClick(0);

		} else {
			// The flag is "true" only while the settings are saved and reloaded below, and is
			// reset to "false" once the reload ends.
			this.getView().getPageCache().put("isClickActOrNode", "true");
			// 上一次保存参数到界面
			String lastNodeKey = "";
			this.saveLastPermissSetting(lastSelectActStr, lastNodeKey);
			// 记录上一次选中的行
			this.getView().getPageCache().put("lastSelectNodeRow", "0");
			// With isFirst false the area rows come from the cached JSON under the completed-step
			// id, not from a config object.
			this.dealContentAreaAndFieldSetter(null, false, PassNodeConstants.EVALUATION_COMPLETED);
			this.evalulateScopePermissionsSet(null, PassNodeConstants.EVALUATION_COMPLETED, false);
			this.getView().getPageCache().put("isClickActOrNode", "false");
			EntryGrid entryGrid = (EntryGrid) this.getControl("contentareaentry");
			entryGrid.selectRows(0);
			entryGrid.entryRowClick(0);
		}
		// 点完成评估,评估关闭流程的提示
		this.getView().setVisible(true, "flexpanelap11");
		Label resultLab = this.getControl("labelap6");
		resultLab.setText(ResManager.loadKDString("控制完成考核被考核人的评估记录、评估表单内容、汇总信息区内容。",
				"ActivityPermissionSetFormPlugin_6", "opmc-epa-formplugin",
				new Object[0]));
		// A summary value of "true" hides the scope and content areas; any other value shows them
		// and opens the scope tab.
		String isSummary = (String) this.getView().getPageCache().get("isSummary");
		if ("true".equals(isSummary)) {
			this.getView().setVisible(false, new String[]{"tabpageap"});
			this.getView().setVisible(false, new String[]{"scopearea"});
			this.getView().setVisible(false, new String[]{"contentarea"});
			this.getView().setVisible(false, new String[]{"flexpanelap21"});
		} else {
			this.getView().setVisible(true, new String[]{"contentarea"});
			this.getView().setVisible(true, new String[]{"scopearea"});
			this.getView().setVisible(true, new String[]{"flexpanelap21"});
			this.getView().setVisible(true, new String[]{"tabpageap"});
			Label label = this.getView().getControl("scopearea");
			// Clicks the scope label in code so that its click handling runs as if the user had
			// clicked it.
			label.click();
			Tab tabap = this.getView().getControl("tabap");
			tabap.activeTab("tabpageap");
		}
		// 内容区域提示
		AdvContainer areaContainer = this.getControl("advconap");
		// A new tip is added to each container every time this step is selected.
		Tips areaTips = new Tips();
		areaTips.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域在当前节点的显示权限",
				"ActivityPermissionSetFormPlugin_0", "opmc-epa-formplugin",
				new Object[0])));
		areaTips.setType("text");
		areaContainer.addTips(areaTips);
		// 内容区域提示
		AdvContainer contentContainer = this.getControl("advconap1");
		Tips contentTips = new Tips();
		contentTips.setContent(new LocaleString(ResManager.loadKDString("控制当前节点区域字段显隐。",
				"ActivityPermissionSetFormPlugin_3", "opmc-epa-formplugin",
				new Object[0])));
		contentTips.setType("text");
		contentContainer.addTips(contentTips);
		// Three style maps: a themed background for the completed-step container, a theme text
		// color for its caption and a fixed background for flexpanelap8.
		Map<String, Object> bcstyle = new HashMap<>(16);
		bcstyle.put("bc", "themeColor|12");
		Map<String, Object> fcstyle = new HashMap<>(16);
		fcstyle.put("fc", "themeColor");
		Map<String, Object> finshbcstyle = new HashMap<>(16);
		finshbcstyle.put("bc", "#E1EFFF");
		this.getView().updateControlMetadata("flexpanelap8", finshbcstyle);
		this.getView().updateControlMetadata("finishassessflex", bcstyle);
		this.getView().updateControlMetadata("finishassess", fcstyle);
		// A non-null value is cleared to false and the activity grid redrawn; when it is null the
		// activity grid is hidden.
		if (this.getModel().getValue("isactselected") != null) {
			this.getModel().setValue("isactselected", false);
			this.getView().updateView("actentryentity");
		} else {
			this.getView().setVisible(false, new String[]{"actentryentity"});
		}
		if (this.getModel().getValue("isnodeselected") != null) {
			this.getModel().setValue("isnodeselected", false);
			this.getView().updateView("nodeentryentity");
		}
		// On this step the workflow list, the node list and the modify and must-input columns are
		// hidden, leaving only display settings.
		this.getView().setVisible(false, new String[]{"workflow"});
		this.getView().setVisible(false, new String[]{"nodeentryentity"});
		this.getView().setVisible(false, new String[]{"areamodifyitem"});
		this.getView().setVisible(false, new String[]{"fieldmodifyitem"});
		this.getView().setVisible(false, new String[]{"fieldmustinputitem"});
		this.getView().updateView("contentfieldentry");
	}

	/**
	 * 收起执行方案说明
	 */
	private void pickUpExecuteSchemeLabel() {
		// Collapses the scheme notes: shows the short panel and hides the expanded panel and full
		// text.
		this.getView().setVisible(true, new String[]{"explanpanel"});
		this.getView().setVisible(false, new String[]{"packuppanel", "excuteschemext"});
	}

	/**
	 * 展开显示更多执行方案说明
	 */
	private void showMoreExecuteSchemeLabel() {
		// The opposite of pickUpExecuteSchemeLabel: hides the short panel and shows the expanded
		// panel and full text.
		this.getView().setVisible(false, new String[]{"explanpanel"});
		this.getView().setVisible(true, new String[]{"packuppanel", "excuteschemext"});
	}

	/**
	 * Builds a style map with text color "fc" and borders under "s"/"b". When selected, all four
	 * sides get a theme-colored border. When not selected, top and bottom are grey, and only one
	 * side is grey: left for "scopearea", right for any other label. Example: ("scopearea", false)
	 * gives r "", l grey, t grey, b grey.
	 */
	private Map<String, Object> getStyleMap(String lab, boolean isSelect) {
		// 设置个人样式
		Map<String, Object> personStyleMap = new HashMap<>(16);
		personStyleMap.put("fc", isSelect ? "themeColor" : "");
		Map<String, Object> personStyle = new HashMap<>(16);
		Map<String, Object> personBorder = new HashMap<>(16);
		personBorder.put("r", isSelect ? "1px_solid_themeColor" : (lab.equals("scopearea") ? "" : "1px_solid_#D9D9D9"));
		personBorder.put("l", isSelect ? "1px_solid_themeColor" : (lab.equals("scopearea") ? "1px_solid_#D9D9D9" : ""));
		personBorder.put("t", isSelect ? "1px_solid_themeColor" : "1px_solid_#D9D9D9");
		personBorder.put("b", isSelect ? "1px_solid_themeColor" : "1px_solid_#D9D9D9");
		personStyle.put("b", personBorder);
		personStyleMap.put("s", personStyle);
		return personStyleMap;
	}

	/**
	 * show 活动 节点权限设置下面列表内容
	 */
	private void showRightConfList(DynamicPermissionConfigVO dynamicPermissionConfigVO) {
		// The node id defaults to the completed step; it is replaced only when the workflow
		// contains the activity.
		String isContainAct = (String) this.getView().getPageCache().get("isContainAct");
		Long selectNodeId = PassNodeConstants.EVALUATION_COMPLETED;
		if ("true".equals(isContainAct)) {
			// 如果选中的是节点信息
			List<DynamicObject> selectednode = this.getModel().getEntryEntity("nodeentryentity").stream()
					.filter(data -> data.getBoolean("isnodeselected"))
					.collect(Collectors.toList());
			// 如果是工作流节点
			if (!ObjectUtils.isEmpty(selectednode) && selectednode.size() > 0) {
				// If several node rows are flagged, only the first one is used; if none is
				// flagged, the confirm-result id is used.
				selectNodeId = selectednode.get(0).getLong("flownode.id");
			} else {
				selectNodeId = PassNodeConstants.CONFIRM_PERFRESULT;
			}
		}
		// isFirst true makes the config VO, not the page cache, the source of the rows.
		this.dealContentAreaAndFieldSetter(dynamicPermissionConfigVO, true, selectNodeId);
	}

	/**
	 * 内容区域分录赋值
	 *
	 * @param dynamicPermissionConfigVO 权限设置对象
	 * @param isFirst                   是不是初始化第一个节点流程
	 * @param nodeId                    节点id
	 */
	private void dealContentAreaAndFieldSetter(DynamicPermissionConfigVO dynamicPermissionConfigVO, Boolean isFirst, Long nodeId) {
		// The first node takes its rows and scope settings from the VO and then passes the VO to
		// savePermissionSettingCache; other nodes read the cache and pass a null VO.
		if (isFirst) {
			// 先赋值内容区域entry
			this.dealFirstNodePermissionSet(dynamicPermissionConfigVO, nodeId);
			this.evalulateScopePermissionsSet(dynamicPermissionConfigVO, nodeId, isFirst);
			// 保存到缓存
			this.savePermissionSettingCache(dynamicPermissionConfigVO);
		} else {
			// 先赋值内容区域entry
			this.dealOtherNodePermissionSet(nodeId);
			this.evalulateScopePermissionsSet((DynamicPermissionConfigVO) null, nodeId, false);
		}
		// 按内容区域第一行同步字段可编辑状态
		DynamicObjectCollection areaEntrys = (DynamicObjectCollection) this.getModel().getEntryEntity("contentareaentry");
		// The field edit state is synced from area row 0 only; an empty area grid skips the sync.
		if (areaEntrys != null && areaEntrys.size() > 0) {
			this.syncFieldEditEnableByAreaModify(0);
		}
		// Sends the refreshed area, field and scope grids to the client.
		this.getView().updateView("contentareaentry");
		this.getView().updateView("contentfieldentry");
		this.getView().updateView("scopeareaentry");
	}

	/**
	 * 处理其他节点权限赋值
	 */
	@SuppressWarnings("unchecked")
	private void dealOtherNodePermissionSet(Long nodeId) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_assessform");
		HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowdefnode");
		// 判断选中节点是否为评分节点
		boolean isScoreNode = false;
		// The two fixed ids are not flow nodes, so the node-type lookup runs only for real node
		// ids.
		if (!Objects.equals(nodeId, PassNodeConstants.EVALUATION_COMPLETED) && !Objects.equals(nodeId, PassNodeConstants.CONFIRM_PERFRESULT)) {
			DynamicObject nodeDyn = nodeHelper.queryOne(nodeId);
			isScoreNode = 1732060830863766528L == nodeDyn.getLong("nodetype.id");
		}
		String assessFormId = (String) this.getView().getPageCache().get("assessform");
		DynamicObject areaForm = HRStringUtils.isEmpty(assessFormId) ? null : helper.queryOne(Long.parseLong(assessFormId));
		// 处理内容区域的参数
		String selectMapString = (String) this.getView().getPageCache().get("contentAreaPageCache");
		// The cache JSON maps a node id string to the serialized area rows; node 123 is looked up
		// under "123".
		Map<String, String> permissMap = JSON.parseObject(selectMapString, Map.class);
		// With no cached entry for the node, the grids are left as they were.
		if (permissMap.get(String.valueOf(nodeId)) != null) {
			// Deserializing with the area entry's row type brings back each area's nested
			// contentfieldentry collection.
			Object[] areaColl = DynamicObjectSerializeUtil.deserialize(permissMap.get(String.valueOf(nodeId)),
					this.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry")
							.getDynamicObjectType());
			// Sorts by areaseq so the grid follows sequence order: seq 3,1,2 becomes 1,2,3.
			List<Object> areaList = Arrays.asList(areaColl).stream()
					.sorted(Comparator.comparing(obj -> ((DynamicObject) obj).getInt("areaseq")))
					.collect(Collectors.toList());
			if (areaColl != null && areaList.size() > 0) {
				// Existing area rows are dropped only when the cache has rows to replace them.
				this.getModel().deleteEntryData("contentareaentry");
				for (int i = 0; i < areaList.size(); i++) {
					// The grid has just been emptied, so rows are added in loop order and index i
					// serves as the parent row for the field rows.
					int parentRow = i;
					DynamicObject area = (DynamicObject) areaList.get(i);
					int row = this.getModel().createNewEntryRow("contentareaentry");
					this.getModel().setValue("areapageid", area.getLong("areapageid"), row);
					this.getModel().setValue("areapageinsid", area.getLong("areapageinsid"), row);
					this.getModel().setValue("areapageinsname", area.getString("areapageinsname"), row);
					this.getModel().setValue("areadisplayitem", area.getBoolean("areadisplayitem"), row);
					this.getModel().setValue("areamodifyitem", area.getBoolean("areamodifyitem"), row);
					this.getModel().setValue("displaysettings", area.getString("displaysettings"), row);
					this.getModel().setValue("updatesettings", area.getString("updatesettings"), row);
					this.getModel().setValue("areaseq", area.getInt("areaseq"), row);
					IEntryOperate entryOperate = this.getModel();
					// Makes this area row current so that the field sub-entry operations below act
					// on its children.
					entryOperate.setEntryCurrentRowIndex("contentareaentry", parentRow);
					DynamicObjectCollection fieldColls = (DynamicObjectCollection) area
							.getDynamicObjectCollection("contentfieldentry");
					List<DynamicObject> fieldList = fieldColls.stream()
							.sorted(Comparator.comparing(obj -> obj.getInt("fieldseq"))).collect(Collectors.toList());
					// Clears the current area's field rows before adding them again, so no stale
					// fields remain.
					entryOperate.deleteEntryData("contentfieldentry");
					for (int sub = 0; sub < fieldList.size(); ++sub) {
						int subRow = entryOperate.createNewEntryRow("contentfieldentry");
						// The (subRow, parentRow) pair puts the value into field row subRow under
						// area row parentRow.
						this.getModel().setValue("areafieldid", fieldList.get(sub).getLong("areafieldid"), subRow,
								parentRow);
						this.getModel().setValue("areafieldinsid", fieldList.get(sub).getLong("areafieldinsid"), subRow,
								parentRow);
						this.getModel().setValue("areafieldname", fieldList.get(sub).getString("areafieldname"), subRow,
								parentRow);
						this.getModel().setValue("fielddisplayitem",
								fieldList.get(sub).getBoolean("fielddisplayitem"), subRow,
								parentRow);
						this.getModel().setValue("fieldmodifyitem",
								fieldList.get(sub).getBoolean("fieldmodifyitem"), subRow,
								parentRow);
						this.getModel().setValue("fieldmustinputitem",
								fieldList.get(sub).getBoolean("fieldmustinputitem"), subRow,
								parentRow);
						this.getModel().setValue("fielddissettings",
								fieldList.get(sub).getString("fielddissettings"), subRow,
								parentRow);
						this.getModel().setValue("fieldupsettings",
								fieldList.get(sub).getString("fieldupsettings"), subRow,
								parentRow);
						this.getModel().setValue("requiredsettings",
								fieldList.get(sub).getString("requiredsettings"), subRow,
								parentRow);
						this.getModel().setValue("fieldseq", fieldList.get(sub).getInt("fieldseq"), subRow,
								parentRow);
					}
				}
			}
		}
	}

	/**
	 * 初始化第一个节点权限赋值
	 *
	 * @param dynamicPermissionConfigVO 权限设置对象
	 * @param nodeId                    节点id
	 */
	private void dealFirstNodePermissionSet(DynamicPermissionConfigVO dynamicPermissionConfigVO, Long nodeId) {
		// The form lookup matches the one in dealOtherNodePermissionSet.
		HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_assessform");
		String assessFormId = (String) this.getView().getPageCache().get("assessform");
		DynamicObject areaForm = HRStringUtils.isEmpty(assessFormId) ? null : helper.queryOne(Long.parseLong(assessFormId));
		// 判断选中节点是否为评分节点
		HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowdefnode");
		boolean isScoreNode = false;
		// The same node-type check as for other nodes; the two fixed ids skip the query.
		if (!Objects.equals(nodeId, PassNodeConstants.EVALUATION_COMPLETED) && !Objects.equals(nodeId, PassNodeConstants.CONFIRM_PERFRESULT)) {
			DynamicObject nodeDyn = nodeHelper.queryOne(nodeId);
			isScoreNode = 1732060830863766528L == nodeDyn.getLong("nodetype.id");
		}
		// 处理内容区域的参数
		String selectMapString = (String) this.getView().getPageCache().get("contentAreaPageCache");
		// 在第一节点的时候直接获取实体中的参数
		List<ContentAreaEntry> firstContenAreaEntrys = dynamicPermissionConfigVO.getContentAreaEntriesMap().get(nodeId);
		// With no VO rows for the node, the grids are left as they were.
		if (!HRObjectUtils.isEmpty(firstContenAreaEntrys) && firstContenAreaEntrys.size() > 0) {
			// Sorts the VO's own list in place, so the VO keeps the seq order afterwards.
			firstContenAreaEntrys.sort(Comparator.comparingInt(ContentAreaEntry::getSeq));
			// Clears the area collection directly, and its field rows with it, before rebuilding.
			this.getModel().getEntryEntity("contentareaentry").clear();
			for (int parentRow = 0; parentRow < firstContenAreaEntrys.size(); parentRow++) {
				int row = this.getModel().createNewEntryRow("contentareaentry");
				this.getModel().setValue("areapageid", firstContenAreaEntrys.get(parentRow).getAreapageId(), row);
				this.getModel().setValue("areapageinsid", firstContenAreaEntrys.get(parentRow).getAreapageInsId(), row);
				this.getModel().setValue("areapageinsname", firstContenAreaEntrys.get(parentRow).getAreapageInsname(), row);
				this.getModel().setValue("areadisplayitem", firstContenAreaEntrys.get(parentRow).getAreaDisplay(), row);
				this.getModel().setValue("areamodifyitem", firstContenAreaEntrys.get(parentRow).getAreaModify(), row);
				this.getModel().setValue("displaysettings", (Object) firstContenAreaEntrys.get(parentRow).getAreaDisplaySetting(), row);
				this.getModel().setValue("updatesettings", (Object) firstContenAreaEntrys.get(parentRow).getAreaUpdateSetting(), row);
				this.getModel().setValue("areaseq", firstContenAreaEntrys.get(parentRow).getSeq(), row);
				IEntryOperate entryOperate = this.getModel();
				// Each new area row must be current before its field rows are created, or the
				// fields would attach to another area.
				entryOperate.setEntryCurrentRowIndex("contentareaentry", parentRow);
				entryOperate.deleteEntryData("contentfieldentry");
				List<ContentFieldEntry> contentFieldEntries = firstContenAreaEntrys.get(parentRow).getFieldEntries();
				// Field rows are sorted by seq in place, as the area rows were.
				contentFieldEntries.sort(Comparator.comparingInt(ContentFieldEntry::getSeq));
				if (contentFieldEntries != null && contentFieldEntries.size() > 0) {
					for (int sub = 0; sub < contentFieldEntries.size(); sub++) {
						int subRow = entryOperate.createNewEntryRow("contentfieldentry");
						this.getModel().setValue("areafieldid", contentFieldEntries.get(sub).getAreaFieldId(), subRow,
								parentRow);
						this.getModel().setValue("areafieldinsid", contentFieldEntries.get(sub).getAreaFieldInsId(), subRow,
								parentRow);
						this.getModel().setValue("areafieldname", contentFieldEntries.get(sub).getAreaFieldName(), subRow,
								parentRow);
						this.getModel().setValue("fielddisplayitem", contentFieldEntries.get(sub).getFieldDisplay(), subRow,
								parentRow);
						this.getModel().setValue("fieldmodifyitem", contentFieldEntries.get(sub).getFieldModify(), subRow,
								parentRow);
						this.getModel().setValue("fieldmustinputitem", contentFieldEntries.get(sub).getFieldMustInput(),
								subRow,
								parentRow);
						this.getModel().setValue("fielddissettings",
								contentFieldEntries.get(sub).getFieldDisplaySetting(), subRow,
								parentRow);
						this.getModel().setValue("fieldupsettings",
								contentFieldEntries.get(sub).getFieldUpdateSetting(), subRow,
								parentRow);
						this.getModel().setValue("requiredsettings",
								contentFieldEntries.get(sub).getFieldRequiredSetting(), subRow,
								parentRow);
						this.getModel().setValue("fieldseq", contentFieldEntries.get(sub).getSeq(), subRow,
								parentRow);
					}
				}
			}
		}
	}

}
