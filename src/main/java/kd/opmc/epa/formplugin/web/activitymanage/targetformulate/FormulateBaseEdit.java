/*
 * Base for the indicator-formulation edit forms. It gives them the parent view's page cache, so
 * they can share data with the page that opened them.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class FormulateBaseEdit extends HRDataBaseEdit {
    /**
     * When the parent view is gone, shows a close-and-reopen confirmation handled under closeView,
     * sets isShowProcessTip in this form's own cache and returns null. Callers must handle that
     * null.
     */
    protected IPageCache getParentViewPageCache() {
        IFormView parentView = getView().getParentView();
        // 父页面已不存在时，提示用户关闭页面并重新打开
        if (parentView == null) {
            getView().showConfirm(ResManager.loadKDString("“考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。", "FormulateBaseEdit_0", "opmc-epa-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel,
                ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
            getView().getPageCache().put("isShowProcessTip", "true");

            return null;
        }
        return parentView.getPageCache();
    }

}
