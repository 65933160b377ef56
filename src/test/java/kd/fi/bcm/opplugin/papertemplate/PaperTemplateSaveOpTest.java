/*
 * Runs the paper-template save operation against one model with a three-level catalog chain (P,
 * P.S, P.S.D) and checks which rows it accepts. Each case goes through Rows.run, so success reads
 * as "" and refusals as their messages joined by "|".
 */
package kd.fi.bcm.opplugin.papertemplate;

import static kd.fi.bcm.opplugin.template.Rows.row;
import static kd.fi.bcm.opplugin.template.Rows.run;
import static kd.fi.bcm.opplugin.template.Rows.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class PaperTemplateSaveOpTest {

	@Test
	void storesTemplatesAndRefusesRepeatInCatalogGroupAndRootCatalog() {
		Object model = stored("bcm_model", "number", "PaperTemplateModel");
		Object top = stored("bcm_templatecatalog", "number", "P", "model", model, "longnumber", "P");
		Object sub = stored("bcm_templatecatalog", "number", "S", "model", model, "longnumber", "P.S", "parent", top);
		Object deep = stored("bcm_templatecatalog", "number", "D", "model", model, "longnumber", "P.S.D", "parent", sub);
		// Both rows share the number, catalog and group, so re-saving PT1 under the same catalog
		// and group must be accepted as another version.
		DynamicObject first = paper(model, "PT1", sub, 1L);
		DynamicObject newVersion = paper(model, "PT1", sub, 1L);
		assertEquals("", run("bcm_papertemplate", "save", first));
		assertEquals("", run("bcm_papertemplate", "save", newVersion));
		// The same number under another catalog and group 2 is refused as an existing template
		// code.
		assertEquals("模板编码已存在。", run("bcm_papertemplate", "save", paper(model, "PT1", deep, 2L)));
		// The top catalog has no parent, and a template placed directly in it is refused as an
		// invalid catalog.
		assertEquals("模板分类不合法。", run("bcm_papertemplate", "save", paper(model, "PT2", top, 3L)));
		// A row with neither name nor catalog yields both messages, name first, in one result.
		assertEquals("模板名称不能为空。|模板分类不能为空。", run("bcm_papertemplate", "save",
				row("bcm_papertemplate", null, "number", "PT3", "model", model)));
	}

	private static DynamicObject paper(Object model, String number, Object catalog, long group) {
		return row("bcm_papertemplate", null, "number", number, "name", "Paper " + number, "model", model,
				"templatecatalog", catalog, "group", group);
	}
}
