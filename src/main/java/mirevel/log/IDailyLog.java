package mirevel.log;

/**
 * A daily log that makes message loggers in its own folder.
 */
public interface IDailyLog extends ILog {
	public ILog createMsgLogger(String name, String level);
}
