package kd.fi.bcm.business.convert.util;

/**
 * 类型转换工具
 */
public class ConvertUtil {

	private ConvertUtil() {
	}

	/**
	 * A key value (Long, other number or text) as a Long; null stays null.
	 */
	public static Long convertObjToLong(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Long) {
			return (Long) value;
		}
		if (value instanceof Number) {
			// Other number types are truncated, so 3.9 becomes 3.
			return ((Number) value).longValue();
		}
		// Text is trimmed first; text that is not a number throws NumberFormatException.
		return Long.valueOf(value.toString().trim());
	}
}
