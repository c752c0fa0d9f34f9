// Stand-in for the HR import engine: runs an import plug-in's events and validators over JSON rows and saves the rows that pass.
package kd.hr.impt.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.standin.Store;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterCallOperationEventArgs;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/**
 * The file: {"entity": "epa_x", "refs": {"field": "base_entity", ...}, "rows": [{...}, ...]}. A row
 * holds the template's columns: plain values, references as objects of the keys to match
 * ({"number": "P01"}), texts by language ({"zh_CN": "..."}). Row N is the N-th row (from 1) of sheet
 * "entity". Order: afterLoadStartPage, afterInitContext, beforeCreateHeaderColumn (only the columns
 * left are read), beforeInitValidator, beforeValidate, the reference lookups (beforeQueryRefBd once a
 * field, afterQueryRefBd for each value; exactly one match fills the object's "id"), the validators
 * (BEFORE, then REPLACE and the check for repeated rows, then AFTER), beforeCallOperation, save,
 * afterCallOperation. A row with any row log is not saved; a row whose "number" (or the file's
 * "keys", references by their looked-up id) equals a stored row's updates that row.
 */
public final class ImportEngine {

    private ImportEngine() {
    }

    /** Runs the import; returns "row N: message" for each logged row, then "saved X of Y rows". */
    public static List<String> run(String pluginClassName, String fileJson, String pageId) throws ReflectiveOperationException {
        HRImportPlugin plugin = (HRImportPlugin) Class.forName(pluginClassName).getDeclaredConstructor().newInstance();
        JSONObject file = JSON.parseObject(fileJson, Feature.OrderedField);
        String entity = file.getString("entity");
        JSONObject refs = file.containsKey("refs") ? file.getJSONObject("refs") : new JSONObject();
        JSONArray rows = file.getJSONArray("rows");
        List<String> keys = file.containsKey("keys") ? file.getJSONArray("keys").toJavaList(String.class)
            : Arrays.asList("number");

        AfterLoadStartPageEventArgs start = new AfterLoadStartPageEventArgs(pageId);
        plugin.afterLoadStartPage(start);
        AfterInitContextArgs context = new AfterInitContextArgs();
        plugin.afterInitContext(context);
        List<String> columns = header(plugin, entity, rows);

        List<ImportBillData> bills = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject data = new JSONObject();
            data.put(entity, keep(rows.getJSONObject(i), columns));
            bills.add(new ImportBillData(data, entity, i + 1, i + 1));
        }
        BeforeInitValidatorEventArgs init = new BeforeInitValidatorEventArgs(start.getExtParams());
        plugin.beforeInitValidator(init);
        plugin.beforeValidate(new BeforeValidateEventArgs(bills));

        ImportLog log = new ImportLog();
        Map<ImportBillData, Map<String, DynamicObject>> found = lookUp(plugin, entity, refs, bills, log);
        validate(init, ValidatorOrderEnum.BEFORE, bills, log);
        validate(init, ValidatorOrderEnum.REPLACE, bills, log);
        if (!context.isDisableRepeatDataValidator()) {
            checkRepeats(entity, bills, log);
        }
        validate(init, ValidatorOrderEnum.AFTER, bills, log);

        List<ImportBillData> passed = new ArrayList<>();
        List<DynamicObject> objects = new ArrayList<>();
        for (ImportBillData bill : bills) {
            if (!log.hasRowLog(bill.getSheetName(), bill.getStartIndex())) {
                passed.add(bill);
                objects.add(toObject(entity, bill.getData().getJSONObject(entity), found.get(bill), keys));
            }
        }
        DynamicObject[] saved = objects.toArray(new DynamicObject[0]);
        plugin.beforeCallOperation(new BeforeCallOperationEventArgs(passed, saved));
        if (saved.length > 0) {
            SaveServiceHelper.save(saved);
        }
        plugin.afterCallOperation(new AfterCallOperationEventArgs(saved));

        List<String> lines = new ArrayList<>();
        log.getRowErrors().values().forEach(byRow -> byRow.forEach((row, rowLog) ->
            lines.add("row " + row + ": " + String.join("; ", rowLog.getMessages()))));
        lines.add("saved " + saved.length + " of " + bills.size() + " rows");
        return lines;
    }

    /** The template's columns after the plug-in's header event: a field given as an object splits into field.key columns. */
    private static List<String> header(HRImportPlugin plugin, String entity, JSONArray rows) {
        Map<String, LinkedHashSet<String>> fields = new LinkedHashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            rows.getJSONObject(i).forEach((field, value) -> {
                LinkedHashSet<String> subs = fields.computeIfAbsent(field, k -> new LinkedHashSet<>());
                if (value instanceof JSONObject) {
                    ((JSONObject) value).keySet().forEach(key -> subs.add(field + "." + key));
                }
            });
        }
        ExportHeaderWriterFormat format = new ExportHeaderWriterFormat(entity, new ArrayList<>(fields.keySet()));
        fields.forEach((field, subs) -> {
            if (!subs.isEmpty()) {
                format.getFlexColumn().put(field, new ArrayList<>(subs));
            }
        });
        List<String> all = format.getColumns();
        Map<String, String> captions = new LinkedHashMap<>();
        all.forEach(column -> captions.put(column, column));
        plugin.beforeCreateHeaderColumn(new BeforeCreateHeaderColumnEventArgs(
            new ArrayList<>(Arrays.asList(format)), captions));
        return format.getColumns();
    }

    /** The row with only the template's columns. */
    private static JSONObject keep(JSONObject row, List<String> columns) {
        JSONObject kept = new JSONObject();
        row.forEach((field, value) -> {
            if (value instanceof JSONObject) {
                JSONObject sub = new JSONObject();
                ((JSONObject) value).forEach((key, v) -> {
                    if (columns.contains(field + "." + key)) {
                        sub.put(key, v);
                    }
                });
                if (!sub.isEmpty()) {
                    kept.put(field, sub);
                }
            } else if (columns.contains(field)) {
                kept.put(field, value);
            }
        });
        return kept;
    }

    /** Looks up each reference value in its base entity; logs a value that matches no row or several. */
    private static Map<ImportBillData, Map<String, DynamicObject>> lookUp(HRImportPlugin plugin, String entity,
            JSONObject refs, List<ImportBillData> bills, ImportLog log) {
        Map<ImportBillData, Map<String, DynamicObject>> found = new HashMap<>();
        for (String field : refs.keySet()) {
            String baseEntity = refs.getString(field);
            BeforeQueryRefBdEventArgs before = new BeforeQueryRefBdEventArgs(field, baseEntity,
                new LinkedHashSet<>(Arrays.asList("id", "number", "name")));
            plugin.beforeQueryRefBd(before);
            Map<String, DynamicObject[]> byValue = new HashMap<>();
            for (ImportBillData bill : bills) {
                Object raw = bill.getData().getJSONObject(entity).get(field);
                if (!(raw instanceof JSONObject) || ((JSONObject) raw).isEmpty()) {
                    continue;
                }
                JSONObject value = (JSONObject) raw;
                DynamicObject[] matches = byValue.computeIfAbsent(value.toJSONString(), k -> {
                    List<QFilter> filters = new ArrayList<>();
                    value.forEach((key, v) -> filters.add(new QFilter(key, "=", v)));
                    AfterQueryRefBdEventArgs after = new AfterQueryRefBdEventArgs(field, baseEntity,
                        BusinessDataServiceHelper.load(baseEntity, String.join(",", before.getSelectFields()),
                            filters.toArray(new QFilter[0])));
                    plugin.afterQueryRefBd(after);
                    return after.getDatas() == null ? new DynamicObject[0] : after.getDatas();
                });
                if (matches.length == 1) {
                    value.put("id", matches[0].getPkValue());
                    found.computeIfAbsent(bill, k -> new HashMap<>()).put(field, matches[0]);
                } else {
                    log.writeRowLog(bill.getSheetName(), bill.getStartIndex(), bill.getEndIndex(), "Field " + field
                        + ": " + matches.length + " rows of " + baseEntity + " match " + value.toJSONString() + ".");
                }
            }
        }
        return found;
    }

    private static void validate(BeforeInitValidatorEventArgs init, ValidatorOrderEnum order, List<ImportBillData> bills,
            ImportLog log) {
        for (AbstractValidateHandler validator : init.getValidators().values()) {
            if (validator.setValidatorRole() == order) {
                validator.validate(bills, log);
            }
        }
    }

    private static void checkRepeats(String entity, List<ImportBillData> bills, ImportLog log) {
        Map<String, Integer> first = new HashMap<>();
        for (ImportBillData bill : bills) {
            Integer earlier = first.putIfAbsent(bill.getData().getJSONObject(entity).toJSONString(), bill.getStartIndex());
            if (earlier != null) {
                log.writeRowLog(bill.getSheetName(), bill.getStartIndex(), bill.getEndIndex(), "Repeats row " + earlier + ".");
            }
        }
    }

    /** The row as a data object: the stored row of the same keys, else a new one, with the row's values set. */
    private static DynamicObject toObject(String entity, JSONObject row, Map<String, DynamicObject> refs, List<String> keys) {
        List<QFilter> match = new ArrayList<>();
        for (String key : keys) {
            DynamicObject ref = refs == null ? null : refs.get(key);
            Object v = ref != null ? ref.getPkValue() : row.get(key);
            if (v != null && !(v instanceof JSONObject)) {
                match.add(new QFilter(key, "=", v));
            }
        }
        DynamicObject obj = match.size() < keys.size() ? null
            : BusinessDataServiceHelper.loadSingle(entity, "id", match.toArray(new QFilter[0]));
        obj = obj == null ? BusinessDataServiceHelper.newDynamicObject(entity) : obj;
        for (Map.Entry<String, Object> e : row.entrySet()) {
            DynamicObject ref = refs == null ? null : refs.get(e.getKey());
            Object value = ref != null ? ref : value(e.getValue());
            if (!(value instanceof JSONObject)) {
                obj.set(e.getKey(), value);
            }
        }
        return obj;
    }

    /**
     * Whole numbers as Long, decimals BigDecimal, "yyyy-MM-dd[ HH:mm:ss]" Date, texts by language, an
     * object with an id that id; another object (a reference not looked up) stays as it is and is not set.
     */
    private static Object value(Object v) {
        if (v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) {
            return new java.math.BigDecimal(v.toString());
        }
        if (v instanceof String) {
            Object date = Store.parseDate((String) v);
            return date == null ? v : date;
        }
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.containsKey("id")) {
                return value(o.get("id"));
            }
            if (o.isEmpty() || !o.keySet().stream().allMatch(k -> k.matches("[a-z]{2}_[A-Z]{2}"))) {
                return o;
            }
            OrmLocaleValue text = new OrmLocaleValue();
            o.forEach((lang, s) -> text.put(lang, String.valueOf(s)));
            return text;
        }
        return v;
    }
}
