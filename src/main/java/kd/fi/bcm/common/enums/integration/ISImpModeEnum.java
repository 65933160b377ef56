package kd.fi.bcm.common.enums.integration;

import kd.bos.dataentity.resource.ResManager;

/**
 * 集成方案导入模式
 */
public enum ISImpModeEnum {

	/** 覆盖 */
	COVER("1", "覆盖", "ISImpModeEnum_0"),
	/** 累加 */
	ACCUMULATE("2", "累加", "ISImpModeEnum_1");

	private final String code;

	private final String name;

	private final String resKey;

	ISImpModeEnum(String code, String name, String resKey) {
		this.code = code;
		this.name = name;
		this.resKey = resKey;
	}

	/**
	 * Display name of the import mode code; null for a null or unknown code.
	 */
	public static String getNameByCode(String code) {
		for (ISImpModeEnum mode : values()) {
			// code is never null, so a null argument finds nothing.
			if (mode.code.equals(code)) {
				// The Chinese name is the default text; the resource key selects the current
				// language's text.
				return ResManager.loadKDString(mode.name, mode.resKey, "fi-bcm-common");
			}
		}
		return null;
	}
}
