/*
 * Runs one batch by polling its job table on a timer and handing ready jobs to the engine's thread
 * pool. start() creates a single-thread scheduler and marks the runner RUNNING. execute() then
 * writes the batch row as running and schedules a scan every scaninterval seconds. Each scan reads
 * job states from TDJobInfo, asks the batch which jobs may run next, marks them running and
 * submits them. When nothing is running and nothing is ready, it writes the final batch state to
 * TDBatchInfo. init() must run before execute(), because the scans log through the logger field
 * and getDb() hands that logger to the DBUtil.
 */
package mirevel.engine.Batch;

import com.google.common.base.Preconditions;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.dom4j.Element;

import mirevel.Batch.IBatch;
import mirevel.Batch.bean.Job;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.core.Stage;
import mirevel.core.impl.ServerImpl;
import mirevel.db.DBUtil;
import mirevel.db.SqlRunnerFactory;
import mirevel.engine.context.Attr;
import mirevel.engine.context.DB;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.context.MsgContext;
import mirevel.engine.context.Var;
import mirevel.expr.Exp;
import mirevel.log.IDailyLog;
import mirevel.log.ILog;
import mirevel.log.LogFactory;
import mirevel.log.Loggers;
import mirevel.log.TdLogger;

/**
 * Batch执行
 * 
 */
public class BatchRunner implements IBatchRunner {
	/** 流水号 */
	private String batchId;
	/** 批次状态 */
	private BatchState state = BatchState.NOTSTART;
	/** 是否是重跑标示 */
	private boolean restart = false;
	/** 批次对象 */
	private IBatch batch;
	/** 批处理引擎 */
	private BatchEngine batchengine;
	/** 容器上下文 */
	private DynObject dyn;
	private ServerImpl impl;
	/** 日志对象 */
	private ILog logger;
	/** 日志级别 */
	private String log_level = "INFO";
	/** 运行模式 */
	private Stage stage;
	/**
	 * Shared by execute() and every scheduled scan. getDb() creates it once, and it is closed
	 * after each use and then reused.
	 */
	private DBUtil dbutil;
	/**
	 * Read only when execute() schedules the scan, so setScaninterval must be called before
	 * execute() to have any effect.
	 */
	private int scaninterval=60;//定时时长
	/**
	 * Null until start(). Each start() replaces it with a fresh single-thread scheduler, and
	 * execute() depends on that.
	 */
	public  ScheduledExecutorService scheduledExecutor=null;
	public void setScaninterval(int scaninterval) {
		this.scaninterval = scaninterval;
	}
	public BatchRunner(IBatch batch, BatchEngine batchengine, DynObject dyn, ServerImpl impl,
			Stage stage) {
		this.batchengine = batchengine;
		this.batch = batch;
		this.dyn = dyn;
		this.impl = impl;
		this.stage = stage;
		
	}
	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}
    public void setRestart(boolean restart) {
		this.restart = restart;
	}

	/**
	 * Sets the state back to NOTSTART, so a later start() is accepted. Scans already running are
	 * allowed to finish, but no new ones begin.
	 */
	public void stop()
	{
	    if(state == BatchState.RUNNING)
	    {
	        scheduledExecutor.shutdown();
	        state = BatchState.NOTSTART;
	    }
	}
	/**
	 * Like stop() and suc(), this does nothing unless the state is RUNNING.
	 */
	public void fail()
	{
		if(state == BatchState.RUNNING)
		{
			scheduledExecutor.shutdown();
			state = BatchState.FIAL;
		}
		
	}
	
	public void suc()
	{
		if(state == BatchState.RUNNING)
		{
			scheduledExecutor.shutdown();
			state = BatchState.SUCCESS;
		}
		
	}
	/**
	 * A second start() while RUNNING throws instead of creating another scheduler.
	 */
	public void start() throws Exception { 
		if (state != BatchState.RUNNING) {
			scheduledExecutor = Executors
					.newScheduledThreadPool(1);
			state = BatchState.RUNNING;
		} else {
			throw new Exception("批次状态为运行中");
		}
	}
	public void execute(Element element) throws Exception {
		getDb();
		this.logger.info("-------------batchId:%s  开始执行-------------",
				new Object[] { this.batchId, batch.getName() });
		// Every value passes through sqlLiterals before being formatted into the quoted
		// placeholders. The same applies to all SQL templates below.
		String sql = "update TDBatchInfo set StartTime='%s', State='%s' where BatchID='%s' and  BatchNam='%s' and appName='%s'";
		try {
			this.dbutil.execUpdate(
					sql,
					sqlLiterals(new String[] { getSystemTime(), BatchState.RUNNING.Value(),
							this.batchId, this.batch.getName(),batchengine.getAppName() }));
 
		} catch (SQLException e) {
			this.logger.error(e,
					"batchId:[%s] BatchName:[%s] 更新批次执行状态为运行中失败",
					new Object[] { this.batchId, this.batch.getName() });
			throw new Exception(e);
		}
		finally
		{ 
			// The connection is released before scheduling, and each scan reopens it through the
			// shared dbutil.
			this.dbutil.close();
		}
		// The first scan runs at once (delay 0), then again every scaninterval seconds. With the
		// default of 60, a scan runs every minute until the scheduler is shut down.
		scheduledExecutor.scheduleAtFixedRate(new Runnable()
		{
			public void run() {
				try {
		               getDb();
	       			  String countSql="select count(*) as sucnum from TDJobInfo  where BatchID='%s'  and  State='%s' ";
	       			  // Counts jobs still in RUNNING state. A batch is finished only when this
	       			  // count is zero and no job is ready.
	       			  Map<String, String> runningRecord = dbutil.readRecord(countSql,sqlLiterals(new String[] { batchId,BatchState.RUNNING.Value() }));
	       			  String queryjobsql = "select JobNam  from TDJobInfo where  BatchID='%s' and State='%s'";
	       			  String[] finishedJobs = null;
	       			  String[] notfinishedJobs = null;
	       			  String[] retryJobs = null;
	       			  String[] prySuccessJobs =null;
	       			  String[] finishedOrPryJobs=null;//成功及半成功的job
	       			  try
	       			  {
	       			  List<Map<String, String>> successRows = dbutil.execQuery(queryjobsql,sqlLiterals(new String[] { batchId,BatchState.SUCCESS.Value()}));
	       			  List<Map<String, String>> prySuccessRows = dbutil.execQuery(queryjobsql,
	       					sqlLiterals(new String[] { batchId,BatchState.PSCCESS.Value()}));
	       			  
	       			  List<Map<String, String>> notStartRows = dbutil.execQuery(queryjobsql,
	       					sqlLiterals(new String[] { batchId,BatchState.NOTSTART.Value() }));
	       			  List<Map<String, String>> retryRows = dbutil.execQuery(queryjobsql,
	       					sqlLiterals(new String[] { batchId,BatchState.RETRY.Value() }));
	       			  // Success names fill the first successRows.size() slots and half-success
	       			  // names fill the rest. For example, 2 successes and 1 half-success give a
	       			  // 3-element array, with the half-success at index 2. Both kinds count as
	       			  // finished when dependencies are checked.
	       			  finishedOrPryJobs=new String[successRows.size()+prySuccessRows.size()];
	       			  finishedJobs = new String[successRows.size()];
		           		for (int i = 0; i < successRows.size(); i++) 
		           		{
		           			finishedJobs[i] = successRows.get(i).get("JOBNAM");
		           			finishedOrPryJobs[i]=finishedJobs[i];
		           		}
		           		prySuccessJobs = new String[prySuccessRows.size()];
		           		for (int i = 0; i < prySuccessRows.size(); i++) 
		           		{
		           			prySuccessJobs[i] = prySuccessRows.get(i).get("JOBNAM");
		           			finishedOrPryJobs[successRows.size()+i]=prySuccessJobs[i];
		           		}
		           		
		           		
		           		
		           		notfinishedJobs = new String[notStartRows.size()];
		           		for (int i = 0; i < notStartRows.size(); i++) 
		           		{
		           			notfinishedJobs[i] = notStartRows.get(i).get("JOBNAM");
		           		}
		           		retryJobs = new String[retryRows.size()];
		           		for (int i = 0; i < retryRows.size(); i++) 
		           		{
		           			retryJobs[i] = retryRows.get(i).get("JOBNAM");
		           		}
	       			  }
	       			  catch(SQLException e3)
	       			  {
	       				  logger.error(e3,"获取已完成的job 列表失败", new Object[0]); 
	       				  // Any query failure ends this scan only. The next tick starts over.
	       				  return;//return 退出运行
	       			  }
		       			logger.info("批次[%s]已完成的job 列表  %s", new Object[] { batchId, Arrays.toString(finishedJobs) });

		       			logger.info("批次[%s] 半成功 列表  %s", new Object[] { batchId, Arrays.toString(prySuccessJobs) });
		       			
		       			logger.info("批次[%s]未开始的job 列表   %s ", new Object[] { batchId, Arrays.toString(notfinishedJobs) });
		       			logger.info("批次[%s]retry的job 列表   %s ", new Object[] { batchId, Arrays.toString(retryJobs) });
	           		//获取下一批可执行的job
		       		List<Job> jobs = batch.nextJobs(notfinishedJobs, finishedOrPryJobs);
		   			// Jobs in RETRY state are added without going through nextJobs, so they are
		   			// resubmitted on every scan until their state changes.
		   			for (String s : retryJobs) {
		   				jobs.add(batch.getJob(s));
		   			}
		           		StringBuffer buffer=new StringBuffer();
		           		for(Job job:jobs)
		           		{
		           			buffer.append(job.getName()).append(",");
		           		}
		           		// Cuts off the trailing comma left by the join loop, so "a,b," is logged
		           		// as "a,b".
		           		if(buffer.length()!=0)
		           		{
		           			logger.info("批次[%s]可执行的job 列表   %s", new Object[] { batchId, buffer.substring(0, buffer.lastIndexOf(",")) });
		           		}
		           		else
		           		{
		           			logger.info("批次[%s]可执行的job 列表   %s", new Object[] { batchId, buffer.toString() });
		           		}
		   			int runcount=Integer.parseInt(runningRecord.get("SUCNUM"));
		   			// For example, 0 running jobs and 0 ready jobs mean the batch is over. stop()
		   			// shuts the scheduler down, and this scan then records the outcome.
		   			if(((runcount+jobs.size())==0))//批次已结束  
		   			{
		               stop();
		               //判断主批次里job是否成功失败
		   			 int priCount=getJobCountForPri(batch);
			   		  String primaryCountSql="select count(*) as sucSnum from TDJobInfo  where BatchID='%s' and  FLAG='0' and  State='%s' ";
		   		      String secondaryCountSql="select count(*) as sucSnum from TDJobInfo  where BatchID='%s' and  FLAG='1' and  State='%s' ";
		   		      String batchSusSql="update TDBatchInfo set State='%s',ENDTIME= '%s' where BatchID='%s'  and  BatchNam='%s' and appName='%s'";
			   		  Map<String,String> primarySuccess = dbutil.readRecord(primaryCountSql, sqlLiterals(new String[] { batchId,BatchState.SUCCESS.Value()}));
			   		  Map<String,String> secondarySuccess = dbutil.readRecord(secondaryCountSql, sqlLiterals(new String[] { batchId,BatchState.SUCCESS.Value()}));
			   		  Map<String,String> primaryPry = dbutil.readRecord(primaryCountSql, sqlLiterals(new String[] { batchId,BatchState.PSCCESS.Value()}));//半成功
			   		  int primarySuccessCount=Integer.parseInt(primarySuccess.get("SUCSNUM"));
			   		  int secondarySuccessCount=Integer.parseInt(secondarySuccess.get("SUCSNUM"));
			   		  int primaryPryCount=Integer.parseInt(primaryPry.get("SUCSNUM"));
		   			 // These checks are tried in order. Take 5 jobs, 3 of them primary. 3 primary
		   			 // plus 2 secondary successes equal 5, which gives SUCCESS. 2 primary
		   			 // successes and 0 half-successes are fewer than 3, which gives FIAL. 3
		   			 // primary but only 1 secondary success gives PSCCESS, because 1 is less than
		   			 // 5 − 3 = 2.
		   			 if((primarySuccessCount+secondarySuccessCount)==batch.getAllJobs().size())//全部成功
			   		  {
		   			   dbutil.execUpdate(batchSusSql, sqlLiterals(new String[] { BatchState.SUCCESS.Value(),getSystemTime(),batchId,batch.getName(),batchengine.getAppName()}));
		   			   dbutil.commit();
		   			   logger.info("-------------batchId:%s  执行完成-------------", new Object[] { batchId});
		   			   return;
	   				  }
		   			  else if((primarySuccessCount+primaryPryCount)<priCount)//主要作业失败
		   			  {
		   			   dbutil.execUpdate(batchSusSql, sqlLiterals(new String[] { BatchState.FIAL.Value(),getSystemTime(),batchId,batch.getName(),batchengine.getAppName()}));
		   			   dbutil.commit();
		   			   logger.info("-------------batchId:%s  执行失败-------------", new Object[] { batchId});
		   			   return;
		   			  }
		   			 else if((secondarySuccessCount< ((batch.getAllJobs().size()-priCount)))|| primaryPryCount>0)//次要部分失败或者半成功
		   			  {
		   			  dbutil.execUpdate(batchSusSql, sqlLiterals(new String[] {BatchState.PSCCESS.Value(),getSystemTime(),batchId,batch.getName(),batchengine.getAppName()}));
		   			  dbutil.commit();
		   			   logger.info("-------------batchId:%s  执行成功 但存在次要作业未执行或执行失败-------------", new Object[] { batchId});
		   			   return;
		   			  }
	   				  			   		   			   		   			   		   			
		   			}
		           		// If the batch-over branch wrote no outcome, execution falls through to
		           		// this loop, but jobs is empty then.
		           		for(Job job:jobs)
		           		{
		           			logger.info("[%s]  状态改为运行中", new Object[] { job.getName() });
		           			String runningSql="update TDJobInfo  set State='%s' ,STARTTIME='%s' where BatchID='%s' and JobNam='%s'";
			       			String dataSql="select data from  TDJobInfo where BatchID='%s' and JobNam='%s'";
			       			try
			       			{
			       				// The RUNNING state is committed before submission, so the next
			       				// scan's running count includes this job even if its thread has
			       				// not started yet.
			       				dbutil.execUpdate(runningSql,sqlLiterals(new String[] {BatchState.RUNNING.Value(),getSystemTime(),batchId,job.getName()}));
			       				dbutil.commit();
			       			    Map<String, String> dataRecord = dbutil.readRecord(dataSql,sqlLiterals(new String[] { batchId,job.getName() }));
				       		    String data=dataRecord.get("DATA");
			       				// The job's data column is passed on and becomes the XML its
			       				// runner sees.
			       				submitJob(batchId, job.getName(), genRunable(job), data);
			       			}
			       			catch(SQLException e2)
			       			{
			       				logger.error(e2, " batchId[%s]  jobNam [%s] 状态改为运行中出现错误",new Object[]{batchId,job.getName()});//发生错误本次调度退出
			       				// Later jobs in this list are not submitted on this tick. Their
			       				// rows were never updated, so a later scan can select them again.
			       				return;
			       			}

		           		}
				}
				catch(Exception e)
				{
					// Exceptions are caught here because scheduleAtFixedRate stops all later runs
					// once a task throws.
					logger.error(e,"%s  本次调度出错",new Object[]{batchId});
				}
				finally  
				{
					dbutil.close();
				}           		
			}
		}, 0, scaninterval, TimeUnit.SECONDS);
	}


	/**
	 * 获取Batch的名字
	 * 
	 * @return {@link IBatch#getName()}
	 */
	public String getBatchName() {
		return batch.getName();
	}
	/**
	 * 获取Batch的状态
	 * 
	 * @return 批次状态
	 */
	public BatchState getBatchState() {
		return this.state;
	}


	/**
	 * 获取当前时间
	 * 
	 * @return 当前时间字符串
	 */
	private static synchronized String getSystemTime() {
		// Synchronized because SimpleDateFormat keeps internal state and is not thread-safe. Scans
		// and job threads all call this method. The result is a 14-digit string running from year
		// down to second.
		return simpledateFmt.format(new Date());
	}

	final static String timePattern = "yyyyMMddHHmmss";

	public final static SimpleDateFormat simpledateFmt = new SimpleDateFormat(
			timePattern);

	@Override
	public void init() {

		getLogger();
	}

	private void getLogger() {
		// Each batch writes its own daily log, named after the batch. getTranLog later casts this
		// logger to IDailyLog.
		this.logger = dyn.getInstance(LogFactory.class)
				.createDailyLog("Batch_" + batch.getName(), "INFO");
	}
	/**
	 * If the engine pool refuses the task, the error is logged and the job's row is left as
	 * RUNNING.
	 */
	public void submitJob(String batchId, String jobName, IJobRunner job,
			String data) {
		try {
			batchengine.getThreadPool().submit(
					createJobRunner(batchId, jobName, job, data));
		} catch (RejectedExecutionException e) {
			logger.error(e, "%s 批量忙!请增大线程池数目", new Object[] { batch.getName() });
		}
	}
	/**
	 * Wraps a job in a Runnable that builds the per-thread engine context, runs the job and tears
	 * the context down. Job exceptions are logged here, not rethrown. The outcome reaches the
	 * database only through genRunable's updates.
	 */
	public Runnable createJobRunner(final String batchId, final String jobName,
			final IJobRunner tdJobRunner, final String data) {
		Preconditions.checkNotNull(tdJobRunner, "没有找到tdJobRunner：");
		return new Runnable() {

			DBUtil db = null;

			SqlRunnerFactory runnerFactory = null;

			@Override
			public void run() {
				// Must come first, because every Context lookup and seed below depends on the
				// entered context.
				Context.enter(dyn);
				String logName = String.format("Batch_" + batch.getName() + "_%s_%s",
						jobName, batchId);
				logger.info("[%s]:%s 开始执行", new Object[] { logName, jobName });
				Msg.BEGIN(logName, batchengine.getAppName(), "Batch");
				final ILog msgLogger = getTranLog(logName);
				Attr.BEGIN();
				Var.BEGIN();
				Exp.BEGIN();
				Log.seed(msgLogger);
				
				// The stored job data is wrapped in a ROOT element and pushed, and genRunable
				// reads its job-data child from there.
				Etf.push("<ROOT>" + data + "</ROOT>");

				Log.info("准备数据库执行上下文!", new Object[0]);
				// 初始化数据库----开始

				final DataSource ds = Context.getInstance(DataSource.class);
				// Each job gets its own DBUtil and SqlRunnerFactory, seeded into its context,
				// separate from the runner's shared dbutil.
				db = new DBUtil(ds, Context.getInstance(ILog.class));
				Context.seed(DBUtil.class, db);
				runnerFactory = new SqlRunnerFactory();
				Context.seed(SqlRunnerFactory.class, runnerFactory);
				try {
						tdJobRunner.execute();
						logger.info("[%s]:%s 执行完毕", new Object[] { logName,
								jobName });
						} catch (Exception e) {
						// genRunable rethrows a retry as TdRetryException and any other failure
						// wrapped in a plain Exception, and only the first is logged as a retry.
						if (e instanceof TdRetryException) {
							logger.info("[%s]:%s retry", new Object[] { logName,
									jobName });
						} else {
							logger.info("[%s]:%s 执行失败", new Object[] { logName,
									jobName });
						}
					}
				finally {
					Log.info("关闭数据库......", new Object[0]);
					// Each close sits in its own try, so a failure closing one resource still lets
					// the other close and Context.exit run.
					try {
						DBUtil db = Context.getInstance(DBUtil.class);
						db.close();
					} catch (Exception e) {
						Log.error(e,
								"[%s]:  结束时关闭数据库连接发生错误",
								new Object[] { jobName });
					}
					try {
						SqlRunnerFactory sqlRunnerFactory = Context
								.getInstance(SqlRunnerFactory.class);
						sqlRunnerFactory.close();
					} catch (Exception e) {
						Log.error(e,
								"[%s]:  结束时关闭数据库连接发生错误",
								new Object[] { jobName });
					}
					Context.exit();
				}
			}
		};
	}

	private ILog getTranLog(String trcFileName) {
		// In TOOL stage, job messages go to a DEBUG console logger. Otherwise a per-job message
		// logger is created from the batch's daily log and seeded, then read back from the context
		// to apply log_level.
		if (stage == Stage.TOOL) {
			return Loggers.consoleLogger("BatchJob", "DEBUG");
		} else {
			Log.seed(((IDailyLog) logger).createMsgLogger(trcFileName, "INFO"));
			TdLogger logger = (TdLogger) Context.getInstance(ILog.class);
			logger.setLogLevel(log_level);
			Context.getInstance(MsgContext.class).setLog_level(log_level);
			return logger;
		}

	}
	/**
	 * The returned runner records the job's final state, end time and current job-data XML in
	 * TDJobInfo. It must run inside the context prepared by createJobRunner, because it uses Etf,
	 * DB and Log.
	 */
	public IJobRunner genRunable(final Job job) {
		return new IJobRunner() {
			public void execute() throws Exception {
				String sql2="update TDJobInfo  set State='%s' , ENDTIME= '%s' , data='%s' where BatchID='%s' and  JobNam='%s' ";
				// _JOBDATA_ is taken from the ROOT element that createJobRunner pushed. It is read
				// again after runJob so that changes made by the job are written back to the data
				// column, which the scan reads on the next submission.
				String xml=Etf.peek().element(BatchUtil.JOBDATA).asXML();
				
				try
				{
				    batch.runJob(job.getName());
					xml=Etf.peek().element(BatchUtil.JOBDATA).asXML();
					
					// Success is written with the XML read again after runJob, so the job's
					// changes to its data are kept.
					DB.execUpdate(sql2, sqlLiterals(new String[] {BatchState.SUCCESS.Value(),getSystemTime(),xml,batchId,job.getName()}));
					Log.info("batchId[%s]  jobNam[%s] 执行完成 ",new Object[]{batchId,job.getName()});
				}
				catch(Exception e)
				{
					// The state is set to RETRY, and the scan re-submits the job on a later tick.
					// A TdRetryException is thrown even if the update fails.
					if(e instanceof TdRetryException)//重试
					{
						Log.info("batchId[%s]  jobNam [%s] retry ",new Object[]{batchId,job.getName()});
						try
						{
							xml=Etf.peek().element(BatchUtil.JOBDATA).asXML();
							DB.execUpdate(sql2, sqlLiterals(new String[] {BatchState.RETRY.Value(),getSystemTime(),xml,batchId,job.getName()}));
						} catch (SQLException e1) {
							Log.error(e1, "batchId[%s]  jobNam [%s] 更新状态为失败时出现错误",new Object[]{batchId,job.getName()});
						}
						throw new TdRetryException(job.getName()+"  retry");
					}
					else if(e instanceof  TdPrySuccessException)//次要job失败但半成功
					{
						// This counts as a normal return only once the PSCCESS update succeeds. If
						// the update fails, execution falls through to throw below.
						Log.info("batchId[%s]  jobNam[%s] 执行半成功  可能原因 该job 里  被调用 batch 存在次要作业执行失败",new Object[]{batchId,job.getName()});

						try {
							xml=Etf.peek().element(BatchUtil.JOBDATA).asXML();
							DB.execUpdate(sql2, sqlLiterals(new String[] {BatchState.PSCCESS.Value(),getSystemTime(),xml,batchId,job.getName()}));
							return;
						} catch (SQLException e1) {
							Log.error(e1, "batchId[%s]  jobNam [%s] 更新状态为失败时出现错误",new Object[]{batchId,job.getName()});
						}	
					}
					else
					{
					  // Any other exception records FIAL. The nextJobs check then sees the job as
					  // neither finished nor not-started.
					  Log.error(e, "batchId[%s]  jobNam [%s] 执行失败 ",new Object[]{batchId,job.getName()});
					  try {
						  xml=Etf.peek().element(BatchUtil.JOBDATA).asXML();
						  DB.execUpdate(sql2, sqlLiterals(new String[] {BatchState.FIAL.Value(),getSystemTime(),xml,batchId,job.getName()}));
					} catch (SQLException e1) {
						Log.error(e1, "batchId[%s]  jobNam [%s] 更新状态为失败时出现错误",new Object[]{batchId,job.getName()});
					}
					}
					// The cause is wrapped, so createJobRunner's instanceof check does not treat
					// it as a retry.
					throw new Exception(e);
				}
				
			}
		};
	}
	
	
	
	/**
	 * Doubles each single quote so the value fits inside the '%s' literals of the SQL templates.
	 * For example, a'b becomes a''b. A null stays null.
	 */
	private static String[] sqlLiterals(String... values) {
		String[] out = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			out[i] = values[i] == null ? null : values[i].replace("'", "''");
		}
		return out;
	}

	/**
	 * Counts jobs whose isSecondary() is false. A batch with no primary jobs gives 0.
	 */
	private int getJobCountForPri(IBatch batch) {
		int i = 0;
		for (Job job : batch.getAllJobs()) {
			if (!job.isSecondary())
				i = i + 1;
		}
		return i;

	}
	/**
	 * Lazily creates the runner's shared DBUtil from the context's DataSource. The logger passed
	 * in is whatever the field holds at first call.
	 */
	private DBUtil getDb() {
		if (dbutil == null) {
			final DataSource ds = Context
					.getInstance(DataSource.class);
			dbutil= new DBUtil(ds, logger);
		}
		return dbutil;
	}
	@Override
	public String getBatchId() {
		return batchId;
	}
}
