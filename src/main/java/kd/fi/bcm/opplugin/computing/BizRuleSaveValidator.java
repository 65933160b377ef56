/*
 * Checks DSL business rules before save. Required fields and number format come first through
 * checkRequiredField. Only if they pass do two queries look for another non-deleted rule in the
 * same model with the same number or name. Results are coded in msgFlag and turned into one
 * message per entity.
 */
package kd.fi.bcm.opplugin.computing;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;

/**
 * dsl业务规则操作保存操作校验程序
 */
public class BizRuleSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			int msgFlag = 0;
			StringBuilder msg = new StringBuilder();
			DynamicObject dyObj = dataEntity.getDataEntity();
			String number = dyObj.get("number").toString();
			String name = dyObj.get("name").toString();
		
			// 校验必填字段
	        String result = checkRequiredField(dyObj);
	        if (StringUtils.isNotEmpty(result)) {
	            // 4 marks a required-field failure; it never reaches the switch, and the message
	            // text is already in msg.
	            msgFlag = 4;
	            msg.append(result);
			} else {
				long id = Long.parseLong(dyObj.get("id").toString());
				long modelId = dyObj.getLong("model.id");
			
				QFilter numberFilter = new QFilter("number", "=", number);
				QFilter nameFilter = new QFilter("name", "=", name);
				QFilter modelFilter = new QFilter("model", "=", modelId);
				QFilter idFilter = new QFilter("id", "!=", id);
				// Rules flagged deleted are ignored, so a deleted rule's number and name can be
				// reused.
				QFilter deletestatusFilter = new QFilter("deletestatus", "!=", true);
				// 校验编码是否重复
				boolean numberFlag = QueryServiceHelper.exists("bcm_bizruleentity", new QFilter[] { numberFilter, modelFilter, idFilter, deletestatusFilter });
				if (numberFlag) {
					msgFlag = 1;
				}
				// 校验名称是否重复
				boolean nameFlag = QueryServiceHelper.exists("bcm_bizruleentity", new QFilter[] { nameFilter, modelFilter, idFilter, deletestatusFilter });
				if (nameFlag) {
					// Adding 2 lets the switch tell the cases apart: number only gives 1, name
					// only gives 2, and both give 1+2 = 3.
					msgFlag += 2;
				}
				switch (msgFlag) {
				case 1:
					msg.append(ResManager.loadKDString("保存失败，编码重复。", "BizRuleSaveValidator_1", "fi-bcm-opplugin", new Object[0]));
					break;
				case 2:
					msg.append(ResManager.loadKDString("保存失败，名称重复。", "BizRuleSaveValidator_2", "fi-bcm-opplugin", new Object[0]));
					break;
				case 3:
					msg.append(ResManager.loadKDString("保存失败，编码和名称重复。", "BizRuleSaveValidator_3", "fi-bcm-opplugin", new Object[0]));
					break;
				default:	
					break;
				}
			}
			// Zero means no problem was found, so entities that pass add no message.
			if (msgFlag != 0) {
				this.addMessage(dataEntity, msg.toString());
			}
		}
	}
	
	/**
	 * Returns the first problem found, in this order: empty number, invalid number per
	 * BizRuleUtil.validBizRuleNumber, empty name, empty priority, empty execute type. An empty
	 * string means all checks passed.
	 */
	private String checkRequiredField(DynamicObject dyObj) {
		String number = dyObj.get("number").toString();
		String name = dyObj.get("name").toString();
		
		// The format check runs before the empty check, but its result is used only when the
		// number is non-empty.
		String msg = BizRuleUtil.validBizRuleNumber(number);
		if (StringUtils.isEmpty(number)) {
			return ResManager.loadKDString("编码不能为空。", "BizRuleSaveValidator_5", "fi-bcm-opplugin", new Object[0]);
		}
		if(!StringUtils.isEmpty(msg)) {
			return msg;
		}
		if (StringUtils.isEmpty(name)) {
			return ResManager.loadKDString("名称不能为空。", "BizRuleSaveValidator_6", "fi-bcm-opplugin", new Object[0]);
		}
		if(dyObj.get("priority") == null || StringUtils.isEmpty(dyObj.getString("priority"))) {
			return ResManager.loadKDString("执行优先级不能为空。", "BizRuleSaveValidator_7", "fi-bcm-opplugin", new Object[0]);
		}
		if(StringUtils.isEmpty(dyObj.getString("executetype"))) {
			return ResManager.loadKDString("执行类型不能为空。", "BizRuleSaveValidator_8", "fi-bcm-opplugin", new Object[0]);
		}
		return "";
	}

}
