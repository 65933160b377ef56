/*
 * Registers InvTempDeleteValidator as the only validator for the delete operation, without calling
 * super.onAddValidators.
 */
package kd.fi.bcm.opplugin.invtemplate;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class InvTempDeleteOp extends AbstractOperationServicePlugIn {
    public InvTempDeleteOp() {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new InvTempDeleteValidator());
    }
}
