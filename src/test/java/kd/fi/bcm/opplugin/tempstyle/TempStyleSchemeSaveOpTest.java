/*
 * Checks the save of template style schemes. Scheme type 1 with account and change type entries is
 * stored. Type 2 without entries is refused, and so is a scheme with no type.
 */
package kd.fi.bcm.opplugin.tempstyle;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static kd.fi.bcm.opplugin.template.Rows.run;
import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class TempStyleSchemeSaveOpTest {

	@Test
	void storesFixedSchemeAndRefusesMissingEntriesOrType() {
		Object model = stored("bcm_model", "number", "StyleSchemeModel");
		DynamicObject fixed = row("bcm_tempstylescheme", null, "number", "FIX1", "model", model, "schemetype", "1");
		row(fixed, "accountentry", "account", stored("bcm_accountmembertree", "number", "BS", "model", model));
		row(fixed, "changetypeentry", "changetype", stored("bcm_changetypemembertree", "number", "CT", "model", model));
		assertEquals("", run("bcm_tempstylescheme", "save", fixed));
		// With no entries at all, type 2 gets both messages, joined by a bar.
		assertEquals("浮动样式方案下浮动维度分录至少为一行。|浮动样式方案下科目成员分录至少为一行。", run("bcm_tempstylescheme", "save",
				row("bcm_tempstylescheme", null, "number", "DY1", "model", model, "schemetype", "2")));
		// schemetype is left unset here.
		assertEquals("该模板样式方案方案类型不支持。", run("bcm_tempstylescheme", "save",
				row("bcm_tempstylescheme", null, "number", "NONE", "model", model)));
	}
}
