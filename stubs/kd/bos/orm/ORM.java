// Stand-in of the kd.bos platform API: object-relational access (new objects and flat queries).
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

public interface ORM {

	static ORM create() {
		return new ORM() {
		};
	}

	default DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
	}

	default DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return DataStore.query(entityName, selectFields, filters, null, 0);
	}

	/** The first flat row, or null. */
	default DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = DataStore.query(entityName, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}
}
