package kd.fi.bcm.opplugin.dimension;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 维度树节点查询
 */
public class DimensionUtil {

	/**
	 * Id, as a string, of the node with that number in the model's tree; null when there is none.
	 */
	public static String getParentid(String modelId, String treeEntity, String nodeNumber, String algoKey) {
		// modelId arrives as a string and is turned into a long for the filter. The node number
		// must match exactly.
		QFilter[] filters = {new QFilter("model", "=", LongUtil.toLong(modelId)), new QFilter("number", "=", nodeNumber)};
		DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, treeEntity, "id", filters, null);
		if (dcs == null || dcs.isEmpty()) {
			return null;
		}
		// No sort order is given, so if several nodes in the tree share the number, which id comes
		// back is not fixed.
		return dcs.get(0).getString("id");
	}
}
