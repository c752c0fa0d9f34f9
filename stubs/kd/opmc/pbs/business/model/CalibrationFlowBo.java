// Stand-in for the performance base services' calibration workflow of a calibration group.
package kd.opmc.pbs.business.model;

import java.util.List;

/** The nodes of a calibration group's workflow, as the group's process entry shows them. */
public class CalibrationFlowBo {
    private List<CalibrationFlowNodeBo> nodeList;

    public List<CalibrationFlowNodeBo> getNodeList() {
        return this.nodeList;
    }

    public void setNodeList(List<CalibrationFlowNodeBo> nodeList) {
        this.nodeList = nodeList;
    }
}
