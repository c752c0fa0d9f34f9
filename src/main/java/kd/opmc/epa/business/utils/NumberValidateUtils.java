/*
 * Checks that values entered for quantitative indicators are plain decimal numbers. opValidate
 * checks a set of header fields before an operation. opValidateEntryQualityRes checks one changed
 * entry cell and clears it when invalid. Both normalize values through text and report through
 * showNotNumber.
 */
package kd.opmc.epa.business.utils;

import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;

/**
 * 定量指标（evaltype 为 20）的文本字段须为数字
 */
public final class NumberValidateUtils {

    /** 定量评估 */
    private static final String EVAL_TYPE_QUANTITATIVE = "20";

    /**
     * Optional sign, digits, then an optional fraction: "-3.5" and "+12" match, while ".5", "1e3"
     * and "1,000" do not.
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?\\d+(\\.\\d+)?");

    private NumberValidateUtils() {
    }

    /**
     * 操作前校验：定量指标的这些字段有值时须为数字，否则提示并返回 false
     */
    public static boolean opValidate(IFormView view, Set<String> fields) {
        IDataModel model = view.getModel();
        // Only forms whose evaltype is quantitative are checked; any other or missing evaltype
        // passes.
        if (!EVAL_TYPE_QUANTITATIVE.equals(text(model.getValue("evaltype")))) {
            return true;
        }
        // Stops at the first failing field, so at most one message is shown; empty values pass.
        for (String field : fields) {
            String value = text(model.getValue(field));
            if (!value.isEmpty() && !isNumber(value)) {
                showNotNumber(view, field);
                return false;
            }
        }
        return true;
    }

    /**
     * 评估分录中定量指标的评估结论（qualityres）须为数字，否则提示并清空
     */
    public static void opValidateEntryQualityRes(IFormView view, ChangeData changeData) {
        int row = changeData.getRowIndex();
        Object indicator = view.getModel().getValue("indicator", row);
        String value = text(changeData.getNewValue());
        // The row's indicator must be a loaded object whose own evaltype is quantitative;
        // otherwise the cell is not checked.
        if (indicator instanceof DynamicObject
                && EVAL_TYPE_QUANTITATIVE.equals(((DynamicObject) indicator).getString("evaltype"))
                && !value.isEmpty() && !isNumber(value)) {
            showNotNumber(view, "qualityres");
            // Clears only the changed row's cell, leaving the other rows as they are.
            view.getModel().setValue("qualityres", null, row);
        }
    }

    public static boolean isNumber(String value) {
        // Trims before matching, so a value with leading or trailing spaces is accepted.
        return NUMBER.matcher(value.trim()).matches();
    }

    private static void showNotNumber(IFormView view, String field) {
        // Names the field by its display name in the current language, falling back to the field
        // key when that is null.
        String displayName = view.getModel().getProperty(field).getDisplayName().getLocaleValue();
        view.showErrorNotification(ResManager.loadKDString("字段“{0}”：须输入数字。", "NumberValidateUtils_0",
                "opmc-epa-business", displayName == null ? field : displayName));
    }

    private static String text(Object value) {
        if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        // A multilingual value is reduced to its current-language text, null becomes an empty
        // string and anything else is trimmed, so blank input counts as empty.
        return value == null ? "" : String.valueOf(value).trim();
    }
}
