package kd.fi.bcm.common.enums;

/**
 * 维度成员聚合算法；符号即成员 aggoprt 字段的取值，因子是成员值计入上级时的权重
 */
public enum AggOprtEnum {

	/** 加 */
	ADD("1", 1),
	/** 减 */
	SUBTRACT("2", -1),
	/** 忽略：不向上级汇总 */
	SKIP("5", 0);

	private final String sign;

	private final int factor;

	AggOprtEnum(String sign, int factor) {
		this.sign = sign;
		this.factor = factor;
	}

	public String getSign() {
		return sign;
	}

	public int getFactor() {
		return factor;
	}

	/**
	 * The operator of that aggoprt code; null for an unknown code.
	 */
	public static AggOprtEnum getEnumBySign(String sign) {
		for (AggOprtEnum e : values()) {
			// sign is never null, so a null argument finds nothing.
			if (e.sign.equals(sign)) {
				return e;
			}
		}
		// Callers that use the result directly fail on an unknown code.
		return null;
	}
}
