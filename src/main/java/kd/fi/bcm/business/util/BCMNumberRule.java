package kd.fi.bcm.business.util;

import kd.fi.bcm.common.util.DimensionUtils;

/**
 * 编码规则
 */
public class BCMNumberRule {

	/**
	 * No instances; only the static check is used.
	 */
	private BCMNumberRule() {
	}

	/**
	 * True when the number is not empty and keeps the number rule of DimensionUtils.checkNumber: only ASCII
	 * letters, digits, ".", "-" and "_"; no leading ".", "-" or "_"; no "..".
	 */
	public static boolean checkNumber(String number) {
		// Null and empty are rejected before DimensionUtils is called; its null result means the
		// number passed.
		return number != null && !number.isEmpty() && DimensionUtils.checkNumber(number) == null;
	}
}
