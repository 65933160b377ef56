/*
 * Runs execute on bizrule entities. A rule with script content passes alone. In a batch with a
 * rule that has no content, only the empty rule is refused, with "script may not be empty".
 */
package kd.fi.bcm.opplugin.computing;

import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;

class BizRuleExcuteOpTest {

	@Test
	void refusesRuleWithoutScript() {
		DynamicObject catalog = stored("bcm_processcatalog", "number", "PC", "name", "PC", "model",
				stored("bcm_model", "number", "RuleExecuteTestModel", "name", "RuleExecuteTestModel").getPkValue());
		// Built by BizRuleSaveOpTest.rule and never saved here; only content differs from the
		// empty rule.
		DynamicObject scripted = BizRuleSaveOpTest.rule("EX01", "EX01", catalog);
		scripted.set("content", "v['A'] = 1;");
		DynamicObject empty = BizRuleSaveOpTest.rule("EX02", "EX02", catalog);
		OperationResult ok = OperationHost.execute("bcm_bizruleentity", "execute", new DynamicObject[] { scripted }, Map.of());
		assertTrue(ok.isSuccess());
		// In this mixed batch the scripted rule still succeeds, giving one success and exactly one
		// error.
		OperationResult refused = OperationHost.execute("bcm_bizruleentity", "execute", new DynamicObject[] { scripted, empty }, Map.of());
		assertEquals(List.of("脚本不能为空。"), refused.getAllErrorInfo().stream().map(e -> e.getMessage()).toList());
		assertEquals(1, refused.getSuccessPkIds().size());
	}
}
