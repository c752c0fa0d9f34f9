// Stand-in for the HR layer's employee-change groups: the group code that a coordination bill's "group" field holds.
package kd.hr.hbp.common.constants.coordination;

public enum EmpChangeGroupEnum {
    /** Information change; its bills are listed on tab_1120_s. */
    MSG_CHANGE("1120");

    private final String group;

    EmpChangeGroupEnum(String group) {
        this.group = group;
    }

    public String getGroup() {
        return group;
    }
}
