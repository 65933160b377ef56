/*
 * Runs the save operation of two catalog entities and checks the message text that run returns,
 * where an empty string means the save was accepted. The calls depend on their order, because each
 * save may conflict with rows stored by earlier ones.
 */
package kd.fi.bcm.opplugin.template;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static kd.fi.bcm.opplugin.template.Rows.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TemplateCatalogSaveOpTest {

	@Test
	void storesCatalogAndRefusesRepeatsAndBadNumber() {
		Object model = Rows.stored("bcm_model", "number", "TemplateCatalogModel");
		assertEquals("", run("bcm_templatecatalog", "save",
				row("bcm_templatecatalog", null, "number", "C1", "name", "Reports", "model", model)));
		// Same number and name as the first save, so both messages come back in one string, number
		// first.
		assertEquals("编码重复。名称重复。", run("bcm_templatecatalog", "save",
				row("bcm_templatecatalog", null, "number", "C1", "name", "Reports", "model", model)));
		// A new number that starts with an underscore is refused; only the start of the message is
		// compared.
		assertEquals(true, run("bcm_templatecatalog", "save",
				row("bcm_templatecatalog", null, "number", "_C2", "name", "Other", "model", model)).startsWith("编码不可包含"));
		// the investment catalogs: a name repeats only within its catalog type
		assertEquals("", run("bcm_invtemplatecatalog", "save",
				row("bcm_invtemplatecatalog", null, "number", "I1", "name", "Equity", "model", model, "catalogtype", "1")));
		assertEquals("", run("bcm_invtemplatecatalog", "save",
				row("bcm_invtemplatecatalog", null, "number", "I2", "name", "Equity", "model", model, "catalogtype", "2")));
		// I3 is new, but name Equity with catalog type 1 is already held by I1.
		assertEquals("名称重复。", run("bcm_invtemplatecatalog", "save",
				row("bcm_invtemplatecatalog", null, "number", "I3", "name", "Equity", "model", model, "catalogtype", "1")));
	}
}
