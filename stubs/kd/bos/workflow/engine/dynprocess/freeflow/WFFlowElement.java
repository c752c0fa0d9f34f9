// Stand-in for the platform's element of a process model (node or sequence flow).
package kd.bos.workflow.engine.dynprocess.freeflow;

public abstract class WFFlowElement {
    private final String number;

    protected WFFlowElement(String number) {
        this.number = number;
    }

    public String getNumber() {
        return this.number;
    }
}
