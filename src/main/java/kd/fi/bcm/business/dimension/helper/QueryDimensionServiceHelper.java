package kd.fi.bcm.business.dimension.helper;

import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 维度查询
 */
public class QueryDimensionServiceHelper {

	/**
	 * bcm_dimension.id of the dimension with that number in the model, null when there is none.
	 */
	public static Long getDimIdByNumber(String dimNumber, String modelId) {
		// The model id arrives as text here and is converted before the lookup, which goes by
		// dimension number.
		return MemberReader.getDimensionIdByNum(LongUtil.toLong(modelId), dimNumber);
	}
}
