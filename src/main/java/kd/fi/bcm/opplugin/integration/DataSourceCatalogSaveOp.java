/*
 * Registers DataSourceCatalogConfirmValidator, so the catalog's number and name checks run
 * whenever this save operation executes.
 */
package kd.fi.bcm.opplugin.integration;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class DataSourceCatalogSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new DataSourceCatalogConfirmValidator());
    }

}
