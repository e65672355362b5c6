/*
 * Static shortcuts that look up the DBUtil reachable from the current thread's innermost Context
 * scope and forward each call to it, so the code of one scope shares one connection and its
 * transaction. Each call needs Context.enter on this thread and a DBUtil seeded in that scope or a
 * parent.
 */
package mirevel.engine.context;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import mirevel.context.Context;
import mirevel.db.DBUtil;

/**
 * Runs SQL on the DBUtil of the current Context.
 */
public class DB {
	public static int execUpdate(String sql, String... args) throws SQLException {
		return Context.getInstance(DBUtil.class).execUpdate(sql, args);
	}

	public static Map<String, String> readRecord(String sql, String... args)
			throws SQLException {
		return Context.getInstance(DBUtil.class).readRecord(sql, args);
	}

	public static List<Map<String, String>> execQuery(String sql, String... args)
			throws SQLException {
		return Context.getInstance(DBUtil.class).execQuery(sql, args);
	}

	public static void commit() throws SQLException {
		Context.getInstance(DBUtil.class).commit();
	}

	public static void rollback() throws SQLException {
		Context.getInstance(DBUtil.class).rollback();
	}
}
