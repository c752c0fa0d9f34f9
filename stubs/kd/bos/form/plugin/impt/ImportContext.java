// Stand-in for the platform's context of a batch import: the import dialog's view and the entity imported.
package kd.bos.form.plugin.impt;

import kd.bos.form.IFormView;

public class ImportContext {
    private final IFormView view;
    private final String entityNumber;

    public ImportContext(IFormView view, String entityNumber) {
        this.view = view;
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** The import dialog; plug-ins reach it through the field. */
    IFormView view() {
        return view;
    }
}
