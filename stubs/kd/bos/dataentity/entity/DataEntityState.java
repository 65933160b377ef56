// Stand-in of the kd.bos platform API: the persistence state of a DynamicObject.
package kd.bos.dataentity.entity;

public class DataEntityState {

	private final DynamicObject owner;

	DataEntityState(DynamicObject owner) {
		this.owner = owner;
	}

	/** True when the object was loaded from (or already written to) the database. */
	public boolean getFromDatabase() {
		return owner.isFromDatabase();
	}

	/** True for a new object, or when a value was set to something different since it was loaded. */
	public boolean isChanged() {
		return owner.isChanged();
	}
}
