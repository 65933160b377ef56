/*
 * Saves bizrule entities built by rule, a builder that the other rule tests in this package also
 * call. It checks what save fills in on a new rule and when it refuses a repeated or malformed
 * number. Results are read from OperationHost.execute, and one rule is reloaded to check the
 * stored fields.
 */
package kd.fi.bcm.opplugin.computing;

import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class BizRuleSaveOpTest {

	/**
	 * Builds an unsaved rule under the catalog's model with priority 1 and execute type A. Callers
	 * set any other fields before running their operation.
	 */
	static DynamicObject rule(String number, String name, DynamicObject catalog) {
		DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("bcm_bizruleentity");
		rule.set("number", number);
		rule.set("name", name);
		rule.set("model", catalog.get("model"));
		rule.set("processcatalog", catalog);
		rule.set("priority", "1");
		rule.set("executetype", "A");
		return rule;
	}

	private static OperationResult save(DynamicObject... rules) {
		return OperationHost.execute("bcm_bizruleentity", "save", rules, Map.of());
	}

	@Test
	void storesNewRuleAfterItsCatalogAndRefusesBadOrRepeatedNumber() {
		DynamicObject catalog = stored("bcm_processcatalog", "number", "PC", "name", "PC", "model",
				stored("bcm_model", "number", "RuleSaveTestModel", "name", "RuleSaveTestModel").getPkValue());
		assertTrue(save(rule("RS01", "First", catalog)).isSuccess());

		// The name is given with leading and trailing spaces.
		DynamicObject second = rule("RS02", " Second ", catalog);
		assertTrue(save(second).isSuccess());
		DynamicObject loaded = BusinessDataServiceHelper.loadSingle(second.getPkValue(), "bcm_bizruleentity");
		// As the second rule saved in the catalog, it gets executeseq 2.
		assertEquals(2, loaded.getInt("executeseq"));
		// " Second " is stored trimmed to "Second".
		assertEquals("Second", loaded.getString("name"));
		// Save fills internal with a nonzero value and leaves deletestatus false.
		assertNotEquals(0L, loaded.getLong("internal"));
		assertFalse(loaded.getBoolean("deletestatus"));

		OperationResult repeated = save(rule("RS01", "Other", catalog));
		// Only the number RS01 repeats, so the message names only the number.
		assertEquals("保存失败，编码重复。", repeated.getAllErrorInfo().get(0).getMessage());
		OperationResult both = save(rule("RS02", "Second", catalog));
		// Both RS02 and the stored, trimmed name "Second" repeat, so one message names both.
		assertEquals("保存失败，编码和名称重复。", both.getAllErrorInfo().get(0).getMessage());
		// A space in the number is refused; the message starts "number may not contain".
		OperationResult bad = save(rule("RS 03", "Third", catalog));
		assertFalse(bad.isSuccess());
		assertTrue(bad.getAllErrorInfo().get(0).getMessage().startsWith("编码不可包含"));
	}
}
