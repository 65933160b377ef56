package kd.fi.bcm.common.util;

import java.util.function.Supplier;

/**
 * 断言工具
 */
public class KDAssert {

	private KDAssert() {
	}

	/**
	 * Throws the supplied exception when the condition is true.
	 */
	public static void assertFalse(boolean condition, Supplier<? extends RuntimeException> exception) {
		// The supplier runs only on failure, so passing checks build no exception.
		if (condition) {
			throw exception.get();
		}
	}
}
