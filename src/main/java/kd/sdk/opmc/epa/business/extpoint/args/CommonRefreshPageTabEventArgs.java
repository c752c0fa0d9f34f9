package kd.sdk.opmc.epa.business.extpoint.args;

import kd.bos.form.IFormView;

/**
 * Refreshes the tabs of a node card: the node's position and lab id, or for summary and
 * calibration the previous and the current node.
 */
public class CommonRefreshPageTabEventArgs {
    private IFormView view;
    private Integer nodeIndex;
    private String nodeLabId;
    private Long preNodeId;
    private Long currNodeId;

    public IFormView getView() {
        return this.view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public Integer getNodeIndex() {
        return this.nodeIndex;
    }

    public void setNodeIndex(Integer nodeIndex) {
        this.nodeIndex = nodeIndex;
    }

    public String getNodeLabId() {
        return this.nodeLabId;
    }

    public void setNodeLabId(String nodeLabId) {
        this.nodeLabId = nodeLabId;
    }

    public Long getPreNodeId() {
        return this.preNodeId;
    }

    public void setPreNodeId(Long preNodeId) {
        this.preNodeId = preNodeId;
    }

    public Long getCurrNodeId() {
        return this.currNodeId;
    }

    public void setCurrNodeId(Long currNodeId) {
        this.currNodeId = currNodeId;
    }
}
