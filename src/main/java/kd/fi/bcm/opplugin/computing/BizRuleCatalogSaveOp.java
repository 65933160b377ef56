/*
 * Registers the catalog save validator and, as the operation transaction ends, sets status to "C"
 * on each saved entity.
 */
package kd.fi.bcm.opplugin.computing;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class BizRuleCatalogSaveOp extends AbstractOperationServicePlugIn {
	
	/**
     * 增加操作校验程序
     * 
     * @param e 事件对象 
     */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		//增加验证规则
		e.addValidator(new BizRuleCatalogSaveValidator());
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {

		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities != null && dataEntities.length > 0) {
			for (int i = 0; i < dataEntities.length; i++) {
				// Runs once per entity at the end of the operation transaction; a null or empty
				// array leaves nothing to change.
				dataEntities[i].set("status", "C"); 
			}
		}
		
	}
}
