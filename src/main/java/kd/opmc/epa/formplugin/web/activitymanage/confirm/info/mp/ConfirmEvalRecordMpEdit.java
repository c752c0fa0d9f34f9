/*
 * Customizes the confirm-result detail form for the MP variant: MP area handling runs before the
 * parent's data binding, and the parent's summary area is replaced by MpInfoHelper.setSopAndOle on
 * the assess form.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.info.mp;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ConfirmEvalRecordEdit;

/**
 * 确认结果详情
 */
public final class ConfirmEvalRecordMpEdit extends ConfirmEvalRecordEdit {

    @Override
    public void afterBindData(EventObject e) {
        MpInfoHelper.mpAreaHandle(getView());
        super.afterBindData(e);
    }

    @Override
    protected void showSumAreaView(DynamicObject assessformDy) {
        MpInfoHelper.setSopAndOle(getView(), assessformDy);
    }

}
