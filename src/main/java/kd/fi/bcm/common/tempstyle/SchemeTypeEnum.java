package kd.fi.bcm.common.tempstyle;

/**
 * 模板样式方案类型
 */
public enum SchemeTypeEnum {

	/** 固定样式 */
	FIX("1"),
	/** 浮动样式 */
	DY("2");

	private final String type;

	SchemeTypeEnum(String type) {
		this.type = type;
	}

	/**
	 * The scheme type of that code; null for an unknown or empty code.
	 */
	public static SchemeTypeEnum getEnumByType(String type) {
		for (SchemeTypeEnum e : values()) {
			// Exact, case-sensitive match on "1" or "2"; null finds nothing.
			if (e.type.equals(type)) {
				return e;
			}
		}
		return null;
	}
}
