/*
 * Fills the header of a personal performance result detail form. On creation it goes two parent
 * views up to the home page and reads the archive id cached there under perfId. From that archive
 * it presets the perffile, employee, organisation and archive-version fields. After binding, it
 * copies the employee's picture and name into the model and writes organisation, position,
 * employee-type and labour-relation texts into header labels. A label, and its icon where one is
 * given, is hidden when the source text is empty. The form must be opened under a list embedded in
 * the home view, which caches perfId before the form opens.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;

/**
 * @Description 个人绩效详情页信息
 * 
 */
public final class PerfResultHeardEdit extends HRDataBaseEdit {

	private static final String PICTUREFIELD = "headsculpture";// 头像

	private static final String LABELAPNAME = "labelapname";// 名字

	private static final String LABELAPNO = "labelapno";// 员工工号

	private static final String EMPLYEETYPE = "emplyeetype";// 员工类型

	private static final String LABELAPTEST = "labelaptest";// 用工关系

	private static final String LABELAPCOMPANY = "labelapcompany";// 公司;

	private static final String LABELAPCENTER = "labelapcenter";// 管理中心

	private static final String LABELAPJOB = "labelapjob";// 岗位

	private static final String LABELAPGROUP = "labelapgroup";// 绩效管理组织

	private static final String LABELAPORG = "labelaporg";// 组织

	private static final String IMAGEAP = "imageap";

	private static final String SUPERIORNAME = "superiorname";


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 将个人绩效档案数据带到个人绩效明细
		IFormView parentView = getView().getParentView();
		if (ObjectUtils.isEmpty(parentView)) {
			return;
		}
		// 获取主页面
		IFormView homeView = parentView.getParentView();
		if (ObjectUtils.isEmpty(homeView)) {
			return;
		}
		// 获取个人绩效档案信息
		long perfId = Long.parseLong((String) homeView.getPageCache().get("perfId"));
		getModel().setValue("perffile", perfId);
		AssessActivityDomainService activityDomainService = new AssessActivityDomainService();
		// Only the first returned archive is used to preset the fields below.
		DynamicObject[] perfList = activityDomainService.getPerffileListByIds(Collections.singletonList(perfId));
		if (ObjectUtils.isEmpty(perfList)) {
			return;
		}
		// 将个人的员工、组织及档案版本带到结果明细中
		getModel().setValue("employee", perfList[0].getLong("employee.id"));// 将员工ID带到结果明细中
		getModel().setValue("pmdorg", perfList[0].getLong("pmdorg.id"));// 将绩效管理组织ID带到结果明细中
		getModel().setValue("affiliateadminorg", perfList[0].getLong("affiliateadminorg.id"));// 将所属行政组织ID带到结果明细中
		// perffilev takes the archive's sourcevid value, not the archive id used for perffile.
		getModel().setValue("perffilev", perfList[0].getLong("sourcevid"));
	}

	@Override
	public void afterBindData(EventObject eventObject) {
		super.afterBindData(eventObject);
		initDetailHead();
	}

	/**
	 * Each header block is filled only when its source object is present. Labels of a missing
	 * block keep their design-time text.
	 */
	private void initDetailHead() {
		DynamicObject dataEntity = getModel().getDataEntity();
		DynamicObject employee = dataEntity.getDynamicObject("employee");
		// 头像，姓名，工号
		if (!ObjectUtils.isEmpty(employee)) {
			// The employee's picture is copied into this form's own headsculpture field so the
			// header can show it.
			getView().getModel().setValue(PICTUREFIELD, employee.get(PICTUREFIELD));
			lableSetText(LABELAPNAME, employee.getString("name"));
			lableSetText(LABELAPNO, employee.getString("empnumber"));
			// The employee name is also written into the model's name field, not only into the
			// label.
			this.getModel().setValue("name", employee.getString("name"));
		}
		// 绩效管理组织，员工类型，管理中心，公司，岗位，用工关系
		DynamicObject perfFileV = dataEntity.getDynamicObject("perffilev");
		if (!ObjectUtils.isEmpty(perfFileV)) {
			// 绩效管理组织
			lableSetText(LABELAPGROUP, perfFileV.getDynamicObject("pmdorg").getString("name"));
			// 员工类型
			lableSetText(EMPLYEETYPE, perfFileV.getString("postype.name"));
			// Called with one key, checkHeadText hides just the label; the calls with an icon key
			// hide the label and its icon together.
			checkHeadText(perfFileV.getString("postype.name"), EMPLYEETYPE);
			// 管理中心
			lableSetText(LABELAPCENTER, perfFileV.getString("adminorg.name"));
			checkHeadText(perfFileV.getString("adminorg.name"), LABELAPCENTER, "adminorgicon");
			// 公司
			lableSetText(LABELAPCOMPANY, perfFileV.getString("company.name"));
			checkHeadText(perfFileV.getString("company.name"), LABELAPCOMPANY, "companyicon");
			// 岗位
			lableSetText(LABELAPJOB, perfFileV.getString("position.name"));
			checkHeadText(perfFileV.getString("position.name"), LABELAPJOB, "jobicon");
			// 用工关系
			lableSetText(LABELAPTEST, perfFileV.getString("laborrelstatus.name"));
			checkHeadText(perfFileV.getString("laborrelstatus.name"), LABELAPTEST);
		}
		// 所属组织
		DynamicObject affiliateadminorgObject = dataEntity.getDynamicObject("affiliateadminorg");
		if (!ObjectUtils.isEmpty(affiliateadminorgObject)) {
			lableSetText(LABELAPORG, affiliateadminorgObject.getString("name"));

		}
	}

	/**
	 * Nothing is made visible when the text is present, so this only ever hides the given
	 * controls.
	 */
	private void checkHeadText(String value, String... name) {
		if (HRStringUtils.isEmpty(value)) {
			this.getView().setVisible(Boolean.FALSE, name);
		}
	}

	private void lableSetText(String key, String text) {
		IFormView view = this.getView();
		Label label = (Label) view.getControl(key);
		// Label keys with no matching control on the form are skipped.
		if (ObjectUtils.isEmpty(label)) {
			return;
		}
		// A null text is written as empty, so the label is cleared of any earlier content.
		label.setText(text == null ? "" : text);
	}
}
