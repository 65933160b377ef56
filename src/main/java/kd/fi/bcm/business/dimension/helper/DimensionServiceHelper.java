package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.opplugin.dimension.DimensionMemberSaveOp;

/**
 * 维度与维度成员数据包的公共处理
 */
public class DimensionServiceHelper {

	private static final String USERDEFINED_TREE = "bcm_userdefinedmembertree";

	private static final String MYCOMPANY_TREE = "bcm_mycompanymembertree";

	/**
	 * Fills the saved status, the enabled flag, create and modify time and the current user on a packet
	 * built in code (tree rows: no org).
	 */
	public static void initDimensionDyObject(DynamicObject dy) {
		dy.set("status", "C");
		dy.set("enable", "1");
		Date now = new Date();
		dy.set("createtime", now);
		dy.set("modifytime", now);
		DynamicObject user = ORM.create().newDynamicObject("bos_user");
		user.set("id", RequestContext.get().getUserId());
		dy.set("creator", user);
		dy.set("modifier", user);
	}

	/**
	 * The same plus the current org, for member rows.
	 */
	public static void initDimensionDyObjectWithOrg(DynamicObject dy) {
		DimensionMemberSaveOp.initDimensionDyObjectWithOrg(dy);
	}

	/**
	 * Stamps the current user and time as the last modification.
	 */
	public static void assemModifyField(DynamicObject dy) {
		dy.set("modifier", RequestContext.get().getCurrUserId());
		dy.set("modifytime", new Date());
	}

	/**
	 * Marks the parent node as no longer a leaf. When the tree entity is not given, it is the member tree of
	 * the model's dimension that holds the parent id.
	 */
	public static void updateParentIsLeaf(String treeEntity, long modelId, long parentId) {
		if (parentId == 0L) {
			return;
		}
		String entity = treeEntity;
		if (StringUtils.isEmpty(entity)) {
			entity = findTreeEntityOf(modelId, parentId);
			if (entity == null) {
				return;
			}
		}
		DynamicObject parent = BusinessDataServiceHelper.loadSingle(entity, "isleaf", new QFilter("id", "=", parentId).toArray());
		if (parent != null && parent.getBoolean("isleaf")) {
			parent.set("isleaf", false);
			SaveServiceHelper.save(new DynamicObject[] {parent});
		}
	}

	public static void afterCreateDim(long modelId, long dimId, long noneMemberId, boolean flag) {
		throw new UnsupportedOperationException("DimensionServiceHelper.afterCreateDim: implemented with its job");
	}

	public static void addChkFormula(long modelId, String dimShortNumber, String noneMemberNumber) {
		throw new UnsupportedOperationException("DimensionServiceHelper.addChkFormula: implemented with its job");
	}

	public static void addInvFormula(long modelId, String dimShortNumber, String noneMemberNumber) {
		throw new UnsupportedOperationException("DimensionServiceHelper.addInvFormula: implemented with its job");
	}

	/**
	 * Dimension number to its field slot ("dim1" ... "dim6") for the dimensions of the model that have one.
	 */
	public static Map<String, String> getDimensionNumMapped(long modelId) {
		Map<String, String> mapped = new HashMap<>(16);
		for (DynamicObject row : QueryServiceHelper.query("bcm_dimension", "number,fieldmapped",
				new QFilter("model", "=", modelId).toArray())) {
			if (StringUtils.isNotEmpty(row.getString("fieldmapped"))) {
				mapped.put(row.getString("number"), row.getString("fieldmapped"));
			}
		}
		return mapped;
	}

	/**
	 * Whether the model has a MyCompany (我方组织) dimension.
	 */
	public static boolean existsMyCompanyDim(long modelId) {
		return QueryServiceHelper.exists("bcm_dimension",
				new QFilter("model", "=", modelId).and("membermodel", "=", MYCOMPANY_TREE).toArray());
	}

	/**
	 * Numbers of the model's user-defined dimensions, in the order of their field slots.
	 */
	public static List<String> getUserDefineDimensionNumListByModel(long modelId) {
		List<String> numbers = new ArrayList<>(6);
		for (DynamicObject row : QueryServiceHelper.query("bcm_dimension", "number",
				new QFilter("model", "=", modelId).and("membermodel", "=", USERDEFINED_TREE).toArray(), "fieldmapped")) {
			numbers.add(row.getString("number"));
		}
		return numbers;
	}

	private static String findTreeEntityOf(long modelId, long nodeId) {
		for (DynamicObject row : QueryServiceHelper.query("bcm_dimension", "membermodel",
				new QFilter("model", "=", modelId).toArray())) {
			String treeEntity = row.getString("membermodel");
			if (StringUtils.isNotEmpty(treeEntity) && QueryServiceHelper.exists(treeEntity, nodeId)) {
				return treeEntity;
			}
		}
		return null;
	}
}
