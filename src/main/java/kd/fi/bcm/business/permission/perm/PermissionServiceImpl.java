/*
 * Answers write checks on dimension members for one model: the administrator flag is computed once
 * per instance from the models the current user administers, and a non-administrator is checked
 * against bcm_memberperm rows of the current user.
 */
package kd.fi.bcm.business.permission.perm;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;

/**
 * 体系的数据权限服务
 */
public class PermissionServiceImpl implements PermissionService {

	private final long modelId;
	private final boolean administrator;

	private PermissionServiceImpl(long modelId) {
		this.modelId = modelId;
		// Evaluated at construction, so an instance keeps the administrator status the user had
		// when getInstance was called.
		administrator = MemberPermHelper.getLimitedModelListByUser().contains(modelId);
	}

	public static PermissionService getInstance(long modelId) {
		// A new instance per call; no instance is cached.
		return new PermissionServiceImpl(modelId);
	}

	/**
	 * A model administrator may write every member; another user needs a writable bcm_memberperm row.
	 */
	@Override
	public boolean hasWritePerm(long dimId, long memberId) {
		return administrator || QueryServiceHelper.exists("bcm_memberperm",
				new QFilter("model", "=", modelId).and("dimension", "=", dimId).and("member", "=", memberId)
						.and("user", "=", RequestContext.get().getCurrUserId()).and("writable", "=", true).toArray());
	}
}
