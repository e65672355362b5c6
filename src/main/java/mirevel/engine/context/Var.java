package mirevel.engine.context;

import mirevel.context.Context;

/**
 * The job's own scope of variables. Nothing reads it yet.
 */
public class Var {
	public static void BEGIN() {
		Context.seed(Var.class, new Var());
	}
}
