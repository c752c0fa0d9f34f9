/*
 * Runs a sort dialog for a parent view. When the data is created, it builds the sort-field
 * choices. After a successful reset, cancel or confirm, it adjusts its own fields and runs the
 * matching sort operation on the parent. On confirm, the sort field and order are stored in the
 * page cache so that cancel can put them back. Reset clears only the fields.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public final class EvaluateOverallSortEdit extends HRDataBaseEdit {
    private static final String SORT_RESET = "sort_reset";
    private static final String SORT_CANCEL = "sort_cancel";
    private static final String SORT_CONFIRM = "sort_confirm";
    private static final String CANCEL = "cancel";
    private static final String CONFIRM = "confirm";
    private static final String RESET = "reset";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String isShowOse = (String) getView().getFormShowParameter().getCustomParam("isshowose");
        String isShowOle = (String) getView().getFormShowParameter().getCustomParam("isshowole");
        // The options are rebuilt in full: first the metadata items of sortfield on
        // epa_evaloverall_sort, then up to two extra items.
        List<ComboItem> comboItems = new ArrayList<>(10);
        ComboProp sortFieldProp = (ComboProp) MetadataServiceHelper.getDataEntityType("epa_evaloverall_sort").findProperty("sortfield");
        List<ValueMapItem> comboPropItems = sortFieldProp.getComboItems();
        for (ValueMapItem comboPropItem : comboPropItems) {
            addCombo(comboItems, comboPropItem.getName(), comboPropItem.getValue());
        }
        // The score option, value "40", is added only when the opener passes isshowose as "1". The
        // grade option, value "50", is added under the same rule with isshowole.
        if (HRStringUtils.equals(isShowOse, "1")) {
            addCombo(comboItems, new LocaleString(ResManager.loadKDString("按评分", "EvaluateOverallSortEdit_0", "opmc-epa-formplugin", new Object[0])), "40");
        }
        if (HRStringUtils.equals(isShowOle, "1")) {
            addCombo(comboItems, new LocaleString(ResManager.loadKDString("按等级", "EvaluateOverallSortEdit_1", "opmc-epa-formplugin", new Object[0])), "50");
        }
        // The built list replaces the items of the sortfield control in this view.
        ComboEdit sortField = getControl("sortfield");
        sortField.setComboItems(comboItems);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (HRObjectUtils.isEmpty(args.getOperationResult()) || !args.getOperationResult().isSuccess()) {
            return;
        }
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The values are read before the switch so that confirm can cache what the user chose.
        String sortField = (String) getModel().getValue("sortfield");
        String sortOrder = (String) getModel().getValue("sortorder");

        switch (operateKey) {
            case RESET:
                // Reset clears only the model and leaves the page cache alone, so a cancel after
                // reset brings back the last confirmed values.
                getModel().setValue("sortfield", "");
                getModel().setValue("sortorder", "");
                getView().getParentView().invokeOperation(SORT_RESET);
                getView().sendFormAction(getView().getParentView());
                break;
            case CANCEL:
                // Cancel restores the cached values. An empty cache entry leaves the field as the
                // user edited it.
                sortField = getPageCache().get("sortfield");
                if (!HRStringUtils.isEmpty(sortField)) {
                    getModel().setValue("sortfield", sortField);
                }
                sortOrder = getPageCache().get("sortorder");
                if (!HRStringUtils.isEmpty(sortOrder)) {
                    getModel().setValue("sortorder", sortOrder);
                }
                getView().getParentView().invokeOperation(SORT_CANCEL);
                getView().sendFormAction(getView().getParentView());
                break;
            case CONFIRM:
                getView().getParentView().invokeOperation(SORT_CONFIRM);
                getView().sendFormAction(getView().getParentView());
                // These are cached after the parent's sort_confirm operation is invoked, and they
                // are the entries that cancel reads.
                getPageCache().put("sortfield", sortField);
                getPageCache().put("sortorder", sortOrder);
                break;
            default:
        }
    }

    private void addCombo(List<ComboItem> comboItems, LocaleString name, String value) {
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(name);
        comboItem.setValue(value);
        comboItems.add(comboItem);
    }
}
