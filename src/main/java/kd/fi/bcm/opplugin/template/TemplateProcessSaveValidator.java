/*
 * Validator bound to bcm_templateentity whose validate only fetches the data entities and never
 * adds an error.
 */
package kd.fi.bcm.opplugin.template;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 流程任务模板页签校验
 */
public class TemplateProcessSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		this.getDataEntities();
	}

	/**
	 * 获取实体标识
	 */
	@Override
	public String getEntityKey() {
		return "bcm_templateentity";
	}

}
