/*
 * Org business change types with a string value; the constant name is lower camel case.
 */
package kd.fi.bcm.common.enums;

/**
 * 组织业务变更类型
 */
public enum OrgBizChangeTypeEnum {

	/** 初始新增 */
	initNewlyAdded("1");

	private final String value;

	OrgBizChangeTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
