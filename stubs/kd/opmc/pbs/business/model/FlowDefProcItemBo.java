// Stand-in for the performance base services' process of a workflow with its full node configuration.
package kd.opmc.pbs.business.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.opmc.pbs.common.utils.ILocaleStringConverterUtils;

/**
 * One process of a workflow as the editor configures and saves it (a pbs_flowdefproc row); id 0
 * means not saved yet.
 */
public class FlowDefProcItemBo {
    private long id;
    private ILocaleString flowNameMultiLang;
    private int flowSeq;
    private boolean majorProc;
    private boolean matrixProc;
    private String workflowtype;
    private List<FlowNodeItemBo> nodes = new ArrayList<>();

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ILocaleString getFlowNameMultiLang() {
        return this.flowNameMultiLang;
    }

    public void setFlowNameMultiLang(ILocaleString flowNameMultiLang) {
        this.flowNameMultiLang = ILocaleStringConverterUtils.ormLocaleStringToLocaleString(flowNameMultiLang);
    }

    /** The concrete overload, which the JSON reader fills. */
    public void setFlowNameMultiLang(LocaleString flowNameMultiLang) {
        this.setFlowNameMultiLang((ILocaleString) flowNameMultiLang);
    }

    public int getFlowSeq() {
        return this.flowSeq;
    }

    public void setFlowSeq(int flowSeq) {
        this.flowSeq = flowSeq;
    }

    public boolean isMajorProc() {
        return this.majorProc;
    }

    public void setMajorProc(boolean majorProc) {
        this.majorProc = majorProc;
    }

    public boolean isMatrixProc() {
        return this.matrixProc;
    }

    public void setMatrixProc(boolean matrixProc) {
        this.matrixProc = matrixProc;
    }

    public String getWorkflowtype() {
        return this.workflowtype;
    }

    public void setWorkflowtype(String workflowtype) {
        this.workflowtype = workflowtype;
    }

    public List<FlowNodeItemBo> getNodes() {
        return this.nodes;
    }

    public void setNodes(List<FlowNodeItemBo> nodes) {
        this.nodes = nodes == null ? new ArrayList<>() : new ArrayList<>(nodes);
    }
}
