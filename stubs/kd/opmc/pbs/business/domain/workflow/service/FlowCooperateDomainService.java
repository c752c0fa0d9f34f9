// Stand-in for the performance base services' switch for co-organizers (cooperating handlers) of workflow tasks.
package kd.opmc.pbs.business.domain.workflow.service;

import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;

/** Co-organizers are offered when the parameter EPA_ISENABLECOOP is "1". */
public class FlowCooperateDomainService {
    public boolean isEnableCoop() {
        return "1".equals(new PerfParamConfigApplicationService().getPerfCustomerParamConfig("EPA_ISENABLECOOP"));
    }
}
