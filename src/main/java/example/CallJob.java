package example;

import mirevel.engine.Batch.BatchUtil;
import mirevel.engine.Batch.IJobRunner;

/**
 * Calls the batch of job field CALL, in the application of field CALLAPP when that is given.
 */
public class CallJob implements IJobRunner {
	public void execute() throws Exception {
		String app = BatchUtil.getJobFieldData("CALLAPP");
		if (app == null) {
			BatchUtil.callBatch(BatchUtil.getJobFieldData("CALL"));
		} else {
			BatchUtil.callBatch(app, BatchUtil.getJobFieldData("CALL"));
		}
	}
}
