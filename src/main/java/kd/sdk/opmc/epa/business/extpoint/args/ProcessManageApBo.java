package kd.sdk.opmc.epa.business.extpoint.args;

/**
 * A page of the activity process: the tab it shows in, the node card (lab id) it belongs to and
 * its form.
 */
public class ProcessManageApBo {
    private final String tabName;
    private final String labId;
    private final String formId;

    public ProcessManageApBo(String tabName, String labId, String formId) {
        this.tabName = tabName;
        this.labId = labId;
        this.formId = formId;
    }

    public String getTabName() {
        return this.tabName;
    }

    public String getLabId() {
        return this.labId;
    }

    public String getFormId() {
        return this.formId;
    }
}
