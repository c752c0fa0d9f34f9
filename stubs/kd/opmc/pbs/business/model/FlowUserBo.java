// Stand-in for the performance base services' handler of a workflow node or role (a user and employee).
package kd.opmc.pbs.business.model;

/** One handler chosen for a node or role: the system user and the employee it stands for. */
public class FlowUserBo {
    private long userId;
    private long depempId;

    public long getUserId() {
        return this.userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getDepempId() {
        return this.depempId;
    }

    public void setDepempId(long depempId) {
        this.depempId = depempId;
    }
}
