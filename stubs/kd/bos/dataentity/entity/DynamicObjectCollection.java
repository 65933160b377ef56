// Stand-in of the kd.bos platform API: the rows of an entry, a multi-reference or a query; remembers whether it was modified.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private final transient DynamicObjectType rowType;
	private boolean modified;

	public DynamicObjectCollection() {
		this(null);
	}

	public DynamicObjectCollection(DynamicObjectType rowType) {
		this.rowType = rowType;
	}

	/** The type of the rows (null for a collection made with {@code new DynamicObjectCollection()}). */
	public DynamicObjectType getDynamicObjectType() {
		return rowType;
	}

	/** Appends and returns a new row of the collection's row type (an entry row gets seq = its position, from 1). */
	public DynamicObject addNew() {
		if (rowType == null) {
			throw new IllegalStateException("addNew on a collection without a row type");
		}
		DynamicObject row = new DynamicObject(rowType);
		if (rowType.getKind() == DynamicObjectType.Kind.ENTRY) {
			row.set("seq", size() + 1);
		}
		add(row);
		return row;
	}

	/** True once rows were added, removed or replaced. */
	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	@Override
	public boolean add(DynamicObject e) {
		modified = true;
		return super.add(e);
	}

	@Override
	public void add(int index, DynamicObject e) {
		modified = true;
		super.add(index, e);
	}

	@Override
	public boolean addAll(Collection<? extends DynamicObject> c) {
		modified = true;
		return super.addAll(c);
	}

	@Override
	public boolean addAll(int index, Collection<? extends DynamicObject> c) {
		modified = true;
		return super.addAll(index, c);
	}

	@Override
	public DynamicObject set(int index, DynamicObject e) {
		modified = true;
		return super.set(index, e);
	}

	@Override
	public DynamicObject remove(int index) {
		modified = true;
		return super.remove(index);
	}

	@Override
	public boolean remove(Object o) {
		modified = true;
		return super.remove(o);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		modified = true;
		return super.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		modified = true;
		return super.retainAll(c);
	}

	@Override
	public boolean removeIf(Predicate<? super DynamicObject> filter) {
		modified = true;
		return super.removeIf(filter);
	}

	@Override
	public void clear() {
		modified = true;
		super.clear();
	}
}
