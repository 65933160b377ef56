/*
 * Registers TemplateCatalogSaveValidator so report catalog saves get number format and duplicate
 * checks.
 */
package kd.fi.bcm.opplugin.template;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * Description:报表目录保存
 */
public class TemplateCatalogSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new TemplateCatalogSaveValidator());
	}

}
