package kd.fi.bcm.common.enums;

/**
 * 应用类型，以应用编码区分
 */
public enum ApplicationTypeEnum {

	/** 合并报表 */
	BCM("bcm"),
	/** 预算 */
	EB("eb"),
	/** 财务报告 */
	FAR("far"),
	/** 财务数据中心 */
	FIDM("fidm");

	private final String number;

	ApplicationTypeEnum(String number) {
		this.number = number;
	}

	/**
	 * Lowercase code, e.g. "bcm", which OperationLogUtil writes as the log's application id.
	 */
	public String getNumber() {
		return number;
	}

	/**
	 * The application of that number, ignoring case; null for an unknown or empty number.
	 */
	public static ApplicationTypeEnum getEnumByNumber(String number) {
		for (ApplicationTypeEnum type : values()) {
			// Called on the constant, so a null argument gives false instead of throwing; "BCM"
			// matches bcm.
			if (type.number.equalsIgnoreCase(number)) {
				return type;
			}
		}
		return null;
	}
}
