/*
 * Mutable summary of one reminder push, holding counts of selected objects, remindable tasks,
 * successes and failures, plus a failure message. Counts start at zero and the message at an empty
 * string, so a result read before anything is set reports nothing rather than null.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

/**
 * 催办结果：选择的对象数、可催办的任务数、催办成功和失败的任务数及失败原因
 */
public class PushResultBo {

    private int objCount;

    private int taskCount;

    private int successCount;

    private int failCount;

    private String failMessage = "";

    public int getObjCount() {
        return this.objCount;
    }

    public void setObjCount(int objCount) {
        this.objCount = objCount;
    }

    public int getTaskCount() {
        return this.taskCount;
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    public int getSuccessCount() {
        return this.successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return this.failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public String getFailMessage() {
        return this.failMessage;
    }

    /**
     * Accepts null, which would replace the empty-string default.
     */
    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }
}
