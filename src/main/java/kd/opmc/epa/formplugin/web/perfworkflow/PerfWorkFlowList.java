/*
 * Customises the performance workflow configuration list. It restricts the rows to those without
 * an activity id. It renders the "logview" column as a fixed localized label. It replaces that
 * column's hyperlink with a modal history-log list filtered to the focused workflow. A click
 * listener is also registered for the upgrade toolbar button.
 */
package kd.opmc.epa.formplugin.web.perfworkflow;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @Description 绩效流程配置列表
 */
public final class PerfWorkFlowList extends HRDataBaseList {

    private static final String VERSION_CHANGE_COMPARE_BTN = "versionchangecomparebtn";
    private static final String INSERT_DATA_BTN = "insertdatabtn";
    private static final String UPGRADE_BTN = "tblupgrade";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        addClickListeners(UPGRADE_BTN);
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        // Keeps only rows whose activityid is null or 0; the filter is added to those already set
        // by the parent class, so it narrows the list further.
        QFilter activityIdFilter=new QFilter("activityid", "is null", null).or(new QFilter("activityid", "=", 0));
        evt.getQFilters().add(activityIdFilter);
    }

    @Override
    public void packageData(final PackageDataEvent evt) {
        final AbstractColumnDesc columnDesc = (AbstractColumnDesc) evt.getSource();
        final String key = columnDesc.getKey();
        // Only the "logview" column gets a formatted value; every other column keeps its packaged
        // data.
        switch (key) {
            case "logview":
                setOperationFormatValue(evt);
                break;

        }
    }
    private void setOperationFormatValue(final PackageDataEvent dataEvent) {
        dataEvent.setFormatValue(ResManager.loadKDString("日志详情", "PerfWorkFlowList_0", "opmc-epa-formplugin", new Object[0]));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if (HRStringUtils.equals(fieldName, "logview")) {
            // Cancelling stops the list's default hyperlink handling, so only the log dialog below
            // opens.
            args.setCancel(true);
            IListView listView = (IListView) this.getView();
            Long perfWorkflowId = (Long) listView.getFocusRowPkId();

            // The list's entity id is used both to filter log entries by bizobj and as the formId
            // custom parameter.
            String billFormId = ((ListView) getView()).getEntityTypeId();
            ListShowParameter lsp = new ListShowParameter();
            lsp.setFormId("bos_list");
            lsp.setBillFormId("hbss_history_logview");//设置日志列表的标识
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            QFilter bizobj = new QFilter("bizobj", "=", billFormId);
            // Exact match on modifybillid, e.g. focused id 123 matches only "123".
            bizobj.and(new QFilter("modifybillid", "=", String.valueOf(perfWorkflowId)));
            listFilterParameter.setFilter(bizobj);
            lsp.setListFilterParameter(listFilterParameter);

            FormShowParameter listShowParameter = this.getView().getFormShowParameter();

            lsp.setCustomParam("caption", listShowParameter.getCaption());
            lsp.setCustomParam("appId", listShowParameter.getAppId());
            lsp.setCustomParam("formId", billFormId);
            lsp.setCustomParam("tab", "1");
            lsp.setCustomParam("pkid",perfWorkflowId);
            lsp.setHasRight(true);
            // Joining the list page id and workflow id gives each workflow's log dialog its own
            // page id, and reopening the same workflow's log uses the same id.
            String pageId = this.getView().getPageId() + "_" + perfWorkflowId;
            lsp.setPageId(pageId);
            // Opens as a modal with a fixed inline size of 580 high by 1100 wide.
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss inlineStyleCss = new StyleCss();
            inlineStyleCss.setHeight("580");
            inlineStyleCss.setWidth("1100");
            lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
            this.getView().showForm(lsp);
        }
    }
}
