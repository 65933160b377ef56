/*
 * Builds the number of the derived entity member that is created in the OLAP store together with
 * an entity member.
 */
package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 多维库预置成员
 */
public class OlapPresetHelper {

	/**
	 * 与实体成员一同在多维库中创建的派生实体成员的编码：上级编码与成员编码以 "_" 连接（无上级时为成员编码前加 "_"），
	 * 即成员在该上级下的数据所在的成员。
	 */
	public static String getDeriveNum(DynamicObject entityTree, String parentNumber) {
		return (parentNumber == null ? "" : parentNumber) + "_" + entityTree.getString("number");
	}
}
