// Stand-in of the kd.bos platform: loads, queries, saves and deletes DynamicObjects in the H2 tables of the entities.
package kd.bos.orm.impl;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.Database;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntityProp;
import kd.bos.entity.property.EntityProp.Kind;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

/**
 * Storage rules: entity X is table t_X (pk fid, a column per field, f&lt;ref&gt;id per reference, fparentid for the
 * parent); an entry is table t_X_&lt;entry&gt; (fentryid, fid owner, fseq, fields), or the rows of another entity
 * that refer to the owner; a multi-reference is table
 * t_X_&lt;field&gt; (fpkid, fid owner, fbasedataid). A load gives full objects whose references are objects with their
 * fields; a query gives flat rows keyed by the select strings. A save inserts new rows with every value and updates
 * stored rows with only the values that were loaded or set.
 */
public final class DataStore {

	private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000L);
	private static final int CHUNK = 500;

	private DataStore() {
	}

	/** A new unique long id. */
	public static long newId() {
		return IDS.incrementAndGet();
	}

	// ================================================================ references and lazy loading

	/** An object of the entity that knows only its id; its other values load on first use. */
	public static DynamicObject reference(String entity, long id) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		DynamicObject d = new DynamicObject(type);
		d.loadValue(type.getPkProp(), id);
		d.setLazy(DynamicObject.LAZY_ROW);
		return d;
	}

	/** Loads the values of a lazy object that were neither loaded nor set. */
	public static void fillLazy(DynamicObject obj) {
		int state = obj.getLazy();
		if (state == DynamicObject.LOADED) {
			return;
		}
		obj.setLazy(DynamicObject.LOADED);
		long id = Values.toLong(obj.getPkValue());
		if (id == 0L || !(obj.getDataEntityType() instanceof MainEntityType)) {
			return;
		}
		MainEntityType type = (MainEntityType) obj.getDataEntityType();
		DynamicObject stored = Database.withConnection(
				c -> loadByIds(c, type, Collections.singletonList(id), LoadSpec.all(type)).get(id));
		if (stored == null) {
			return;
		}
		for (IDataEntityProperty ip : type.getProperties()) {
			EntityProp p = (EntityProp) ip;
			if (p.getKind() != Kind.PK && p.getKind() != Kind.REFID && !obj.isPresent(p) && stored.isPresent(p)) {
				obj.loadValue(p, stored.rawValue(p));
			}
		}
		if (state == DynamicObject.LAZY_ROW) {
			obj.setFromDatabase(true);
		}
	}

	// ================================================================ queries (flat rows)

	public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		SqlBuilder b = new SqlBuilder(type);
		List<String[]> items = selectItems(type, select);
		DynamicObjectType rowType = new DynamicObjectType(entity, null, DynamicObjectType.Kind.ROW);
		List<Col> cols = new ArrayList<>();
		List<EntityProp> rowProps = new ArrayList<>();
		StringBuilder sql = new StringBuilder("SELECT ");
		for (String[] item : items) {
			if (rowType.prop(item[1]) != null) {
				continue;
			}
			Col col = b.column(item[0]);
			FieldProp rp = new FieldProp(item[1], null, Kind.VALUE, item[1]);
			rowType.addProperty(rp);
			if (!cols.isEmpty()) {
				sql.append(", ");
			}
			sql.append(col.expr);
			cols.add(col);
			rowProps.add(rp);
		}
		String where = b.where(filters);
		String order = b.orderBy(orderBy, true);
		sql.append(" FROM ").append(type.getAlias()).append(" t0").append(b.joins).append(where).append(order);
		if (top > 0) {
			sql.append(" LIMIT ").append(top);
		}
		DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
		for (Object[] r : Database.withConnection(c -> Database.select(c, sql.toString(), b.params))) {
			DynamicObject row = new DynamicObject(rowType);
			for (int i = 0; i < cols.size(); i++) {
				row.loadValue(rowProps.get(i), flatValue(r[i], cols.get(i).kind));
			}
			row.markSaved();
			rows.add(row);
		}
		rows.setModified(false);
		return rows;
	}

	/** Select items as {path, key}; "x as y" gives key y; an empty select gives the pk and every column of the entity. */
	private static List<String[]> selectItems(MainEntityType type, String select) {
		List<String[]> items = new ArrayList<>();
		if (select == null || select.trim().isEmpty()) {
			for (IDataEntityProperty ip : type.getProperties()) {
				EntityProp p = (EntityProp) ip;
				if (!p.isCollection() && p.getKind() != Kind.REFID) {
					items.add(new String[] { p.getName(), p.getName() });
				}
			}
			return items;
		}
		for (String raw : select.split(",")) {
			String item = raw.trim();
			if (item.isEmpty()) {
				continue;
			}
			String[] parts = item.split("(?i)\\s+as\\s+");
			items.add(parts.length == 2 ? new String[] { parts[0].trim(), parts[1].trim() } : new String[] { item, item });
		}
		return items;
	}

	private static Object flatValue(Object v, Kind kind) {
		if (v == null) {
			return null;
		}
		switch (kind) {
		case MLTEXT:
			return v.toString();
		case PK:
		case REF:
			return ((Number) v).longValue();
		case SEQ:
			return ((Number) v).intValue();
		default:
			return columnValue(kind, v);
		}
	}

	public static boolean exists(String entity, Object pk) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		long id;
		try {
			id = Values.toLong(pk);
		} catch (IllegalArgumentException e) {
			return false;
		}
		if (id == 0L) {
			return false;
		}
		return Database.withConnection(c -> exists(c, type.getAlias(), id));
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !selectIds(EntityMetadataCache.getDataEntityType(entity), filters, null, 1).isEmpty();
	}

	// ================================================================ loads (full objects)

	public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int top) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		LoadSpec spec = LoadSpec.parse(type, select);
		List<Long> ids = selectIds(type, filters, orderBy, top);
		return loadOrdered(type, ids, spec);
	}

	/** Objects for the pks that are stored, in the order of the pks; select null loads every field. */
	public static DynamicObject[] loadByPks(DynamicObjectType rowType, Object[] pks, String select) {
		MainEntityType type = mainType(rowType);
		LoadSpec spec = LoadSpec.parse(type, select);
		List<Long> ids = new ArrayList<>();
		for (Object pk : pks) {
			long id = Values.toLong(pk);
			if (id != 0L) {
				ids.add(id);
			}
		}
		return loadOrdered(type, ids, spec);
	}

	/** The stored object of the pk, or null; select null loads every field. */
	public static DynamicObject loadSingle(DynamicObjectType type, Object pk, String select) {
		DynamicObject[] objs = loadByPks(type, new Object[] { pk }, select);
		return objs.length == 0 ? null : objs[0];
	}

	/** The entity type itself, or the entity type of that name (e.g. for the type of a query row). */
	private static MainEntityType mainType(DynamicObjectType type) {
		return type instanceof MainEntityType ? (MainEntityType) type : EntityMetadataCache.getDataEntityType(type.getName());
	}

	private static DynamicObject[] loadOrdered(MainEntityType type, List<Long> ids, LoadSpec spec) {
		if (ids.isEmpty()) {
			return new DynamicObject[0];
		}
		Map<Long, DynamicObject> byId = Database.withConnection(c -> loadByIds(c, type, ids, spec));
		List<DynamicObject> out = new ArrayList<>();
		for (Long id : new LinkedHashSet<>(ids)) {
			DynamicObject d = byId.get(id);
			if (d != null) {
				out.add(d);
			}
		}
		return out.toArray(new DynamicObject[0]);
	}

	private static List<Long> selectIds(MainEntityType type, QFilter[] filters, String orderBy, int top) {
		SqlBuilder b = new SqlBuilder(type);
		String where = b.where(filters);
		String order = b.orderBy(orderBy, false);
		String sql = "SELECT t0.fid FROM " + type.getAlias() + " t0" + b.joins + where + order;
		LinkedHashSet<Long> ids = new LinkedHashSet<>();
		for (Object[] r : Database.withConnection(c -> Database.select(c, sql, b.params))) {
			ids.add(Values.toLong(r[0]));
		}
		List<Long> list = new ArrayList<>(ids);
		return top > 0 && list.size() > top ? new ArrayList<>(list.subList(0, top)) : list;
	}

	/** Which fields a load fills: top-level columns, and collections with their fields (null = all). */
	static final class LoadSpec {
		final Set<EntityProp> fields = new LinkedHashSet<>();
		final Map<EntityProp, Set<EntityProp>> collections = new LinkedHashMap<>();

		static LoadSpec all(MainEntityType type) {
			LoadSpec spec = new LoadSpec();
			for (IDataEntityProperty ip : type.getProperties()) {
				EntityProp p = (EntityProp) ip;
				if (p.isCollection()) {
					spec.collections.put(p, null);
				} else if (p.getKind() != Kind.PK && p.getKind() != Kind.REFID) {
					spec.fields.add(p);
				}
			}
			return spec;
		}

		static LoadSpec parse(MainEntityType type, String select) {
			if (select == null || select.trim().isEmpty()) {
				return all(type);
			}
			LoadSpec spec = new LoadSpec();
			for (String[] selected : selectItems(type, select)) {
				String item = selected[0];
				int dot = item.indexOf('.');
				String head = dot < 0 ? item : item.substring(0, dot);
				String rest = dot < 0 ? null : item.substring(dot + 1);
				EntityProp p = type.prop(head);
				if (p == null && rest == null) {
					for (IDataEntityProperty ip : type.getProperties()) {
						EntityProp entry = (EntityProp) ip;
						if (entry.getKind() == Kind.ENTRY && entry.getItemType().prop(head) != null) {
							p = entry;
							rest = head;
							break;
						}
					}
				}
				if (p == null) {
					throw new IllegalArgumentException("Entity " + type.getName() + " has no field \"" + head + "\" (select \"" + item + "\")");
				}
				if (p.getKind() == Kind.REFID) {
					p = ((FieldProp) p).getReference();
				}
				if (p.getKind() == Kind.PK) {
					continue;
				}
				if (!p.isCollection()) {
					spec.fields.add(p);
					continue;
				}
				String sub = rest == null ? null : rest.split("\\.")[0];
				EntityProp subProp = sub == null ? null : p.getItemType().prop(sub);
				if (sub != null && subProp == null && p.getKind() == Kind.ENTRY) {
					throw new IllegalArgumentException("Entry " + p.getName() + " of " + type.getName() + " has no field \"" + sub + "\"");
				}
				if (subProp != null && subProp.getKind() == Kind.REFID) {
					subProp = ((FieldProp) subProp).getReference();
				}
				if (subProp == null || p.getKind() == Kind.MULREF) {
					spec.collections.put(p, null);
				} else if (!spec.collections.containsKey(p) || spec.collections.get(p) != null) {
					Set<EntityProp> subs = spec.collections.computeIfAbsent(p, k -> new LinkedHashSet<>());
					if (subProp.getKind() != Kind.PK && subProp.getKind() != Kind.SEQ) {
						subs.add(subProp);
					}
				}
			}
			return spec;
		}
	}

	/** Loads the rows with these ids (map keyed by id, in database order). */
	static Map<Long, DynamicObject> loadByIds(Connection c, MainEntityType type, Collection<Long> ids, LoadSpec spec) {
		RefCollector refs = new RefCollector();
		Map<Long, DynamicObject> result = loadRows(c, type, ids, spec.fields, refs);
		if (!result.isEmpty()) {
			for (Map.Entry<EntityProp, Set<EntityProp>> e : spec.collections.entrySet()) {
				loadCollection(c, e.getKey(), e.getValue(), result, refs);
			}
		}
		refs.resolve(c);
		return result;
	}

	/** The rows with these ids with the fields' columns; each reference id met goes to refs. */
	private static Map<Long, DynamicObject> loadRows(Connection c, MainEntityType type, Collection<Long> ids,
			Collection<EntityProp> fieldSet, RefSink refs) {
		Map<Long, DynamicObject> result = new LinkedHashMap<>();
		List<EntityProp> fields = new ArrayList<>(fieldSet);
		for (List<Long> chunk : chunks(new ArrayList<>(new LinkedHashSet<>(ids)))) {
			StringBuilder sql = new StringBuilder("SELECT fid");
			for (EntityProp p : fields) {
				sql.append(", ").append(p.getAlias());
			}
			sql.append(" FROM ").append(type.getAlias()).append(" WHERE fid IN (").append(marks(chunk.size())).append(")");
			for (Object[] r : Database.select(c, sql.toString(), chunk)) {
				DynamicObject obj = new DynamicObject(type);
				long id = Values.toLong(r[0]);
				obj.loadValue(type.getPkProp(), id);
				for (int i = 0; i < fields.size(); i++) {
					readInto(obj, fields.get(i), r[i + 1], refs);
				}
				obj.markSaved();
				result.put(id, obj);
			}
		}
		return result;
	}

	private static void loadCollection(Connection c, EntityProp prop, Set<EntityProp> subs, Map<Long, DynamicObject> owners,
			RefCollector refs) {
		DynamicObjectType item = prop.getItemType();
		boolean entry = prop.getKind() == Kind.ENTRY;
		List<EntityProp> fields = new ArrayList<>();
		List<EntityProp> nested = new ArrayList<>();
		for (IDataEntityProperty ip : item.getProperties()) {
			EntityProp p = (EntityProp) ip;
			if (subs == null || subs.contains(p)) {
				if (p.isCollection()) {
					nested.add(p);
				} else if (isColumn(p)) {
					fields.add(p);
				}
			}
		}
		Map<Long, DynamicObject> rowsById = new LinkedHashMap<>();
		Map<Long, DynamicObjectCollection> byOwner = new HashMap<>();
		for (Long owner : owners.keySet()) {
			byOwner.put(owner, new DynamicObjectCollection(item));
		}
		EntityProp pk = item.getPkProp();
		EntityProp seq = entry ? item.prop("seq") : null;
		for (List<Long> chunk : chunks(new ArrayList<>(owners.keySet()))) {
			String owner = item.getOwnerColumn();
			String seqCol = entry ? ", " + seq.getAlias() : "";
			StringBuilder sql = new StringBuilder("SELECT ").append(pk.getAlias()).append(", ").append(owner);
			sql.append(entry ? seqCol : ", 0");
			for (EntityProp p : fields) {
				sql.append(", ").append(p.getAlias());
			}
			sql.append(" FROM ").append(item.getAlias()).append(" WHERE ").append(owner).append(" IN (")
					.append(marks(chunk.size())).append(") ORDER BY ").append(owner).append(seqCol).append(", ")
					.append(pk.getAlias());
			for (Object[] r : Database.select(c, sql.toString(), chunk)) {
				DynamicObject row = new DynamicObject(item);
				long rowId = Values.toLong(r[0]);
				row.loadValue(pk, rowId);
				if (seq != null) {
					row.loadValue(seq, Values.toInt(r[2]));
				}
				for (int i = 0; i < fields.size(); i++) {
					readInto(row, fields.get(i), r[i + 3], refs);
				}
				row.markSaved();
				byOwner.get(Values.toLong(r[1])).add(row);
				rowsById.put(rowId, row);
			}
		}
		if (!rowsById.isEmpty()) {
			for (EntityProp p : nested) {
				loadCollection(c, p, null, rowsById, refs);
			}
		}
		for (Map.Entry<Long, DynamicObjectCollection> e : byOwner.entrySet()) {
			e.getValue().setModified(false);
			owners.get(e.getKey()).loadValue(prop, e.getValue());
		}
	}

	private static void readInto(DynamicObject obj, EntityProp p, Object v, RefSink refs) {
		if (p.isReference()) {
			long id = v == null ? 0L : ((Number) v).longValue();
			obj.loadValue(p, null);
			if (id != 0L) {
				refs.add(obj, p, id);
			}
			return;
		}
		obj.loadValue(p, columnValue(p.getKind(), v));
	}

	private static Object columnValue(Kind kind, Object v) {
		if (v == null) {
			return null;
		}
		switch (kind) {
		case MLTEXT:
			return new OrmLocaleValue(v.toString());
		case TEXT:
			return v.toString();
		case LONG:
			return ((Number) v).longValue();
		case INT:
			return ((Number) v).intValue();
		case BOOL:
			return Values.toBool(v);
		case DATE:
			return Values.toDate(v);
		case DECIMAL:
			return Values.toDecimal(v);
		default:
			return v;
		}
	}

	/** Receives a reference id read into obj's property p. */
	private interface RefSink {
		void add(DynamicObject obj, EntityProp p, long id);
	}

	/** Collects the reference ids met in a load, then fills them with objects holding their fields. */
	private static final class RefCollector implements RefSink {
		private final List<Object[]> pending = new ArrayList<>();

		@Override
		public void add(DynamicObject obj, EntityProp p, long id) {
			pending.add(new Object[] { obj, p, id });
		}

		void resolve(Connection c) {
			Map<String, Set<Long>> idsByEntity = new LinkedHashMap<>();
			for (Object[] r : pending) {
				idsByEntity.computeIfAbsent(((EntityProp) r[1]).getRefEntity(), k -> new LinkedHashSet<>()).add((Long) r[2]);
			}
			Map<String, Map<Long, DynamicObject>> loaded = new HashMap<>();
			for (Map.Entry<String, Set<Long>> e : idsByEntity.entrySet()) {
				loaded.put(e.getKey(), loadReferenced(c, EntityMetadataCache.getDataEntityType(e.getKey()), e.getValue()));
			}
			for (Object[] r : pending) {
				EntityProp p = (EntityProp) r[1];
				Map<Long, DynamicObject> objs = loaded.get(p.getRefEntity());
				DynamicObject ref = objs.get(r[2]);
				if (ref == null) {
					ref = reference(p.getRefEntity(), (Long) r[2]);
					objs.put((Long) r[2], ref);
				}
				((DynamicObject) r[0]).loadValue(p, ref);
			}
		}
	}

	/** Referenced rows: every column (their own references as lazy objects); their collections load on first use. */
	private static Map<Long, DynamicObject> loadReferenced(Connection c, MainEntityType type, Set<Long> ids) {
		LoadSpec all = LoadSpec.all(type);
		Map<Long, DynamicObject> result = loadRows(c, type, ids, all.fields,
				(obj, p, id) -> obj.loadValue(p, reference(p.getRefEntity(), id)));
		for (DynamicObject obj : result.values()) {
			obj.setLazy(all.collections.isEmpty() ? DynamicObject.LOADED : DynamicObject.LAZY_COLLECTIONS);
		}
		return result;
	}

	// ================================================================ saves

	/** Gives a new pk to each object, entry row and multi-reference row whose pk is 0. */
	public static void assignPks(DynamicObject... objs) {
		if (objs == null) {
			return;
		}
		for (DynamicObject obj : objs) {
			if (obj == null) {
				continue;
			}
			assignPk(obj);
			for (IDataEntityProperty ip : obj.getDataEntityType().getProperties()) {
				EntityProp p = (EntityProp) ip;
				if (p.isCollection() && obj.rawValue(p) instanceof DynamicObjectCollection) {
					assignPks(((DynamicObjectCollection) obj.rawValue(p)).toArray(new DynamicObject[0]));
				}
			}
		}
	}

	private static void assignPk(DynamicObject obj) {
		EntityProp pk = obj.getDataEntityType().getPkProp();
		if (pk != null && Values.toLong(obj.rawValue(pk)) == 0L) {
			obj.loadValue(pk, newId());
		}
	}

	/** Inserts new objects and updates stored ones; returns the same objects. */
	public static Object[] save(Object[] objs) {
		List<DynamicObject> list = new ArrayList<>();
		for (Object o : objs) {
			if (o instanceof DynamicObject) {
				list.add((DynamicObject) o);
			} else if (o != null) {
				throw new IllegalArgumentException("Cannot save " + o.getClass().getName());
			}
		}
		Database.atomic(c -> {
			for (DynamicObject obj : list) {
				saveOne(c, obj);
			}
			return null;
		});
		return objs;
	}

	private static void saveOne(Connection c, DynamicObject obj) {
		if (!(obj.getDataEntityType() instanceof MainEntityType)) {
			throw new IllegalArgumentException("Only entity objects can be saved, not " + obj.getDataEntityType().getKind()
					+ " rows of " + obj.getDataEntityType().getName());
		}
		MainEntityType type = (MainEntityType) obj.getDataEntityType();
		assignPks(obj);
		long id = Values.toLong(obj.rawValue(type.getPkProp()));
		boolean stored = exists(c, type.getAlias(), id);
		writeRow(c, type, obj, id, stored, Map.of());
		markStored(obj, !stored);
	}

	/**
	 * Inserts a row with its pk, the key columns and every field, or updates the key columns and the fields that were
	 * loaded or set; then saves the row's collections.
	 */
	private static void writeRow(Connection c, DynamicObjectType type, DynamicObject row, long id, boolean stored,
			Map<String, Object> keys) {
		List<String> cols = new ArrayList<>(keys.keySet());
		List<Object> params = new ArrayList<>(keys.values());
		for (IDataEntityProperty ip : type.getProperties()) {
			EntityProp p = (EntityProp) ip;
			if (isColumn(p) && (!stored || written(row, p))) {
				cols.add(p.getAlias());
				params.add(columnParam(p, row.rawValue(p)));
			}
		}
		String pkCol = type.getPkProp().getAlias();
		if (!stored) {
			cols.add(0, pkCol);
			params.add(0, id);
			Database.update(c, "INSERT INTO " + type.getAlias() + " (" + String.join(", ", cols) + ") VALUES ("
					+ marks(cols.size()) + ")", params);
		} else if (!cols.isEmpty()) {
			params.add(id);
			Database.update(c, "UPDATE " + type.getAlias() + " SET " + String.join(" = ?, ", cols) + " = ? WHERE " + pkCol
					+ " = ?", params);
		}
		for (IDataEntityProperty ip : type.getProperties()) {
			EntityProp p = (EntityProp) ip;
			if (p.isCollection()) {
				saveCollection(c, row, p, id, stored);
			}
		}
	}

	private static boolean isColumn(EntityProp p) {
		return !p.isCollection() && p.getKind() != Kind.PK && p.getKind() != Kind.REFID && p.getKind() != Kind.SEQ
				&& p.getKind() != Kind.VALUE;
	}

	/** A value goes to an UPDATE when it was loaded or set, or (multi-language text) changed in place. */
	private static boolean written(DynamicObject obj, EntityProp p) {
		if (obj.isPresent(p)) {
			return true;
		}
		Object v = obj.rawValue(p);
		return v instanceof OrmLocaleValue && ((OrmLocaleValue) v).isModified();
	}

	private static void saveCollection(Connection c, DynamicObject owner, EntityProp prop, long ownerId, boolean ownerStored) {
		Object raw = owner.rawValue(prop);
		DynamicObjectCollection rows = raw instanceof DynamicObjectCollection ? (DynamicObjectCollection) raw : null;
		boolean whole = owner.isPresent(prop);
		if (rows == null || (ownerStored && !whole && !rows.isModified())) {
			return;
		}
		DynamicObjectType item = prop.getItemType();
		String pkCol = item.getPkProp().getAlias();
		String ownerCol = item.getOwnerColumn();
		boolean entry = prop.getKind() == Kind.ENTRY;
		EntityProp seq = entry ? item.prop("seq") : null;
		Set<Long> existing = new HashSet<>();
		if (ownerStored) {
			for (Object[] r : Database.select(c, "SELECT " + pkCol + " FROM " + item.getAlias() + " WHERE " + ownerCol + " = ?",
					List.of(ownerId))) {
				existing.add(Values.toLong(r[0]));
			}
		}
		Set<Long> kept = new HashSet<>();
		for (int k = 0; k < rows.size(); k++) {
			DynamicObject original = rows.get(k);
			DynamicObject row = DynamicObject.adopt(original, item);
			long rowId = Values.toLong(row.rawValue(item.getPkProp()));
			kept.add(rowId);
			boolean rowStored = existing.contains(rowId);
			Map<String, Object> keys = new LinkedHashMap<>();
			keys.put(ownerCol, ownerId);
			if (entry) {
				Object carried = row.rawValue(seq);
				keys.put(seq.getAlias(), carried != null ? carried : k + 1);
				if (carried == null) {
					original.loadValue(seq, k + 1);
				}
			}
			writeRow(c, item, row, rowId, rowStored, keys);
			markStored(original, !rowStored);
		}
		if (whole) {
			existing.removeAll(kept);
			deleteRows(c, item, new ArrayList<>(existing));
		}
		rows.setModified(false);
	}

	/** Deletes rows of a type by pk, with the rows of their collections. */
	private static int deleteRows(Connection c, DynamicObjectType type, List<Long> ids) {
		int count = 0;
		for (List<Long> chunk : chunks(ids)) {
			for (IDataEntityProperty ip : type.getProperties()) {
				EntityProp p = (EntityProp) ip;
				if (p.isCollection()) {
					List<Long> childIds = new ArrayList<>();
					for (Object[] r : Database.select(c, "SELECT " + p.getItemType().getPkProp().getAlias() + " FROM "
							+ p.getItemType().getAlias() + " WHERE " + p.getItemType().getOwnerColumn() + " IN ("
							+ marks(chunk.size()) + ")", chunk)) {
						childIds.add(Values.toLong(r[0]));
					}
					deleteRows(c, p.getItemType(), childIds);
				}
			}
			count += Database.update(c, "DELETE FROM " + type.getAlias() + " WHERE " + type.getPkProp().getAlias() + " IN ("
					+ marks(chunk.size()) + ")", chunk);
		}
		return count;
	}

	/** After a write: stored and unchanged; after an insert every column value is the stored one (present). */
	private static void markStored(DynamicObject obj, boolean inserted) {
		for (IDataEntityProperty ip : obj.getDataEntityType().getProperties()) {
			EntityProp p = (EntityProp) ip;
			Object v = obj.rawValue(p);
			if (inserted && isColumn(p) && !obj.isPresent(p) && obj.getLazy() == DynamicObject.LOADED) {
				obj.loadValue(p, v);
			}
			if (v instanceof OrmLocaleValue) {
				((OrmLocaleValue) v).clearModified();
			}
		}
		obj.markSaved();
	}

	private static Object columnParam(EntityProp p, Object v) {
		switch (p.getKind()) {
		case TEXT:
			return v == null ? "" : Values.text(v);
		case MLTEXT:
			return v == null ? "" : v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v.toString();
		case LONG:
			return v == null ? 0L : Values.toLong(v);
		case INT:
			return v == null ? 0 : Values.toInt(v);
		case BOOL:
			return v != null && Values.toBool(v);
		case DECIMAL:
			return v == null ? BigDecimal.ZERO : Values.toDecimal(v);
		case DATE:
			return v == null ? null : new Timestamp(Values.toDate(v).getTime());
		case REF:
		case PARENT:
			return v == null ? 0L : Values.toLong(((DynamicObject) v).getPkValue());
		default:
			return v;
		}
	}

	// ================================================================ deletes

	/** Deletes the rows (and their entry and multi-reference rows) of these pks or objects; returns the count. */
	public static int delete(DynamicObjectType type, Object[] pksOrObjects) {
		List<Long> ids = new ArrayList<>();
		for (Object o : pksOrObjects) {
			long id = Values.toLong(o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
			if (id != 0L) {
				ids.add(id);
			}
		}
		if (ids.isEmpty()) {
			return 0;
		}
		return Database.atomic(c -> deleteRows(c, mainType(type), ids));
	}

	public static int delete(String entity, QFilter[] filters) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		return delete(type, selectIds(type, filters, null, 0).toArray());
	}

	// ================================================================ SQL plumbing

	private static boolean exists(Connection c, String table, long id) {
		return !Database.select(c, "SELECT 1 FROM " + table + " WHERE fid = ?", List.of(id)).isEmpty();
	}

	static String marks(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "?" : ", ?");
		}
		return sb.toString();
	}

	private static List<List<Long>> chunks(List<Long> ids) {
		List<List<Long>> out = new ArrayList<>();
		for (int i = 0; i < ids.size(); i += CHUNK) {
			out.add(ids.subList(i, Math.min(ids.size(), i + CHUNK)));
		}
		return out;
	}

	// ================================================================ property paths and filters in SQL

	/** A resolved column: SQL expression and the kind of its values. */
	static final class Col {
		final String expr;
		final Kind kind;

		Col(String expr, Kind kind) {
			this.expr = expr;
			this.kind = kind;
		}
	}

	/** Builds the FROM joins, WHERE and ORDER BY of a statement on an entity (alias t0). */
	static final class SqlBuilder {
		final MainEntityType root;
		final StringBuilder joins = new StringBuilder();
		final Map<String, String> aliases = new HashMap<>();
		final List<Object> params = new ArrayList<>();
		final List<String> entrySeqs = new ArrayList<>();
		int counter;

		SqlBuilder(MainEntityType root) {
			this.root = root;
		}

		Col column(String path) {
			return resolve(root, "t0", "", path, joins, aliases);
		}

		/**
		 * Resolves a dotted path from a type: references join the referenced table; collections join their table.
		 * "x.id" of a reference x reads x's own column.
		 */
		Col resolve(DynamicObjectType start, String startAlias, String startPrefix, String path, StringBuilder joinSql,
				Map<String, String> joinAliases) {
			String[] parts = path.trim().split("\\.");
			DynamicObjectType type = start;
			String alias = startAlias;
			String prefix = startPrefix;
			int i = 0;
			while (i < parts.length) {
				String name = parts[i].trim();
				boolean last = i == parts.length - 1;
				EntityProp p = type.prop(name);
				if (p == null && type.getKind() == DynamicObjectType.Kind.MULREF) {
					p = type.prop("fbasedataid");
					i--;
					last = false;
				}
				if (p == null) {
					throw new IllegalArgumentException("Entity " + root.getName() + ": no field \"" + name + "\" in \"" + path + "\"");
				}
				switch (p.getKind()) {
				case REF:
				case PARENT: {
					String col = alias + "." + p.getAlias();
					if (last) {
						return new Col(col, Kind.REF);
					}
					if (i + 2 == parts.length && "id".equalsIgnoreCase(parts[i + 1].trim())) {
						return new Col(col, Kind.REF);
					}
					String key = prefix + p.getName().toLowerCase(Locale.ROOT);
					String ja = joinAliases.get(key);
					MainEntityType refType = EntityMetadataCache.getDataEntityType(p.getRefEntity());
					if (ja == null) {
						ja = "j" + (++counter);
						joinSql.append(" LEFT JOIN ").append(refType.getAlias()).append(' ').append(ja).append(" ON ")
								.append(ja).append(".fid = ").append(col);
						joinAliases.put(key, ja);
					}
					type = refType;
					alias = ja;
					prefix = key + ".";
					break;
				}
				case ENTRY:
				case MULREF: {
					DynamicObjectType item = p.getItemType();
					String key = prefix + p.getName().toLowerCase(Locale.ROOT);
					String ca = joinAliases.get(key);
					if (ca == null) {
						ca = "c" + (++counter);
						joinSql.append(" LEFT JOIN ").append(item.getAlias()).append(' ').append(ca).append(" ON ")
								.append(ca).append('.').append(item.getOwnerColumn()).append(" = ").append(alias).append('.')
								.append(type.getPkProp().getAlias());
						joinAliases.put(key, ca);
						if (p.getKind() == Kind.ENTRY) {
							entrySeqs.add(ca + "." + item.prop("seq").getAlias());
						}
					}
					if (last) {
						if (p.getKind() == Kind.MULREF) {
							return new Col(ca + ".fbasedataid", Kind.REF);
						}
						throw new IllegalArgumentException("Entity " + root.getName() + ": select a field of entry \"" + path + "\"");
					}
					type = item;
					alias = ca;
					prefix = key + ".";
					break;
				}
				case REFID:
					return new Col(alias + "." + p.getAlias(), Kind.REF);
				default:
					if (!last) {
						throw new IllegalArgumentException("Entity " + root.getName() + ": \"" + name + "\" in \"" + path + "\" is not a reference");
					}
					return new Col(alias + "." + p.getAlias(), p.getKind());
				}
				i++;
			}
			throw new IllegalArgumentException("Entity " + root.getName() + ": cannot resolve \"" + path + "\"");
		}

		String where(QFilter[] filters) {
			StringBuilder sb = new StringBuilder();
			if (filters != null) {
				for (QFilter f : filters) {
					if (f != null) {
						sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(condition(f));
					}
				}
			}
			return sb.toString();
		}

		private String condition(QFilter f) {
			String sql = term(f);
			for (Object[] nest : f.getNests()) {
				sql = "(" + sql + " " + nest[0] + " " + condition((QFilter) nest[1]) + ")";
			}
			return sql;
		}

		/** A term on a root collection that the statement does not join becomes EXISTS on the collection's table. */
		private String term(QFilter f) {
			String path = f.getProperty();
			String[] parts = path.split("\\.");
			EntityProp head = root.prop(parts[0].trim());
			if (head != null && head.isCollection() && !aliases.containsKey(head.getName().toLowerCase(Locale.ROOT))) {
				DynamicObjectType item = head.getItemType();
				String ea = "e" + (++counter);
				StringBuilder subJoins = new StringBuilder();
				String rest = parts.length > 1 ? path.substring(path.indexOf('.') + 1) : null;
				if (rest == null) {
					if (head.getKind() != Kind.MULREF) {
						throw new IllegalArgumentException("Entity " + root.getName() + ": filter on a whole entry \"" + path + "\"");
					}
					rest = "fbasedataid";
				}
				Col col = resolve(item, ea, head.getName().toLowerCase(Locale.ROOT) + ".", rest, subJoins, new HashMap<>());
				return "EXISTS (SELECT 1 FROM " + item.getAlias() + " " + ea + subJoins + " WHERE " + ea + "." + item.getOwnerColumn() + " = t0.fid AND "
						+ compare(col, f) + ")";
			}
			return compare(column(path), f);
		}

		private String compare(Col col, QFilter f) {
			String cp = f.getCP();
			Object v = f.getValue();
			switch (cp) {
			case "=":
			case "==":
				return v == null ? isNull(col, true) : col.expr + " = " + param(col.kind, v);
			case "!=":
			case "<>":
				return v == null ? isNull(col, false) : col.expr + " <> " + param(col.kind, v);
			case ">":
			case ">=":
			case "<":
			case "<=":
				return col.expr + " " + cp + " " + param(col.kind, v);
			case "in":
			case "not in": {
				List<Object> list = items(v);
				if (list.isEmpty()) {
					return "in".equals(cp) ? "1 = 0" : "1 = 1";
				}
				StringBuilder sb = new StringBuilder(col.expr).append("in".equals(cp) ? " IN (" : " NOT IN (");
				for (int i = 0; i < list.size(); i++) {
					sb.append(i == 0 ? "" : ", ").append(param(col.kind, list.get(i)));
				}
				return sb.append(")").toString();
			}
			case "like":
			case "not like":
				params.add(Values.text(v));
				return col.expr + ("like".equals(cp) ? " LIKE ?" : " NOT LIKE ?");
			case "is null":
				return isNull(col, true);
			case "is not null":
				return isNull(col, false);
			default:
				throw new IllegalArgumentException("Unsupported filter operator \"" + cp + "\" in " + f);
			}
		}

		/** Empty values: NULL, and for references 0, for text "". */
		private String isNull(Col col, boolean isNull) {
			String empty = col.kind == Kind.REF || col.kind == Kind.PK ? " = 0" : col.kind == Kind.TEXT || col.kind == Kind.MLTEXT ? " = ''" : null;
			if (empty == null) {
				return col.expr + (isNull ? " IS NULL" : " IS NOT NULL");
			}
			return isNull ? "(" + col.expr + " IS NULL OR " + col.expr + empty + ")"
					: "(" + col.expr + " IS NOT NULL AND NOT " + col.expr + empty + ")";
		}

		private String param(Kind kind, Object v) {
			params.add(coerce(kind, v));
			return "?";
		}

		String orderBy(String orderBy, boolean flat) {
			List<String> terms = new ArrayList<>();
			if (orderBy != null) {
				for (String raw : orderBy.split(",")) {
					String item = raw.trim();
					if (item.isEmpty()) {
						continue;
					}
					String[] words = item.split("\\s+");
					String dir = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? " DESC" : "";
					terms.add(column(words[0]).expr + dir);
				}
			}
			terms.add("t0.fid");
			if (flat) {
				for (String seq : entrySeqs) {
					terms.add(seq);
				}
			}
			return " ORDER BY " + String.join(", ", terms);
		}
	}

	/** A filter value converted to the column's kind: ids from objects and strings, flags from "1"/"true", ... */
	static Object coerce(Kind kind, Object v) {
		if (v instanceof Enum) {
			v = v.toString();
		}
		if (v == null) {
			return null;
		}
		switch (kind) {
		case PK:
		case LONG:
		case REF:
		case PARENT:
		case REFID:
			return Values.toLong(v);
		case INT:
		case SEQ:
			return v instanceof BigDecimal ? v : Values.toLong(v);
		case BOOL:
			return Values.toBool(v);
		case DECIMAL:
			return Values.toDecimal(v);
		case DATE:
			return new Timestamp(Values.toDate(v).getTime());
		case TEXT:
		case MLTEXT:
			return Values.text(v);
		default:
			return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
		}
	}

	private static List<Object> items(Object v) {
		List<Object> list = new ArrayList<>();
		if (v == null) {
			return list;
		}
		if (v instanceof Collection) {
			list.addAll((Collection<?>) v);
		} else if (v.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(v); i++) {
				list.add(Array.get(v, i));
			}
		} else {
			list.add(v);
		}
		return list;
	}
}
