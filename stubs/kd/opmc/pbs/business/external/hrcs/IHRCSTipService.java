// Stand-in for the performance base services' access to the HR common services' configured field tips.
package kd.opmc.pbs.business.external.hrcs;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.external.hrcs.impl.HRCSTipServiceImpl;

/** The tip texts configured for a field key of a form. */
public interface IHRCSTipService {
    static IHRCSTipService getInstance() {
        return new HRCSTipServiceImpl();
    }

    List<String> getTips(String formId, String key, DynamicObject data);
}
