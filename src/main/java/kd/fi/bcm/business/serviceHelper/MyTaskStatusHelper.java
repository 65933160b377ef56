package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 我的任务状态记录
 */
public class MyTaskStatusHelper {

	/**
	 * 按任务配置（bcm_taskconfig）重建任务状态记录
	 */
	public static void refreshTaskStatusRecord(DynamicObject[] taskConfigs) {
		throw new UnsupportedOperationException("MyTaskStatusHelper.refreshTaskStatusRecord: implemented with its job");
	}

	/**
	 * 同上，行只带 id
	 */
	public static void refreshTaskStatusRecord(DynamicObjectCollection taskConfigRows) {
		throw new UnsupportedOperationException("MyTaskStatusHelper.refreshTaskStatusRecord: implemented with its job");
	}
}
