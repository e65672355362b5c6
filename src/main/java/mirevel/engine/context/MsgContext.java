package mirevel.engine.context;

/**
 * What one job's messages belong to: its log name, application, type and log level.
 */
public class MsgContext {
	private final String name;
	private final String appName;
	private final String type;
	private String log_level;

	public MsgContext(String name, String appName, String type) {
		this.name = name;
		this.appName = appName;
		this.type = type;
	}

	public void setLog_level(String log_level) {
		this.log_level = log_level;
	}
}
