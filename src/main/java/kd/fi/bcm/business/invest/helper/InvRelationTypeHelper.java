package kd.fi.bcm.business.invest.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 持股关系类型（bcm_invrelatype）：每个股权变动类型（bcm_invchangetype）对应一个同体系、同编码、同名称的关系类型
 */
public class InvRelationTypeHelper {

	private static final String RELA_TYPE = "bcm_invrelatype";

	private static final String CHANGE_TYPE = "bcm_invchangetype";

	/**
	 * Creates a relation type with the same number and name for each change type of the model that has none yet.
	 */
	public static void addRelationType(long modelId, Map<String, Object> numberToName) {
		// Copy of the argument, so the caller's map is left untouched while found numbers are
		// removed.
		Map<String, Object> missing = new HashMap<>(numberToName);
		for (DynamicObject row : QueryServiceHelper.query(RELA_TYPE, "number",
				new QFilter("model", "=", modelId).and("number", "in", new ArrayList<>(numberToName.keySet())).toArray())) {
			missing.remove(row.getString("number"));
		}
		List<DynamicObject> types = new ArrayList<>(missing.size());
		missing.forEach((number, name) -> {
			DynamicObject type = BusinessDataServiceHelper.newDynamicObject(RELA_TYPE);
			type.set("model", modelId);
			type.set("number", number);
			type.set("name", name);
			types.add(type);
		});
		// When every number already exists, an empty array is saved.
		SaveServiceHelper.save(types.toArray(new DynamicObject[0]));
	}

	/**
	 * Deletes the relation types with those numbers in the model of the change type.
	 */
	public static void deleteRelationType(long changeTypeId, List<String> numbers) {
		// The change type is read only for its model id.
		DynamicObject changeType = QueryServiceHelper.queryOne(CHANGE_TYPE, "model.id", new QFilter("id", "=", changeTypeId).toArray());
		// An unknown change type or an empty number list deletes nothing.
		if (changeType == null || numbers.isEmpty()) {
			return;
		}
		DeleteServiceHelper.delete(RELA_TYPE,
				new QFilter("model", "=", changeType.getLong("model.id")).and("number", "in", numbers).toArray());
	}

	/**
	 * Relation-type id to the id of the change type of the same model and number, for the given change types.
	 */
	public static Map<Object, Object> queryRelationType(Set<Object> changeTypeIds) {
		// Keys are relation type ids and values are change type ids, the reverse of the argument's
		// direction.
		Map<Object, Object> relaTypeToChangeType = new HashMap<>(16);
		if (changeTypeIds.isEmpty()) {
			return relaTypeToChangeType;
		}
		for (DynamicObject changeType : QueryServiceHelper.query(CHANGE_TYPE, "id,model.id,number",
				new QFilter("id", "in", new ArrayList<>(changeTypeIds)).toArray())) {
			// One query per change type. A change type with no relation type of the same model and
			// number is left out of the map.
			DynamicObject relaType = QueryServiceHelper.queryOne(RELA_TYPE, "id", new QFilter("model", "=",
					changeType.getLong("model.id")).and("number", "=", changeType.getString("number")).toArray());
			if (relaType != null) {
				relaTypeToChangeType.put(relaType.getLong("id"), changeType.getLong("id"));
			}
		}
		return relaTypeToChangeType;
	}
}
