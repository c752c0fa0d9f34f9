/*
 * Base form plugin for one display area on the result-confirmation page. After data binding it
 * uses the "confid" custom parameter to load the area configuration through the subclass's
 * getAreaConfig. It then sets the label text and the hover tip, runs the customHandle hook, and
 * finally hides fields the user lacks permission for. Subclasses supply the configuration lookup
 * and the dialog form opened by the "evalview" operation. entryEntityCommonHandle is a shared
 * helper: it rounds the entry's number fields to the "numaccuracy" and "scaletype" parameters and
 * shows only the configured columns under their custom headers.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.area;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.mvc.form.ClientViewProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ListUtils;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;

public abstract class BaseConfirmAreaEdit extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A null confid is passed on to getAreaConfig unchanged.
        Long confId = getView().getFormShowParameter().getCustomParam("confid");
        DynamicObject conf = getAreaConfig(confId);
        setAreaName(conf);
        // permissionControl runs last so its hiding overrides any field that customHandle made
        // visible, such as the configured columns that entryEntityCommonHandle shows.
        setAreaTips(conf);

        customHandle(conf);
        permissionControl();
    }

    protected abstract DynamicObject getAreaConfig(Long confId);

    protected void setAreaName(DynamicObject conf) {
        Label areaNameLab = getControl("lblareaname");
        areaNameLab.setText(setCustomAreaName(conf));
    }

    /**
     * Subclasses can override the label text; by default it is the configured custom area name.
     */
    protected String setCustomAreaName(DynamicObject conf) {
        return conf.getString("areacustname");
    }

    /**
     * Shows a hover tip next to the area name when there is tip content.
     * @param conf
     */
    protected void setAreaTips(DynamicObject conf) {
        // The tip title always uses areacustname, even when setCustomAreaName has been overridden.
        String areaName = conf.getString("areacustname");
        String content = setAreaTipContent(conf);
        // When the content is empty, no tip metadata is sent and the label shows no tip.
        if(!HRStringUtils.isEmpty(content)){
            Map<String,Object>props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setTitle(new LocaleString(areaName));
            tips.setTriggerType("hover");
            tips.setType("text");
            tips.setContent(new LocaleString(content));
            tips.setIconClassName("kdfont kdfont-gengduo2");
            tips.setPlace("right");
            props.put("tips", tips);
            getView().updateControlMetadata("lblareaname",props);
        }
    }

    protected String setAreaTipContent(DynamicObject conf) {
        String content = "";
        String description = conf.getString("description");
        if (!HRStringUtils.isEmpty(description)) {
            // The description is placed into the localized template ConfirmAreaBaseEdit_0; an
            // empty description leaves the content empty, so no tip is shown.
            content = ResManager.loadKDString("\u63cf\u8ff0\uff1a{0}", "ConfirmAreaBaseEdit_0", "opmc-epa-formplugin", description);
        }
        return content;
    }

    /**
     * Hook for subclasses to handle their own area.
     * @param conf
     */
    protected void customHandle(DynamicObject conf) {

    }

    /**
     * Rounds the number fields to the configured accuracy and shows only the configured columns with their custom headers.
     * @param conf
     * @param numberFields      number fields of the entry to round
     * @param configFields      configurable fields of the entry
     */
    protected void entryEntityCommonHandle(DynamicObject conf, String[] numberFields, Set<String> configFields) {

        Map<String, Object> map = new HashMap<>(16);
        // Sets the entry grid's column resize mode to "preset" before the columns are adjusted.
        map.put("columnResizeMode", "preset");
        this.getView().updateControlMetadata("entryentity", map);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // "numaccuracy" arrives as a String; parseInt throws if it is missing or not numeric.
        Integer numAccuracy = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
        String scaleType =  (String)formShowParameter.getCustomParam("scaletype");

        BigDecimal sozVal = this.getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.SOZ.getCode());
        // Rounds to numAccuracy places using the rounding mode that ScalaTypeEnum maps scaletype
        // to. For example, with 2 places and a half-up mode, 87.456 becomes 87.46. A null value
        // stays null.
        BigDecimal soz = sozVal == null ? null : sozVal.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType());
        this.getModel().setValue(AssessScoreAbbrEnum.SOZ.getCode(), soz);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Entry rows are changed directly on the data objects rather than through the model, which
        // is why updateView("entryentity") is needed afterwards.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = (DynamicObject) entryEntity.get(i);
            for (String numberField : numberFields) {
                BigDecimal rawValue = entry.getBigDecimal(numberField);
                BigDecimal numberFieldValue = rawValue == null ? null : rawValue.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType());
                entry.set(numberField, numberFieldValue);
            }
        }
        this.getView().updateView("entryentity");
        // The SOZ field's display metadata comes from DrawAreaUtils, built from the same show
        // parameters.
        this.getView().updateControlMetadata(AssessScoreAbbrEnum.SOZ.getCode(), DrawAreaUtils.getPcScItemMap(formShowParameter));
        ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        for (String numberField : numberFields) {
            // The client-side editor precision ("sc") of each number column is set to the same
            // accuracy, so typed values match the rounded ones.
            clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp", new Object[]{numberField, "sc", numAccuracy});
        }

        // All configurable fields are hidden first. Only fields listed in the configuration's
        // entryentity are shown again, under their fieldcustname header. Configured fields that
        // are not in configFields are skipped.
        this.getView().setVisible(Boolean.FALSE, configFields.toArray(new String[0]));
        DynamicObjectCollection fieldEntity = conf.getDynamicObjectCollection("entryentity");
        for (DynamicObject fieldInfo : fieldEntity) {
            String fieldKey = fieldInfo.getString("areafield.number");
            if(!configFields.contains(fieldKey)) {
                continue;
            }
            this.getView().setVisible(Boolean.TRUE, new String[]{fieldKey});
            clientViewProxy.invokeControlMethod( "entryentity", "setColProp", new Object[]{ fieldKey, "header",
                    fieldInfo.get("fieldcustname")});
        }
    }


    protected void permissionControl() {
        Set<String> permissionNotShowSet = permissionNotShowSet();
        // A null or empty set hides nothing.
        if(permissionNotShowSet != null && !permissionNotShowSet.isEmpty()){
            getView().setVisible(Boolean.FALSE, permissionNotShowSet.toArray(new String[0]));
        }
    }

    /**
     * Fields that must be hidden for lack of permission.
     * @return
     */
    protected Set<String> permissionNotShowSet(){
        // The hidden-field set depends on the view and on the area's confid.
        return ListUtils.getShowAreaNotShowFieldSet(getView(),
                (Long) getView().getFormShowParameter().getCustomParam("confid"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The dialog opens only when exactly one row is selected; otherwise the operation does
        // nothing and shows no message.
        if(HRStringUtils.equals(operateKey, "evalview")){
            EntryGrid entryGrid = this.getControl("entryentity");
            if(entryGrid.getSelectRows().length == 1){
                DynamicObject indicatorDy = (DynamicObject)this.getModel().getEntryEntity("entryentity").get(entryGrid.getSelectRows()[0]);
                // The selected row's primary key is cast to Long and passed to the dialog as
                // "indicatorId".
                Long indicatorId =(Long)indicatorDy.getPkValue();
                // open the evaluation detail of the selected indicator as a modal dialog
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setFormId(this.getEvalDialogViewNumber());
                showParameter.setCustomParam("indicatorId", indicatorId);
                showParameter.setCustomParam("actevalobjId", this.getModel().getDataEntity().getLong("areaactevalobj.id"));

                // The permission map is passed through so the dialog applies the same permissions.
                showParameter.setCustomParam("permMap", this.getView().getFormShowParameter().getCustomParam("permMap"));

                // Copies the rule parameters so the dialog rounds and scores the same way as this
                // area.
                setAssessFormParamInfo(showParameter);

                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setHasRight(true);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * Form id of the evaluation dialog that "evalview" opens; ConfirmAttachAreaEdit returns null
     * here.
     */
    protected abstract String getEvalDialogViewNumber();

    /**
     * Copies nine custom parameters from the current form into the dialog's show parameter,
     * unchanged.
     */
    protected void setAssessFormParamInfo(BaseShowParameter showParameter) {
        FormShowParameter currParam = this.getView().getFormShowParameter();

        showParameter.setCustomParam("ruleid", currParam.getCustomParam("ruleid"));
        showParameter.setCustomParam("confid", currParam.getCustomParam("confid"));
        showParameter.setCustomParam("scorecalcway", currParam.getCustomParam("scorecalcway"));
        showParameter.setCustomParam("evalway", currParam.getCustomParam("evalway"));
        showParameter.setCustomParam("numaccuracy", currParam.getCustomParam("numaccuracy"));
        showParameter.setCustomParam("scoresystem", currParam.getCustomParam("scoresystem"));
        showParameter.setCustomParam("scaletype", currParam.getCustomParam("scaletype"));
        showParameter.setCustomParam("issupcalcsum", currParam.getCustomParam("issupcalcsum"));
        showParameter.setCustomParam("consistentwitharea", currParam.getCustomParam("consistentwitharea"));
    }
}
