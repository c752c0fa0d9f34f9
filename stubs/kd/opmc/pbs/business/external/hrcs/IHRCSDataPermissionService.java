// Stand-in for the performance base services' access to the HR common services' data permission rules.
package kd.opmc.pbs.business.external.hrcs;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/** Which rows of an entity a user may work on with a permission item. */
public interface IHRCSDataPermissionService {
    Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNumber, String permItemId,
                                       QFilter[] filters, Map<String, Object> params);
}
