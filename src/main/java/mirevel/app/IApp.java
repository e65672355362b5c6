package mirevel.app;

/**
 * An application, whose name keys its batches in TDBatchInfo.appName.
 */
public interface IApp {
	public String getName();
}
