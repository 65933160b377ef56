/*
 * Returns the same CommonCache instance as GlobalCacheServiceHelper, so entries put through either
 * are visible to both.
 */
package kd.fi.bcm.common.cache.factory;

import kd.fi.bcm.common.cache.CommonCache;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * 缓存工厂：公共缓存与全局缓存是同一个
 */
public class CacheGenFactory {

	public static CommonCache getCommonCache() {
		return GlobalCacheServiceHelper.getCommonCache();
	}
}
