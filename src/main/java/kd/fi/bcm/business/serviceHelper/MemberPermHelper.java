package kd.fi.bcm.business.serviceHelper;

import java.util.Set;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 成员与体系权限
 */
public class MemberPermHelper {

	/**
	 * Whether the current user administers the application.
	 */
	public static boolean isManager(ApplicationTypeEnum app) {
		throw new UnsupportedOperationException("MemberPermHelper.isManager: implemented with its job");
	}

	/**
	 * Model ids for which the current user skips the member write checks.
	 */
	public static Set<Long> getLimitedModelListByUser() {
		throw new UnsupportedOperationException("MemberPermHelper.getLimitedModelListByUser: implemented with its job");
	}
}
