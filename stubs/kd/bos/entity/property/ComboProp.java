// Stand-in of the kd.bos platform API: a drop-down (combo) field, a text whose value is null while nothing is chosen.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {

	public ComboProp(String name, String alias, String displayName) {
		super(name, alias, Kind.TEXT, displayName);
	}
}
