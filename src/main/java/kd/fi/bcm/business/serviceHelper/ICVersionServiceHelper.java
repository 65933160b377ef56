/*
 * Mirrors the forbidden records of intercompany members into the OLAP cube as time-bounded member
 * tags when the model's CM060 parameter is on; isICVersion decides whether the versioning applies,
 * and updateMemberSlowEvolving clears both forbidden tags of the member and re-adds one tag per
 * record.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.OlapServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 内部往来版本（往来组织按标签与禁用记录版本化，体系参数 CM060）
 */
public class ICVersionServiceHelper {

	/**
	 * 往来维度且体系开启了内部往来版本
	 */
	public static boolean isICVersion(long modelId, String dimNumber) {
		// The dimension test comes first, so the parameter query runs only for the intercompany
		// dimension.
		return DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber)
				&& ConfigServiceHelper.getBoolParam(modelId, "CM060");
	}

	/**
	 * 更新内部实体缓慢变化表；member 为 null 表示新增成员（读取其存储成员）。成员的禁用记录逐条写成多维库
	 * 成员标签（按禁用类型 0 内部、1 外部），有效期即禁用起止日期，先清除原有的禁用标签。
	 */
	public static void updateMemberSlowEvolving(Long modelId, String memberNumber, DynamicObject member) {
		String modelNumber = MemberReader.findModelNumberById(modelId);
		String dim = DimTypesEnum.INTERCOMPANY.getNumber();
		// Shared-storage members are excluded, so the stored member's forbidden records are the
		// ones read.
		if (member == null)
			member = BusinessDataServiceHelper.loadSingle("bcm_icmembertree", "number,forbiddenrecords",
					new QFilter("model", "=", modelId).and("number", "=", memberNumber)
							.and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()).toArray());
		// Both tags are removed before re-tagging, so a removed or changed record leaves no stale
		// tag behind.
		for (String tag : FORBIDDEN_TAGS)
			OlapServer.untagMember(modelNumber, dim, memberNumber, tag);
		// Tags are already cleared at this point, so a member missing from bcm_icmembertree keeps
		// none.
		if (member == null)
			return;
		for (DynamicObject record : member.getDynamicObjectCollection("forbiddenrecords"))
			OlapServer.tagMember(modelNumber, dim, memberNumber, FORBIDDEN_TAGS[record.getInt("forbiddentype")],
					record.getDate("forbiddeneffdate"), record.getDate("forbiddenexpdate"));
	}

	/** 禁用标签，下标为禁用类型 */
	private static final String[] FORBIDDEN_TAGS = { "forbidden_internal", "forbidden_external" };
}
