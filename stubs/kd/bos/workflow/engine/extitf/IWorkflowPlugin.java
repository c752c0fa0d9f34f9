// Stand-in for the platform's workflow plug-in: the engine asks it for participants and notifies it.
package kd.bos.workflow.engine.extitf;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.api.AgentExecution;

public interface IWorkflowPlugin {
    default List<Long> calcUserIds(AgentExecution execution) {
        return new ArrayList<>();
    }

    default void notify(AgentExecution execution) {
    }
}
