package kd.sdk.opmc.epa.business.extpoint.args;

import java.util.List;

/**
 * Asks for the tab keys of a node card (lab id); tabs not listed are hidden.
 */
public class GetTabsByLabIdEventArgs {
    private String labId;
    private List<String> tabNames;

    public String getLabId() {
        return this.labId;
    }

    public void setLabId(String labId) {
        this.labId = labId;
    }

    public List<String> getTabNames() {
        return this.tabNames;
    }

    public void setTabNames(List<String> tabNames) {
        this.tabNames = tabNames;
    }
}
