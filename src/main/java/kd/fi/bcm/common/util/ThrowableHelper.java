package kd.fi.bcm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常信息工具
 */
public class ThrowableHelper {

	private ThrowableHelper() {
	}

	/**
	 * The exception with its message and stack trace, causes included.
	 */
	public static String toString(Throwable t) {
		StringWriter writer = new StringWriter();
		// A null throwable throws NullPointerException; lines end with the platform separator.
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
