package kd.fi.bcm.business.permission.perm;

/**
 * 体系的数据权限服务
 */
public interface PermissionService {

	/**
	 * 当前用户对维度成员是否有写入权限
	 */
	boolean hasWritePerm(long dimId, long memberId);
}
