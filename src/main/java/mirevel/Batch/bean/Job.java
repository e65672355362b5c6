package mirevel.Batch.bean;

/**
 * A job of a batch: the jobs it depends on, whether it is secondary, and the class of its body.
 */
public class Job {
	private final String name;
	private final String[] depends;
	private final boolean secondary;
	private final String className;

	public Job(String name, String[] depends, boolean secondary, String className) {
		this.name = name;
		this.depends = depends;
		this.secondary = secondary;
		this.className = className;
	}

	public String getName() {
		return name;
	}

	public String[] getDepends() {
		return depends;
	}

	public boolean isSecondary() {
		return secondary;
	}

	public String getClassName() {
		return className;
	}
}
