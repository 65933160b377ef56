/*
 * Runs configsave on rules built by BizRuleSaveOpTest.rule. It checks the debug script stored for
 * a common rule, the refusals for a bad formula and for a non-common rule without a process, and
 * that a committed change moves runstatus from 1 to 2. The error helper returns null on success,
 * or else the first error message.
 */
package kd.fi.bcm.opplugin.computing;

import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class BizRuleConfigSaveOpTest {

	/**
	 * Builds a common rule whose entryentity rows hold the given formulas, one row per formula, in
	 * order.
	 */
	private static DynamicObject visual(String number, DynamicObject catalog, String... formulas) {
		DynamicObject rule = BizRuleSaveOpTest.rule(number, number, catalog);
		rule.set("iscommon", true);
		for (String formula : formulas) {
			rule.getDynamicObjectCollection("entryentity").addNew().set("formula", formula);
		}
		return rule;
	}

	private static String error(DynamicObject rule) {
		OperationResult result = OperationHost.execute("bcm_bizruleentity", "configsave", new DynamicObject[] { rule }, Map.of());
		return result.isSuccess() ? null : result.getAllErrorInfo().get(0).getMessage();
	}

	@Test
	void buildsCheckedScriptAndMarksChangedCommittedRule() {
		DynamicObject catalog = stored("bcm_processcatalog", "number", "PC", "name", "PC", "model",
				stored("bcm_model", "number", "RuleConfigTestModel", "name", "RuleConfigTestModel").getPkValue());
		DynamicObject rule = visual("VS01", catalog, "v['A'] = v['B'] * 2", "v['C'] = sum(v['D'], 1);");
		assertEquals(null, error(rule));
		DynamicObject loaded = BusinessDataServiceHelper.loadSingle(rule.getPkValue(), "bcm_bizruleentity");
		// Each formula gets a semicolon when it lacks one, so the second formula keeps a single
		// one. Each line ends in CRLF, and the lines sit between beginBatch(); and endBatch();.
		assertEquals("beginBatch();\r\nv['A'] = v['B'] * 2;\r\nv['C'] = sum(v['D'], 1);\r\nendBatch();", loaded.getString("debug"));
		assertEquals("1", loaded.getString("executeseq"));

		// The parenthesis is unbalanced, so the rule is refused with a message that starts
		// "business rule error:".
		assertTrue(error(visual("VS02", catalog, "v['A'] = (v['B'] * 2")).startsWith("业务规则错误："));
		DynamicObject noProcess = visual("VS03", catalog, "v['A'] = 1");
		// With iscommon false the rule needs an assigned process, and none is set, so it is
		// refused.
		noProcess.set("iscommon", false);
		assertEquals("请选择分配过程。", error(noProcess));

		// The loaded rule is marked runstatus 1 and its first formula is changed before the
		// committed save.
		loaded.set("runstatus", 1);
		loaded.getDynamicObjectCollection("entryentity").get(0).set("formula", "v['A'] = 3");
		// isCommit is set in the thread cache only around this call. It is cleared in finally so
		// that later operations on the thread do not see it.
		ThreadCache.put("isCommit", true);
		try {
			assertEquals(null, error(loaded));
		} finally {
			ThreadCache.put("isCommit", null);
		}
		// Reloaded fresh: the committed formula change turned runstatus 1 into 2.
		assertEquals(2, BusinessDataServiceHelper.loadSingle(rule.getPkValue(), "bcm_bizruleentity").getInt("runstatus"));
	}
}
