// Stand-in of the kd.bos platform API: a multi-basedata field; its items live in table t_<entity>_<field> (fpkid, fid, fbasedataid).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntityProp {

	private final String refEntity;
	private final DynamicObjectType itemType;

	public MulBasedataProp(String name, String refEntity, DynamicObjectType itemType, String displayName) {
		super(name, null, Kind.MULREF, displayName);
		this.refEntity = refEntity;
		this.itemType = itemType;
	}

	@Override
	public String getRefEntity() {
		return refEntity;
	}

	@Override
	public DynamicObjectType getItemType() {
		return itemType;
	}
}
