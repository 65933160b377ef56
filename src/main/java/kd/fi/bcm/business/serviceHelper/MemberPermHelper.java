package kd.fi.bcm.business.serviceHelper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 成员与体系权限
 */
public class MemberPermHelper {

	/**
	 * Whether the current user administers the application (a bcm_appadmin row of the application's number).
	 */
	public static boolean isManager(ApplicationTypeEnum app) {
		// A null application returns false without querying.
		return app != null && QueryServiceHelper.exists("bcm_appadmin", new QFilter("app", "=", app.getNumber())
				.and("user", "=", RequestContext.get().getCurrUserId()).toArray());
	}

	/**
	 * Model ids for which the current user skips the member write checks: the models the user administers
	 * (bcm_modelperm.modelpermentry.eusers).
	 */
	public static Set<Long> getLimitedModelListByUser() {
		// A set, so a model named in several entry rows appears once; empty when the user
		// administers none.
		Set<Long> modelIds = new HashSet<>();
		for (DynamicObject row : QueryServiceHelper.query("bcm_modelperm", "model.id",
				new QFilter("modelpermentry.eusers", "=", RequestContext.get().getCurrUserId()).toArray())) {
			modelIds.add(row.getLong("model.id"));
		}
		return modelIds;
	}
}
