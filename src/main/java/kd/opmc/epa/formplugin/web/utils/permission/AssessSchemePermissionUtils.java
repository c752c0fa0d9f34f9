/*
 * Checks whether the current user's data rules allow modifying one scheme, by matching an id
 * filter on that scheme against the epa_scheme permission item.
 */
package kd.opmc.epa.formplugin.web.utils.permission;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.external.hrcs.IHRCSDataPermissionService;
import kd.opmc.pbs.business.external.hrcs.impl.HRCSDataPermissionServiceImpl;

public class AssessSchemePermissionUtils {



    public static boolean checkModifyDataPermission(long schemeId) {
        IHRCSDataPermissionService hrcsDataPermissionService = new HRCSDataPermissionServiceImpl();
        Map<Object, Boolean> res = hrcsDataPermissionService.matchDataRule(
                RequestContext.get().getCurrUserId(),
                "24E05ECYZ6K0",
                "epa_scheme",
                "4715a0df000000ac",
                new QFilter[]{new QFilter("id", "in", schemeId)},
                null
        );
        // The service answers per record id; a scheme missing from the result map counts as not
        // permitted.
        return res.getOrDefault(schemeId, false);
    }
}
