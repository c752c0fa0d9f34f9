// Stand-in for the performance base services' workflow role statuses (pbs_flowrurole.rolestatus).
package kd.opmc.pbs.business.domain.workflow.enums;

/**
 * Status of a running workflow role: not active until its node is reached, pending while its
 * tasks wait, running while they are handled, finished when all are done.
 */
public enum FlowRuRoleStatusEnum {
    NOT_ACTIVE("10"),
    PENDING("20"),
    RUNNING("30"),
    FINISHED("40");

    private final String code;

    FlowRuRoleStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
