/*
 * Static shortcuts to the ILog found from the current thread's innermost Context scope upward;
 * seed needs Context.enter to have run first.
 */
package mirevel.engine.context;

import mirevel.context.Context;
import mirevel.log.ILog;

/**
 * Writes to the ILog of the current Context.
 */
public class Log {
	public static void seed(ILog log) {
		Context.seed(ILog.class, log);
	}

	public static void info(String format, Object... args) {
		Context.getInstance(ILog.class).info(format, args);
	}

	public static void error(Throwable e, String format, Object... args) {
		Context.getInstance(ILog.class).error(e, format, args);
	}

	public static void error(String format, Object... args) {
		// With a null Throwable, TdLogger writes the ERROR line without a stack trace.
		error((Throwable) null, format, args);
	}
}
