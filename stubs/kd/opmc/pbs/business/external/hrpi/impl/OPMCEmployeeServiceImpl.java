// Stand-in for the HR person info's link between employees and system users, read from the store.
package kd.opmc.pbs.business.external.hrpi.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * An employee (hrpi_employee row) names its system user in "user" (a bos_user row). A user is
 * enabled when its "enable" is set, and valid when it is enabled and not "isforbidden".
 */
public class OPMCEmployeeServiceImpl {
    private static final OPMCEmployeeServiceImpl INSTANCE = new OPMCEmployeeServiceImpl();

    public static OPMCEmployeeServiceImpl getInstance() {
        return INSTANCE;
    }

    /** Employee id by user id. */
    public Map<Long, Long> queryEmployeeIdsByUserIds(Collection<Long> userIds) {
        Map<Long, Long> map = new HashMap<>();
        for (DynamicObject emp : employees(new QFilter("user", "in", userIds))) {
            map.put(emp.getLong("user.id"), emp.getLong("id"));
        }
        return map;
    }

    /** User id by employee id. */
    public Map<Long, Long> queryUserIdsByEmployeeIds(List<Long> employeeIds) {
        return userIds(employeeIds, false, false);
    }

    /** User id by employee id, enabled users only. */
    public Map<Long, Long> queryEnableUserIdsByEmployeeIds(List<Long> employeeIds) {
        return userIds(employeeIds, true, false);
    }

    /** User id by employee id, valid users only. */
    public Map<Long, Long> queryValidUserIdsByEmployeeIds(List<Long> employeeIds) {
        return userIds(employeeIds, true, true);
    }

    private Map<Long, Long> userIds(Collection<Long> employeeIds, boolean enabled, boolean notForbidden) {
        Map<Long, Long> map = new HashMap<>();
        for (DynamicObject emp : employees(new QFilter("id", "in", employeeIds))) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(emp.getLong("user.id"), "bos_user");
            if (user == null || enabled && !user.getBoolean("enable") || notForbidden && user.getBoolean("isforbidden")) {
                continue;
            }
            map.put(emp.getLong("id"), user.getLong("id"));
        }
        return map;
    }

    private DynamicObject[] employees(QFilter filter) {
        return BusinessDataServiceHelper.load("hrpi_employee", "id,user", new QFilter[]{filter});
    }
}
