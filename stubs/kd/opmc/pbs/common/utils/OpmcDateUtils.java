// Stand-in for the performance base services' date formatting in the user's time format.
package kd.opmc.pbs.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Formats a date and time as the list columns show it; no date gives an empty text. */
public class OpmcDateUtils {
    private OpmcDateUtils() {
    }

    public static String formatTimeUser(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
