// Stand-in of the kd.bos platform API: deep copy of a DynamicObject.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;

public class OrmUtils {

	private OrmUtils() {
	}

	/** A new (not stored) deep copy: own entry rows, shared references; with clearPrimaryKey its pks are 0. */
	public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKey) {
		return new CloneUtils(onlyDbProperty, clearPrimaryKey).clone(source.getDataEntityType(), source);
	}
}
