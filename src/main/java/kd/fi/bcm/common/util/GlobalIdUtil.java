/*
 * Delegates global long id generation to DBServiceHelper; no instances.
 */
package kd.fi.bcm.common.util;

import kd.bos.servicehelper.DBServiceHelper;

/**
 * 全局主键生成
 */
public class GlobalIdUtil {

	private GlobalIdUtil() {
	}

	public static long genGlobalLongId() {
		return DBServiceHelper.genGlobalLongId();
	}
}
