/*
 * Keeps a format string with its resource key, project and arguments; loadKDString resolves and
 * fills it on each call, so the text follows the current language.
 */
package kd.fi.bcm.common.oplog;

import kd.bos.dataentity.resource.ResManager;

/**
 * 多语言操作描述：格式串的资源信息与参数，写日志时按当前语言格式化
 */
public class OPDescMultiLangEnumBridge {

	private final String format;

	private final String resKey;

	private final String resProject;

	private final Object[] args;

	public OPDescMultiLangEnumBridge(String format, String resKey, String resProject, Object[] args) {
		this.format = format;
		this.resKey = resKey;
		this.resProject = resProject;
		this.args = args;
	}

	/**
	 * Copies the array so later changes to it don't alter the arguments; null gives no arguments.
	 */
	public static Object[] genBridgeArgs(String[] args) {
		return args == null ? new Object[0] : args.clone();
	}

	/**
	 * The description in the current language, filled with the arguments.
	 */
	public String loadKDString() {
		return ResManager.loadKDString(format, resKey, resProject, args);
	}
}
