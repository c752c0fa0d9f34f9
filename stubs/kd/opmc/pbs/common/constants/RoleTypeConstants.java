// Stand-in for the performance base services' role type ids: the preset rows of pbs_roletype.
package kd.opmc.pbs.common.constants;

/**
 * Ids of the preset role types that name their handlers explicitly: appointed persons (the ids
 * sit in multiUserOrPost), appointed positions, and the head of an appointed organization.
 */
public class RoleTypeConstants {
    public static final Long APPOINTOR = 1060L;
    public static final Long APPOINT_POSITION = 1070L;
    public static final Long APPOINT_DEPHEADER = 1080L;

    private RoleTypeConstants() {
    }
}
