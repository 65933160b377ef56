package kd.fi.bcm.common;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 应用相关工具
 */
public class AppUtil {

	private AppUtil() {
	}

	/**
	 * True when the application number is that of the budget (EPM) application, whose own eb_* data hangs on
	 * the model as well.
	 */
	public static boolean isEpmAppId(String appNumber) {
		// Case is ignored; an unknown or null number gives null here, so false.
		return ApplicationTypeEnum.getEnumByNumber(appNumber) == ApplicationTypeEnum.EB;
	}
}
