// The start of the stand-in host (./run SCRIPT): reads a script, drives a form through the host's own calls and prints what the plug-ins asked.
package kd.bos.standin.form;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Sql;
import kd.bos.standin.Store;
import kd.bos.standin.Workflow;
import kd.hr.expt.core.ExportEngine;
import kd.hr.impt.core.ImportEngine;

public class Runner {
    private final PrintStream out;
    private final Path dir;
    private FormView view;
    private String pendingForm;
    private boolean pendingList;
    private List<IFormPlugin> pendingPlugins = new ArrayList<>();
    private final Map<String, Object> params = new LinkedHashMap<>();
    private final Map<String, String> pendingCache = new LinkedHashMap<>();
    private Object pk;
    private OperationStatus status;
    private boolean asChild;
    private int printed;
    private int notes;

    public Runner(PrintStream out, Path dir) {
        this.out = out;
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        Path script = Paths.get(args[0]).toAbsolutePath();
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        new Runner(out, script.getParent()).run(Files.readAllLines(script, StandardCharsets.UTF_8));
    }

    /** Runs the lines, printing after each one what the plug-ins asked, then the store's changed rows. */
    public void run(List<String> lines) {
        Store.reset();
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                step(line);
                if (view != null) {
                    view.fireClientCallBacks();
                }
            } catch (Throwable e) {
                Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
                out.println("ERROR " + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
            flush();
        }
        out.println("changes:");
        Store.changes().forEach(out::println);
    }

    private void flush() {
        if (view != null) {
            List<String> records = view.getRecords();
            for (; printed < records.size(); printed++) {
                out.println(records.get(printed));
            }
        }
        List<String> engineNotes = Store.notes();
        for (; notes < engineNotes.size(); notes++) {
            out.println("note: " + engineNotes.get(notes));
        }
    }

    private void step(String line) throws Throwable {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1].trim() : "";
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (w[0]) {
            case "seed":
                Store.seedFile(dir.resolve(rest).toString());
                break;
            case "sql":
                Sql.execute(rest);
                break;
            case "user":
                RequestContext.set(Long.parseLong(a[0]), a.length > 1 ? Long.parseLong(a[1]) : 0L);
                break;
            case "form":
            case "list":
                pendingForm = a[0];
                pendingList = "list".equals(w[0]);
                pendingPlugins = new ArrayList<>();
                for (String name : Arrays.copyOfRange(a, 1, a.length)) {
                    pendingPlugins.add((IFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
                }
                break;
            case "param":
                params.put(a[0], value(rest.substring(a[0].length()).trim()));
                break;
            case "param64":
                // param64 KEY ENTITY ID: the stored row, Base64-serialized, as parent pages hand rows on
                params.put(a[0], SerializationUtils.serializeToBase64(BusinessDataServiceHelper.loadSingle(value(a[2]), a[1])));
                break;
            case "iparam":
                // an Integer custom parameter, as parent pages pass node indexes
                params.put(a[0], Integer.valueOf(a[1]));
                break;
            case "pk":
                pk = value(rest);
                break;
            case "status":
                status = OperationStatus.valueOf(rest);
                break;
            case "parent":
                asChild = true;
                break;
            case "open":
                open();
                break;
            case "column":
                ListView.defineColumn(a[0], a.length > 1 && "dynamic".equals(a[1]));
                break;
            case "control":
                FormView.defineControl(a[0], Class.forName(a[1]).asSubclass(Control.class));
                break;
            case "opcolumn":
                ListView.defineOperationColumn(a[0], a[1], Arrays.copyOfRange(a, 2, a.length));
                break;
            case "items":
                FormView.defineItems(a[0], Arrays.copyOfRange(a, 1, a.length));
                break;
            case "bind":
                FormView.bindPlugins(a[0], Arrays.copyOfRange(a, 1, a.length));
                break;
            case "ref":
                // ref FORMID [ENTRY.]FIELD ENTITY [multi]: a reference field of the form's metadata, so ids set into it read as
                // ENTITY rows; multi: a multi-select field whose rows refer to ENTITY
                String[] f = a[1].split("\\.");
                DynamicObjectType owner = f.length > 1 ? Store.type(a[0]).entryType(f[0]) : Store.type(a[0]);
                DynamicObject refRow = new DynamicObject(Store.type(a[2]));
                if (a.length > 3 && "multi".equals(a[3])) {
                    DynamicObjectType item = new DynamicObjectType(f[f.length - 1]);
                    item.register("fbasedataid", refRow);
                    owner.register(f[f.length - 1], new MulBasedataDynamicObjectCollection(item, null));
                } else {
                    owner.register(f[f.length - 1], refRow);
                }
                break;
            case "report":
                report(a[0]);
                break;
            case "cache":
                if (pendingForm == null) {
                    drive(w[0], rest, a);
                } else {
                    // before open: the page cache of the form about to open
                    pendingCache.put(a[0], rest.substring(a[0].length()).trim());
                }
                break;
            default:
                drive(w[0], rest, a);
        }
    }

    private void open() {
        FormView parent = asChild ? view : null;
        if (pendingList) {
            view = ListView.create(pendingForm, parent, pendingPlugins.toArray(new IFormPlugin[0]));
        } else {
            BaseShowParameter p = new BillShowParameter();
            p.setFormId(pendingForm);
            p.setPkId(pk);
            if (status != null) {
                p.setStatus(status);
            } else if (pk != null) {
                p.setStatus(OperationStatus.EDIT);
            }
            view = FormView.create(p, parent, pendingPlugins.toArray(new IFormPlugin[0]));
        }
        FormShowParameter p = view.getFormShowParameter();
        params.forEach(p::setCustomParam);
        pendingCache.forEach(view.getPageCache()::put);
        pendingCache.clear();
        if (parent == null) {
            printed = 0;
        }
        pendingForm = null;
        params.clear();
        pk = null;
        status = null;
        asChild = false;
        view.open();
    }

    private void drive(String verb, String rest, String[] a) throws Exception {
        if (pendingForm != null) {
            open();
        }
        while (view != null && view.isClosed() && view.getParentView() != null) {
            view = (FormView) view.getParentView();
        }
        switch (verb) {
            case "set":
                String[] vr = valueAndRow(rest.substring(a[0].length()).trim());
                view.getModel().setValue(a[0], value(vr[0]), Integer.parseInt(vr[1]));
                break;
            case "f7":
                view.fireF7(a[0], a.length > 1 ? Integer.parseInt(a[1]) : -1);
                break;
            case "click":
                view.fireClick(a[0]);
                break;
            case "item":
                view.fireItemClick(a[0]);
                break;
            case "tbitem":
                view.fireMainItemClick(a[0]);
                break;
            case "op":
                OperateOption option = OperateOption.create();
                view.invokeOperation(a[0], option);
                flush();
                if (!"{}".equals(option.toString())) {
                    out.println("option " + option);
                }
                break;
            case "bill":
                ((ListView) view).fireShowBill(a.length > 0 ? value(a[0]) : null);
                break;
            case "select":
                ((ListView) view).select((Object[]) Arrays.stream(a).map(Runner::value).toArray());
                break;
            case "filterf7":
                ((ListView) view).fireFilterF7(a[0]);
                break;
            case "node":
                ((ListView) view).fireTreeNodeClick(value(a[0]));
                break;
            case "rowclick":
            case "dblclick":
                ((ListView) view).select((Object[]) Arrays.stream(a).map(Runner::value).toArray());
                ((ListView) view).fireListRowClick("dblclick".equals(verb));
                break;
            case "cache":
                view.getPageCache().put(a[0], rest.substring(a[0].length()).trim());
                break;
            case "lock":
                DataMutex.create().require(new MutexLockInfo(a[1], null, "process_netctrl", a[0], "modify", true, null));
                break;
            case "row":
                view.fireRowClick(a[0], Integer.parseInt(a[1]));
                break;
            case "rows":
                // the rows selected in an entry grid
                ((EntryGrid) view.getControl(a[0])).selectRows(Arrays.stream(a, 1, a.length).mapToInt(Integer::parseInt).toArray());
                break;
            case "tab":
                view.fireTabSelected(a[0], a[1]);
                break;
            case "link":
                view.fireHyperLink(a[0], a.length > 1 ? Integer.parseInt(a[1]) : 0);
                break;
            case "custom":
                view.fireCustomEvent(a[0], a[1], a.length > 2 ? rest.split("\\s+", 3)[2] : null);
                break;
            case "answer":
                view.answer(MessageBoxResult.valueOf(a[0]));
                break;
            case "return":
                returnData(value(rest));
                break;
            case "ireturn":
                // as return, but numbers stay as JSON reads them (ints Integer), as a page's own maps hold them
                returnData(JSON.parse(rest));
                break;
            case "child":
                // child [FORMID]: the last open child form (of that form id)
                view = a.length == 0 ? view.lastOpenChild() : view.getChildren().stream().filter(c -> !c.isClosed()
                    && a[0].equals(c.getFormShowParameter().getFormId())).reduce((x, y) -> y)
                    .orElseThrow(() -> new IllegalStateException("no open child form " + a[0]));
                break;
            case "back":
                view = (FormView) view.getParentView();
                break;
            case "close":
                if (view.closeByUser() && view.getParentView() != null) {
                    view = (FormView) view.getParentView();
                }
                break;
            case "show":
                show(a);
                break;
            case "workflow":
                List<Long> approvers = Workflow.call(a[0], a[1]);
                flush();
                out.println("approvers " + approvers);
                break;
            case "import":
                String file = new String(Files.readAllBytes(dir.resolve(a[1])), StandardCharsets.UTF_8);
                String page = view == null ? null : view.getPageId();
                List<String> imported = BatchImport.handles(a[0]) ? BatchImport.run(a[0], file, page)
                    : ImportEngine.run(a[0], file, page);
                flush();
                imported.forEach(out::println);
                break;
            case "export":
                List<String> exported = ExportEngine.run(a[0], Arrays.asList(Arrays.copyOfRange(a, 1, a.length)),
                    view == null ? null : view.getPageId());
                flush();
                exported.forEach(out::println);
                break;
            default:
                throw new IllegalArgumentException("unknown line: " + verb);
        }
    }

    /** The report engine: the plug-in's query with the param lines as custom parameters; prints its rows. */
    private void report(String pluginClass) throws Throwable {
        AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(pluginClass)
            .getDeclaredConstructor().newInstance();
        ReportQueryParam query = new ReportQueryParam();
        query.setCustomParam(new LinkedHashMap<>(params));
        params.clear();
        try (DataSet rows = plugin.query(query, null)) {
            out.println("columns: " + String.join(" | ", rows.getColumnNames()));
            for (Row row : rows) {
                List<String> cells = new ArrayList<>();
                for (int i = 0; i < rows.getColumnNames().size(); i++) {
                    cells.add(FormView.text(row.get(i)));
                }
                out.println("row: " + String.join(" | ", cells));
            }
        }
    }

    /** The last child shown closes with the data; with none, this child form itself goes back to its parent. */
    private void returnData(Object value) {
        // a page hands back a map of its own, not a JSON object
        Object data = value instanceof JSONObject ? new LinkedHashMap<>((JSONObject) value) : value;
        boolean hasChild = view.getChildren().stream().anyMatch(c -> !c.isClosed());
        if (hasChild) {
            view.returnFromChild(data);
        } else {
            FormView parent = (FormView) view.getParentView();
            view.returnDataToParent(data);
            view.close();
            view = parent;
        }
    }

    private void show(String[] a) {
        if (a.length == 0) {
            out.println(Store.toJson(view.getModel().getDataEntity()));
        } else if ("cache".equals(a[0])) {
            out.println("page cache " + view.getPageCache().getAll());
        } else {
            for (DynamicObject row : Store.load(a[0], new QFilter[0], "id")) {
                out.println(Store.toJson(row));
            }
        }
    }

    /** The value text and the row (-1 when none): a trailing whole number after a value is the row. */
    private static String[] valueAndRow(String text) {
        int cut = text.lastIndexOf(' ');
        if (cut > 0 && text.substring(cut + 1).matches("-?\\d+")) {
            return new String[] {text.substring(0, cut).trim(), text.substring(cut + 1)};
        }
        return new String[] {text, "-1"};
    }

    /**
     * A script value: JSON, whole numbers as Long, decimals as BigDecimal, date texts as dates, an
     * object with "id" a reference (the store's row when it names its "_entity", else the bare id);
     * text that is not JSON stays text.
     */
    public static Object value(String text) {
        Object v;
        try {
            v = JSON.parse(text);
        } catch (RuntimeException e) {
            return text;
        }
        return convert(v);
    }

    private static Object convert(Object v) {
        if (v instanceof Integer || v instanceof Long || v instanceof java.math.BigInteger) {
            return ((Number) v).longValue();
        }
        if (v instanceof BigDecimal && ((BigDecimal) v).scale() <= 0) {
            return ((BigDecimal) v).longValueExact();
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return Store.parseDate((String) v);
        }
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.containsKey("id") && o.containsKey("_entity")) {
                return BusinessDataServiceHelper.loadSingle(convert(o.get("id")), o.getString("_entity"));
            }
            if (o.size() == 1 && o.containsKey("id")) {
                return convert(o.get("id"));
            }
            o.replaceAll((k, x) -> convert(x));
            return o;
        }
        if (v instanceof JSONArray) {
            JSONArray arr = (JSONArray) v;
            arr.replaceAll(Runner::convert);
            return arr;
        }
        return v;
    }
}
