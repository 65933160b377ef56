// Stand-in of the kd.bos platform API: entity types, loaded once from the classpath resources metadata/entity/<key>.txt.
package kd.bos.entity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.MetadataLoader;

public class EntityMetadataCache {

	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

	private EntityMetadataCache() {
	}

	/** The entity's type; an unknown entity fails with IllegalArgumentException. */
	public static MainEntityType getDataEntityType(String entityName) {
		if (entityName == null) {
			throw new IllegalArgumentException("Entity name is null");
		}
		return TYPES.computeIfAbsent(entityName, MetadataLoader::load);
	}

	/** The entity's type (this stand-in does not narrow it to the given fields; every field stays readable). */
	public static DynamicObjectType getSubDataEntityType(String entityName, List<String> fieldKeys) {
		MainEntityType type = getDataEntityType(entityName);
		for (String key : fieldKeys) {
			if (!"id".equalsIgnoreCase(key) && type.prop(key) == null) {
				throw new IllegalArgumentException("Entity " + entityName + " has no field " + key);
			}
		}
		return type;
	}
}
