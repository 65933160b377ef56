// Stand-in of the kd.bos platform: the H2 database behind the stand-in, and the SQL plumbing the stand-ins and the runner use.
package kd.bos.db;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntityProp;
import kd.bos.orm.impl.MetadataLoader;

/**
 * The URL comes from the system property {@code bcm.db.url} (default {@value #DEFAULT_URL}); it is opened with
 * {@code BUILTIN_ALIAS_OVERRIDE=TRUE} (an in-memory database also with {@code DB_CLOSE_DELAY=-1}, so that it lives
 * between connections). On the first connection to a URL the tables of every entity file are created
 * (or completed with missing columns) and {@code DATEADD(date, seconds)} is defined.
 */
public final class Database {

	public static final String DEFAULT_URL = "jdbc:h2:mem:bcm;DB_CLOSE_DELAY=-1";

	private static final Set<String> PREPARED = new HashSet<>();

	private Database() {
	}

	public static String url() {
		String url = System.getProperty("bcm.db.url", DEFAULT_URL);
		String upper = url.toUpperCase(Locale.ROOT);
		if (!upper.contains("BUILTIN_ALIAS_OVERRIDE")) {
			url = url + ";BUILTIN_ALIAS_OVERRIDE=TRUE";
		}
		if (upper.startsWith("JDBC:H2:MEM:") && !upper.contains("DB_CLOSE_DELAY")) {
			url = url + ";DB_CLOSE_DELAY=-1";
		}
		return url;
	}

	/** A new auto-commit connection (the caller closes it); the schema is ready. */
	public static Connection openConnection() {
		String url = url();
		try {
			Connection c = DriverManager.getConnection(url, System.getProperty("bcm.db.user", "sa"),
					System.getProperty("bcm.db.password", ""));
			synchronized (PREPARED) {
				if (!PREPARED.contains(url)) {
					createSchema(c);
					PREPARED.add(url);
				}
			}
			return c;
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot open database " + url + ": " + e.getMessage(), e);
		}
	}

	/** Runs the work on the current transaction's connection, or else on a new auto-commit connection closed afterwards. */
	public static <T> T withConnection(Function<Connection, T> work) {
		Connection c = TX.currentConnection();
		if (c != null) {
			return work.apply(c);
		}
		try (Connection own = openConnection()) {
			return work.apply(own);
		} catch (SQLException e) {
			throw new IllegalStateException("Database failure: " + e.getMessage(), e);
		}
	}

	/** Runs a write as one unit: in the current transaction under a savepoint (undone on failure), or in its own transaction. */
	public static <T> T atomic(Function<Connection, T> work) {
		Connection current = TX.currentConnection();
		if (current == null) {
			try (TXHandle h = TX.required()) {
				try {
					return work.apply(TX.currentConnection());
				} catch (RuntimeException | Error e) {
					h.markRollback();
					throw e;
				}
			}
		}
		Savepoint sp;
		try {
			sp = current.setSavepoint();
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot set a savepoint: " + e.getMessage(), e);
		}
		try {
			T result = work.apply(current);
			current.releaseSavepoint(sp);
			return result;
		} catch (RuntimeException | Error e) {
			try {
				current.rollback(sp);
			} catch (SQLException ignored) {
				// the original failure is reported
			}
			throw e;
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot release a savepoint: " + e.getMessage(), e);
		}
	}

	/** The rows of a query with positional {@code ?} parameters (a java.util.Date goes in as a Timestamp). */
	public static List<Object[]> select(Connection c, String sql, List<?> params) {
		try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
			int n = rs.getMetaData().getColumnCount();
			List<Object[]> rows = new ArrayList<>();
			while (rs.next()) {
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			throw new IllegalStateException("SQL failed: " + sql + " " + params + ": " + e.getMessage(), e);
		}
	}

	/** Runs a statement with positional {@code ?} parameters; returns the update count. */
	public static int update(Connection c, String sql, List<?> params) {
		try (PreparedStatement ps = prepare(c, sql, params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException("SQL failed: " + sql + " " + params + ": " + e.getMessage(), e);
		}
	}

	private static PreparedStatement prepare(Connection c, String sql, List<?> params) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			Object p = params.get(i);
			ps.setObject(i + 1, p instanceof Date && !(p instanceof Timestamp) ? new Timestamp(((Date) p).getTime()) : p);
		}
		return ps;
	}

	/** Runs an SQL script file (e.g. the existing data of a run) inside the current transaction, if any. */
	public static void runScript(String file) {
		withConnection(c -> {
			try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
				org.h2.tools.RunScript.execute(c, reader);
				return null;
			} catch (IOException e) {
				throw new UncheckedIOException("Cannot read SQL script " + file, e);
			} catch (SQLException e) {
				throw new IllegalStateException("SQL script " + file + " failed: " + e.getMessage(), e);
			}
		});
	}

	/** The {@code DATEADD(date, seconds)} function of the stored SQL. */
	public static Timestamp dateAdd(Timestamp date, long seconds) {
		return date == null ? null : new Timestamp(date.getTime() + seconds * 1000L);
	}

	private static void createSchema(Connection c) throws SQLException {
		Map<String, Set<String>> existing = new HashMap<>();
		try (Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT LOWER(TABLE_NAME), LOWER(COLUMN_NAME) FROM INFORMATION_SCHEMA.COLUMNS"
						+ " WHERE TABLE_SCHEMA = SCHEMA()")) {
			while (rs.next()) {
				existing.computeIfAbsent(rs.getString(1), k -> new HashSet<>()).add(rs.getString(2));
			}
		}
		try (Statement st = c.createStatement()) {
			st.execute("CREATE ALIAS IF NOT EXISTS DATEADD FOR '" + Database.class.getName() + ".dateAdd'");
			Set<String> tables = new HashSet<>();
			for (String key : MetadataLoader.listEntityKeys()) {
				MainEntityType type = EntityMetadataCache.getDataEntityType(key);
				createTable(st, existing, tables, type, "fid BIGINT PRIMARY KEY");
			}
		}
	}

	/**
	 * Creates the table of the type (or adds its missing columns), then those of its entries and multi-references; an
	 * entry kept in another entity's rows uses that entity's table.
	 */
	private static void createTable(Statement st, Map<String, Set<String>> existing, Set<String> tables,
			DynamicObjectType type, String keyColumns) throws SQLException {
		String table = type.getAlias().toLowerCase(Locale.ROOT);
		if (!tables.add(table)) {
			throw new IllegalStateException("Two entities or entries map to table " + table);
		}
		Set<String> columns = existing.get(table);
		StringBuilder create = new StringBuilder("CREATE TABLE ").append(table).append(" (").append(keyColumns);
		for (IDataEntityProperty ip : type.getProperties()) {
			EntityProp p = (EntityProp) ip;
			String def = columnType(p);
			if (def == null) {
				continue;
			}
			if (columns == null) {
				create.append(", ").append(p.getAlias()).append(' ').append(def);
			} else if (!columns.contains(p.getAlias().toLowerCase(Locale.ROOT))) {
				st.execute("ALTER TABLE " + table + " ADD COLUMN " + p.getAlias() + " " + def);
			}
		}
		if (columns == null) {
			st.execute(create.append(")").toString());
			if (type.getKind() != DynamicObjectType.Kind.MAIN) {
				st.execute("CREATE INDEX " + table + "_fid ON " + table + " (fid)");
			}
		}
		for (IDataEntityProperty ip : type.getProperties()) {
			EntityProp p = (EntityProp) ip;
			if (p.getKind() == EntityProp.Kind.ENTRY && "fid".equals(p.getItemType().getOwnerColumn())) {
				createTable(st, existing, tables, p.getItemType(),
						"fentryid BIGINT PRIMARY KEY, fid BIGINT DEFAULT 0 NOT NULL, fseq INT DEFAULT 0");
			} else if (p.getKind() == EntityProp.Kind.MULREF) {
				createTable(st, existing, tables, p.getItemType(),
						"fpkid BIGINT PRIMARY KEY, fid BIGINT DEFAULT 0 NOT NULL");
			}
		}
	}

	/** The column type with the platform's default value, or null for properties without an own column. */
	private static String columnType(EntityProp p) {
		switch (p.getKind()) {
		case TEXT:
		case MLTEXT:
			return "VARCHAR DEFAULT ''";
		case LONG:
			return "BIGINT DEFAULT 0";
		case REF:
		case PARENT:
			return "BIGINT DEFAULT 0";
		case INT:
			return "INT DEFAULT 0";
		case BOOL:
			return "BOOLEAN DEFAULT FALSE";
		case DATE:
			return "TIMESTAMP";
		case DECIMAL:
			return "DECFLOAT DEFAULT 0";
		default:
			return null;
		}
	}
}
