package kd.fi.bcm.business.integration.mapping;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展体系的集成方案：预置维度与映射数据
 */
public class ExtendDim4ISSchemeService {

	private final DynamicObject scheme;

	public ExtendDim4ISSchemeService(DynamicObject scheme) {
		this.scheme = scheme;
	}

	public void insertDimPerData() {
		throw new UnsupportedOperationException("ExtendDim4ISSchemeService.insertDimPerData: implemented with its job");
	}
}
