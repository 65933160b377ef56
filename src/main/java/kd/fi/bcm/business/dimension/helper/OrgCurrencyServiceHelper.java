package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 组织币别
 */
public class OrgCurrencyServiceHelper {

	/**
	 * The org's currency member effective in that year and period; throws when there is none.
	 */
	public static DynamicObject getCurrencyDynByIdThrow(long orgId, long yearId, long periodId) {
		throw new UnsupportedOperationException("OrgCurrencyServiceHelper.getCurrencyDynByIdThrow: implemented with its job");
	}
}
