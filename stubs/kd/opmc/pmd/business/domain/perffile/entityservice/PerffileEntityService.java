// Stand-in for the performance files app's store access to performance files (pmd_perffile).
package kd.opmc.pmd.business.domain.perffile.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Reads and writes pmd_perffile rows (one version per row; "boid" names the person's file). */
public class PerffileEntityService extends HRBaseServiceHelper {
    public PerffileEntityService() {
        super("pmd_perffile");
    }
}
