/*
 * Rejects a dimension-member mapping save unless a scheme is chosen and the entry rows are filled
 * in. It reports at most one error, always against the first data entity.
 */
package kd.fi.bcm.opplugin.integration;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;

/**
 * @Description 分录数据维度成员映射保存校验器
 */
public class DimMemberMappingSaveValidator extends AbstractValidator {

	/**
	 * Only the first data entity is read and given messages, so any later entities in the batch go
	 * unchecked.
	 */
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		DynamicObject dyObj = dataEntities[0].getDataEntity();
		if (StringUtils.isEmpty(dyObj.getString("scheme"))) {
			this.addErrorMessage(dataEntities[0], ResManager.loadKDString("请先选择方案。", "DimMemberMappingSaveValidator_0", "fi-bcm-opplugin"));
			return;
        }
		
        // An entry collection with no rows gets a single missing-rows error, and the row loop is
        // skipped.
        DynamicObjectCollection dyObjColl = (DynamicObjectCollection) dyObj.get("entryentity");
        if (dyObjColl.size() == 0) {
        	this.addErrorMessage(dataEntities[0], ResManager.loadKDString("请填充分录数据。", "DimMemberMappingSaveValidator_1", "fi-bcm-opplugin"));
		} else {
			// Rows are checked in order, and within a row the source, target and relation fields
			// are checked in turn. The first gap stops validation, so a missing source on row 3
			// hides a missing relation on row 5. Row numbers are one-based: index 2 is reported as
			// row 3.
			for (int i = 0; i < dyObjColl.size(); i++) {
				if (dyObjColl.get(i).get("srcdimmemb") == null) {
					this.addErrorMessage(dataEntities[0], String.format(ResManager.loadKDString("第 %s 行请录入源维度成员。", "DimMemberMappingSaveValidator_3", "fi-bcm-opplugin"), i + 1));
					return;
				}
				if (dyObjColl.get(i).get("tagdimmemb") == null) {
					this.addErrorMessage(dataEntities[0], String.format(ResManager.loadKDString("第 %s 行请录入目标维度成员。", "DimMemberMappingSaveValidator_4", "fi-bcm-opplugin"), i + 1));
					return;
				}
				if (dyObjColl.get(i).get("relation") == null) {
					this.addErrorMessage(dataEntities[0], String.format(ResManager.loadKDString("第 %s 行请选择关系成员。", "DimMemberMappingSaveValidator_5", "fi-bcm-opplugin"), i + 1));
					return;
				}
			}
		}
	}
}
