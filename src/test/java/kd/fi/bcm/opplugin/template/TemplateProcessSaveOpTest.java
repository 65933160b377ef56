/*
 * Checks that saving a process tab shares number uniqueness with stored templates of the model: a
 * new number is stored, and a number held by a template is refused.
 */
package kd.fi.bcm.opplugin.template;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static kd.fi.bcm.opplugin.template.Rows.run;
import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TemplateProcessSaveOpTest {

	@Test
	void storesProcessTabAndRefusesNumberOfStoredTemplate() {
		Object model = stored("bcm_model", "number", "ProcessTabModel");
		// PR1 is stored as a template entity of type 0, not as a process tab.
		stored("bcm_templateentity", "number", "PR1", "name", "Report", "model", model, "templatetype", 0);
		assertEquals("", run("bcm_template_process", "save",
				row("bcm_template_process", null, "number", "PR2", "name", "Process", "model", model, "templatetype", 0)));
		assertEquals("模板编码已存在。", run("bcm_template_process", "save",
				row("bcm_template_process", null, "number", "PR1", "name", "Process", "model", model, "templatetype", 0)));
	}
}
