/*
 * Drives ServerImpl's console handling from end to end: each test sends action lines through
 * command, then polls the TDBatchInfo and TDJobInfo tables until the batch reaches state 01, 02 or
 * 06. Each test builds a server from conf/server.xml on its own in-memory database, with some
 * attributes replaced, and shuts it down afterwards. The file "ready" is deleted before and after
 * each test, so the jobs that need it fail until a test creates it.
 */
package mirevel.engine.Batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import mirevel.core.impl.ServerImpl;
import mirevel.db.DBUtil;
import mirevel.engine.AppEngine;

/**
 * Runs the example application of conf/server.xml, on an in-memory database, through the
 * console's own handling of a line. The jobs check the file "ready" in the working folder.
 */
class BatchAtcTest {
	private static final Path READY = Path.of("ready");
	private ServerImpl server;

	@BeforeEach
	void build() throws Exception {
		Files.deleteIfExists(READY);
		Element conf = new SAXReader().read(new File("conf/server.xml")).getRootElement();
		// System.nanoTime gives each test a new database name, and DB_CLOSE_DELAY keeps it open
		// between connections, so committed rows outlive each DBUtil.close.
		conf.addAttribute("url", "jdbc:h2:mem:" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
		conf.addAttribute("logdir", "target/test-logs");
		conf.addAttribute("stage", "PRODUCTION");
		// addAttribute replaces any value the file gives for these attributes.
		conf.addAttribute("scaninterval", "1");
		server = ServerImpl.build(conf);
	}

	@AfterEach
	void shutdown() throws Exception {
		// Stops runners and job pools before the next test builds a new server.
		server.shutdown();
		Files.deleteIfExists(READY);
	}

	@Test
	void startBatchRunsJobsInDependencyOrder() throws Exception {
		// command returns once the action has run, and the test does not take the batch as ended
		// then, so awaitEnd polls for that.
		assertEquals(0, server.command("demo startBatch batchName=daily INPUT=DAY DAY=20261217"));
		String[] batch = awaitEnd("daily");
		assertEquals("01", batch[1]);
		Map<String, String[]> jobs = jobs(batch[0]);
		assertEquals(4, jobs.size());
		for (String[] job : jobs.values()) {
			assertEquals("01", job[0]);
			assertTrue(job[2].contains("<DAY>20261217</DAY>"), job[2]);
			for (String depend : job[3].split(",")) {
				if (!depend.isEmpty()) {
					// Assumes StartTime strings sort in time order, so each job must start
					// strictly after every job in its PreJobNam; a job with no depends splits to
					// one empty name, which is skipped.
					assertTrue(job[1].compareTo(jobs.get(depend)[1]) > 0, job[3]);
				}
			}
		}
		// StartTime has the batch id's 24-hour form, afternoons included
		SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss");
		// The characters after the application and batch names, demo and daily, are parsed as the
		// time, and the batch's StartTime must lie within a minute of it.
		long idTime = time.parse(batch[0].substring("demodaily".length())).getTime();
		assertTrue(Math.abs(time.parse(batch[2]).getTime() - idTime) < 60000, batch[2]);
		// each job logs to its own file, and what a job seeds stays in its own scope
		assertTrue(new File("target/test-logs/Batch_daily_load_" + batch[0] + ".log").exists());
		// getInstance falls back to the server container, which holds no DBUtil either, so null
		// shows that no scope's DBUtil reached either container.
		assertNull(server.getInstance(AppEngine.class).getApp("demo").getInstance(DBUtil.class));
	}

	@Test
	void restartBatchEndsAFailedBatch() throws Exception {
		failThenRestart("startBatch", "restartBatch", "waitmain");
	}

	@Test
	void startSysBatchAndRestartSysBatch() throws Exception {
		failThenRestart("startSysBatch", "restartSysBatch", "sysdaily");
	}

	/** Without "ready" the main job fails and its dependant stays 04; restarted with it, 01. */
	private void failThenRestart(String start, String restart, String batchName) throws Exception {
		assertEquals(0, server.command("demo " + start + " batchName=" + batchName));
		String[] failed = awaitEnd(batchName);
		assertEquals("02", failed[1]);
		assertEquals("04", jobs(failed[0]).get("report")[0]);
		// The restart reuses the failed batch's id, and the file now lets the main job pass.
		Files.createFile(READY);
		assertEquals(0, server.command("demo " + restart + " batchName=" + batchName
				+ " batchId=" + failed[0]));
		assertEquals("01", awaitEnd(batchName)[1]);
	}

	@Test
	void callBatchWaitsForTheCalledBatch() throws Exception {
		// The called waitmain fails without the ready file, and the caller's call job fails with
		// it, so the caller ends 02.
		assertEquals(0, server.command("demo startBatch batchName=caller INPUT=CALL CALL=waitmain"));
		String[] caller = awaitEnd("caller");
		assertEquals("02", caller[1]);
		assertEquals("02", jobs(caller[0]).get("call")[0]);
		assertEquals("02", awaitEnd("waitmain")[1]);

		assertEquals(0, server.command("demo startBatch batchName=caller INPUT=CALL CALL=daily"));
		caller = awaitEnd("caller");
		assertEquals("01", caller[1]);
		String[] called = awaitEnd("daily");
		assertEquals("01", called[1]);
		String[] call = jobs(caller[0]).get("call");
		assertTrue(call[2].contains(called[0]), call[2]);
		// EndTime strings are compared as text, so the call job must not end before the batch it
		// called.
		assertTrue(call[4].compareTo(called[3]) >= 0, "the call ended before the called batch");
	}

	@Test
	void callBatchAcrossApplications() throws Exception {
		// CALLAPP makes CallJob call monthly in application other, so the called batch's id starts
		// with that application's name.
		assertEquals(0, server.command(
				"demo startBatch batchName=caller INPUT=CALL|CALLAPP CALL=monthly CALLAPP=other"));
		assertEquals("01", awaitEnd("caller")[1]);
		String[] called = awaitEnd("monthly");
		assertEquals("01", called[1]);
		assertTrue(called[0].startsWith("othermonthly"), called[0]);
	}

	@Test
	void secondaryJobFailureEndsTheBatchHalfSuccessful() throws Exception {
		assertEquals(0, server.command("demo startBatch batchName=waitsecondary"));
		String[] batch = awaitEnd("waitsecondary");
		// A failed secondary job, wait, makes the batch end 06 rather than 02.
		assertEquals("06", batch[1]);
		assertEquals("02", jobs(batch[0]).get("wait")[0]);
	}

	@Test
	void actionsRefuseWhatTheyCannotRun() throws Exception {
		// -1 is returned by the action itself, while null comes from command before any action
		// runs: a required field such as batchId is missing, or no @Named method matches the
		// action name.
		assertEquals(-1, server.command("demo startBatch batchName=nosuch"));
		assertEquals(0, server.command("demo startBatch batchName=daily"));
		// The second start is expected to be refused while the first run of daily has not ended.
		assertEquals(-1, server.command("demo startBatch batchName=daily"));
		String[] done = awaitEnd("daily");
		assertEquals(-1, server.command("demo restartBatch batchName=daily batchId=" + done[0]));
		assertNull(server.command("demo restartBatch batchName=daily"));
		assertNull(server.command("demo nosuch batchName=daily"));
	}

	/** The newest batch of that name once it ends: BatchID, State, StartTime, EndTime. */
	private String[] awaitEnd(String batchName) throws Exception {
		// 300 polls, 100 ms apart, give the 30 seconds the failure message names; ids share the
		// application and batch prefix and end in the time, so descending order puts the latest
		// run first.
		for (int i = 0; i < 300; i++) {
			List<String[]> rows = query("select BatchID, State, StartTime, EndTime from TDBatchInfo"
					+ " where BatchNam = ? order by BatchID desc", batchName);
			if (!rows.isEmpty() && Set.of("01", "02", "06").contains(rows.get(0)[1])) {
				return rows.get(0);
			}
			Thread.sleep(100);
		}
		// fail always throws; its generic return type lets it stand in a return statement.
		return fail("batch " + batchName + " did not end in 30 seconds");
	}

	/** The jobs of a batch by name: State, StartTime, data, PreJobNam, EndTime. */
	private Map<String, String[]> jobs(String batchId) throws Exception {
		Map<String, String[]> jobs = new HashMap<String, String[]>();
		for (String[] row : query("select JobNam, State, StartTime, data, PreJobNam, EndTime"
				+ " from TDJobInfo where BatchID = ?", batchId)) {
			// Keyed by job name, with the columns shifted by one so that index 0 is State.
			jobs.put(row[0], new String[] { row[1], row[2], row[3], row[4], row[5] });
		}
		return jobs;
	}

	private List<String[]> query(String sql, String... args) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		// Reads through a separate connection from the server's DataSource, so only what the
		// engine's DBUtils have committed is seen.
		try (Connection c = server.getInstance(DataSource.class).getConnection();
				PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				// Bound parameters, unlike DBUtil's formatted SQL, need no doubling of quotes.
				ps.setString(i + 1, args[i]);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String[] row = new String[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = rs.getString(i + 1);
				}
				rows.add(row);
			}
		}
		return rows;
	}
}
