package kd.fi.bcm.business.dimension.helper;

import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * 动态运算
 */
public class DynamicComputingServiceHelper {

	/**
	 * 锁定动态运算场景: sets the model's parameter CM006, so the lock happens once.
	 */
	public static void lockUpgradeModel(long modelId) {
		// Once set, the flag stays true when called again.
		ConfigServiceHelper.setBoolParam(modelId, "CM006", true);
	}
}
