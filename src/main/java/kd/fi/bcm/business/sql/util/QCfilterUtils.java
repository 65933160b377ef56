package kd.fi.bcm.business.sql.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 期间相关查询条件
 */
public class QCfilterUtils {

	/**
	 * {yearId, periodId} of the period next to (year, period) in the direction, rolling into the next year;
	 * null when there is none. Years and periods are the model's leaf members in number order.
	 */
	public static String[] getNextPeriod(String modelId, String yearId, String periodId, int direction) {
		List<String> years = leafIds("bcm_fymembertree", modelId);
		List<String> periods = leafIds("bcm_periodmembertree", modelId);
		// An id that is not a leaf of the model gives -1 and so null; with no periods, indexOf is
		// -1 before any division.
		int year = years.indexOf(yearId);
		int period = periods.indexOf(periodId);
		if (year < 0 || period < 0) {
			return null;
		}
		period += direction;
		// floorDiv and floorMod roll across years: with 12 periods, index 11 plus 1 gives the next
		// year's index 0, index 0 minus 1 gives the previous year's index 11, and index 0 plus 13
		// gives the next year's index 1.
		year += Math.floorDiv(period, periods.size());
		// Moving past the first or last year gives null.
		if (year < 0 || year >= years.size()) {
			return null;
		}
		return new String[] {years.get(year), periods.get(Math.floorMod(period, periods.size()))};
	}

	private static List<String> leafIds(String entity, String modelId) {
		// A model id that is not a number throws NumberFormatException.
		return QueryServiceHelper.query(entity, "id", new QFilter[] {new QFilter("model", "=", Long.parseLong(modelId)),
				new QFilter("isleaf", "=", true)}, "number").stream().map(row -> row.getString("id"))
				.collect(Collectors.toList());
	}
}
