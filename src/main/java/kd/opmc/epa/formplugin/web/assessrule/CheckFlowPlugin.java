/*
 * Shows the check flow results that the caller passes in the custom parameter "checkFlowBos". The
 * parameter is read as a JSON array and parsed into CheckFlowBo objects, and each time data is
 * bound the checkflowentryentity rows are rebuilt from that list.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;

/**
 * check flow scheme review plugin
 */
public final class CheckFlowPlugin extends HRDataBaseEdit
{
    private static final String ENTRY_ENTITY = "checkflowentryentity";
    private static final String CHECK_TYPE = "checktype";
    private static final String CHECK_OBJECT = "checkobject";
    private static final String CHECK_CLASSIFY = "checkclassify";
    private static final String CHECK_INFO = "checkinfo";

    /**
     * bind data call back function
     *
     * @param event event
     */
    @Override
    public void afterBindData(EventObject event)
    {
        super.afterBindData(event);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The parameter must be a fastjson JSONArray. It is written back to text and parsed again
        // to get typed CheckFlowBo objects, one per row.
        List<CheckFlowBo> checkFlowBos = JSONObject.parseArray(((JSONArray) showParameter.getCustomParam("checkFlowBos")).toJSONString(), CheckFlowBo.class);
        this.addSchemeCard(checkFlowBos);
    }

    /**
     * add scheme card data
     *
     * @param list list
     */
    private void addSchemeCard(List<CheckFlowBo> list)
    {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Existing rows are deleted first, so binding the data again does not duplicate the list.
        model.deleteEntryData(ENTRY_ENTITY);
        // Rows are created in init mode and in one batch, then the grid is refreshed.
        model.beginInit();
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("flowname", new Object[0]);
        setter.addField(CHECK_TYPE, new Object[0]);
        setter.addField(CHECK_OBJECT, new Object[0]);
        setter.addField(CHECK_CLASSIFY, new Object[0]);
        setter.addField(CHECK_INFO, new Object[0]);
        for (CheckFlowBo checkFlowBo : list)
        {
            // Values must follow the addField order: flowname, checktype, checkobject,
            // checkclassify, checkinfo. An empty list gives an empty grid.
            setter.addRow(new Object[]{checkFlowBo.getFlowName(), checkFlowBo.getCheckType(), checkFlowBo.getCheckObject(), checkFlowBo.getCheckClassify(), checkFlowBo.getCheckInfo()});
        }
        model.batchCreateNewEntryRow(ENTRY_ENTITY, setter);
        model.endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }
}
