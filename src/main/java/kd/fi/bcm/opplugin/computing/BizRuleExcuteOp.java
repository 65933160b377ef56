package kd.fi.bcm.opplugin.computing;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 业务规则执行 操作插件类
 */
public class BizRuleExcuteOp extends AbstractOperationServicePlugIn {
	
	/**
     * 增加操作校验程序
     * 
     * @param e 事件对象 
     */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		//增加验证规则
		e.addValidator(new BizRuleExcuteValidator());
	}
	
}
