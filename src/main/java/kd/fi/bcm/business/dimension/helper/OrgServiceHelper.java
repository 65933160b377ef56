package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.PairList;

/**
 * 组织（实体维度成员）查询
 */
public class OrgServiceHelper {

	/**
	 * The exchange-rate orgs of the model (bcm_entitymembertree rows flagged isexchangerate), as pairs of
	 * org number and tree id, in dseq order.
	 */
	public static PairList<String, Object> getAllRateOrgPairList(long modelId) {
		PairList<String, Object> pairs = new PairList<>();
		for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree", "id,number",
				new QFilter("model", "=", modelId).and("isexchangerate", "=", Boolean.TRUE).toArray(), "dseq")) {
			// Tree ids are stored as Long values. A model with no flagged org gives an empty list,
			// not null.
			pairs.addPair(row.getString("number"), row.getLong("id"));
		}
		return pairs;
	}
}
