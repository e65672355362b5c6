/*
 * Contract for a batch runner: it reports its name, ID and state, and has init, start,
 * execute-with-definition and stop steps.
 */
package mirevel.engine.Batch;

import org.dom4j.Element;

public interface IBatchRunner {
    public String getBatchName();

    public String getBatchId();

    public BatchState getBatchState();

    public void init();

    public void start() throws Exception;

    public void execute(Element defineAst) throws Exception;

    public void stop();
}
