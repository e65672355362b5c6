/*
 * Lets a job wait on another batch, using the job's current data element as a small key-value
 * store. callBatch reads the stored batch ID and the restart flag from the _JOBDATA_ child of the
 * element on top of Etf's stack. With no ID it starts the batch and throws a retry. With restart
 * flag "0" it restarts the batch, marks the flag "1" and throws a retry. Otherwise it reads the
 * batch state from TDBatchInfo, and the failed, running and partial-success states each throw
 * their own unchecked exception; any other state returns normally so the job can go on.
 */
package mirevel.engine.Batch;

import java.sql.SQLException;
import java.util.Map;

import org.dom4j.Element;

import mirevel.app.IApp;
import mirevel.context.Context;
import mirevel.engine.context.DB;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.expr.ElementUtil;

public class BatchUtil {
    /**
     * Job field holding the restart flag; callBatch reads it on every call.
     */
    public static final String RESTART = "_RESTART_";
    /**
     * Flag value meaning a restart is still pending; callBatch replaces it with "1" once the
     * restart is done.
     */
    public static final String RESTART_0 = "0";

    /**
     * Name of the child element under the current Etf element that holds all job fields.
     */
    public static final String JOBDATA = "_JOBDATA_";
    /**
     * Suffix of the per-batch ID key: app "a" and batch "b" give the key "a_b__BATCHID_", which is
     * stored upper-cased as "A_B__BATCHID_".
     */
    public static final String DBATCHID = "_BATCHID_";

    /**
     * 作业失败
     *
     * @param msg
     * @throws TdFailException
     */
    public static void jobFail(String msg) throws TdFailException {
        // Unchecked, so callers need not catch it; the throws clause only documents it.
        throw new TdFailException(msg);
    }

    /**
     * 主要作业成功，次要作业执行失败
     *
     * @param msg
     */
    public static void jobPrySuccess(String msg) throws TdFailException {
        throw new TdPrySuccessException(msg);
    }

    public static void jobRetry(String msg) throws TdFailException {
        throw new TdRetryException(msg);
    }

    /**
     * 本应用中其他批量的callBatch
     *
     * @param batchname
     * @throws Exception
     */
    public static void callBatch(String batchname) throws Exception {
        // In this overload the app name comes from the IApp registered in Context, and only the
        // key uses it.
        IApp app = Context.getInstance(IApp.class);
        String appname = app.getName();
        // test restart
        String restart = getJobFieldData(RESTART);

        String batchid = getJobFieldData(appname + "_" + batchname + "_"
                + DBATCHID);

        // A blank ID counts as missing, so the batch is started and the job is told to retry.
        if (batchid == null || batchid.trim().length() == 0) {
            BatchAtc.startBatch(batchname, null, null);
            jobRetry(batchid + ":  retry");
        } else if (restart != null && restart.trim().equals(RESTART_0)) {
            BatchAtc.restartBatch(batchname, batchid, null, null);
            // The flag is set before the retry is thrown, so the next attempt checks the state
            // instead of restarting again.
            setJobFieldData(RESTART, "1");
            // 抛 retry
            jobRetry(batchid + ":  retry");
        } else {
            String sql = "select state from TDBatchInfo where BatchID='%s'";
            try {
                // Single quotes in the ID are doubled before it is put into the %s slot, so O'K
                // becomes O''K.
                Map<String, String> map = DB.readRecord(
                        sql, quoteLiteral(batchid));
                // The column is read under the upper-case key "STATE".
                String state = map.get("STATE");
                Log.info("state[%s]", state);
                if (state.equals(BatchState.FIAL.Value())) {
                    jobFail(batchid + ":  运行失败");
                } else if (state.equals(BatchState.RUNNING.Value())) {
                    // retry
                    jobRetry(batchid + ":  retry");
                } else if (state.equals(BatchState.PSCCESS.Value())) {
                    jobPrySuccess("job 里被调用的 batchID:" + batchid + "存在次要作业执行失败");
                }
            } catch (SQLException e) {
                // The SQLException is logged with the ID, then wrapped in a checked Exception for
                // the caller.
                Log.error(e, "查询BatchID[%s] 失败", batchid);
                throw new Exception(e);
            }
        }
    }

    /**
     * 应用某批量的callBatch
     *
     * @param appname
     * @param batchname
     * @throws Exception
     */
    public static void callBatch(String appname, String batchname)
            throws Exception {
        // Same flow as the one-argument overload, but the given app name is also passed to
        // startBatch and restartBatch, and the state is not logged.
        String batchid = getJobFieldData(appname + "_" + batchname + "_"
                + DBATCHID);
        // test restart
        String restart = getJobFieldData(RESTART);

        if (batchid == null || batchid.trim().length() == 0) {
            BatchAtc.startBatch(batchname, appname, null);
            // 抛 retry
            jobRetry(batchid + ":  retry");

        } else if (restart != null && restart.trim().equals(RESTART_0)) {
            // 恢复 运行设置【_RESTART_】，
            BatchAtc.restartBatch(batchname, batchid, appname, null);
            // 设置已经恢复过
            setJobFieldData(RESTART, "1");
            // 抛 retry
            jobRetry(batchid + ":  retry");
        } else {
            String sql = "select state from TDBatchInfo where BatchID='%s'";
            try {
                Map<String, String> map = DB.readRecord(
                        sql, quoteLiteral(batchid));
                String state = map.get("STATE");

                if (state.equals(BatchState.FIAL.Value())) {
                    jobFail(batchid + ":  运行失败");
                } else if (state.equals(BatchState.RUNNING.Value())) {
                    // retry
                    jobRetry(batchid + ":  retry");
                } else if (state.equals(BatchState.PSCCESS.Value())) {
                    jobPrySuccess("job 里被调用的 batchID:" + batchid + "存在次要作业执行失败");
                }
            } catch (SQLException e) {
                Log.error(e, "查询BatchID[%s] 失败", batchid);
                throw new Exception(e);
            }
        }
    }

    /**
     * set字段值
     *
     * @param name
     * @param value
     */
    public static void setJobFieldData(String name, String value) {
        // Writes go to the element on top of the Etf stack, and the _JOBDATA_ child is created the
        // first time a field is set.
        Element e = Etf.peek();
        Element jobdata = e.element(JOBDATA);
        if (jobdata == null) {
            jobdata = e.addElement(JOBDATA);
        }
        // Names are upper-cased here and in getJobFieldData, so "restart" and "RESTART" refer to
        // the same field.
        ElementUtil.setChildValue(jobdata, name.toUpperCase(), value);
    }

    /**
     * 获取字段值
     *
     * @param name
     */
    public static String getJobFieldData(String name) {
        // Unlike setJobFieldData, this does not create _JOBDATA_.
        Element e = Etf.peek();
        Element jobdata = e.element(JOBDATA);
        return ElementUtil.getChildValue(jobdata, name.toUpperCase());
    }

    private static String quoteLiteral(String value) {
        // A null value passes through as null.
        return value == null ? null : value.replace("'", "''");
    }
}
