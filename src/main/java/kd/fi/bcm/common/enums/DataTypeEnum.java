/*
 * Exposes the code directly as a public final field, with no getter.
 */
package kd.fi.bcm.common.enums;

/**
 * 维度成员数据类型
 */
public enum DataTypeEnum {

	/** 默认 */
	DEFAULT("0");

	public final String index;

	DataTypeEnum(String index) {
		this.index = index;
	}
}
