// Stand-in for the platform's request context: the current user, org and language that a run or test sets.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long userId;
    private long orgId;
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return CURRENT;
    }

    /** Sets the current user and org (the runner's "user ID [ORG_ID]" line, or a test). */
    public static void set(long userId, long orgId) {
        CURRENT.userId = userId;
        CURRENT.orgId = orgId;
    }

    public long getCurrUserId() {
        return this.userId;
    }

    public long getOrgId() {
        return this.orgId;
    }

    public Lang getLang() {
        return this.lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getTenantId() {
        return "standin";
    }

    public String getGlobalSessionId() {
        return "session-" + this.userId;
    }
}
