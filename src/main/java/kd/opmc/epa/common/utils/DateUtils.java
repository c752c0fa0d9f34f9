package kd.opmc.epa.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date texts shown to the user.
 */
public class DateUtils {
    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * A date and time as the lists show it, e.g. "2024-03-01 09:30:00"; an empty text for no date.
     */
    public static String formatTimeUser(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(TIME_PATTERN).format(date);
    }
}
