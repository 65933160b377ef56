package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织币别
 */
public class OrgCurrencyServiceHelper {

	/**
	 * The currency member (bcm_currencymembertree) of the org's model with the number of the org's currency; throws
	 * when there is none. The org keeps its latest currency in {@code currency} (its change records carry no
	 * period), so that one holds for every year and period.
	 */
	public static DynamicObject getCurrencyDynByIdThrow(long orgId, long yearId, long periodId) {
		DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "number,model.id,currency.number",
				new QFilter("id", "=", orgId).toArray());
		// The currency is matched by number within the org's own model, not by id.
		DynamicObject cy = org == null ? null : QueryServiceHelper.queryOne("bcm_currencymembertree", "id,number",
				new QFilter("model", "=", org.getLong("model.id")).and("number", "=", org.getString("currency.number"))
						.toArray());
		// A missing org and a missing currency member throw the same message; for a missing org it
		// shows the id.
		if (cy == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("组织%s没有本位币。",
					"OrgCurrencyServiceHelper_0", "fi-bcm-business"), org == null ? orgId : org.getString("number")));
		}
		return cy;
	}
}
