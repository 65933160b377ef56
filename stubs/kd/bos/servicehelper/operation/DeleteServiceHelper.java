// Stand-in of the kd.bos platform API: deletes rows with their entry and multi-reference rows.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

	private DeleteServiceHelper() {
	}

	/** Returns the number of deleted rows. */
	public static int delete(String entityName, QFilter[] filters) {
		return DataStore.delete(entityName, filters);
	}

	/** The pks may be Longs, Strings or the objects themselves; returns the number of deleted rows. */
	public static int delete(DynamicObjectType type, Object[] pks) {
		return DataStore.delete(type, pks);
	}
}
