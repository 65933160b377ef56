/*
 * Saves integration schemes through Rows.run, which joins one batch's error messages with "|", and
 * checks the number-format, model and repeated-number rules, singly, in a batch, and on an edit.
 */
package kd.fi.bcm.opplugin.integration;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static kd.fi.bcm.opplugin.template.Rows.run;
import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class IntegrationSchemeSaveOpTest {

	/**
	 * Builds an unsaved scheme with the number also used as its name and fixed source and target
	 * systems.
	 */
	private static DynamicObject scheme(String number, Object model) {
		return row("bcm_schemeentity", null, "number", number, "name", number, "sourcedatasys", "ERP", "targetdatasys", "BCM",
				"model", model);
	}

	private static String save(String number, Object model) {
		return run("bcm_schemeentity", "save", scheme(number, model));
	}

	@Test
	void storesSchemeAndRefusesBadNumberNoModelAndRepeatedNumber() {
		DynamicObject model = stored("bcm_model");
		// The first save of SCH_S1 produces no error text.
		assertEquals("", save("SCH_S1", model.getPkValue()));
		// SCH_S1 is already in the model.
		assertEquals("存在相同的编码。", save("SCH_S1", model.getPkValue()));
		// The hyphen in SCH-S2 is refused by the number character check.
		assertEquals("编码不可包含数字，字母和下划线以外的字符。", save("SCH-S2", model.getPkValue()));
		// A scheme with no model is refused.
		assertEquals("体系不能为空", save("SCH_S3", null));
		// A failed scheme no longer stops the checks of the others in the batch.
		assertEquals("编码不可包含数字，字母和下划线以外的字符。|体系不能为空|存在相同的编码。", run("bcm_schemeentity", "save",
				scheme("SCH-S4", model.getPkValue()), scheme("SCH_S5", null), scheme("SCH_S1", model.getPkValue())));
		// An edit may keep its number but not take one used in the model.
		DynamicObject edited = scheme("SCH_S6", model.getPkValue());
		// The first save stores the object.
		assertEquals("", run("bcm_schemeentity", "save", edited));
		// Saving the same object again is an edit that keeps its own number, so the repeat check
		// passes.
		assertEquals("", run("bcm_schemeentity", "save", edited));
		edited.set("number", "SCH_S1");
		// SCH_S1 belongs to another scheme in the model.
		assertEquals("存在相同的编码。", run("bcm_schemeentity", "save", edited));
	}
}
