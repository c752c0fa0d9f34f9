// Stand-in for the performance base services' logging helper.
package kd.opmc.pbs.common.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Writes a log line prefixed with the place it comes from. */
public class OpmcLogUtils {
    private static final Log LOG = LogFactory.getLog(OpmcLogUtils.class);

    private OpmcLogUtils() {
    }

    public static void info(String where, String message) {
        LOG.info(where + ": " + message);
    }

    public static void error(String where, Exception e) {
        LOG.error(where + ": " + e.getMessage());
        LOG.error(e);
    }
}
