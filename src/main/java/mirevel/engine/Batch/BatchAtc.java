/*
 * Starts and restarts named batches through a BatchEngine and records each run in the TDBatchInfo
 * and TDJobInfo tables. The start methods pick an engine, check that the batch exists and that its
 * runner passes checkBatchRunner, and build a batch id from the app name, the batch name and a
 * timestamp. They then build an XML job-data tree, insert the batch and job rows through
 * insertBatchJobs, and hand the tree to the engine. The restart methods instead need an existing
 * row in the FIAL or PSCCESS state, reset it through updateBatchJobs, and call the engine's
 * restartBatch. Every entry point logs its failure and returns -1, and returns 0 only when the
 * engine call succeeds.
 */
package mirevel.engine.Batch;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Named;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import mirevel.Batch.IBatch;
import mirevel.Batch.bean.Job;
import mirevel.annotations.Optional;
import mirevel.app.IApp;
import mirevel.context.Context;
import mirevel.core.impl.ServerImpl;
import mirevel.engine.AppEngine;
import mirevel.engine.context.DB;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;

public class BatchAtc {
	/**
	 * The steps run in a fixed order: lookup, runner check, XML build, row insert, engine start.
	 * The rows are committed before the engine runs, so a failing engine start leaves NOTSTART
	 * rows behind.
	 */
	@Named("startBatch")
	public static int startBatch(@Named("batchName") String batchName,
			@Named("APPNAME") @Optional String APPNAME,
			@Named("INPUT") @Optional String INPUT) {
		
		Log.info("批次[%s] 开始 发起    INPUT[%s]", batchName, INPUT);
		BatchEngine engine = null;

		// A non-blank APPNAME selects that app's engine through AppEngine. A null or
		// whitespace-only name falls back to the context's default BatchEngine.
		if(APPNAME != null && APPNAME.trim().length() > 0){
			engine = Context.getInstance(AppEngine.class)
			.getApp(APPNAME).getInstance(BatchEngine.class);
		}else{
			engine = Context.getInstance(BatchEngine.class);
		}

		if (!engine.hasBatch(batchName)) {
			Log.info("批次[%s]不存在", batchName);

			return -1;
		}
		try {
			// Any exception from checkBatchRunner aborts the start before an id is built or a row
			// is written.
			engine.checkBatchRunner(batchName);
		} catch (Exception e1) {
			Log.error(e1, "批次[%s] 对应的batchRunner 不存在或正在运行中",
					batchName);

			return -1;
		}		
		String appName = "";
		// The same blank test as above decides the name stored in the rows. Without APPNAME, the
		// name comes from the current IApp.
		if(APPNAME != null && APPNAME.trim().length() != 0){
			appName = APPNAME;
		}else{
			appName = Context.getInstance(IApp.class).getName();
		}
		// The id is appName, then batchName, then the 14-digit yyyyMMddHHmmss time, with no
		// separators. For example, app "A" and batch "B" give "AB" followed by the 14 digits.
		String batchId = appName + batchName + getSystemTime();

		Element node = null;
		Element jobData = null;
		try {
			// The tree is ROOT, then a JOBDATA child, then an element named
			// appName_batchName_DBATCHID that holds the id. The same key and value are also stored
			// through BatchUtil.setJobFieldData.
			node = DocumentHelper.parseText("<ROOT></ROOT>")
					.getRootElement();
			jobData = node.addElement(BatchUtil.JOBDATA);
			jobData.addElement(appName + "_" + batchName + "_" + BatchUtil.DBATCHID)
					.setText(batchId);
			BatchUtil.setJobFieldData(appName + "_" + batchName + "_" + BatchUtil.DBATCHID,batchId );
			if (INPUT != null && INPUT.trim().length() != 0) {
				// INPUT lists field names separated by '|'. For "acct|day", elements ACCT and DAY
				// are added, with values read by Etf.getChildValue using the original,
				// non-uppercased names.
				String[] f = INPUT.split("\\|");
				for (String ff : f) {
					jobData.addElement(ff.toUpperCase()).setText(
							Etf.getChildValue(ff));
				}
				Log.info("批量参数:[%s]", node.asXML());
			}
		} catch (DocumentException e3) {
			// Only parsing the constant root document can raise this exception.
			Log.error(e3, "", new Object[0]);

			return -1;
		}
		try {
			// Only the JOBDATA subtree is stored as the data column, on the batch row and on every
			// job row.
			insertBatchJobs(batchId, engine.getBatch(batchName), appName, jobData.asXML());
		} catch (Exception e2) {
			Log.error(e2, "插入batch 信息 出错", new Object[0]);

			return -1;
		}
		try {
			// The engine receives the whole ROOT tree, not only JOBDATA.
			engine.startBatch(batchId, batchName, node);
			Log.info("批次名[%s] 批次ID [%s] 发起成功", batchName, batchId);

			return 0;
		} catch (Exception e) {
			Log.error(e, "批次名[%s] 批次ID [%s]  执行 出错",
					new Object[] { batchName, batchId });
		}

		return -1;
	}

	/**
	 * Restarts an earlier run identified by batchId and batchName. INPUT plays no part in the
	 * steps below.
	 */
	@Named("restartBatch")
	public static int restartBatch(@Named("batchName") String batchName,
			@Named("batchId") String batchId,
			@Named("APPNAME") @Optional String APPNAME,
			@Named("INPUT") @Optional String INPUT) throws Exception {
		Log.info("批次[%s] 重新发起  ", batchName);
		BatchEngine engine = null;

		if(APPNAME != null && APPNAME.trim().length() > 0){
			engine = Context.getInstance(AppEngine.class)
			.getApp(APPNAME).getInstance(BatchEngine.class);
		}else{
			engine = Context.getInstance(BatchEngine.class);
		}
		if (!engine.hasBatch(batchName)) {
			Log.info("批次[%s]不存在", batchName);

			return -1;
		}
		try {
			engine.checkBatchRunner(batchName);
		} catch (Exception e1) {
			Log.error(e1, "批次[%s] 对应的batchRunner 不存在或正在运行中",
					batchId);

			return -1;
		}		
		String appName = "";
		if(APPNAME != null && APPNAME.trim().length() != 0){
			appName = APPNAME;
		}else{
			appName = Context.getInstance(IApp.class).getName();
		}

		// Matches the run by id, batch name and app name, and only when its state is FIAL or
		// PSCCESS. Any other state leaves the record empty.
		String strSql = "select BatchID from TDBatchInfo where BATCHID='%s' and BatchNam= '%s' and appName= '%s' and (State= '%s' or State= '%s' ) ";
		Map<String, String> batchRecord = null;
		try {
			batchRecord = DB.readRecord(
					strSql,
					new String[] { batchId, batchName, appName,
							BatchState.FIAL.Value(), BatchState.PSCCESS.Value() });
		} catch (SQLException e1) {
			Log.error(e1, "%s查询批次信息报错", batchId);

			return -1;
		}
		// A null or empty record means there is no run eligible for restart, so nothing is
		// updated.
		if (batchRecord == null || (batchRecord.size() == 0)) {
			Log.error("%s 没有要重新发起的批次", batchName);

			return -1;
		}
		try {
			// The rows are reset to NOTSTART before the engine restart. A failed engine call
			// therefore leaves them reset.
			updateBatchJobs(batchId, engine.getBatch(batchName), appName);
		} catch (Exception e2) {
			Log.error(e2, "%s  更新batch 信息 出错", batchId);

			return -1;
		}
		try {
			// The restart call gets an empty ROOT. Job data comes from the stored rows, which
			// updateBatchJobs has already marked for restart.
			Element node = DocumentHelper.parseText("<ROOT></ROOT>")
					.getRootElement();
			engine.restartBatch(batchId, batchName, node);
			Log.info("批次ID [%s] 对应的批次[%s]重新发起成功",
					new Object[] { batchId, batchName });

			return 0;
		} catch (Exception e) {
			Log.error(e, "批次ID [%s] 对应的批次[%s]重新发起失败",
					batchId, batchName);
		}

		return -1;
	}

	/**
	 * Same flow as restartBatch, but it uses the server-level engine from ServerImpl. The app name
	 * comes from that engine, not from a parameter.
	 */
	@Named("restartSysBatch")
	public static int restartSysBatch(@Named("batchName") String batchName,
			@Named("batchId") String batchId,
			@Named("INPUT") @Optional String INPUT) throws Exception {
		Log.info("系统批次[%s] 重新发起  ", batchName);
		BatchEngine engine = Context
				.getInstance(ServerImpl.class).getInstance(BatchEngine.class);
		if (!engine.hasBatch(batchName)) {
			Log.info("系统批次[%s]不存在", batchName);

			return -1;
		}
		try {
			engine.checkBatchRunner(batchName);
		} catch (Exception e1) {
			Log.error(e1, "系统批次[%s] 对应的batchRunner 不存在或正在运行中",
					new Object[0]);

			return -1;
		}
		
		String appName = engine.getAppName();

		String strSql = "select BatchID from TDBatchInfo where BATCHID='%s' and BatchNam= '%s' and appName= '%s' and (State= '%s' or  State= '%s' )";
		Map<String, String> batchRecord = null;
		try {
			batchRecord = DB.readRecord(
					strSql,
					new String[] { batchId, batchName, appName,
							BatchState.FIAL.Value(), BatchState.PSCCESS.Value() });
		} catch (SQLException e1) {
			Log.error(e1, "%s查询批次信息报错", batchId);

			return -1;
		}
		if (batchRecord == null || (batchRecord.size() == 0)) {
			Log.error("%s 没有要重新发起的批次", batchName);

			return -1;
		}
		try {
			updateBatchJobs(batchId, engine.getBatch(batchName), appName);
		} catch (Exception e2) {
			Log.error(e2, "%s  更新batch 信息 出错", batchId);

			return -1;
		}
		try {
			Element node = DocumentHelper.parseText("<ROOT></ROOT>")
					.getRootElement();
			engine.restartBatch(batchId, batchName, node);
			Log.info("批次ID [%s] 对应的批次[%s]重新发起成功",
					new Object[] { batchId, batchName });

			return 0;
		} catch (Exception e) {
			Log.error(e, "批次ID [%s] 对应的批次[%s]重新发起失败",
					batchId, batchName);
		}

		return -1;
	}

	/**
	 * Same flow as startBatch, but it uses the server-level engine. The app name in the id and the
	 * rows comes from engine.getAppName().
	 */
	@Named("startSysBatch")
	public static int startSysBatch(@Named("batchName") String batchName,
			@Named("INPUT") @Optional String INPUT) throws Exception {
		Log.info("系统批次[%s] 开始 发起    INPUT[%s]", batchName, INPUT);
		BatchEngine engine = Context
				.getInstance(ServerImpl.class).getInstance(BatchEngine.class);
		if (!engine.hasBatch(batchName)) {
			Log.info("系统批次[%s]不存在", batchName);

			return -1;
		}
		try {
			engine.checkBatchRunner(batchName);
		} catch (Exception e1) {
			Log.error(e1, "系统批次[%s] 对应的batchRunner 不存在或正在运行中",
					batchName);

			return -1;
		}
		
		String appName = engine.getAppName();

		String batchId = appName + batchName + getSystemTime();

		Element node = null;
		Element jobData = null;
		try {
			node = DocumentHelper.parseText("<ROOT></ROOT>")
					.getRootElement();
			jobData = node.addElement(BatchUtil.JOBDATA);
			jobData.addElement(appName + "_" + batchName + "_" + BatchUtil.DBATCHID)
					.setText(batchId);
			BatchUtil.setJobFieldData(appName + "_" + batchName + "_" + BatchUtil.DBATCHID,batchId );
			
			if (INPUT != null && INPUT.trim().length() != 0) {
				String[] f = INPUT.split("\\|");
				for (String ff : f) {
					jobData.addElement(ff.toUpperCase()).setText(
							Etf.getChildValue(ff));
				}
				Log.info("批量参数:[%s]", node.asXML());
			}
		} catch (DocumentException e3) {
			Log.error(e3, "", new Object[0]);

			return -1;
		}
		try {
			insertBatchJobs(batchId, engine.getBatch(batchName), appName, jobData.asXML());
		} catch (Exception e2) {
			Log.error(e2, "插入batch 信息 出错", new Object[0]);

			return -1;
		}
		try {
			engine.startBatch(batchId, batchName, node);
			Log.info("批次名[%s] 批次ID [%s] 发起成功", batchName, batchId);

			return 0;
		} catch (Exception e) {
			Log.error(e, "批次名[%s] 批次ID [%s]  执行 出错",
					new Object[] { batchName, batchId });
		}

		return -1;
	}

	/**
	 * Inserts one batch row, then one job row per job from getAllJobs. All rows have empty start
	 * and end times and the NOTSTART state, and a single commit follows the loop.
	 */
	public static void insertBatchJobs(String batchid, IBatch batch,
			String appname, String data) throws Exception {
		Log.info("开始往数据库 插入 batch 信息", new Object[0]);
		String strSql = "insert into TDBatchInfo(BatchID,BatchNam,StartTime,EndTime,State,appName,data) values ('%s','%s','%s','%s','%s','%s','%s')";
		try {
			DB.execUpdate(
					strSql,
					new String[] { batchid, batch.getName(), "", "",
							BatchState.NOTSTART.Value(), appname, data });
		} catch (SQLException e) {
			Log.error(e, "插入批次信息报错", new Object[0]);

			throw new Exception(e);
		}

		String sql = "insert into TDJobInfo(BatchID,JobNam,PreJobNam,StartTime,flag,EndTime,State,data) values ('%s','%s','%s','%s','%s','%s','%s','%s')";
		for (Job job : batch.getAllJobs()) {
			// Dependencies are joined by commas, for example {"J1","J2"} gives "J1,J2". The flag
			// is "1" for a secondary job and "0" otherwise.
			String depends = arrayToString(job.getDepends());
			String flag = job.isSecondary() ? "1" : "0";
			try {
				DB.execUpdate(sql, new String[] { batchid, job.getName(),
						depends, "", flag, "", BatchState.NOTSTART.Value(), data });
			} catch (SQLException e) {
				Log.error(e, "插入jobs 时 jobName[%s]失败  ",
						new Object[] { job.getName() });
				try {
					// A failed job insert triggers a rollback and is then rethrown. If the
					// rollback itself fails, the original insert error is still what gets thrown.
					DB.rollback();
				} catch (SQLException e1) {
					Log.error(e1, "回滚数据时 失败  ",
							new Object[] { job.getName() });

					throw new Exception(e);
				}

				throw new Exception(e);
			}
		}
		try {
			DB.commit();
		} catch (SQLException e) {
			Log.error(e, " 数据库提交失败", new Object[0]);

			throw new Exception(e);
		}
	}

	/**
	 * Resets a run whose batch and job rows are in state '02' or '06'. The batch row and those job
	 * rows go back to NOTSTART, and each job's data gets a RESTART element set to RESTART_0.
	 */
	public static void updateBatchJobs(String batchid, IBatch batch,
			String appName) throws Exception {
		Log.info("%s 将失败状态更改为未开始", new Object[] { batchid });
		String batchsql = "update TDBatchInfo set STATE =  '%s'  where BATCHID= '%s' and ( STATE='02' or  STATE='06' ) ";
		String sql = "update TDJobInfo set STATE = '%s' , data= '%s' where BATCHID= '%s' and JOBNAM= '%s'  and ( STATE='02' or STATE='06' ) ";
		String sqldata = "select JOBNAM, data from TDJobInfo   where BATCHID= '%s' and ( STATE='02' or STATE='06' ) ";

		try {
			DB.execUpdate(batchsql, new String[] { BatchState.NOTSTART.Value(), batchid });
		} catch (Exception e) {
			Log.error(e, "%s 更新批次信息报错", new Object[] {
					BatchState.NOTSTART.Value(), batchid });

			throw new Exception(e);
		}
		try {
			// The matching jobs are selected once, before any job row changes. Each update in the
			// loop repeats the same state filter, so only rows still in those states are
			// rewritten.
			List<Map<String, String>> list = DB.execQuery(sqldata,
					new String[] { batchid });
			for (Map<String, String> map : list) {
				// The keys are upper-case column names as returned by DB.execQuery.
				String data = map.get("DATA");
				String jobName = map.get("JOBNAM");
				// Null or malformed data makes parseText throw. That exception lands in the catch
				// below, which rolls back and rethrows.
				Element e = DocumentHelper.parseText(data).getRootElement();
				// The element is replaced if present and added if missing, so a job restarted
				// again keeps a single RESTART element.
				if (e.element(BatchUtil.RESTART) != null) {
					e.element(BatchUtil.RESTART).setText(BatchUtil.RESTART_0);
				} else {
					e.addElement(BatchUtil.RESTART).setText(BatchUtil.RESTART_0);
				}
				DB.execUpdate(sql, new String[] {BatchState.NOTSTART.Value(), e.asXML(), batchid, jobName });
			}

		} catch (Exception e) {
			Log.error(e, "%s   更新失败的    jobs ", new Object[] { batchid });
			try {
				DB.rollback();
			} catch (SQLException e1) {
				Log.error(e1, "%s 更新失败的  jobs 回滚数据库时失败 ", new Object[] { batchid });

				throw new Exception(e);
			}

			throw new Exception(e);
		}
		try {
			DB.commit();
		} catch (SQLException e) {
			Log.error(e, " 数据库提交失败", new Object[0]);

			throw new Exception(e);
		}
	}

	/**
	 * Turns null or empty input into "". Otherwise it appends each item with a comma and removes
	 * the last comma, so {"A","B"} becomes "A,B,", then "A,B".
	 */
	private static String arrayToString(String[] items) {
		StringBuffer buffer = new StringBuffer();
		if ((items == null) || (items.length == 0)) {
			return "";
		}
		for (String s : items) {
			buffer.append(s).append(",");
		}

		buffer.deleteCharAt(buffer.lastIndexOf(","));
		return buffer.toString();
	}

	/**
	 * The method is synchronized because the shared SimpleDateFormat is not thread-safe. Callers
	 * on several threads would otherwise corrupt each other's output.
	 */
	private static synchronized String getSystemTime() {
		return simpledateFmt.format(new Date());
	}

	/**
	 * This pattern makes the time part of every batch id exactly 14 digits, at one-second
	 * resolution.
	 */
	final static String timePattern = "yyyyMMddHHmmss";
	public static final SimpleDateFormat simpledateFmt = new SimpleDateFormat(timePattern);
}
