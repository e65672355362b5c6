/*
 * Unchecked exception signalling that the job should be run again; BatchUtil.jobRetry throws it.
 */
package mirevel.engine.Batch;

public final class TdRetryException extends RuntimeException {

    private static final long serialVersionUID = 5473418198729707870L;

    public TdRetryException(String msg) {
        super(msg);
    }

}
