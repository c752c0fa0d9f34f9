// Stand-in for the performance base services' workflow task statuses (pbs_flowrutask.taskstatus).
package kd.opmc.pbs.business.domain.workflow.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Status of a running workflow task. A task waits ("20") once its node is active, is processing
 * ("30") once opened, and ends processed ("40"), returned ("50") or expired ("60"); tasks of nodes
 * not reached yet are not active ("10").
 */
public enum FlowRuTaskStatusEnum {
    NOT_ACTIVE("10", "未激活"),
    WAITING("20", "待处理"),
    PROCESSING("30", "处理中"),
    PROCESSED("40", "已处理"),
    RETURNED("50", "已退回"),
    EXPIRED("60", "已失效"),
    PENDING("70", "已挂起"),
    BE_WAITTING("80", "待等待");

    private final String code;
    private final String text;

    FlowRuTaskStatusEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return this.code;
    }

    public String getText() {
        return ResManager.loadKDString(this.text, "FlowRuTaskStatusEnum_" + this.code, "opmc-pbs-business");
    }

    /** The status with that code, or null for an unknown code. */
    public static FlowRuTaskStatusEnum getFlowRuTaskStatusByCode(String code) {
        for (FlowRuTaskStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
