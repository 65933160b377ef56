package kd.fi.bcm.business.util;

/**
 * 升级相关判断
 */
public class UpgradeUtil {

	/**
	 * True when period information already exists for the year number in the model.
	 */
	public static boolean existPeriodInfo(Long modelId, String fyNumber) {
		throw new UnsupportedOperationException("UpgradeUtil.existPeriodInfo: implemented with its job");
	}
}
