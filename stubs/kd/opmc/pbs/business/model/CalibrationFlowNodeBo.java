// Stand-in for the performance base services' node of a calibration workflow.
package kd.opmc.pbs.business.model;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/** One calibration node: its name, its type (calibrate or audit), its position and its handlers. */
public class CalibrationFlowNodeBo {
    private ILocaleString nodeName;
    private Long nodeTypeId;
    private int nodeSeq;
    private List<Long> userIdList;

    public ILocaleString getNodeName() {
        return this.nodeName;
    }

    public void setNodeName(ILocaleString nodeName) {
        this.nodeName = nodeName;
    }

    public Long getNodeTypeId() {
        return this.nodeTypeId;
    }

    public void setNodeTypeId(Long nodeTypeId) {
        this.nodeTypeId = nodeTypeId;
    }

    public int getNodeSeq() {
        return this.nodeSeq;
    }

    public void setNodeSeq(int nodeSeq) {
        this.nodeSeq = nodeSeq;
    }

    public List<Long> getUserIdList() {
        return this.userIdList;
    }

    public void setUserIdList(List<Long> userIdList) {
        this.userIdList = userIdList;
    }
}
