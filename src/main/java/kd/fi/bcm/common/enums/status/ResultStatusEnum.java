/*
 * Operation results for logs; getName resolves the text by resource key in fi-bcm-common each time
 * it is called.
 */
package kd.fi.bcm.common.enums.status;

import kd.bos.dataentity.resource.ResManager;

/**
 * 操作结果
 */
public enum ResultStatusEnum {

	SUCCESS("成功", "ResultStatusEnum_0");

	private final String name;

	private final String resKey;

	ResultStatusEnum(String name, String resKey) {
		this.name = name;
		this.resKey = resKey;
	}

	public String getName() {
		return ResManager.loadKDString(name, resKey, "fi-bcm-common");
	}
}
