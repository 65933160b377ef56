// Stand-in of the kd.bos platform API: looks up platform services by interface.
package kd.bos.service;

import kd.bos.log.api.ILogService;
import kd.bos.log.api.LogServiceImpl;

public class ServiceFactory {

	private ServiceFactory() {
	}

	/**
	 * Only ILogService is served here and any other interface throws, unlike the platform, whose
	 * factory returns its other services too.
	 */
	public static Object getService(Class<?> serviceInterface) {
		if (serviceInterface == ILogService.class) {
			return LogServiceImpl.INSTANCE;
		}
		throw new IllegalArgumentException("No stand-in service for " + serviceInterface.getName());
	}
}
