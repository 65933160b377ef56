/*
 * Saves data-source catalogs through Rows.run, which returns the save's error text, and checks one
 * accepted catalog and two refusals.
 */
package kd.fi.bcm.opplugin.integration;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static kd.fi.bcm.opplugin.template.Rows.run;
import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DataSourceCatalogSaveOpTest {

	private static String save(String number, String name, Object model) {
		return run("bcm_datasourcecatalog", "save", row("bcm_datasourcecatalog", null, "number", number, "name", name, "model", model));
	}

	@Test
	void storesCatalogAndRefusesRepeatsAndBadNumbers() {
		Object m = stored("bcm_model").getPkValue();
		// The first save of DC_C1 produces no error text.
		assertEquals("", save("DC_C1", "One", m));
		// An identical second save is refused because both number and name repeat within the
		// model.
		assertEquals("“编码”、“名称”重复。", save("DC_C1", "One", m));
		// The dot in DC.C3 is refused by the number character check.
		assertEquals("编码不可包含数字，字母和下划线以外的字符。", save("DC.C3", "Three", m));
	}
}
