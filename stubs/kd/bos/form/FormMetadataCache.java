// Stand-in for the platform's form metadata cache: a form's caption comes from the store's bos_formmeta rows.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormMetadataCache {
    private FormMetadataCache() {
    }

    /** The form's config: the name of its seeded bos_formmeta row (by number), else the form id. */
    public static FormConfig getFormConfig(String formId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_formmeta", "number,name",
            new QFilter[] {new QFilter("number", "=", formId)});
        String caption = rows.isEmpty() ? formId : rows.get(0).getString("name");
        return new FormConfig(new LocaleString(caption));
    }
}
