package mirevel.log;

/**
 * A log. The message is String.format(format, args), or format as it is when no args are given.
 */
public interface ILog {
	public void info(String format, Object... args);

	public void error(Throwable e, String format, Object... args);
}
