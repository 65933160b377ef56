package kd.fi.bcm.business.serviceHelper;

import java.util.List;

import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.fi.bcm.common.PairList;

/**
 * 多维库（OLAP）服务：立方体、维度、成员、聚合因子与组织范围的维护。
 * Cube = model number, dimension = dimension number, member = member number.
 */
public class OlapServiceHelper {

	/**
	 * 测试多维库数据源的连接
	 */
	public static boolean checkIsOnline(String dataconnect, String username, String password) {
		throw new UnsupportedOperationException("OlapServiceHelper.checkIsOnline: implemented with its job");
	}

	public static boolean isExistCube(String modelNumber) {
		throw new UnsupportedOperationException("OlapServiceHelper.isExistCube: implemented with its job");
	}

	/**
	 * 删除体系的立方体
	 */
	public static void dropCubeSchemes(String modelNumber) {
		throw new UnsupportedOperationException("OlapServiceHelper.dropCubeSchemes: implemented with its job");
	}

	public static void createDimensionSchemes(String modelNumber, String dimNumber, String dimShortNumber) {
		throw new UnsupportedOperationException("OlapServiceHelper.createDimensionSchemes: implemented with its job");
	}

	public static void createMember(String modelNumber, String dimNumber, String memberNumber) {
		throw new UnsupportedOperationException("OlapServiceHelper.createMember: implemented with its job");
	}

	public static void createMember(String modelNumber, String dimNumber, String memberNumber, int aggOprt,
			String parentNumber) {
		throw new UnsupportedOperationException("OlapServiceHelper.createMember: implemented with its job");
	}

	public static void alterMemberStorageType(String modelNumber, String dimNumber, String memberNumber,
			String storageType) {
		throw new UnsupportedOperationException("OlapServiceHelper.alterMemberStorageType: implemented with its job");
	}

	public static void alterMemberStorageType(String modelNumber, String dimNumber, String memberNumber,
			MemberStorageTypes storageType) {
		throw new UnsupportedOperationException("OlapServiceHelper.alterMemberStorageType: implemented with its job");
	}

	/**
	 * 多维库中是否存在这些成员的数据
	 */
	public static boolean hasOlapData(String modelNumber, List<String> memberNumbers, String dimNumber) {
		throw new UnsupportedOperationException("OlapServiceHelper.hasOlapData: implemented with its job");
	}

	public static void dropDimensionMember(String modelNumber, String dimNumber, String memberNumber) {
		throw new UnsupportedOperationException("OlapServiceHelper.dropDimensionMember: implemented with its job");
	}

	public static void createAggFactor(String modelNumber, String dimNumber, String parentNumber,
			List<AggFactorMetadataItem> items) {
		throw new UnsupportedOperationException("OlapServiceHelper.createAggFactor: implemented with its job");
	}

	public static void dropAggFactor(String modelNumber, String dimNumber, String parentNumber,
			List<AggFactorMetadataItem> items) {
		throw new UnsupportedOperationException("OlapServiceHelper.dropAggFactor: implemented with its job");
	}

	public static void createAggFactor(String modelNumber, String dimNumber, String parentNumber, int aggOprt,
			String memberNumber) {
		throw new UnsupportedOperationException("OlapServiceHelper.createAggFactor: implemented with its job");
	}

	public static void dropAggFactor(String modelNumber, String dimNumber, String parentNumber, int aggOprt,
			String memberNumber) {
		throw new UnsupportedOperationException("OlapServiceHelper.dropAggFactor: implemented with its job");
	}

	/**
	 * 组织分段：版本化情景引用被引用情景
	 */
	public static void createOrgPiecewise(String modelNumber, String sceneNumber, String quoteSceneNumber) {
		throw new UnsupportedOperationException("OlapServiceHelper.createOrgPiecewise: implemented with its job");
	}

	public static boolean findOrgPiecewise(String modelNumber, String dimNumber, String sceneNumber) {
		throw new UnsupportedOperationException("OlapServiceHelper.findOrgPiecewise: implemented with its job");
	}

	public static void addOrgPointScope(String modelNumber, String sceneNumber, PairList<String, Object> orgs) {
		throw new UnsupportedOperationException("OlapServiceHelper.addOrgPointScope: implemented with its job");
	}

	public static void dropRateOrgPointScope(String modelNumber, String sceneNumber) {
		throw new UnsupportedOperationException("OlapServiceHelper.dropRateOrgPointScope: implemented with its job");
	}
}
