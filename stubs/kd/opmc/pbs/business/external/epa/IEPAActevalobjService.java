// Stand-in for the performance base services' view of the assessment app's evaluation objects.
package kd.opmc.pbs.business.external.epa;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Reads evaluation objects (epa_actevalobj) for the workflow services. */
public interface IEPAActevalobjService {
    DynamicObject[] getActevalobjArrayById(List<Long> ids);
}
