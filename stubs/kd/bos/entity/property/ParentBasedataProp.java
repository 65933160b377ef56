// Stand-in of the kd.bos platform API: the reference of a tree row to its parent row of the same entity (column fparentid).
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {

	public ParentBasedataProp(String name, String alias, String refEntity, String displayName) {
		super(name, alias, Kind.PARENT, refEntity, displayName);
	}

	/** The delimiter of long numbers in this stand-in's trees with a parent property. */
	public String getLongNumberDLM() {
		return ".";
	}
}
