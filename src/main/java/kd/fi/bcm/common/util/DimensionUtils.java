package kd.fi.bcm.common.util;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

/**
 * 维度工具
 */
public class DimensionUtils {

	/**
	 * The lookahead bars only a leading underscore; leading "." and "-" are checked in
	 * checkNumber.
	 */
	private static final Pattern NUMBER_PATTERN = Pattern.compile("^(?!_)[-a-zA-Z0-9_.]+$");

	private DimensionUtils() {
	}

	/**
	 * Format check of a number: only ASCII letters, digits, ".", "-" and "_"; no leading ".", "-" or "_";
	 * no "..". Returns null when the number passes or is empty (the caller reports an empty number itself),
	 * otherwise the message.
	 */
	public static String checkNumber(String number) {
		if (number == null || number.isEmpty()) {
			return null;
		}
		// "a.b-1" passes; "a..b", ".a", "-a" and "_a" fail, as do non-ASCII letters.
		if (!NUMBER_PATTERN.matcher(number).matches() || number.contains("..") || number.startsWith(".")
				|| number.startsWith("-")) {
			return ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，"
					+ "不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
					"DimensionUtils_0", "fi-bcm-common");
		}
		return null;
	}
}
