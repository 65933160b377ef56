/*
 * Switches the dynamic-calculation flag of one dimension in the model's cube on or off, addressing
 * both cube and dimension by their numbers.
 */
package kd.fi.bcm.business.olap.dynamic;

import kd.bos.olap.OlapServer;

/**
 * 多维库的动态计算维度设置
 */
public class DynamicOlapHelper {

	public static void setDynamicDim(long modelId, String modelNumber, String dimNumber) {
		OlapServer.setDimensionDynamic(modelNumber, dimNumber, true);
	}

	public static void unSetDynamicDim(long modelId, String modelNumber, String dimNumber) {
		OlapServer.setDimensionDynamic(modelNumber, dimNumber, false);
	}
}
