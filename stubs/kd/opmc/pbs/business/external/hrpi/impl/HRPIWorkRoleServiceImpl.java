// Stand-in for the HR person info's reporting lines, read from the store.
package kd.opmc.pbs.business.external.hrpi.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.pbs.business.external.hrpi.IHRPIWorkRoleService;

/**
 * Reporting lines are rows of hrpi_empsuprel {depemp, empposorgrel, superior, isdirect}; the
 * superior is an employee (hrpi_employee row). Each superior comes back as "superior.id",
 * "superior.number", "superior.name" and "superior.headsculpture".
 */
public class HRPIWorkRoleServiceImpl implements IHRPIWorkRoleService {
    @Override
    public Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(List<Long> depempIds) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>();
        QFilter filter = new QFilter("depemp", "in", depempIds).and("isdirect", "=", Boolean.TRUE);
        for (DynamicObject rel : BusinessDataServiceHelper.load("hrpi_empsuprel", "depemp,superior", new QFilter[]{filter})) {
            DynamicObject superiorRow = BusinessDataServiceHelper.loadSingle(rel.getLong("superior.id"), "hrpi_employee");
            if (superiorRow == null) {
                continue;
            }
            Map<String, Object> superior = new LinkedHashMap<>();
            superior.put("superior.id", superiorRow.getLong("id"));
            superior.put("superior.number", superiorRow.getString("number"));
            superior.put("superior.name", superiorRow.getString("name"));
            superior.put("superior.headsculpture", superiorRow.getString("headsculpture"));
            result.computeIfAbsent(rel.getLong("depemp.id"), k -> new ArrayList<>()).add(superior);
        }
        return result;
    }
}
