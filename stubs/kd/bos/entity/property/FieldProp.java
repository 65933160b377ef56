// Stand-in of the kd.bos platform API: a plain field (text, number, flag, date, ...), or the "<ref>_id" companion of a reference.
package kd.bos.entity.property;

public class FieldProp extends EntityProp implements IFieldHandle {

	private final EntityProp reference;

	public FieldProp(String name, String alias, Kind kind, String displayName) {
		this(name, alias, kind, displayName, null);
	}

	/** For kind REFID: the reference whose id this companion reads and writes. */
	public FieldProp(String name, String alias, Kind kind, String displayName, EntityProp reference) {
		super(name, alias, kind, displayName);
		this.reference = reference;
	}

	/** The reference of a "<ref>_id" companion; null otherwise. */
	public EntityProp getReference() {
		return reference;
	}
}
