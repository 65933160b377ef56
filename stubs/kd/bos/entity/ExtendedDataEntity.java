// Stand-in of the kd.bos platform API: a data entity handed to validators, with its index in the operation.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

	private final DynamicObject dataEntity;
	private final int dataEntityIndex;

	public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
		this.dataEntity = dataEntity;
		this.dataEntityIndex = dataEntityIndex;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public int getDataEntityIndex() {
		return dataEntityIndex;
	}

	public Object getBillPkId() {
		return dataEntity.getPkValue();
	}
}
