/*
 * Permission checks for activity process management and indicator setup. Each messaging check
 * reads a form caption from FormMetadataCache to fill the %s of its error text. It then asks
 * OpmcPermissionUtils about one item, and on refusal shows the error and returns false.
 * checkPermissionNotMsg only returns a combined result.
 */
package kd.opmc.epa.formplugin.web.utils.permission;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

public class ProcessExecutePermissionUtils {

	/**
	 * 【绩效考核 》 考核活动】【执行过程管理】权限
	 *
	 * @param formView
	 * @return
	 */
	public static boolean checkPermission(IFormView formView) {
		String caption = FormMetadataCache.getFormConfig("epa_activity").getCaption().getLocaleValue();
		boolean permItem = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
		String message = String.format(ResManager.loadKDString("无“%s”的“执行过程管理”权限，请联系管理员。",
				"ProcessExecutePermissionUtils_0", "opmc-epa-formplugin"), caption);
		if (!permItem) {
			formView.showErrorNotification(message);
			return false;
		}
		return true;
	}

	/**
	 * 考核指标-单据-指标操作列表的 【指标制定】按钮
	 * 绩效考核》考核活动》指标制定
	 *
	 * @return
	 */
	public static boolean checkIndicatorPermission(IFormView formView) {
		FormShowParameter showParameter = formView.getFormShowParameter();
		String from =  (String) showParameter.getCustomParam("from");
		// The process-management check applies only when the custom parameter from names one of
		// these two forms. Opened from anywhere else, the method returns true without checking.
		if ("epa_targetformulating".equals(from) || "epa_tobetargetformulate".equals(from)) {
			return checkPermission(formView);
		}
		return true;
	}

	/**
	 * 绩效考核》考核活动》指标制定[分组及指标设置]
	 *
	 * @param formView
	 * @return
	 */
	public static boolean checkIndGroupPermission(IFormView formView) {
		// The caption and the permission item come from epa_actevalobj instead of epa_activity.
		String caption = FormMetadataCache.getFormConfig("epa_actevalobj").getCaption().getLocaleValue();
		boolean permItem = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_actevalobj", "5K5AG7US7/L0");
		String message = String.format(ResManager.loadKDString("无“%s”的“指标制定-分组及指标设置”权限，请联系管理员。",
				"ProcessExecutePermissionUtils_1", "opmc-epa-formplugin"), caption);
		if (!permItem) {
			formView.showErrorNotification(message);
			return false;
		}
		return true;
	}

	/**
	 * 绩效考核 》 考核活动》评估对象考核工作流状态
	 *
	 * @return
	 */
	public static boolean checkPermissionNotMsg() {
		boolean permItemView = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_actevalobj", "47150e89000000ac");
		boolean permItemModify = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_actevalobj", "4715a0df000000ac");
		// Both permission items on epa_actevalobj must be granted; no notification is shown either
		// way.
		return (permItemView && permItemModify);
	}
}
