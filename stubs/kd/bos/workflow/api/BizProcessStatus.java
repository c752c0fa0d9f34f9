// Stand-in for the platform's status of a bill's process instance.
package kd.bos.workflow.api;

public class BizProcessStatus {
    private final String processStatus;

    public BizProcessStatus(String processStatus) {
        this.processStatus = processStatus;
    }

    public String getProcessStatus() {
        return this.processStatus;
    }
}
