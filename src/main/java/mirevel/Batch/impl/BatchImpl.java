/*
 * Builds a batch from one batch element: each job child becomes a Job, keyed by its name, with its
 * depends trimmed and split on commas. runJob makes a new instance of the job's class by
 * reflection and executes it. nextJobs picks the ready jobs from name lists that the caller keeps,
 * so the batch itself holds no run state.
 */
package mirevel.Batch.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

import mirevel.Batch.IBatch;
import mirevel.Batch.bean.Job;
import mirevel.engine.Batch.IJobRunner;

/**
 * A batch read from its definition:
 * <batch name="daily"><job name="load" class="..."/><job name="report" depends="load,check"
 * secondary="true" class="..."/></batch>
 */
public class BatchImpl implements IBatch {
	private final String name;
	/**
	 * Insertion order keeps getAllJobs in definition order; a later job of the same name replaces
	 * the earlier one but keeps the earlier one's place.
	 */
	private final Map<String, Job> jobs = new LinkedHashMap<String, Job>();

	public BatchImpl(Element define) {
		this.name = define.attributeValue("name");
		for (Element e : define.elements("job")) {
			// A missing or blank depends gives an empty array, not a one-element array holding an
			// empty name that could never be finished; " load , check " trims to "load , check"
			// and splits to [load, check].
			String depends = e.attributeValue("depends", "").trim();
			jobs.put(e.attributeValue("name"), new Job(e.attributeValue("name"),
					depends.length() == 0 ? new String[0] : depends.split("\\s*,\\s*"),
					"true".equals(e.attributeValue("secondary")), e.attributeValue("class")));
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<Job> getAllJobs() {
		return new ArrayList<Job>(jobs.values());
	}

	@Override
	public Job getJob(String jobName) {
		return jobs.get(jobName);
	}

	/** Runs a new instance of the job's class, an IJobRunner. */
	@Override
	public void runJob(String jobName) throws Exception {
		((IJobRunner) Class.forName(getJob(jobName).getClassName()).getDeclaredConstructor()
				.newInstance()).execute();
	}

	@Override
	public List<Job> nextJobs(String[] notStarted, String[] finished) {
		List<String> done = Arrays.asList(finished);
		List<Job> next = new ArrayList<Job>();
		for (String jobName : notStarted) {
			// An empty depends array is contained in any list, so jobs without depends are ready
			// at once; every name in notStarted must be a job of this batch.
			if (done.containsAll(Arrays.asList(getJob(jobName).getDepends()))) {
				next.add(getJob(jobName));
			}
		}
		return next;
	}
}
