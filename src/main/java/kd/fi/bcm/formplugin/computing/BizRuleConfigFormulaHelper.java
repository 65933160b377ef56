package kd.fi.bcm.formplugin.computing;

import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 可视化业务规则：由规则分录行生成脚本
 */
public class BizRuleConfigFormulaHelper {

	/**
	 * One statement per row of entryentity, in row order: the row's formula, ended with ";" when it has none;
	 * rows without a formula are left out. Statements are separated by "\r\n".
	 */
	public static String buildScript(DynamicObject bizRule) {
		// No rows, or only blank formulas, give an empty script.
		StringJoiner script = new StringJoiner("\r\n");
		for (DynamicObject row : bizRule.getDynamicObjectCollection("entryentity")) {
			// Trimmed first, so "a = 1 ; " keeps its one ";" instead of gaining a second.
			String formula = row.getString("formula").trim();
			if (!formula.isEmpty()) {
				script.add(formula.endsWith(";") ? formula : formula + ";");
			}
		}
		return script.toString();
	}
}
