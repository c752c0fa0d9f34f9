/*
 * Carries four independent counts of an activity's evaluation objects by assessment status. The
 * setters store any int as given, and nothing here ties all to the other three; that total is
 * whatever the caller sets.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

/**
 * 考核活动中评估对象按考核状态的数量（不含已退出）
 */
public class ActObjStatBo {

    /** 全部（已加入、进行中、考核完成） */
    private int all;

    /** 已加入 */
    private int joined;

    /** 进行中 */
    private int haveInHand;

    /** 考核完成 */
    private int completed;

    public int getAll() {
        return this.all;
    }

    public void setAll(int all) {
        this.all = all;
    }

    public int getJoined() {
        return this.joined;
    }

    public void setJoined(int joined) {
        this.joined = joined;
    }

    public int getHaveInHand() {
        return this.haveInHand;
    }

    public void setHaveInHand(int haveInHand) {
        this.haveInHand = haveInHand;
    }

    public int getCompleted() {
        return this.completed;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }
}
