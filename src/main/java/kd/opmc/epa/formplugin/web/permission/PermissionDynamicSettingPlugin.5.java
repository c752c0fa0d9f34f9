/*
 * Drives a form for setting dynamic permissions on an assessment process, one activity or workflow
 * node at a time. For each selection it fills the content-area grid, its field sub-grid and the
 * scope grid. It also swaps the scope and content tabs and restyles the finish-assessment button.
 * State shared across calls lives in page-cache strings: lastSelectActRow, lastSelectNodeRow,
 * isContainAct, isSummary, assessform and a JSON workflow map. The isClickActOrNode flag is set to
 * "true" around bulk programmatic writes and reset to "false" afterwards, so every path that sets
 * it must also clear it.
 */
package kd.opmc.epa.formplugin.web.permission;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.Tips;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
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
import kd.opmc.epa.common.vo.AreaCollBO;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;

//动态权限控制界面插件
public final class PermissionDynamicSettingPlugin extends HRDataBaseEdit
		implements RowClickEventListener, BeforeF7SelectListener {

	/**
	 * Rebuilds the field sub-entry of content-area row `row` from preset defaults. Both the modify
	 * and must-input flags are reset to false, and the cached update and required settings are
	 * applied. Nothing happens when no assessform id is cached.
	 */
	private void dealAreaModifyItemClose(int row) {
		String assessFormId = getView().getPageCache().get("assessform");
		if (HRStringUtils.isEmpty(assessFormId)) {
			return;
		}
		// Loads the score system tied to the assessment form. Its areaconfentry rows are the
		// candidate area configurations matched below.
		AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = new AssessFormDomainService();
		DynamicObject areaForm = ASSESS_FORM_DOMAIN_SERVICE.queryScoreSystemByAssessForm(Long.parseLong(assessFormId));
		EntryGrid entryGrid = this.getControl("contentareaentry");
		// The clicked content-area row. Its areapageinsid is compared with each area config's
		// areaconf id.
		DynamicObject selectArea = (DynamicObject) entryGrid.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry").get(row);
		//过滤当前行的区域
		DynamicObjectCollection areaColls = areaForm.getDynamicObjectCollection("areaconfentry");
		DynamicObjectCollection selectAreaColls = new DynamicObjectCollection();
		// The loop stops at the first match, so selectAreaColls holds at most one area config. If
		// nothing matches it is empty and the presets are built from nothing.
		for(DynamicObject area : areaColls) {
			if(area.getLong("areaconf")==selectArea.getLong("areapageinsid")) {
				selectAreaColls.add(area);
				break;
			}
		}
		AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(selectAreaColls);
		List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>();
		// The activity normally comes from the cache. When the form was opened with FromWhere
		// "WorkFlow" and a non-empty selectAct, that parameter replaces it.
		String laseSelectActRow = getView().getPageCache().get("lastSelectActRow");
		Object FromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
		if(!HRObjectUtils.isEmpty(FromWhere)){
			if(FromWhere.equals("WorkFlow")){
				String selectAct = (String) getView().getFormShowParameter().getCustomParam("selectAct");
				if (!HRObjectUtils.isEmpty(selectAct)){
					laseSelectActRow = selectAct;
				}
			}
		}

		// Activity "8" or EVALUATION_COMPLETED is handled without a node: zero node id, zero node
		// type and empty maps. For example, a cached "8" becomes Long 8 here. Any other activity
		// needs a selected node row.
		if("8".equals(laseSelectActRow)
				|| String.valueOf(PassNodeConstants.EVALUATION_COMPLETED).equals(laseSelectActRow)){
			//处理评估完成后的的权限数据
			ContentAreaUtils.processOthersArea(contentAreaEntryList,selectAreaColls,Long.valueOf(Long.parseLong(laseSelectActRow)),areaCollBO,Long.valueOf(0L),Long.valueOf(0L),Maps.newHashMap(),Maps.newHashMap());
		} else {
			DynamicObjectCollection nodeEntry = (DynamicObjectCollection) getModel().getDataEntity(true).getDynamicObjectCollection("nodeentryentity");
			String laseSelectNodeRow = getView().getPageCache().get("lastSelectNodeRow");
			// With no node rows or no cached node row, contentAreaEntryList stays empty and the
			// write-back below is skipped.
			if (CollectionUtils.isNotEmpty(nodeEntry) && HRStringUtils.isNotEmpty(laseSelectNodeRow)) {
				// The cached row index picks the node; a cache value of "0" selects the first node
				// entry. Its flownode_id is parsed to look up the node definition and its type.
				String lastNodeId = nodeEntry.get(Integer.parseInt(laseSelectNodeRow)).getString("flownode_id");
				//获取节点类型
				FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = new FlowDefNodeEntityService();
				DynamicObject flowDefNodeObj = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(Long.valueOf(Long.parseLong(lastNodeId)));
				Long nodeTypeId = flowDefNodeObj.getLong("nodetype.id");
				//处理节点的权限数据
				ContentAreaUtils.processOthersArea(contentAreaEntryList,selectAreaColls,Long.valueOf(Long.parseLong(laseSelectActRow)),areaCollBO,Long.valueOf(flowDefNodeObj.getLong("id")),nodeTypeId);
			}
		}
		// Only the first ContentAreaEntry is used, since a single area was selected. Its fields
		// are sorted by seq before being written to sub-rows 0..n-1. For example, seqs 3, 1, 2
		// land in rows 0, 1, 2 as 1, 2, 3.
		if (contentAreaEntryList != null && contentAreaEntryList.size() > 0) {
			HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowdefnode");
			String laseSelectNodeRow = getView().getPageCache().get("lastSelectNodeRow");
			DynamicObjectCollection nodeEntry = (DynamicObjectCollection) getModel().getDataEntity(true).getDynamicObjectCollection("nodeentryentity");
			if(CollectionUtils.isNotEmpty(nodeEntry) && HRStringUtils.isNotEmpty(laseSelectNodeRow)) {
				String lastNodeId = nodeEntry.get(Integer.parseInt(laseSelectNodeRow)).getString("flownode_id");
				boolean isScoreNode = false;
				if (Long.parseLong(lastNodeId) != PassNodeConstants.EVALUATION_COMPLETED.longValue()) {
					if (Long
							.parseLong(lastNodeId) == PassNodeConstants.CONFIRM_PERFRESULT.longValue()) {
						DynamicObject nodeDyn = nodeHelper.queryOne(lastNodeId);
						isScoreNode = 1732060830863766528L == nodeDyn.getLong("nodetype.id");
					}
				}

				List<ContentFieldEntry> contentfieldEntrys = contentAreaEntryList.get(0).getFieldEntries();
				List<ContentFieldEntry> fieldList = contentfieldEntrys.stream().sorted(Comparator.comparing(ContentFieldEntry ::getSeq)).collect(Collectors.toList());
				// Marks the writes below as programmatic. The flag is reset after the block even
				// when no node row is selected.
				getView().getPageCache().put("isClickActOrNode","true");
				for(int i=0;i<fieldList.size();i++) {
					// The four-argument setValue addresses sub-row i under parent content-area row
					// `row`.
					getModel().setValue("areafieldid",fieldList.get(i).getAreaFieldId(),i,row);
					getModel().setValue("areafieldinsid",fieldList.get(i).getAreaFieldInsId(),i,row);
					getModel().setValue("fieldmodifyitem",false,i,row);
					getModel().setValue("fieldmustinputitem",false,i,row);
					getModel().setValue("fieldupsettings",fieldList.get(i).getFieldUpdateSetting(),i,row);
					getModel().setValue("requiredsettings",fieldList.get(i).getFieldRequiredSetting(),i,row);
					getModel().setValue("fieldseq",fieldList.get(i).getSeq(),i,row);
				}
			}
			getView().getPageCache().put("isClickActOrNode","false");
		}
	}

	/**
	 * Reacts to a change of the workflow field. It records the new workflow for the current
	 * activity, saves and caches the previous node's settings, and adds node cards. It then loads
	 * the first node's permissions and clicks the first content-area row.
	 */
	private void dealPropertyChangeByWorkFlow(){
		String workflowMapString = getView().getPageCache().get("workFlowNodeMapPageCache");
		Map workflowMap = (Map) JSON.parseObject(workflowMapString,Map.class);
		String actId = getView().getPageCache().get("lastSelectActRow");
		// The map is keyed by the activity string from the cache. It is serialized back to JSON
		// because the page cache stores only strings.
		workflowMap.put(actId,getModel().getValue("workflow"));
		String newworkflowMapString = JSON.toJSONString(workflowMap);
		getView().getPageCache().put("workFlowNodeMapPageCache",newworkflowMapString);

		DynamicObjectCollection nodeEntry = getModel().getEntryEntity("nodeentryentity");
		String laseSelectNodeRow = getView().getPageCache().get("lastSelectNodeRow");
		if (CollectionUtils.isNotEmpty(nodeEntry) && HRStringUtils.isNotEmpty(laseSelectNodeRow)) {
			// The previous node's permissions, scope and content areas are saved before
			// addNodeCard runs. They are therefore read from the node entries as they stood when
			// the workflow changed.
			String lastNodeKey = nodeEntry.get(Integer.parseInt(laseSelectNodeRow)).getString("flownode.id");
			//保存上一节点的权限设置、范围及内容区域信息
			saveLastPermissSetting(null, lastNodeKey);
			cacheLastNodeScopePermissionsInfo(lastNodeKey);
			// 为下一个节点增加权限卡片
			addNodeCard();
		}
		getView().getPageCache().put("isClickActOrNode","true");
		// The selection resets to node row "0", which matches the node whose settings are loaded
		// just below.
		getView().getPageCache().put("lastSelectNodeRow","0");
		DynamicObjectCollection newNodeEntry = getModel().getEntryEntity("nodeentryentity");
		if (CollectionUtils.isNotEmpty(newNodeEntry)) {
			dealContentAreaAndFieldSetter(null, false,newNodeEntry.get(0).getLong("flownode.id"));
		}
		getView().getPageCache().put("isClickActOrNode","false");
		EntryGrid entryGrid =  this.getControl("contentareaentry");
		// The listener is added before the simulated click so that entryRowClick(0) reaches this
		// plugin.
		entryGrid.addRowClickListener(this);
		entryGrid.selectRows(0);
		entryGrid.entryRowClick(0);
	}


	@Override
	public void click(EventObject evt) {
		// Dispatches on the clicked control's key. Any key that merely contains "finishassess" is
		// treated as the finish button. The two tab labels restyle each other and return, while
		// explanitem and packupitem only toggle panels.
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if (key.contains("finishassess")) {

			// 完成评估点击事件
			dealClickFinishAct();
			return;
		}
		if (HRStringUtils.equals(key, "scopearea")) {
			// 权限范围
			getView().updateControlMetadata("scopearea", getStyleMap("scopearea", true));
			getView().updateControlMetadata("contentarea", getStyleMap("contentarea", false));
			Tab tab = this.getControl("tabap");
			tab.activeTab("tabpageap");
			return;
		}
		if (HRStringUtils.equals(key, "contentarea")) {
			// 内容区域样式
			getView().updateControlMetadata("contentarea", getStyleMap("contentarea", true));
			getView().updateControlMetadata("scopearea", getStyleMap("scopearea", false));
			Tab tab = this.getControl("tabap");
			tab.activeTab("tabpageap1");
			return;
		}
		if (HRStringUtils.equals(key, "explanitem")) {
			// 展开
			showMoreExecuteSchemeLabel();
		}
		if (HRStringUtils.equals(key, "packupitem")) {
			// 收起
			pickUpExecuteSchemeLabel();
		}

	}

	// 点击完成评估处理
	private void dealClickFinishAct() {

		// A repeat click while evaluation-completed is already the selection returns at once, so
		// earlier settings are not saved again.
		String lastSelectActStr = (String) getView().getPageCache().get("lastSelectActRow");
		if (!ObjectUtils.isEmpty(lastSelectActStr)) {
			long lastSelectRow = Long.parseLong(lastSelectActStr);
			if (lastSelectRow == PassNodeConstants.EVALUATION_COMPLETED.longValue()) {
				return;
			}

		}
		getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap9"});

		// The previous activity was read into lastSelectActStr before this overwrite. It is passed
		// to saveLastPermissSetting below, so these two steps must stay in this order.
		getView().getPageCache().put("lastSelectActRow", String.valueOf(PassNodeConstants.EVALUATION_COMPLETED));
		String isContainAct = getView().getPageCache().get("isContainAct");
		// When the process has no activities, only the first content-area row is clicked.
		// Otherwise the previous activity's settings are saved with an empty node key. Content
		// areas and scope are then reloaded for EVALUATION_COMPLETED inside the isClickActOrNode
		// bracket.
		if ("false".equals(isContainAct)) {
			EntryGrid areaEntry = getView().getControl("contentareaentry");
			areaEntry.addRowClickListener(this);

			EntryGrid entryGrid = this.getControl("contentareaentry");
			entryGrid.selectRows(0);
			entryGrid.entryRowClick(0);
		} else {
			getView().getPageCache().put("isClickActOrNode","true");
			String lastNodeKey = "";
			saveLastPermissSetting(lastSelectActStr, lastNodeKey);
			getView().getPageCache().put("lastSelectNodeRow","0");
			dealContentAreaAndFieldSetter(null, false,PassNodeConstants.EVALUATION_COMPLETED);
			//权限范围
			this.evalulateScopePermissionsSet(null, PassNodeConstants.EVALUATION_COMPLETED, false);
			getView().getPageCache().put("isClickActOrNode","false");
			EntryGrid entryGrid = this.getControl("contentareaentry");
			entryGrid.selectRows(0);
			entryGrid.entryRowClick(0);
		}


		getView().setVisible(true, new String[]{"flexpanelap11"});

		Label resultLab = this.getControl("labelap6");
		resultLab.setText(ResManager.loadKDString("控制完成考核被考核人的评估记录、评估表单内容、汇总信息区内容。",
				"PermissionDynamicSettingPlugin_6", "opmc-epa-formplugin", new Object[0]));
		//汇总时不显示权限范围和内容区域
		String isSummary = getView().getPageCache().get("isSummary");
		// In summary mode the scope tab, both labels and their panel are hidden. Otherwise they
		// are shown, and the scope label is clicked and its tab activated so scope is the initial
		// view.
		if ("true".equals(isSummary)) {
			getView().setVisible(false, new String[]{"tabpageap"});
			getView().setVisible(false, new String[]{"scopearea"});
			getView().setVisible(false, new String[]{"contentarea"});
			getView().setVisible(false, new String[]{"flexpanelap21"});
		} else {
			getView().setVisible(true, new String[]{"contentarea"});
			getView().setVisible(true, new String[]{"scopearea"});
			getView().setVisible(true, new String[]{"flexpanelap21"});
			getView().setVisible(true, new String[]{"tabpageap"});

			Label label = getView().getControl("scopearea");
			label.click();

			Tab tabap = getView().getControl("tabap");
			tabap.activeTab("tabpageap");

		}

		AdvContainer areaContainer = this.getControl("advconap");
		Tips areaTips = new Tips();
		areaTips.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域在当前节点的显示权限",
				"PermissionDynamicSettingPlugin_0", "opmc-epa-formplugin", new Object[0])));
		areaTips.setType("text");
		areaContainer.addTips(areaTips);

		AdvContainer contentContainer = this.getControl("advconap1");
		Tips contentTips = new Tips();
		contentTips.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域内字段在当前节点的显示权限",
				"PermissionDynamicSettingPlugin_3", "opmc-epa-formplugin", new Object[0])));
		contentTips.setType("text");
		contentContainer.addTips(contentTips);

		// Highlights the finish button: a light background on flexpanelap8, themed background on
		// finishassessflex and themed text on finishassess.
		Map<String, Object> bcstyle = new HashMap<String, Object>(16);
		bcstyle.put("bc", "themeColor|12");
		Map<String, Object> fcstyle = new HashMap<String, Object>(16);
		fcstyle.put("fc", "themeColor");
		Map<String, Object> finshbcstyle = new HashMap<String, Object>(16);
		finshbcstyle.put("bc", "#E1EFFF");
		getView().updateControlMetadata("flexpanelap8", finshbcstyle);
		getView().updateControlMetadata("finishassessflex", bcstyle);
		getView().updateControlMetadata("finishassess", fcstyle);

		// 点击左边按钮后清空活动和节点选中状态
		if (getModel().getValue("isactselected") != null) {
			getModel().setValue("isactselected", false);
			getView().updateView("actentryentity");
		} else {
			getView().setVisible(false, new String[]{"actentryentity"});
		}

		// Node selection is cleared the same way. The workflow field, node grid and per-area and
		// per-field edit columns are then hidden, because this state has no node.
		if (getModel().getValue("isnodeselected") != null) {
			getModel().setValue("isnodeselected", false);
			getView().updateView("nodeentryentity");
		}
		getView().setVisible(false, new String[]{"workflow"});
		getView().setVisible(false, new String[]{"nodeentryentity"});
		getView().setVisible(false, new String[]{"areamodifyitem"});
		getView().setVisible(false, new String[]{"fieldmodifyitem"});
		getView().setVisible(false, new String[]{"fieldmustinputitem"});
		this.getView().updateView("contentfieldentry");

	}

	// 收起更多内容
	private void pickUpExecuteSchemeLabel() {
		// Shows only the expand panel, hiding the collapse panel and the scheme text;
		// showMoreExecuteSchemeLabel does the reverse.
		getView().setVisible(true, new String[]{"explanpanel"});
		getView().setVisible(false, new String[]{"packuppanel", "excuteschemext"});
	}

	// 展开更多内容
	private void showMoreExecuteSchemeLabel() {
		getView().setVisible(false, new String[]{"explanpanel"});
		getView().setVisible(true, new String[]{"packuppanel", "excuteschemext"});
	}


	/**
	 * Builds control metadata with font colour under "fc" and borders under "s"."b", keyed
	 * r/l/t/b. Selected means theme colour on all four sides. When unselected, scopearea drops its
	 * right border and contentarea drops its left, so their shared edge is drawn once. For
	 * example, ("contentarea", false) gives fc "", r grey, l "", and grey t and b.
	 */
	private Map<String, Object> getStyleMap(String lab, boolean isSelect) {
		Map<String, Object> personStyleMap = new HashMap<String, Object>(16);
		personStyleMap.put("fc", isSelect ? "themeColor" : "");
		Map<String, Object> personStyle = new HashMap<String, Object>(16);
		Map<String, Object> personBorder = new HashMap<String, Object>(16);
		personBorder.put("r", isSelect ? "1px_solid_themeColor" : (lab.equals("scopearea") ? "" : "1px_solid_#D9D9D9"));
		personBorder.put("l", isSelect ? "1px_solid_themeColor" : (lab.equals("scopearea") ? "1px_solid_#D9D9D9" : ""));
		personBorder.put("t", isSelect ? "1px_solid_themeColor" : "1px_solid_#D9D9D9");
		personBorder.put("b", isSelect ? "1px_solid_themeColor" : "1px_solid_#D9D9D9");
		personStyle.put("b", personBorder);
		personStyleMap.put("s", personStyle);
		return personStyleMap;
	}


	// 根据选中节点设置右侧内容区域及权限范围
	private void showRightConfList(DynamicPermissionConfigVO dynamicPermissionConfigVO) {
		// Chooses the node whose permissions are shown. Without activities it is always
		// EVALUATION_COMPLETED. With activities it is the first node row flagged isnodeselected,
		// falling back to CONFIRM_PERFRESULT when none is flagged.
		String isContainAct = getView().getPageCache().get("isContainAct");
		Long selectNodeId = PassNodeConstants.EVALUATION_COMPLETED;
		if ("true".equals(isContainAct)) {
			// 查询选中节点数据
			DynamicObjectCollection entryEntity = getModel().getEntryEntity("nodeentryentity");
			List<DynamicObject> selectednode = new ArrayList<DynamicObject>(10);
			if (CollectionUtils.isNotEmpty(entryEntity)) {
				selectednode = entryEntity.stream().filter(data -> data.getBoolean("isnodeselected"))
						.collect(Collectors.toList());
			}
			if (!ObjectUtils.isEmpty(selectednode) && selectednode.size() > 0) {
				selectNodeId = (Long) ((DynamicObject) selectednode.get(0))
						.getLong("flownode.id");
			} else {
				selectNodeId = PassNodeConstants.CONFIRM_PERFRESULT;
			}

		}

		dealContentAreaAndFieldSetter(dynamicPermissionConfigVO, true, selectNodeId);

	}

	/**
	 * On first load the config VO builds the first node's permissions and is cached before scope
	 * is evaluated. On a node switch the permissions are built from nodeId alone with a null VO.
	 * Either way, field editability is then synced for content-area row 0 and all three grids are
	 * refreshed.
	 */
	private void dealContentAreaAndFieldSetter(DynamicPermissionConfigVO dynamicPermissionConfigVO, Boolean isFirst,Long nodeId) {

		if (isFirst) {
			// 页面初始化
			// 节点权限处理
			dealFirstNodePermissionSet(dynamicPermissionConfigVO, nodeId);
			savePermissionSettingCache(dynamicPermissionConfigVO);
			// 权限范围处理
			this.evalulateScopePermissionsSet(dynamicPermissionConfigVO, nodeId, isFirst);
		} else {
			// 节点切换
			// 节点权限处理
			dealOtherNodePermissionSet(nodeId);
			// 权限范围处理
			this.evalulateScopePermissionsSet(null, nodeId, false);

		}
		DynamicObjectCollection areaEntrys = getModel().getEntryEntity("contentareaentry");
		// Only row 0 is synced, matching the callers that select and click row 0 afterwards. An
		// empty area grid skips the sync.
		if(areaEntrys!=null && areaEntrys.size()>0) {
			this.syncFieldEditEnableByAreaModify(0);
		}
		getView().updateView("contentareaentry");
		getView().updateView("contentfieldentry");
		getView().updateView("scopeareaentry");
	}

}
