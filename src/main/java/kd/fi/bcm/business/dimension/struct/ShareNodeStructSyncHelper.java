package kd.fi.bcm.business.dimension.struct;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 共享节点结构同步
 */
public class ShareNodeStructSyncHelper {

	/**
	 * 新增成员后，把其共享副本（及其父节点的共享副本）的下级结构同步为新结构
	 */
	public static void optimizeResyncShareNodeStructure(List<DynamicObject> newMembers, long modelId, long dimId) {
		throw new UnsupportedOperationException(
				"ShareNodeStructSyncHelper.optimizeResyncShareNodeStructure: implemented with its job");
	}
}
