package kd.fi.bcm.business.invest.invratio;

/**
 * 持股关系查询
 */
public class InvRelationSearchService {

	/**
	 * Whether the current user holds the function permission item on the entity in this model.
	 */
	public static boolean checkModelPermission(long modelId, String entity, String permItemId) {
		throw new UnsupportedOperationException("InvRelationSearchService.checkModelPermission: implemented with its job");
	}
}
