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
	 * Creates a relation type with the same number and name for each new change type of the model.
	 */
	public static void addRelationType(long modelId, Map<String, Object> numberToName) {
		if (numberToName.isEmpty()) {
			return;
		}
		Map<String, Object> numberToChangeType = new HashMap<>(16);
		for (DynamicObject row : QueryServiceHelper.query(CHANGE_TYPE, "id,number",
				new QFilter("model", "=", modelId).and("number", "in", new ArrayList<>(numberToName.keySet())).toArray())) {
			numberToChangeType.put(row.getString("number"), row.get("id"));
		}
		List<DynamicObject> types = new ArrayList<>(numberToName.size());
		numberToName.forEach((number, name) -> {
			DynamicObject type = BusinessDataServiceHelper.newDynamicObject(RELA_TYPE);
			type.set("model", modelId);
			type.set("number", number);
			type.set("name", name);
			type.set("changetype", numberToChangeType.get(number));
			types.add(type);
		});
		SaveServiceHelper.save(types.toArray(new DynamicObject[0]));
	}

	/**
	 * Deletes the relation types with those numbers in the model of the change type.
	 */
	public static void deleteRelationType(long changeTypeId, List<String> numbers) {
		DynamicObject changeType = QueryServiceHelper.queryOne(CHANGE_TYPE, "model.id", new QFilter("id", "=", changeTypeId).toArray());
		if (changeType == null || numbers.isEmpty()) {
			return;
		}
		DeleteServiceHelper.delete(RELA_TYPE,
				new QFilter("model", "=", changeType.getLong("model.id")).and("number", "in", numbers).toArray());
	}

	/**
	 * Relation-type id to the id of the change type it belongs to, for the given change types.
	 */
	public static Map<Object, Object> queryRelationType(Set<Object> changeTypeIds) {
		Map<Object, Object> relaTypeToChangeType = new HashMap<>(16);
		if (changeTypeIds.isEmpty()) {
			return relaTypeToChangeType;
		}
		for (DynamicObject row : QueryServiceHelper.query(RELA_TYPE, "id,changetype.id",
				new QFilter("changetype", "in", new ArrayList<>(changeTypeIds)).toArray())) {
			relaTypeToChangeType.put(row.get("id"), row.get("changetype.id"));
		}
		return relaTypeToChangeType;
	}
}
