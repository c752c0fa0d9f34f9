// Stand-in for the performance base services' map from assessment activity nodes to workflow tabs.
package kd.opmc.pbs.business.domain.assessnode.enums;

/**
 * The activity nodes of a performance workflow (rows of pbs_assessnode) with the tab that shows
 * each on the workflow forms. The ids are the pass node ids the plug-ins use elsewhere (1 target
 * formulation, 4 evaluation, 5 summary, 6 calibration, 7 interview, 8 result confirmation); the
 * tab keys follow the forms' "...customname" header fields.
 */
public enum NodeTabMapEnum {
    TARGET_FORMU_LATE(1L, "1001_S", "targettab"),
    EVAL_PROCESS(4L, "1004_S", "evaltab"),
    PERF_SUM(5L, "1005_S", "sumtab"),
    PERF_CALIBRATION(6L, "1006_S", "perftab"),
    PERF_INTERVIEW(7L, "1007_S", "interviewtab"),
    RESULT_CONFIRM(8L, "1008_S", "resulttab");

    private final Long nodeId;
    private final String nodeNumber;
    private final String tabName;

    NodeTabMapEnum(Long nodeId, String nodeNumber, String tabName) {
        this.nodeId = nodeId;
        this.nodeNumber = nodeNumber;
        this.tabName = tabName;
    }

    public Long getNodeId() {
        return this.nodeId;
    }

    public String getNodeNumber() {
        return this.nodeNumber;
    }

    public String getTabName() {
        return this.tabName;
    }
}
