/*
 * Forwards isNotEmpty to kd.bos.util.StringUtils under this package.
 */
package kd.fi.bcm.fel.common;

/**
 * 字符串工具
 */
public class StringUtils {

	private StringUtils() {
	}

	public static boolean isNotEmpty(String s) {
		return kd.bos.util.StringUtils.isNotEmpty(s);
	}
}
