// Stand-in of the kd.bos platform API: common base of the property classes of this stand-in.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public abstract class EntityProp implements IDataEntityProperty {

	/** Storage kind of a property. VALUE is a column of a flat query row. */
	public enum Kind { PK, TEXT, MLTEXT, LONG, INT, BOOL, DATE, DECIMAL, REF, PARENT, REFID, SEQ, MULREF, ENTRY, VALUE }

	private final String name;
	private final String alias;
	private final Kind kind;
	private final String displayName;
	private DynamicObjectType parent;
	private int index;

	protected EntityProp(String name, String alias, Kind kind, String displayName) {
		this.name = name;
		this.alias = alias;
		this.kind = kind;
		this.displayName = displayName == null ? name : displayName;
	}

	public void bind(DynamicObjectType owner, int position) {
		this.parent = owner;
		this.index = position;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public String getTableGroup() {
		return null;
	}

	@Override
	public DynamicObjectType getParent() {
		return parent;
	}

	@Override
	public LocaleString getDisplayName() {
		return new LocaleString(displayName);
	}

	public Kind getKind() {
		return kind;
	}

	/** Position of the property in its type. */
	public int getIndex() {
		return index;
	}

	/** The referenced entity key of a reference, parent or multi-reference; null otherwise. */
	public String getRefEntity() {
		return null;
	}

	/** The row type of an entry or multi-reference; null otherwise. */
	public DynamicObjectType getItemType() {
		return null;
	}

	public boolean isCollection() {
		return kind == Kind.ENTRY || kind == Kind.MULREF;
	}

	public boolean isReference() {
		return kind == Kind.REF || kind == Kind.PARENT;
	}

	@Override
	public String toString() {
		return name;
	}
}
