package mirevel.engine.context;

import mirevel.context.Context;

/**
 * Starts the message context of a job.
 */
public class Msg {
	public static void BEGIN(String name, String appName, String type) {
		Context.seed(MsgContext.class, new MsgContext(name, appName, type));
	}
}
