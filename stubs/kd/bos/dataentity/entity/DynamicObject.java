// Stand-in of the kd.bos platform API: a row of an entity (or of an entry, a multi-reference, a query), typed by its DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntityProp;
import kd.bos.entity.property.EntityProp.Kind;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.impl.Values;

/**
 * Values are read and written by property name (case ignored), by position, or by a dotted path through references
 * ({@code model.number}); {@code <ref>_id} reads and writes a reference's id. Unset fields read as the platform's
 * defaults: "" for text, 0 for numbers, false for flags, null for dates and references, an empty collection for
 * entries. A reference can be set to an object or to its id. The object remembers which values were loaded or set:
 * a save writes only those.
 */
public class DynamicObject {

	/** Lazy states: nothing to load; only the pk is known (a reference set by id); the collections are not loaded yet. */
	public static final int LOADED = 0;
	public static final int LAZY_ROW = 1;
	public static final int LAZY_COLLECTIONS = 2;

	private final DynamicObjectType type;
	private final Object[] values;
	private final BitSet present = new BitSet();
	private boolean fromDatabase;
	private boolean changed;
	private int lazy = LOADED;

	public DynamicObject(DynamicObjectType type) {
		if (type == null) {
			throw new IllegalArgumentException("DynamicObject needs a type");
		}
		this.type = type;
		this.values = new Object[type.getProperties().size()];
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DataEntityState getDataEntityState() {
		return new DataEntityState(this);
	}

	public Object getPkValue() {
		EntityProp pk = type.getPkProp();
		if (pk == null) {
			EntityProp id = type.prop("id");
			return id == null ? null : values[id.getIndex()];
		}
		return value(pk);
	}

	// ---------------------------------------------------------------- get

	public Object get(String key) {
		EntityProp p = type.prop(key);
		if (p != null) {
			return value(p);
		}
		int dot = key == null ? -1 : key.indexOf('.');
		if (dot > 0) {
			EntityProp head = type.prop(key.substring(0, dot));
			if (head != null && head.isReference()) {
				DynamicObject ref = (DynamicObject) value(head);
				return ref == null ? null : ref.get(key.substring(dot + 1));
			}
		}
		throw noProperty(key);
	}

	public Object get(int index) {
		return value((EntityProp) type.getProperties().get(index));
	}

	public String getString(String key) {
		return Values.text(get(key));
	}

	public String getString(int index) {
		return Values.text(get(index));
	}

	public long getLong(String key) {
		return Values.toLong(get(key));
	}

	public int getInt(String key) {
		return Values.toInt(get(key));
	}

	public boolean getBoolean(String key) {
		return Values.toBool(get(key));
	}

	public Date getDate(String key) {
		return Values.toDate(get(key));
	}

	public BigDecimal getBigDecimal(String key) {
		BigDecimal d = Values.toDecimal(get(key));
		return d == null ? BigDecimal.ZERO : d;
	}

	public DynamicObject getDynamicObject(String key) {
		Object v = get(key);
		if (v == null || v instanceof DynamicObject) {
			return (DynamicObject) v;
		}
		throw new IllegalStateException(type.getName() + "." + key + " holds " + v.getClass().getSimpleName()
				+ " " + v + ", not a DynamicObject");
	}

	public DynamicObjectCollection getDynamicObjectCollection(String key) {
		Object v = get(key);
		if (v == null || v instanceof DynamicObjectCollection) {
			return (DynamicObjectCollection) v;
		}
		throw new IllegalStateException(type.getName() + "." + key + " is not an entry or multi-reference");
	}

	// ---------------------------------------------------------------- set

	public void set(String key, Object value) {
		EntityProp p = type.prop(key);
		if (p == null) {
			throw noProperty(key);
		}
		setValue(p, value);
	}

	private void setValue(EntityProp p, Object value) {
		if (p.getKind() == Kind.REFID) {
			p = ((FieldProp) p).getReference();
		}
		int i = p.getIndex();
		Object old = values[i];
		Object nv = convert(p, value);
		if (p.isCollection() || !same(p, old, nv)) {
			changed = true;
		}
		values[i] = nv;
		present.set(i);
	}

	private static boolean same(EntityProp p, Object a, Object b) {
		if (p.isReference()) {
			return Values.toLong(a) == Values.toLong(b);
		}
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		return Objects.equals(a, b);
	}

	private Object convert(EntityProp p, Object v) {
		switch (p.getKind()) {
		case VALUE:
			return v;
		case PK:
		case LONG:
			return v == null ? null : Values.toLong(v);
		case INT:
		case SEQ:
			return v == null ? null : Values.toInt(v);
		case BOOL:
			return v == null ? null : Values.toBool(v);
		case DECIMAL:
			return Values.toDecimal(v);
		case DATE:
			return Values.toDate(v);
		case TEXT:
			return Values.text(v);
		case MLTEXT:
			if (v == null) {
				return null;
			}
			if (v instanceof LocaleString) {
				return new OrmLocaleValue((LocaleString) v);
			}
			return new OrmLocaleValue(Values.text(v));
		case REF:
		case PARENT:
			return toReference(p, v);
		case ENTRY:
		case MULREF:
			return toCollection(p, v);
		default:
			throw new IllegalStateException("Cannot set " + p.getName());
		}
	}

	private static DynamicObject toReference(EntityProp p, Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof DynamicObject) {
			DynamicObject d = (DynamicObject) v;
			if (d.type.getKind() == DynamicObjectType.Kind.MAIN && d.type.getName().equalsIgnoreCase(p.getRefEntity())) {
				return d;
			}
			v = d.getPkValue();
		}
		long id = Values.toLong(v);
		return id == 0L ? null : DataStore.reference(p.getRefEntity(), id);
	}

	private static DynamicObjectCollection toCollection(EntityProp p, Object v) {
		DynamicObjectCollection target = new DynamicObjectCollection(p.getItemType());
		if (v == null) {
			return target;
		}
		if (!(v instanceof Collection)) {
			throw new IllegalArgumentException(p.getName() + " takes a DynamicObjectCollection, not " + v.getClass().getSimpleName());
		}
		for (Object row : (Collection<?>) v) {
			target.add(adopt((DynamicObject) row, p.getItemType()));
		}
		return target;
	}

	/** The row itself if it has the item type, else a copy of it with that type (values copied by name). */
	public static DynamicObject adopt(DynamicObject row, DynamicObjectType itemType) {
		if (row.type == itemType) {
			return row;
		}
		DynamicObject copy = new DynamicObject(itemType);
		for (IDataEntityProperty tp : itemType.getProperties()) {
			EntityProp target = (EntityProp) tp;
			if (target.getKind() == Kind.REFID) {
				continue;
			}
			EntityProp source = row.type.prop(target.getName());
			if (source == null || source.getKind() == Kind.REFID) {
				continue;
			}
			Object v = row.values[source.getIndex()];
			if (v != null || row.present.get(source.getIndex())) {
				if (v instanceof DynamicObjectCollection) {
					v = CloneUtils.copyCollection((DynamicObjectCollection) v, false);
				}
				copy.setValue(target, v);
			}
		}
		copy.fromDatabase = false;
		return copy;
	}

	// ---------------------------------------------------------------- values and state

	private Object value(EntityProp p) {
		int i = p.getIndex();
		switch (p.getKind()) {
		case VALUE:
			return values[i];
		case PK:
			return values[i] == null ? Long.valueOf(0L) : values[i];
		case REFID: {
			DynamicObject ref = (DynamicObject) value(((FieldProp) p).getReference());
			return ref == null ? Long.valueOf(0L) : (Object) Values.toLong(ref.getPkValue());
		}
		default:
			break;
		}
		if (lazy != LOADED && !present.get(i)) {
			DataStore.fillLazy(this);
		}
		Object v = values[i];
		if (v != null) {
			return v;
		}
		switch (p.getKind()) {
		case TEXT:
			return p instanceof ComboProp ? null : "";
		case MLTEXT:
			values[i] = new OrmLocaleValue();
			return values[i];
		case LONG:
			return 0L;
		case INT:
		case SEQ:
			return 0;
		case BOOL:
			return Boolean.FALSE;
		case DECIMAL:
			return BigDecimal.ZERO;
		case ENTRY:
		case MULREF:
			values[i] = new DynamicObjectCollection(p.getItemType());
			return values[i];
		default:
			return null;
		}
	}

	private IllegalArgumentException noProperty(String key) {
		return new IllegalArgumentException("Entity " + type.getName() + " has no property \"" + key + "\"");
	}

	/** The stored value without defaults or lazy loading (for the storage layer). */
	public Object rawValue(IDataEntityProperty p) {
		return values[((EntityProp) p).getIndex()];
	}

	/** True when the value was loaded or set. */
	public boolean isPresent(IDataEntityProperty p) {
		return present.get(((EntityProp) p).getIndex());
	}

	/** Stores a value read from the database (marks it present, not changed). */
	public void loadValue(IDataEntityProperty p, Object v) {
		int i = ((EntityProp) p).getIndex();
		values[i] = v;
		present.set(i);
	}

	public boolean isFromDatabase() {
		if (lazy == LAZY_ROW) {
			DataStore.fillLazy(this);
		}
		return fromDatabase;
	}

	public boolean isChanged() {
		return changed || !isFromDatabase();
	}

	/** Called by the storage layer when it learns whether the row is stored. */
	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}

	/** Called by the storage layer after a load or a save: stored, and unchanged since. */
	public void markSaved() {
		this.fromDatabase = true;
		this.changed = false;
	}

	public int getLazy() {
		return lazy;
	}

	public void setLazy(int lazy) {
		this.lazy = lazy;
	}

	Object[] values() {
		return values;
	}

	BitSet present() {
		return present;
	}

	@Override
	public String toString() {
		return type.getName() + (type.getPkProp() != null ? "#" + values[type.getPkProp().getIndex()] : "");
	}
}
