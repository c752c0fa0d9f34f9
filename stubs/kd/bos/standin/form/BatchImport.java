// The stand-in host's batch import engine for BatchImportPlugin classes (the runner's import line): context, beforeSave, then the rows saved.
package kd.bos.standin.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.standin.Store;

/**
 * Runs a batch-import plug-in against a JSON file. run parses the entity, the optional refs and
 * the rows, gives the plug-in an import context on a bos_importstart dialog, numbers each row from
 * 1, and calls fireBeforeSave with a fresh logger. Each non-empty row with no failed log is built
 * by toObject and saved on its own. In override mode, toObject first looks up a stored row by the
 * plug-in's key fields. The result lists the dialog's records when no page was given, then every
 * log, then the saved count.
 */
public class BatchImport {
    private BatchImport() {
    }

    /**
     * Imports the file {"entity": E, "refs": {field: base entity}, "rows": [...]} from the page (or none):
     * setContext with the import dialog, beforeSave, then each row without a failed log is saved
     * ("override" updates the stored row with the same key fields). Returns the logs and the count.
     */
    public static List<String> run(BatchImportPlugin plugin, String fileJson, String pageId) {
        JSONObject file = JSON.parseObject(fileJson);
        String entity = file.getString("entity");
        JSONObject refs = file.containsKey("refs") ? file.getJSONObject("refs") : new JSONObject();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_importstart");
        FormView page = pageId == null ? null : (FormView) SessionManager.getCurrent().getView(pageId);
        FormView dialog = FormView.create(p, page);
        plugin.setContext(RequestContext.get(), new ImportContext(dialog, entity), new ArrayList<>());
        List<ImportBillData> rows = new ArrayList<>();
        JSONArray data = file.getJSONArray("rows");
        for (int i = 0; i < data.size(); i++) {
            rows.add(new ImportBillData(data.getJSONObject(i), i + 1));
        }
        int total = rows.size();
        ImportLogger logger = new ImportLogger();
        plugin.fireBeforeSave(rows, logger);
        List<String> lines = new ArrayList<>(page == null ? dialog.getRecords() : new ArrayList<>());
        int saved = 0;
        for (ImportBillData row : rows) {
            List<ImportLogger.ImportLog> logs = logger.getLogCache().get(row.getStartIndex());
            if (!row.isEmpty() && (logs == null || logs.stream().noneMatch(ImportLogger.ImportLog::isFailed))) {
                SaveServiceHelper.save(new DynamicObject[] {toObject(plugin, entity, refs, row.getData())});
                saved++;
            }
        }
        logger.getLogCache().forEach((index, logs) -> logs.forEach(l -> lines.add("row " + index + ": " + l.getMessage())));
        lines.add("saved " + saved + " of " + total + " rows");
        return lines;
    }

    private static DynamicObject toObject(BatchImportPlugin plugin, String entity, JSONObject refs, JSONObject row) {
        DynamicObject target = null;
        if ("override".equals(plugin.getDefaultImportType())) {
            List<QFilter> keys = new ArrayList<>();
            for (String key : plugin.getDefaultKeyFields().split(",")) {
                Object v = value(refs, key.trim(), row.get(key.trim()));
                keys.add(new QFilter(key.trim(), "=", v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
            }
            List<DynamicObject> found = Store.load(entity, keys.toArray(new QFilter[0]), null);
            target = found.isEmpty() ? null : found.get(0);
        }
        if (target == null) {
            target = BusinessDataServiceHelper.newDynamicObject(entity);
        }
        for (Map.Entry<String, Object> e : row.entrySet()) {
            target.set(e.getKey(), value(refs, e.getKey(), e.getValue()));
        }
        return target;
    }

    /** A reference (an object of keys, its field named in refs) is the stored row with those keys; else the script value. */
    private static Object value(JSONObject refs, String field, Object v) {
        if (v instanceof JSONObject && refs.containsKey(field)) {
            List<QFilter> keys = new ArrayList<>();
            ((JSONObject) v).forEach((k, x) -> keys.add(new QFilter(k, "=", Runner.value(JSON.toJSONString(x)))));
            List<DynamicObject> found = Store.load(refs.getString(field), keys.toArray(new QFilter[0]), null);
            return found.isEmpty() ? null : found.get(0);
        }
        return v == null ? null : Runner.value(JSON.toJSONString(v));
    }

    static boolean handles(String pluginClass) throws ClassNotFoundException {
        return BatchImportPlugin.class.isAssignableFrom(Class.forName(pluginClass));
    }

    static List<String> run(String pluginClass, String fileJson, String pageId) throws ReflectiveOperationException {
        return run((BatchImportPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance(), fileJson, pageId);
    }
}
