package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 多维库预置成员
 */
public class OlapPresetHelper {

	/**
	 * 与实体成员一同在多维库中创建的派生实体成员的编码
	 */
	public static String getDeriveNum(DynamicObject entityTree, String parentNumber) {
		throw new UnsupportedOperationException("OlapPresetHelper.getDeriveNum: implemented with its job");
	}
}
