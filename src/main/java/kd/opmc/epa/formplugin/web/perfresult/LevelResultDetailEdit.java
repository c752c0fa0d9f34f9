/*
 * Fills the level result grid of a new detail form from an existing performance result. It first
 * locks the levelresultentity grid, then, if the caller passed a perfResultId custom parameter,
 * binds that result through perfresultf7. It copies each of the result's levelresultentity rows
 * into this form's grid, prefixed with the result's archive-version, activity and employee
 * numbers. All rows are added in one batch inside a beginInit/endInit bracket, and the grid is
 * then refreshed.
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
 * 等级结果明细录入界面插件
 */
public final class LevelResultDetailEdit extends HRDataBaseEdit {

    @Override
    public void afterCreateNewData(EventObject event) {
        // The grid stays read-only even when an early return leaves it empty, because it is
        // disabled before any check.
        getView().setEnable(Boolean.FALSE, "levelresultentity");
        Object perfResultId = getView().getFormShowParameter().getCustomParam("perfResultId");
        if (ObjectUtils.isEmpty(perfResultId)) {
            return;
        }
        // The next line reads the result object back through this field, so the value must be set
        // first.
        this.getModel().setValue("perfresultf7", perfResultId);
        DynamicObject perfResult = this.getModel().getDataEntity().getDynamicObject("perfresultf7");
        DynamicObjectCollection levelResultEntry = perfResult.getDynamicObjectCollection("levelresultentity");
        // With no source rows there is nothing to copy, and the header numbers are not read.
        if (ObjectUtils.isEmpty(levelResultEntry)) {
            return;
        }
        String perffileNum = perfResult.getDynamicObject("perffilev").getString("number");
        String activityNum = perfResult.getDynamicObject("activity").getString("number");
        String personNum = perfResult.getDynamicObject("employee").getString("number");
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        // Field order here must match the argument order of every addRow call. For a result with
        // two source rows, two entry rows are created, each repeating the same three numbers.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("perffilenumber");
        vs.addField("activitynumber");
        vs.addField("personnumber");
        vs.addField("rulegrade");
        vs.addField("rulelevel");
        vs.addField("levelrankshow");
        for (DynamicObject row : levelResultEntry) {
            vs.addRow(perffileNum, activityNum, personNum, row.get("rulegrade"), row.get("rulelevel"), row.get("levelrankshow"));
        }
        model.batchCreateNewEntryRow("levelresultentity", vs);
        model.endInit();
        // The view is refreshed after endInit so the rows created during init are shown.
        this.getView().updateView("levelresultentity");
    }
}
