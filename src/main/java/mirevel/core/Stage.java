package mirevel.core;

/**
 * 运行模式: TOOL writes job logs to the console, PRODUCTION gives each job its own log file.
 */
public enum Stage {
	TOOL, PRODUCTION
}
