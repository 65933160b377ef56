/*
 * Adjustment row types as integer values; only the two difference rows are listed.
 */
package kd.fi.bcm.common.enums.adjust;

/**
 * 调整分录行类型
 */
public enum AdjustEntryRowTypeEnum {

	/** 币种差额行 */
	CURR_DIFF(2),
	/** 汇率差额行 */
	RATE_DIFF(3);

	private final int value;

	AdjustEntryRowTypeEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
