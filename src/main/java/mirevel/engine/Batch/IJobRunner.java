/*
 * Single-method contract for a job whose execute may throw any exception.
 */
package mirevel.engine.Batch;

public interface IJobRunner {
    public void execute() throws Exception;
}
