// Stand-in for the performance base services' cache key naming.
package kd.opmc.pbs.common.utils;

/** Cache region names of the performance app, kept apart from other apps' regions by a prefix. */
public class OpmcCacheUtils {
    private OpmcCacheUtils() {
    }

    public static String getEPACacheKey(String region) {
        return "opmc_epa_" + region;
    }
}
