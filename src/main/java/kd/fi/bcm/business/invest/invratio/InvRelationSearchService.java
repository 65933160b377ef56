package kd.fi.bcm.business.invest.invratio;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;

/**
 * 持股关系查询
 */
public class InvRelationSearchService {

	/**
	 * Whether the current user holds the function permission item on the entity in this model: a model
	 * administrator holds every item, another user needs a bcm_funcperm row.
	 */
	public static boolean checkModelPermission(long modelId, String entity, String permItemId) {
		// The model list check comes first and short-circuits, so those users never reach
		// bcm_funcperm. Otherwise entity and permission item must both match.
		return MemberPermHelper.getLimitedModelListByUser().contains(modelId) || QueryServiceHelper.exists("bcm_funcperm",
				new QFilter("model", "=", modelId).and("user", "=", RequestContext.get().getCurrUserId())
						.and("entity", "=", entity).and("permitem", "=", permItemId).toArray());
	}
}
