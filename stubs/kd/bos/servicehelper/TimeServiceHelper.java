// Stand-in of the kd.bos platform API: the server time.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

	private TimeServiceHelper() {
	}

	/**
	 * Reads the local JVM clock, unlike the platform, which gives the server's time.
	 */
	public static Date now() {
		return new Date();
	}

	public static Date getCurrentSystemTime() {
		return new Date();
	}
}
