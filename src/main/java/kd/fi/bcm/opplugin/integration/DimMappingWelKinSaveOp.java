/*
 * Registers DimMappingWelKinSaveValidator, so its scheme, entry row and target dimension checks
 * run on every save.
 */
package kd.fi.bcm.opplugin.integration;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class DimMappingWelKinSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new DimMappingWelKinSaveValidator());
    }
}
