package kd.fi.bcm.opplugin.computing;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;

public class BizRuleExcuteValidator extends AbstractValidator {

	@Override
	public void validate() {
		//数据包实体对象
		ExtendedDataEntity[] rules = this.getDataEntities();
		
		for (ExtendedDataEntity dataEntity : rules) {
			DynamicObject rule = dataEntity.getDataEntity();
			String strJS = rule.getString("content");
			if (StringUtils.isEmpty(strJS)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("脚本不能为空。",
						"BizRuleExcuteValidator_0", "fi-bcm-opplugin", new Object[0]));
				// Moves on to the next rule, so every rule in the batch with empty content gets its
				// error.
				continue;
			}
		}
	}
	
	public String getEntityKey(){
		return "bcm_bizruleentity";
	}
}
