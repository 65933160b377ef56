/*
 * Extends the data lock stages of a model so that each stage also covers the members below the
 * ones it already lists. synchroStageSetting groups the stage rows by dimension and stage number
 * and reads each dimension's member tree once. It then asks coverChildren for descendants not yet
 * listed and saves new stage rows for them in one batch.
 */
package kd.fi.bcm.business.dimension.datalock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 数据锁定阶段配置（bcm_datalockstage：体系、阶段编码、维度、成员编码；阶段覆盖成员及其下级）
 */
public class DataLockHelper {

	/**
	 * 科目、自定义维度成员新增时，同步体系的锁定度配置：阶段所覆盖成员的下级（含新增成员）补入该阶段
	 */
	public static void synchroStageSetting(long modelId) {
		Map<Long, Map<String, Set<String>>> stagesByDim = new LinkedHashMap<>();
		for (DynamicObject r : QueryServiceHelper.query("bcm_datalockstage", "number,dimension,member",
				new QFilter("model", "=", modelId).toArray())) {
			// The map runs dimension id to stage number to member numbers; the LinkedHashMaps keep
			// the query order.
			stagesByDim.computeIfAbsent(r.getLong("dimension"), k -> new LinkedHashMap<>())
					.computeIfAbsent(r.getString("number"), k -> new HashSet<>()).add(r.getString("member"));
		}
		List<DynamicObject> rows = new ArrayList<>();
		for (Map.Entry<Long, Map<String, Set<String>>> dim : stagesByDim.entrySet()) {
			long dimId = dim.getKey();
			// The tree entity comes from the dimension's membermodel, and its nodes are read once
			// and shared by all stages of that dimension.
			String tree = MemberReader.getDimensionDynById(dimId).getString("membermodel");
			DynamicObjectCollection nodes = QueryServiceHelper.query(tree, "number,parent.number",
					new QFilter("model", "=", modelId).and("dimension", "=", dimId).toArray());
			for (Map.Entry<String, Set<String>> stage : dim.getValue().entrySet()) {
				// coverChildren grows the stage's set in place and returns only the numbers it
				// added, so members already in the stage get no new row.
				for (String member : coverChildren(nodes, stage.getValue())) {
					DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_datalockstage");
					row.set("model", modelId);
					row.set("number", stage.getKey());
					row.set("dimension", dimId);
					row.set("member", member);
					rows.add(row);
				}
			}
		}
		if (!rows.isEmpty()) {
			SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Adds to covered every node below a covered one and returns the numbers it added.
	 */
	private static List<String> coverChildren(DynamicObjectCollection nodes, Set<String> covered) {
		List<String> added = new ArrayList<>();
		// Passes repeat until one adds nothing, so descendants at any depth are found whatever the
		// node order. Size starts at -1 to force the first pass. With {A} covered and nodes listed
		// as C (parent B) then B (parent A): pass 1 adds B, pass 2 adds C, pass 3 adds none.
		for (int size = -1; size != added.size();) {
			size = added.size();
			for (DynamicObject node : nodes) {
				// add returns false for numbers already covered, which keeps duplicates out of
				// added.
				if (covered.contains(node.getString("parent.number")) && covered.add(node.getString("number"))) {
					added.add(node.getString("number"));
				}
			}
		}
		return added;
	}
}
