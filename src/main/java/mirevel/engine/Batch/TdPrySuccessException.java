/*
 * Unchecked exception meaning the main work succeeded but a secondary job failed;
 * BatchUtil.jobPrySuccess throws it.
 */
package mirevel.engine.Batch;

public final class TdPrySuccessException extends RuntimeException {

    private static final long serialVersionUID = -4074294891127088924L;

    public TdPrySuccessException(String msg) {
        super(msg);
    }

}
