/*
 * Adds one rule to the shared dimension member checks: an account of the enumeration data type
 * must have a value chosen.
 */
package kd.fi.bcm.opplugin.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.AccountDataTypeEnum;

/**科目维度成员保存校验器*/
public class AccountMemberSaveValidator extends DimensionMemberSaveValidator {
	@Override
	public void validate() {
		super.validate();
		DynamicObject dataEntity = getDataEntities()[0].getDataEntity();
		String dataType = (String) dataEntity.get("datatype");
		// datatype holds the type index as a string, so the enum index is converted to a string
		// before comparing. Only the first data entity is checked.
		if (dataType.equals(String.valueOf(AccountDataTypeEnum.ENUM.getIndex()))) {
			String value = (String) dataEntity.get("value");
			if (StringUtils.isEmpty(value)) {
				this.addErrorMessage(getDataEntities()[0], ResManager.loadKDString("请选择枚举值。", "AccountMemberSaveValidator_0",
						"fi-bcm-opplugin", new Object[0]));
			}
		}
	}
}
