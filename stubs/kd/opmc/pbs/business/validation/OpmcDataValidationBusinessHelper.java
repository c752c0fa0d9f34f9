// Stand-in for the performance base services' check that a base data row is not referenced.
package kd.opmc.pbs.business.validation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Runs reference checks of OpmcDataValidationServiceHelper against one row. */
public class OpmcDataValidationBusinessHelper {
    private OpmcDataValidationBusinessHelper() {
    }

    /** Appends "referenced by X" plus a separator for each check whose referring entity holds the id. */
    public static void validateAndBuildErrorMsg(Long id, List<DynamicObject> configs, StringBuilder errorMsg) {
        for (DynamicObject cfg : configs) {
            if (QueryServiceHelper.exists(cfg.getString("refentity"),
                    new QFilter[]{new QFilter(cfg.getString("reffield"), "=", id)})) {
                errorMsg.append(ResManager.loadKDString("数据已被“{0}”引用。", "OpmcDataValidationBusinessHelper_0",
                        "opmc-pbs-business", cfg.getString("refname"))).append('\n');
            }
        }
    }
}
