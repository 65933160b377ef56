package kd.fi.bcm.business.task;

import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务配置（bcm_taskconfig）及其模板（bcm_tasktem）、前置任务（bcm_taskforpre）
 */
public class TaskUtil {

	/**
	 * Creator, modifier and their times on a new task.
	 */
	public static void initNewDimensionDyObject(DynamicObject dy) {
		long userId = RequestContext.get().getCurrUserId();
		// One Date for both fields, so create and modify times are equal.
		Date now = new Date();
		dy.set("creator", userId);
		dy.set("createtime", now);
		dy.set("modifier", userId);
		dy.set("modifytime", now);
	}

	/**
	 * Ids of the task's predecessor rows.
	 */
	public static Object[] getTaskForPreEntryId(long taskId) {
		return getIdsOfTask("bcm_taskforpre", taskId);
	}

	/**
	 * Ids of the task's template rows.
	 */
	public static Object[] getTaskTemEntryId(long taskId) {
		return getIdsOfTask("bcm_tasktem", taskId);
	}

	/**
	 * Compares the days of the two dates: -1, 0 or 1.
	 */
	public static int compareDate(Date a, Date b) {
		// Only calendar days in the system time zone count; times of day are ignored.
		return Integer.signum(toDay(a).compareTo(toDay(b)));
	}

	/**
	 * True when the predecessor is the task itself or its chain of predecessors leads back to the task.
	 */
	public static boolean isCirclePre(long taskId, long preTaskId, String algoKey) {
		Set<Long> seen = new HashSet<>(16);
		Deque<Long> pending = new ArrayDeque<>();
		// Depth-first over predecessors starting at preTaskId, so a predecessor equal to the task
		// is found on the first step.
		pending.push(preTaskId);
		while (!pending.isEmpty()) {
			long current = pending.pop();
			if (current == taskId) {
				return true;
			}
			// Stops loops among other tasks, so the search ends even when the chain never reaches
			// taskId.
			if (!seen.add(current)) {
				continue;
			}
			for (DynamicObject row : QueryServiceHelper.query(algoKey, "bcm_taskforpre", "taskforpre.id",
					new QFilter[] {new QFilter("taskconfig", "=", current)}, null)) {
				pending.push(row.getLong("taskforpre.id"));
			}
		}
		return false;
	}

	/**
	 * The next serial number of the model's task catalogs: one more than the largest number made of digits only,
	 * kept as wide as it ("009" gives "010"); "1" when there is none. The pending numbers, handed out already but not
	 * stored yet, are skipped ("009" with one pending gives "011").
	 */
	public static String getSeriaNextNumber(String modelId, int pending) {
		// Starting at "0" makes the first number "1" when pending is 0; numbers with any non-digit
		// are ignored.
		String max = "0";
		for (DynamicObject row : QueryServiceHelper.query("bcm_taskcatalog", "number",
				new QFilter[] {new QFilter("model", "=", Long.parseLong(modelId))})) {
			String number = row.getString("number");
			// BigInteger compares values, not text, so "10" beats "9" and long numbers cannot
			// overflow; "009" and "9" tie and the first read is kept.
			if (number != null && number.matches("\\d+") && new BigInteger(number).compareTo(new BigInteger(max)) > 0) {
				max = number;
			}
		}
		// pending + 1L is computed as a long, so a large pending cannot overflow int.
		String next = new BigInteger(max).add(BigInteger.valueOf(pending + 1L)).toString();
		// Padded to max's width: "009" gives "010"; when the sum is wider, as "999" gives "1000",
		// nothing is padded.
		return "0".repeat(Math.max(0, max.length() - next.length())) + next;
	}

	/**
	 * The long number of the parent: the text before the last "."; null when there is no ".".
	 */
	public static String getParentLongNumber(String longNumber) {
		// "A.B.C" gives "A.B"; a null long number throws NullPointerException.
		int index = longNumber.lastIndexOf('.');
		return index < 0 ? null : longNumber.substring(0, index);
	}

	private static Object[] getIdsOfTask(String entity, long taskId) {
		return QueryServiceHelper.query(entity, "id", new QFilter[] {new QFilter("taskconfig", "=", taskId)}).stream()
				.map(row -> row.get("id")).toArray();
	}

	private static LocalDate toDay(Date date) {
		return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
	}
}
