package mirevel.expr;

import mirevel.context.Context;

/**
 * The job's own scope of expression values. Nothing reads it yet.
 */
public class Exp {
	public static void BEGIN() {
		Context.seed(Exp.class, new Exp());
	}
}
