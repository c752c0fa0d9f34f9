// Stand-in for the performance base services' computation of workflow handlers from reporting lines.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.pbs.business.external.hrpi.impl.OPMCEmployeeServiceImpl;

/** Handlers taken from the HR reporting lines (hrpi_empsuprel rows, see HRPIWorkRoleServiceImpl). */
public class FlowHandlerDomainService {
    /** The enabled system users of the direct superiors of each employee position relation, by relation id. */
    public Map<Long, List<Long>> getSuperiorIdsByEmpPosOrgRelIds(List<Long> empPosOrgRelIds) {
        Map<Long, List<Long>> result = new HashMap<>();
        QFilter filter = new QFilter("empposorgrel", "in", empPosOrgRelIds).and("isdirect", "=", Boolean.TRUE);
        for (DynamicObject rel : BusinessDataServiceHelper.load("hrpi_empsuprel", "empposorgrel,superior", new QFilter[]{filter})) {
            long superior = rel.getLong("superior.id");
            Long userId = OPMCEmployeeServiceImpl.getInstance()
                    .queryEnableUserIdsByEmployeeIds(Collections.singletonList(superior)).get(superior);
            if (userId != null) {
                result.computeIfAbsent(rel.getLong("empposorgrel.id"), k -> new ArrayList<>()).add(userId);
            }
        }
        return result;
    }
}
