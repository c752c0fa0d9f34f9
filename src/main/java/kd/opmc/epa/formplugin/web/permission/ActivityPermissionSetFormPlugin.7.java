/*
 * Edits per-node dynamic permission settings for an activity and keeps them in the page cache
 * between node switches. The permission config comes from one of three places: the first execute
 * scheme in a batch, a shared distributed cache when opened from a workflow, or the permission id
 * passed in. savePermissionSettingCache writes a JSON map from node key to serialized content-area
 * rows. When the user switches node, saveLastPermissSetting writes the grid's current rows back
 * into that map and into the evaluation-scope map. Closing with unsaved changes is held back by a
 * confirm dialog; answering Yes marks the close as confirmed and closes again.
 */
package kd.opmc.epa.formplugin.web.permission;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

public final class ActivityPermissionSetFormPlugin extends HRDataBaseEdit implements RowClickEventListener,
		BeforeF7SelectListener {

	/**
	 * Static helper shared by all instances, bound to epa_dynamicpermission; used only on the
	 * workflow path to reload the assess form, workflow and execute scheme of a permission.
	 */
	private static final HRBaseServiceHelper dynPermitService = new HRBaseServiceHelper("epa_dynamicpermission");
	/**
	 * description:存储行选中到页面缓存变量
	 */
	private void savePermissionSettingCache(DynamicPermissionConfigVO dynamicPermissionConfigVO) {
		// 创建一个map，key实行id，value内容域设置
		Map<String, String> permissMap = Maps.newHashMapWithExpectedSize(16);
		// Blank object used only as a factory for content-area rows; its contentareaentry
		// collection is reused for every node key.
		DynamicObject permobj = BusinessDataServiceHelper.newDynamicObject("epa_act_permissionsetting");
		for (Map.Entry<Long, List<ContentAreaEntry>> entry : dynamicPermissionConfigVO.getContentAreaEntriesMap()
				.entrySet()) {
			List<DynamicObject> areaList = new ArrayList<>(10);
			DynamicObjectCollection contentareaColl = permobj.getDynamicObjectCollection("contentareaentry");
			List<ContentAreaEntry> contentAreaEntry = entry.getValue();
			for (ContentAreaEntry contentArea : contentAreaEntry) {
				// The collection is cleared before each addNew, so it holds only the current area;
				// areaList is what keeps every area built for this key.
				contentareaColl.clear();
				DynamicObject area = contentareaColl.addNew();
				area.set("areapageid", contentArea.getAreapageId());
				area.set("areapageinsid", contentArea.getAreapageInsId());
				area.set("areapageinsname", contentArea.getAreapageInsname());
				area.set("areadisplayitem", contentArea.getAreaDisplay());
				area.set("areamodifyitem", contentArea.getAreaModify());
				area.set("displaysettings", contentArea.getAreaDisplaySetting());
				area.set("updatesettings", contentArea.getAreaUpdateSetting());
				area.set("areaseq", contentArea.getSeq());
				List<ContentFieldEntry> fieldEntries = contentArea.getFieldEntries();
				DynamicObjectCollection contentfieldColl = area.getDynamicObjectCollection("contentfieldentry");
				contentfieldColl.clear();
				// Each area's field rows are copied in list order; an area with no field entries
				// gets an empty contentfieldentry collection.
				for (ContentFieldEntry fieldEntry : fieldEntries) {
					DynamicObject field = contentfieldColl.addNew();
					field.set("areafieldid", fieldEntry.getAreaFieldId());
					field.set("areafieldinsid", fieldEntry.getAreaFieldInsId());
					field.set("areafieldname", fieldEntry.getAreaFieldName());
					field.set("fielddisplayitem", fieldEntry.getFieldDisplay());
					field.set("fieldmodifyitem", fieldEntry.getFieldModify());
					field.set("fieldmustinputitem", fieldEntry.getFieldMustInput());
					field.set("fielddissettings", fieldEntry.getFieldDisplaySetting());
					field.set("fieldupsettings", fieldEntry.getFieldUpdateSetting());
					field.set("requiredsettings", fieldEntry.getFieldRequiredSetting());
					field.set("fieldseq", fieldEntry.getSeq());
				}
				areaList.add(area);
			}
			// Serialized with the row type of the form model's own contentareaentry, not the row
			// type of permobj.
			String areaListStr = DynamicObjectSerializeUtil.serialize(areaList.toArray(),
					this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry")
							.getDynamicObjectType());
			// Keys are the string form of the Long map key, so 123L becomes "123";
			// saveLastPermissSetting writes keys in the same string form, such as "8".
			permissMap.put(String.valueOf(entry.getKey()), areaListStr);
		}
		String selectActMap = JSON.toJSONString(permissMap);// map转字符串
		// Replaces the whole cached map, so entries cached earlier under contentAreaPageCache are
		// dropped.
		this.getView().getPageCache().put("contentAreaPageCache", selectActMap);
	}

	/**
	 * 切换动作时，若上次操作了界面表格，则存储上次表格修改的内容
	 * @param lastSelectActStr 上次操动作id
	 * @param lastNodeKey 上次选择的节点key
	 */
	private void saveLastPermissSetting(String lastSelectActStr, String lastNodeKey) {
		// A non-null action decides the key: "8" and EVALUATION_COMPLETED use themselves, and any
		// other action uses the flownode id of the cached node row. A null action keeps the
		// lastNodeKey passed in.
		if (null != lastSelectActStr) {
			if ("8".equals(lastSelectActStr)) {
				lastNodeKey = "8";
			} else if (String.valueOf(PassNodeConstants.EVALUATION_COMPLETED).equals(lastSelectActStr)) {
				lastNodeKey = String.valueOf(PassNodeConstants.EVALUATION_COMPLETED);
			} else {
				DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("nodeentryentity");
				String laseSelectNodeRow = this.getView().getPageCache().get("lastSelectNodeRow");
				// No cached row index means the first node row, index 0.
				if (ObjectUtils.isEmpty(laseSelectNodeRow)) {
					laseSelectNodeRow = "0";
				}
				if (CollectionUtils.isNotEmpty(nodeEntry)) {
					// The cached index must lie within nodeEntry. For example, action "5" with
					// lastSelectNodeRow "2" gives the flownode.id of row 2. If nodeEntry is empty,
					// the passed lastNodeKey stays.
					String lastNodeId = nodeEntry.get(Integer.parseInt(laseSelectNodeRow)).getString("flownode.id");
					lastNodeKey = lastNodeId;
				}
			}
		}
		// With an empty key nothing is stored in either cache.
		if (HRStringUtils.isNotEmpty(lastNodeKey)) {
			// 存储上次表格修改的内容
			DynamicObjectCollection lastSelectColls = this.getModel().getEntryEntity("contentareaentry");
			String selectMapString = this.getView().getPageCache().get("contentAreaPageCache");
			// Relies on contentAreaPageCache already holding a map, as savePermissionSettingCache
			// writes it.
			Map newmap = JSON.parseObject(selectMapString, Map.class);
			// Overwrites this node's entry with the rows now shown in the grid, so edits made
			// before the switch are kept.
			newmap.put(lastNodeKey, DynamicObjectSerializeUtil.serialize(lastSelectColls.toArray(),
					lastSelectColls.getDynamicObjectType()));
			String selectActMap = JSON.toJSONString(newmap);// map转字符串
			this.getView().getPageCache().put("contentAreaPageCache", selectActMap);
			// Scope rows are cached whenever lastSelectActRow is not "1". When it is "1", they are
			// cached only if the custom param selectAct is present and not "1".
			if (!"1".equals(this.getPageCache().get("lastSelectActRow"))) {
				// 存储上次选中的节点评估范围
				cacheLastNodeScopePermissionsInfo(lastNodeKey);
			} else {
				// 切换动作或者节点时存上一次修改的内容
				String selectAct = (String) this.getView().getFormShowParameter().getCustomParam("selectAct");
				if (!HRObjectUtils.isEmpty(selectAct) && !"1".equals(selectAct)) {
					// 存储上次选中的节点评估范围
					cacheLastNodeScopePermissionsInfo(lastNodeKey);
				}
			}
		}
	}

	/**
	 * description:存储上次选中的节点评估范围
	 */
	private void cacheLastNodeScopePermissionsInfo(String lastNodeKey) {
		// Same read, replace and write pattern as the content-area map, but for scopeareaentry
		// under the evalulatescope key, which must already hold a map.
		DynamicObjectCollection lastSelectColls = this.getModel().getEntryEntity("scopeareaentry");
		String selectMapString = this.getView().getPageCache().get("evalulatescope");
		Map newmap = JSON.parseObject(selectMapString, Map.class);
		newmap.put(lastNodeKey, DynamicObjectSerializeUtil.serialize(lastSelectColls.toArray(),
				this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry")
						.getDynamicObjectType()));
		String selectActMap = JSON.toJSONString(newmap);// map转字符串
		this.getView().getPageCache().put("evalulatescope", selectActMap);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// closeAreadisplay: Yes clears the area's modify flag and every field flag of the selected
		// area; No ticks areadisplayitem again.
		if ("closeAreadisplay".equals(evt.getCallBackId())) {
			if (MessageBoxResult.Yes.equals(evt.getResult())) {
				DynamicObjectCollection subentry = this.getModel().getEntryEntity("contentfieldentry");
				this.getModel().setValue("areamodifyitem", false);
				// 获取内容域表格contentareaentry的选中行索引areaRowCb
				EntryGrid areaGridCb = this.getControl("contentareaentry");
				int[] selectRowsCb = areaGridCb != null ? areaGridCb.getSelectRows() : null;
				// Falls back to area row 0 when the grid control is missing or has no selection.
				int areaRowCb = (selectRowsCb != null && selectRowsCb.length > 0) ? selectRowsCb[0] : 0;
				// isClickActOrNode is "true" only while this loop changes values and is reset to
				// "false" right after it.
				this.getView().getPageCache().put("isClickActOrNode", "true");
				// The loop bound is the size of the model's current contentfieldentry collection;
				// each row is addressed under parent row areaRowCb.
				for (int i = 0; i < subentry.size(); i++) {
					this.getModel().setValue("fielddisplayitem", false, i, areaRowCb);
					this.getModel().setValue("fieldmodifyitem", false, i, areaRowCb);
					this.getModel().setValue("fieldmustinputitem", false, i, areaRowCb);
				}
				this.getView().getPageCache().put("isClickActOrNode", "false");
				this.getView().updateView("contentfieldentry");
			} else {
				this.getModel().setValue("areadisplayitem", true);
			}
		} else if ("changeConfirm".equals(evt.getCallBackId())) {
			// Yes removes isModify and sets changeConfirm to "1" before closing, so beforeClosed
			// lets this second close through. Any other answer leaves the form open.
			if (MessageBoxResult.Yes == evt.getResult()) {
				// 确认关闭
				this.getView().getPageCache().remove("isModify");
				this.getView().getPageCache().put("changeConfirm", "1");
				this.getView().getPageCache().saveChanges();
				this.getView().close();
			}
		}

	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		FormShowParameter formShowParameter = e.getFormShowParameter();
		String executeschemeId = (String) formShowParameter.getCustomParam("executeschemeId");
		Object isBatch = formShowParameter.getCustomParam("BATCH_SETTING");
		String title = "";
		// The batch caption is used only when BATCH_SETTING equals Boolean true. Otherwise a
		// non-blank executeschemeId gives a caption with the scheme name, and with neither the
		// caption is empty.
		if (!HRObjectUtils.isEmpty(isBatch) && isBatch.equals(true)) {
			title = ResManager.loadKDString("批量权限设置", "ActivityPermissionSetFormPlugin_7", "opmc-epa-formplugin", new Object[0]);
		} else if (StringUtils.isNotBlank(executeschemeId)) {
			ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
			DynamicObject executescheme = EXECUTE_SCHEME_APPLICATION_SERVICE.queryOne(
					"id,name,timetag,assessform,perfworkflow,perfworkflow.flowentry", Long.valueOf(executeschemeId));
			title = ResManager.loadKDString("{0}-权限设置", "ActivityPermissionSetFormPlugin_8", "opmc-epa-formplugin", new Object[]{executescheme.getString("name")});
		}
		formShowParameter.setCaption(title);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String close = this.getView().getPageCache().get("changeConfirm");
		String isModify = this.getView().getPageCache().get("isModify");
		// Closing is stopped only when isModify parses as true and the changeConfirm answer has
		// not yet been stored as "1".
		if (isModify != null && Boolean.parseBoolean(isModify)) {
			if (!"1".equals(close)) {
				// 定义按钮名称
				Map<Integer, String> btnNameMaps = new HashMap<>(16);
				// Cancel gets the return-to-edit label and Yes the exit-directly label, under the
				// ids MessageBoxResult expects.
				btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "ActivityPermissionSetFormPlugin_9", "opmc-epa-formplugin", new Object[0]));
				btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "ActivityPermissionSetFormPlugin_10", "opmc-epa-formplugin", new Object[0]));
				String msg = ResManager.loadKDString("检测到您有更改内容，确定不保存直接退出？\r\n如果不保存，将丢失这些更改。", "ActivityPermissionSetFormPlugin_12",
						"opmc-epa-formplugin", new Object[0]);
				// Turns literal backslash-r backslash-n text in the loaded resource into a real
				// line break; a blank message is left unchanged.
				msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("changeConfirm", this);
				this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
				// Cancels this close; a second close happens only from the changeConfirm Yes
				// branch.
				e.setCancel(Boolean.TRUE);
			}
		}

	}

	private DynamicPermissionConfigVO queryInitDynPermissionConfig() {
		Object isBatch = getView().getFormShowParameter().getCustomParam("BATCH_SETTING");
		Long permissId = (Long) this.getView().getFormShowParameter().getCustomParam("processpermsetting");
		DynamicPermissionConfigVO dynamicPermissionConfigVO = null;
		// Batch mode has no single permission, so isbatch is "true" and the permission id, number
		// and name fields on the model stay unset.
		if (!HRObjectUtils.isEmpty(isBatch) && isBatch.equals(true)) {
			String currentSelectMap = (String) this.getView().getFormShowParameter().getCustomParam("currentSelectMap");
			Map<String, Object> idNameMap = SerializationUtils.fromJsonString(currentSelectMap, Map.class);
			// exeIds must hold at least one id, and only the first scheme's settings seed the
			// form.
			List<Long> exeSchemeList = (List<Long>) idNameMap.get("exeIds");
			ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
			DynamicObject executescheme = EXECUTE_SCHEME_APPLICATION_SERVICE.queryOne(
					"id,name,timetag,assessform,perfworkflow", exeSchemeList.get(0));
			dynamicPermissionConfigVO = PresetPermissionUtils.setDynamicPermissionConfigVO(executescheme);
			this.getView().getPageCache().put("isbatch", "true");
		} else {
			Object FromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
			// From a workflow the config is read as JSON from the shared cache under
			// permissCacheKey, and its assessform, perfworkflow and excutescheme are then set from
			// the stored permission record with the same id.
			if (!HRObjectUtils.isEmpty(FromWhere) && FromWhere.equals("WorkFlow")) {
				// 从缓存取流程传入的动态权限数据
				DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
				String permissCacheKey = (String) getView().getFormShowParameter().getCustomParam("permissCacheKey");
				String dynamicPermissionString = (String) commonRegionCache.get(permissCacheKey);
				dynamicPermissionConfigVO = JSON.parseObject(dynamicPermissionString, DynamicPermissionConfigVO.class);
				DynamicObject dynPermitObj = dynPermitService.queryOne("id,assessform,excutescheme,perfworkflow",
						new QFilter("id", "=", dynamicPermissionConfigVO.getPermissionId()));
				dynamicPermissionConfigVO.setAssessForm(dynPermitObj.getDynamicObject("assessform"));
				dynamicPermissionConfigVO.setPerfWorkflow(dynPermitObj.getDynamicObject("perfworkflow"));
				dynamicPermissionConfigVO.setExcuteScheme(dynPermitObj.getDynamicObject("excutescheme"));
			} else {
				DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
				dynamicPermissionConfigVO = dynPermissionConfigService.getDynamicPermissions(permissId, null);
			}
			// 批量设置区别于非批量，判断标识
			this.getView().getPageCache().put("isbatch", "false");
			this.getView().getModel().setValue("permissid", dynamicPermissionConfigVO.getPermissionId());
			this.getView().getModel().setValue("permissnumber", dynamicPermissionConfigVO.getPermissionNumber());
			this.getView().getModel().setValue("permissname", dynamicPermissionConfigVO.getPermissionName());
		}
		// Every path needs a config with a perfworkflow; its id is cached as workflow.
		this.getView().getPageCache().put("workflow", dynamicPermissionConfigVO.getPerfWorkflow().getString("id"));
		// assessform可能为空
		if (dynamicPermissionConfigVO.getAssessForm() != null) {
			PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = new PerfWorkFlowDomainService();
			DynamicObject perfWorkFlow = PERF_WORK_FLOW_DOMAIN_SERVICE
					.loadSingleWorkFlow(dynamicPermissionConfigVO.getPerfWorkflow().getLong("id"));
			DynamicObjectCollection nodeCols = perfWorkFlow.getDynamicObjectCollection("entryentity");
			// 取目标制定节点在流程中的显示标识isshow
			Boolean haveTarOrEval = nodeCols.stream()
					.filter(dy -> dy.getDynamicObject("node").getLong("id") == NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())
					.map(dy -> dy.getBoolean("isshow")).findFirst().orElse(false);
			if (haveTarOrEval) {
				this.getView().getPageCache().put("isSummary", "false");
			} else {
				this.getView().getPageCache().put("isSummary", "true");
			}

			// The assessform id is cached only when an assess form exists; without one only
			// isSummary "true" is cached.
			this.getView().getPageCache().put("assessform", dynamicPermissionConfigVO.getAssessForm().getString("id"));
		} else {
			this.getView().getPageCache().put("isSummary", "true");
		}
		return dynamicPermissionConfigVO;
	}

}
