// Stand-in for the performance base services' SDK result of a checked workflow call, with messages by task.
package kd.sdk.opmc.pbs.business.workflow.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Result of a workflow call that checks each task first: code "1" when the call ran (validateMap
 * then holds a message for each task that could not take part), "-1" with message when it failed.
 */
public class FlowValidateResultBo extends FlowCommonResultBo {
    private Map<Long, String> validateMap = new LinkedHashMap<>();

    public FlowValidateResultBo() {
    }

    public FlowValidateResultBo(String code, String message, Map<Long, String> validateMap) {
        super(code, message);
        this.validateMap = validateMap;
    }

    public Map<Long, String> getValidateMap() {
        return this.validateMap;
    }

    public void setValidateMap(Map<Long, String> validateMap) {
        this.validateMap = validateMap;
    }
}
