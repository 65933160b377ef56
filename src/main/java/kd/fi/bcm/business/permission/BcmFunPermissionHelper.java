package kd.fi.bcm.business.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 合并报表功能权限
 */
public class BcmFunPermissionHelper {

	/**
	 * Deletes the function permissions (the model's guide menus with their users, its granted permission items) and
	 * the data permissions (its permission classes and their links, its member permissions) of the model.
	 */
	public static void delPermBymodelId(Long modelId) {
		// One model filter serves all five deletes, so each entity loses only this model's rows;
		// the permission-class links are removed before the classes they point to.
		QFilter[] ofModel = new QFilter("model", "=", modelId).toArray();
		DeleteServiceHelper.delete("bcm_guidemenu", ofModel);
		DeleteServiceHelper.delete("bcm_permclass_entity", ofModel);
		DeleteServiceHelper.delete("bcm_permclass", ofModel);
		DeleteServiceHelper.delete("bcm_funcperm", ofModel);
		DeleteServiceHelper.delete("bcm_memberperm", ofModel);
	}

	/**
	 * Deletes the user-role assignments under the model: its administrators (bcm_modelperm).
	 */
	public static void delPermUserRoleByModelId(Long modelId) {
		DeleteServiceHelper.delete("bcm_modelperm", new QFilter("model", "=", modelId).toArray());
	}
}
