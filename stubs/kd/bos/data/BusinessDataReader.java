// Stand-in of the kd.bos platform API: reads data entities directly.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.DataStore;

public class BusinessDataReader {

	private BusinessDataReader() {
	}

	/** The stored object with every field, or null when there is none. */
	public static DynamicObject loadSingle(Object pk, MainEntityType type) {
		return DataStore.loadSingle(type, pk, null);
	}
}
