/*
 * Drives the personal performance result home view. After binding, it opens the list
 * epa_perfresultreelist inside the container epa_perfresultlistap and keeps that child page's id
 * in the page cache. When the user picks a record in the perffile F7 field, the record's id is
 * cached under perfId and the embedded list is made to run its "new" operation, so the form it
 * opens can read perfId from this page's cache. The form caption is set before the page opens.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description 个人绩效结果主视图
 *
 */
public final class PefResultHomeFormPlugin extends HRDataBaseEdit implements AfterF7SelectListener {
	/**
	 * Page cache key that carries the embedded list's page id from the binding step to later F7
	 * events.
	 */
	private static final String PERF_LIST_PAGE_ID = "perfListPageId";

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		// 事件注册
		BasedataEdit perffileEdit = (BasedataEdit) getView().getControl("perffile");
		// Without this registration afterF7Select is never called for the perffile field.
		perffileEdit.addAfterF7SelectListener(this);
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs args) {
		super.preOpenForm(args);
		args.getFormShowParameter().setCaption(ResManager.loadKDString("个人绩效结果明细列表",
				"PefResultHomeFormPlugin_0", "opmc-epa-formplugin", new Object[0]));
	}

	@Override
	public void afterBindData(EventObject evt) {
		super.afterBindData(evt);
		showPerfResultView();
	}

	/**
	 * 个人绩效结果明细详情页面
	 */
	private void showPerfResultView() {
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setFormId("epa_perfresultreelist");
		showParameter.setBillFormId("epa_perfresultquerylists");
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey("epa_perfresultlistap");
		// The page id is cached before showForm so that afterF7Select can later find the child
		// view by that id.
		getPageCache().put(PERF_LIST_PAGE_ID,showParameter.getPageId());
		getView().showForm(showParameter);
	}

	@Override
	public void afterF7Select(AfterF7SelectEvent evt) {
		String fieldKey = ((Control) evt.getSource()).getKey();
		DynamicObject dynamicObject = getModel().getDataEntity().getDynamicObject("perffile");

		// Only a non-empty selection in perffile is handled; other F7 fields or a cleared value
		// change nothing.
		if (HRStringUtils.equals("perffile", fieldKey) && !HRObjectUtils.isEmpty(dynamicObject)) {
			// perfId is stored as a string and must be cached before "new" is invoked, since the
			// new detail form reads it from this page.
			getPageCache().put("perfId", dynamicObject.getString("id"));
			String perfListPageId = getPageCache().get(PERF_LIST_PAGE_ID);
			IFormView view = getView().getView(perfListPageId);
			view.invokeOperation("new");
			// Sends the child view's queued actions with this response so the effect of "new"
			// reaches the client.
			getView().sendFormAction(view);
		}
	}
}
