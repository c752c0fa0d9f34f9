// Stand-in for the platform's form view: runs a form's plug-ins and records, in order, what they ask of it.
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.standin.Store;
import kd.bos.standin.form.PageCache;

public class FormView implements IBillView {
    private static final Map<String, Class<? extends Control>> DEFINED = new HashMap<>();

    private static final Map<String, String[]> BOUND = new HashMap<>();

    private static final Map<String, String[]> ITEMS = new HashMap<>();

    static {
        Store.onReset(DEFINED::clear);
        Store.onReset(BOUND::clear);
        Store.onReset(ITEMS::clear);
    }

    protected final FormShowParameter showParameter;
    protected final FormView parent;
    protected final SessionManager session;
    protected final FormViewPluginProxy plugins;
    protected AbstractFormDataModel model;
    private final IPageCache pageCache;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<FormView> children = new ArrayList<>();
    private ClientViewProxy clientViewProxy;
    private Object returnData;
    private boolean closed;
    private boolean opening;
    private boolean closing;
    private final List<FormView> pending = new ArrayList<>();
    private final List<String> clientCallBacks = new ArrayList<>();

    /** A message or confirm box still open, with the listener its answer goes to. */
    public static final class Box {
        final FormView view;
        final ConfirmCallBackListener listener;

        Box(FormView view, ConfirmCallBackListener listener) {
            this.view = view;
            this.listener = listener;
        }
    }

    protected FormView(FormShowParameter showParameter, FormView parent, List<IFormPlugin> plugins) {
        this.showParameter = showParameter;
        this.parent = parent;
        this.session = parent == null ? SessionManager.start() : parent.session;
        if (showParameter.getPageId() == null) {
            showParameter.setPageId(session.newPageId(showParameter.getFormId()));
        }
        if (parent != null) {
            showParameter.setParentPageId(parent.getPageId());
            showParameter.setParentFormId(parent.showParameter.getFormId());
            parent.children.add(this);
        }
        this.pageCache = new PageCache(showParameter.getPageId());
        this.plugins = new FormViewPluginProxy(plugins);
        this.model = createModel();
        session.register(this);
        plugins.forEach(p -> p.setView(this));
    }

    /** A form with these plug-ins, not yet opened; a form without parent starts a new session. */
    public static FormView create(FormShowParameter showParameter, FormView parent, IFormPlugin... plugins) {
        return new FormView(showParameter, parent, Arrays.asList(plugins));
    }

    /** Controls of this key are made of this class in views made afterwards. */
    public static void defineControl(String key, Class<? extends Control> type) {
        DEFINED.put(key, type);
    }

    protected AbstractFormDataModel createModel() {
        return new AbstractFormDataModel(this, getEntityId(), plugins.getPlugins()) {
        };
    }

    /** The child controls of a container of that key, in views made afterwards (the runner's `items CONTAINER KEY...`). */
    public static void defineItems(String container, String... keys) {
        ITEMS.put(container, keys);
    }

    /** Forms of this id that a plug-in shows afterwards open with these plug-in classes (the runner's `bind`). */
    public static void bindPlugins(String formId, String... pluginClasses) {
        BOUND.put(formId, pluginClasses);
    }

    private static List<IFormPlugin> boundPlugins(String formId) {
        List<IFormPlugin> list = new ArrayList<>();
        for (String name : BOUND.getOrDefault(formId, new String[0])) {
            try {
                list.add((IFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return list;
    }

    /** preOpenForm; false, recorded, when a plug-in cancelled the opening. */
    protected boolean preOpen() {
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(showParameter);
        plugins.fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            record("open cancelled" + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
            return false;
        }
        return true;
    }

    /** The host's opening: preOpenForm .. afterBindData; false when a plug-in cancelled the opening. */
    public boolean open() {
        if (!preOpen()) {
            return false;
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(getFormShowParameter());
        plugins.fire(p -> p.loadCustomControlMetas(metas));
        metas.getItems().forEach(item -> record("loadCustomControlMetas " + item.get("id")));
        plugins.fire(IFormPlugin::initialize);
        EventObject e = new EventObject(this);
        plugins.fire(p -> p.registerListener(e));
        loadData(e);
        opening = true;
        model.setBinding(true);
        plugins.fire(p -> p.beforeBindData(e));
        model.setBinding(false);
        plugins.fire(p -> p.afterBindData(e));
        bindGrids(null);
        opening = false;
        // pages that the plug-ins showed while this one loaded load after it, as the client asks for them
        List<FormView> shown = new ArrayList<>(pending);
        pending.clear();
        shown.forEach(FormView::open);
        return true;
    }

    /** The entry grids made so far (or the one of this key) bind their rows. */
    private void bindGrids(String key) {
        new ArrayList<>(controls.values()).stream().filter(c -> c instanceof EntryGrid)
            .filter(c -> key == null || key.equals(c.getKey())).forEach(c -> ((EntryGrid) c).fireBindData());
    }

    /** A value as the records show it: a reference by its name (else id), a date as text. */
    public static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) value;
            return d.containsProperty("name") ? d.getString("name") : String.valueOf(d.getPkValue());
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value);
    }

    protected void loadData(EventObject e) {
        Object pk = showParameter instanceof BaseShowParameter ? ((BaseShowParameter) showParameter).getPkId() : null;
        // a bill status set on the parameter (setBillStatus) decides as the form status does
        boolean addNew = showParameter instanceof BaseShowParameter
            ? ((BaseShowParameter) showParameter).getBillStatus() == BillOperationStatus.ADDNEW
            : showParameter.getStatus() == OperationStatus.ADDNEW;
        if (pk != null && !addNew && model.load(pk)) {
            plugins.fire(p -> p.afterLoadData(e));
        } else {
            if (pk != null && !addNew) {
                record("no " + getEntityId() + " row " + pk + ", a new one");
            }
            model.createNewData();
            // values the plug-ins fill into the new data are part of it: they fire no propertyChanged
            model.setBinding(true);
            plugins.fire(p -> p.afterCreateNewData(e));
            model.setBinding(false);
        }
    }

    /** Adds one line to the session's record, led by this form's id. */
    public void record(String line) {
        session.getRecords().add(showParameter.getFormId() + ": " + line);
    }

    public List<String> getRecords() {
        return session.getRecords();
    }

    public List<FormView> getChildren() {
        return children;
    }

    public FormViewPluginProxy getPluginProxy() {
        return plugins;
    }

    public boolean isClosed() {
        return closed;
    }

    public void putControl(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
    }

    // ---- driving, as the host does on the user's input ----

    public void fireClick(String key) {
        Control control = getControl(key);
        control.fireClick();
    }

    /** A toolbar item click, sent to each control that plug-ins listen on for item clicks. */
    public void fireItemClick(String itemKey) {
        new ArrayList<>(controls.values()).forEach(c -> c.fireItemClick(itemKey));
    }

    /** An item of the form's main toolbar ("tbmain"), whose clicks the host hands to every plug-in of the form. */
    public void fireMainItemClick(String itemKey) {
        Toolbar main = new Toolbar();
        main.setKey("tbmain");
        main.setView(this);
        plugins.getPlugins().stream().filter(p -> p instanceof ItemClickListener)
            .forEach(p -> main.addItemClickListener((ItemClickListener) p));
        main.fireItemClick(itemKey);
    }

    /** The lookup of a reference field (row -1 for a header field), as its control runs it. */
    public void fireF7(String field, int row) {
        BasedataEdit edit = getControl(field);
        edit.f7(row);
    }

    public void fireRowClick(String entryKey, int row) {
        model.setEntryCurrentRowIndex(entryKey, row);
        EntryGrid grid = getControl(entryKey);
        grid.fireRowClick(row);
    }

    public void fireTabSelected(String tabKey, String pageKey) {
        Tab tab = getControl(tabKey);
        tab.fireTabSelected(pageKey);
    }

    public void fireHyperLink(String field, int row) {
        EntryGrid grid = getControl(model.entryOf(field));
        grid.fireHyperLinkClick(field, row);
    }

    /** A custom control's event (its source is the view, as plug-ins read it). */
    public void fireCustomEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(this, key, eventName, eventArgs);
        plugins.fire(p -> p.customEvent(e));
    }

    /** Closes the last open message or confirm box with this answer. */
    public void answer(MessageBoxResult result) {
        Box box = session.getBoxes().pollLast();
        if (box == null) {
            throw new IllegalStateException("no message box is open");
        }
        box.view.record("answer " + result);
        if (box.listener != null) {
            MessageBoxClosedEvent e = new MessageBoxClosedEvent(box.view, box.listener.getCallBackId(), result);
            box.listener.getPlugin().confirmCallBack(e);
        }
    }

    /** The last child form still open closes with this return data. */
    public void returnFromChild(Object data) {
        FormView child = lastOpenChild();
        String f7 = child.showParameter.getCustomParam("f7field");
        // a lookup list hands back the rows picked
        boolean picked = child.showParameter instanceof ListShowParameter && ((ListShowParameter) child.showParameter).isLookUp()
            && (data instanceof Collection || data instanceof Object[]);
        Object back = f7 == null && !picked ? data : rowsOf(data);
        child.returnDataToParent(back);
        child.close();
        if (f7 != null) {
            BasedataEdit edit = getControl(f7);
            edit.fireAfterF7Select((ListSelectedRowCollection) back, model.rowOfField(f7));
        }
    }

    /** Rows of a lookup's return: the ids given. */
    private static ListSelectedRowCollection rowsOf(Object data) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Object[] ids = data instanceof Collection ? ((Collection<?>) data).toArray()
            : data instanceof Object[] ? (Object[]) data : new Object[] {data};
        for (int i = 0; i < ids.length; i++) {
            rows.add(new ListSelectedRow(ids[i], i));
        }
        return rows;
    }

    public FormView lastOpenChild() {
        for (int i = children.size() - 1; i >= 0; i--) {
            if (!children.get(i).closed) {
                return children.get(i);
            }
        }
        throw new IllegalStateException("no child form is open");
    }

    /** The user closes the form: beforeClosed (may cancel), pageRelease, close. */
    public boolean closeByUser() {
        if (!closing) {
            closing = true;
            try {
                BeforeClosedEvent e = new BeforeClosedEvent(this);
                plugins.fireBeforeClosed(e);
                if (e.isCancel()) {
                    record("close cancelled");
                    return false;
                }
                plugins.fire(p -> p.pageRelease(new EventObject(this)));
            } finally {
                closing = false;
            }
        }
        closeNow();
        return true;
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return showParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return session.getView(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            try {
                // Any key gets a control, of a class defined or guessed from the model and the
                // key's name, unlike the platform, which builds controls from the form's metadata.
                control = controlType(key).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            putControl(key, control);
            if (control instanceof Container) {
                for (String item : ITEMS.getOrDefault(key, new String[0])) {
                    ((Container) control).getItems().add(getControl(item));
                }
            }
        }
        return (T) control;
    }

    /** The class of the control for a key: one defined, else a guess from the model and the key's name. */
    protected Class<? extends Control> controlType(String key) {
        Class<? extends Control> defined = DEFINED.get(key);
        if (defined != null) {
            return defined;
        }
        IDataEntityProperty property = model.propertyOf(key);
        if (property != null) {
            Object value = model.peek(key);
            if (value instanceof MulBasedataDynamicObjectCollection) {
                return MulBasedataEdit.class;
            }
            return property instanceof EntryProp ? EntryGrid.class : property instanceof BasedataProp ? BasedataEdit.class
                : property instanceof DecimalProp ? DecimalEdit.class : property instanceof ComboProp ? ComboEdit.class
                : FieldEdit.class;
        }
        String k = key.toLowerCase();
        if (k.startsWith("tab") || k.endsWith("tabap")) {
            return Tab.class;
        }
        if (k.startsWith("toolbar") || k.equals("tbmain") || k.endsWith("bar") || k.endsWith("barap")) {
            return Toolbar.class;
        }
        if (k.startsWith("billlist")) {
            return BillList.class;
        }
        if (k.startsWith("label") || k.startsWith("lbl") || k.endsWith("lab") || k.endsWith("label")) {
            return Label.class;
        }
        if (k.startsWith("advcon")) {
            return AdvContainer.class;
        }
        if (k.contains("panel")) {
            return Container.class;
        }
        if (k.startsWith("image") || k.endsWith("image")) {
            return Image.class;
        }
        if (k.startsWith("vector")) {
            return Vector.class;
        }
        if (k.startsWith("iframe")) {
            return IFrame.class;
        }
        if (k.contains("customcontrol") || k.equals("ctrlap") || k.equals("moreopap")) {
            return CustomControl.class;
        }
        if (k.startsWith("treeview")) {
            return TreeView.class;
        }
        if (k.endsWith("editorap")) {
            return RichTextEditor.class;
        }
        if (k.startsWith("btn") || k.endsWith("btn") || k.startsWith("button")) {
            return Button.class;
        }
        return Control.class;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            if (clientViewProxy == null) {
                clientViewProxy = new ClientViewProxy(this);
            }
            return (T) clientViewProxy;
        }
        // Every other service type gives null in this stub, while the platform's view hands out
        // further services.
        return type == FormViewPluginProxy.class ? (T) plugins : null;
    }

    /**
     * Visibility is only recorded; no control changes state, unlike the platform, which sends the
     * change to the client.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        record("setVisible " + visible + " " + String.join(",", keys));
    }

    /**
     * Enabling is only recorded here; the platform sends the lock state of the controls to the
     * client.
     */
    @Override
    public void setEnable(Boolean enable, String... keys) {
        record("setEnable " + enable + " " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        record("setEnable " + enable + " " + String.join(",", keys) + " row " + row);
    }

    @Override
    public void setStatus(OperationStatus status) {
        showParameter.setStatus(status);
        record("setStatus " + status);
    }

    /**
     * The title is only recorded; the platform shows it on the client's page.
     */
    @Override
    public void setFormTitle(LocaleString title) {
        record("setFormTitle " + title.getLocaleValue());
    }

    @Override
    public void showTipNotification(String message) {
        record("showTipNotification " + message);
    }

    @Override
    public void showTipNotification(String message, Integer milliseconds) {
        // The display time is ignored in this stub; the platform keeps the tip up for that long.
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("showErrorNotification " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("showSuccessNotification " + message);
    }

    @Override
    public void showFieldTip(FieldTip tip) {
        // The tip is only recorded; the platform shows it beside the field on the client.
        record("showFieldTip " + tip);
    }

    @Override
    public void showMessage(String message) {
        showMessage(message, null, MessageTypes.Default, null);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        showMessage(message, detail, type, null);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type, ConfirmCallBackListener listener) {
        openBox("showMessage " + message + (detail == null || detail.isEmpty() ? "" : " | " + detail), listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        openBox("showConfirm " + message + (detail == null || detail.isEmpty() ? "" : " | " + detail) + " "
            + options + (buttonNames == null ? "" : " " + buttonNames.values()), listener);
    }

    private void openBox(String line, ConfirmCallBackListener listener) {
        record(line + (listener == null ? "" : " callback=" + listener.getCallBackId()));
        session.getBoxes().add(new Box(this, listener));
    }

    /** Shows a form as a child view with the plug-ins bound to its form id; a list opens and shows its rows. */
    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getPageId() == null) {
            parameter.setPageId(session.newPageId(parameter.getFormId()));
        }
        List<IFormPlugin> bound = boundPlugins(parameter.getFormId());
        if (!bound.isEmpty() && !(parameter instanceof ListShowParameter)) {
            // the page reads its parameters as the platform hands them over: beans and lists as JSON
            parameter.getCustomParams().replaceAll((k, v) -> v instanceof Number || v instanceof CharSequence ? v : JSON.toJSON(v));
        }
        record("showForm " + parameter);
        if (parameter instanceof ListShowParameter) {
            new ListView((ListShowParameter) parameter, this, bound).open();
        } else {
            FormView child = new FormView(parameter, this, bound);
            if (opening && !bound.isEmpty()) {
                pending.add(child);
            } else {
                child.open();
            }
        }
    }

    /**
     * The whole view is only recorded here, unlike the platform, which pushes the model's values
     * to the client controls.
     */
    @Override
    public void updateView() {
        record("updateView");
    }

    @Override
    public void updateView(String key) {
        record("updateView " + key);
        bindGrids(key);
    }

    @Override
    public void updateView(String key, int row) {
        record("updateView " + key + " row " + row);
    }

    /**
     * The metadata is only recorded; the platform sends it to the client control, which redraws
     * with it.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        record("updateControlMetadata " + key + " " + metadata);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** beforeDoOperation (may cancel), the operation, afterDoOperation with its result. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        record("invokeOperation " + operateKey);
        // The operation's kind comes from this fixed list of keys, unlike the platform, which
        // reads the operation of that key from the form's metadata.
        boolean entityOp = Arrays.asList("save", "savestart", "submit", "delete", "audit").contains(operateKey);
        AbstractOperate operate = entityOp ? new DefaultEntityOperate(operateKey, option) : new Donothing(operateKey, option);
        prepare(operate);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selectedRows());
        plugins.fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            record(operateKey + " cancelled" + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            return result;
        }
        doOperation(operateKey, result);
        plugins.fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        record(operateKey + (result.isSuccess() ? " done" : " failed"));
        if ("close".equals(operateKey) && result.isSuccess()) {
            closeByUser();
        }
        return result;
    }

    /** save/savestart/submit store the data entity, delete removes it, refresh reloads it; other operations only report. */
    protected void doOperation(String operateKey, OperationResult result) {
        if ("save".equals(operateKey) || "savestart".equals(operateKey) || "submit".equals(operateKey)) {
            result.getSuccessPkIds().addAll(Arrays.asList(SaveServiceHelper.save(new DynamicObject[] {model.getDataEntity(true)})));
        } else if ("delete".equals(operateKey)) {
            DynamicObject entity = model.getDataEntity();
            DeleteServiceHelper.delete(getEntityId(), new QFilter[] {new QFilter("id", "=", entity.getPkValue())});
        } else if ("refresh".equals(operateKey) && model.load(model.getDataEntity().getPkValue())) {
            // a stored data entity loads again and binds anew
            EventObject e = new EventObject(this);
            plugins.fire(p -> p.afterLoadData(e));
            model.setBinding(true);
            plugins.fire(p -> p.beforeBindData(e));
            model.setBinding(false);
            plugins.fire(p -> p.afterBindData(e));
            bindGrids(null);
        }
    }

    /** A hook for the operation object before the events see it. */
    protected void prepare(AbstractOperate operate) {
    }

    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        record("returnDataToParent " + data);
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
        record("setReturnData " + data);
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        if (showParameter instanceof BaseShowParameter) {
            ((BaseShowParameter) showParameter).setBillStatus(status);
        }
        record("setBillStatus " + status);
    }

    /** A plug-in closes the form: as the user's close, beforeClosed (may cancel) and pageRelease come first. */
    @Override
    public void close() {
        if (!closed) {
            closeByUser();
        }
    }

    /** Closes the form; a child shown with a close callback calls back its parent's plug-in. */
    private void closeNow() {
        if (closed) {
            return;
        }
        closed = true;
        record("close");
        session.unregister(this);
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    /**
     * Another view's actions are only recorded here; the platform sends that view's queued client
     * actions with this response.
     */
    @Override
    public void sendFormAction(IFormView view) {
        if (!Objects.equals(view, this)) {
            record("sendFormAction " + view.getPageId());
        }
    }

    /**
     * The download is only recorded; the platform has the client fetch the file.
     */
    @Override
    public void download(String url) {
        record("download " + url);
    }

    @Override
    public void addClientCallBack(String name, int milliseconds) {
        // The callback never comes by itself here: fireClientCallBacks must be called, while the
        // platform's client calls back after the delay.
        record("addClientCallBack " + name + " " + milliseconds);
        clientCallBacks.add(name);
    }

    /** The client callbacks asked for come due (the client calls back after the round trip): clientCallBack to the plug-ins. */
    public void fireClientCallBacks() {
        List<String> due = new ArrayList<>(clientCallBacks);
        clientCallBacks.clear();
        due.forEach(name -> plugins.fire(p -> p.clientCallBack(new ClientCallBackEvent(this, name))));
    }

    /**
     * The body is empty in this stub; the platform stores the show parameter in the page cache for
     * later requests.
     */
    @Override
    public void cacheFormShowParameter() {
        // the show parameter lives as long as the view
    }
}
