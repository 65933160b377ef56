// Stand-in of the OLAP (multidimensional) server: a plain client kept in the platform stand-in's H2 database.
package kd.bos.olap;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.db.Database;

/**
 * The OLAP server as its callers see it: one cube per model number, its dimensions, members, aggregation
 * factors, member tags, org piecewise and org point scopes of scenes, and data cells. Everything is kept in
 * t_olap_* tables of the platform stand-in's database, on the thread's current connection, so it commits or
 * rolls back with the operation's transaction. Writes are lenient the way a model's preset dimensions need:
 * writing a member, factor or tag creates the cube and dimension rows it names when they are missing, and a
 * member whose storage type is set before it is created is created without a parent. Reads of things that
 * do not exist give empty results.
 */
public final class OlapServer {

	/** A member of a dimension: parent member number (null for a root) and storage type. */
	public record Member(String parent, String storageType) {
	}

	/** An aggregation factor into a parent: the member that rolls up and the aggregation operator. */
	public record AggFactor(String member, int aggOprt) {
	}

	/** A tag of a member. */
	public record MemberTag(String tag) {
	}

	/** Storage type given to a member that is created without one. */
	private static final String DEFAULT_STORAGE_TYPE = "Stored";

	private OlapServer() {
	}

	/** Creates the server's tables if missing, so that existing data given as SQL can fill them. */
	public static void createTables() {
		OlapStore.ensureTables();
	}

	// ---- connection check

	/**
	 * True only for the address, user and password the settings give: system properties bcm.olap.url
	 * (default localhost:8090), bcm.olap.user (default olap) and bcm.olap.password (default olap).
	 */
	public static boolean checkConnection(String address, String user, String password) {
		return address != null && user != null && password != null
				&& address.trim().equals(System.getProperty("bcm.olap.url", "localhost:8090"))
				&& user.equals(System.getProperty("bcm.olap.user", "olap"))
				&& password.equals(System.getProperty("bcm.olap.password", "olap"));
	}

	// ---- cubes and dimensions

	/** Creates the cube if it does not exist. */
	private static void createCube(String cube) {
		OlapStore.atomic(() -> {
			if (!cubeExists(cube))
				update("insert into t_olap_cube (fnumber, fcreatetime) values (?, ?)", cube, new Timestamp(System.currentTimeMillis()));
		});
	}

	/** Whether the cube exists. */
	public static boolean cubeExists(String cube) {
		return exists("select 1 from t_olap_cube where fnumber = ?", cube);
	}

	/** Drops the cube with all its dimensions, members, factors, tags, scopes and cells. */
	public static void dropCube(String cube) {
		OlapStore.atomic(() -> {
			update("delete from t_olap_cellcoord where fcube = ?", cube);
			for (String table : new String[] { "t_olap_cell", "t_olap_orgpointscope", "t_olap_orgpiecewise", "t_olap_membertag",
					"t_olap_aggfactor", "t_olap_member", "t_olap_dimension" })
				update("delete from " + table + " where fcube = ?", cube);
			update("delete from t_olap_cube where fnumber = ?", cube);
		});
	}

	/** Creates the dimension (and the cube if missing), or sets the short number of an existing one. */
	public static void createDimension(String cube, String dim, String shortNumber) {
		OlapStore.atomic(() -> {
			createCube(cube);
			if (update("update t_olap_dimension set fshortnumber = ? where fcube = ? and fnumber = ?", shortNumber, cube, dim) == 0)
				update("insert into t_olap_dimension (fcube, fnumber, fshortnumber, fdynamic) values (?, ?, ?, false)", cube, dim,
						shortNumber);
		});
	}

	/** Marks the dimension as dynamically computed or not (creates it if missing). */
	public static void setDimensionDynamic(String cube, String dim, boolean dynamic) {
		OlapStore.atomic(() -> {
			ensureDimension(cube, dim);
			update("update t_olap_dimension set fdynamic = ? where fcube = ? and fnumber = ?", dynamic, cube, dim);
		});
	}

	/** Whether the dimension is marked dynamically computed. */
	public static boolean isDimensionDynamic(String cube, String dim) {
		return exists("select 1 from t_olap_dimension where fcube = ? and fnumber = ? and fdynamic = true", cube, dim);
	}

	// ---- members

	/**
	 * Creates the member under parent (null = root) with the aggregation operator, or moves an existing one
	 * there and sets its operator; its storage type is kept.
	 */
	public static void createMember(String cube, String dim, String member, String parent, int aggOprt) {
		OlapStore.atomic(() -> {
			ensureDimension(cube, dim);
			if (update("update t_olap_member set fparent = ?, faggoprt = ? where fcube = ? and fdim = ? and fnumber = ?", parent,
					aggOprt, cube, dim, member) == 0)
				update("insert into t_olap_member (fcube, fdim, fnumber, fparent, faggoprt, fstoragetype) values (?, ?, ?, ?, ?, ?)",
						cube, dim, member, parent, aggOprt, DEFAULT_STORAGE_TYPE);
		});
	}

	/** The member, or null. */
	public static Member getMember(String cube, String dim, String member) {
		List<Object[]> rows = query("select fparent, fstoragetype from t_olap_member where fcube = ? and fdim = ? and fnumber = ?",
				cube, dim, member);
		return rows.isEmpty() ? null : new Member((String) rows.get(0)[0], (String) rows.get(0)[1]);
	}

	/** Sets the member's storage type (e.g. Stored, DynamicCalc); a missing member is created as a root. */
	public static void setMemberStorageType(String cube, String dim, String member, String storageType) {
		OlapStore.atomic(() -> {
			ensureDimension(cube, dim);
			if (update("update t_olap_member set fstoragetype = ? where fcube = ? and fdim = ? and fnumber = ?", storageType, cube,
					dim, member) == 0)
				update("insert into t_olap_member (fcube, fdim, fnumber, fparent, faggoprt, fstoragetype) values (?, ?, ?, null, 0, ?)",
						cube, dim, member, storageType);
		});
	}

	/**
	 * Drops the member and its descendants (by parent), with their aggregation factors, tags and data cells.
	 * Returns false when the member does not exist.
	 */
	public static boolean dropMember(String cube, String dim, String member) {
		return OlapStore.atomic(() -> {
			if (getMember(cube, dim, member) == null)
				return false;
			Set<String> gone = new HashSet<>();
			Deque<String> todo = new ArrayDeque<>(List.of(member));
			while (!todo.isEmpty()) {
				String m = todo.pop();
				if (gone.add(m))
					for (Object[] r : query("select fnumber from t_olap_member where fcube = ? and fdim = ? and fparent = ?", cube, dim, m))
						todo.push((String) r[0]);
			}
			for (String m : gone) {
				update("delete from t_olap_aggfactor where fcube = ? and fdim = ? and (fparent = ? or fmember = ?)", cube, dim, m, m);
				update("delete from t_olap_membertag where fcube = ? and fdim = ? and fmember = ?", cube, dim, m);
				deleteCells(cube, Map.of(dim, m));
				update("delete from t_olap_member where fcube = ? and fdim = ? and fnumber = ?", cube, dim, m);
			}
			return true;
		});
	}

	// ---- aggregation factors

	/** Makes member roll up into parent with the aggregation operator (replaces the operator if the factor exists). */
	public static void createAggFactor(String cube, String dim, String parent, String member, int aggOprt) {
		OlapStore.atomic(() -> {
			ensureDimension(cube, dim);
			if (update("update t_olap_aggfactor set faggoprt = ? where fcube = ? and fdim = ? and fparent = ? and fmember = ?",
					aggOprt, cube, dim, parent, member) == 0)
				update("insert into t_olap_aggfactor (fcube, fdim, fparent, fmember, faggoprt) values (?, ?, ?, ?, ?)", cube, dim,
						parent, member, aggOprt);
		});
	}

	/** Removes the factor of member into parent; false when there was none. */
	public static boolean dropAggFactor(String cube, String dim, String parent, String member) {
		return update("delete from t_olap_aggfactor where fcube = ? and fdim = ? and fparent = ? and fmember = ?", cube, dim,
				parent, member) > 0;
	}

	/** The factors that roll up into parent, ordered by member. */
	public static List<AggFactor> getAggFactors(String cube, String dim, String parent) {
		List<AggFactor> list = new ArrayList<>();
		for (Object[] r : query("select fmember, faggoprt from t_olap_aggfactor where fcube = ? and fdim = ? and fparent = ?"
				+ " order by fmember", cube, dim, parent))
			list.add(new AggFactor((String) r[0], ((Number) r[1]).intValue()));
		return list;
	}

	// ---- member tags

	/** Tags the member, valid from effDate to expDate (null = unbounded); the same tag and period is kept once. */
	public static void tagMember(String cube, String dim, String member, String tag, Date effDate, Date expDate) {
		OlapStore.atomic(() -> {
			ensureDimension(cube, dim);
			if (!exists("select 1 from t_olap_membertag where fcube = ? and fdim = ? and fmember = ? and ftag = ?"
					+ " and feffdate is not distinct from ? and fexpdate is not distinct from ?", cube, dim, member, tag, effDate, expDate))
				update("insert into t_olap_membertag (fcube, fdim, fmember, ftag, feffdate, fexpdate) values (?, ?, ?, ?, ?, ?)", cube,
						dim, member, tag, effDate, expDate);
		});
	}

	/** Removes the tag (all its periods) from the member; returns the number of tag rows removed. */
	public static int untagMember(String cube, String dim, String member, String tag) {
		return update("delete from t_olap_membertag where fcube = ? and fdim = ? and fmember = ? and ftag = ?", cube, dim, member,
				tag);
	}

	/** The member's tags, ordered by tag and begin date. */
	public static List<MemberTag> getMemberTags(String cube, String dim, String member) {
		List<MemberTag> list = new ArrayList<>();
		for (Object[] r : query("select ftag from t_olap_membertag where fcube = ? and fdim = ? and fmember = ?"
				+ " order by ftag, feffdate nulls first, fid", cube, dim, member))
			list.add(new MemberTag((String) r[0]));
		return list;
	}

	// ---- org piecewise and org point scopes of scenes

	/** Sets up the org piecewise of scene over quoteScene (replaces the quoted scene if one exists). */
	public static void createOrgPiecewise(String cube, String scene, String quoteScene) {
		OlapStore.atomic(() -> {
			createCube(cube);
			if (update("update t_olap_orgpiecewise set fquotescene = ? where fcube = ? and fscene = ?", quoteScene, cube, scene) == 0)
				update("insert into t_olap_orgpiecewise (fcube, fscene, fquotescene) values (?, ?, ?)", cube, scene, quoteScene);
		});
	}

	/** The scene that scene's org piecewise quotes, or null when it has none. */
	public static String findOrgPiecewise(String cube, String scene) {
		List<Object[]> rows = query("select fquotescene from t_olap_orgpiecewise where fcube = ? and fscene = ?", cube, scene);
		return rows.isEmpty() ? null : (String) rows.get(0)[0];
	}

	/** Adds the orgs (org number -> value, kept as text) to the scene's point scope; an org already there gets the new value. */
	public static void addOrgPointScope(String cube, String scene, Map<String, ?> orgs) {
		OlapStore.atomic(() -> {
			createCube(cube);
			for (Map.Entry<String, ?> e : orgs.entrySet()) {
				String value = e.getValue() == null ? null : String.valueOf(e.getValue());
				if (update("update t_olap_orgpointscope set fvalue = ? where fcube = ? and fscene = ? and forg = ?", value, cube, scene,
						e.getKey()) == 0)
					update("insert into t_olap_orgpointscope (fcube, fscene, forg, fvalue) values (?, ?, ?, ?)", cube, scene, e.getKey(),
							value);
			}
		});
	}

	/** The scene's point scope: org number -> value, ordered by org. */
	public static Map<String, String> getOrgPointScope(String cube, String scene) {
		Map<String, String> map = new LinkedHashMap<>();
		for (Object[] r : query("select forg, fvalue from t_olap_orgpointscope where fcube = ? and fscene = ? order by forg", cube,
				scene))
			map.put((String) r[0], (String) r[1]);
		return map;
	}

	// ---- data cells

	/** Stores value at the coordinates (dimension number -> member number), replacing the cell's value; null deletes the cell. */
	public static void writeCell(String cube, Map<String, String> coords, BigDecimal value) {
		OlapStore.atomic(() -> {
			if (coords.isEmpty())
				throw new IllegalArgumentException("OlapServer.writeCell: no coordinates");
			String key = cellKey(coords);
			List<Object[]> rows = query("select fid from t_olap_cell where fcube = ? and fkey = ?", cube, key);
			if (value == null) {
				if (!rows.isEmpty())
					deleteCell(((Number) rows.get(0)[0]).longValue());
				return;
			}
			if (!rows.isEmpty()) {
				update("update t_olap_cell set fvalue = ? where fid = ?", value, rows.get(0)[0]);
				return;
			}
			createCube(cube);
			for (String dim : coords.keySet())
				ensureDimension(cube, dim);
			long id = ((Number) query("select coalesce(max(fid), 0) + 1 from t_olap_cell").get(0)[0]).longValue();
			update("insert into t_olap_cell (fid, fcube, fkey, fvalue) values (?, ?, ?, ?)", id, cube, key, value);
			for (Map.Entry<String, String> e : coords.entrySet())
				update("insert into t_olap_cellcoord (fcellid, fcube, fdim, fmember) values (?, ?, ?, ?)", id, cube, e.getKey(),
						e.getValue());
		});
	}

	/** The ids of the cells whose coordinates include every entry of match (empty = all cells of the cube), ordered by coordinates. */
	public static List<Long> queryCells(String cube, Map<String, String> match) {
		StringBuilder sql = new StringBuilder("select c.fid from t_olap_cell c where c.fcube = ?");
		List<Object> params = new ArrayList<>(List.of(cube));
		for (Map.Entry<String, String> e : match.entrySet()) {
			sql.append(" and exists (select 1 from t_olap_cellcoord d where d.fcellid = c.fid and d.fdim = ? and d.fmember = ?)");
			params.add(e.getKey());
			params.add(e.getValue());
		}
		sql.append(" order by c.fkey");
		List<Long> ids = new ArrayList<>();
		for (Object[] r : query(sql.toString(), params.toArray()))
			ids.add(((Number) r[0]).longValue());
		return ids;
	}

	/** Deletes the cells whose coordinates include every entry of match (empty = all of the cube); returns the count. */
	public static int deleteCells(String cube, Map<String, String> match) {
		return OlapStore.atomic(() -> {
			List<Long> ids = queryCells(cube, match);
			for (long id : ids)
				deleteCell(id);
			return ids.size();
		});
	}

	/**
	 * Whether the cube holds data for any of the members of the dimension: a cell on the member itself or on
	 * a member that rolls up into it (its descendants by parent and by aggregation factor).
	 */
	public static boolean hasData(String cube, String dim, Collection<String> members) {
		Set<String> seen = new HashSet<>();
		Deque<String> todo = new ArrayDeque<>(members);
		while (!todo.isEmpty()) {
			String m = todo.pop();
			if (!seen.add(m))
				continue;
			if (exists("select 1 from t_olap_cellcoord where fcube = ? and fdim = ? and fmember = ?", cube, dim, m))
				return true;
			for (Object[] r : query("select fnumber from t_olap_member where fcube = ? and fdim = ? and fparent = ?"
					+ " union select fmember from t_olap_aggfactor where fcube = ? and fdim = ? and fparent = ?", cube, dim, m, cube, dim, m))
				todo.push((String) r[0]);
		}
		return false;
	}

	// ---- internals

	private static void ensureDimension(String cube, String dim) {
		if (!exists("select 1 from t_olap_dimension where fcube = ? and fnumber = ?", cube, dim))
			createDimension(cube, dim, null);
	}

	private static String cellKey(Map<String, String> coords) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<>(coords).entrySet()) {
			if (e.getValue() == null)
				throw new IllegalArgumentException("OlapServer: no member for dimension " + e.getKey());
			sb.append(sb.length() == 0 ? "" : ";").append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	private static void deleteCell(long id) {
		update("delete from t_olap_cellcoord where fcellid = ?", id);
		update("delete from t_olap_cell where fid = ?", id);
	}

	private static boolean exists(String sql, Object... params) {
		return !query(sql, params).isEmpty();
	}

	private static int update(String sql, Object... params) {
		return OlapStore.run(c -> Database.update(c, sql, Arrays.asList(params)));
	}

	private static List<Object[]> query(String sql, Object... params) {
		return OlapStore.run(c -> Database.select(c, sql, Arrays.asList(params)));
	}
}
