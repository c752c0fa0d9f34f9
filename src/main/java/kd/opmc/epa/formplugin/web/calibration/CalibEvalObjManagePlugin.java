/*
 * Hosts the calibration employee list inside a tab container. registerListener attaches tab
 * selection handling, and afterBindData activates the default tab. tabSelected opens the list into
 * the selected tab the first time and stores its page id in the page cache under the tab key.
 * Later selections of the same tab find that page id, so they refresh the list already open
 * instead of opening a new one.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.bussiness.cert.HRCertCheckServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public final class CalibEvalObjManagePlugin extends HRDynamicFormBasePlugin implements TabSelectListener, ClickListener {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

        super.preOpenForm(e);
        HRCertCheckServiceHelper.check(e.getFormShowParameter(), e);
    }

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);

        Tab tab = getView().getControl("tabap");
        // Without this listener, selecting a tab would never open or refresh the embedded list.
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        // The default tab is activated on every data binding, so the form always opens on the
        // evaluation object tab.
        showDefaultTab();
    }

    private void showDefaultTab() {

        Tab tab = (Tab) this.getControl("tabap");
        tab.activeTab("calibevalobjtab");
    }

    /**
     * 页签切换时刷新已打开的列表，未打开时在页签容器中打开列表并缓存其页面标识。
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

        String tabKey = tabSelectEvent.getTabKey();
        // On the first selection no page id is cached for the tab, so no child view is found and
        // the else branch opens the list.
        String tabViewPageId = getView().getPageCache().get(tabKey);
        IFormView rightListView = getView().getView(tabViewPageId);
        if (rightListView != null) {
            rightListView.invokeOperation("refresh");
            // The refreshed child view is sent with this view's response, so its reloaded rows
            // reach the client.
            getView().sendFormAction(rightListView);
        } else {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setFormId("bos_list");
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(tabKey);

            switch (tabKey) {
                case "calibevalobjtab":
                    parameter.setBillFormId("epa_calibemployeelist");
                    getView().showForm(parameter);
                    break;
                default:
                    break;
            }

            // The page id is cached even for tab keys that open nothing, so only the first
            // selection of a tab takes this branch.
            this.getView().getPageCache().put(tabKey, parameter.getPageId());
        }
    }
}
