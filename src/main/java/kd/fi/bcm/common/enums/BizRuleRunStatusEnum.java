/*
 * Pairs each run status with an integer index read through getIndex.
 */
package kd.fi.bcm.common.enums;

/**
 * 业务规则运行状态；0 为未提交
 */
public enum BizRuleRunStatusEnum {

	/** 已提交 */
	COMMITED(1),
	/** 已修改：提交后脚本又有变化 */
	MODIFIED(2);

	private final int index;

	BizRuleRunStatusEnum(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
