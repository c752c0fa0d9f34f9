// Stand-in for the platform's batch import plug-in base: the import's context, its key-field choices and the hook before rows are saved.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.ComboItem;
import kd.bos.standin.Store;

public class BatchImportPlugin {
    private RequestContext requestContext;
    private ImportContext importContext;

    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> rulesId) {
        this.requestContext = rc;
        this.importContext = ctx;
        return this;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public ImportContext getImportContext() {
        return importContext;
    }

    /** "new" adds every row; "override" updates the stored row that has the same key fields. */
    public String getDefaultImportType() {
        return "new";
    }

    public String getDefaultKeyFields() {
        return "number";
    }

    /** The fields a row may be matched on: the imported entity's fields. */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty p : Store.type(importContext.getEntityNumber()).getProperties()) {
            if (!(p instanceof EntryProp)) {
                items.add(new ComboItem(new LocaleString(p.getName()), p.getName()));
            }
        }
        return items;
    }

    /** The import engine's call of beforeSave. */
    public final void fireBeforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
        beforeSave(billDatas, logger);
    }

    /** Before the rows are saved; a plug-in may drop rows and log them. */
    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
    }
}
