/*
 * Operation names for logs; getName looks each name up by its resource key in fi-bcm-common on
 * every call, passing the stored text along.
 */
package kd.fi.bcm.common.enums.log;

import kd.bos.dataentity.resource.ResManager;

/**
 * 操作日志中的操作名称
 */
public enum OpItemEnum {

	ADD("新增", "OpItemEnum_0"),
	EDIT("修改", "OpItemEnum_1");

	private final String name;

	private final String resKey;

	OpItemEnum(String name, String resKey) {
		this.name = name;
		this.resKey = resKey;
	}

	public String getName() {
		return ResManager.loadKDString(name, resKey, "fi-bcm-common");
	}
}
