// Stand-in for the performance base services' access to the HR person info's reporting lines.
package kd.opmc.pbs.business.external.hrpi;

import java.util.List;
import java.util.Map;

/** The direct superiors of employees' positions (depemp). */
public interface IHRPIWorkRoleService {
    Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(List<Long> depempIds);
}
