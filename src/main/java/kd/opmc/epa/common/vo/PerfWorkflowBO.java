package kd.opmc.epa.common.vo;

/**
 * One workflow card of a performance workflow scheme: the workflow's name, process text and node
 * count, with the states that decide the card's menu and its place in the list.
 */
public class PerfWorkflowBO {
    private String id;
    private String flowName;
    private String processInfo;
    private String nodes;
    private boolean matrix;
    private boolean publish;
    private boolean defaultFlag;
    private boolean available;
    private boolean edit;
    /**
     * Whether the workflow runs processes in progress or done, so it cannot be deleted.
     */
    private boolean used;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFlowName() {
        return this.flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public String getProcessInfo() {
        return this.processInfo;
    }

    public void setProcessInfo(String processInfo) {
        this.processInfo = processInfo;
    }

    public String getNodes() {
        return this.nodes;
    }

    public void setNodes(String nodes) {
        this.nodes = nodes;
    }

    public boolean isMatrix() {
        return this.matrix;
    }

    public void setMatrix(boolean matrix) {
        this.matrix = matrix;
    }

    public boolean isPublish() {
        return this.publish;
    }

    public void setPublish(boolean publish) {
        this.publish = publish;
    }

    public boolean isDefaultFlag() {
        return this.defaultFlag;
    }

    public void setDefaultFlag(boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    public boolean isAvailable() {
        return this.available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isEdit() {
        return this.edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public boolean isUsed() {
        return this.used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }
}
