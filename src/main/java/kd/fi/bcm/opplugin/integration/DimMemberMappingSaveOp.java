/*
 * Registers DimMemberMappingSaveValidator on this save operation, so its checks run before the
 * data is saved.
 */
package kd.fi.bcm.opplugin.integration;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class DimMemberMappingSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new DimMemberMappingSaveValidator());
    }

}
