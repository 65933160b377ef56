// Stand-in of the kd.bos platform API: diagnostic loggers, written through java.util.logging.
package kd.bos.logging;

import java.util.logging.Logger;

public class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class<?> clazz) {
		Logger logger = Logger.getLogger(clazz.getName());
		return logger::info;
	}
}
