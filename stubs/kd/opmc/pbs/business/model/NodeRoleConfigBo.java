// Stand-in for the performance base services' evaluation settings of a workflow role.
package kd.opmc.pbs.business.model;

import java.io.Serializable;

/**
 * The evaluation switches of a role, read from its confJson: whether the handler writes an
 * evaluation ("isevaluate") and whether the grade is computed from the score ("isgradecompute").
 */
public class NodeRoleConfigBo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Boolean isevaluate = Boolean.FALSE;
    private Boolean isgradecompute = Boolean.TRUE;

    public Boolean getIsevaluate() {
        return this.isevaluate;
    }

    public void setIsevaluate(Boolean isevaluate) {
        this.isevaluate = isevaluate;
    }

    public Boolean getIsgradecompute() {
        return this.isgradecompute;
    }

    public void setIsgradecompute(Boolean isgradecompute) {
        this.isgradecompute = isgradecompute;
    }
}
