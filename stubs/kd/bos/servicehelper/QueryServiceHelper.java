// Stand-in of the kd.bos platform API: queries giving flat rows keyed by the select strings (dotted paths included).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Select strings: comma-separated fields, dotted paths through references ({@code model.number}), entry fields
 * ({@code entryentity.x}: one row per entry row), a reference named plainly gives its id, {@code "x as y"} gives key y,
 * an empty select gives every field. Rows are read by key or by select position.
 */
public class QueryServiceHelper {

	private QueryServiceHelper() {
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return DataStore.query(entityName, selectFields, filters, null, 0);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
		return DataStore.query(entityName, selectFields, filters, orderBy, 0);
	}

	/** The algo key only names the query on the platform; it has no effect here. */
	public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBy) {
		return DataStore.query(entityName, selectFields, filters, orderBy, 0);
	}

	/** The first row, or null. */
	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = DataStore.query(entityName, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Whether a row with this pk (Long, long, String, ...) is stored. */
	public static boolean exists(String entityName, Object pk) {
		return DataStore.exists(entityName, pk);
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return DataStore.exists(entityName, filters);
	}
}
