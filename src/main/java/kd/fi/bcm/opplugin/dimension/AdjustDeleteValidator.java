/*
 * Blocks deleting adjustment entries unless they are in the back, temporary save or save status.
 */
package kd.fi.bcm.opplugin.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;

/**调整分录删除校验器*/
public class AdjustDeleteValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// Only the delete and donothing-del operations are checked; other operations pass with no
		// messages.
		if("delete".equals(this.getOperateKey()) || "donothing-del".equals(this.getOperateKey())){
			for (int i = 0; i < dataEntities.length; i++) {
				DynamicObject dot = dataEntities[i].getDataEntity();
				String status = dot.getString("status");
				String number = dot.getString("number");
				// Each entry is checked on its own, and every disallowed one gets an error
				// carrying its number, so one batch can report several.
				if (!(RptAdjustStatusEnum.BACK.status().equals(status)||RptAdjustStatusEnum.TEMPSAVE.status().equals(status)
						||RptAdjustStatusEnum.SAVE.status().equals(status))){
					this.addMessage(dataEntities[i], String.format(ResManager.loadKDString("%s：只能删除“暂存”、“保存”和“已打回”的分录。", "AdjustDeleteValidator_0",
							"fi-bcm-opplugin", new Object[0]),number),ErrorLevel.Error);
				}

			}
		}
	}
}
