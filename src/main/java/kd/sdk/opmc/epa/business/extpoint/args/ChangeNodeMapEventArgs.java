package kd.sdk.opmc.epa.business.extpoint.args;

import java.util.Map;

/**
 * The two maps between assessment node ids and checkbox keys, which an extension may change in
 * place.
 */
public class ChangeNodeMapEventArgs {
    private Map<Long, String> checkboxNodeMap;
    private Map<String, Long> nodeCheckboxMap;

    public Map<Long, String> getCheckboxNodeMap() {
        return this.checkboxNodeMap;
    }

    public void setCheckboxNodeMap(Map<Long, String> checkboxNodeMap) {
        this.checkboxNodeMap = checkboxNodeMap;
    }

    public Map<String, Long> getNodeCheckboxMap() {
        return this.nodeCheckboxMap;
    }

    public void setNodeCheckboxMap(Map<String, Long> nodeCheckboxMap) {
        this.nodeCheckboxMap = nodeCheckboxMap;
    }
}
