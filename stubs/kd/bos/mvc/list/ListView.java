// Stand-in for the platform's list view: shows the store's rows of its entity after the plug-ins' filters, packs them through the plug-ins, and keeps the selection.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.standin.Store;

public class ListView extends FormView implements IListView {
    /** The row number column every list has. */
    private static final String SEQ = "fseq";
    /** Operation columns by entity (key -> operation keys of its items) that lists made afterwards show. */
    private static final Map<String, Map<String, String[]>> OPERATION_COLUMNS = new LinkedHashMap<>();
    /** Layout columns not stored with the rows (key -> a dynamic text column or not) that lists made afterwards show. */
    private static final Map<String, Boolean> TEXT_COLUMNS = new LinkedHashMap<>();

    static {
        Store.onReset(OPERATION_COLUMNS::clear);
        Store.onReset(TEXT_COLUMNS::clear);
    }

    private final List<IListColumn> columns = new ArrayList<>();
    private final List<QFilter> pluginFilters = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private String orderBy;
    private ListDataProvider provider;
    private ListSelectedRow focus;

    public ListView(ListShowParameter showParameter, FormView parent, List<IFormPlugin> plugins) {
        super(showParameter, parent, plugins);
    }

    /** An operation column, its cells one item per operation key, for lists of the entity made afterwards (the runner's `opcolumn`). */
    public static void defineOperationColumn(String entity, String key, String... operationKeys) {
        OPERATION_COLUMNS.computeIfAbsent(entity, e -> new LinkedHashMap<>()).put(key, operationKeys);
    }

    /** A layout column of that key (a dynamic text column when dynamic) for lists made afterwards (the runner's `column`). */
    public static void defineColumn(String key, boolean dynamic) {
        TEXT_COLUMNS.put(key, dynamic);
    }

    /** A list of the entity's rows with these list plug-ins, not yet opened. */
    public static ListView create(String entity, FormView parent, IFormPlugin... plugins) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(entity);
        p.setBillFormId(entity);
        return new ListView(p, parent, Arrays.asList(plugins));
    }

    @Override
    protected AbstractFormDataModel createModel() {
        return new ListModel(this, plugins.getPlugins());
    }

    private ListShowParameter listParameter() {
        return (ListShowParameter) showParameter;
    }

    @Override
    public String getBillFormId() {
        String bill = listParameter().getBillFormId();
        return bill == null ? showParameter.getFormId() : bill;
    }

    public String getEntityTypeId() {
        return getBillFormId();
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    /** preOpenForm, initialize, registerListener, the list's columns and rows, then the bind events. */
    @Override
    public boolean open() {
        if (!preOpen()) {
            return false;
        }
        plugins.fire(IFormPlugin::initialize);
        EventObject e = new EventObject(this);
        plugins.fire(p -> p.registerListener(e));
        plugins.fire(AbstractTreeListPlugin.class, p -> p.initializeTree(e));
        // the list page's own (header) data is new: a picker's form plug-ins fill it here
        plugins.fire(p -> p.afterCreateNewData(e));
        FilterContainerInitArgs filterArgs = filterPanel();
        plugins.fire(AbstractListPlugin.class, p -> p.filterContainerInit(filterArgs));
        filterArgs.getCommonFilterColumns().stream().filter(c -> !c.getComboItems().isEmpty())
            .forEach(c -> record("filter " + c.getFieldName() + ": " + c.getComboItems()));
        filterArgs.getSchemeFilterColumns().stream().filter(c -> !c.getComboItems().isEmpty())
            .forEach(c -> record("scheme filter " + c.getFieldName() + ": " + c.getComboItems()));
        columns.add(column(new ListColumn(), SEQ));
        for (IDataEntityProperty p : Store.type(getBillFormId()).getProperties()) {
            if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                String key = p instanceof BasedataProp ? p.getName() + ".name" : p.getName();
                columns.add(column(p instanceof DecimalProp ? new DecimalListColumn() : new ListColumn(), key));
            }
        }
        TEXT_COLUMNS.forEach((key, dynamic) -> columns.add(column(dynamic ? new DynamicTextListColumn() : new ListColumn(), key)));
        OPERATION_COLUMNS.getOrDefault(getBillFormId(), new LinkedHashMap<>())
            .forEach((key, ops) -> columns.add(column(new OperationColumn(ops), key)));
        BeforeCreateListColumnsArgs cols = new BeforeCreateListColumnsArgs(this, columns);
        plugins.fire(AbstractListPlugin.class, p -> p.beforeCreateListColumns(cols));
        String fixed = columns.stream().filter(c -> c instanceof ListColumn && ((ListColumn) c).isFixed())
            .map(IListColumn::getKey).collect(Collectors.joining(", "));
        if (!fixed.isEmpty()) {
            record("fixed columns: " + fixed);
        }
        plugins.fire(p -> p.beforeBindData(e));
        refresh();
        plugins.fire(p -> p.afterBindData(e));
        return true;
    }

    /** The filter panel: a common and a scheme column (its name and number) per reference field of the entity. */
    private FilterContainerInitArgs filterPanel() {
        FilterContainerInitArgs args = new FilterContainerInitArgs(this);
        for (IDataEntityProperty p : Store.type(getBillFormId()).getProperties()) {
            if (p instanceof BasedataProp) {
                args.getCommonFilterColumns().add(new CommonFilterColumn(p.getName() + ".name"));
                args.getSchemeFilterColumns().add(new SchemeFilterColumn(p.getName() + ".name"));
                args.getSchemeFilterColumns().add(new SchemeFilterColumn(p.getName() + ".number"));
            }
        }
        return args;
    }

    private static ListColumn column(ListColumn c, String key) {
        c.setKey(key);
        c.setListFieldKey(key);
        return c;
    }

    /** Asks the plug-ins for the provider and filters, loads the rows and packs each cell through packageData. */
    @Override
    public void refresh() {
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        plugins.fire(AbstractListPlugin.class, p -> p.beforeCreateListDataProvider(providerArgs));
        provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        provider.setListView(this);
        SetFilterEvent filter = new SetFilterEvent(this);
        plugins.fire(AbstractListPlugin.class, p -> p.setFilter(filter));
        pluginFilters.clear();
        pluginFilters.addAll(filter.getQFilters());
        orderBy = filter.getOrderBy() != null ? filter.getOrderBy() : listParameter().getListFilterParameter().getOrderBy();
        rows = provider.getData(0, Integer.MAX_VALUE);
        plugins.fire(AbstractListPlugin.class, p -> p.beforePackageData(new BeforePackageDataEvent(model, rows)));
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            List<String> cells = new ArrayList<>();
            for (IListColumn c : columns) {
                ColumnDesc desc = c instanceof OperationColumn ? new ListOperationColumnDesc(c.getKey(), c.getListFieldKey())
                    : c instanceof DynamicTextListColumn ? new DynamicTextColumnDesc(c.getKey(), c.getListFieldKey())
                    : new TextColumnDesc(c.getKey(), c.getListFieldKey());
                Object value = c instanceof OperationColumn ? ((OperationColumn) c).items()
                    : SEQ.equals(c.getKey()) ? Integer.valueOf(i + 1) : row.get(c.getListFieldKey());
                PackageDataEvent cell = new PackageDataEvent(desc, row, i, value);
                plugins.fire(AbstractListPlugin.class, p -> p.packageData(cell));
                if (!SEQ.equals(c.getKey())) {
                    cells.add(c.getKey() + "=" + (c instanceof OperationColumn ? OperationColumn.shown(cell.getFormatValue())
                        : FormView.text(cell.getFormatValue())));
                }
            }
            record("row " + row.getPkValue() + ": " + String.join(", ", cells));
        }
    }

    /** The filters of the list: the show parameter's, the plug-ins' setFilter and the tree node's. */
    public List<QFilter> filters() {
        List<QFilter> all = new ArrayList<>(listParameter().getListFilterParameter().all());
        all.addAll(listParameter().getTreeFilterParameter().all());
        all.addAll(pluginFilters);
        plugins.fire(AbstractTreeListPlugin.class, p -> {
            QFilter node = p.nodeFilter();
            if (node != null) {
                all.add(node);
            }
        });
        return all;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** Selects the shown rows of these primary keys (named by their name field); the last is the focused one. */
    public void select(Object... ids) {
        List<String> keys = Arrays.stream(ids).map(String::valueOf).collect(Collectors.toList());
        selected.clear();
        focus = null;
        for (int i = 0; i < rows.size(); i++) {
            if (keys.contains(String.valueOf(rows.get(i).getPkValue()))) {
                focus = new ListSelectedRow(rows.get(i).getPkValue(), i);
                focus.setName(rows.get(i).getString("name"));
                selected.add(focus);
            }
        }
        record("select " + selected);
    }

    public void selectRowIndexes(int[] indexes) {
        select(Arrays.stream(indexes).filter(i -> i >= 0 && i < rows.size()).mapToObj(i -> rows.get(i).getPkValue()).toArray());
    }

    public ListSelectedRowCollection allRows() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            all.add(new ListSelectedRow(rows.get(i).getPkValue(), i));
        }
        return all;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focus;
    }

    @Override
    public Object getFocusRowPkId() {
        return focus == null ? null : focus.getPrimaryKeyValue();
    }

    /** A click (or double click) on the selected rows: listRowClick (listRowDoubleClick) to the list plug-ins. */
    public void fireListRowClick(boolean doubleClick) {
        ListRowClickEvent e = new ListRowClickEvent(getControl("billlistap"), selected);
        plugins.fire(AbstractListPlugin.class, p -> {
            if (doubleClick) {
                p.listRowDoubleClick(e);
            } else {
                p.listRowClick(e);
            }
        });
        record("selected " + selected.stream().map(r -> r + (r.getName() == null ? "" : " " + r.getName()))
            .collect(Collectors.joining(", ")));
    }

    /**
     * Opens the bill of a row (a new one when pk is null), as a double click or add-new does: beforeShowBill to the
     * list plug-ins, then the bill form shows (the runner's `bill [ID]`).
     */
    public void fireShowBill(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(getBillFormId());
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        plugins.fire(AbstractListPlugin.class, x -> x.beforeShowBill(e));
        showForm(p);
    }

    /**
     * The lookup of a filter panel field ("pmdorg.name"): filterContainerBeforeF7Select to the list plug-ins, then the
     * list of the field's base entity opens under the filters they added (the runner's `filterf7 FIELD`).
     */
    public void fireFilterF7(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
        plugins.fire(AbstractListPlugin.class, p -> p.filterContainerBeforeF7Select(e));
        // the base entity of the last reference on the path ("perffile.pmdperson.name": the person's)
        String[] path = fieldName.split("\\.");
        String base = null;
        for (int i = 0; i < path.length - 1; i++) {
            IDataEntityProperty field = Store.type(base == null ? getBillFormId() : base).getProperty(path[i]);
            // a query list names its joined entity first ("epa_actevalobj.assgroup.name")
            DynamicObjectType type = field instanceof BasedataProp ? ((BasedataProp) field).getComplexType()
                : i == 0 && !Store.type(path[0]).getProperties().isEmpty() ? Store.type(path[0]) : null;
            if (type == null || type.getName() == null) {
                break;
            }
            base = type.getName();
        }
        ListShowParameter lookUp = new ListShowParameter();
        lookUp.setFormId("bos_listf7");
        lookUp.setBillFormId(base == null ? fieldName : base);
        lookUp.setLookUp(true);
        lookUp.getListFilterParameter().getQFilters().addAll(e.getQfilters());
        showForm(lookUp);
    }

    /** A click on a tree node: the tree list plug-ins' current node; the list reloads under its filter (the runner's `node ID`). */
    public void fireTreeNodeClick(Object nodeId) {
        record("node " + nodeId);
        plugins.fire(AbstractTreeListPlugin.class, p -> p.getTreeModel().setCurrentNodeId(nodeId));
        refresh();
    }

    /** A hyperlink in a list row: billListHyperLinkClick to the list plug-ins. */
    @Override
    public void fireHyperLink(String field, int row) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(getControl("billlistap"), field, row));
        if (row >= 0 && row < rows.size()) {
            select(rows.get(row).getPkValue());
        }
        plugins.fire(AbstractListPlugin.class, p -> p.billListHyperLinkClick(args));
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return selected;
    }

    @Override
    protected void prepare(AbstractOperate operate) {
        if (operate instanceof Donothing) {
            ((Donothing) operate).setListFocusRow(focus);
        }
    }

    /** delete removes the selected rows from the store, refresh reloads the rows; others only report. */
    @Override
    protected void doOperation(String operateKey, OperationResult result) {
        if ("delete".equals(operateKey)) {
            Object[] pks = selected.getPrimaryKeyValues();
            DeleteServiceHelper.delete(getBillFormId(), new QFilter[] {new QFilter("id", "in", pks)});
            result.getSuccessPkIds().addAll(Arrays.asList(pks));
        } else if ("refresh".equals(operateKey)) {
            refresh();
        }
    }

    @Override
    public String toString() {
        return Objects.toString(getPageId());
    }

    /** A column of operation links: each row's cell is a fresh list of items, one per operation key. */
    private static final class OperationColumn extends ListColumn {
        private final String[] operationKeys;

        OperationColumn(String[] operationKeys) {
            this.operationKeys = operationKeys;
        }

        List<OperationColItem> items() {
            List<OperationColItem> items = new ArrayList<>();
            for (String op : operationKeys) {
                OperationColItem item = new OperationColItem();
                item.setOperationKey(op);
                item.setVisible(Boolean.TRUE);
                items.add(item);
            }
            return items;
        }

        /** The operation keys of the visible items, e.g. [viewlog]. */
        static String shown(Object items) {
            return ((List<?>) items).stream().map(i -> ((OperationColItem) i).toMap())
                .filter(i -> !Boolean.FALSE.equals(i.get("visible"))).map(i -> String.valueOf(i.get("operationKey")))
                .collect(Collectors.toList()).toString();
        }
    }
}
