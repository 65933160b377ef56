// Stand-in of the kd.bos platform API: the type of a DynamicObject (an entity, an entry row, a multi-reference item row or a query row).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntityProp;

public class DynamicObjectType {

	/** What rows of this type are: an entity, an entry row, a multi-reference item row, or a flat query row. */
	public enum Kind { MAIN, ENTRY, MULREF, ROW }

	private final String name;
	private final String alias;
	private final Kind kind;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
	private EntityProp primaryKey;
	private String ownerColumn = "fid";

	public DynamicObjectType(String name, String alias, Kind kind) {
		this.name = name;
		this.alias = alias;
		this.kind = kind;
	}

	/** The entity key (the entry key for an entry-row type). */
	public String getName() {
		return name;
	}

	/** The table name, e.g. {@code t_bcm_model}; null for query rows. */
	public String getAlias() {
		return alias;
	}

	/** The column of an entry or item row that holds its owner's id: fid, or the owner reference of another entity. */
	public String getOwnerColumn() {
		return ownerColumn;
	}

	/** For an entry whose rows are another entity's rows; used when the metadata is built. */
	public void setOwnerColumn(String ownerColumn) {
		this.ownerColumn = ownerColumn;
	}

	public Kind getKind() {
		return kind;
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	/** The primary-key property, or null for query rows. */
	public IDataEntityProperty getPrimaryKey() {
		return primaryKey;
	}

	public EntityProp getPkProp() {
		return primaryKey;
	}

	/** Appends a property; used when the metadata is built. */
	public void addProperty(EntityProp property) {
		property.bind(this, properties.size());
		properties.add(property);
		if (property.getKind() == EntityProp.Kind.PK) {
			primaryKey = property;
		}
	}

	/** The property with that name (case ignored), or null. */
	public EntityProp prop(String propertyName) {
		return (EntityProp) properties.get(propertyName);
	}

	@Override
	public String toString() {
		return name;
	}
}
