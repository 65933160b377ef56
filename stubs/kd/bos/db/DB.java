// Stand-in of the kd.bos platform API: raw SQL on the database, run unchanged (in the current transaction if any).
package kd.bos.db;

import java.util.Arrays;
import java.util.List;

public class DB {

	private DB() {
	}

	public static boolean execute(DBRoute route, String sql) {
		return execute(route, sql, null);
	}

	/** Runs the statement with positional {@code ?} parameters. */
	public static boolean execute(DBRoute route, String sql, Object[] params) {
		Database.withConnection(c -> Database.update(c, sql, params == null ? List.of() : Arrays.asList(params)));
		return true;
	}
}
