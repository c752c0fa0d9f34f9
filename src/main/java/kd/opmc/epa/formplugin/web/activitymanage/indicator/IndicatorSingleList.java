/*
 * Opens the single-person indicator form in a new main tab when a list hyperlink is clicked. It
 * uses the focused row's pk and cancels the list's own link handling.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 指标制定    单人处理工作台列表
 */
public final class IndicatorSingleList extends HRDataBaseList {

    @Override
    public void billListHyperLinkClick( HyperLinkClickArgs args) {
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        Object primaryKeyValue = list.getFocusRowPkId();
        // The focused row's pk must be a Long, or this cast fails.
        showSingPerson((Long)primaryKeyValue);
        args.setCancel(true);
    }

    private void showSingPerson(Long id){
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setPkId(id);
        baseShowParameter.setFormId("epa_indicator_single");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.getOpenStyle().setTargetKey("singlepersonap");
        getView().showForm(baseShowParameter);
    }
}
