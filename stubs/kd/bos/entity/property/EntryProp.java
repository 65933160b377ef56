// Stand-in of the kd.bos platform API: an entry collection; its rows live in table t_<entity>_<entry> (fentryid, fid, fseq, sub-fields).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends EntityProp {

	private final DynamicObjectType itemType;

	public EntryProp(String name, DynamicObjectType itemType, String displayName) {
		super(name, null, Kind.ENTRY, displayName);
		this.itemType = itemType;
	}

	@Override
	public DynamicObjectType getItemType() {
		return itemType;
	}
}
