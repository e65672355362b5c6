/*
 * Checks that close commits, so that a second DBUtil on its own connection sees the row, and that
 * a quoted lower-case label comes back upper-cased.
 */
package mirevel.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

import mirevel.log.Loggers;

class DBUtilTest {
	@Test
	void readsLabelsUpperCasedAndCommitsOnClose() throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open.
		ds.setURL("jdbc:h2:mem:dbutil;DB_CLOSE_DELAY=-1");
		DBUtil db = new DBUtil(ds, Loggers.consoleLogger("test", "INFO"));
		db.execUpdate("create table T (v varchar)");
		db.execUpdate("insert into T values ('%s')", "x");
		db.close();
		DBUtil other = new DBUtil(ds, Loggers.consoleLogger("test", "INFO"));
		assertEquals("x", other.readRecord("select v as \"state\" from T").get("STATE"));
		other.close();
	}
}
