package kd.fi.bcm.business.dimension.datalock;

import java.util.Map;
import java.util.Set;

/**
 * 数据锁定范围
 */
public class LockScopeServiceHelper {

	/**
	 * 新增组织成员加入锁定范围：键为父节点编码，值为新增的下级编码
	 */
	public static void addOrgToLockScope(long modelId, Map<String, Set<String>> parentNumberToChildNumbers) {
		throw new UnsupportedOperationException("LockScopeServiceHelper.addOrgToLockScope: implemented with its job");
	}
}
