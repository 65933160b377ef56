/*
 * Wraps a java.util.logging Logger named after the class. A startTime of -1 means the watch is
 * off; startWatch sets it, info and infoEnd then append the elapsed milliseconds, and infoEnd
 * resets it.
 */
package kd.fi.bcm.common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 带计时的日志：计时开始后，每条信息日志附上已耗时间
 */
public class WatchLogger {

	private final Logger logger;

	private final String source;

	private long startTime = -1L;

	/**
	 * Package-private: instances come from BcmLogFactory.
	 */
	WatchLogger(Class<?> clazz, boolean watching) {
		this.source = clazz.getName();
		this.logger = Logger.getLogger(source);
		if (watching) {
			startWatch();
		}
	}

	public void startWatch() {
		startTime = System.currentTimeMillis();
	}

	public void info(String msg) {
		logger.logp(Level.INFO, source, null, withElapsed(msg));
	}

	/**
	 * Logs the message with the time elapsed and stops the watch.
	 */
	public void infoEnd(String msg) {
		logger.logp(Level.INFO, source, null, withElapsed(msg));
		startTime = -1L;
	}

	public void error(String msg) {
		logger.logp(Level.SEVERE, source, null, msg);
	}

	public void error(String msg, Throwable t) {
		logger.logp(Level.SEVERE, source, null, msg, t);
	}

	private String withElapsed(String msg) {
		if (startTime < 0) {
			return msg;
		}
		// Example: started at 1000 ms and logged at 1250 gives "msg cost 250ms".
		return msg + " cost " + (System.currentTimeMillis() - startTime) + "ms";
	}
}
