package kd.fi.bcm.spread.common.util;

import java.util.Date;

import kd.fi.bcm.common.util.DateUtils;

/**
 * 日期时间工具
 */
public class DateTimeUtils {

	private DateTimeUtils() {
	}

	/**
	 * The day before, at the same time of day; null stays null.
	 */
	public static Date getDayBefore(Date date) {
		// An offset of -1 days gives the same time on the previous day.
		return DateUtils.getNextDay(date, -1);
	}
}
