/*
 * Registers SchemeCatalogConfirmValidator, which checks catalog number, name and uniqueness before
 * saving.
 */
package kd.fi.bcm.opplugin.integration;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class SchemeCatalogSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new SchemeCatalogConfirmValidator());
	}
}
