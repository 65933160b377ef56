/*
 * Keeps objects by string key in a ConcurrentHashMap until invalidated; null keys or values throw,
 * and get casts unchecked to the caller's type.
 */
package kd.fi.bcm.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 公共缓存：进程内的键值缓存，按键失效
 */
public class CommonCache {

	private final Map<String, Object> values = new ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		return (T) values.get(key);
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public void invalidateByKey(String key) {
		values.remove(key);
	}
}
