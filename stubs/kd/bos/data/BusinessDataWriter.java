// Stand-in of the kd.bos platform API: writes data entities directly.
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataWriter {

	private BusinessDataWriter() {
	}

	/** Inserts or updates; returns the saved objects themselves. */
	public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
		return DataStore.save(dataEntities);
	}

	public static void update(DynamicObjectType type, DynamicObject[] dataEntities) {
		DataStore.save(dataEntities);
	}

	/** Deletes by pks or by the objects themselves. */
	public static void delete(DynamicObjectType type, Object[] pksOrObjects) {
		DataStore.delete(type, pksOrObjects);
	}

	public static void delete(String entityName, QFilter[] filters) {
		DataStore.delete(entityName, filters);
	}
}
