package mirevel.app.impl;

import mirevel.app.IApp;
import mirevel.core.DynObject;

/**
 * One application's container, under the server's. It holds itself as IApp.
 */
public class AppImpl extends DynObject implements IApp {
	private final String name;

	public AppImpl(String name, DynObject server) {
		super(server);
		this.name = name;
		seed(IApp.class, this);
	}

	@Override
	public String getName() {
		return name;
	}
}
