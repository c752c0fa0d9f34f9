// Stand-in for the platform's list view: shows the store's rows of its entity after the plug-ins' filters, packs them through the plug-ins, and keeps the selection.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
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
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.standin.Store;

public class ListView extends FormView implements IListView {
    /** The row number column every list has. */
    private static final String SEQ = "fseq";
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
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(showParameter);
        plugins.fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            record("open cancelled" + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
            return false;
        }
        plugins.fire(IFormPlugin::initialize);
        EventObject e = new EventObject(this);
        plugins.fire(p -> p.registerListener(e));
        plugins.fire(AbstractTreeListPlugin.class, p -> p.initializeTree(e));
        plugins.fire(AbstractListPlugin.class, p -> p.filterContainerInit(new FilterContainerInitArgs(this)));
        columns.add(column(new ListColumn(), SEQ));
        for (IDataEntityProperty p : Store.type(getBillFormId()).getProperties()) {
            if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                String key = p instanceof BasedataProp ? p.getName() + ".name" : p.getName();
                columns.add(column(p instanceof DecimalProp ? new DecimalListColumn() : new ListColumn(), key));
            }
        }
        BeforeCreateListColumnsArgs cols = new BeforeCreateListColumnsArgs(this, columns);
        plugins.fire(AbstractListPlugin.class, p -> p.beforeCreateListColumns(cols));
        plugins.fire(p -> p.beforeBindData(e));
        refresh();
        plugins.fire(p -> p.afterBindData(e));
        return true;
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
                ColumnDesc desc = c instanceof DynamicTextListColumn
                    ? new DynamicTextColumnDesc(c.getKey(), c.getListFieldKey())
                    : new TextColumnDesc(c.getKey(), c.getListFieldKey());
                Object value = SEQ.equals(c.getKey()) ? Integer.valueOf(i + 1) : row.get(c.getListFieldKey());
                PackageDataEvent cell = new PackageDataEvent(desc, row, i, value);
                plugins.fire(AbstractListPlugin.class, p -> p.packageData(cell));
                if (!SEQ.equals(c.getKey())) {
                    cells.add(c.getKey() + "=" + FormView.text(cell.getFormatValue()));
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

    /** Selects the shown rows of these primary keys (the run's choice); the last is the focused one. */
    public void select(Object... ids) {
        List<String> keys = Arrays.stream(ids).map(String::valueOf).collect(Collectors.toList());
        selected.clear();
        focus = null;
        for (int i = 0; i < rows.size(); i++) {
            if (keys.contains(String.valueOf(rows.get(i).getPkValue()))) {
                focus = new ListSelectedRow(rows.get(i).getPkValue(), i);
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

    /** delete removes the selected rows from the store; others only report. */
    @Override
    protected void doOperation(String operateKey, OperationResult result) {
        if ("delete".equals(operateKey)) {
            Object[] pks = selected.getPrimaryKeyValues();
            DeleteServiceHelper.delete(getBillFormId(), new QFilter[] {new QFilter("id", "in", pks)});
            result.getSuccessPkIds().addAll(Arrays.asList(pks));
        }
    }

    @Override
    public String toString() {
        return Objects.toString(getPageId());
    }
}
