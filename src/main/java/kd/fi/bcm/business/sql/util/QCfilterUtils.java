package kd.fi.bcm.business.sql.util;

/**
 * 期间相关查询条件
 */
public class QCfilterUtils {

	/**
	 * {yearId, periodId} of the period next to (year, period) in the direction, rolling into the next year;
	 * null when there is none.
	 */
	public static String[] getNextPeriod(String modelId, String yearId, String periodId, int direction) {
		throw new UnsupportedOperationException("QCfilterUtils.getNextPeriod: implemented with its job");
	}
}
