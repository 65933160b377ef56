package kd.fi.bcm.business.olap.shield;

/**
 * 屏蔽规则：存储类成员按其屏蔽维度设置关联屏蔽规则
 */
public class ShieldRuleBulider {

	private final String modelId;

	public ShieldRuleBulider(String modelId) {
		this.modelId = modelId;
	}

	/**
	 * 取得（必要时创建）维度下与屏蔽维度设置对应的屏蔽规则，返回其 id
	 */
	public long getShieldRule(String dimId, String shieldDimSetting) {
		throw new UnsupportedOperationException("ShieldRuleBulider.getShieldRule: implemented with its job");
	}

	/**
	 * 成员关联屏蔽规则；规则 id 为 0 表示取消关联
	 */
	public void save(long dimId, long memberId, long shieldRuleId) {
		throw new UnsupportedOperationException("ShieldRuleBulider.save: implemented with its job");
	}
}
