// Stand-in for the platform's answer of which orgs a user holds a permission in.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {
    private final boolean allOrgs;
    private final List<Long> orgs;

    public HasPermOrgResult(boolean allOrgs, List<Long> orgs) {
        this.allOrgs = allOrgs;
        this.orgs = orgs;
    }

    public boolean hasAllOrgPerm() {
        return this.allOrgs;
    }

    /** The orgs granted (empty when the grant covers all orgs). */
    public List<Long> getHasPermOrgs() {
        return this.orgs;
    }
}
