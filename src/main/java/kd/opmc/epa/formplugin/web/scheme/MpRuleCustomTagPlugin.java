/*
 * Edits one custom time tag of a rule set that the parent view keeps as JSON under the page-cache
 * key "mprule". Every handler parses that JSON into an MpRuleSetVO and changes its entry list.
 * Most handlers then write the JSON back and copy getMpformulaForSave into the parent's mpformula
 * field. sendFormAction then pushes the parent's changes to the client. The custom parameter
 * "index" identifies the entry this form owns, and the parent must fill "mprule" before this form
 * binds data.
 */
package kd.opmc.epa.formplugin.web.scheme;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;

public final class MpRuleCustomTagPlugin extends HRDataBaseEdit {

	private static final Log LOG = LogFactory.getLog(MpRuleCustomTagPlugin.class);
	private static final String MP_FORMULA = "mpformula";

	/**
	 * Built-in time tags in upper case; a custom name matching any of these, case-insensitively,
	 * is rejected as a duplicate.
	 */
	private static final List<String> TIME_TAG_ALL = Arrays.asList("M1", "M2", "M3", "Q1", "M4", "M5",
			"M6", "Q2", "H1", "M7", "M8", "M9", "Q3", "M10", "M11", "M12", "Q4", "H2", "Y");

	@Override
	public void afterBindData(EventObject args) {
		super.afterBindData(args);
		String customname = (String) this.getView().getFormShowParameter().getCustomParam("customname");
		MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
		// The parsed object is only read here and never written back to the cache, so binding data
		// leaves the stored rule unchanged.
		mpRuleSetVO = JSON.parseObject(this.getView().getParentView().getPageCache().get("mprule"), MpRuleSetVO.class);
		List<MpRuleSetEntryVO> entryentities = mpRuleSetVO.getEntryentities();
		getModel().setValue("customname", customname);
		entryentities.forEach(data -> {
			// Loads the weight of the entry whose tag matches the passed name; if several match,
			// the last one's weight stays.
			if (HRStringUtils.equalsIgnoreCase((String) getModel().getValue("customname"), data.getTimetag())) {
				getModel().setValue("customweight", data.getWeight());
			}

		});
		getModel().setValue("custom", 1);
		getView().updateView("customweight");
		getView().updateView("customname");
		getView().updateView("custom");
		// Orders entries by index, so the formula refreshed in the parent below is built from
		// entries sorted by index.
		Collections.sort(entryentities, (o1, o2) -> Integer.compare(o1.getIndex(), o2.getIndex()));

		getView().getParentView().getModel().setValue(MP_FORMULA, mpRuleSetVO.getMpformulaForSave());
		getView().updateView(MP_FORMULA);

		getView().sendFormAction(getView().getParentView());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String name = e.getProperty().getName();

		MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
		mpRuleSetVO = JSON.parseObject(this.getView().getParentView().getPageCache().get("mprule"), MpRuleSetVO.class);
		int mpmode = mpRuleSetVO.getMpmode();
		// Only modes 1 and 2 are edited; for any other mode no change reaches the cache or the
		// parent.
		if (mpmode != 1 && mpmode != 2) {
			return;
		}
		List<MpRuleSetEntryVO> entryentities = mpRuleSetVO.getEntryentities();

		if (HRStringUtils.equalsIgnoreCase("custom", name)) {
			boolean visible = (boolean) getModel().getValue("custom");
			// Switching the tag on or off always resets the weight to 0, so a newly added entry
			// starts with weight 0.
			getModel().setValue("customweight", 0);
			getView().setVisible(visible, "customweight");
			getView().setEnable(visible, "customname");
			getView().setVisible(visible, "labelapcustom");

			if (!visible) {
				// Removes only the first entry whose tag matches the current name, then stops.
				for (int i = 0; i < entryentities.size(); i++) {
					MpRuleSetEntryVO vo = entryentities.get(i);
					if (HRStringUtils.equalsIgnoreCase((String) getModel().getValue("customname"), vo.getTimetag())) {
						entryentities.remove(i);
						break;
					}
				}
			} else {
				MpRuleSetEntryVO vo = new MpRuleSetEntryVO();
				// The new entry takes the index this form was opened with, so later renames and
				// deletes can find it by that index.
				int index = (int) this.getView().getFormShowParameter().getCustomParam("index");
				vo.setTimetag((String) getModel().getValue("customname"));
				vo.setIndex(index);
				vo.setWeight(getModel().getDataEntity().getBigDecimal("customweight"));

				entryentities.add(vo);

			}

			Collections.sort(entryentities, (o1, o2) -> Integer.compare(o1.getIndex(), o2.getIndex()));
			this.getView().getParentView().getPageCache().put("mprule", JSON.toJSONString(mpRuleSetVO));

			getView().getParentView().getModel().setValue(MP_FORMULA, mpRuleSetVO.getMpformulaForSave());
			getView().updateView(MP_FORMULA);

			getView().sendFormAction(getView().getParentView());
		}

		if (HRStringUtils.equalsIgnoreCase("customname", name)) {
			String oldValue = (String) e.getChangeSet()[0].getOldValue();// 原来的名称
			// A blank new name is undone by restoring the old one; that nested change fires this
			// handler again with a non-empty value.
			if (HRStringUtils.isEmpty((String) e.getChangeSet()[0].getNewValue())) {
				getModel().setValue("customname", oldValue);
				return;
			}
			int index = (int) this.getView().getFormShowParameter().getCustomParam("index");
			for (MpRuleSetEntryVO vo : entryentities) {
				// Because && binds tighter than ||, a name equal to a built-in tag is rejected
				// whatever its index, while a clash with another custom tag counts only when that
				// entry has a different index.
				if ((HRStringUtils.equalsIgnoreCase(vo.getTimetag(), (String) e.getChangeSet()[0].getNewValue()))
						&& vo.getIndex() != index
						|| TIME_TAG_ALL.contains(((String) e.getChangeSet()[0].getNewValue()).toUpperCase(Locale.ROOT))) {
					getView().showErrorNotification(ResManager.loadKDString("自定义标签名称重复，请重新输入。", "MpRuleCustomTagPlugin_0",
							"opmc-epa-formplugin", new Object[0]));
					getModel().setValue("customname", oldValue);
					return;
				}
			}

			entryentities.forEach(data -> {
				// Both the old name and this form's index must match, so another entry with the
				// same name is not renamed.
				if (HRStringUtils.equalsIgnoreCase(oldValue, data.getTimetag()) && (data.getIndex() == index)) {
					data.setTimetag((String) e.getChangeSet()[0].getNewValue());
					int maxIndex = Integer.parseInt(getView().getParentView().getPageCache().get("maxindex"));
					String customName = ResManager.loadKDString("自定义标签", "MpRuleSetEditPlugin_3", "opmc-epa-formplugin",
							new Object[0]);
					// Names built from the default custom-tag text plus a number move "maxindex"
					// up. For example, with maxindex 3, a new name of that text plus "5" leaves
					// "5", which is numeric, so 5 is stored; a suffix of "2" keeps 3.
					if (data.getTimetag().contains(customName)) {
						String indexNum = data.getTimetag().replace(customName, "");
						if (HRStringUtils.isNumeric(indexNum)) {
							int indexInt = Integer.parseInt(indexNum);
							maxIndex = maxIndex <= indexInt ? indexInt : maxIndex;
							this.getView().getParentView().getPageCache().put("maxindex", maxIndex + "");
						}

					}
				}

			});

			this.getView().getParentView().getPageCache().put("mprule", JSON.toJSONString(mpRuleSetVO));

			getView().getParentView().getModel().setValue(MP_FORMULA, mpRuleSetVO.getMpformulaForSave());
			getView().updateView(MP_FORMULA);

			getView().sendFormAction(getView().getParentView());

		}

		// Weight edits update every entry whose tag equals the current name.
		if (HRStringUtils.equalsIgnoreCase("customweight", name)) {
			entryentities.forEach(data -> {
				if (HRStringUtils.equalsIgnoreCase((String) getModel().getValue("customname"), data.getTimetag())) {
					data.setWeight(getModel().getDataEntity().getBigDecimal("customweight"));
				}

			});
		}

		// Runs after any property change that did not return early, so the custom and customname
		// branches save and refresh the parent a second time.
		this.getView().getParentView().getPageCache().put("mprule", JSON.toJSONString(mpRuleSetVO));
		getView().getParentView().getModel().setValue(MP_FORMULA, mpRuleSetVO.getMpformulaForSave());
		getView().updateView(MP_FORMULA);

		getView().sendFormAction(getView().getParentView());

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String opkey = args.getOperateKey();
		if (HRStringUtils.equalsIgnoreCase(opkey, "delete")) {
			MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
			mpRuleSetVO = JSON.parseObject(this.getView().getParentView().getPageCache().get("mprule"),
					MpRuleSetVO.class);
			List<MpRuleSetEntryVO> entryentities = mpRuleSetVO.getEntryentities();
			// Removes the parent's dynamic control named "custom" plus this form's index from the
			// parent panel "flexpanelap5".
			Container container = (Container) getView().getParentView().getControl("flexpanelap5");
			int index = (int) this.getView().getFormShowParameter().getCustomParam("index");
			container.deleteControls(new String[] { "custom" + index });

			for (int i = 0; i < entryentities.size(); i++) {
				MpRuleSetEntryVO vo = entryentities.get(i);
				// Deletes by name only, removing the first entry with a matching tag.
				if (HRStringUtils.equalsIgnoreCase((String) getModel().getValue("customname"), vo.getTimetag())) {
					entryentities.remove(i);
					break;
				}
			}

			this.getView().getParentView().getPageCache().put("mprule", JSON.toJSONString(mpRuleSetVO));

			// Unlike the other handlers, this path skips updateView on mpformula and relies on
			// sendFormAction to refresh the parent.
			getView().getParentView().getModel().setValue(MP_FORMULA, mpRuleSetVO.getMpformulaForSave());

			getView().sendFormAction(getView().getParentView());
			return;

		}

	}

}
