/*
 * Adds change-log viewing to the performance result list. The log button and the viewlogap column
 * appear only when the changecheck flag in the list entity's base-data configuration is set. The
 * logview operation opens the history log for all epa_performanceresult records, and viewonelog
 * opens it for the first selected row. Both go through viewLog, which opens hbss_history_logview
 * in a new main tab, filtered on bizobj and, for one record, on modifybillid. getRecordChanged
 * loads the configuration once and keeps it in params, which beforeBindData and
 * beforeCreateListColumns both rely on.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 绩效结果列表变更日志查看
 * 
 */
public final class PerfResultDataLogList extends HRDataBaseList {

	private static final String BTN_LOG = "log";

	/**
	 * List field key of the log column, which is dropped when change checking is off.
	 */
	private static final String VIEW_LOG_AP = "viewlogap";
	
	/**
	 * Configuration returned by HRBaseDataConfigUtil.getStatus, loaded on first use and then
	 * reused for the life of this plugin instance.
	 */
	private Map<String, Object> params;

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		setButtonStatus();
	}

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operKey = formOperate.getOperateKey();
        if (StringUtils.equals("logview", operKey)) {
            // A key of 0 tells viewLog to show every record of the entity.
            viewLog("epa_performanceresult", 0);
        } else if (StringUtils.equals("viewonelog", operKey)) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // Only the first selected row is used, even when several rows are selected.
            ListSelectedRow listSelectedRow = listSelectedData.get(0);
            long primaryKeyValue = (Long) listSelectedRow.getPrimaryKeyValue();
            viewLog("epa_performanceresult", primaryKeyValue);
        }
    }

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		List<IListColumn> columns = args.getListColumns();
		// When change checking is off, the log column is removed before the list is built, in line
		// with the hidden log button.
		if (!getRecordChanged()) {
			Iterator<IListColumn> it = columns.iterator();
			while (it.hasNext()) {
				IListColumn column = it.next();
				if (StringUtils.equals(column.getListFieldKey(),VIEW_LOG_AP)) {
					// Removal goes through the iterator, so the column list can be changed while
					// it is being walked.
					it.remove();
				}
			}
		}

	}

    /**
     * 展示日志所有
     *
     * @param billFormId 单据标识
     * @param primaryKeyValue 主键
     */
    private void viewLog(String billFormId, long primaryKeyValue) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("hbss_history_logview");
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        QFilter bizobj = new QFilter("bizobj", "=", billFormId);
        // A key of 0 means all records, so the record filter is skipped. For key 123 the filter is
        // modifybillid = "123", which matches only that record.
        if (primaryKeyValue != 0) {
            bizobj.and(new QFilter("modifybillid", "=", String.valueOf(primaryKeyValue)));
        }
        listFilterParameter.setFilter(bizobj);
        lsp.setListFilterParameter(listFilterParameter);
        FormShowParameter listShowParameter = this.getView().getFormShowParameter();
        lsp.setCustomParam("caption", listShowParameter.getCaption());
        lsp.setCustomParam("appId", listShowParameter.getAppId());
        lsp.setCustomParam("formId", billFormId);
        lsp.setCustomParam("tab", "1");
        // pkid, formId and tab are passed to the log page as custom parameters next to the filter.
        lsp.setCustomParam("pkid", primaryKeyValue);
        lsp.setHasRight(true);
        // Suffixing this view's page id with the key gives one page id per record, with _0 for the
        // all-records log.
        String pageId = this.getView().getPageId() + "_" + primaryKeyValue;
        lsp.setPageId(pageId);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(lsp);
    }

    private boolean getRecordChanged() {
        String formId = ((BillList) getControl("billlistap")).getListModel().getDataEntityType().getName();
        // The configuration is fetched only while params is null or empty, so later calls reuse
        // the first result.
        if (Objects.isNull(this.params) || this.params.size() == 0) {
            this.params = HRBaseDataConfigUtil.getStatus(formId);
        }
        return (Boolean)this.params.get("changecheck");
    }

    private void setButtonStatus() {
        // The log button is shown only when changecheck is true, matching the column rule in
        // beforeCreateListColumns.
        boolean recordChanged = this.getRecordChanged();
        if (recordChanged) {
            this.getView().setVisible(Boolean.TRUE, "log");
        } else {
            this.getView().setVisible(Boolean.FALSE, "log");
        }

    }

}
