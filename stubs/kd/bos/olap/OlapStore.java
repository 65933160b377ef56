// Stand-in of the OLAP (multidimensional) server: its t_olap_* tables in the platform stand-in's H2 database.
package kd.bos.olap;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.db.Database;

/** Runs the OLAP stand-in's SQL on the thread's current connection, creating its tables on first use. */
final class OlapStore {

	private static final String[] DDL = {
			"create table if not exists t_olap_cube (fnumber varchar(100) primary key, fcreatetime timestamp)",
			"create table if not exists t_olap_dimension (fcube varchar(100) not null, fnumber varchar(100) not null,"
					+ " fshortnumber varchar(100), fdynamic boolean default false not null, primary key (fcube, fnumber))",
			"create table if not exists t_olap_member (fcube varchar(100) not null, fdim varchar(100) not null,"
					+ " fnumber varchar(200) not null, fparent varchar(200), faggoprt int default 0 not null,"
					+ " fstoragetype varchar(50), primary key (fcube, fdim, fnumber))",
			"create index if not exists idx_olap_member_parent on t_olap_member (fcube, fdim, fparent)",
			"create table if not exists t_olap_aggfactor (fcube varchar(100) not null, fdim varchar(100) not null,"
					+ " fparent varchar(200) not null, fmember varchar(200) not null, faggoprt int default 0 not null,"
					+ " primary key (fcube, fdim, fparent, fmember))",
			"create table if not exists t_olap_membertag (fid bigint auto_increment primary key, fcube varchar(100) not null,"
					+ " fdim varchar(100) not null, fmember varchar(200) not null, ftag varchar(200) not null,"
					+ " feffdate timestamp, fexpdate timestamp)",
			"create index if not exists idx_olap_membertag on t_olap_membertag (fcube, fdim, fmember)",
			"create table if not exists t_olap_orgpiecewise (fcube varchar(100) not null, fscene varchar(200) not null,"
					+ " fquotescene varchar(200), primary key (fcube, fscene))",
			"create table if not exists t_olap_orgpointscope (fcube varchar(100) not null, fscene varchar(200) not null,"
					+ " forg varchar(200) not null, fvalue varchar(1000), primary key (fcube, fscene, forg))",
			"create table if not exists t_olap_cell (fid bigint primary key, fcube varchar(100) not null,"
					+ " fkey varchar(4000) not null, fvalue decfloat, unique (fcube, fkey))",
			"create table if not exists t_olap_cellcoord (fcellid bigint not null, fcube varchar(100) not null,"
					+ " fdim varchar(100) not null, fmember varchar(200) not null, primary key (fcellid, fdim))",
			"create index if not exists idx_olap_cellcoord on t_olap_cellcoord (fcube, fdim, fmember)" };

	private static final Set<String> CREATED = new HashSet<>();

	private OlapStore() {
	}

	/** Runs the work on the current transaction's connection, or else on a new auto-commit one. */
	static <T> T run(Function<Connection, T> work) {
		ensureTables();
		return Database.withConnection(work);
	}

	/**
	 * Runs a multi-statement write as one unit: inside the thread's transaction under a savepoint (a failure
	 * undoes only this write and is rethrown, so the caller's transaction goes on), else in a transaction of its own.
	 */
	static <T> T atomic(Supplier<T> body) {
		ensureTables();
		return Database.atomic(c -> body.get());
	}

	static void atomic(Runnable body) {
		atomic(() -> {
			body.run();
			return null;
		});
	}

	/** DDL commits an open transaction in H2, so the tables are made once per database, on a connection of their own. */
	static void ensureTables() {
		String url = Database.url();
		synchronized (CREATED) {
			if (CREATED.contains(url))
				return;
			try (Connection c = Database.openConnection(); Statement st = c.createStatement()) {
				for (String sql : DDL)
					st.execute(sql);
			} catch (SQLException e) {
				throw new IllegalStateException("OLAP server stand-in: cannot create its tables: " + e.getMessage(), e);
			}
			CREATED.add(url);
		}
	}
}
