/*
 * Org member data statuses as string values read through getValue.
 */
package kd.fi.bcm.common.enums.dimension;

/**
 * 组织成员数据状态
 */
public enum OrgStoreStatusEnum {

	/** 已审核，成员保存时写入的状态 "C" */
	AUDIT("C");

	private final String value;

	OrgStoreStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
