// Stand-in for the performance base services' request to add handlers to a running workflow role.
package kd.opmc.pbs.business.domain.workflow.dto;

import java.util.List;

/**
 * Adds handlers to one running role (pbs_flowrurole) of an evaluation object's flow: the users, the
 * hand type (0 adds them beside the present ones), the indicator they evaluate and the flow type.
 */
public class AssignHandlerParamDTO {
    private long actevaObj;
    private long roleId;
    private List<Long> handlerIds;
    private short handType;
    private long indicatorId;
    private String workFlowType;

    public long getActevaObj() {
        return this.actevaObj;
    }

    public void setActevaObj(long actevaObj) {
        this.actevaObj = actevaObj;
    }

    public long getRoleId() {
        return this.roleId;
    }

    public void setRoleId(long roleId) {
        this.roleId = roleId;
    }

    public List<Long> getHandlerIds() {
        return this.handlerIds;
    }

    public void setHandlerIds(List<Long> handlerIds) {
        this.handlerIds = handlerIds;
    }

    public short getHandType() {
        return this.handType;
    }

    public void setHandType(short handType) {
        this.handType = handType;
    }

    public long getIndicatorId() {
        return this.indicatorId;
    }

    public void setIndicatorId(long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public String getWorkFlowType() {
        return this.workFlowType;
    }

    public void setWorkFlowType(String workFlowType) {
        this.workFlowType = workFlowType;
    }
}
