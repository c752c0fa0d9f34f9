// Stand-in for the performance base services' process of a workflow as the chart control draws it.
package kd.opmc.pbs.business.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.opmc.pbs.common.utils.ILocaleStringConverterUtils;

/** One process (main or matrix) of a workflow with its nodes, in the shape the chart draws. */
public class FlowDefProcBo {
    private ILocaleString flowNameMultiLang;
    private int flowSeq;
    private boolean majorProc;
    private boolean matrixProc;
    private String workflowType;
    private List<FlowNodeBo> nodes = new ArrayList<>();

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

    public void setMajorProc(Boolean majorProc) {
        this.majorProc = Boolean.TRUE.equals(majorProc);
    }

    public boolean isMatrixProc() {
        return this.matrixProc;
    }

    public void setMatrixProc(boolean matrixProc) {
        this.matrixProc = matrixProc;
    }

    public String getWorkflowType() {
        return this.workflowType;
    }

    public void setWorkflowType(String workflowType) {
        this.workflowType = workflowType;
    }

    public List<FlowNodeBo> getNodes() {
        return this.nodes;
    }

    public void setNodes(List<FlowNodeBo> nodes) {
        this.nodes = nodes == null ? new ArrayList<>() : new ArrayList<>(nodes);
    }
}
