/*
 * Report statuses as one-letter string values read through getValue.
 */
package kd.fi.bcm.common.enums;

/**
 * 报表状态
 */
public enum ReportStatusEnum {

	/** 已提交 */
	COMMIT("B"),
	/** 已完成 */
	COMPLETE("C");

	private final String value;

	ReportStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
