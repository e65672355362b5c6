/*
 * Writes the job data element of the current Context's data tree, as XML, to the Context's log at
 * info level.
 */
package example;

import mirevel.engine.Batch.BatchUtil;
import mirevel.engine.Batch.IJobRunner;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;

/**
 * Logs its job data and succeeds.
 */
public class LogJob implements IJobRunner {
	public void execute() throws Exception {
		Log.info("作业数据[%s]", Etf.peek().element(BatchUtil.JOBDATA).asXML());
	}
}
