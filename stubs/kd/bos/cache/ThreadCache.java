// Stand-in for the host platform's per-thread cache (kd.bos.cache).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

	private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

	public static boolean exists(String key) {
		return CACHE.get().containsKey(key);
	}

	public static Object get(String key) {
		return CACHE.get().get(key);
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(String key, Supplier<T> loader) {
		Map<String, Object> map = CACHE.get();
		if (!map.containsKey(key)) {
			map.put(key, loader.get());
		}
		return (T) map.get(key);
	}

	public static void put(String key, Object value) {
		CACHE.get().put(key, value);
	}

	public static void remove(String key) {
		CACHE.get().remove(key);
	}

	public static void clear() {
		CACHE.get().clear();
	}
}
