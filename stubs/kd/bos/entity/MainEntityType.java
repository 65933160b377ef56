// Stand-in of the kd.bos platform API: the type of an entity, built from src/main/resources/metadata/entity/<key>.txt.
package kd.bos.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntityProp;

public class MainEntityType extends DynamicObjectType {

	private final String displayName;

	public MainEntityType(String name, String displayName) {
		super(name, "t_" + name, Kind.MAIN);
		this.displayName = displayName == null ? name : displayName;
	}

	public LocaleString getDisplayName() {
		return new LocaleString(displayName);
	}

	/**
	 * Every field by name: the pk, the fields, entries and multi-references, and the fields of the entries
	 * (the "<ref>_id" companions and the entry rows' pk and seq are left out).
	 */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
		for (IDataEntityProperty p : getProperties()) {
			EntityProp prop = (EntityProp) p;
			if (prop.getKind() != EntityProp.Kind.REFID) {
				all.put(prop.getName(), prop);
			}
		}
		for (IDataEntityProperty p : getProperties()) {
			EntityProp prop = (EntityProp) p;
			if (prop.getKind() == EntityProp.Kind.ENTRY) {
				for (IDataEntityProperty s : prop.getItemType().getProperties()) {
					EntityProp sub = (EntityProp) s;
					EntityProp.Kind k = sub.getKind();
					if (k != EntityProp.Kind.REFID && k != EntityProp.Kind.PK && k != EntityProp.Kind.SEQ) {
						all.putIfAbsent(sub.getName(), sub);
					}
				}
			}
		}
		return Collections.unmodifiableMap(all);
	}
}
