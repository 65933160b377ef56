/*
 * Rejects a model administrator save when the record references neither a model nor an fidmmodel,
 * or when its modelpermentry collection is null or empty. Each record gets at most one message,
 * because a missing model skips the entry check for that record.
 */
package kd.fi.bcm.opplugin.perm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ModelPermSaveValidator  extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObject model = dynamicObject.getDynamicObject("model");
            DynamicObject fidmmodel = dynamicObject.getDynamicObject("fidmmodel");
            if(model == null  && fidmmodel == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("体系不能为空。", "ModelPermSaveValidator_0", "fi-bcm-opplugin"));
                // Skips to the next entity, so later entities in the same batch are still
                // validated.
                continue;
            }
            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("modelpermentry");
            // A record passes only when at least one administrator row exists; ModelPermSaveOp
            // reads the first row of this collection.
            if(entry == null || entry.size() == 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请指定至少一名管理员。", "ModelPermSaveValidator_1", "fi-bcm-opplugin"));
                continue;
            }
        }
    }
}
