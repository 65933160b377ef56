package kd.fi.bcm.business.permission;

/**
 * 合并报表功能权限
 */
public class BcmFunPermissionHelper {

	/**
	 * Deletes the function and data permission records of the model.
	 */
	public static void delPermBymodelId(Long modelId) {
		throw new UnsupportedOperationException("BcmFunPermissionHelper.delPermBymodelId: implemented with its job");
	}

	/**
	 * Deletes the user-role assignments under the model.
	 */
	public static void delPermUserRoleByModelId(Long modelId) {
		throw new UnsupportedOperationException("BcmFunPermissionHelper.delPermUserRoleByModelId: implemented with its job");
	}
}
