// Stand-in for the platform's node of a process model: name, type, next nodes and incoming flows.
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class WFFlowNode extends WFFlowElement {
    private final LocaleString name;
    private final String type;
    private final List<WFFlowNode> nextNodes = new ArrayList<>();
    private final Map<String, WFSequenceFlow> incomings = new LinkedHashMap<>();

    public WFFlowNode(String number, LocaleString name, String type) {
        super(number);
        this.name = name;
        this.type = type;
    }

    public LocaleString getName() {
        return this.name;
    }

    /** E.g. StartSignalEvent, UserTask, EndNoneEvent. */
    public String getType() {
        return this.type;
    }

    public List<WFFlowNode> getNextNodes() {
        return this.nextNodes;
    }

    /** Incoming flows by flow number. */
    public Map<String, WFSequenceFlow> getIncomings() {
        return this.incomings;
    }
}
