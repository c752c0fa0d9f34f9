/*
 * Fills the result window's "listresults" grid with the failures of an earlier operation, read
 * from the "resultDate" show parameter; with no failures the grid stays empty.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluated;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.common.util.HRObjectUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 结果查看窗口
 * 
 *
 */
public final class EvalOperationResultFormPlugin extends AbstractBasePlugIn {

	@Override
	public void afterCreateNewData(EventObject e) {

		FormShowParameter param = this.getView().getFormShowParameter();
		// The parameter is expected to be a map whose "data" map holds "failList", a list of
		// string maps.
		Map<String, Object> resultDate = (Map<String, Object>) param.getCustomParam("resultDate");

		if (HRObjectUtils.isEmpty(resultDate)) {
			return;
		}
		Map<String, Object> data = MapUtils.getMap(resultDate, "data");

		List<Map<String, String>> failList = (List<Map<String, String>>) data.get("failList");
		if (CollectionUtils.isEmpty(failList)) {
			return;
		}

		TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);
		tableValueSetter.addField("name", new Object[0]);
		tableValueSetter.addField("number", new Object[0]);
		tableValueSetter.addField("starttype", new Object[0]);
		tableValueSetter.addField("message", new Object[0]);
		tableValueSetter.addField("fileno", new Object[0]);

		// Each failure becomes one row: dealername fills name, dealernum fills number, detail
		// fills message and preffileno fills fileno. Starttype is always set to the localized text
		// with key EvalOperationResultFormPlugin_0.
		for (Map<String, String> failMessage : failList) {
			tableValueSetter.addRow(new Object[] {failMessage.get("dealername"),
					failMessage.get("dealernum"),
					ResManager.loadKDString("否", "EvalOperationResultFormPlugin_0",
							"opmc-epa-formplugin", new Object[0]),
					failMessage.get("detail"), failMessage.get("preffileno")});
		}

		((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("listresults",
				tableValueSetter);
	}
}
