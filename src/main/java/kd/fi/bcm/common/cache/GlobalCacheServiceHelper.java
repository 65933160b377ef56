/*
 * Exposes one process-wide CommonCache instance shared by every caller.
 */
package kd.fi.bcm.common.cache;

/**
 * 全局缓存入口
 */
public class GlobalCacheServiceHelper {

	private static final CommonCache COMMON_CACHE = new CommonCache();

	public static CommonCache getCommonCache() {
		return COMMON_CACHE;
	}
}
