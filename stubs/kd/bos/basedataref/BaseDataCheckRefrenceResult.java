// Stand-in for the platform's answer whether base data is referenced, and by what.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
    private final BaseDataRefenceKey refenceKey;

    public BaseDataCheckRefrenceResult(BaseDataRefenceKey refenceKey) {
        this.refenceKey = refenceKey;
    }

    public boolean isRefence() {
        return this.refenceKey != null;
    }

    /** The first referrer, or null. */
    public BaseDataRefenceKey getRefenceKey() {
        return this.refenceKey;
    }
}
