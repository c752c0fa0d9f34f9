// Stand-in for the platform's sequence flow of a process model: from one node to another.
package kd.bos.workflow.engine.dynprocess.freeflow;

public class WFSequenceFlow extends WFFlowElement {
    private final WFFlowNode source;
    private final WFFlowNode target;

    public WFSequenceFlow(WFFlowNode source, WFFlowNode target) {
        super(source.getNumber() + "->" + target.getNumber());
        this.source = source;
        this.target = target;
    }

    public WFFlowNode getSource() {
        return this.source;
    }

    public WFFlowNode getTarget() {
        return this.target;
    }
}
