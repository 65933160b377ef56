package kd.fi.bcm.common.enums;

/**
 * 任务类型；0 根节点，1 参数节点，2 说明节点
 */
public enum TaskTypeEnum {

	/** 报表任务 */
	REPORT(3);

	/**
	 * REPORT is 3, after node types 0 to 2 listed above.
	 */
	private final int value;

	TaskTypeEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
