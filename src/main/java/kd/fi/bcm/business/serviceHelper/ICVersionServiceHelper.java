package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 内部往来版本（往来组织按标签与禁用记录版本化，体系参数 CM060）
 */
public class ICVersionServiceHelper {

	/**
	 * 往来维度且体系开启了内部往来版本
	 */
	public static boolean isICVersion(long modelId, String dimNumber) {
		return DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber)
				&& ConfigServiceHelper.getBoolParam(modelId, "CM060");
	}

	/**
	 * 更新内部实体缓慢变化表；member 为 null 表示新增成员
	 */
	public static void updateMemberSlowEvolving(Long modelId, String memberNumber, DynamicObject member) {
		throw new UnsupportedOperationException("ICVersionServiceHelper.updateMemberSlowEvolving: implemented with its job");
	}
}
