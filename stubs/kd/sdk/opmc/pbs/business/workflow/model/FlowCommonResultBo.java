// Stand-in for the performance base services' SDK result of a workflow call: a code and a message.
package kd.sdk.opmc.pbs.business.workflow.model;

/** Result of a workflow call: code "1" success, "-1" failure with message. */
public class FlowCommonResultBo {
    private String code;
    private String message;

    public FlowCommonResultBo() {
    }

    public FlowCommonResultBo(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return this.code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
