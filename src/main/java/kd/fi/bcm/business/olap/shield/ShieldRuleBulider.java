/*
 * Keeps the shield rules of a model and links members to them. getShieldRule finds the rule
 * matching a dimension and shield-dimension setting, or creates it, so equal settings share one
 * rule. save then replaces the member's link with one to that rule. The model id is parsed once in
 * the constructor and set on every rule and link.
 */
package kd.fi.bcm.business.olap.shield;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 屏蔽规则：存储类成员按其屏蔽维度设置关联屏蔽规则（bcm_shieldrule，成员关联 bcm_shieldrulemember）
 */
public class ShieldRuleBulider {

	private final long modelId;

	public ShieldRuleBulider(String modelId) {
		this.modelId = LongUtil.toLong(modelId);
	}

	/**
	 * 取得（必要时创建）维度下与屏蔽维度设置对应的屏蔽规则，返回其 id；没有设置时为 0
	 */
	public long getShieldRule(String dimId, String shieldDimSetting) {
		// An empty setting means no shielding and is returned as id 0, which save treats as
		// removing the link.
		if (StringUtils.isEmpty(shieldDimSetting)) {
			return 0L;
		}
		long dim = LongUtil.toLong(dimId);
		DynamicObject rule = QueryServiceHelper.queryOne("bcm_shieldrule", "id", new QFilter("model", "=", modelId)
				.and("dimension", "=", dim).and("shielddim", "=", shieldDimSetting).toArray());
		if (rule != null) {
			return rule.getLong("id");
		}
		rule = BusinessDataServiceHelper.newDynamicObject("bcm_shieldrule");
		rule.set("model", modelId);
		rule.set("dimension", dim);
		rule.set("shielddim", shieldDimSetting);
		SaveServiceHelper.save(new DynamicObject[] { rule });
		return rule.getLong("id");
	}

	/**
	 * 成员关联屏蔽规则；规则 id 为 0 表示取消关联
	 */
	public void save(long dimId, long memberId, long shieldRuleId) {
		// The old link is deleted first, so after this call a member has at most one rule link in
		// the dimension, and id 0 only clears it.
		DeleteServiceHelper.delete("bcm_shieldrulemember",
				new QFilter("dimension", "=", dimId).and("memberid", "=", memberId).toArray());
		if (shieldRuleId != 0L) {
			DynamicObject link = BusinessDataServiceHelper.newDynamicObject("bcm_shieldrulemember");
			link.set("model", modelId);
			link.set("dimension", dimId);
			link.set("memberid", memberId);
			link.set("shieldrule", shieldRuleId);
			SaveServiceHelper.save(new DynamicObject[] { link });
		}
	}
}
