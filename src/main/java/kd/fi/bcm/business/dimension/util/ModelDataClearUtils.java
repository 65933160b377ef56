package kd.fi.bcm.business.dimension.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.opplugin.dimension.ModelDeleteOp;

/**
 * 删除体系时清理体系下的数据
 */
public class ModelDataClearUtils {

	/**
	 * Deletes each model's member trees, their member tables and its dimensions.
	 */
	public static void clearModels(Object[] modelIds) {
		ModelDeleteOp op = new ModelDeleteOp();
		for (Object modelId : modelIds) {
			String id = String.valueOf(modelId);
			// Tree entities are listed first because getAllMember derives the second deletion's
			// entities from this same list.
			List<String> trees = op.getAllMemberTree(id);
			op.deleteTableAllMember(id, trees);
			op.deleteTableAllMember(id, op.getAllMember(trees));
			// Dimensions are deleted last, after everything read through the tree list.
			op.deleteDimension(id);
		}
	}

	/**
	 * Deletes the rows of the given entities that belong to the deleted models (their "model" field).
	 */
	public static void deleteEpbsTableDatas(DynamicObject[] models, Collection<String> entities) {
		// Without models or an entity list there is nothing to delete. An empty entity collection
		// simply loops zero times.
		if (models == null || models.length == 0 || entities == null) {
			return;
		}
		// One in-filter per entity covers all the models at once.
		Object[] modelIds = Arrays.stream(models).map(DynamicObject::getPkValue).toArray();
		for (String entity : entities) {
			DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("model", "in", modelIds)});
		}
	}
}
