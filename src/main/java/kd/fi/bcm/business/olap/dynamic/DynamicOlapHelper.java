package kd.fi.bcm.business.olap.dynamic;

/**
 * 多维库的动态计算维度设置
 */
public class DynamicOlapHelper {

	public static void setDynamicDim(long modelId, String modelNumber, String dimNumber) {
		throw new UnsupportedOperationException("DynamicOlapHelper.setDynamicDim: implemented with its job");
	}

	public static void unSetDynamicDim(long modelId, String modelNumber, String dimNumber) {
		throw new UnsupportedOperationException("DynamicOlapHelper.unSetDynamicDim: implemented with its job");
	}
}
