// Stand-in of the kd.bos platform API: finds stored rows of other entities that reference given basedata ids.
package kd.bos.basedataref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.Database;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntityProp;
import kd.bos.orm.impl.MetadataLoader;
import kd.bos.orm.impl.Values;

/**
 * Looks through the metadata of every entity for reference and multi-reference fields (also inside entries) that point
 * at the checked entity, and reports for each id the first stored row that holds it. Entities set with
 * {@link #setIgnoreRefEntityIds(Set)} are not looked at.
 */
public class BaseDataCheckRefrence {

	private final Set<String> ignored = new HashSet<>();

	/** Draft rows are not told apart in this stand-in. */
	public void setDraftValidReference(boolean draftValidReference) {
		// every stored row counts as a reference
	}

	/** This stand-in keeps no creation times of references; only null (no limit) is meaningful. */
	public void setBdCreateTime(Date createTime) {
		// no limit
	}

	/** Entity keys whose references do not count (the option "ignorerefentityids" of a delete validator). */
	public void setIgnoreRefEntityIds(Set<String> entityKeys) {
		ignored.clear();
		for (String key : entityKeys) {
			ignored.add(key.trim().toLowerCase(Locale.ROOT));
		}
	}

	/** A result for every id (keyed by the id as given); {@code isRefence()} tells whether a reference was found. */
	public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType type, Object[] ids) {
		Map<Object, BaseDataCheckRefrenceResult> results = new LinkedHashMap<>();
		Map<Long, Object> byId = new LinkedHashMap<>();
		for (Object id : ids) {
			results.put(id, new BaseDataCheckRefrenceResult(null));
			long value = Values.toLong(id);
			if (value != 0L) {
				byId.putIfAbsent(value, id);
			}
		}
		if (byId.isEmpty()) {
			return results;
		}
		for (String[] ref : referencingColumns(type.getName())) {
			List<Long> open = new ArrayList<>();
			for (Map.Entry<Long, Object> e : byId.entrySet()) {
				if (!results.get(e.getValue()).isRefence()) {
					open.add(e.getKey());
				}
			}
			if (open.isEmpty()) {
				break;
			}
			for (Long found : findValues(ref[1], ref[2], open)) {
				results.put(byId.get(found), new BaseDataCheckRefrenceResult(new BaseDataCheckRefrenceResult.RefenceKey(ref[0], ref[1], ref[2])));
			}
		}
		return results;
	}

	/** {entity key, table, column} of every reference to the entity, outside the ignored entities. */
	private List<String[]> referencingColumns(String entity) {
		List<String[]> refs = new ArrayList<>();
		for (String key : MetadataLoader.listEntityKeys()) {
			if (ignored.contains(key.toLowerCase(Locale.ROOT))) {
				continue;
			}
			MainEntityType t = EntityMetadataCache.getDataEntityType(key);
			for (IDataEntityProperty ip : t.getProperties()) {
				EntityProp p = (EntityProp) ip;
				if (p.getKind() == EntityProp.Kind.ENTRY) {
					for (IDataEntityProperty sp : p.getItemType().getProperties()) {
						addReference(refs, key, p.getItemType(), (EntityProp) sp, entity);
					}
				} else {
					addReference(refs, key, t, p, entity);
				}
			}
		}
		return refs;
	}

	/** Adds {entity key, table, column} when property p of the type is a reference or multi-reference to the entity. */
	private static void addReference(List<String[]> refs, String key, DynamicObjectType type, EntityProp p, String entity) {
		if (p.getKind() == EntityProp.Kind.REF && entity.equalsIgnoreCase(p.getRefEntity())) {
			refs.add(new String[] { key, type.getAlias(), p.getAlias() });
		} else if (p.getKind() == EntityProp.Kind.MULREF && entity.equalsIgnoreCase(p.getRefEntity())) {
			refs.add(new String[] { key, p.getItemType().getAlias(), "fbasedataid" });
		}
	}

	private static Set<Long> findValues(String table, String column, List<Long> ids) {
		String sql = "SELECT DISTINCT " + column + " FROM " + table + " WHERE " + column + " IN ("
				+ String.join(", ", Collections.nCopies(ids.size(), "?")) + ")";
		Set<Long> found = new HashSet<>();
		for (Object[] r : Database.withConnection(c -> Database.select(c, sql, ids))) {
			found.add(Values.toLong(r[0]));
		}
		return found;
	}
}
