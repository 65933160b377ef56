/*
 * Checks the confirm of template base info: a number must be unique only within one template type
 * of the model, and a name is required.
 */
package kd.fi.bcm.opplugin.template;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static kd.fi.bcm.opplugin.template.Rows.run;
import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TemplateEditBaseInfoConfirmOpTest {

	@Test
	void storesTemplateAndRefusesRepeatInTypeGroupOrEmptyName() {
		Object model = stored("bcm_model", "number", "BaseInfoModel");
		assertEquals("", run("bcm_templateentity", "confirm",
				row("bcm_templateentity", null, "number", "BS1", "name", "Balance", "model", model, "templatetype", 0)));
		// The number repeats BS1, but template type 1 keeps it apart from the first row.
		assertEquals("", run("bcm_templateentity", "confirm",
				row("bcm_templateentity", null, "number", "BS1", "name", "Balance", "model", model, "templatetype", 1)));
		// Type 0 already holds BS1, so a different name does not help.
		assertEquals("模板编码已存在。", run("bcm_templateentity", "confirm",
				row("bcm_templateentity", null, "number", "BS1", "name", "Balance 2", "model", model, "templatetype", 0)));
		// No name is given at all.
		assertEquals("模板名称不能为空。", run("bcm_templateentity", "confirm",
				row("bcm_templateentity", null, "number", "BS2", "model", model, "templatetype", 0)));
	}
}
