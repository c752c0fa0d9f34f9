// Stand-in for the HR person info's assignment card fields, read from the store.
package kd.opmc.pbs.business.external.hrpi.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.pbs.business.external.hrpi.IOPMCAssignmentService;

/** Card fields are the stored fields of hrpi_assignment rows, by field name; numbers as decimals. */
public class OPMCAssignmentServiceImpl implements IOPMCAssignmentService {
    @Override
    public Map<Long, Map<String, Object>> queryCardFields(List<Long> assignmentIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("hrpi_assignment", "id",
                new QFilter[]{new QFilter("id", "in", assignmentIds)})) {
            Map<String, Object> fields = new LinkedHashMap<>();
            row.values().forEach((name, value) -> fields.put(name, value instanceof Number && !"id".equals(name)
                    ? new BigDecimal(value.toString()) : value));
            result.put(row.getLong("id"), fields);
        }
        return result;
    }
}
