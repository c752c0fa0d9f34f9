// Stand-in for the performance files app's application service for performance files.
package kd.opmc.pmd.business.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

/** Reads performance files for other apps. */
public class PerffileApplicationService {
    /** The performance files with those ids, in id order. */
    public DynamicObject[] getPerffileListByIds(String selectFields, List<Long> ids) {
        return new PerffileEntityService().query(selectFields, new QFilter[]{new QFilter("id", "in", ids)}, "id");
    }
}
