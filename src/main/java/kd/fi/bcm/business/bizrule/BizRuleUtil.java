/*
 * Checks business rule scripts and numbers, tests whether processes are assigned before save, and
 * hands out new internal ids.
 */
package kd.fi.bcm.business.bizrule;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.DimensionUtils;

/**
 * 业务规则工具
 */
public class BizRuleUtil {

	private static final String PROJECT = "fi-bcm-business";

	/**
	 * 业务规则脚本语法检查；合法时返回空，否则返回错误信息。
	 * A script is statements each ending with ";", with quotes closed and brackets paired inside each statement.
	 */
	public static String checkScriptGrammar(String script) {
		if (script == null || script.trim().isEmpty()) {
			return ResManager.loadKDString("脚本不能为空", "BizRuleUtil_0", PROJECT);
		}
		Deque<Character> brackets = new ArrayDeque<>();
		// 0 means outside a string; inside one, brackets and semicolons are ignored until the same
		// quote character comes again, with no escapes.
		char quote = 0;
		// Counts newlines up to the current character, so every message reports the line where the
		// scan stopped.
		int line = 1;
		int statementStart = 0;
		for (int i = 0; i < script.length(); i++) {
			char c = script.charAt(i);
			if (c == '\n') {
				line++;
			}
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '(' || c == '[' || c == '{') {
				brackets.push(c);
			} else if (c == ')' || c == ']' || c == '}') {
				// Pairs are matched by position in the two strings: "(]" pops "(" at index 0
				// against "]" at index 1, so it fails.
				if (brackets.isEmpty() || "([{".indexOf(brackets.pop()) != ")]}".indexOf(c)) {
					return String.format(ResManager.loadKDString("第%1$d行：%2$s 不匹配", "BizRuleUtil_1", PROJECT), line, c);
				}
			} else if (c == ';') {
				// A statement may not end while a bracket is open: "f(a;" reports "(" as unclosed.
				if (!brackets.isEmpty()) {
					return String.format(ResManager.loadKDString("第%1$d行：%2$s 未闭合", "BizRuleUtil_2", PROJECT), line, brackets.peek());
				}
				// Marks where the text after the last semicolon begins.
				statementStart = i + 1;
			}
		}
		if (quote != 0) {
			return String.format(ResManager.loadKDString("第%1$d行：%2$s 未闭合", "BizRuleUtil_2", PROJECT), line, quote);
		}
		// Non-blank text after the last semicolon means that statement has no terminator; "a=1;
		// b=2" fails on "b=2".
		if (!script.substring(statementStart).trim().isEmpty()) {
			return String.format(ResManager.loadKDString("第%d行：语句缺少分号", "BizRuleUtil_3", PROJECT), line);
		}
		return "";
	}

	/**
	 * 分配过程缺失时返回 true：规则不适用全部过程（isCommon 为否）而未选分配过程
	 */
	public static boolean checkAllProcessBeforeSave(boolean isCommon, String processIds, String processNames) {
		// For example, isCommon false with ids set but names empty returns true.
		return !isCommon && (StringUtils.isEmpty(processIds) || StringUtils.isEmpty(processNames));
	}

	/**
	 * 新的业务规则内码
	 */
	public static long getNewInternalId() {
		return DBServiceHelper.genGlobalLongId();
	}

	/**
	 * 业务规则编码格式检查（与维度成员编码同一规则）；合法或为空时返回 null，否则返回错误信息
	 */
	public static String validBizRuleNumber(String number) {
		return DimensionUtils.checkNumber(number);
	}
}
