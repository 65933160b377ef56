/*
 * Registers InvestTemplateCatalogSaveValidator so investment template catalog saves get the number
 * format and duplicate checks.
 */
package kd.fi.bcm.opplugin.template;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 投资表目录保存
 */
public class InvestTemplateCatalogSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new InvestTemplateCatalogSaveValidator());
    }

}
