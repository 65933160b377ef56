package kd.fi.bcm.business.bizrule;

/**
 * 业务规则工具
 */
public class BizRuleUtil {

	/**
	 * 业务规则脚本语法检查；合法时返回空，否则返回错误信息
	 */
	public static String checkScriptGrammar(String script) {
		throw new UnsupportedOperationException("BizRuleUtil.checkScriptGrammar: implemented with its job");
	}

	/**
	 * 分配过程缺失时返回 true
	 */
	public static boolean checkAllProcessBeforeSave(boolean isCommon, String processIds, String processNames) {
		throw new UnsupportedOperationException("BizRuleUtil.checkAllProcessBeforeSave: implemented with its job");
	}

	/**
	 * 新的业务规则内码
	 */
	public static long getNewInternalId() {
		throw new UnsupportedOperationException("BizRuleUtil.getNewInternalId: implemented with its job");
	}

	/**
	 * 业务规则编码格式检查；合法时返回空，否则返回错误信息（可传入空编码）
	 */
	public static String validBizRuleNumber(String number) {
		throw new UnsupportedOperationException("BizRuleUtil.validBizRuleNumber: implemented with its job");
	}
}
