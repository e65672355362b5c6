package mirevel.Batch;

import java.util.List;

import mirevel.Batch.bean.Job;

/**
 * A batch: its jobs, the order they may run in, and the running of one job.
 */
public interface IBatch {
	public String getName();

	public List<Job> getAllJobs();

	public Job getJob(String jobName);

	public void runJob(String jobName) throws Exception;

	/** A new, mutable list of the not-started jobs whose depends are all finished. */
	public List<Job> nextJobs(String[] notStarted, String[] finished);
}
