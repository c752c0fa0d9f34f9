// Stand-in for the performance base services' access to the HR person info's assignments.
package kd.opmc.pbs.business.external.hrpi;

import java.util.List;
import java.util.Map;

/** The person card fields of assignments (e.g. "workyear", "comserviceyear"), by assignment id. */
public interface IOPMCAssignmentService {
    Map<Long, Map<String, Object>> queryCardFields(List<Long> assignmentIds);
}
