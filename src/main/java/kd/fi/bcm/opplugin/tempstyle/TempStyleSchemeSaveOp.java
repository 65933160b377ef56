/*
 * Attaches TempStyleSchemeSaveValidator to the template style scheme save operation after calling
 * the base handler, so each saved record gets checked.
 */
package kd.fi.bcm.opplugin.tempstyle;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 *	模板样式方案保存校验
 */
public class TempStyleSchemeSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new TempStyleSchemeSaveValidator());
	}

}
