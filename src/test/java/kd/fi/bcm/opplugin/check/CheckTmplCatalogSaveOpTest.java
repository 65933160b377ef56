/*
 * Saves bcm_checktmplcatalog records through Rows.run. As these assertions read it, run returns
 * the error text: an empty string on success, and errors of separate records joined by "|". It
 * checks duplicate numbers and names within the model, a missing process, and an edit that takes a
 * used number.
 */
package kd.fi.bcm.opplugin.check;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static kd.fi.bcm.opplugin.template.Rows.run;
import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class CheckTmplCatalogSaveOpTest {

	@Test
	void storesCatalogAndRefusesRepeatsOrMissingProcess() {
		Object model = stored("bcm_model", "number", "CheckCatalogModel");
		Object process = stored("bcm_processmembertree", "number", "IRpt", "model", model);
		assertEquals("", run("bcm_checktmplcatalog", "save",
				row("bcm_checktmplcatalog", null, "number", "CK1", "name", "Balance checks", "model", model, "process", process)));
		// Same number and name as the stored CK1 in the same model. Both duplicate messages come
		// in one string, number first.
		assertEquals("“编码”重复。“名称”重复。", run("bcm_checktmplcatalog", "save",
				row("bcm_checktmplcatalog", null, "number", "CK1", "name", "Balance checks", "model", model, "process", process)));
		// No process is given, so the save is refused as an empty process.
		assertEquals("“过程”不能为空。", run("bcm_checktmplcatalog", "save",
				row("bcm_checktmplcatalog", null, "number", "CK2", "name", "Flow checks", "model", model)));
		// Every record of a batch is checked, and an edit may not take a number used in the model.
		assertEquals("“编码”重复。|“过程”不能为空。", run("bcm_checktmplcatalog", "save",
				row("bcm_checktmplcatalog", null, "number", "CK3", "name", "Cash checks", "model", model, "process", process),
				row("bcm_checktmplcatalog", null, "number", "CK1", "name", "Other", "model", model, "process", process),
				row("bcm_checktmplcatalog", null, "number", "CK4", "name", "Stock checks", "model", model)));
		// Stored directly, then saved once unchanged, which shows that an edit keeping its own
		// number passes before it takes CK1.
		DynamicObject edited = stored("bcm_checktmplcatalog", "number", "CK5", "name", "Tax checks", "model", model, "process", process);
		assertEquals("", run("bcm_checktmplcatalog", "save", edited));
		edited.set("number", "CK1");
		assertEquals("“编码”重复。", run("bcm_checktmplcatalog", "save", edited));
	}
}
