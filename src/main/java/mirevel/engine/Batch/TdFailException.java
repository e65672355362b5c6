/*
 * Unchecked exception marking a job as failed; BatchUtil.jobFail throws it with the given message.
 */
package mirevel.engine.Batch;

public class TdFailException extends RuntimeException {

    private static final long serialVersionUID = 2477557807153818660L;

    public TdFailException(String msg) {
        super(msg);
    }
}
