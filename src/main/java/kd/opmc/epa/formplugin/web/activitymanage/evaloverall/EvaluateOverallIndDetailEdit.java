/*
 * Shows one indicator's field values in a fixed grid of key/value label slots, and closes the view
 * when the close button is clicked. After binding, it loads the indicator and its area
 * configuration according to the area type given in the formId parameter. It then walks the
 * configuration's entry rows in order, and for each qualifying row writes the custom caption and a
 * formatted value into the next free slot. Dates, decimals, combo fields and plain strings are
 * each formatted differently, and empty values show a dash. Slots left unused are hidden at the
 * end.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

public final class EvaluateOverallIndDetailEdit extends HRDataBaseEdit {
    private static final String CLOSE = "close";
    /**
     * Number of detail slots on the form, indap0 to indap40. Every slot after the last filled one
     * is hidden by the closing loop.
     */
    private static final int MAX_COLUMN = 41;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"close"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.showIndicatorDetail();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source  = (Control) evt.getSource();
        String key = source.getKey();
        if (HRStringUtils.equals("close", key)) {
            getView().close();
        }
    }

    private void showIndicatorDetail() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // indId selects the indicator. confid selects the area configuration, whose entry rows
        // decide which fields are shown and in what order.
        Long indId = (Long) parameter.getCustomParam("indId");
        String formId = (String) parameter.getCustomParam("formId");
        Long confId = (Long) parameter.getCustomParam("confid");
        String numAccuracy = (String) parameter.getCustomParam("numaccuracy");
        String scaleType = (String) parameter.getCustomParam("scaletype");
        DynamicObject indObj = null;
        DynamicObject confObj = null;

        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();

        // formId picks the area type. Any other value leaves both objects null, so no slot is
        // filled and all of them are hidden.
        if (HRStringUtils.equals(formId, "epa_gen_areains")) {
            indObj = APP_SERVICE.queryGenIndObj(indId);
            confObj = APP_SERVICE.queryGenAreaConf(confId);
        } else if (HRStringUtils.equals(formId, "epa_addsub_areains")) {
            indObj = APP_SERVICE.queryAddSubIndObj(indId);
            confObj = APP_SERVICE.queryAddSubAreaConf(confId);
        }
        // maxSeq is the next free slot and counts only shown rows, so qualifying rows pack into
        // consecutive slots. For example, if entry rows 0 and 2 qualify, they fill slots 0 and 1.
        int maxSeq = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (indObj != null && confObj != null) {
            DynamicObjectCollection entryEntity = confObj.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entryObj = entryEntity.get(i);
                if (entryObj != null) {
                    String fieldNumber = entryObj.getString("areafield.number");
                    String custName = entryObj.getString("fieldcustname");
                    String fieldCategory = entryObj.getString("areafield.category");
                    // Only rows whose field category is "10" or "20" take a slot; other rows are
                    // skipped without using one.
                    if (fieldCategory.equals("10") || fieldCategory.equals("20")) {
                        Label keyLabel = (Label)this.getView().getControl("indkey" + maxSeq);
                        keyLabel.setText(custName);

                        Label valLabel = (Label)this.getView().getControl("indval" + maxSeq);
                        // evaltype and evalmode go to the else branch below, which shows the combo
                        // caption instead of the stored value.
                        if (!fieldNumber.equals("evaltype") && !fieldNumber.equals("evalmode")) {
                            Object value = indObj.get(fieldNumber);
                            if (value instanceof Date) {
                                String dateFormate = dateFormat.format(value);
                                valLabel.setText(dateFormate);
                                if (dateFormate == null || HRStringUtils.equals(dateFormate, "")) {
                                    valLabel.setText("-");
                                }
                            } else if (value instanceof BigDecimal) {
                                // numaccuracy gives the number of decimals. With "2", a value of
                                // 3.5 shows as 3.50 and a null value as 0.00; without the
                                // parameter the label shows a dash.
                                if (numAccuracy != null) {
                                    int numaccuracy = Integer.parseInt(numAccuracy);
                                    BigDecimal bigDecimalVal = indObj.getBigDecimal(fieldNumber) == null ? BigDecimal.ZERO : indObj.getBigDecimal(fieldNumber);
                                    valLabel.setText(bigDecimalVal.setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString());
                                } else {
                                    valLabel.setText("-");
                                }
                            } else {
                                String fieldValue = indObj.getString(fieldNumber);
                                // For indctrtype, the label shows the referenced item's name from
                                // the entity metadata instead of the raw string.
                                if (HRStringUtils.equals(fieldNumber, "indctrtype")) {
                                    fieldValue = EntityMetaDataUtils.getEntityBaseDataFieldItemName(indObj.getDataEntityType().getName(), fieldNumber, indObj);
                                }
                                if (HRStringUtils.isNotEmpty(fieldValue)) {
                                    valLabel.setText(fieldValue);
                                } else {
                                    valLabel.setText("-");
                                }
                            }
                        } else {
                            String valueStr = indObj.getString(fieldNumber);
                            DataEntityPropertyCollection properties = indObj.getDataEntityType().getProperties();
                            ComboProp comboUnitProp  = (ComboProp)properties.get(fieldNumber);
                            // The stored combo value is mapped to its display caption through the
                            // property's item list.
                            String value = comboUnitProp.getItemByName(valueStr);
                            valLabel.setText(value);
                        }
                        this.getView().setVisible(Boolean.TRUE, new String[]{"indap" + maxSeq});
                        ++maxSeq;
                    }
                }
            }
        }
        // Hides every slot not filled above, so unused panels in the form layout stay out of view.
        for (int i = maxSeq; i < MAX_COLUMN; ++i) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"indap" + i});
        }
    }
}
