package kd.fi.bcm.opplugin.check;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static kd.fi.bcm.opplugin.template.Rows.run;
import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CheckTmplCatalogSaveOpTest {

	@Test
	void storesCatalogAndRefusesRepeatsOrMissingProcess() {
		Object model = stored("bcm_model", "number", "CheckCatalogModel");
		Object process = stored("bcm_processmembertree", "number", "IRpt", "model", model);
		assertEquals("", run("bcm_checktmplcatalog", "save",
				row("bcm_checktmplcatalog", null, "number", "CK1", "name", "Balance checks", "model", model, "process", process)));
		assertEquals("“编码”重复。“名称”重复。", run("bcm_checktmplcatalog", "save",
				row("bcm_checktmplcatalog", null, "number", "CK1", "name", "Balance checks", "model", model, "process", process)));
		assertEquals("“过程”不能为空。", run("bcm_checktmplcatalog", "save",
				row("bcm_checktmplcatalog", null, "number", "CK2", "name", "Flow checks", "model", model)));
	}
}
