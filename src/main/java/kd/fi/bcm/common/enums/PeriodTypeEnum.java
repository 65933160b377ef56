/*
 * Period directions as integer indexes read through getIndex.
 */
package kd.fi.bcm.common.enums;

/**
 * 期间取数方向
 */
public enum PeriodTypeEnum {

	/** 下一期间 */
	NEXT(1);

	private final int index;

	PeriodTypeEnum(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
