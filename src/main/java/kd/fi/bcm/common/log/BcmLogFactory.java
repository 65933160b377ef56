package kd.fi.bcm.common.log;

/**
 * 合并日志工厂
 */
public class BcmLogFactory {

	private BcmLogFactory() {
	}

	/**
	 * No elapsed time is shown until startWatch is called.
	 */
	public static WatchLogger getWatchLogInstance(Class<?> clazz) {
		return getWatchLogInstance(false, clazz);
	}

	/**
	 * @param watching true starts the watch at once, so every info message carries the time since creation
	 */
	public static WatchLogger getWatchLogInstance(boolean watching, Class<?> clazz) {
		// Every call makes a new watch, shared with no one.
		return new WatchLogger(clazz, watching);
	}
}
