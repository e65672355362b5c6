package mirevel.context;

import java.util.ArrayDeque;
import java.util.Deque;

import mirevel.core.DynObject;

/**
 * The current thread's scopes. enter pushes a new, empty scope under a parent container; what is
 * seeded goes into that scope only, so it never reaches the container that other threads share.
 */
public class Context {
	private static final ThreadLocal<Deque<DynObject>> scopes = ThreadLocal
			.withInitial(ArrayDeque::new);

	public static void enter(DynObject parent) {
		scopes.get().push(new DynObject(parent));
	}

	public static void exit() {
		scopes.get().pop();
	}

	public static <T> T getInstance(Class<T> type) {
		return scopes.get().peek().getInstance(type);
	}

	public static <T> void seed(Class<T> type, T instance) {
		scopes.get().peek().seed(type, instance);
	}
}
