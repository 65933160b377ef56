/*
 * Operation plugin that, when validators are collected, registers a
 * TemplateBaseInfoConfirmValidator to run for this operation.
 */
package kd.fi.bcm.opplugin.template;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class TemplateEditBaseInfoConfirmOp extends AbstractOperationServicePlugIn{
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TemplateBaseInfoConfirmValidator());
    }
}
