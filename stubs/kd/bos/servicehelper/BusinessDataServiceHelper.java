// Stand-in of the kd.bos platform API: loads full DynamicObjects (references as objects with their fields), saves and deletes.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * A load fills the selected fields (the pk always; whole entries and multi-references by name; entry fields as
 * {@code entry.field}); fields not selected read as defaults and are not written back by a save.
 */
public class BusinessDataServiceHelper {

	private BusinessDataServiceHelper() {
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return DataStore.load(entityName, selectProperties, filters, null, 0);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		return DataStore.load(entityName, selectProperties, filters, orderBy, 0);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
		return DataStore.load(entityName, selectProperties, filters, orderBy, top);
	}

	/** The stored objects of these pks with every field, in the order of the pks. */
	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		return DataStore.loadByPks(type, pks, null);
	}

	/** The stored object with every field, or null when there is none. */
	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return DataStore.loadSingle(type, pk, null);
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return DataStore.loadSingle(EntityMetadataCache.getDataEntityType(entityName), pk, null);
	}

	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		return DataStore.loadSingle(EntityMetadataCache.getDataEntityType(entityName), pk, selectProperties);
	}

	/** The first match, or null. */
	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		DynamicObject[] objs = DataStore.load(entityName, selectProperties, filters, null, 1);
		return objs.length == 0 ? null : objs[0];
	}

	/** Matches keyed by pk, with every field. */
	public static Map<Object, DynamicObject> loadFromCache(MainEntityType type, QFilter[] filters) {
		return byPk(DataStore.load(type.getName(), null, filters, null, 0));
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
		return byPk(DataStore.load(entityName, selectFields, filters, null, 0));
	}

	/** A new object of the entity: pk 0, every field at its default. */
	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
	}

	/**
	 * The type argument is ignored here; each object's own type decides where it is saved.
	 */
	public static Object[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
		return DataStore.save(dataEntities);
	}

	public static void delete(DynamicObjectType type, Object[] pks) {
		DataStore.delete(type, pks);
	}

	private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject d : objs) {
			map.put(d.getPkValue(), d);
		}
		return map;
	}
}
