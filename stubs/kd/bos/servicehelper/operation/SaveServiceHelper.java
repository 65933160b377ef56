// Stand-in of the kd.bos platform API: saves data entities (insert new rows, update stored ones with the values loaded or set).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.DataStore;

public class SaveServiceHelper {

	private SaveServiceHelper() {
	}

	/** Returns the saved objects themselves (pks assigned). */
	public static Object[] save(DynamicObject[] dataEntities) {
		return DataStore.save(dataEntities);
	}

	/**
	 * The type argument is ignored here; each object's own type decides where it is saved.
	 */
	public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
		return DataStore.save(dataEntities);
	}

	public static void update(DynamicObject... dataEntities) {
		DataStore.save(dataEntities);
	}
}
