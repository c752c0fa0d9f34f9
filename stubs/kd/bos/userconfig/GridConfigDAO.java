// Stand-in for the platform's saved grid settings: rows of standin_gridconfig {"form", "grid", "user"}.
package kd.bos.userconfig;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DeleteServiceHelper;

public class GridConfigDAO {
    /** Deletes the current user's saved settings of that grid of the form. */
    public void deleteGridConfig(String formId, String gridKey) {
        DeleteServiceHelper.delete("standin_gridconfig", new QFilter[]{new QFilter("form", "=", formId),
                new QFilter("grid", "=", gridKey), new QFilter("user", "=", RequestContext.get().getCurrUserId())});
    }
}
