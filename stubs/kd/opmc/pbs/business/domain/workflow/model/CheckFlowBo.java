// Stand-in for the performance base services' finding of a workflow check.
package kd.opmc.pbs.business.domain.workflow.model;

/**
 * One problem found when a workflow is checked: the workflow, what kind of object (node), which
 * one, the kind of setting and the rule it breaks. Shown as a row of the check result form.
 */
public class CheckFlowBo {
    private String flowName;
    private String checkType;
    private String checkObject;
    private String checkClassify;
    private String checkInfo;

    public String getFlowName() {
        return this.flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public String getCheckType() {
        return this.checkType;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    public String getCheckObject() {
        return this.checkObject;
    }

    public void setCheckObject(String checkObject) {
        this.checkObject = checkObject;
    }

    public String getCheckClassify() {
        return this.checkClassify;
    }

    public void setCheckClassify(String checkClassify) {
        this.checkClassify = checkClassify;
    }

    public String getCheckInfo() {
        return this.checkInfo;
    }

    public void setCheckInfo(String checkInfo) {
        this.checkInfo = checkInfo;
    }

    public CheckFlowBo() {
    }

    public CheckFlowBo(String flowName, String checkType, String checkObject, String checkClassify, String checkInfo) {
        this.flowName = flowName;
        this.checkType = checkType;
        this.checkObject = checkObject;
        this.checkClassify = checkClassify;
        this.checkInfo = checkInfo;
    }
}
