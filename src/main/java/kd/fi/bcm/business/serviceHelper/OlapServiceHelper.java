/*
 * Wraps OlapServer calls for a model's cube: connection checks, cube and dimension creation and
 * removal, members with their storage types and aggregation, aggregation factors, and organisation
 * piecewise scenes and point scopes. Aggregation is passed as an integer code parsed from an
 * AggOprtEnum sign, and the list-based factor methods map each item's factor to that sign through
 * oprt. A member created again under a different parent is linked to that parent as an aggregation
 * factor.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.OlapServer;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 多维库（OLAP）服务：立方体、维度、成员、聚合因子与组织范围的维护。
 * Cube = model number, dimension = dimension number, member = member number. The server keeps the
 * aggregation operator as the member's aggoprt code (AggOprtEnum sign); factors are converted to it.
 */
public class OlapServiceHelper {

	/**
	 * 测试多维库数据源的连接
	 */
	public static boolean checkIsOnline(String dataconnect, String username, String password) {
		return OlapServer.checkConnection(dataconnect, username, password);
	}

	public static boolean isExistCube(String modelNumber) {
		return OlapServer.cubeExists(modelNumber);
	}

	/**
	 * 删除体系的立方体
	 */
	public static void dropCubeSchemes(String modelNumber) {
		OlapServer.dropCube(modelNumber);
	}

	public static void createDimensionSchemes(String modelNumber, String dimNumber, String dimShortNumber) {
		OlapServer.createDimension(modelNumber, dimNumber, dimShortNumber);
	}

	/**
	 * 创建无上级成员（维度根成员等），聚合算法为加
	 */
	public static void createMember(String modelNumber, String dimNumber, String memberNumber) {
		// A null parent makes the member top-level; the ADD sign is parsed into its integer code.
		OlapServer.createMember(modelNumber, dimNumber, memberNumber, null, Integer.parseInt(AggOprtEnum.ADD.getSign()));
	}

	/**
	 * 在上级下创建成员（已存在则更新聚合算法）；已挂在另一上级下的成员（共享成员）以聚合因子汇入该上级
	 */
	public static void createMember(String modelNumber, String dimNumber, String memberNumber, int aggOprt,
			String parentNumber) {
		// The lookup comes before any change so that a second parent can be told apart from a
		// re-create under the same parent.
		OlapServer.Member existing = OlapServer.getMember(modelNumber, dimNumber, memberNumber);
		// A factor is added only when the member exists, has a parent, a parent is given and the
		// two differ: a member under A created again under B becomes a factor of B, while one
		// created again under A, or a new member, goes to createMember.
		if (existing != null && existing.parent() != null && parentNumber != null
				&& !existing.parent().equals(parentNumber))
			OlapServer.createAggFactor(modelNumber, dimNumber, parentNumber, memberNumber, aggOprt);
		else
			OlapServer.createMember(modelNumber, dimNumber, memberNumber, parentNumber, aggOprt);
	}

	/**
	 * 按成员存储类型编码（StorageTypeEnum）同步：动态计算为 DynamicCalc，共享成员不单独存储，其余为 Stored
	 */
	public static void alterMemberStorageType(String modelNumber, String dimNumber, String memberNumber,
			String storageType) {
		// type stays null for an unknown code; if several constants share the OIndex, the last one
		// wins.
		StorageTypeEnum type = null;
		for (StorageTypeEnum t : StorageTypeEnum.values())
			if (t.getOIndex().equals(storageType))
				type = t;
		// Shared members are skipped; DYNAMIC maps to DynamicCalc and every other type, including
		// an unmatched code, maps to Stored.
		if (type != StorageTypeEnum.SHARE)
			alterMemberStorageType(modelNumber, dimNumber, memberNumber,
					type == StorageTypeEnum.DYNAMIC ? MemberStorageTypes.DynamicCalc : MemberStorageTypes.Stored);
	}

	public static void alterMemberStorageType(String modelNumber, String dimNumber, String memberNumber,
			MemberStorageTypes storageType) {
		// The server takes the enum constant's name as the storage type text.
		OlapServer.setMemberStorageType(modelNumber, dimNumber, memberNumber, storageType.name());
	}

	/**
	 * 多维库中是否存在这些成员的数据
	 */
	public static boolean hasOlapData(String modelNumber, List<String> memberNumbers, String dimNumber) {
		return OlapServer.hasData(modelNumber, dimNumber, memberNumbers);
	}

	public static void dropDimensionMember(String modelNumber, String dimNumber, String memberNumber) {
		OlapServer.dropMember(modelNumber, dimNumber, memberNumber);
	}

	public static void createAggFactor(String modelNumber, String dimNumber, String parentNumber,
			List<AggFactorMetadataItem> items) {
		// Factors are created one by one; an item with an unknown factor throws from oprt after
		// the earlier items were already created.
		for (AggFactorMetadataItem item : items)
			OlapServer.createAggFactor(modelNumber, dimNumber, parentNumber, item.getMemberNumber(), oprt(item));
	}

	public static void dropAggFactor(String modelNumber, String dimNumber, String parentNumber,
			List<AggFactorMetadataItem> items) {
		for (AggFactorMetadataItem item : items)
			OlapServer.dropAggFactor(modelNumber, dimNumber, parentNumber, item.getMemberNumber());
	}

	public static void createAggFactor(String modelNumber, String dimNumber, String parentNumber, int aggOprt,
			String memberNumber) {
		OlapServer.createAggFactor(modelNumber, dimNumber, parentNumber, memberNumber, aggOprt);
	}

	public static void dropAggFactor(String modelNumber, String dimNumber, String parentNumber, int aggOprt,
			String memberNumber) {
		OlapServer.dropAggFactor(modelNumber, dimNumber, parentNumber, memberNumber);
	}

	/**
	 * 组织分段：版本化情景引用被引用情景
	 */
	public static void createOrgPiecewise(String modelNumber, String sceneNumber, String quoteSceneNumber) {
		OlapServer.createOrgPiecewise(modelNumber, sceneNumber, quoteSceneNumber);
	}

	public static boolean findOrgPiecewise(String modelNumber, String dimNumber, String sceneNumber) {
		return OlapServer.findOrgPiecewise(modelNumber, sceneNumber) != null;
	}

	/**
	 * 将组织加入情景的组织范围（黑名单），值为组织 id
	 */
	public static void addOrgPointScope(String modelNumber, String sceneNumber, PairList<String, Object> orgs) {
		// LinkedHashMap keeps the pairs' order; a repeated organisation number keeps only its last
		// value.
		Map<String, Object> map = new LinkedHashMap<>();
		for (Pair<String, Object> pair : orgs.toList())
			map.put(pair.p1, pair.p2);
		OlapServer.addOrgPointScope(modelNumber, sceneNumber, map);
	}

	/**
	 * 剔除情景组织范围内各组织在该情景下的多维库数据
	 */
	public static void dropRateOrgPointScope(String modelNumber, String sceneNumber) {
		// One cell deletion per organisation in the scope, restricted to the scene on the scenario
		// dimension and that organisation on the entity dimension; an empty scope deletes nothing.
		for (String org : OlapServer.getOrgPointScope(modelNumber, sceneNumber).keySet())
			OlapServer.deleteCells(modelNumber,
					Map.of(DimTypesEnum.SCENARIO.getNumber(), sceneNumber, DimTypesEnum.ENTITY.getNumber(), org));
	}

	private static int oprt(AggFactorMetadataItem item) {
		// Linear search by factor; the first constant with an equal factor gives its sign as the
		// code.
		for (AggOprtEnum e : AggOprtEnum.values())
			if (e.getFactor() == item.getFactor())
				return Integer.parseInt(e.getSign());
		throw new IllegalArgumentException("unknown aggregation factor " + item.getFactor() + " of member "
				+ item.getMemberNumber());
	}
}
