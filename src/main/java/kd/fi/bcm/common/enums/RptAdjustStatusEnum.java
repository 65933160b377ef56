/*
 * Adjustment entry statuses as one-letter codes; the getter is named status() rather than
 * getStatus.
 */
package kd.fi.bcm.common.enums;

/**
 * 调整分录状态
 */
public enum RptAdjustStatusEnum {

	/** 暂存 */
	TEMPSAVE("A"),
	/** 保存 */
	SAVE("B"),
	/** 已打回 */
	BACK("D");

	private final String status;

	RptAdjustStatusEnum(String status) {
		this.status = status;
	}

	public String status() {
		return status;
	}
}
