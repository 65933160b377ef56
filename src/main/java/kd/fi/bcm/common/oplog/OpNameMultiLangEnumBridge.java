package kd.fi.bcm.common.oplog;

import kd.bos.dataentity.resource.ResManager;

/**
 * 多语言操作名称：保存资源信息，写日志时再取当前语言的文本
 */
public class OpNameMultiLangEnumBridge {

	private final String text;

	private final String resKey;

	private final String resProject;

	private final String enText;

	public OpNameMultiLangEnumBridge(String text, String resKey, String resProject, String enText) {
		this.text = text;
		this.resKey = resKey;
		this.resProject = resProject;
		this.enText = enText;
	}

	/**
	 * The name in the current language; the English text when no text is found.
	 */
	public String loadKDString() {
		// Resolved on every call, not in the constructor.
		String name = ResManager.loadKDString(text, resKey, resProject);
		// A null or empty result falls back to enText.
		return name == null || name.isEmpty() ? enText : name;
	}
}
