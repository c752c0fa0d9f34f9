// Stand-in for the performance base services' running node of a calibration workflow.
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

/** One running calibration node: position, name, type name, status, its task and its handlers. */
public class CalibrationRuNodeBo {
    private final int index;
    private final String nodeName;
    private final String nodeTypeName;
    private final String nodeStatus;
    private final Long taskId;
    private final List<Long> userIdList;

    public CalibrationRuNodeBo(int index, String nodeName, String nodeTypeName, String nodeStatus, Long taskId,
                               List<Long> userIdList) {
        this.index = index;
        this.nodeName = nodeName;
        this.nodeTypeName = nodeTypeName;
        this.nodeStatus = nodeStatus;
        this.taskId = taskId;
        this.userIdList = userIdList;
    }

    public int getIndex() {
        return this.index;
    }

    public String getNodeName() {
        return this.nodeName;
    }

    public String getNodeTypeName() {
        return this.nodeTypeName;
    }

    public String getNodeStatus() {
        return this.nodeStatus;
    }

    public Long getTaskId() {
        return this.taskId;
    }

    public List<Long> getUserIdList() {
        return this.userIdList;
    }
}
