/*
 * Picks the date key in a map that lies closest to the first day of the month in which a period
 * code starts, for a given year. getClosestDateFromMap turns the code into that month, and
 * getClosestDate scans the keys for the smallest distance.
 */
package kd.opmc.epa.formplugin.web.utils.permission;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class HisPerResultUtils {

	@SdkDeprecated
	public static Date getClosestDateFromMap(int year, String monthString,
											 Map<Date, DynamicObject> map) {
		// 根据月份字符串获取对应的月份
		switch (monthString) {
			// M1, Q1, H1 and Y start in January, Q2 in April, Q3 and H2 in July, and Q4 in
			// October. Any code not listed throws IllegalArgumentException.
			case "M1":
			case "Q1":
			case "H1":
			case "Y":
				return getClosestDate(LocalDate.of(year, 1, 1), map);
			case "M2":
				return getClosestDate(LocalDate.of(year, 2, 1), map);
			case "M3":
				return getClosestDate(LocalDate.of(year, 3, 1), map);
			case "M4":
			case "Q2":
				return getClosestDate(LocalDate.of(year, 4, 1), map);
			case "M5":
				return getClosestDate(LocalDate.of(year, 5, 1), map);
			case "M6":
				return getClosestDate(LocalDate.of(year, 6, 1), map);
			case "M7":
			case "Q3":
			case "H2":
				return getClosestDate(LocalDate.of(year, 7, 1), map);
			case "M8":
				return getClosestDate(LocalDate.of(year, 8, 1), map);
			case "M9":
				return getClosestDate(LocalDate.of(year, 9, 1), map);
			case "M10":
			case "Q4":
				return getClosestDate(LocalDate.of(year, 10, 1), map);
			case "M11":
				return getClosestDate(LocalDate.of(year, 11, 1), map);
			case "M12":
				return getClosestDate(LocalDate.of(year, 12, 1), map);
			default:
				throw new IllegalArgumentException("Invalid month: " + monthString);
		}
	}

	private static Date getClosestDate(LocalDate localDate, Map<Date, DynamicObject> map) {
		List<Date> dateList = new ArrayList<>(map.keySet());
		// The target is midnight of that day in the JVM default time zone, compared in epoch
		// milliseconds.
		Instant instant = localDate.atStartOfDay(ZoneId.systemDefault()).toInstant();
		long timestamp = instant.toEpochMilli();
		int closestIndex = 0;
		for (int i = 0; i < dateList.size(); i++) {
			// Strict less-than keeps the earlier index on a tie, so equal distances resolve to the
			// key the keySet iteration reaches first.
			if (Math.abs(dateList.get(i).getTime() - timestamp) < Math.abs(dateList.get(closestIndex).getTime() - timestamp)) {
				closestIndex = i;
			}
		}
		return dateList.get(closestIndex);
	}
}
