package kd.fi.bcm.business.dimension.helper;

/**
 * 维度成员服务
 */
public class MemberServiceHelper {

	/**
	 * 我的实体成员：把实体成员同步到体系的我方组织维度
	 */
	public static void createMyCompanyMember(long modelId, String number, String name, String simpleName,
			int aggOprt) {
		throw new UnsupportedOperationException("MemberServiceHelper.createMyCompanyMember: implemented with its job");
	}
}
