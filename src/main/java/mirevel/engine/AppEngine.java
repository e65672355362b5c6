package mirevel.engine;

import java.util.HashMap;
import java.util.Map;

import mirevel.app.impl.AppImpl;

/**
 * The applications by name. They are all added at start, before any job runs.
 */
public class AppEngine {
	private final Map<String, AppImpl> apps = new HashMap<String, AppImpl>();

	public void addApp(AppImpl app) {
		apps.put(app.getName(), app);
	}

	public AppImpl getApp(String name) {
		return apps.get(name);
	}
}
