/*
 * Turns permission-setting area rows into ContentAreaEntry and ContentFieldEntry value objects,
 * and fills each area's field names in the current language from locale tables on the "hr" route,
 * choosing the table by area page id. It narrows the score-area F7 list by the row's score content
 * and by an assess node picked from the page-cache value "lastSelectActRow". Data mutex locks on
 * "epa_permissionsetting"/"modify" are taken per execution plan id through addMutex and released
 * when the page closes, with batch mode reading several ids from a JSON custom parameter. In VIEW
 * status the entries are disabled and the save button is hidden.
 */
package kd.opmc.epa.formplugin.web.permission;

import java.util.ArrayList;
import java.util.EventObject;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;

/**
 * Form plugin for dynamic permission settings: builds content area entries,
 * resolves localized field names for each area type, filters score areas in F7,
 * adds and releases data mutex locks for permission settings, and disables
 * editing in view mode.
 */
public final class PermissionDynamicSettingPlugin extends HRDataBaseEdit implements RowClickEventListener, BeforeF7SelectListener {

	/**
	 * Copies one area row's flags, settings and sequence into a new ContentAreaEntry, builds one
	 * ContentFieldEntry per row of its contentfieldentry subentry in the same order, and appends
	 * the area to the caller's list. When isSetFiledName is false the field name stays unset;
	 * because it is a Boolean unboxed in the loop, passing null throws NullPointerException on the
	 * first field.
	 */
	private void assembleContentAreaEntries(DynamicObject area, List<ContentAreaEntry> contentAreaEntries, Boolean isSetFiledName) {
		ContentAreaEntry contentAreaEntry = new ContentAreaEntry();
		contentAreaEntry.setAreapageId(area.getLong("areapageid"));
		contentAreaEntry.setAreapageInsId(area.getLong("areapageinsid"));
		contentAreaEntry.setAreapageInsname(area.getString("areapageinsname"));
		contentAreaEntry.setAreaDisplay(area.getBoolean("areadisplayitem"));
		contentAreaEntry.setAreaModify(area.getBoolean("areamodifyitem"));
		contentAreaEntry.setAreaDisplaySetting(area.getString("displaysettings"));
		contentAreaEntry.setAreaUpdateSetting(area.getString("updatesettings"));
		contentAreaEntry.setSeq(area.getInt("areaseq"));
		DynamicObjectCollection fieldColls = area.getDynamicObjectCollection("contentfieldentry");
		// Capacity 10 is only a sizing hint; areas with more fields simply grow the list.
		List<ContentFieldEntry> contentFieldEntries = new ArrayList<>(10);
		for (int sub = 0; sub < fieldColls.size(); sub++) {
			ContentFieldEntry contentFieldEntry = new ContentFieldEntry();
			contentFieldEntry.setAreaFieldId(fieldColls.get(sub).getLong("areafieldid"));
			contentFieldEntry.setAreaFieldInsId(fieldColls.get(sub).getLong("areafieldinsid"));
			if (isSetFiledName) {
				contentFieldEntry.setAreaFieldName(fieldColls.get(sub).getString("areafieldname"));
			}

			contentFieldEntry.setFieldDisplay(fieldColls.get(sub).getBoolean("fielddisplayitem"));
			contentFieldEntry.setFieldModify(fieldColls.get(sub).getBoolean("fieldmodifyitem"));
			contentFieldEntry.setFieldMustInput(fieldColls.get(sub).getBoolean("fieldmustinputitem"));
			contentFieldEntry.setFieldDisplaySetting(fieldColls.get(sub).getString("fielddissettings"));
			contentFieldEntry.setFieldUpdateSetting(fieldColls.get(sub).getString("fieldupsettings"));
			contentFieldEntry.setFieldRequiredSetting(fieldColls.get(sub).getString("requiredsettings"));
			contentFieldEntry.setSeq(fieldColls.get(sub).getInt("fieldseq"));
			contentFieldEntries.add(contentFieldEntry);
		}

		contentAreaEntry.setFieldEntries(contentFieldEntries);
		contentAreaEntries.add(contentAreaEntry);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fileKey = e.getProperty().getName();
		if (HRStringUtils.isNotEmpty(fileKey)) {
			if ("scoreshowarea".equals(fileKey)) {
				int row = e.getRow();
				// May be null when nothing was cached; "4".equals(null) is false, so that case
				// takes the 0L branch.
				String lastSelectActStr = this.getView().getPageCache().get("lastSelectActRow");
				ListShowParameter showParameter = ((ListShowParameter) e.getFormShowParameter());
				// Filters are appended to the show parameter's existing list, so filters already
				// set there still apply together with these.
				showParameter.getListFilterParameter().getQFilters().add(new QFilter("scorecontent.id", "=", ((DynamicObject) this.getModel().getValue("scorecontent", row)).getPkValue()));
				if ("4".equals(lastSelectActStr)) {
					showParameter.getListFilterParameter().getQFilters().add(new QFilter("assessnode.id", "=", PassNodeConstants.EVALUATE_PERF));
				} else {
					// Any cached value other than "4", including none, limits the list to areas
					// whose assess node id is 0.
					showParameter.getListFilterParameter().getQFilters().add(new QFilter("assessnode.id", "=", 0L));
				}
			}

		}
	}

	/**
	 * Dispatches on areapageid 1 to 6 to the matching name loader; any other id leaves the field
	 * names as they are. row is the contentareaentry row index, passed on so each setValue writes
	 * into that row's contentfieldentry subentry.
	 */
	private void dealContentFieldByAreaId(DynamicObject areaContent, int row) {
		long areaId = areaContent.getLong("areapageid");
		// The enum constant name of the current language is used directly as the flocaleid query
		// parameter.
		String localeName = Lang.get().name();
		DynamicObjectCollection fieldColls = areaContent.getDynamicObjectCollection("contentfieldentry");
		//员工信息
		if(areaId == 1L) {
			dealEmpInfoAreaField(row, localeName, fieldColls);
			//普通信息
		}else if(areaId == 2L){
			dealNormalAreaField(row, localeName, fieldColls);
			//加减分项说明
		}else if(areaId ==3L) {
			dealPlusMinusAreaField(row, localeName, fieldColls);
			//附件信息
		}else if(areaId == 4L) {
			dealAttachAreaField(row, localeName, fieldColls);
			//加减总分调整
		}else if(areaId == 5L) {
			dealSumAreaField(row, localeName, fieldColls);
			//自定义项
		}else if(areaId == 6L) {
			dealCustomAreaField(row, localeName, fieldColls);
		}
	}

	/**
	 * Runs one query per field keyed by its areafieldinsid. Each returned row overwrites
	 * areafieldname at (index, row), so several rows leave the last one and no row leaves the
	 * existing name untouched.
	 */
	private void dealCustomAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
		String sql = "select fentryid,ffieldcustname from t_epa_customconfentry_l where flocaleid=? and fentryid=?";
		for (int index = 0; index < fieldColls.size(); index++) {
			List<Object> paramList = new ArrayList<>(2);
			paramList.add(localeName);
			paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
			// try-with-resources closes the DataSet even if setValue throws while rows are read.
			try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql, paramList.toArray(new Object[paramList.size()]))) {
				for (Row data : dataSet) {
					getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")), index, row);
				}
			}
		}
	}

	/**
	 * Unlike the other loaders, always writes a name. A name such as "x:PermissionSettings_2"
	 * becomes the fixed localized label, a name already containing one of the three labels is
	 * kept, and anything else, including a blank name, is read from t_epa_sumconfentry_l.
	 */
	private void dealSumAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
		String sql = "select fentryid,ffieldcustname from t_epa_sumconfentry_l where flocaleid=? and fentryid=?";
		for (int index = 0; index < fieldColls.size(); index++) {
			// 加减总分调整-可修改列名特殊处理 PermissionSettings_1:调整分  PermissionSettings_2:调整说明 PermissionSettings_3:总等级
			DynamicObject field = fieldColls.get(index);
			String areafieldname = field.getString("areafieldname");
			String newAreaFieldName = "";
			if (StringUtils.isNotBlank(areafieldname)) {
				if (areafieldname.contains(":")){
					// Example: "abc:PermissionSettings_1" splits into ["abc",
					// "PermissionSettings_1"] and gets the adjusted-score label. A name ending in
					// ":" splits into one element, so split[1] throws
					// ArrayIndexOutOfBoundsException; an unknown suffix leaves the name empty.
					String[] split = areafieldname.split(":");
					switch (split[1]) {
						case "PermissionSettings_1":
							newAreaFieldName = ResManager.loadKDString("调整分", "PermissionDynamicSettingPlugin_14", "opmc-epa-formplugin");
							break;
						case "PermissionSettings_2":
							newAreaFieldName = ResManager.loadKDString("调整说明", "PermissionDynamicSettingPlugin_15", "opmc-epa-formplugin");
							break;
						case "PermissionSettings_3":
							newAreaFieldName = ResManager.loadKDString("总等级", "PermissionDynamicSettingPlugin_16", "opmc-epa-formplugin");
							break;
						default:
							break;
					}
				}
				else if (areafieldname.contains(ResManager.loadKDString("调整分", "PermissionDynamicSettingPlugin_14", "opmc-epa-formplugin"))
					|| areafieldname.contains(ResManager.loadKDString("调整说明", "PermissionDynamicSettingPlugin_15", "opmc-epa-formplugin"))
					|| areafieldname.contains(ResManager.loadKDString("总等级", "PermissionDynamicSettingPlugin_16", "opmc-epa-formplugin"))){
					// The labels are loaded in the current language, so a name stored in another
					// language does not match and goes to the query branch.
					newAreaFieldName = areafieldname;
				}else {
					List<Object> paramList = new ArrayList<>(2);
					paramList.add(localeName);
					paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
					try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql, paramList.toArray(new Object[paramList.size()]))) {
						for (Row data : dataSet) {
							newAreaFieldName = data.getString("ffieldcustname");
						}
					}
				}
			} else {
				List<Object> paramList = new ArrayList<>(2);
				paramList.add(localeName);
				paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
				try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql, paramList.toArray(new Object[paramList.size()]))) {
					for (Row data : dataSet) {
						newAreaFieldName = data.getString("ffieldcustname");
					}
				}
			}
			// Written even when newAreaFieldName is still "", which clears any earlier name at
			// that position.
			getModel().setValue("areafieldname", new LocaleString(newAreaFieldName), index, row);
		}
	}

	/**
	 * Same per-field lookup as the custom area, keyed by areafieldinsid against
	 * t_epa_attachconfentry_l.
	 */
	private void dealAttachAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
		String sql = "select fentryid,ffieldcustname from t_epa_attachconfentry_l where flocaleid=? and fentryid=?";
		for (int index = 0; index < fieldColls.size(); index++) {
			List<Object> paramList = new ArrayList<>(2);
			paramList.add(localeName);
			paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
			try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql, paramList.toArray(new Object[paramList.size()]))) {
				for (Row data : dataSet) {
					getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")), index, row);
				}
			}
		}
	}

	/**
	 * Same per-field lookup as the custom area, keyed by areafieldinsid against
	 * t_epa_plusmnsconfentry_l.
	 */
	private void dealPlusMinusAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
		String sql = "select fentryid,ffieldcustname from t_epa_plusmnsconfentry_l where flocaleid=? and fentryid=?";
		for (int index = 0; index < fieldColls.size(); index++) {
			List<Object> paramList = new ArrayList<>(2);
			paramList.add(localeName);
			paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
			try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql, paramList.toArray(new Object[paramList.size()]))) {
				for (Row data : dataSet) {
					getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")), index, row);
				}
			}
		}
	}

	/**
	 * Same per-field lookup as the custom area, keyed by areafieldinsid against
	 * t_epa_norconfentry_l.
	 */
	private void dealNormalAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
		String sql = "select fentryid,ffieldcustname from t_epa_norconfentry_l where flocaleid=? and fentryid=?";
		for (int index = 0; index < fieldColls.size(); index++) {
			List<Object> paramList = new ArrayList<>(2);
			paramList.add(localeName);
			paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
			try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql, paramList.toArray(new Object[paramList.size()]))) {
				for (Row data : dataSet) {
					getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")), index, row);
				}
			}
		}
	}

	/**
	 * Unlike the other loaders, keys the query by areafieldid rather than the instance id and
	 * reads fname from t_epa_areafieldreg_l.
	 */
	private void dealEmpInfoAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
		String sql = "select fid,fname from t_epa_areafieldreg_l where flocaleid=? and fid=?";
		for (int index = 0; index < fieldColls.size(); index++) {
			List<Object> paramList = new ArrayList<>(2);
			paramList.add(localeName);
			paramList.add(fieldColls.get(index).getLong("areafieldid"));
			try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), sql, paramList.toArray(new Object[paramList.size()]))) {
				for (Row data : dataSet) {
					getModel().setValue("areafieldname", new LocaleString(data.getString("fname")), index, row);
				}
			}
		}
	}

	@Override
	public void pageRelease(EventObject e) {
		// The parent release runs first, then the locks held for this page are released.
		super.pageRelease(e);
		releaseMutex();
	}
	private void releaseMutex() {
		String isLocked = getView().getPageCache().get("isLocked");
		// Only the exact value "false" skips the release; a missing isLocked entry (null) still
		// releases.
		if (!"false".equals(isLocked)) {
			String permissionLockId = getPermissionLockId();
			// Expects a non-null id string: in single mode a missing executeschemeId makes split
			// throw. Batch ids such as "101,102" are released one by one.
			for (String lockId : permissionLockId.split(",")) {
				this.releaseMutex(lockId);
			}
		}
	}

	private void releaseMutex(String lockId) {
		// Entity and operation match those in addMutex's lock info, so this frees exactly the
		// locks that method took.
		MutexHelper.release("epa_permissionsetting", "modify", lockId);
	}

	/**
	 * Batch mode applies only when BATCH_SETTING equals Boolean true; the string "true" does not
	 * match. It then reads exeIds and exeNames from the currentSelectMap JSON and returns the ids
	 * joined, e.g. [101, 102] gives "101,102".
	 */
	private String getPermissionLockId() {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Object isBatch = formShowParameter.getCustomParam("BATCH_SETTING");
		// 获取考核执行计划id
		String lockId = (String)formShowParameter.getCustomParam("executeschemeId");
		if (!HRObjectUtils.isEmpty(isBatch) && (isBatch).equals(true)) {
			String currentSelectMap = (String)formShowParameter.getCustomParam("currentSelectMap");
			if (HRStringUtils.isNotEmpty(currentSelectMap)) {
				Map<String, Object> idNameMap = (Map)SerializationUtils.fromJsonString(currentSelectMap, Map.class);
				List<Long> exeSchemeList = (List)idNameMap.get("exeIds");
				List<String> exeSchemeStrList = new ArrayList<>(10);

				for (Long exeSchemeId : exeSchemeList) {
					exeSchemeStrList.add(String.valueOf(exeSchemeId));
				}
				List<String> exeSchemeName = (List) idNameMap.get("exeNames");
				// Side effect: caches the plan names joined by commas for later use, overwritten
				// on every call.
				getPageCache().put("exeSchemeNameStr", String.join(",", exeSchemeName));
				return String.join(",", exeSchemeStrList);
			}
			// A batch call without a selection map falls back to the single executeschemeId.
			return lockId;
		}
		return lockId;
	}
	/**
	 * Tries to take the "modify" lock on "epa_permissionsetting" for lockId, with lockNumber as
	 * the shown number. The map always holds "result"; when require returns false it becomes
	 * "false" and "errmsg" carries the message with lockNumber in place of {0}.
	 */
	public Map<String, String> addMutex(String lockId, String lockNumber) {
		Map<String, String> result = new HashMap<>(16);
		result.put("result", "true");
		MutexLockInfo lockInfo = new MutexLockInfo(lockId, lockNumber, "permission_netctrl", "epa_permissionsetting", "modify", true, "default");
		DataMutex dataMutex = DataMutex.create();
		boolean require = dataMutex.require(lockInfo);
		if (!require) {
			result.put("result", "false");
			result.put("errmsg", ResManager.loadKDString("考核执行计划“{0}”正在设置权限，不支持重复设置。", "PermissionDynamicSettingPlugin_17", "opmc-epa-formplugin", new Object[]{lockNumber}));
		}

		return result;
	}

	//查看时只能看到信息，不能看到按钮等其他操作
	private void setEditPermissionConfig() {
		//获取参数信息
		String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
		if (!HRObjectUtils.isEmpty(status) && OperationStatus.VIEW.toString().equals(status)) {
			getView().setEnable(false,new String[]{"contentareaentry"});
			getView().setEnable(false,new String[]{"contentfieldentry"});
			getView().setEnable(false,new String[]{"scopeareaentry"});
			getView().setVisible(Boolean.FALSE, new String[]{"savepermission"});
		}
	}
}
