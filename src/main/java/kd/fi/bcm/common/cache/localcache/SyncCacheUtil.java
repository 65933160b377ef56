package kd.fi.bcm.common.cache.localcache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 成员树的增量缓存：记录被删除的树节点 id，供增量刷新成员缓存时剔除
 */
public class SyncCacheUtil {

	private static final Map<String, Set<Long>> DELETED_TREE_IDS = new ConcurrentHashMap<>();

	/**
	 * Every member-tree table keeps its member cache incrementally.
	 */
	public static boolean isIncrementCache(String treeEntity) {
		// Any entity name ending in "membertree" counts, e.g. bcm_scenemembertree; null gives
		// false.
		return treeEntity != null && treeEntity.endsWith("membertree");
	}

	/**
	 * Records the tree ids of the model's dimension that are about to be deleted.
	 */
	public static void saveMemberCache(long modelId, long dimId, Set<Long> treeIds) {
		// Keyed "modelId_dimId"; ids accumulate across calls and are never removed here. A null
		// set throws.
		DELETED_TREE_IDS.computeIfAbsent(modelId + "_" + dimId, k -> ConcurrentHashMap.newKeySet()).addAll(treeIds);
	}
}
