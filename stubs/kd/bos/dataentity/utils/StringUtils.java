// Stand-in of the kd.bos platform API: text helpers (dataentity package).
package kd.bos.dataentity.utils;

public class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isNotBlank(String s) {
		return s != null && !s.isBlank();
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean startsWithAny(String s, String... prefixes) {
		if (s == null || prefixes == null) {
			return false;
		}
		for (String prefix : prefixes) {
			if (prefix != null && s.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
