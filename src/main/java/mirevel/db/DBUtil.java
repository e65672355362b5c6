package mirevel.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import mirevel.log.ILog;

/**
 * One connection, taken from the DataSource on first use, with auto-commit off. The SQL is a
 * String.format template whose %s stand inside quotes; callers double the quotes of the values.
 * Rows are maps keyed by the column labels upper-cased.
 */
public class DBUtil {
	private final DataSource ds;
	private final ILog log;
	private Connection conn;

	public DBUtil(DataSource ds, ILog log) {
		this.ds = ds;
		this.log = log;
	}

	private Connection getConnection() throws SQLException {
		if (conn == null) {
			conn = ds.getConnection();
			conn.setAutoCommit(false);
		}
		return conn;
	}

	public int execUpdate(String sql, String... args) throws SQLException {
		try (Statement st = getConnection().createStatement()) {
			return st.executeUpdate(String.format(sql, (Object[]) args));
		}
	}

	/** The first row, or null when there is none. */
	public Map<String, String> readRecord(String sql, String... args) throws SQLException {
		List<Map<String, String>> rows = execQuery(sql, args);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public List<Map<String, String>> execQuery(String sql, String... args) throws SQLException {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		try (Statement st = getConnection().createStatement();
				ResultSet rs = st.executeQuery(String.format(sql, (Object[]) args))) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				Map<String, String> row = new HashMap<String, String>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnLabel(i).toUpperCase(), rs.getString(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	public void commit() throws SQLException {
		if (conn != null) {
			conn.commit();
		}
	}

	public void rollback() throws SQLException {
		if (conn != null) {
			conn.rollback();
		}
	}

	/**
	 * Commits what is pending and gives the connection back; the next call takes a new one.
	 * Errors are logged, never thrown.
	 */
	public void close() {
		if (conn == null) {
			return;
		}
		try (Connection c = conn) {
			conn = null;
			c.commit();
		} catch (SQLException e) {
			log.error(e, "关闭数据库连接出错");
		}
	}
}
