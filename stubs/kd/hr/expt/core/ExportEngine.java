// Stand-in for the HR export engine: runs an export plug-in's events over an entity's stored rows and gives the lines it writes.
package kd.hr.expt.core;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeQueryPrimaryKeysEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;

/**
 * The template has a part per entity: the first entity's rows are exported, the others' columns
 * follow (their cells read the same key from the exported row, for the plug-in to expand). An
 * entity's fields are those of its first stored row but id and entries; a reference splits into
 * key.number and key.name. Order: beforeShowConfirmMessage, beforeQueryPrimaryKeys (filters and
 * order of the rows), afterQueryData (one batch), beforeCreateHeaderColumn, beforeWriteData (once per row, as
 * the rows are written).
 */
public final class ExportEngine {

    private ExportEngine() {
    }

    /** Runs the export; returns "form FORMID" if the plug-in named one, "columns: ..." and one "row: ..." per written row. */
    public static List<String> run(String pluginClassName, List<String> entities, String pageId) throws ReflectiveOperationException {
        HRExportPlugin plugin = (HRExportPlugin) Class.forName(pluginClassName).getDeclaredConstructor().newInstance();
        String entity = entities.get(0);
        BeforeShowConfirmMessageEventArgs confirm = new BeforeShowConfirmMessageEventArgs(pageId);
        plugin.beforeShowConfirmMessage(confirm);
        BeforeQueryPrimaryKeysEventArgs keys = new BeforeQueryPrimaryKeysEventArgs(confirm.getExtParams());
        plugin.beforeQueryPrimaryKeys(keys);
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, null, keys.getqFilters(), keys.getOrderby());

        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            byPk.put(row.getPkValue(), row);
        }
        Map<String, Map<Object, DynamicObject>> batch = new HashMap<>();
        batch.put(entity, byPk);
        List<Map<String, Map<Object, DynamicObject>>> queryData = new ArrayList<>();
        queryData.add(batch);
        plugin.afterQueryData(new AfterQueryDataEventArgs(queryData));

        List<ExportHeaderWriterFormat> formats = new ArrayList<>();
        Map<String, String> captions = new LinkedHashMap<>();
        for (String part : entities) {
            List<DynamicObject> first = Store.load(part, null, null);
            formats.add(format(part, first.isEmpty() ? null : first.get(0), captions));
        }
        plugin.beforeCreateHeaderColumn(new BeforeCreateHeaderColumnEventArgs(formats, captions));
        List<String> columns = new ArrayList<>();
        Map<String, Integer> startIndex = new LinkedHashMap<>();
        for (ExportHeaderWriterFormat format : formats) {
            startIndex.put(format.getEntity(), columns.size());
            columns.addAll(format.getColumns());
        }

        List<Map<Integer, Map<String, Object>>> tplRows = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<Integer, Map<String, Object>> cells = new LinkedHashMap<>();
            for (int i = 0; i < columns.size(); i++) {
                Map<String, Object> cell = new HashMap<>(4);
                cell.put("key", columns.get(i));
                cell.put("val", text(row.get(columns.get(i))));
                cells.put(i, cell);
            }
            tplRows.add(cells);
        }
        List<Map<Integer, Map<String, Object>>> written = new ArrayList<>();
        for (Map<Integer, Map<String, Object>> tplRow : tplRows) {
            BeforeWriteDataEventArgs write = new BeforeWriteDataEventArgs(new ArrayList<>(Arrays.asList(tplRow)), startIndex);
            plugin.beforeWriteData(write);
            written.addAll(write.getTplDataRows());
        }

        List<String> lines = new ArrayList<>();
        if (confirm.getFormId() != null) {
            lines.add("form " + confirm.getFormId());
        }
        lines.add("columns: " + String.join(" | ", columns));
        for (Map<Integer, Map<String, Object>> cells : written) {
            List<String> values = new ArrayList<>();
            for (int i = 0; i < columns.size(); i++) {
                Map<String, Object> cell = cells.get(i);
                Object val = cell == null ? null : cell.get("val");
                values.add(val == null ? "" : String.valueOf(val));
            }
            lines.add("row: " + String.join(" | ", values));
        }
        return lines;
    }

    private static ExportHeaderWriterFormat format(String entity, DynamicObject sample, Map<String, String> captions) {
        List<String> fields = new ArrayList<>();
        Map<String, List<String>> split = new LinkedHashMap<>();
        if (sample != null) {
            sample.values().forEach((key, value) -> {
                if (!"id".equals(key) && !(value instanceof DynamicObjectCollection)) {
                    fields.add(key);
                    if (value instanceof DynamicObject) {
                        split.put(key, new ArrayList<>(List.of(key + ".number", key + ".name")));
                    }
                }
            });
        }
        ExportHeaderWriterFormat format = new ExportHeaderWriterFormat(entity, fields);
        format.getFlexColumn().putAll(split);
        format.getColumns().forEach(column -> captions.put(column, column));
        return format;
    }

    /** A cell's text: a reference as its number (else id), a date as yyyy-MM-dd HH:mm:ss, a text in the current language. */
    private static String text(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return ref.getString("number") != null ? ref.getString("number") : String.valueOf(ref.getPkValue());
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }
}
