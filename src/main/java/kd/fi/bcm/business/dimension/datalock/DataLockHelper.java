package kd.fi.bcm.business.dimension.datalock;

/**
 * 数据锁定阶段配置
 */
public class DataLockHelper {

	/**
	 * 科目、自定义维度成员新增时，同步体系的锁定度配置
	 */
	public static void synchroStageSetting(long modelId) {
		throw new UnsupportedOperationException("DataLockHelper.synchroStageSetting: implemented with its job");
	}
}
