/*
 * Reads model, dimension and member-tree rows through ORM queries filtered by id or number;
 * lookups return null, and existence checks false, when no row matches. Only getDimensionDynById
 * caches, keeping the loaded row in the global CommonCache so later reads by that id skip the
 * database until the key is invalidated.
 */
package kd.fi.bcm.common.cache;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 体系与维度元数据的读取
 */
public class MemberReader {

	/**
	 * Public so the entry can be invalidated with the same key, DIM_DYN_KEY + dimId.
	 */
	public static final String DIM_DYN_KEY = "getDimensionDynById-";

	/**
	 * bcm_model.number of the model, null when there is none.
	 */
	public static String findModelNumberById(long modelId) {
		DynamicObject row = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter("id", "=", modelId).toArray());
		return row == null ? null : row.getString("number");
	}

	/**
	 * Reverse of findModelNumberById; null when no model has that number.
	 */
	public static Long findModelIdByNum(String modelNumber) {
		DynamicObject row = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("number", "=", modelNumber).toArray());
		return row == null ? null : row.getLong("id");
	}

	/**
	 * The model's begin date (bcm_model.begindate).
	 */
	public static Date findModelBeginDate(String modelNumber) {
		DynamicObject row = QueryServiceHelper.queryOne("bcm_model", "begindate", new QFilter("number", "=", modelNumber).toArray());
		return row == null ? null : row.getDate("begindate");
	}

	/**
	 * Scenario member of the model by number; null when the number is unknown.
	 */
	public static IDNumberTreeNode findScenaMemberByNum(String modelNumber, String sceneNumber) {
		return findNode("bcm_scenemembertree", new QFilter("model.number", "=", modelNumber).and("number", "=", sceneNumber));
	}

	/**
	 * Looks up by member id but only within the named model's currency tree; null when the id is
	 * in another model.
	 */
	public static IDNumberTreeNode findCurrencyMemberById(String modelNumber, long currencyMemberId) {
		return findNode("bcm_currencymembertree", new QFilter("model.number", "=", modelNumber).and("id", "=", currencyMemberId));
	}

	/**
	 * bcm_dimension.id of the dimension with that number in the model, null when there is none.
	 */
	public static Long getDimensionIdByNum(long modelId, String dimNumber) {
		DynamicObject row = QueryServiceHelper.queryOne("bcm_dimension", "id",
				new QFilter("model", "=", modelId).and("number", "=", dimNumber).toArray());
		return row == null ? null : row.getLong("id");
	}

	/**
	 * Goes through the cached dimension row, so repeated calls reach the database once per id.
	 */
	public static String getDimensionNumById(long dimId) {
		DynamicObject dim = getDimensionDynById(dimId);
		return dim == null ? null : dim.getString("number");
	}

	/**
	 * The bcm_dimension row, kept in the common cache under "getDimensionDynById-"+dimId until that key
	 * is invalidated.
	 */
	public static DynamicObject getDimensionDynById(long dimId) {
		CommonCache cache = GlobalCacheServiceHelper.getCommonCache();
		DynamicObject dim = cache.get(DIM_DYN_KEY + dimId);
		// A miss loads the row; a null result is not cached, so an unknown id is queried again on
		// each call.
		if (dim == null) {
			// Only these fields are loaded; the cached object carries no others.
			dim = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,model,membermodel,issysdimension",
					new QFilter("id", "=", dimId).toArray());
			if (dim != null) {
				cache.put(DIM_DYN_KEY + dimId, dim);
			}
		}
		return dim;
	}

	/**
	 * Existence is a query on bcm_dimension by model and the AuditTrail number; it does not use
	 * the cache.
	 */
	public static boolean isExistAuditTrailDimension(long modelId) {
		return getDimensionIdByNum(modelId, DimTypesEnum.AUDITTRAIL.getNumber()) != null;
	}

	/**
	 * Same check for the ChangeType dimension.
	 */
	public static boolean isExistChangeTypeDimension(long modelId) {
		return getDimensionIdByNum(modelId, DimTypesEnum.CHANGETYPE.getNumber()) != null;
	}

	/**
	 * Shared by the scenario and currency lookups: reads id and number of the matching row into a
	 * node, or returns null.
	 */
	private static IDNumberTreeNode findNode(String treeEntity, QFilter filter) {
		DynamicObject row = QueryServiceHelper.queryOne(treeEntity, "id,number", filter.toArray());
		return row == null ? null : new IDNumberTreeNode(row.getLong("id"), row.getString("number"));
	}
}
