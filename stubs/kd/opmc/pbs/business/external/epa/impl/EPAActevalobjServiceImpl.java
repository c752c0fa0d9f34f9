// Stand-in for the performance base services' reader of the assessment app's evaluation objects.
package kd.opmc.pbs.business.external.epa.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;

/** Loads the stored evaluation objects of the given ids. */
public class EPAActevalobjServiceImpl implements IEPAActevalobjService {
    @Override
    public DynamicObject[] getActevalobjArrayById(List<Long> ids) {
        return BusinessDataServiceHelper.load("epa_actevalobj", "id,assessstaus,assessnode,nodestatus",
                new QFilter[]{new QFilter("id", "in", ids)});
    }
}
