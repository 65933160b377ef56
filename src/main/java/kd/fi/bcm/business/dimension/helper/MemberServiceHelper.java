/*
 * Creates a member of the model's MyCompany dimension in three places: the member row, a leaf node
 * under the dimension's root in the member tree, and the member in the OLAP store. The dimension
 * is found through DimensionServiceHelper. The call returns without change when the model has no
 * such dimension or the tree already holds the number.
 */
package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.opplugin.dimension.EntityMemberSaveOp;

/**
 * 维度成员服务
 */
public class MemberServiceHelper {

	/**
	 * 我的实体成员：体系有我方组织维度且其中尚无该编码时，在维度根节点下建成员（成员行、树行与多维库成员）。
	 */
	public static void createMyCompanyMember(long modelId, String number, String name, String simpleName,
			int aggOprt) {
		DynamicObject dim = DimensionServiceHelper.findMyCompanyDim(modelId);
		if (dim == null) {
			return;
		}
		long dimId = dim.getLong("id");
		String dimNumber = dim.getString("number");
		// A number already in the tree ends the call, so repeating it with the same number adds
		// nothing.
		if (QueryServiceHelper.exists(DimensionServiceHelper.MYCOMPANY_TREE, node(modelId, dimId, number))) {
			return;
		}
		// The root is the tree node whose number equals the dimension's number.
		DynamicObject root = QueryServiceHelper.queryOne(DimensionServiceHelper.MYCOMPANY_TREE, "id,longnumber,level",
				node(modelId, dimId, dimNumber));
		DynamicObject member = BusinessDataServiceHelper.newDynamicObject("bcm_mycompanymember");
		DimensionServiceHelper.initDimensionDyObjectWithOrg(member);
		member.set("model", modelId);
		member.set("dimension", dimId);
		member.set("number", number);
		member.set("name", name);
		member.set("simplename", simpleName);
		// The member is saved first, so the row exists when the tree node points to it.
		SaveServiceHelper.save(new DynamicObject[] {member});

		DynamicObject tree = BusinessDataServiceHelper.newDynamicObject(DimensionServiceHelper.MYCOMPANY_TREE);
		DimensionServiceHelper.initDimensionDyObject(tree);
		tree.set("model", modelId);
		tree.set("dimension", dimId);
		tree.set("member", member);
		tree.set("number", number);
		tree.set("name", name);
		tree.set("simplename", simpleName);
		tree.set("storagetype", StorageTypeEnum.STORAGE.getOIndex());
		tree.set("aggoprt", aggOprt);
		tree.set("isleaf", true);
		// The node sits one level below the root, and its longnumber extends the root's with "!";
		// a root at level 1 with longnumber "MC" and number "C01" gives level 2 and "MC!C01".
		tree.set("parent", root.getLong("id"));
		tree.set("level", root.getInt("level") + 1);
		tree.set("longnumber", root.getString("longnumber") + "!" + number);
		tree.set("dseq", new EntityMemberSaveOp().getDSeq(root.getLong("id"), DimensionServiceHelper.MYCOMPANY_TREE));
		SaveServiceHelper.save(new DynamicObject[] {tree});
		// The root gets a child here, so it is marked as no longer a leaf.
		DimensionServiceHelper.updateParentIsLeaf(DimensionServiceHelper.MYCOMPANY_TREE, modelId, root.getLong("id"));
		// The OLAP member is created under the dimension number with the same aggregation
		// operator.
		OlapServiceHelper.createMember(MemberReader.findModelNumberById(modelId), dimNumber, number, aggOprt, dimNumber);
	}

	/**
	 * Filter for a tree node by model, dimension and number.
	 */
	private static QFilter[] node(long modelId, long dimId, String number) {
		return new QFilter("model", "=", modelId).and("dimension", "=", dimId).and("number", "=", number).toArray();
	}
}
