package example;

import java.io.File;

import mirevel.engine.Batch.BatchUtil;
import mirevel.engine.Batch.IJobRunner;
import mirevel.engine.context.Log;

/**
 * Fails unless the file "ready" exists in the working folder.
 */
public class ReadyJob implements IJobRunner {
	public void execute() throws Exception {
		if (!new File("ready").exists()) {
			BatchUtil.jobFail("文件[ready]不存在");
		}
		Log.info("文件[%s]已就绪", "ready");
	}
}
