/*
 * Member range codes as integer values read through getValue.
 */
package kd.fi.bcm.common.enums;

/**
 * 成员范围
 */
public enum RangeEnum {

	/** 仅本成员 */
	VALUE_10(10);

	private final int value;

	RangeEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
