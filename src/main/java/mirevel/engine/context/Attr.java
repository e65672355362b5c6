package mirevel.engine.context;

import mirevel.context.Context;

/**
 * The job's own scope of attributes. Nothing reads it yet.
 */
public class Attr {
	public static void BEGIN() {
		Context.seed(Attr.class, new Attr());
	}
}
