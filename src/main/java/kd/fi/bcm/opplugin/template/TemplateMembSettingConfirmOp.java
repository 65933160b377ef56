/*
 * Operation plugin that adds a TemplateMembSettingValidator when validators are gathered, so the
 * member-setting checks run with the operation.
 */
package kd.fi.bcm.opplugin.template;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 模板成员设置提交前检查
 */
public class TemplateMembSettingConfirmOp extends AbstractOperationServicePlugIn{
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TemplateMembSettingValidator());
    }
}
