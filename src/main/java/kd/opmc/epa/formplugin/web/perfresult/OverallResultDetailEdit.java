/*
 * Fills the overall (dimension) result grid of a new detail form from an existing performance
 * result. It binds the result passed as the perfResultId custom parameter through perfresultf7. It
 * then copies each overallresultentity row into this form's read-only grid, adding the
 * archive-version, activity and employee numbers of the result to every row. The rows are built in
 * a TableValueSetter, created in one batch between beginInit and endInit, and then shown by
 * refreshing the grid.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 维度结果明细录入界面插件
 */
public final class OverallResultDetailEdit extends HRDataBaseEdit {

    @Override
    public void afterCreateNewData(EventObject event) {
        // The grid is locked before the parameter checks, so it is read-only even when no rows are
        // filled in.
        getView().setEnable(Boolean.FALSE, "overallresultentity");
        Object perfResultId = getView().getFormShowParameter().getCustomParam("perfResultId");
        if (ObjectUtils.isEmpty(perfResultId)) {
            return;
        }
        // Setting the id here is what lets the next line obtain the result object through
        // perfresultf7.
        this.getModel().setValue("perfresultf7", perfResultId);
        DynamicObject perfResult = this.getModel().getDataEntity().getDynamicObject("perfresultf7");
        DynamicObjectCollection overallResultEntry = perfResult.getDynamicObjectCollection("overallresultentity");
        if (ObjectUtils.isEmpty(overallResultEntry)) {
            return;
        }
        String perffileNum = perfResult.getDynamicObject("perffilev").getString("number");
        String activityNum = perfResult.getDynamicObject("activity").getString("number");
        String personNum = perfResult.getDynamicObject("employee").getString("number");
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        // Column order of the setter must match each addRow call: three header numbers, then role
        // type, handler, eval and oeveralldefshow.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("perffilenumber");
        vs.addField("activitynumber");
        vs.addField("personnumber");
        vs.addField("roletype");
        vs.addField("handler");
        vs.addField("eval");
        vs.addField("oeveralldefshow");
        for (DynamicObject row : overallResultEntry) {
            // Role type and handler are passed as ids read through roletype.id and handler.id,
            // while eval and oeveralldefshow are copied as raw values.
            vs.addRow(perffileNum, activityNum, personNum, row.getLong("roletype.id"), row.getLong("handler.id"),
                    row.get("eval"), row.get("oeveralldefshow"));
        }
        model.batchCreateNewEntryRow("overallresultentity", vs);
        model.endInit();
        this.getView().updateView("overallresultentity");
    }
}
