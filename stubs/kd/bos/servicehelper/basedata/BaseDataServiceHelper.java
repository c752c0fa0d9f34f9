// Stand-in for the platform's base data service: base data visible to orgs is the rows they created.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** Rows of the entity whose createorg is one of the orgs. */
    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean includeChildren) {
        return new QFilter("createorg", "in", orgIds);
    }
}
