/*
 * Adds TemplateDimSettingConfirmValidator to the operation so its checks run on the report
 * dimension and row settings.
 */
package kd.fi.bcm.opplugin.template;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 报表维度、行次设置
 */
public class TemplateDimSettingConfirmOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new TemplateDimSettingConfirmValidator());
	}

}
