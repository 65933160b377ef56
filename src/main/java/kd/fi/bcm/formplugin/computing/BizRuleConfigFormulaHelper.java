package kd.fi.bcm.formplugin.computing;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 可视化业务规则：由规则分录行生成脚本
 */
public class BizRuleConfigFormulaHelper {

	public static String buildScript(DynamicObject bizRule) {
		throw new UnsupportedOperationException("BizRuleConfigFormulaHelper.buildScript: implemented with its job");
	}
}
