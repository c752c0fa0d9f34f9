// Stand-in for the HR layer's date span helper.
package kd.hr.hbp.common.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    /** Whole days between the two dates, whichever comes first. */
    public static long getIntervalDays(Date a, Date b) {
        return TimeUnit.MILLISECONDS.toDays(Math.abs(a.getTime() - b.getTime()));
    }
}
