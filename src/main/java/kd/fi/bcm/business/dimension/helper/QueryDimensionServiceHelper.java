package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 维度查询
 */
public class QueryDimensionServiceHelper {

	/**
	 * bcm_dimension.id of the dimension with that number in the model, null when there is none.
	 */
	public static Long getDimIdByNumber(String dimNumber, String modelId) {
		DynamicObject row = QueryServiceHelper.queryOne("bcm_dimension", "id",
				new QFilter("model", "=", LongUtil.toLong(modelId)).and("number", "=", dimNumber).toArray());
		return row == null ? null : row.getLong("id");
	}
}
