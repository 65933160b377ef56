// Stand-in of the kd.bos platform API: deep copy of a DynamicObject (own entry rows; references shared).
package kd.bos.dataentity.entity;

import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntityProp;
import kd.bos.orm.impl.DataStore;

public class CloneUtils {

	private final boolean clearPrimaryKey;

	/** {@code onlyDbProperty} has no effect here: every property of this stand-in is stored. */
	public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKey) {
		this.clearPrimaryKey = clearPrimaryKey;
	}

	/** A new (not stored) copy; with clearPrimaryKey its pk and its rows' pks are 0. */
	public Object clone(DynamicObjectType type, DynamicObject source) {
		return copy(source, clearPrimaryKey);
	}

	static DynamicObject copy(DynamicObject src, boolean clearPk) {
		if (src.getLazy() != DynamicObject.LOADED) {
			DataStore.fillLazy(src);
		}
		DynamicObjectType type = src.getDataEntityType();
		DynamicObject copy = new DynamicObject(type);
		Object[] from = src.values();
		Object[] to = copy.values();
		for (IDataEntityProperty ip : type.getProperties()) {
			EntityProp p = (EntityProp) ip;
			int i = p.getIndex();
			Object v = from[i];
			if (p.getKind() == EntityProp.Kind.PK && clearPk) {
				continue;
			}
			if (v instanceof DynamicObjectCollection) {
				v = copyCollection((DynamicObjectCollection) v, clearPk);
			} else if (v instanceof OrmLocaleValue) {
				v = new OrmLocaleValue((OrmLocaleValue) v);
			} else if (v instanceof Date) {
				v = new Date(((Date) v).getTime());
			}
			to[i] = v;
			if (src.present().get(i)) {
				copy.present().set(i);
			}
		}
		copy.setFromDatabase(false);
		return copy;
	}

	static DynamicObjectCollection copyCollection(DynamicObjectCollection rows, boolean clearPk) {
		DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType());
		for (DynamicObject row : rows) {
			copy.add(copy(row, clearPk));
		}
		return copy;
	}
}
