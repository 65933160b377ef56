/*
 * Checks each template style scheme being saved: its scheme type must resolve through
 * SchemeTypeEnum, and the entries that type needs must hold at least one row. FIX needs account
 * and change type rows, while DY needs float dimension and account rows. Each failed check adds
 * its own message, so one record can collect several.
 */
package kd.fi.bcm.opplugin.tempstyle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.bcm.common.tempstyle.SchemeTypeEnum;

/**
 *	模板样式方案保存校验
 */
public class TempStyleSchemeSaveValidator extends AbstractValidator {
	
	private static final String ENTRY_FLOATENTRY = "floatentry";
	private static final String ENTRY_ACCOUNTENTRY = "accountentry";
	private static final String ENTRY_CHANGETYPEENTRY = "changetypeentry";
	private static final String CTL_SCHEMETYPE = "schemetype";

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			DynamicObject dyObj = dataEntity.getDataEntity();
		
			String wizardSchemeType = dyObj.getString(CTL_SCHEMETYPE);
			SchemeTypeEnum type = SchemeTypeEnum.getEnumByType(wizardSchemeType);
			// An unresolved type gets a single error and skips the entry checks, since no rule set
			// applies to it.
			if (type == null) {
				addErrorMessage(dataEntity,
						ResManager.loadKDString("该模板样式方案方案类型不支持。", "TempStyleSchemeSaveValidator_0", "fi-bcm-opplugin", new Object[0]));
				continue;
			}
		
			switch (type) {
				case FIX:
					DynamicObjectCollection accountEntryFix = dyObj.getDynamicObjectCollection(ENTRY_ACCOUNTENTRY);
					// The two FIX checks run independently, so a scheme missing both entries gets
					// two messages.
					if (accountEntryFix.size() <= 0) {
						addErrorMessage(dataEntity, 
								ResManager.loadKDString("固定样式方案下科目成员分录至少为一行。", "TempStyleSchemeSaveValidator_1", "fi-bcm-opplugin", new Object[0]));
					}
					DynamicObjectCollection changeTypeEntry = dyObj.getDynamicObjectCollection(ENTRY_CHANGETYPEENTRY);
					if (changeTypeEntry.size() <= 0) {
						addErrorMessage(dataEntity, 
								ResManager.loadKDString("固定样式方案下变动类型分录至少为一行。", "TempStyleSchemeSaveValidator_2", "fi-bcm-opplugin", new Object[0]));
					}
					break;
				case DY:
					// DY checks the float entry before the account entry, which only sets the
					// order of the messages.
					DynamicObjectCollection floatEntry = dyObj.getDynamicObjectCollection(ENTRY_FLOATENTRY);
					if (floatEntry.size() <= 0) {
						addErrorMessage(dataEntity, 
								ResManager.loadKDString("浮动样式方案下浮动维度分录至少为一行。", "TempStyleSchemeSaveValidator_3", "fi-bcm-opplugin", new Object[0]));
					}
					DynamicObjectCollection accountEntry = dyObj.getDynamicObjectCollection(ENTRY_ACCOUNTENTRY);
					if (accountEntry.size() <= 0) {
						addErrorMessage(dataEntity, 
								ResManager.loadKDString("浮动样式方案下科目成员分录至少为一行。", "TempStyleSchemeSaveValidator_4", "fi-bcm-opplugin", new Object[0]));
					}
					break;
				// Any other resolved type saves with no entry requirement.
				default:
					break;
			}
		}
	}
}
