package kd.fi.bcm.business.permission.perm;

/**
 * 体系的数据权限服务
 */
public class PermissionServiceImpl implements PermissionService {

	private final long modelId;

	private PermissionServiceImpl(long modelId) {
		this.modelId = modelId;
	}

	public static PermissionService getInstance(long modelId) {
		return new PermissionServiceImpl(modelId);
	}

	@Override
	public boolean hasWritePerm(long dimId, long memberId) {
		throw new UnsupportedOperationException("PermissionServiceImpl.hasWritePerm: implemented with its job");
	}
}
