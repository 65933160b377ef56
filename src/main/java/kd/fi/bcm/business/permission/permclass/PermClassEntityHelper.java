/*
 * Links one record, named by entity name and id, to at most one permission class: saving deletes
 * every existing link of the record before inserting the new one, and reading loads that single
 * link row.
 */
package kd.fi.bcm.business.permission.permclass;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 数据的权限分类：bcm_permclass_entity 一行记录一条数据（entity + dataid）所属的权限分类（bcm_permclass）
 */
public class PermClassEntityHelper {

	private static final String LINK_ENTITY = "bcm_permclass_entity";

	public static void savePermClass(String entity, long dataId, long modelId, DynamicObject permClass) {
		// A null DynamicObject becomes a null id, which the Long overload treats as clearing the
		// link.
		savePermClass(entity, dataId, modelId, permClass == null ? null : Long.valueOf(permClass.getLong("id")));
	}

	/**
	 * Replaces the record's permission class; null leaves it without one.
	 */
	public static void savePermClass(String entity, long dataId, long modelId, Long permClassId) {
		// Deleting first keeps one link per record, and also clears the link when no new class
		// follows.
		DeleteServiceHelper.delete(LINK_ENTITY, filter(entity, dataId));
		// An id of 0 counts like null, so the record ends up with no link.
		if (permClassId == null || permClassId == 0L) {
			return;
		}
		DynamicObject link = BusinessDataServiceHelper.newDynamicObject(LINK_ENTITY);
		link.set("entity", entity);
		link.set("dataid", dataId);
		link.set("model", modelId);
		link.set("permclass", permClassId);
		SaveServiceHelper.save(new DynamicObject[] {link});
	}

	/**
	 * The permission-class link row of the record, null when it has none.
	 */
	public static DynamicObject getPermissionClassEntity(DynamicObject data) {
		// The record's entity type name and primary key give the same pair that savePermClass
		// writes.
		return BusinessDataServiceHelper.loadSingle(LINK_ENTITY, "id,entity,dataid,model,permclass",
				filter(data.getDataEntityType().getName(), LongUtil.toLong(data.getPkValue())));
	}

	private static QFilter[] filter(String entity, long dataId) {
		return new QFilter("entity", "=", entity).and("dataid", "=", dataId).toArray();
	}
}
