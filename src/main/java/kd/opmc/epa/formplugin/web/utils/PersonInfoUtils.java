/*
 * Fills person-card controls on performance forms from an evaluation-object record. The shared
 * setPersonCardInfo writes name, number, position, organisations and responsible person into
 * labels whose keys are a base name plus a suffix. An empty suffix serves the indicator-assign
 * card, "_com" the common batch card and "_cus" the custom card. The indicator-assign card also
 * sets the employee's photo and fills the direct-superior and organisation-head panels from
 * external lookups. Each panel is hidden first and shown again only when a lookup returns data.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.pbs.business.external.hrpi.IHRPIWorkRoleService;
import kd.opmc.pbs.business.external.hrpi.impl.HRPIWorkRoleServiceImpl;

/**
 * <p>描述:人员信息显示工具类</p>
 */
public class PersonInfoUtils {
	/**
	 * Control keys of the direct-superior panel, its name label and its image.
	 */
	private static final String SUPERIOR_PANEL = "superiorpanelap",SUPERIOR_NAME_LAB = "superiornamelab",SUPERIOR_IMAGE = "superiorimage";
	private static final String CHARGE_PANEL="chargepanelap",CHARGE_NAME_LAB="chargenamelab",CHARGE_IMAGE="chargeimage"; // 负责人
	private static final String HEAD_SCULPTURE_CARD = "headsculpturecard";
	private static final String LABEL_NAME = "label_name",LABEL_NUMBER = "label_number",LABEL_POSITION = "label_position",LABEL_AFFILIATEORG = "label_affiliateorg";
	private static final String LABEL_PERFORG = "label_perforg",LABEL_PMDPERSON="label_pmdperson"; //考核责任人
	/**
	 * Suffixes for the common and custom batch-assign cards; appending one to a label base name
	 * gives that card's label key.
	 */
	private static final String COMSUFFIX = "_com",CUSSUFFIX = "_cus";

	/**
	 * 设置指标分配界面人员信息卡片
	 * @param view
	 * @param evalObj
	 */
	public static void setPersonCardInfoOfIndicatorAssign(IFormView view, DynamicObject evalObj){
		// 设置个人头像
		Image image = (Image)view.getControl(HEAD_SCULPTURE_CARD);
		image.setUrl(HRImageUrlUtil.getImageFullUrl(evalObj.getString("employee.headsculpture")));

		// Empty suffix means the plain label keys such as "label_name".
		setPersonCardInfo(view, evalObj, "");
		//设置上级
		setSuperiorInfo(view, evalObj.getLong("perffile.depemp.id"));
		//设置组织负责人
		setChargeInfo(view, evalObj.getLong("empposrel.adminorg.id"));
	}

	/**
	 * 设置组织负责人的人员信息卡片
	 * @param view
	 * @param adminorg
	 */
	private static void setChargeInfo(IFormView view, long adminorg){
		ActivityEvaluationObjectApplicationService applicationService = new ActivityEvaluationObjectApplicationService();
		// The panel shows the first record returned for the organisation; any further ones are
		// ignored.
		List<Map<String, Object>> mainChargeInfoByOrg = applicationService.getMainChargeInfoByOrg(adminorg);
		// Hidden before any data is read, so an organisation with no head leaves the panel hidden,
		// not showing stale data.
		view.setVisible(Boolean.FALSE, new String[]{CHARGE_PANEL});

		if (!ObjectUtils.isEmpty(mainChargeInfoByOrg)) {
			Map<String, Object> chargeInfo = mainChargeInfoByOrg.get(0);
			Label nameLab = (Label)view.getControl(CHARGE_NAME_LAB);
			if (!ObjectUtils.isEmpty(nameLab)) {
				nameLab.setText(String.valueOf(chargeInfo.get("name")));
			} // 设置负责人姓名
			if (!ObjectUtils.isEmpty(chargeInfo.get("headsculpture"))) {
				Image image = (Image) view.getControl(CHARGE_IMAGE);
				image.setUrl(getImageUrl(String.valueOf(chargeInfo.get("headsculpture"))));
			} // 设置头像
			view.setVisible(Boolean.TRUE, new String[]{CHARGE_PANEL});
		}
	}

	private static String getImageUrl(String imageUrl) {
		// The default placeholder path is kept as is; every other value goes through
		// HRImageUrlUtil for a full URL.
		return HRStringUtils.equals("/images/pc/emotion/default_person_82_82.png",imageUrl) ?
				imageUrl : HRImageUrlUtil.getImageFullUrl(imageUrl);
	}

	/**
	 * 设置文本标签
	 * @param view
	 * @param labelName
	 * @param text
	 */
	private static void setText(IFormView view, String labelName, String text){
		Label label = (Label) view.getControl(labelName);
		if (ObjectUtils.isEmpty(label)){
			return;
		}
		// Each label sits in a flex whose key differs only in that word: "label_name_com" becomes
		// "flex_name_com".
		String flexName = labelName.replaceAll("label","flex");
		// A null value hides the whole row; an empty string still shows it with blank text.
		if (text == null){
			view.setVisible(Boolean.FALSE, new String[]{flexName});
		}
		else{
			view.setVisible(Boolean.TRUE, new String[]{flexName});
			label.setText(text);
		}
	}

	/*设置直接上级人员信息卡片*/
	public static void setSuperiorInfo(IFormView view, Long depEmpId){
		List <Long> depEmpIds = new ArrayList <>();
		depEmpIds.add(depEmpId);

		IHRPIWorkRoleService ihrpiWorkRoleService = new HRPIWorkRoleServiceImpl();
		// Queried with a one-item list, so only the entry under the same id is read back.
		Map<Long, List<Map<String, Object>>> resultMap = ihrpiWorkRoleService.getDirectSuperiorByDepempId(depEmpIds);

		// Hidden before lookup so an employee with no direct superior shows no panel.
		view.setVisible(Boolean.FALSE, new String[]{SUPERIOR_PANEL});
		if (!ObjectUtils.isEmpty(resultMap)){
			List<Map<String, Object>> list = resultMap.get(depEmpId);
			if (!ObjectUtils.isEmpty(list)) {
				Map <String, Object> superiorMap = list.get(0);
				Label nameLab = (Label) view.getControl(SUPERIOR_NAME_LAB);
				if (!ObjectUtils.isEmpty(nameLab)) {
					nameLab.setText(String.valueOf(superiorMap.get("superior.name")));
				}
				if (!ObjectUtils.isEmpty(superiorMap.get("superior.headsculpture"))) {
					Image image = (Image) view.getControl(SUPERIOR_IMAGE);
					image.setUrl(getImageUrl(String.valueOf(superiorMap.get("superior.headsculpture"))));
				}
				view.setVisible(Boolean.TRUE, new String[]{SUPERIOR_PANEL});
			}
		}
	}

	/**
	 * 设置批量选择界面人员信息卡片
	 * @param view
	 * @param evalObj
	 */
	public static void setCommonPersonCardInfoOfBatchAssign(IFormView view, DynamicObject evalObj){
		// Only the common card makes its container visible; the custom card leaves visibility to
		// the caller.
		view.setVisible(Boolean.TRUE, new String[]{"commonselectobjap"});
		setPersonCardInfo(view, evalObj, COMSUFFIX);
	}

	/**
	 * 设置人员信息卡片
	 * @param view
	 * @param evalObj
	 * @param suffix
	 */
	private static void setPersonCardInfo(IFormView view, DynamicObject evalObj, String suffix){
		// Each field goes through setText, so a missing label is skipped and a null value hides
		// that field's row.
		setText(view, LABEL_NAME  + suffix, evalObj.getString("employee.name"));
		setText(view, LABEL_NUMBER  + suffix, evalObj.getString("employee.empnumber"));
		setText(view, LABEL_POSITION  + suffix, evalObj.getString("empposrel.position.name"));
		setText(view, LABEL_AFFILIATEORG  + suffix, evalObj.getString("affiliateadminorg.name"));
		setText(view, LABEL_PERFORG  + suffix, evalObj.getString("perforg.name"));
		setText(view, LABEL_PMDPERSON  + suffix, evalObj.getString("perffile.pmdperson.name"));
	}

	/**
	 * 设置客制化显示界面人员信息卡片
	 * @param view
	 * @param evalObj
	 */
	public static void setCustomPersonCardInfoOfBatchAssign(IFormView view, DynamicObject evalObj){
		setPersonCardInfo(view, evalObj, CUSSUFFIX);
	}
}
