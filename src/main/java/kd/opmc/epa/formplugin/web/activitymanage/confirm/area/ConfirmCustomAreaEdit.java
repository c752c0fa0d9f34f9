/*
 * Fills a custom-field area of the confirmation form and lays out which of its fields appear. When
 * new data is created, the evaluation object, activity and task keys are copied from the show
 * parameters into the model. Seven custom fields are then pre-filled from the record saved by the
 * previous role's last task. When the area configuration arrives in customHandle, each configured
 * field takes its caption from the configuration, and every custom field not listed is hidden. A
 * click on the content panel is passed to IndicatorDetailUtils with this area's title cache key.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.area;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.formplugin.web.utils.IndicatorDetailUtils;

public final class ConfirmCustomAreaEdit extends BaseConfirmAreaEdit {
    /**
     * Show-parameter keys copied into the model of the same name; a key whose value is null is
     * skipped, so its field keeps its default.
     */
    private static final String[] AREA_INIT_FIELDS = {"actevalobj", "activity", "flowrutask"};
    /**
     * All ten custom field keys; any key not named in the area configuration is hidden in
     * customHandle.
     */
    private static final String[] CUSTOM_AREA_ALL_FIELDS = {"customfield1", "customfield2", "customfield3", "customfield5",
            "customfield6", "customfield7", "customfield8", "customfield4", "customfield9", "customfield10"};
    /**
     * Fields pre-filled from the previous role's record; customfield4, customfield9 and
     * customfield10 are not listed, so they are never pre-filled.
     */
    private static final String[] CUSTOM_AREA_FIELDS = {"customfield1", "customfield2", "customfield3", "customfield5",
            "customfield6", "customfield7", "customfield8"};

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        for (String s : AREA_INIT_FIELDS) {
            Object fieldValue = parameter.getCustomParam(s);
            if(fieldValue != null){
                this.getModel().setValue(s, fieldValue);
            }
        }
        // Runs after the copy loop, but reads the task id again from the show parameters rather
        // than from the model.
        this.initIndicatorFormData();
    }

    private void initIndicatorFormData(){
        // The cast needs the parameter to be a Long; a value of any other type throws
        // ClassCastException.
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        Long preRoleTaskId = APP_SERVICE.queryPreRoleLastTask(taskId);
        // A null id means no earlier role task was found, and the custom fields stay as created.
        if(preRoleTaskId != null){
            DynamicObject indicatorDy = APP_SERVICE.queryCustomAreaEvalRecord(preRoleTaskId);
            if(!ObjectUtils.isEmpty(indicatorDy)){
                for (int i = 0; i < CUSTOM_AREA_FIELDS.length; i++) {
                    String fieldKey = CUSTOM_AREA_FIELDS[i];
                    // The multilingual value is copied, so every language of the earlier entry is
                    // kept.
                    this.getView().getModel().setValue(fieldKey, indicatorDy.getLocaleString(fieldKey));
                }
            }
        }
    }

    @Override
    protected DynamicObject getAreaConfig(Long confId) {
        AssessActivityApplicationService ACTIVITY_SERVICE =
                new AssessActivityApplicationService();
        return ACTIVITY_SERVICE.queryCustomConfigByPk(confId);
    }

    @Override
    protected void customHandle(DynamicObject conf) {
        super.customHandle(conf);

        // Collects the number of each configured field so the unconfigured ones can be found
        // below.
        List<String> confFiledsList = new ArrayList<>(10);
        // With no configuration, no caption is changed and no field is hidden.
        if (conf != null) {
            this.getView().getPageCache().put("customAreaTitleCacheKey", conf.getString("areacustname"));
            DynamicObjectCollection confFieldCols = conf.getDynamicObjectCollection("entryentity");

            for (int i = 0; i < confFieldCols.size(); i++){
                DynamicObject fieldObj = confFieldCols.get(i);
                String fieldcustname = fieldObj.getString("fieldcustname");
                String fieldNum = fieldObj.getString("areafield.number");
                String fieldName = fieldObj.getString("areafield.name");
                // The control key is taken to equal the configured field number, and the control
                // must be a FieldEdit.
                FieldEdit fieldAp = (FieldEdit) this.getView().getControl(fieldNum);
                // A null or empty custom name falls back to the field name.
                if (fieldcustname != null && !fieldcustname.isEmpty()) {
                    fieldAp.setCaption(new LocaleString(fieldcustname));
                } else {
                    fieldAp.setCaption(new LocaleString(fieldName));
                }
                confFiledsList.add(fieldNum);
            }
           // Example: if the configuration lists customfield1 and customfield4, the remaining
           // eight keys are collected here and hidden.
           List<String> notConfFiledsList = Arrays.asList(CUSTOM_AREA_ALL_FIELDS)
                    .stream().filter(element -> !confFiledsList.contains(element)).collect(Collectors.toList());
           // When every field is configured, no hide call is made.
           if(!notConfFiledsList.isEmpty()){
               String[] hideFields = notConfFiledsList
                       .toArray(new String[notConfFiledsList.size()]);
               this.getView().setVisible(Boolean.FALSE, hideFields);
           }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the panel is what makes click receive its events.
        this.addClickListeners("conentpanel");
    }

    @Override
    public void click(EventObject evt){
        // The base class handles the event first; only the panel key is acted on here.
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "conentpanel":
                IFormView view = this.getView();
                IndicatorDetailUtils.showEmptyap(view, "customAreaTitleCacheKey");
                break;
            default:
                break;
        }
    }

    @Override
    protected String getEvalDialogViewNumber() {
        return null;
    }
}
