package mirevel.log;

/**
 * Loggers that are not kept in a file.
 */
public class Loggers {
	public static TdLogger consoleLogger(String name, String level) {
		return new TdLogger(null, level);
	}
}
