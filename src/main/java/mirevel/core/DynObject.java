package mirevel.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A container of instances by type. What is not seeded here is asked of the parent. Job threads
 * share one application's container, so the map is thread-safe.
 */
public class DynObject {
	private final DynObject parent;
	private final Map<Class<?>, Object> instances = new ConcurrentHashMap<Class<?>, Object>();

	public DynObject(DynObject parent) {
		this.parent = parent;
	}

	public <T> T getInstance(Class<T> type) {
		Object instance = instances.get(type);
		if (instance == null && parent != null) {
			return parent.getInstance(type);
		}
		return type.cast(instance);
	}

	public <T> void seed(Class<T> type, T instance) {
		instances.put(type, instance);
	}
}
