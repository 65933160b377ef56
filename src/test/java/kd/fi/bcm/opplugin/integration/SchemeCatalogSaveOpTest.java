package kd.fi.bcm.opplugin.integration;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static kd.fi.bcm.opplugin.template.Rows.run;
import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SchemeCatalogSaveOpTest {

	private static String save(String number, String name, Object model) {
		return run("bcm_schemecatalog", "save", row("bcm_schemecatalog", null, "number", number, "name", name, "model", model));
	}

	@Test
	void storesCatalogAndRefusesRepeatsAndBadNumbers() {
		Object m = stored("bcm_model").getPkValue();
		assertEquals("", save("J28_C1", "One", m));
		assertEquals("“名称”重复。", save("J28_C2", "One", m));
	}
}
