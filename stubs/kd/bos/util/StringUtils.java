// Stand-in of the kd.bos platform API: text helpers (util package).
package kd.bos.util;

public class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		return kd.bos.dataentity.utils.StringUtils.isEmpty(s);
	}

	public static boolean isNotEmpty(String s) {
		return kd.bos.dataentity.utils.StringUtils.isNotEmpty(s);
	}
}
