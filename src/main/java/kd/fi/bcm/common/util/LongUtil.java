package kd.fi.bcm.common.util;

/**
 * Long 转换工具
 */
public class LongUtil {

	private LongUtil() {
	}

	/**
	 * The value as a Long: numbers as they are, text parsed; null or blank text gives 0.
	 */
	public static Long toLong(Object value) {
		if (value == null) {
			return 0L;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		String text = value.toString().trim();
		// Text such as "1.5" throws NumberFormatException; a Number's fraction is truncated.
		return text.isEmpty() ? 0L : Long.valueOf(text);
	}
}
