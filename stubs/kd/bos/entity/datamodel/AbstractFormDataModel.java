// Stand-in for the platform's form data model: holds the data entity and its entries, and fires propertyChanged to the plug-ins.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public abstract class AbstractFormDataModel implements IDataModel {
    private final IFormView view;
    private final String entityId;
    private final List<IFormPlugin> plugins;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private DynamicObject dataEntity;
    private boolean loaded;
    private final Set<String> changed = new LinkedHashSet<>();
    private int initDepth;
    private boolean binding;

    protected AbstractFormDataModel(IFormView view, String entityId, List<IFormPlugin> plugins) {
        this.view = view;
        this.entityId = entityId;
        this.plugins = plugins;
    }

    /** A new data entity of the form's entity. */
    public void createNewData() {
        dataEntity = BusinessDataServiceHelper.newDynamicObject(entityId);
        // the form's field defaults: seeded rows of standin_default {"entity", "field", "value"}
        for (DynamicObject d : Store.load("standin_default", new QFilter[] {new QFilter("entity", "=", entityId)}, null)) {
            if (!d.getString("field").contains(".")) {
                dataEntity.set(d.getString("field"), d.get("value"));
            }
        }
        loaded = true;
    }

    /** A new row of the entry with the form's defaults of its fields (standin_default field "ENTRY.FIELD"). */
    private DynamicObject newEntryRow(String entryKey) {
        DynamicObject row = getEntryEntity(entryKey).addNew();
        for (DynamicObject d : Store.load("standin_default", new QFilter[] {new QFilter("entity", "=", entityId)}, null)) {
            if (d.getString("field").startsWith(entryKey + ".")) {
                row.set(d.getString("field").substring(entryKey.length() + 1), d.get("value"));
            }
        }
        return row;
    }

    /** The data entity is the store's row of this primary key; false when there is none. */
    public boolean load(Object pk) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, entityId);
        if (row != null) {
            dataEntity = row;
            loaded = true;
        }
        return row != null;
    }

    private DynamicObject entity() {
        if (dataEntity == null) {
            createNewData();
        }
        return dataEntity;
    }

    /** The value of a name the data entity holds, else null. */
    public Object peek(String key) {
        return isField(key) ? entity().get(key) : null;
    }

    /** The data entity's property of that name, or null. */
    public IDataEntityProperty propertyOf(String key) {
        return entity().getDataEntityType().getProperty(key);
    }

    public boolean isField(String key) {
        return entity().containsProperty(key);
    }

    /** The entry whose rows hold the field (an entry, or a sub-entry of an entry's rows), else the last one met. */
    public String entryOf(String field) {
        String last = null;
        for (Map.Entry<String, DynamicObjectType> e : entryTypes().entrySet()) {
            if (e.getValue().getProperty(field) != null) {
                return e.getKey();
            }
            last = e.getKey();
        }
        if (last == null) {
            throw new IllegalArgumentException("no entry holds " + field);
        }
        return last;
    }

    /** The entries of the data entity and the sub-entries of their rows, with their row types. */
    private Map<String, DynamicObjectType> entryTypes() {
        Map<String, DynamicObjectType> types = new LinkedHashMap<>();
        for (IDataEntityProperty p : entity().getDataEntityType().getProperties()) {
            if (isEntry(p)) {
                DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                types.put(p.getName(), item);
                for (IDataEntityProperty sub : item.getProperties()) {
                    if (isEntry(sub)) {
                        types.putIfAbsent(sub.getName(), ((EntryProp) sub).getDynamicCollectionItemPropertyType());
                    }
                }
            }
        }
        return types;
    }

    /** An entry, not a multi-select base data field (whose rows hold "fbasedataid"). */
    private static boolean isEntry(IDataEntityProperty p) {
        return p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty("fbasedataid") == null;
    }

    /** The entry among the sub-entries: the one of the current row of the entry that holds it. */
    private String parentOf(String entryKey) {
        for (IDataEntityProperty p : entity().getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(entryKey) instanceof EntryProp) {
                return p.getName();
            }
        }
        return null;
    }

    /** The current row of the entry holding the field; -1 for a header field. */
    public int rowOfField(String field) {
        for (Map.Entry<String, DynamicObjectType> e : entryTypes().entrySet()) {
            if (e.getValue().getProperty(field) != null) {
                return getEntryCurrentRowIndex(e.getKey());
            }
        }
        return -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    private void record(String line) {
        if (view instanceof FormView) {
            ((FormView) view).record(line);
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return entity();
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // The includeEntry argument is ignored here and the entity always carries its entry rows,
        // whereas the platform adds the entry data only when includeEntry is true.
        return entity();
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        if (entity().getDataEntityType().getProperty(name) == null) {
            for (DynamicObjectType entry : entryTypes().values()) {
                if (entry.getProperty(name) != null) {
                    return entry.getProperty(name);
                }
            }
        }
        return entity().getDataEntityType().findProperty(name);
    }

    @Override
    public boolean isDataLoaded() {
        return loaded;
    }

    @Override
    public Object getValue(String name) {
        int row = currentRowOf(name);
        return row < 0 ? entity().get(name) : getValue(name, row);
    }

    /** -1 for a header field; for a field only an entry holds, that entry's current row. */
    private int currentRowOf(String name) {
        return entity().getDataEntityType().getProperty(name) != null ? -1 : rowOfField(name);
    }

    @Override
    public Object getValue(String name, int row) {
        if (row < 0) {
            return getValue(name);
        }
        return getEntryRowEntity(entryOf(name), row).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        int row = currentRowOf(name);
        if (row >= 0) {
            setValue(name, value, row);
            return;
        }
        change(entity(), name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        if (row < 0) {
            setValue(name, value);
            return;
        }
        change(getEntryRowEntity(entryOf(name), row), name, value, row);
    }

    @Override
    public void setValue(String name, Object value, int row, int parentRow) {
        String parent = parentOf(entryOf(name));
        if (parent != null) {
            setEntryCurrentRowIndex(parent, parentRow);
        }
        setValue(name, value, row);
    }

    /** Sets the value; unless initialising, a changed value fires propertyChanged. */
    private void change(DynamicObject target, String name, Object value, int row) {
        Object old = target.get(name);
        Object v = convert(target, name, value);
        target.set(name, v);
        if (initDepth > 0 || Objects.equals(old, value) || Objects.equals(old, v)
                || old instanceof BigDecimal && v instanceof BigDecimal && ((BigDecimal) old).compareTo((BigDecimal) v) == 0
                || old instanceof DynamicObject && v != value && Store.key(old).equals(Store.key(value))) {
            return;
        }
        changed.add(name);
        record("setValue " + name + " = " + FormView.text(v) + (row < 0 ? "" : " row " + row));
        if (binding) {
            return;
        }
        IDataEntityProperty property = target.getDataEntityType().findProperty(name);
        PropertyChangedArgs e = new PropertyChangedArgs(property, new ChangeData[] {new ChangeData(target, row, old, v)});
        plugins.forEach(p -> p.propertyChanged(e));
    }

    /** As the field holds it: a number in a decimal field is a BigDecimal, in a combo field its text, in a check box a Boolean; ids (or null, "", or base data objects) in a multi-select field its rows. */
    private static Object convert(DynamicObject target, String name, Object value) {
        IDataEntityProperty p = target.getDataEntityType().getProperty(name);
        if (p instanceof DecimalProp && value instanceof Number && !(value instanceof BigDecimal)) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Number && target.getDataEntityType().findProperty(name) instanceof ComboProp) {
            return value.toString();
        }
        if (target.get(name) instanceof OrmLocaleValue && (value instanceof String || value instanceof LocaleString)) {
            // a multi-language text field holds a text (or a plain locale string) as its locale value
            OrmLocaleValue text = new OrmLocaleValue();
            if (value instanceof String) {
                text.setLocaleValue((String) value);
            } else {
                text.putAll((LocaleString) value);
            }
            return text;
        }
        if (value instanceof Number && p instanceof DynamicProperty && ((DynamicProperty) p).getDefaultValue() instanceof Boolean) {
            return ((Number) value).intValue() != 0;
        }
        DynamicObjectType item = p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType() : null;
        if (item != null && item.getProperty("fbasedataid") != null && value instanceof DynamicObjectCollection
                && !(value instanceof MulBasedataDynamicObjectCollection) && !((DynamicObjectCollection) value).isEmpty()
                && ((DynamicObjectCollection) value).stream().allMatch(r -> r.containsProperty("fbasedataid"))) {
            // the field's rows handed in a plain collection: held in the field's own kind of collection
            MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(item, target);
            rows.addAll((DynamicObjectCollection) value);
            return rows;
        }
        if (item == null || item.getProperty("fbasedataid") == null
                || !(value == null || "".equals(value) || value instanceof Object[] || value instanceof Collection)
                || value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).stream()
                    .anyMatch(r -> r.containsProperty("fbasedataid"))) {
            return reference(target, name, value);
        }
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(item, target);
        for (Object id : value == null || "".equals(value) ? new Object[0] : value instanceof Object[] ? (Object[]) value : ((Collection<?>) value).toArray()) {
            DynamicObject row = new DynamicObject(item);
            row.set("fbasedataid", reference(row, "fbasedataid", id));
            row.set("fbasedataid_id", id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id);
            rows.add(row);
        }
        return rows;
    }

    /** A bare id set into a reference field whose type names an entity is that entity's stored row (if any); 0 or "" is none. */
    private static Object reference(DynamicObject target, String name, Object value) {
        IDataEntityProperty p = target.getDataEntityType().getProperty(name);
        if (!(p instanceof BasedataProp) || !(value instanceof Number || value instanceof String)) {
            return value;
        }
        String entity = ((BasedataProp) p).getComplexType().getName();
        if (entity != null && !entity.isEmpty() && ("0".equals(String.valueOf(value)) || "".equals(value))) {
            return null;
        }
        DynamicObject row = entity == null || entity.isEmpty() ? null : Store.row(entity, value);
        return row == null ? value : row;
    }

    @Override
    public void initValue(String name, Object value) {
        entity().set(name, value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = entity().getDataEntityType().getProperty(entryKey) == null ? parentOf(entryKey) : null;
        if (parent != null) {
            DynamicObject row = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
            if (row != null) {
                return row.getDynamicObjectCollection(entryKey);
            }
        }
        return entity().getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryEntity(entryKey).isEmpty() ? -1 : 0);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        newEntryRow(entryKey);
        return getEntryEntity(entryKey).size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] made = new int[count];
        for (int i = 0; i < count; i++) {
            made[i] = createNewEntryRow(entryKey);
        }
        return made;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] made = batchCreateNewEntryRow(entryKey, setter.getCount());
        for (int i = 0; i < made.length; i++) {
            DynamicObject row = getEntryRowEntity(entryKey, made[i]);
            for (String field : setter.getFields()) {
                row.set(field, reference(row, field, setter.getValue(field, i)));
            }
        }
        return made;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObject made = newEntryRow(entryKey);
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.remove(rows.size() - 1);
        int at = Math.max(0, Math.min(row, rows.size()));
        rows.add(at, made);
        return at;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    /** beforeDeleteRow to the plug-ins (may cancel), then the rows go. */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs(this, entryKey, rows);
        plugins.stream().filter(p -> p instanceof IDataModelListener)
            .forEach(p -> ((IDataModelListener) p).beforeDeleteRow(e));
        if (e.isCancel()) {
            return;
        }
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size()) {
                entry.remove(sorted[i]);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void moveEntryRowUp(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row > 0 && row < rows.size()) {
            rows.add(row - 1, rows.remove(row));
        }
    }

    @Override
    public void moveEntryRowDown(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size() - 1) {
            rows.add(row + 1, rows.remove(row));
        }
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        // the entry rows are the model's own objects; nothing is cached apart
    }

    /** While the host binds the data (beforeBindData), changes are recorded but fire no propertyChanged. */
    public void setBinding(boolean binding) {
        this.binding = binding;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean getDataChanged() {
        return !changed.isEmpty();
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        if (!dataChanged) {
            changed.clear();
        } else if (changed.isEmpty()) {
            changed.add("data");
        }
    }

    @Override
    public String getChangeDesc() {
        return String.join(",", changed);
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    @Override
    public void removeContextVariable(String key) {
        contextVariables.remove(key);
    }
}
