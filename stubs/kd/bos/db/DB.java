// Stand-in of the kd.bos platform API: raw SQL on the database, run unchanged (in the current transaction if any).
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DB {

	private DB() {
	}

	public static boolean execute(DBRoute route, String sql) {
		return execute(route, sql, null);
	}

	/** Runs the statement with positional {@code ?} parameters. */
	public static boolean execute(DBRoute route, String sql, Object[] params) {
		return Database.withConnection(c -> {
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				if (params != null) {
					for (int i = 0; i < params.length; i++) {
						Object p = params[i];
						ps.setObject(i + 1, p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)
								? new java.sql.Timestamp(((java.util.Date) p).getTime()) : p);
					}
				}
				ps.execute();
				return Boolean.TRUE;
			} catch (SQLException e) {
				throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
			}
		});
	}
}
