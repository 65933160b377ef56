/*
 * Maps account data types to integer indexes; only the enum type is listed.
 */
package kd.fi.bcm.common.enums;

/**
 * 科目数据类型
 */
public enum AccountDataTypeEnum {

	/** 枚举：科目需选择枚举值 */
	ENUM(4);

	private final int index;

	AccountDataTypeEnum(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
