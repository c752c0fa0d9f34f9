package kd.sdk.opmc.epa.business.extpoint.args;

/**
 * Asks for the page of a tab; a page left unset falls back to the joined list.
 */
public class ReqProcessManageABoByTabEventArgs {
    private String tab;
    private ProcessManageApBo processManageApBo;

    public String getTab() {
        return this.tab;
    }

    public void setTab(String tab) {
        this.tab = tab;
    }

    public ProcessManageApBo getProcessManageApBo() {
        return this.processManageApBo;
    }

    public void setProcessManageApBo(ProcessManageApBo processManageApBo) {
        this.processManageApBo = processManageApBo;
    }
}
