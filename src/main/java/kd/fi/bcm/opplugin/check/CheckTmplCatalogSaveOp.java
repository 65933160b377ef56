package kd.fi.bcm.opplugin.check;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 在操作执行类中增加后台校验
 *
 */
public class CheckTmplCatalogSaveOp extends AbstractOperationServicePlugIn {
	
	/**
     * 增加操作校验程序
     * 
     * @param e 事件对象 
     */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		//增加验证规则
		e.addValidator(new CheckTmplCatalogSaveValidator());
	}

}
