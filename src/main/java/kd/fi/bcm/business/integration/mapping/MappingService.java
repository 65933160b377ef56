package kd.fi.bcm.business.integration.mapping;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 集成方案的预置维度映射数据
 */
public class MappingService {

	private final DynamicObject scheme;
	private final boolean flag;

	public MappingService(DynamicObject scheme, boolean flag) {
		this.scheme = scheme;
		this.flag = flag;
	}

	public void insertDimPreData() {
		throw new UnsupportedOperationException("MappingService.insertDimPreData: implemented with its job");
	}
}
