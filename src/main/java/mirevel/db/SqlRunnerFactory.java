package mirevel.db;

/**
 * Hands SQL runners to a job. Nothing asks it for one yet, so it holds none and close has nothing
 * to give back.
 */
public class SqlRunnerFactory {
	public void close() {
	}
}
