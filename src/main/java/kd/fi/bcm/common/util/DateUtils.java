package kd.fi.bcm.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

	private DateUtils() {
	}

	/**
	 * The date moved by that many days (negative moves back), keeping the time of day; null stays null.
	 */
	public static Date getNextDay(Date date, int days) {
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Month and year carry over: Jan 31 plus 1 is Feb 1; minus 31 is Dec 31.
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}
}
