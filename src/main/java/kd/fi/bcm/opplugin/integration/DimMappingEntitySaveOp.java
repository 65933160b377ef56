/*
 * Save operation for a dimension mapping. It registers DimMappingEntitySaveValidator, and before
 * the transaction it clears the default member on each entry row that already has a source
 * dimension, so a saved row never keeps both.
 */
package kd.fi.bcm.opplugin.integration;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.util.StringUtils;

public class DimMappingEntitySaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new DimMappingEntitySaveValidator());
    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Only the first data entity of the batch is processed.
        DynamicObject dimMapping = e.getDataEntities()[0];
        DynamicObjectCollection entryEntity = dimMapping.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryRow : entryEntity) {
            DynamicObject srcdim = entryRow.getDynamicObject("srcdim");
            String defaultItem = entryRow.getString("defaultitem");
            // 已选源维度时清空默认成员
            if (srcdim != null && StringUtils.isNotEmpty(defaultItem)) {
                // All three default fields are cleared together so no part of the old default
                // value is saved.
                entryRow.set("defaultitem", null);
                entryRow.set("defaultitemnumber", null);
                entryRow.set("defaultitemid", null);
            }
        }
    }
}
