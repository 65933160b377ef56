/*
 * Saves scheme catalogs through Rows.run, whose batch messages are joined with "|", and checks
 * refusals for a repeated name, a repeated number and a bad number.
 */
package kd.fi.bcm.opplugin.integration;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static kd.fi.bcm.opplugin.template.Rows.run;
import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class SchemeCatalogSaveOpTest {

	/**
	 * Builds an unsaved catalog with the given number, name and model.
	 */
	private static DynamicObject catalog(String number, String name, Object model) {
		return row("bcm_schemecatalog", null, "number", number, "name", name, "model", model);
	}

	private static String save(String number, String name, Object model) {
		return run("bcm_schemecatalog", "save", catalog(number, name, model));
	}

	@Test
	void storesCatalogAndRefusesRepeatsAndBadNumbers() {
		Object m = stored("bcm_model").getPkValue();
		// The first save of CAT_C1 produces no error text.
		assertEquals("", save("CAT_C1", "One", m));
		// CAT_C2 has a new number but reuses the name One, and only the name is reported.
		assertEquals("“名称”重复。", save("CAT_C2", "One", m));
		// Every catalog of a batch is checked, not only the first.
		assertEquals("编码不可包含数字，字母和下划线以外的字符。|“编码”重复。", run("bcm_schemecatalog", "save",
				catalog("CAT_C3", "Three", m), catalog("CAT-C4", "Four", m), catalog("CAT_C1", "Five", m)));
		// An edit may not take a number used in the model.
		DynamicObject edited = stored("bcm_schemecatalog", "number", "CAT_C6", "name", "Six", "model", m);
		// CAT_C1 was stored by the first save above.
		edited.set("number", "CAT_C1");
		assertEquals("“编码”重复。", run("bcm_schemecatalog", "save", edited));
	}
}
