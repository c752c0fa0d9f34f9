// Stand-in for the performance base services' outcome of adding handlers to a workflow role.
package kd.opmc.pbs.business.domain.workflow.vo;

/** Whether handlers could be added for one request, and why not. */
public class AssignHandlerVO {
    private boolean success;
    private String errorMessage;

    public boolean isSuccess() {
        return this.success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
