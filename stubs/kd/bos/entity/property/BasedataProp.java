// Stand-in of the kd.bos platform API: a basedata reference (column f<field>id holds the referenced id, 0 for none).
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {

	private final String refEntity;

	public BasedataProp(String name, String alias, String refEntity, String displayName) {
		this(name, alias, Kind.REF, refEntity, displayName);
	}

	protected BasedataProp(String name, String alias, Kind kind, String refEntity, String displayName) {
		super(name, alias, kind, displayName);
		this.refEntity = refEntity;
	}

	@Override
	public String getRefEntity() {
		return refEntity;
	}
}
