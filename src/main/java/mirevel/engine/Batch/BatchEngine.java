/*
 * Builds one BatchImpl and one BatchRunner for each batch element of its definition, and all of
 * them share this engine's fixed pool of the given thread count. startBatch and restartBatch hand
 * the batch id, the restart flag and the data node to the named runner, then call init, start and
 * execute in that order. run checks neither for a missing runner nor for a running one;
 * checkBatchRunner makes those checks.
 */
package mirevel.engine.Batch;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.dom4j.Element;

import mirevel.Batch.IBatch;
import mirevel.Batch.impl.BatchImpl;
import mirevel.core.DynObject;
import mirevel.core.Stage;
import mirevel.core.impl.ServerImpl;

/**
 * The batches of one application, or of the server for the system batches, each with its
 * runner, and one thread pool for their jobs.
 */
public class BatchEngine {
	private final String appName;
	private final Map<String, IBatch> batches = new HashMap<String, IBatch>();
	/**
	 * Keyed by batch name, like batches, so a later batch of the same name replaces both entries.
	 */
	private final Map<String, BatchRunner> runners = new HashMap<String, BatchRunner>();
	private final ExecutorService threadPool;

	public BatchEngine(String appName, DynObject dyn, ServerImpl impl, Stage stage,
			int scaninterval, int threads, Element define) {
		this.appName = appName;
		// All batches of this engine draw on these threads.
		this.threadPool = Executors.newFixedThreadPool(threads);
		for (Element e : define.elements("batch")) {
			IBatch batch = new BatchImpl(e);
			BatchRunner runner = new BatchRunner(batch, this, dyn, impl, stage);
			runner.setScaninterval(scaninterval);
			batches.put(batch.getName(), batch);
			runners.put(batch.getName(), runner);
		}
	}

	public String getAppName() {
		return appName;
	}

	public boolean hasBatch(String batchName) {
		return batches.containsKey(batchName);
	}

	public IBatch getBatch(String batchName) {
		return batches.get(batchName);
	}

	public ExecutorService getThreadPool() {
		return threadPool;
	}

	/** Throws when the batch has no runner or its runner is running. */
	public void checkBatchRunner(String batchName) throws Exception {
		BatchRunner runner = runners.get(batchName);
		if (runner == null || runner.getBatchState() == BatchState.RUNNING) {
			throw new Exception("批次[" + batchName + "] 对应的batchRunner 不存在或正在运行中");
		}
	}

	public void startBatch(String batchId, String batchName, Element node) throws Exception {
		run(batchId, batchName, node, false);
	}

	public void restartBatch(String batchId, String batchName, Element node) throws Exception {
		run(batchId, batchName, node, true);
	}

	private void run(String batchId, String batchName, Element node, boolean restart)
			throws Exception {
		// An unknown batchName gives a null runner, which fails at setBatchId.
		BatchRunner runner = runners.get(batchName);
		runner.setBatchId(batchId);
		runner.setRestart(restart);
		runner.init();
		runner.start();
		runner.execute(node);
	}

	/** Stops the scans of the running batches and the jobs' pool. */
	public void shutdown() {
		for (BatchRunner runner : runners.values()) {
			runner.stop();
		}
		// Runs after every runner is stopped; shutdownNow interrupts jobs in progress and drops
		// tasks that have not started.
		threadPool.shutdownNow();
	}
}
