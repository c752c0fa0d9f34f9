// Stand-in for the platform's task base: the project's background tasks extend it and run in process.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {
    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params);

    /** Records the progress; custom data given is kept as the task's data. */
    public void feedbackProgress(int percent, String desc, Map<String, Object> customData) {
        if (customData != null) {
            this.customData = customData;
        }
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        this.customData = customData;
    }

    /** The last custom data fed back, or null. */
    public Map<String, Object> getCustomData() {
        return this.customData;
    }
}
