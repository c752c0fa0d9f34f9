// Stand-in for the platform's current workflow task as a workflow plug-in sees it: id, name and variables.
package kd.bos.workflow.api;

import java.util.Map;

public class AgentTask {
    private final Long id;
    private final String name;
    private final Map<String, Object> variables;

    public AgentTask(Long id, String name, Map<String, Object> variables) {
        this.id = id;
        this.name = name;
        this.variables = variables;
    }

    public Long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public Object getVariable(String name) {
        return this.variables.get(name);
    }
}
