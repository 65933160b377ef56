// Stand-in of the kd.bos platform API: the primary-key property (a long; 0 means "no pk yet").
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {

	public PKFieldProp(String name, String alias) {
		super(name, alias, Kind.PK, name);
	}

	public ValueComparator getValueComparator() {
		return new ValueComparator();
	}

	/** Tells the empty pk apart. */
	public static class ValueComparator {

		/** True when the value is an empty pk: null, 0, or a blank or zero string. */
		public boolean compareValue(Object value) {
			if (value == null) {
				return true;
			}
			if (value instanceof Number) {
				return ((Number) value).longValue() == 0L;
			}
			String s = value.toString().trim();
			return s.isEmpty() || "0".equals(s);
		}
	}
}
