/*
 * Tree-walking helpers over a member-tree entity. getallnode loads every node of one dimension in
 * one model as string maps holding id, parentid and member.id. Each query method then walks those
 * maps recursively to collect descendants, ancestors, or the ancestors of other nodes that carry
 * the same member. The caller passes in the result list, which is filled in place and returned.
 * Every recursion level calls getallnode again, so each step issues a fresh query.
 */
package kd.fi.bcm.opplugin.dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 获取维度成员树具体信息方法
 * 
 */
public class QueryTreenodeUtil {

	/**
	 * 获取所有的树节点
	 */
	public static List<Map<String, String>> getallnode(String entityname, String dimensionid, String modelid) {
		List<Map<String, String>> treeList = new ArrayList<Map<String, String>>();
		QFilter qf1 = new QFilter("dimension.id", "=", LongUtil.toLong(dimensionid));
		QFilter qf2 = new QFilter("model.id", "=", LongUtil.toLong(modelid));
		QFilter[] qfs = { qf1, qf2 };
		// Values are read by position, so get(0), get(1) and get(2) depend on the order of the
		// selected fields "id,parent,member.id".
		DynamicObjectCollection dcs = QueryServiceHelper.query("", entityname, "id,parent,member.id", qfs, null);
		for (DynamicObject row : dcs) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", String.valueOf(row.get(0)));
			// String.valueOf turns a null parent into the text "null", so parentid is never null
			// and the equals calls below cannot throw on it.
			map.put("parentid", String.valueOf(row.get(1)));
			map.put("member.id", String.valueOf(row.get(2)));
			treeList.add(map);
		}
		return treeList;
	}

	/**
	 * 查询成员所有子节点（含自身）
	 */
	public static List<String> queryAllChildNodeList(String nodeid, String entityname, String dimensionid,
			String modelid, List<String> allnodelist) {

		// The walk is post-order: children are added before the node itself. For a chain A→B→C,
		// starting at A yields [C, B, A].
		List<Map<String, String>> treeList = getallnode(entityname, dimensionid, modelid);
		for (Map<String, String> m : treeList) {
			if (m.get("parentid").equals(nodeid)) {
				queryAllChildNodeList(m.get("id"), entityname, dimensionid, modelid, allnodelist);
			}
		}
		allnodelist.add(nodeid);
		return allnodelist;
	}

	/**
	 * 查询成员所有下级子节点（不含自身）
	 */
	public static List<String> queryChildNodeList(String nodeid, String entityname, String dimensionid, String modelid,
			List<String> allnodelist) {
		// The walk is pre-order and leaves out the start node. For a chain A→B→C, starting at A
		// yields [B, C].
		List<Map<String, String>> treeList = getallnode(entityname, dimensionid, modelid);
		for (Map<String, String> m : treeList) {
			if (m.get("parentid").equals(nodeid)) {
				allnodelist.add(m.get("id"));
				queryChildNodeList(m.get("id"), entityname, dimensionid, modelid, allnodelist);
			}
		}
		return allnodelist;
	}

	/**
	 * 查询成员的所有父节点
	 */
	public static List<String> queryAllParentNodeList(String nodeid, String entityname, String dimensionid,
			String modelid, List<String> allparentnodelist) {
		// Ancestors are collected from the nearest one upward, so starting at C in A→B→C yields
		// [B, A]. If nodeid is not in the tree, parentid stays null, no row matches, and nothing
		// is added.
		List<Map<String, String>> treeList = getallnode(entityname, dimensionid, modelid);
		String parentid = null;
		for (Map<String, String> m : treeList) {
			if (m.get("id").equals(nodeid)) {
				parentid = m.get("parentid");
				break;
			}
		}
		for (Map<String, String> n : treeList) {
			if (n.get("id").equals(parentid)) {
				allparentnodelist.add(n.get("id"));
				String id = n.get("id");
				queryAllParentNodeList(id, entityname, dimensionid, modelid, allparentnodelist);
			}
		}
		return allparentnodelist;
	}

	/**
	 * 查找此节点的所有共享父节点
	 */
	public static List<String> queryallShareParentNodeList(String nodeid, String entityname, String dimensionid,
			String modelid, List<String> allparentnodelist) {
		List<Map<String, String>> treeList = getallnode(entityname, dimensionid, modelid);
		List<String> allShareParentNodeList = new ArrayList<String>();
		// The caller's list is filled here, then cleared after being copied into par, so it comes
		// back empty.
		List<String> parentnode = queryAllParentNodeList(nodeid, entityname, dimensionid, modelid, allparentnodelist);
		parentnode.add(nodeid);
		List<String> par = new ArrayList<String>();
		par.addAll(parentnode);
		parentnode.clear();
		// par holds every ancestor plus the node itself. For each one, the method finds its member
		// and then every other node carrying that member.
		for (int i = 0; i < par.size(); i++) {
			String parnode = par.get(i);
			// 先找出该节点对应的成员
			QFilter qf = new QFilter("id", "=", parnode);
			QFilter[] qfs = { qf };
			DynamicObjectCollection dcs = QueryServiceHelper.query("", entityname, "member.id", qfs, null);
			// Each id in par comes from the tree, so a row is expected; get(0) on an empty result
			// would throw.
			String memberId = dcs.get(0).getString(0);
			for (Map<String, String> m : treeList) {
				// 再找出此成员在树上的节点
				if (m.get("member.id").equals(memberId)) {
					// 不处理parnode节点
					if (!m.get("id").equals(parnode)) {
						// 查找此共享节点的所有父节点
						String fid = m.get("id");
						// The results are appended without de-duplication, so an ancestor shared
						// by two such nodes appears twice.
						allShareParentNodeList
								.addAll(queryAllParentNodeList(fid, entityname, dimensionid, modelid, new ArrayList<String>()));
					}
				}
			}
		}
		return allShareParentNodeList;
	}
}
