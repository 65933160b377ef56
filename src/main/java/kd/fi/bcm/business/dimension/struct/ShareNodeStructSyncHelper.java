/*
 * After new members are saved, mirrors each one under every share copy of its parent, so shared
 * subtrees keep the same children as their source node. For each member that has a parent, it
 * loads the parent's copies (rows whose copyfrom is the parent) and keeps those that are shared or
 * sit under a share-storage parent. Copies that already hold a child with the member's number are
 * skipped. All new copies, and the parent copies that stop being leaves, are saved together in one
 * call at the end.
 */
package kd.fi.bcm.business.dimension.struct;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 共享节点结构同步
 */
public class ShareNodeStructSyncHelper {

	/**
	 * 新增成员后，其父节点的每个共享副本（copyfrom 为父节点）下补一个该成员的共享副本（copyfrom 为该成员），
	 * 副本不再是叶子；只补在开启了共享的共享节点及其下的副本中，未开启共享的共享节点下没有副本
	 */
	public static void optimizeResyncShareNodeStructure(List<DynamicObject> newMembers, long modelId, long dimId) {
		List<DynamicObject> saves = new ArrayList<>();
		for (DynamicObject member : newMembers) {
			String tree = member.getDataEntityType().getName();
			long parentId = member.getLong("parent.id");
			// A root member (parent id 0) has no parent copies to extend.
			if (parentId == 0L) {
				continue;
			}
			DynamicObject stored = null;
			for (DynamicObject parentCopy : BusinessDataServiceHelper.load(tree, "id,longnumber,level,isleaf,share,parent.storagetype",
					new QFilter("model", "=", modelId).and("dimension", "=", dimId).and("copyfrom", "=", parentId).toArray())) {
				if (!"1".equals(parentCopy.getString("share"))
						&& !StorageTypeEnum.SHARE.index.equals(parentCopy.getString("parent.storagetype"))) {
					continue;
				}
				// Matching by number keeps a repeated call from adding a second copy under the
				// same parent copy.
				if (QueryServiceHelper.exists(tree, new QFilter("parent", "=", parentCopy.getLong("id"))
						.and("number", "=", member.getString("number")).toArray())) {
					continue;
				}
				// The full member is loaded at most once per member, and only when some parent
				// copy needs a copy of it.
				if (stored == null) {
					stored = BusinessDataServiceHelper.loadSingle(member.getPkValue(), tree);
				}
				saves.add(QueryTreenodeHelper.newShareCopy(stored, stored.getLong("id"), parentCopy.getLong("id"),
						parentCopy.getString("longnumber"), parentCopy.getInt("level")));
				// A parent copy that gains its first child must be saved again as a non-leaf.
				if (parentCopy.getBoolean("isleaf")) {
					parentCopy.set("isleaf", false);
					saves.add(parentCopy);
				}
			}
		}
		if (!saves.isEmpty()) {
			SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
		}
	}
}
