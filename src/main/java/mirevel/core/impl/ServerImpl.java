package mirevel.core.impl;

import mirevel.core.DynObject;

/**
 * The server's container, the root of all: the DataSource, the LogFactory, the AppEngine, itself
 * and the system BatchEngine.
 */
public class ServerImpl extends DynObject {
	private ServerImpl() {
		super(null);
	}
}
