/*
 * Validates view template nodes before save: a node whose nodetype is "1" must have a parent,
 * otherwise it gets a localized error.
 */
package kd.fi.bcm.opplugin.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 视图模板验证
 */
public class CslSchemeValidator extends AbstractValidator {
    /**
     * Every rootless type "1" node gets this message.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            Object parent = dy.get("parent");
            // Nodes of any other nodetype, such as "0", pass whether or not they have a parent.
            if (parent == null && "1".equals(dy.getString("nodetype"))) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("视图分类不能为空。", "CslSchemeValidator_0", "fi-bcm-opplugin"));
                continue;
            }
        }
    }
}
