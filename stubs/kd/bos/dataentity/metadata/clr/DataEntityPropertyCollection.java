// Stand-in of the kd.bos platform API: the ordered properties of a type, looked up by name ignoring case.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection implements Iterable<IDataEntityProperty> {

	private final List<IDataEntityProperty> list = new ArrayList<>();
	private final Map<String, IDataEntityProperty> byName = new HashMap<>();

	public void add(IDataEntityProperty property) {
		String key = property.getName().toLowerCase(Locale.ROOT);
		if (byName.containsKey(key)) {
			throw new IllegalArgumentException("Duplicate property " + property.getName());
		}
		byName.put(key, property);
		list.add(property);
	}

	/** The property with that name (case ignored), or null. */
	public IDataEntityProperty get(String name) {
		return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
	}

	public IDataEntityProperty get(int index) {
		return list.get(index);
	}

	public boolean containsKey(String name) {
		return get(name) != null;
	}

	public int size() {
		return list.size();
	}

	@Override
	public Iterator<IDataEntityProperty> iterator() {
		return java.util.Collections.unmodifiableList(list).iterator();
	}
}
