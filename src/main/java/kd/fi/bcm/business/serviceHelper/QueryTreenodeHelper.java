/*
 * Loads a dimension's member tree nodes for one model into an in-memory map and works on it:
 * queryChildNodeCopy collects a node and every copy that refers to it through copyfrom, and
 * saveEntity clones the subtree under a stored member into shared copies under another node.
 * copyChildNodes walks the stored tree by parentid in the map, newShareCopy builds each clone with
 * a fresh id and the parent's long number and level, and all clones are saved together.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 维度成员树节点与共享副本的查询（一次查询整棵树，在内存中查找）
 */
public class QueryTreenodeHelper {

	/**
	 * 获取维度在体系下的所有树节点，按节点 id 索引；每个节点含 "id"、"parentid"、"member.id"、"copyfrom"
	 * （取值为字符串，空值为 "null"，与 QueryTreenodeUtil.getallnode 相同）
	 */
	public static Map<String, Map<String, String>> getallnodeAndCopy(String entityname, String dimensionid,
			String modelid) {
		QFilter qf1 = new QFilter("dimension.id", "=", LongUtil.toLong(dimensionid));
		QFilter qf2 = new QFilter("model.id", "=", LongUtil.toLong(modelid));
		QFilter[] qfs = { qf1, qf2 };
		// One query for the whole tree; later lookups scan the map instead of querying again.
		DynamicObjectCollection dcs = QueryServiceHelper.query("", entityname, "id,parent,member.id,copyfrom", qfs,
				null);
		Map<String, Map<String, String>> treeMap = new LinkedHashMap<String, Map<String, String>>(dcs.size());
		for (DynamicObject row : dcs) {
			Map<String, String> map = new HashMap<String, String>(8);
			// Nodes are keyed by their id as text, so every lookup in the map uses string ids.
			map.put("id", String.valueOf(row.get(0)));
			map.put("parentid", String.valueOf(row.get(1)));
			map.put("member.id", String.valueOf(row.get(2)));
			map.put("copyfrom", String.valueOf(row.get(3)));
			treeMap.put(map.get("id"), map);
		}
		return treeMap;
	}

	/**
	 * 查询节点及其共享副本（copyfrom 指向该节点的节点，逐级向下），结果含节点自身
	 */
	public static Set<String> queryChildNodeCopy(String nodeid, Map<String, Map<String, String>> treeMap,
			Set<String> allnodes) {
		// A node already in the set stops the walk, which keeps a copy chain that loops back from
		// recursing forever.
		if (!allnodes.add(nodeid)) {
			return allnodes;
		}
		// Each call scans all nodes and recurses on each match, so copies of copies are collected
		// too.
		for (Map<String, String> m : treeMap.values()) {
			if (nodeid.equals(m.get("copyfrom"))) {
				queryChildNodeCopy(m.get("id"), treeMap, allnodes);
			}
		}
		return allnodes;
	}

	/**
	 * 开启共享时生成共享成员：把存储成员 storageMemberId 的所有下级节点复制到共享节点 sourceId 下，
	 * 副本为共享类型，copyfrom 指向被复制的存储节点。storageMemberId 为空或就是 sourceId 时不生成。
	 */
	public static void saveEntity(String storageMemberId, String parentId, String entityname, boolean share,
			String dimensionid, String modelid, String sourceId) {
		// Nothing is copied unless sharing is on and the stored member differs from the shared
		// node.
		if (!share || storageMemberId == null || storageMemberId.equals(sourceId)) {
			return;
		}
		Map<String, Map<String, String>> treeMap = getallnodeAndCopy(entityname, dimensionid, modelid);
		// The shared node supplies the parent id, long number and level for the first level of
		// copies.
		DynamicObject shareNode = BusinessDataServiceHelper.loadSingle(sourceId, entityname);
		List<DynamicObject> copies = new ArrayList<DynamicObject>(16);
		copyChildNodes(storageMemberId, shareNode.getLong("id"), shareNode.getString("longnumber"),
				shareNode.getInt("level"), entityname, treeMap, copies);
		// Saves only when the stored member had children; all copies go in one save.
		if (!copies.isEmpty()) {
			SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 按存储节点的下级逐级生成共享副本（同一成员、同一排序），挂到新的父节点下
	 */
	private static void copyChildNodes(String storedParentId, long newParentId, String parentLongNumber,
			int parentLevel, String entityname, Map<String, Map<String, String>> treeMap, List<DynamicObject> copies) {
		for (Map<String, String> node : treeMap.values()) {
			// Children are found by scanning the map for a matching parentid, so each level costs
			// one pass over all nodes.
			if (!storedParentId.equals(node.get("parentid"))) {
				continue;
			}
			// Each child is loaded in full because the map holds only four fields.
			DynamicObject stored = BusinessDataServiceHelper.loadSingle(node.get("id"), entityname);
			// 复制的是共享节点时，副本仍指向它的存储节点
			long copyfrom = stored.getLong("copyfrom");
			DynamicObject copy = newShareCopy(stored, copyfrom != 0L ? copyfrom : stored.getLong("id"), newParentId,
					parentLongNumber, parentLevel);
			copies.add(copy);
			// Recursion follows the stored tree by the child's own id, while the copy's new id and
			// long number become the parent of the next level, one level deeper each step.
			copyChildNodes(node.get("id"), copy.getLong("id"), copy.getString("longnumber"), parentLevel + 1, entityname,
					treeMap, copies);
		}
	}

	/**
	 * 节点在新父节点下的共享副本：新 id，共享类型，copyfrom 为给定的节点
	 */
	public static DynamicObject newShareCopy(DynamicObject stored, long copyfrom, long parentId, String parentLongNumber,
			int parentLevel) {
		// The clone carries the stored node's data; its id, parent, long number, level, storage
		// type and copyfrom are replaced below.
		DynamicObject copy = (DynamicObject) new CloneUtils(true, true).clone(stored.getDataEntityType(), stored);
		copy.set("id", GlobalIdUtil.genGlobalLongId());
		copy.set("parent", parentId);
		// Parent long number "A!B" and member number "C" give "A!B!C".
		copy.set("longnumber", parentLongNumber + "!" + stored.getString("number"));
		// One level below the parent.
		copy.set("level", parentLevel + 1);
		copy.set("storagetype", StorageTypeEnum.SHARE.index);
		copy.set("copyfrom", copyfrom);
		DimensionServiceHelper.initDimensionDyObject(copy);
		return copy;
	}
}
