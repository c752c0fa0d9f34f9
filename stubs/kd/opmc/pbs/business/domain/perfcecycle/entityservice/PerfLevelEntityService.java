// Stand-in for the performance base services' store access to performance level definitions.
package kd.opmc.pbs.business.domain.perfcecycle.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Reads and writes hbss_perflevel rows (levels in "entryentity", score maps in "scoremapentryentity"). */
public class PerfLevelEntityService extends HRBaseServiceHelper {
    public PerfLevelEntityService() {
        super("hbss_perflevel");
    }
}
