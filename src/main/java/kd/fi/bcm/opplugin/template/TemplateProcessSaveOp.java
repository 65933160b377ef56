/*
 * Registers the template base-info confirm validator for the process tab through an anonymous
 * subclass whose entity key is bcm_template_process.
 */
package kd.fi.bcm.opplugin.template;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.bcm.opplugin.AbstractBcmBaseOpServicePlugin;

/**
 * 流程任务模板页签校验
 */
public class TemplateProcessSaveOp extends AbstractBcmBaseOpServicePlugin {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 复用-》模板基本校验器
		e.addValidator(new TemplateBaseInfoConfirmValidator() {
			@Override
			public String getEntityKey() {
				return "bcm_template_process";
			}
		});
	}
}
